package com.garrobex.profile;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.List;

/**
 * Answers which user profile a context runs in.
 */
public final class ProfileManager {

    private ProfileManager() {
    }

    /**
     * The profile of the calling process.
     */
    public static ProfileValue getProcessProfile(final Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return ProfileValue.fromSerialNumber(userManager.getSerialNumberForUser(Process.myUserHandle()));
    }

    /**
     * The user's own profile: the first of the profiles of the calling user, which is the parent
     * profile when the process runs in a managed one.
     */
    public static ProfileValue getUserProfile(final Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserHandle> profiles = userManager.getUserProfiles();
        UserHandle user = profiles.isEmpty() ? Process.myUserHandle() : profiles.get(0);
        return ProfileValue.fromSerialNumber(userManager.getSerialNumberForUser(user));
    }

    /**
     * True when the profile is not the user's own, i.e. the context serves from another profile.
     */
    public static boolean isServiceContext(final Context context, final ProfileValue profile) {
        return !getUserProfile(context).equals(profile);
    }

    /**
     * True when the app is the device owner.
     */
    public static boolean isDeviceOwnerMode(final Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }
}
