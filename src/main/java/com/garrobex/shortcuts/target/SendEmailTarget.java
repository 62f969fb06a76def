/*
 * Composes an email to a contact stored in a shortcut intent once READ_CONTACTS is granted through
 * PermissionRequestingActivity. onPermissionsGranted first checks any keyboard key and modifier on
 * the intent against KeyboardShortcutCache, then the intent's action and contacts-provider data,
 * reads the address with ContactHelper and starts a mailto intent. When a keyboard shortcut is
 * involved and the address can't be used, it posts a KeyShortcutEvent and opens
 * ShortcutEntrySuggestionPicker so the user can choose a replacement; otherwise a toast explains
 * the failure. The activity finishes on every path.
 */
package com.garrobex.shortcuts.target;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.PermissionRequestingActivity;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.events.KeyShortcutEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.picker.ShortcutEntrySuggestionPicker;
import com.garrobex.shortcuts.util.ContactHelper;
import com.garrobex.shortcuts.util.EmailContact;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity that will compose a new message in the default SENDTO app. Upon failure of a
 * keyboard shortcut, a suggestion picker will be shown to the user.
 *
 * @see PermissionRequestingActivity
 * @see ShortcutEntrySuggestionPicker
 */
public class SendEmailTarget extends PermissionRequestingActivity {
  private static final String LOG_TAG = SendEmailTarget.class.getSimpleName();

  /**
   * Built once on the first getPermissionRequest call and shared by every instance.
   */
  private static PermissionRequest permissions;

  /**
   * Stores the key as a char extra, the modifier by its enum name, and a true flag marking the
   * picker as replacing an invalid entry.
   */
  private Intent createPickerIntent(Context context, char key, KeyModifier modifier, Class<?> cls) {
    Intent intent = new Intent(context, cls);
    intent.putExtra("com.garrobex.shortcuts.KEY", key);
    intent.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", modifier.name());
    intent.putExtra("com.garrobex.shortcuts.REPLACING_INVALID", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * True only when the action equals that of ShortcutType.SEND_EMAIL's intent and the data URI's
   * authority belongs to a contacts provider; a null data URI yields false.
   */
  private boolean isValidEmailIntent(Intent intent) {
    ShortcutType emailType = ShortcutType.SEND_EMAIL;
    boolean sameAction = emailType.createIntent().getAction().equals(intent.getAction());

    if (sameAction && intent.getData() != null) {
      return ContactHelper.isContactsProvider(
          intent.getData().getAuthority());
    }

    return false;
  }

  @Override
  protected void onPermissionsGranted() {
    Intent intent = getIntent();
    ShortcutEntry entry;

    char key = ShortcutIntents.getShortcutKey(intent);
    KeyModifier modifier = KeyModifier.fromIntent(intent);

    // A key of '\0' means the intent is not tied to a keyboard shortcut, so entry stays null; that
    // null later chooses the toast paths over the picker.
    if (key == '\0') {
      entry = null;
    } else {
      entry =
          KeyboardShortcutCache.getInstance().findShortcut(key, modifier);
      // The cached entry must carry an intent matching this one; a missing or rebound key ends the
      // run with an invalid-shortcut toast.
      if (entry == null || !ShortcutIntents.isSameIntent(intent, entry.intent)) {
        Log.e(LOG_TAG, "couldn't locate shortcut even though key and modifier were specified");
        Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
        finish();
        return;
      }
    }

    // Checked after the keyboard lookup, so a mismatched keyboard shortcut is reported first.
    if (!isValidEmailIntent(intent)) {
      Log.e(LOG_TAG, "invalid action or data provided");
      Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    EmailContact contact = ContactHelper.readEmailContact(getContentResolver(), intent);

    if (contact != null) {
      // Keeps the incoming action and swaps the contact URI for a mailto URI; fromParts encodes
      // the address as its scheme-specific part.
      Intent sendToIntent = new Intent(intent.getAction(), Uri.fromParts("mailto", contact.email, null));
      sendToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!ShortcutIntents.startActivitySafely(this, sendToIntent)) {
        // show the picker if available
        Log.w(LOG_TAG, "Intent.SENDTO activity could not be started");
        // Picker only when launched from a keyboard shortcut, since entry is non-null only when
        // the key was not '\0' and matched the cache.
        if (entry != null) {
          KeyShortcutEvent.post(key, modifier);
          ShortcutIntents.startActivitySafely(this, createPickerIntent(this, key, modifier, ShortcutEntrySuggestionPicker.class));
        } else {
          Toast.makeText(this, getString(R.string.toast_invalid_shortcut), Toast.LENGTH_LONG).show();
        }
      }
    } else {
      // An unreadable contact follows the same split: picker for keyboard shortcuts, a
      // contact-specific toast otherwise.
      Log.w(LOG_TAG, "Could not resolve email address");
      if (entry != null) {
        KeyShortcutEvent.post(key, modifier);
        ShortcutIntents.startActivitySafely(this, createPickerIntent(this, key, modifier, ShortcutEntrySuggestionPicker.class));
      } else {
        Toast.makeText(
            this, getString(R.string.toast_invalid_shortcut_contact), Toast.LENGTH_LONG).show();
      }
    }
    finish();
  }

  @Override
  public PermissionRequest getPermissionRequest() {
    // Only READ_CONTACTS is requested, which ContactHelper needs to read the address.
    if(permissions == null) {
      permissions = new PermissionRequest.Builder()
          .setExplanation(R.string.permissions_feature_send_email)
          .setTitle(R.string.permissions_explanation_send_email)
          .addPermission(this, "android.permission.READ_CONTACTS", R.string.permissions_rationale_contacts_for_send_email)
          .build();
    }
    return permissions;
  }

}
