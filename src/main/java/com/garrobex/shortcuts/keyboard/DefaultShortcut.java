package com.garrobex.shortcuts.keyboard;

import android.content.Context;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.ShortcutType;

/**
 * Defines the default shortcuts that can be added to the app.
 */
public enum DefaultShortcut {
    /**
     * Every default uses LONG_PRESS. The letter comes from a string resource rather than a
     * literal, so it can differ between resource configurations.
     */
    LAUNCH_CONTACTS(ShortcutType.LAUNCH_CONTACTS, KeyModifier.LONG_PRESS, R.string.default_key_contacts, R.string.launch_contacts),
    LAUNCH_BROWSER(ShortcutType.LAUNCH_BROWSER, KeyModifier.LONG_PRESS, R.string.default_key_browser, R.string.launch_browser),
    LAUNCH_COMPOSE(ShortcutType.COMPOSE_EMAIL, KeyModifier.LONG_PRESS, R.string.default_key_compose, R.string.creator_compose_email),
    LAUNCH_NOTES(ShortcutType.CREATE_NOTE, KeyModifier.LONG_PRESS, R.string.default_key_notes, R.string.creator_create_note),
    LAUNCH_HELP(ShortcutType.LAUNCH_HELP, KeyModifier.LONG_PRESS, R.string.default_key_help, R.string.launch_help),
    LOCK_SCREEN(ShortcutType.LOCK_SCREEN, KeyModifier.LONG_PRESS, R.string.default_key_lock_device, R.string.creator_lock_screen),
    LAUNCH_CALENDAR(ShortcutType.LAUNCH_CALENDAR, KeyModifier.LONG_PRESS, R.string.default_key_calendar, R.string.launch_calendar),
    LAUNCH_HUB(ShortcutType.LAUNCH_HUB, KeyModifier.LONG_PRESS, R.string.default_key_hub, R.string.launch_hub),
    LAUNCH_BBM(ShortcutType.LAUNCH_BBM, KeyModifier.LONG_PRESS, R.string.default_key_bbm, R.string.launch_bbm),
    LAUNCH_SETTINGS(ShortcutType.LAUNCH_SETTINGS, KeyModifier.LONG_PRESS, R.string.default_key_settings, R.string.launch_settings),
    VIEW_CALL_HISTORY(ShortcutType.VIEW_CALL_HISTORY, KeyModifier.LONG_PRESS, R.string.default_key_call_log, R.string.creator_call_history),
    SEARCH(ShortcutType.SEARCH, KeyModifier.LONG_PRESS, R.string.default_key_search, R.string.launch_search),
    LAUNCH_NEW_TASK(ShortcutType.CREATE_TASK, KeyModifier.LONG_PRESS, R.string.default_key_new_task, R.string.creator_create_task),
    LAUNCH_CALCULATOR(ShortcutType.LAUNCH_CALCULATOR, KeyModifier.LONG_PRESS, R.string.default_key_calculator, R.string.launch_calculator),
    CALL_VOICEMAIL(ShortcutType.CALL_VOICEMAIL, KeyModifier.LONG_PRESS, R.string.default_key_voicemail, R.string.creator_call_voicemail);

    /**
     * These fields are read directly. The enum constants fix them, so they never change at
     * runtime.
     */
    public final ShortcutType shortcutType;
    public final KeyModifier keyType;

    // Stores a resource ID referencing the default key associated with the default shortcut.
    private final int defaultKeyResId;

    // Stores a resource ID pointed towards a string that represents the label of the default shortcut.
    public final int labelResId;

    /**
     * Creates a default shortcut.
     *
     * @param type          The type of shortcut being marked as the default.
     * @param keyType       The key modifier used to invoke the shortcut.
     * @param defaultKey    The default key to assign the shortcut type to.
     * @param id            The resource id of the shortcut string.
     */
    DefaultShortcut(final ShortcutType type, final KeyModifier keyType, int defaultKey, int id) {
        this.shortcutType = type;
        this.keyType = keyType;
        this.defaultKeyResId = defaultKey;
        this.labelResId = id;
    }

    /**
     * Returns the default key of the default shortcut.
     *
     * @param context An instance of the Context class used to retrieve the default letter.
     * @return The first character of the default key string.
     */
    public char getDefaultKey(Context context) {
        // Only the first character is used, exactly as stored with no case change. For example, a
        // resource "C" gives 'C', and "Cal" also gives 'C'. An empty resource string throws
        // StringIndexOutOfBoundsException.
        return context.getString(defaultKeyResId).charAt(0);
    }
}
