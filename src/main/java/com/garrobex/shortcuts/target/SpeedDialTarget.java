/*
 * Places a phone call to a contact chosen by a speed-dial shortcut and then closes itself. The
 * steps run in onPermissionsGranted: a shortcut key in the intent must match its cached entry, the
 * data must point at a contacts provider, and the number is read by two lookups in turn. A
 * resolved number is dialled directly with a "tel" URI. With no number, a keyboard launch reopens
 * the suggestion picker for that key and an icon launch shows a toast. The request asks for
 * contacts and call permissions and is cached in a static field.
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
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ContactHelper;
import com.garrobex.shortcuts.util.PhoneContact;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class SpeedDialTarget extends PermissionRequestingActivity {
    private static final String LOG_TAG = SpeedDialTarget.class.getSimpleName();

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
        // Unlike the text-message target, no action is checked; only the data's presence and its
        // contacts authority decide validity.
        if (intent.getData() == null) {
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

        // A key of 0 means no shortcut key was passed, so shortcut stays null and later failures
        // take the toast branch.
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
            Log.e(LOG_TAG, "invalid data provided");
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
        if (details != null && details.number != null) {
            Intent target = new Intent();
            target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL dials at once instead of showing the dialer, which is why CALL_PHONE is
            // requested below; number 5551234 becomes tel:5551234.
            target.setAction(Intent.ACTION_CALL);
            target.setData(Uri.fromParts("tel", details.number, null));

            ShortcutIntents.startActivitySafely(this, target);
        } else if (shortcut != null) {
            // we're using a keyboard shortcut rather than an icon
            KeyShortcutEvent.post(key, modifier);
            Intent target = createKeyIntent(this, key, modifier, ShortcutEntrySuggestionPicker.class);
            ShortcutIntents.startActivitySafely(this, target);
        } else {
            // we're using an icon on the desktop and it is a badly formed shortcut
            Toast.makeText(this, getString(R.string.toast_invalid_shortcut_contact), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public PermissionRequest getPermissionRequest() {
        if (permissions == null) {
            permissions = new PermissionRequest.Builder()
                    .setExplanation(R.string.permissions_feature_speed_dial)
                    .setTitle(R.string.permissions_explanation_speed_dial)
                    .addPermission(this, Manifest.permission.READ_CONTACTS, R.string.permissions_rationale_contacts_for_speed_dial)
                    .addPermission(this, Manifest.permission.CALL_PHONE, R.string.permissions_rationale_phone_for_speed_dial)
                    .build();
        }
        return permissions;
    }

}
