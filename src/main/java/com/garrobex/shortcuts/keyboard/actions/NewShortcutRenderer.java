/*
 * Renders the row for a key that has no shortcut yet: empty labels, a "new" icon and the
 * unassigned key background. It implements ShortcutRenderer directly instead of extending
 * BaseRenderer, so it has no label resource and carries its own copy of the reveal-details reset.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;

/**
 * Renders the placeholder item for a key without an assigned shortcut.
 */
public class NewShortcutRenderer implements ShortcutRenderer {
    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        // Creates an item with no extras and no icon. bindView uses only the shortcut's key and
        // key type, and sets the icon from a resource itself.
        return new ShortcutItem(shortcut, null, null);
    }

    @Override
    public void bindView(View view, Context context, ShortcutItem si) {
        if (si == null) {
            return;
        }

        TextView nameTv = (TextView) view.findViewById(R.id.shortcut_primary_label);
        // Both lines are cleared so text from a previously bound item does not remain.
        nameTv.setText("");

        TextView labelTv = (TextView) view.findViewById(R.id.shortcut_secondary_label);
        labelTv.setText("");
        labelTv.setVisibility(View.GONE);

        ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
        iconIv.setImageResource(R.drawable.ic_new);

        TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
        keyTv.setText(String.valueOf(si.shortcut.key));

        ImageView keyIv = (ImageView) view.findViewById(R.id.shortcut_key_background);
        // The unassigned background sets this row apart from assigned rows, which use
        // assigned_key_background.
        keyIv.setImageDrawable(context.getDrawable(R.drawable.unassigned_key_background));

        // The label passed here is the empty string just set on the first line.
        IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key,
                nameTv.getText());
    }

    @Override
    public void resetRevealDetails(View view, Context context, ShortcutItem si) {
        // Hides the area and clears its tag, so no request from an earlier binding survives.
        View revealDetails = view.findViewById(R.id.reveal_details);
        revealDetails.setVisibility(View.GONE);
        revealDetails.setTag(null);
    }
}
