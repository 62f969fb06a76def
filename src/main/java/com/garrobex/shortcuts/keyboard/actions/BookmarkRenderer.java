/*
 * Renders a bookmark shortcut. createItem uses the bookmark's own bitmap as the icon, or a default
 * browser-bookmark drawable when there is none. bindView fills a two-line row with the fixed
 * "visit bookmark" caption on the first line and the bookmark's label on the second. The item
 * carries an empty extras map, because bindView reads everything it needs from the shortcut entry
 * and the icon.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;

import java.util.HashMap;

/**
 * Render a Bookmark.
 */
public class BookmarkRenderer extends BaseRenderer {
    public BookmarkRenderer() {
        super(R.string.creator_visit_bookmark);
    }

    /**
     * Writes every part of the row in one place. keyLabel goes to the primary label and
     * primaryLabel to the secondary one, so the argument order in bindView decides which line
     * shows what.
     */
    private void bindShortcut(Context context, View view, KeyModifier keyModifier, char key, Drawable
            keyBackground, String keyLabel, String primaryLabel, Drawable icon) {
        TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
        keyTv.setText(String.valueOf(key));
        ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
        keyBg.setImageDrawable(keyBackground);
        TextView nameTv = (TextView) view.findViewById(R.id.shortcut_primary_label);
        nameTv.setText(keyLabel);
        TextView labelTv = (TextView) view.findViewById(R.id.shortcut_secondary_label);
        labelTv.setVisibility(View.VISIBLE);
        labelTv.setText(primaryLabel);
        ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
        iconIv.setImageDrawable(icon);

        // The description uses the primary line's text, which here is the caption rather than the
        // bookmark label.
        IconUtils.setKeypressDescription(context, view, keyModifier, key,
                nameTv.getText());
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        Resources res = context.getResources();
        Drawable defaultIcon = res.getDrawable(R.drawable.action_browser_bookmark);
        Drawable icon = null;
        // A stored bitmap takes priority; without one the default drawable is used, so the item
        // always has an icon.
        if (shortcut.icon != null) {
            icon = new BitmapDrawable(context.getResources(), shortcut.icon);
        } else {
            icon = defaultIcon;
        }

        HashMap<String, String> extras = new HashMap<>();
        return new ShortcutItem(shortcut, extras, icon);
    }

    @Override
    public void bindView(View view, Context context, ShortcutItem si) {
        // A null item leaves the view unchanged.
        if (si == null) {
            return;
        }

        Resources res = context.getResources();
        char key = si.shortcut.key;
        // The caption is passed first and the bookmark label second, so they land on the primary
        // and secondary lines respectively.
        bindShortcut(context, view, si.shortcut.keyType, key,
                res.getDrawable(R.drawable.assigned_key_background),
                res.getString(R.string.creator_visit_bookmark), si.shortcut.label,
                si.icon);
    }
}
