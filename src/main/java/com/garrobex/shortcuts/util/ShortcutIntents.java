/*
 * Builds, compares and launches shortcut intents. Wrapper intents carry the target under
 * EXTRA_SHORTCUT_INTENT with name and icon extras. Pinned-shortcut requests from the system are
 * accepted and turned into ShortcutLaunchData, which holds a launch intent, a label and an icon,
 * plus a second intent for deep links. Keyboard bindings (ShortcutEntry) become launch intents.
 * launchKeyboardShortcut starts them through LauncherApps for a user found by serial number,
 * through startShortcut for pinned third-party shortcuts, or through startActivity after a resolve
 * check and a call-permission wrapper. The extra keys are shared across methods; for example, the
 * "shortcut_id" written by the intent builders is read back by startShortcutSafely.
 */
package com.garrobex.shortcuts.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.util.Log;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.permissions.PermissionRequest;
import com.garrobex.common.permissions.ThirdPartyPermissionRequestingActivity;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.analytics.ShortcutActivatedEvent;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.target.DeepLinkShortcutTarget;

import java.util.Objects;

/**
 * Provides utility methods to wrap other intents in a shortcut intent and resolve keyboard bindings to
 * intents.
 */
public final class ShortcutIntents {
    private static final String LOG_TAG = "j";

    private ShortcutIntents() {
    }

    public static char getShortcutKey(Intent intent) {
        // A null intent or a missing KEY extra yields char 0.
        char keyChar = intent != null ? intent.getCharExtra("com.garrobex.shortcuts.KEY", (char) 0) : 0;
        keyChar = Character.toUpperCase(keyChar);
        // Only A to Z pass, after uppercasing. For example, 'q' becomes 'Q', while '5' or a
        // missing key returns 0.
        if (keyChar >= 'A' && keyChar <= 'Z') {
            return keyChar;
        }

        return 0;
    }

    /**
     * Mutates baseIntent to target the resolved activity explicitly, then wraps it with the
     * activity's label and its bitmap icon, which falls back to the default app icon.
     */
    public static Intent createLaunchIntent(Context context, Intent baseIntent, ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        baseIntent.setClassName(activity.packageName, activity.name);

        return createShortcutWithBitmap(baseIntent, info.loadLabel(context.getPackageManager()).toString(),
                IconUtils.getAppIcon(context, info));
    }

    /**
     * The icon resource id must belong to the package of context c, since ShortcutIconResource
     * records that package with the id.
     */
    public static Intent createShortcutWithResource(Intent baseIntent, String title, int icon, Context c) {
        Intent launch = new Intent();
        launch.putExtra(Intent.EXTRA_SHORTCUT_INTENT, baseIntent);
        launch.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(
                c, icon);

        launch.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);

