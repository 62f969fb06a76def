/*
 * Turns a send-text shortcut into an "sms:" intent for a contact's phone number and then closes
 * itself. The work happens in onPermissionsGranted. If the launching intent carries a shortcut
 * key, the cached shortcut for that key and modifier must match the intent before anything else
 * happens. When the number can't be resolved or the messaging app can't be started, a keyboard
 * launch reopens the suggestion picker for that key, while an icon launch only shows a toast. The
 * permission request is built once and kept in a static field shared by all instances.
 */
package com.garrobex.shortcuts.target;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.PermissionRequestingActivity;
import com.garrobex.shortcuts.events.KeyShortcutEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ContactHelper;
import com.garrobex.shortcuts.util.PhoneContact;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class SendSMSTarget extends PermissionRequestingActivity {
    private static final String LOG_TAG = SendSMSTarget.class.getSimpleName();

    /**
     * Built lazily by getPermissionRequest and then reused by every later instance.
     */
    private static PermissionRequest permissions;

    /**
     * Builds the picker intent that carries the key char and the modifier's enum name, plus a flag
     * telling the picker it replaces an invalid entry.
     */
    private Intent createKeyIntent(Context ctx, char key, KeyModifier modifier, Class<?> clazz) {
        Intent o = new Intent(ctx, clazz);
        o.putExtra("com.garrobex.shortcuts.KEY", key);
        o.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", modifier.name());
        // a shortcut is being replaced
        o.putExtra("com.garrobex.shortcuts.REPLACING_INVALID", true);
        o.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return o;
    }

    private boolean isValidIntent(Intent intent) {
        // The intent is valid only if its action equals the one the SEND_TEXT_MESSAGE shortcut
        // type produces, it has data, and that data's authority is a contacts provider; the null
        // check must come first or getAuthority would throw.
        if (!ShortcutType.SEND_TEXT_MESSAGE.createIntent().getAction().equals(intent.getAction()) ||
                intent.getData() == null) {
            return false;
        }
        return ContactHelper.isContactsProvider(intent.getData().getAuthority());
    }

    @Override
    protected void onPermissionsGranted() {
        Intent intent = getIntent();
        char key = ShortcutIntents.getShortcutKey(intent);
        KeyModifier modifier = KeyModifier.fromIntent(intent);
        ShortcutEntry shortcut = null;

        // A key of 0 means no shortcut key was passed, as for a desktop icon, so shortcut stays
        // null and later failures take the toast branch.
        if (key != 0) {
            KeyboardShortcutCache cache = KeyboardShortcutCache.getInstance();
            shortcut = cache.findShortcut(key, modifier);
            // A missing cache entry, or one whose stored intent differs from this one, means the
            // key now points elsewhere, so the launch is rejected.
            if (shortcut == null || !ShortcutIntents.isSameIntent(getIntent(), shortcut.intent)) {
                Log.e(LOG_TAG, "couldn't locate shortcut even though key and modifier were specified");
                Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        if (!isValidIntent(intent)) {
            Log.e(LOG_TAG, "invalid action or data provided");
            Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The intent-based lookup is tried first and the second lookup only runs when it yields
        // null.
        PhoneContact details = ContactHelper.readPhoneContactFromIntent(getContentResolver(), getResources(), getIntent());
        if (details == null) {

            // fall back to the other contact lookup
            details = ContactHelper.readPhoneContact(getContentResolver(), getResources(), getIntent());
        }
        // A contact found without a number is treated the same as no contact.
        if (details != null && details.number != null) {
            // Keeps the incoming action and swaps the data for an opaque "sms" URI, so a number
            // 5551234 becomes sms:5551234.
            Intent smsIntent = new Intent(intent.getAction(), Uri.fromParts("sms", details.number, null));
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // open the application
            if (!ShortcutIntents.startActivitySafely(this, smsIntent)) {
                Log.w(LOG_TAG, "Intent.SENDTO activity could not be started");
                // Only a keyboard launch has a key to reassign, so only it posts the event and
                // opens the picker.
                if (shortcut != null) {
                    // we're using a keyboard shortcut rather than an icon
                    KeyShortcutEvent.post(key, modifier);
                    Intent target = createKeyIntent(this, key, modifier, ShortcutEntrySuggestionPicker.class);
                    ShortcutIntents.startActivitySafely(this, target);
                } else {
                    // we're using an icon on the desktop and it is a badly formed shortcut
                    Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Log.w(LOG_TAG, "Could not resolve phone number");

            if (shortcut != null) {
                // we're using a keyboard shortcut rather than an icon
                KeyShortcutEvent.post(key, modifier);

                Intent target = createKeyIntent(this, key, modifier, ShortcutEntrySuggestionPicker.class);
                ShortcutIntents.startActivitySafely(this, target);
            } else {
                // we're using an icon on the desktop and it is a badly formed shortcut
                Toast.makeText(this, getString(R.string.toast_invalid_shortcut_contact), Toast.LENGTH_LONG).show();
            }
        }

        // Every path that didn't return early closes the activity here, so it never stays on
        // screen.
        finish();
    }

    @Override
    public PermissionRequest getPermissionRequest() {
        if (permissions == null) {
            permissions = new PermissionRequest.Builder()
                    .setExplanation(R.string.permissions_feature_send_sms)
                    .setTitle(R.string.permissions_explanation_send_sms)
                    .addPermission(this, Manifest.permission.READ_CONTACTS, R.string.permissions_rationale_contacts_for_send_sms)
                    .build();
        }
        return permissions;
    }

}
