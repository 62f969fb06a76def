/*
 * Base for contact shortcut renderers that must work both with and without the READ_CONTACTS
 * permission. With the permission, createItem delegates to the subclass's createFallbackItem, and
 * bindView shows the subclass's primary and secondary text. Without it, the item holds a
 * withheld-info string, a reveal-instructions string and a circular placeholder person icon, and
 * bindView shows those instead. resetRevealDetails shows the reveal-details view and attaches a
 * permission request to its tag only when the permission is missing. Each of these methods checks
 * the permission again at call time and picks its branch independently.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.permissions.PermissionHelper;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;
import com.garrobex.shortcuts.util.IconUtils;

import java.util.HashMap;

/**
 * A base class for a renderer that will deal with permissions.
 */
public abstract class ContactRenderer extends BaseRenderer {
    protected ContactRenderer(int labelResId) {
        super(labelResId);
    }

    @Override
    public ShortcutItemLayout getLayoutType() {
        return ShortcutItemLayout.TWO_LINE;
    }

    @Override
    public final ShortcutItem createItem(Context context, ShortcutEntry shortcut) {
        if (hasContactPermission(context)) {
            // The subclass may return null, for example when the contact cannot be read.
            return createFallbackItem(context, shortcut);
        } else {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("info_withheld", context.getString(R.string.permissions_prompt_contact_details_withheld));
            extras.put("reveal_instructions", context.getString(R.string.permissions_prompt_contact_details_reveal));
            // IconUtils crops the decoded placeholder to a circle before it is wrapped as a
            // drawable.
            Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.action_person);
            Bitmap icon = IconUtils.makeCircular(placeholder);
            return new ShortcutItem(shortcut, extras,
                    new BitmapDrawable(context.getResources(), icon));
        }
    }

    /**
     * Supplies the first line when the permission is held.
     */
    public abstract String getPrimaryText(Context context, ShortcutItem si);

    @Override
    public final void bindView(View view, Context context, ShortcutItem si) {
        if (si == null) {
            return;
        }

        // Both branches set the same views (both label lines, the icon, the key, the key
        // background and the description), so a reused view is fully overwritten whichever branch
        // ran before.
        if (hasContactPermission(context)) {
            TextView txtPrimaryLabel = (TextView) view.findViewById(R.id.shortcut_primary_label);
            txtPrimaryLabel.setText(getPrimaryText(context, si));

            ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
            iconIv.setImageDrawable(si.icon);

            TextView txtSecondaryLabel = (TextView) view.findViewById(R.id.shortcut_secondary_label);
            txtSecondaryLabel.setVisibility(View.VISIBLE);
            txtSecondaryLabel.setText(getSecondaryText(context, si));

            TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
            keyTv.setText(String.valueOf(si.shortcut.key));
            ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
            keyBg.setImageResource(R.drawable.assigned_key_background);

            IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key,
                    txtPrimaryLabel.getText());
        } else {
            TextView txtPrimaryLabel = (TextView) view.findViewById(R.id.shortcut_primary_label);
            // These extras keys are the ones set on createItem's no-permission path.
            txtPrimaryLabel.setText(si.extras.get("info_withheld"));

            ImageView iconIv = (ImageView) view.findViewById(R.id.shortcut_icon);
            iconIv.setImageDrawable(si.icon);

            TextView txtSecondaryLabel = (TextView) view.findViewById(R.id.shortcut_secondary_label);
            txtSecondaryLabel.setVisibility(View.VISIBLE);
            txtSecondaryLabel.setText(si.extras.get("reveal_instructions"));

            TextView keyTv = (TextView) view.findViewById(R.id.shortcut_key);
            keyTv.setText(String.valueOf(si.shortcut.key));
            ImageView keyBg = (ImageView) view.findViewById(R.id.shortcut_key_background);
            keyBg.setImageResource(R.drawable.assigned_key_background);

            // The description uses the withheld-info text shown on the first line.
            IconUtils.setKeypressDescription(context, view, si.shortcut.keyType, si.shortcut.key,
                    txtPrimaryLabel.getText());
        }
    }

    /**
     * Checked on every call rather than cached, so a grant takes effect at the next createItem,
     * bindView or resetRevealDetails.
     */
    public final boolean hasContactPermission(Context context) {
        return PermissionHelper.hasPermissions(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Builds the full item once the permission is held; returning null means no item is shown.
     */
    protected abstract ShortcutItem createFallbackItem(Context context, ShortcutEntry shortcut);

    /**
     * Supplies the second line when the permission is held.
     */
    public abstract String getSecondaryText(Context context, ShortcutItem si);

    @Override
    public void resetRevealDetails(View view, Context context, ShortcutItem si) {
        // The base call hides the area and clears the tag first, so with the permission held the
        // view ends up hidden with no request attached.
        super.resetRevealDetails(view, context, si);

        if (!hasContactPermission(context)) {
            View revealDetails = view.findViewById(R.id.reveal_details);
            revealDetails.setVisibility(View.VISIBLE);
            PermissionRequest request =
                    new PermissionRequest.Builder()
                            .setExplanation(R.string.permissions_feature_contact_details)
                            .setTitle(R.string.permissions_explanation_contact_details)
                            .addPermission(context, Manifest.permission.READ_CONTACTS,
                                    R.string.permissions_rationale_contacts_for_contact_details)
                            .build();
            // The tag carries the built request for whoever handles the reveal view; the next
            // reset clears it.
            revealDetails.setTag(request);
        }
    }
}
