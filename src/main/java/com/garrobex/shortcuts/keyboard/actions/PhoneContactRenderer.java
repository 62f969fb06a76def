/*
 * Renders phone contact shortcuts, with ContactHelper building the item when contacts can be read.
 * The format resource given to the constructor decides how the contact name reads on the first
 * line. The second line combines the contact method and the number stored in the extras.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.util.ContactHelper;

/**
 * Renders a Call or Message Contact.
 */
public class PhoneContactRenderer extends ContactRenderer {
    /**
     * String format resource that receives the contact name as its only argument.
     */
    private final int formatResId;

    public PhoneContactRenderer(int labelResId, int formatResId) {
        super(labelResId);
        this.formatResId = formatResId;
    }

    @Override
    public String getPrimaryText(Context context, ShortcutItem si) {
        String contactName = si.extras.get("com.garrobex.shortcuts.CONTACT_NAME");
        return context.getString(formatResId, contactName);
    }

    @Override
    public ShortcutItem createFallbackItem(Context context, ShortcutEntry shortcut) {
        return ContactHelper.createPhoneShortcut(context, shortcut);
    }

    @Override
    public String getSecondaryText(Context context, ShortcutItem si) {
        String phoneNumber = si.extras.get("com.garrobex.shortcuts.PHONE_NUMBER");
        String contactMethod = si.extras.get("com.garrobex.shortcuts.CONTACT_METHOD");
        // The method comes before the number in the format arguments. Both are read from the
        // item's extras, and a missing key yields null.
        return context.getString(R.string.resolver_label_contact_number, contactMethod, phoneNumber);
    }
}
