/*
 * View-contact variant of the contact renderer. When contacts can be read, it reads the contact
 * behind the shortcut's intent, stores the name in the extras and uses the contact photo as the
 * icon. The first line is the renderer's fixed label and the second is the contact name.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.util.ContactHelper;
import com.garrobex.shortcuts.util.ContactInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders an "View Contact" shortcut.
 */
public class ViewContactRenderer extends ContactRenderer {
    public ViewContactRenderer() {
        super(R.string.creator_view_contact);
    }

    @Override
    public String getPrimaryText(Context context, ShortcutItem si) {
        return getLabel(context);
    }

    @Override
    public ShortcutItem createFallbackItem(Context context, ShortcutEntry shortcut) {
        Map<String, String> extras = new HashMap<>();

        ContactInfo contactInfo = ContactHelper.readContactInfo(context.getContentResolver(), shortcut.intent);
        // An unreadable contact yields no item, which createItem returns to its caller unchanged.
        if (contactInfo == null) {
            return null;
        }
        extras.put("com.garrobex.shortcuts.CONTACT_NAME", contactInfo.name);
        return new ShortcutItem(shortcut, extras,
                ContactHelper.loadPhotoDrawable(context, contactInfo.photoUri));
    }

    @Override
    public String getSecondaryText(Context context, ShortcutItem si) {
        return si.extras.get("com.garrobex.shortcuts.CONTACT_NAME");
    }
}
