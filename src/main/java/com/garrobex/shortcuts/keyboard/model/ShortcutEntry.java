package com.garrobex.shortcuts.keyboard.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * Contains behaviour for the internal representation of a keyboard shortcut.
 */
public class ShortcutEntry {
    /**
     * All fields are final. The Intent and Bitmap are kept as the references the caller passed in.
     */
    public final long id;
    public final KeyModifier keyType;
    public final char key;
    public final boolean preseeded;
    public final ShortcutType shortcutType;
    public final String label;
    /**
     * The value -1 means no user profile is set. isResolvable and toString both treat it that way.
     */
    public final long userSerialNumber;
    public final Intent intent;
    public final Bitmap icon;
    public final long creationTime;

    /**
     * Initializes a new instance of the ShortcutEntry class with the specified details.
     *
     * @param id                    The id used to identify the shortcut.
     * @param keyType         The key type that the shortcut is invoked by.
     * @param key                   The character that is used to invoke the shortcut.
     * @param preseeded             The preseeded state of the shortcut.
     * @param shortcutType          The type of the shortcut which contains label and description details.
     * @param label                 The label that overrides the default label used to display the shortcut.
     * @param userSerialNumber      The system identifier associated with the shortcut.
     * @param shortcutIntent        The intent to run when the shortcut is invoked.
     * @param icon                  The icon used to represent the shortcut.
     * @param creationTime          The time the shortcut was created.
     */
    private ShortcutEntry(long id, final KeyModifier keyType, final char key, boolean preseeded, final ShortcutType shortcutType,
                         final String label, long userSerialNumber, final Intent shortcutIntent, final Bitmap icon, long creationTime) {
        this.id = id;
        this.keyType = keyType;
        this.key = key;
        this.preseeded = preseeded;
        this.shortcutType = shortcutType;
        this.userSerialNumber = userSerialNumber;
        this.intent = shortcutIntent;
        this.label = label;
        this.icon = icon;
        this.creationTime = creationTime;
    }

    /**
     * Creates a new shortcut with the specified details.
     *
     * @param id                    The id used to identify the shortcut.
     * @param creationTime          The time the shortcut was created.
     * @param keyType         The key type that the shortcut is invoked by.
     * @param key                   The character that is used to invoke the shortcut.
     * @param isPreseeded           The preseeded state of the shortcut.
     * @param shortcutType          The type of the shortcut which contains label and description details.
     * @param label                 The label that overrides the default label used to display the shortcut.
     * @param userSerialNumber      The system identifier associated with the shortcut.
     * @param launchIntent          The launch intent description used to invoke the shortcut.
     * @param icon                  The icon used to represent the shortcut.
     *
     * @return A new instance of the ShortcutEntry class initialized with the specified details.
     */
    public static ShortcutEntry create(long id, long creationTime, KeyModifier keyType, char key, boolean isPreseeded, ShortcutType shortcutType, String label,
                                      long userSerialNumber, Intent launchIntent, Bitmap icon) {
        // No defaults are applied here: every value, including creationTime, is stored as given.
        // This suits entries rebuilt from stored data.
        return new ShortcutEntry(id, keyType, key, isPreseeded, shortcutType, label, userSerialNumber, launchIntent, icon, creationTime);
    }

    /**
     * Creates a new shortcut using the specified details if provided otherwise uses default values.
     *
     * @param id                The id used to identify the shortcut.
     * @param keyType The key type that the shortcut is invoked by.
     * @param key               The character that is used to invoke the shortcut.
     * @param isPreseeded       The preseeded state of the shortcut.
     * @param shortcutType      The type of the shortcut which contains label and description details.
     * @param label             The optional label that overrides the default label used to display the shortcut.
     * @param userSerialNumber  The optional system identifier associated with the shortcut.
     * @param launchIntent      The launch intent description used to invoke the shortcut.
     * @param icon              The icon used to represent the shortcut.
     *
     * @return A new instance of the ShortcutEntry class with the specified details and/or default values.
     */
    public static ShortcutEntry createWithDefaults(Long id, KeyModifier keyType, char key, boolean isPreseeded, ShortcutType shortcutType, String label,
                                                   Long userSerialNumber, Intent launchIntent, Bitmap icon) {
        // The boxed Long parameters let callers pass null to request a default. The primitive key
        // and isPreseeded have no default.
        if (id == null) {
            // Each call with a null id takes a fresh id from IdGenerator, so two entries built
            // this way never share an id.
            id = IdGenerator.getInstance().nextId();
        }

        if (keyType == null) {
            keyType = KeyModifier.defaultType;
        }

        if (shortcutType == null) {
            shortcutType = ShortcutType.THIRD_PARTY;
        }

        if (userSerialNumber == null) {
            // Use the same -1 value that isResolvable and toString treat as no user profile.
            userSerialNumber = -1L;
        }

        if (label == null) {
            // After this the label is never null; the empty string is stored in its place.
            label = "";
        }

        // creationTime is the current wall-clock time, not a caller value. launchIntent and icon
        // are passed through unchanged.
        return new ShortcutEntry(id, keyType, key, isPreseeded, shortcutType, label, userSerialNumber,
                                      launchIntent, icon, System.currentTimeMillis());
    }

    /**
     * Gets the launch intent used to invoke the shortcut.
     *
     * @return The launch intent used to invoke the shortcut.
     */
    public Intent toLaunchIntent() {
        // Copy before adding the flag so the stored intent is not changed. FLAG_ACTIVITY_NEW_TASK
        // lets the intent start an activity from a non-activity Context.
        return new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Determines if the shortcut can be resolved by an activity to be displayed.
     *
     * @param context An instance of the Context class used to interact with system APIs.
     *
     * @return True if the shortcut can be resolved by an activity to be displayed on the screen, false otherwise.
     */
    public boolean isResolvable(Context context) {
        // Only entries tied to a user profile try the per-user LauncherApps check.
        if (userSerialNumber != -1) {
            LauncherApps launcherApps = (LauncherApps)context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            UserManager launcherUserManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
            UserHandle userHandle = launcherUserManager.getUserForSerialNumber(userSerialNumber);

            // If the service is missing, or the serial no longer maps to a user
            // (getUserForSerialNumber returns null), fall through to the generic check below.
            if ((launcherApps != null) && (userHandle != null)) {
                Intent intent = toLaunchIntent();
                // Only explicit MAIN/LAUNCHER intents are resolved for a specific user. Any other
                // intent goes to the generic check.
                if (intent.getComponent() != null &&
                        intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN) &&
                        intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    return launcherApps.resolveActivity(intent, userHandle) != null;
                }
            }
        }

        // Reached for entries with no user profile and for every case the per-user check skipped.
        return ShortcutIntents.canResolveIntent(context, toLaunchIntent());
    }

    @Override
    public String toString() {
        // Builds a log string in the form "MODIFIER+KEY ...". The intent is written in URI form.
        return keyType + "+" + key +
                " isPreseeded:" + preseeded +
                " shortcutType:" + shortcutType +
                " label:" + label +
                " intent:" + intent.toUri(0) +
                " userSerialNumber: " + ((userSerialNumber == -1) ? "unspecified" : userSerialNumber);
    }
}
