package com.garrobex.shortcuts.keyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.R;

import java.util.ArrayList;

/**
 * The KeyModifier represents the types of key-based shortcuts.
 */
public enum KeyModifier {
    LONG_PRESS(R.string.long_press),
    SHORT_KEY_UP(R.string.short_key_up),
    /**
     * Internal modifier: isListed excludes it, so visibleValues never returns it, but fromName
     * still decodes it from its name.
     */
    UNIVERSAL_KEY_UP(R.string.universal_key_up);  // This is an internal key modifier and is not visible in the UI.

    // Defines the default type for the launcher (short_key_up).
    public static final KeyModifier defaultType = SHORT_KEY_UP;

    // Stores the resource ID for the string representation of the enum value.
    private final int labelResId;

    /**
     * Creates a new instance of the KeyModifier enum class.
     *
     * @param labelResId the resource ID used to retrieve the string representation of the enum value.
     */
    KeyModifier(int labelResId) {
        this.labelResId = labelResId;
    }

    /**
     * Decodes an {@link android.content.Intent} to read a {@link com.garrobex.shortcuts.keyboard.KeyModifier}.
     *
     * @param intent Input intent from which to decode a {@link com.garrobex.shortcuts.keyboard.KeyModifier}.
     *
     * @return The KeyModifier decoded or KeyModifier.defaultType if none was found.
     */
    public static KeyModifier fromIntent(final Intent intent) {
        // A null intent gives defaultType; an intent without extras also ends in defaultType,
        // because getExtras returns null and fromBundle handles that.
        if (intent == null) return defaultType;
        return fromBundle(intent.getExtras());
    }

    /**
     * Decodes an {@link android.os.Bundle} to read a {@link com.garrobex.shortcuts.keyboard.KeyModifier}.
     *
     * @param bundle Input bundle from which to decode a {@link com.garrobex.shortcuts.keyboard.KeyModifier}.
     *
     * @return The KeyModifier decoded or KeyModifier.defaultType if none was found.
     */
    public static KeyModifier fromBundle(final Bundle bundle) {
        if (bundle == null) return defaultType;
        // The extra holds the constant's name, so renaming a constant makes previously stored
        // values decode as defaultType. A missing key also gives defaultType.
        return fromName(bundle.getString("com.garrobex.shortcuts.KEY_MODIFIER"));
    }

    /**
     * Returns the KeyModifier enum constant of the specified enum type with
     *        the specified name.
     *
     * @return The KeyModifier enum decoded or KeyModifier.defaultType if none was found.
     */
    public static KeyModifier fromName(final String keyType) {
        KeyModifier keyModifier = defaultType;
        try {
            // valueOf throws NullPointerException for a null name and IllegalArgumentException for
            // an unknown or differently cased one. Both fall back to defaultType, so callers never
            // get null. For example, "long_press" gives SHORT_KEY_UP.
            keyModifier = valueOf(keyType);
        } catch (NullPointerException | IllegalArgumentException e) {
        }

        return keyModifier;
    }

    /**
     * Determines if the specified key modifier should be listed in the UI.
     *
     * @return True if the specified key modifier should be listed in the UI, false otherwise.
     */
    private static boolean isListed(KeyModifier modifier) {
        boolean isListed = true;

        // Only UNIVERSAL_KEY_UP is hidden, so a newly added constant is listed unless a case is
        // added here.
        switch (modifier) {
            case UNIVERSAL_KEY_UP:
                isListed = false;
                break;
        }

        return isListed;
    }

    /**
     * Returns an array of KeyModifier enum constants that are visible in the UI, sorted by ordinal.
     *
     * @return An array of KeyModifier enum constants.
     */
    public static KeyModifier[] visibleValues() {
        KeyModifier[] modifierArray = KeyModifier.values();

        // Build up the list of visible values.
        ArrayList<KeyModifier> modifierList = new ArrayList<>(modifierArray.length - 1);
        for (KeyModifier modifier: modifierArray) {
            if (KeyModifier.isListed(modifier)) {
                modifierList.add(modifier);
            }
        }

        // The result keeps declaration order: LONG_PRESS, then SHORT_KEY_UP.
        return modifierList.toArray(new KeyModifier[modifierList.size()]);
    }

    /**
     * Returns the string representation of the specific enum.
     *
     * @param context An instance of the Context class used to retrieve string resources.
     *
     * @return The string representation of the specific enum.
     */
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
