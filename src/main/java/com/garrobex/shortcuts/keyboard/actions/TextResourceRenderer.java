/*
 * Renders a shortcut whose row shows a fixed string resource and a fixed icon resource given at
 * construction, rather than data from the shortcut. Only the key and key type come from the entry.
 * The second line is always cleared and hidden.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.content.res.Resources;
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
 * To render String resources.
 */
public class TextResourceRenderer extends BaseRenderer {
    private final int iconResId;

    public TextResourceRenderer(int labelResId, int iconResId) {
        super(labelResId);
        this.iconResId = iconResId;
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        // The icon is loaded once per item. No extras are needed, because the label comes from
        // labelResId.
        Drawable icon = context.getDrawable(iconResId);
        return new ShortcutItem(shortcut, null, icon);
    }

    @Override
    public void bindView(View view, Context context, ShortcutItem si) {
        TextView nameTv = (TextView) view.findViewById(R.id.shortcut_primary_label);
        ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);

        Resources res = context.getResources();
        // Same text that getLabel would return.
        nameTv.setText(res.getString(labelResId));
        iconIv.setImageDrawable(si.icon);
        TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
        keyTv.setText(String.valueOf(si.shortcut.key));
        ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
        keyBg.setImageResource(R.drawable.assigned_key_background);
        // empty the secondary label
        TextView labelTv = (TextView) view.findViewById(R.id.shortcut_secondary_label);
        // Hidden so a view that showed another item's second line does not keep it.
        labelTv.setText("");
        labelTv.setVisibility(View.GONE);

        IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key,
                nameTv.getText());
    }
}
