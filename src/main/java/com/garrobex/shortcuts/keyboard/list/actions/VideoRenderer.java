/*
 * Renders the list row for a record-video shortcut in the two-line layout. The title string and
 * icon resource are fixed and passed to the base renderer. The second line summarizes the capture
 * limits stored as MediaStore extras on the shortcut's intent. bindView gets quality, duration and
 * size text from three helpers and fills a single format string with them. Each helper starts from
 * a default string and replaces it only when its extra is present on the intent.
 */
package com.garrobex.shortcuts.keyboard.list.actions;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.creator.media.DurationPreference;
import com.garrobex.shortcuts.creator.media.SizePreference;
import com.garrobex.shortcuts.keyboard.actions.TextResourceRenderer;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;

public class VideoRenderer extends TextResourceRenderer {
    public VideoRenderer() {
        super(R.string.creator_record_video, R.drawable.action_video);
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        // Two lines are needed because bindView fills and shows the secondary label with the
        // capture settings.
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public void bindView(View view, Context context,
                         final ShortcutItem listItem) {
        // All three labels come from this one intent; an intent with none of the three extras
        // yields the three default strings.
        final Intent intent = listItem.shortcut.intent;
        final String videoQuality = getQualityLabel(context, intent);
        final String videoDuration = getDurationLabel(context, intent);
        final String videoSizeLimit = getSizeLimitLabel(context, intent);

        TextView primaryLabel = (TextView) view
                .findViewById(R.id.shortcut_primary_label);
        primaryLabel.setText(context.getString(labelResId));

        ImageView iconView = (ImageView) view.findViewById(R.id.shortcut_icon);
        iconView.setImageDrawable(listItem.icon);

        ((TextView) view.findViewById(R.id.shortcut_key)).setText(String
                .valueOf(listItem.shortcut.key));
        ((ImageView) view.findViewById(R.id.shortcut_key_background))
                .setImageResource(R.drawable.assigned_key_background);

        TextView secondaryLabel = ((TextView) view
                .findViewById(R.id.shortcut_secondary_label));
        // Arguments are passed in the order quality, duration, size, which the format resource's
        // placeholders must follow.
        secondaryLabel
                .setText(context.getString(R.string.resolver_label_video_format,
                        videoQuality, videoDuration, videoSizeLimit));
        secondaryLabel.setVisibility(View.VISIBLE);
        // The key description uses the key type, the key and the primary label text set just
        // above, so it must run after that setText.
        IconUtils.setKeypressDescription(context, view, listItem.shortcut.keyType,
                listItem.shortcut.key, primaryLabel.getText());
    }

    private String getSizeLimitLabel(Context context, Intent intent) {
        String label = context.getString(R.string.video_size_default);
        if (intent.hasExtra(MediaStore.EXTRA_SIZE_LIMIT)) {
            // The extra is known to be present, so -1 is returned only if it was stored as some
            // type other than long.
            long size = intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1);
            label = context.getString(R.string.video_size_format, SizePreference.getDisplaySize(size));
        }
        return label;
    }

    private String getDurationLabel(Context context, Intent intent) {
        String label = context.getString(R.string.video_duration_default);
        if (intent.hasExtra(MediaStore.EXTRA_DURATION_LIMIT)) {
            int duration = intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT,
                    -1);
            // The single int limit is split by DurationPreference into three parts, and all three
            // fill the duration format string.
            int minutes = DurationPreference.getMinutes(duration);
            int seconds = DurationPreference.getSeconds(duration);
            int millis = DurationPreference.getMillis(duration);
            label = context.getString(R.string.video_duration_format, minutes,
                    seconds, millis);
        }
        return label;
    }

    private String getQualityLabel(Context context, Intent intent) {
        String label = context.getString(R.string.video_quality_default);
        if (intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
            int qualityValue = intent.getIntExtra(
                    MediaStore.EXTRA_VIDEO_QUALITY, -1);
            // The values array holds numbers as strings and is matched against the int extra; the
            // labels array supplies the display text.
            String[] valueStrings = context.getResources().getStringArray(
                    R.array.video_quality_levels_values);
            String[] labels = context.getResources().getStringArray(
                    R.array.video_quality_levels);
            // both arrays are parallel: value at i has its label at i
            for (int i = 0; i < valueStrings.length; i++) {
                // Each entry is parsed with Integer.valueOf and unboxed for the comparison, so a
                // non-numeric entry throws NumberFormatException. With no match, the default label
                // is kept. For example, a quality extra equal to the number at index 1 selects
                // labels[1].
                if (Integer.valueOf(valueStrings[i]) == qualityValue) {
                    label = labels[i];
                    break;
                }
            }
        }
        return label;
    }
}
