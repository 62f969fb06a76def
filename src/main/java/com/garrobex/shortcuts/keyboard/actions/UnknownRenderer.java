/*
 * Renders shortcuts whose action is unknown or missing. With a label resource, the first line
 * shows that label and the second shows the shortcut's own label. With none (id 0, set by the
 * no-argument constructor), the shortcut's label moves to the first line and the second line is
 * hidden. The icon is the shortcut's stored bitmap when present, otherwise a generic unknown
 * drawable.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;

/**
 * Renderer for unknown/missing actions.
 */
public class UnknownRenderer extends BaseRenderer {
    public UnknownRenderer() {
        this(0);
    }

    public UnknownRenderer(int labelResId) {
        super(labelResId);
    }

    /**
     * 0 is never a valid resource id, so it serves as "no label".
     */
    private boolean hasLabelRes() {
        return labelResId != 0;
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        // A stored bitmap takes priority; otherwise ic_unknown keeps the row from having an empty
        // icon.
        Drawable icon = shortcut.icon == null ?
                context.getDrawable(R.drawable.ic_unknown) :
                new BitmapDrawable(context.getResources(), shortcut.icon);
        return new ShortcutItem(shortcut, null, icon);
    }

    @Override
    public void bindView(View view, Context context, ShortcutItem si) {
        if (si == null) {
            return;
        }

        TextView nameTv = (TextView) view.findViewById(R.id.shortcut_primary_label);
        if (hasLabelRes()) {
            nameTv.setText(getLabel(context));
        } else {
            nameTv.setText(si.shortcut.label);
        }

        ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
        iconIv.setImageDrawable(si.icon);

        TextView labelTv = (TextView) view.findViewById(R.id.shortcut_secondary_label);
        // Repeats the test above so the two lines stay consistent: either caption plus label, or
        // the label alone.
        if (hasLabelRes()) {
            labelTv.setText(si.shortcut.label);
            labelTv.setVisibility(View.VISIBLE);
        } else {
            labelTv.setVisibility(View.GONE);
        }
        ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
        keyBg.setImageResource(R.drawable.assigned_key_background);
        TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
        keyTv.setText(String.valueOf(si.shortcut.key));

        // The description uses whichever text ended up on the first line.
        IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key,
                nameTv.getText());
    }
}
