package com.garrobex.concierge;

import android.content.Context;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Resolves the profile a context operates in.
 */
public class ProfileResolver {
    /**
     * Resolves the profile for the given context.
     *
     * @param context Context to resolve - in most cases, this will be something like getApplicationContext().
     * @return Resolved profile.
     */
    public static ProfileValue resolveProfile(final Context context) {
        ProfileValue profile = ProfileManager.getProcessProfile(context);

        // When both checks hold, the user's profile is returned instead.
        if (ProfileManager.isServiceContext(context, profile)) {
            // Device-owner mode is checked only for service contexts. All other contexts keep the
            // process profile.
            if (ProfileManager.isDeviceOwnerMode(context)) {
                profile = ProfileManager.getUserProfile(context);
            }
        }

        return profile;
    }
}
