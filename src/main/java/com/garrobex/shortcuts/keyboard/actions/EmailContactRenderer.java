/*
 * Email variant of the contact renderer. ContactHelper builds the item when contacts can be read.
 * The first line is an email label that ContactHelper derives from the contact name in the extras,
 * and the second line is the address stored under the EMAIL key.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.util.ContactHelper;

/**
 * Renders an "Email Contact" shortcut.
 */
public class EmailContactRenderer extends ContactRenderer {
    public EmailContactRenderer() {
        super(R.string.creator_email_contact);
    }

    @Override
    public String getPrimaryText(Context context, ShortcutItem si) {
        return ContactHelper.getEmailLabel(context, si.extras.get("com.garrobex.shortcuts.CONTACT_NAME"));
    }

    @Override
    protected ShortcutItem createFallbackItem(Context context, ShortcutEntry shortcut) {
        return ContactHelper.createEmailShortcut(context, shortcut);
    }

    @Override
    public String getSecondaryText(Context context, ShortcutItem si) {
        return si.extras.get("com.garrobex.shortcuts.EMAIL");
    }
}