        return launch;
    }

    /**
     * The bitmap is put into the wrapper intent's extras as the icon itself, not as a reference.
     */
    public static Intent createShortcutWithBitmap(Intent baseIntent, String title, Bitmap icon) {
        Intent launch = new Intent();
        launch.putExtra(Intent.EXTRA_SHORTCUT_INTENT, baseIntent);
        launch.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        launch.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

        return launch;
    }

    /**
     * Builds a VIEW intent aimed at the pinned shortcut's own activity and package, started in a
     * new task. Its extras carry the user serial number and handle, the disabled message as a
     * String or null, the shortcut id, the THIRD_PARTY type name and the label.
     * startShortcutSafely later reads the package and "shortcut_id" back from it.
     */
    private static Intent createThirdPartyIntent(ShortcutInfo shortcutInfo, long serialNumber, CharSequence disabledMessage, String title, UserHandle user) {
        // view intent that targets the third-party shortcut's own activity
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory("com.garrobex.blackberrylauncher.DEEP_SHORTCUT")
                .setComponent(shortcutInfo.getActivity())
                .setPackage(shortcutInfo.getPackage())
                .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.putExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER", serialNumber);
        intent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", user);
        intent.putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE", disabledMessage != null
                ? disabledMessage.toString() : null);
        intent.putExtra("shortcut_id", shortcutInfo.getId());
        intent.putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE", ShortcutType.THIRD_PARTY.name());
        intent.putExtra("com.garrobex.shortcuts.EXTRA_APP_LABEL", title);

        return intent;
    }

    /**
     * Looks up a candidate application (intent) for a specific keyboard binding ({@code entry}).
     *
     * @param entry          Keyboard binding.
     * @param packageManager The package manager used to assess installed applications.
     * @return The matched, installed application or {@code null} if no resolve info could be
     * created.
     */
    public static ResolveInfo resolveKeyboardBinding(ShortcutEntry entry, PackageManager packageManager) {
        Intent intent = entry.toLaunchIntent();
        // MATCH_DEFAULT_ONLY restricts implicit matches to activities that accept
        // CATEGORY_DEFAULT. The call returns null when nothing matches.
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Works only on API 26 and above with non-null data. Returns null when no shortcut is
     * accepted, when it has no user handle, or when no icon loads at the launcher's large icon
     * density. getAcceptedShortcut accepts the pin request as a side effect. For deep links the
     * intent targets DeepLinkShortcutTarget and the wrapped intent comes from DeepShortcut;
     * otherwise the wrapped intent is null.
     */
    public static ShortcutLaunchData createPinnedShortcutData(Intent data, boolean isDeepLink) {

        if (LauncherUtils.atLeastApi26 && data != null) {
            ShortcutInfo accepted = getAcceptedShortcut(data);

            if (accepted != null) {

                UserHandle user = accepted.getUserHandle();

                if (user != null) {

                    String title = accepted.getShortLabel().toString();

                    if (title == null) {
                        title = accepted.getLongLabel().toString();

                        if (title == null) {
                            title = "";
                        }
                    }

                    Context context = LauncherApplication.getAppContext();
                    UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

                    // The serial number is stored so the profile can be recovered later with
                    // getUserForSerialNumber, as launchKeyboardShortcut does.
                    long serialNumber = um.getSerialNumberForUser(user);
                    CharSequence disabledMessage = accepted.getDisabledMessage();

                    LauncherApps la = context.getSystemService(LauncherApps.class);
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // The icon is fetched at the density the system uses for launcher icons.
                    int density = am.getLauncherLargeIconDensity();

                    Drawable icon = la.getShortcutIconDrawable(accepted, density);

                    if (icon == null) {
                        return null;
                    }

                    Intent intent;
                    Intent wrappedIntent = null;

                    if (isDeepLink) {
                        intent = createDeepLinkIntent(accepted, serialNumber, disabledMessage, title, user);
                        DeepShortcut shortcutData = new DeepShortcut.DeepShortcutBuilder()
                                .withShortcut(accepted)
                                .withDeepIcon(icon)
                                .withDeepTitle(title)
                                .buildDeepShortcut();
                        wrappedIntent = shortcutData.getIntent();
                        // The user handle is added so the DeepShortcut intent names the profile
                        // the shortcut belongs to.
                        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", user);
                    } else {
                        intent = createThirdPartyIntent(accepted, serialNumber, disabledMessage, title, user);

                    }
                    return new ShortcutLaunchData(intent, title, serialNumber, icon, wrappedIntent);
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when no vibrator service exists. The duration is in milliseconds.
     */
    public static void vibrate(Context context, long duration) {
        // Vibrate the amount specified
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(duration);
        }
    }

    /**
     * Returns {@code true} if the package com.garrobex.blackberrylauncher2 is installed as a
     * system application.
     */
    public static boolean isSystemLauncherInstalled() {
        // Returns true only when the package exists and its FLAG_SYSTEM bit is set; a missing
        // package throws NameNotFoundException and yields false.
        PackageManager packageManager = LauncherApplication.getAppContext().getPackageManager();

        try {
            PackageInfo systemLauncherInfo = packageManager.getPackageInfo("com.garrobex.blackberrylauncher2", 0);
            return systemLauncherInfo != null
                    && systemLauncherInfo.applicationInfo != null
                    && (systemLauncherInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolves the intent before starting it and returns false when resolution or the start fails,
     * logging the intent URI. Unlike startActivitySafely, the intent is not wrapped for call
     * permission. True means the start was issued, not that a result will arrive.
     */
    public static boolean startActivityForResultSafely(Activity source, Intent intent, int request) {
        boolean canResolve = canResolveIntent(source, intent);
        if (canResolve) {
            try {
                source.startActivityForResult(intent, request);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, String.format("Could not start %s\n%s", intent == null ? "none" : intent.toUri(0),
                        e.getMessage()));
                canResolve = false;
            } catch (ActivityNotFoundException e) {
                Log.w(LOG_TAG, String.format("Could not start %s\n%s", intent == null ? "none" : intent.toUri(0),
                        e.getMessage()));
                canResolve = false;
            }
        } else {
            Log.w(LOG_TAG, String.format("Could not start %s",
                    intent == null ? "none" : intent.toUri(0)));
        }

        return canResolve;
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        // Resolution is checked on the caller's intent, but the intent actually started may be the
        // permission-requesting wrapper.
        boolean canResolve = canResolveIntent(context, intent);

        if (canResolve) {
            try {
                context.startActivity(wrapWithPermissionCheck(intent));
            } catch (SecurityException e) {
                Log.w(LOG_TAG, String.format("Could not start %s\n%s", intent == null ? "none" : intent.toUri(0),
                        e.getMessage()));
                canResolve = false;
            } catch (ActivityNotFoundException e) {
                Log.w(LOG_TAG, String.format("Could not start %s\n%s", intent == null ? "none" : intent.toUri(0),
                        e.getMessage()));
                canResolve = false;
            }
        } else {
            Log.w(LOG_TAG, String.format("Could not start %s",
                    intent == null ? "none" : intent.toUri(0)));
        }

        return canResolve;
    }

    /**
     * Returns false without trying below API 25. The package and "shortcut_id" are read from the
     * intent as createThirdPartyIntent writes them, and the source bounds pass through unchanged.
     * Any exception from LauncherApps counts as not launched.
     */
    public static boolean startShortcutSafely(Context context, Intent intent, ActivityOptions options, UserHandle user) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        boolean shortcutLaunched = false;

        try {
            if (LauncherUtils.atLeastApi25) {
                Bundle opts = options != null ? options.toBundle() : null;
                launcherApps.startShortcut(intent.getPackage(), intent.getStringExtra("shortcut_id"),
                        intent.getSourceBounds(), opts, user);
                shortcutLaunched = true;
            }
        } catch (Exception e) {
            // any failure means the shortcut was not launched
        }

        return shortcutLaunched;
    }

    /**
     * Launches the activity bound to a specific keyboard binding ({@code entry}).
     *
     * @param context The context used to resolve and start the intent.
     * @param entry   The keyboard binding to launch.
     * @return {@code true} if the bound activity or shortcut was started, {@code false}
     * otherwise.
     */
    public static boolean launchKeyboardShortcut(Context context, ShortcutEntry entry) {
        // Three paths. A profile user (serial not -1) goes through LauncherApps: pinned
        // third-party shortcuts are started by id, and other intents start their main activity if
        // they resolve for that user. Otherwise the intent goes through startActivitySafely. Usage
        // is logged on the main-activity and startActivitySafely successes. An unknown serial, or
        // an intent that does not resolve, returns false.
        Intent intent = entry.toLaunchIntent();

        // Only shortcut types that opt in receive the key and modifier extras; getShortcutKey
        // reads the KEY extra back.
        if (entry.shortcutType.includeKeyExtras) {
            intent.putExtra("com.garrobex.shortcuts.KEY", entry.key);
            intent.putExtra("com.garrobex.shortcuts.KEY_MODIFIER", entry.keyType.name());
        }

        // -1 marks an entry with no specific user profile.
        if (entry.userSerialNumber != -1L) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            UserHandle actualUser = um.getUserForSerialNumber(entry.userSerialNumber);

            if (actualUser == null) {
                return false;
            }

            LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

            if (entry.shortcutType.equals(ShortcutType.THIRD_PARTY)
                    && intent.getStringExtra("shortcut_id") != null) {

                return startShortcutSafely(context, intent, null, actualUser);

            } else if (apps.resolveActivity(intent, actualUser) != null) {
                try {
                    // The component comes from the intent, which resolveActivity just confirmed
                    // for this user. An empty Rect is passed as source bounds.
                    apps.startMainActivity(intent.getComponent(), actualUser,
                            new Rect(0, 0, 0, 0), null);

                    logShortcutUsage(context, entry);

                    return true;
                } catch (SecurityException e) {
                    Log.w(LOG_TAG, String.format("Could not start main launcher activity for %s\n%s",
                            intent == null ? "none" : intent.toUri(0), e.getMessage()));
                    return false;
                }
            }
        } else if (startActivitySafely(context, intent)) {
            logShortcutUsage(context, entry);

            return true;
        }

        return false;
    }

    /**
     * filterEquals compares action, data, type, component, package and categories, but not extras.
     * If that fails, b is retried with its action replaced by VIEW, so a VIEW intent can still
     * match b. The extras check is one-way: a may hold extra keys that b lacks. Example: a
     * {shortcut_id:"x", label:"y"} against b {shortcut_id:"x"} is true, but swapped it is false.
     * Values go through Objects.equals, so array values match only as the same object.
     */
    public static boolean isSameIntent(Intent a, Intent b) {
        // Quick null checks.
        if (a == null || b == null) {
            return false;
        }

        boolean sameFilter = a.filterEquals(b);
        if (!sameFilter) {
            Intent b2 = new Intent(b);
            b2.setAction(Intent.ACTION_VIEW);
            sameFilter = a.filterEquals(b2);
        }

        if (!sameFilter) {
            return false;
        }

        // Every extra of b must be present in a with an equal value.
        Bundle extrasA = a.getExtras();
        Bundle extrasB = b.getExtras();

        // If a has no extras, b must have none either; if only b has none, they match.
        if (extrasA == null) {
            return extrasB == null;
        }

        if (extrasB == null) {
            return true;
        }

        extrasA.keySet();
        for (String key : extrasB.keySet()) {
            if (!extrasA.containsKey(key)) {
                return false;
            }

            if (!Objects.equals(extrasA.get(key), extrasB.get(key))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Always returns a new Intent. ACTION_CALL intents that are untyped or THIRD_PARTY are
     * replaced by a launch of ThirdPartyPermissionRequestingActivity. That launch carries the
     * original under "intent" and a CALL_PHONE PermissionRequest under "feature_permission_info".
     * Any other intent comes back as a copy.
     */
    private static Intent wrapWithPermissionCheck(Intent intent) {
        Intent wrappedIntent = new Intent(intent);

        // For call intents, wrap in permission requesting activity
        if (Intent.ACTION_CALL.equals(intent.getAction())) {
            String shortcutType = intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE");

            // Only untyped or third-party call intents are wrapped
            if (shortcutType == null || ShortcutType.fromName(shortcutType) == ShortcutType.THIRD_PARTY) {
                wrappedIntent = new Intent(LauncherApplication.getAppContext(), ThirdPartyPermissionRequestingActivity.class);
                wrappedIntent.putExtra("intent", intent);
                wrappedIntent.putExtra("feature_permission_info",
                        new PermissionRequest.Builder()
                                .setExplanation(R.string.permissions_feature_call_phone)
                                .setTitle(R.string.permissions_explanation_call_phone)
                                .addPermission(LauncherApplication.getAppContext(), Manifest.permission.CALL_PHONE,
                                        R.string.permissions_rationale_phone_for_call_phone)
                                .build());
            }
        }

        return wrappedIntent;
    }

    /**
     * Targets DeepLinkShortcutTarget by explicit class name, with no action or flags. It carries
     * the same extras as createThirdPartyIntent, plus the shortcut's package under
     * EXTRA_APP_COMPONENT_NAME.
     */
    private static Intent createDeepLinkIntent(ShortcutInfo accepted, long serialNumber,
                                               CharSequence disabledMessage, String title, UserHandle user) {
        Intent wrappedIntent = new Intent()
                .setClassName("com.garrobex.blackberrylauncher",
                        DeepLinkShortcutTarget.class.getName());

        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE",
                disabledMessage != null ? disabledMessage.toString() : null);
        wrappedIntent.putExtra("shortcut_id",
                accepted.getId());
        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER",
                serialNumber);
        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_USER_HANDLE", user);
        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_APP_COMPONENT_NAME",
                accepted.getPackage());
        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE",
                ShortcutType.THIRD_PARTY.name());
        wrappedIntent.putExtra("com.garrobex.shortcuts.EXTRA_APP_LABEL",
                title);

        return wrappedIntent;
    }

    /**
     * Does nothing for a null entry. Otherwise it submits an activation event with the entry's
     * type, key, modifier and the current time.
     */
    private static void logShortcutUsage(Context context, ShortcutEntry entry) {
        if (entry != null) {
            ShortcutActivatedEvent.Builder.create()
                    .setShortcutType(entry.shortcutType)
                    .setKey(entry.key)
                    .setModifier(entry.keyType)
                    .setTimestamp(System.currentTimeMillis())
                    .submit();
        }
    }

    /**
     * Returns {@code true} if the {@code context} is able to resolve the given {@code intent} to
     * an actual activity.
     *
     * @param context The context to query.
     * @param intent  The intent to resolve.
     * @return {@code true} if the context can resolve the intent, {@code false} otherwise.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }

        // An explicit component resolves with flags 0, so it needs no CATEGORY_DEFAULT. An
        // implicit intent uses MATCH_DEFAULT_ONLY, which lines up with how startActivity resolves
        // implicit intents.
        if (intent.getComponent() != null) {
            return context.getPackageManager().resolveActivity(intent, 0) != null;
        } else {
            return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    != null;
        }
    }

    private static LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        // Returns null when the extra is missing or holds another type.
        Parcelable obj = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
        return obj instanceof LauncherApps.PinItemRequest ? (LauncherApps.PinItemRequest) obj : null;
    }

    /**
     * Only shortcut pin requests are handled; other request types, invalid requests and a failed
     * accept all give null. A valid request is accepted here, before the caller loads its icon, so
     * a later null return from createPinnedShortcutData still leaves the request accepted.
     */
    private static ShortcutInfo getAcceptedShortcut(Intent data) {
        ShortcutInfo shortcut = null;

        if (data != null) {
            LauncherApps.PinItemRequest request = getPinItemRequest(data);

            if (request != null && shortcut == null) {
                if (request != null) {
                    int requestType = request.getRequestType();

                    switch (requestType) {
                        case LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT:
                            if (request.isValid()) {
                                boolean accept = request.accept();

                                if (accept) {
                                    shortcut = request.getShortcutInfo();
                                }
                            }
                            break;
                    }

                }
            }
        }

        return shortcut;
    }

    /**
     * Immutable result of createPinnedShortcutData; its private constructor means only this outer
     * class creates it.
     */
    public static class ShortcutLaunchData {
        private final Intent intent;
        private final String label;
        private final long serialNumber;
        private final Drawable icon;
        private final Intent wrappedIntent;

        private ShortcutLaunchData(Intent intent, String label, long serialNumber, Drawable icon, Intent wrappedIntent) {
            this.intent = intent;
            this.label = label;
            this.serialNumber = serialNumber;
            this.icon = icon;
            this.wrappedIntent = wrappedIntent;
        }

        public Intent getIntent() {
            return intent;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Null unless the data was built for a deep link.
         */
        public Intent getWrappedIntent() {
            return wrappedIntent;
        }
    }
}
