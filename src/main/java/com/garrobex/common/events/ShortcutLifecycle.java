/*
 * Turns shortcut and widget requests into JSON events queued in a private SharedPreferences file,
 * and hands them back later in the order they arrived. Intents reach handleIntent, which picks an
 * install, uninstall or update handler by action. Each handler pulls the name, target intent and
 * icon extras, builds a request object and passes it to saveRequest, as pinShortcut and pinWidget
 * also do. saveRequest stores each event's JSON under the event's key, appends the key to a
 * comma-separated "order" entry and posts a RefreshEvent. loadRequests reads the keys in that
 * order, rebuilds each event from its key prefix, then clears the whole file, so each queued
 * request is returned at most once.
 */
package com.garrobex.common.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.Logger;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.pending.InstallShortcut;
import com.garrobex.common.pending.PinShortcut;
import com.garrobex.common.pending.PinWidgetRequest;
import com.garrobex.common.pending.UninstallShortcutRequest;
import com.garrobex.common.pending.UpdateShortcutRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles shortcut installation and uninstallation requests, and saves them up for later processing
 */
public class ShortcutLifecycle {
    private static final String LOG_TAG = "r";

    /**
     * Lazily created shared instance, so every caller works on one preferences queue.
     */
    private static ShortcutLifecycle instance;

    /**
     * Holds one entry per request key, plus an "order" entry listing those keys separated by
     * commas.
     */
    private SharedPreferences preferences;

    private ShortcutLifecycle() {
        // Needs the application context to exist already, because the queue file is opened on the
        // first getInstance call.
        preferences = LauncherApplication.getAppContext().getSharedPreferences("shortcut_lifecycle_requests", Context.MODE_PRIVATE);
    }

    public static ShortcutLifecycle getInstance() {
        if (instance == null) {
            instance = new ShortcutLifecycle();
        }
        return instance;
    }

    /**
     * Allows the calling app to offer the user an installed application in the user's all-apps list
     * to be installed as a shortcut on the home screen.
     *
     * @param context The context of the calling app
     * @param entry   The app cache entry
     */
    public static void installShortcut(Context context, AppCache.AppCacheEntry entry) {
        // A null entry, or an entry without activity info, does nothing. Otherwise this builds the
        // same intent an external app would send with the standard install action, so it goes
        // through handleInstallRequest with fromBlackBerry false.
        if (entry != null) {
            LauncherActivityInfo app = entry.getActivityInfo();
            if (app != null) {
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, entry.getLabel());
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                        com.garrobex.shortcuts.util.IconUtils.getAppIcon(context, app));
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, entry.getLaunchIntent());
                // Goes through the singleton, so this request is queued exactly like one from
                // another app.
                ShortcutLifecycle.getInstance().handleIntent(shortcutIntent);
            }
        }
    }

    /**
     * Handle an intent from an app that has requested a shortcut
     *
     * @param intent (required) contains details about the shortcut to be installed
     * @param fromBlackBerry (required) flag that indicates whether the request was from the BlackBerry provider or external app
     */
    private void handleInstallRequest(Intent intent, boolean fromBlackBerry) {
        // Keeps at most one icon: a Bitmap icon wins, and the icon resource is read only when
        // there is no bitmap. A request with neither icon, or with no target intent, is logged and
        // dropped. Otherwise a bitmap is scaled to shortcut size, a resource is kept as package
        // and resource names, and the resulting InstallShortcut is queued.
        String shortcutName = null;
        Intent shortcutIntent = null;
        Bitmap icon = null;
        Intent.ShortcutIconResource iconResource = null;
        LoadState loadState;

        String value = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (value != null) {
            shortcutName = value;
        }

        Object object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (object instanceof Intent) {
            shortcutIntent = (Intent) object;
            // A target intent with no action, or with ACTION_MAIN and no categories, is made into
            // a MAIN/LAUNCHER intent. For example, an intent holding only a component becomes a
            // launcher-style intent for that component. Intents with any other action, or with
            // MAIN plus categories, are left unchanged.
            if (shortcutIntent.getAction() == null ||
                    (shortcutIntent.getAction().equals(Intent.ACTION_MAIN) &&
                            (shortcutIntent.getCategories() == null || shortcutIntent.getCategories().isEmpty())) ) {
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
        }


        object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (object instanceof Bitmap) {
            icon = (Bitmap) object;
        }

        if (icon == null) {
            object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if ((object instanceof Intent.ShortcutIconResource)) {
                iconResource = (Intent.ShortcutIconResource) object;
            }
        }
        // Try to get a loadState object if we received a blackberry action
        if (fromBlackBerry) {
             loadState = LoadState.fromIntent(intent);
        }
        else {
             // External requests get their load state from a null intent, so extras sent by other
             // apps never set the load state.
             loadState = LoadState.fromIntent(null);
        }
        // Because && binds tighter than ||, this reads as (no bitmap and no resource) or no target
        // intent.
        if (icon == null && iconResource == null || shortcutIntent == null) {
            Log.w(LOG_TAG, String.format("mandatory attribute missing; icon: %b, icon resource: %b, intent: %b",
                    icon == null, iconResource == null, shortcutIntent == null));
        } else {
            InstallShortcut installShortcutRequest;
            if (iconResource == null) {
                // Only the bitmap path is scaled; the resource path stores the package and
                // resource names instead.
                Bitmap scaledBitmapIcon = IconUtils.scaleToShortcutSize(LauncherApplication.getAppContext(), icon);
                installShortcutRequest = InstallShortcut.createFromBitmap(shortcutIntent, shortcutName, scaledBitmapIcon, loadState, true);
            } else {
                installShortcutRequest = InstallShortcut.createFromResource(shortcutIntent, shortcutName,
                        iconResource.packageName, iconResource.resourceName, loadState,true);
            }
            saveRequest(installShortcutRequest);
        }
    }

    /**
     * Saves a request for later processing.
     *
     * @param jsonEvent to be saved for processing at a later time
     */
    private void saveRequest(JsonEvent jsonEvent) {
        if (jsonEvent != null) {
            // The key decides two things: which stored entry is replaced, and the type prefix that
            // loadRequests uses to rebuild the event.
            String key = jsonEvent.getKey();
            String order = preferences.getString("order", "");

            // A key that is saved again is cut out of the order string before it is appended, so
            // it moves to the end and is listed once. For example, ",a,b" with "a" saved again
            // becomes ",,b,a"; loadRequests skips the empty segment this leaves.
            if (preferences.contains(key)) {
                order = order.replace(key, "");
            }

            order = order.concat("," + key);
            // apply() writes in the background, and the new JSON overwrites any earlier entry
            // stored under the same key.
            preferences.edit().putString("order", order).putString(key, jsonEvent.toJson().toString()).apply();

            // Listeners are notified after every queued request, not once per batch.
            RefreshEvent.post();
        }
    }

    /**
     * Broadcasts the update intent first, only to receivers holding the update permission, so the
     * broadcast goes out even when the request is then dropped as invalid. It reads the same
     * extras as an install, but does not normalise the target intent, has no load state and does
     * not scale the bitmap, then queues an UpdateShortcutRequest.
     */
    private void handleUpdateRequest(Intent intent) {
        LauncherApplication.getInstance().sendBroadcast(intent, "com.garrobex.shortcuts.permission.UPDATE_SHORTCUT");

        String shortcutName = null;
        Intent shortcutIntent = null;
        Bitmap icon = null;
        Intent.ShortcutIconResource iconResource = null;

        String value = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (value != null) {
            shortcutName = value;
        }

        Object object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (object instanceof Intent) {
            shortcutIntent = (Intent) object;
        }

        object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (object instanceof Bitmap) {
            icon = (Bitmap) object;
        }

        if (icon == null) {
            object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if ((object instanceof Intent.ShortcutIconResource)) {
                iconResource = (Intent.ShortcutIconResource) object;
            }
        }

        if (icon == null && iconResource == null || shortcutIntent == null) {
            Log.w(LOG_TAG, String.format("mandatory attribute missing; icon: %b, icon resource: %b, intent: %b",
                    icon == null, iconResource == null, shortcutIntent == null));
        } else {
            UpdateShortcutRequest updateShortcutRequest;
            if (iconResource == null) {
                updateShortcutRequest = UpdateShortcutRequest.createWithIcon(shortcutIntent, shortcutName, icon);
            } else {
                updateShortcutRequest = UpdateShortcutRequest.createFromResource(shortcutIntent, shortcutName,
                        iconResource.packageName, iconResource.resourceName);
            }
            saveRequest(updateShortcutRequest);
        }
    }

    /**
     * Saves a request to delete an installed shortcut from the home screen.
     *
     * @param intent The {@link Intent} which contains the details about the shortcut to be removed.
     * @param fromBlackberry (required) flag that indicates whether the request was from the BlackBerry provider or external app
     * The following parameters are supported:
     * <ul>
     * <li>{@link Intent#EXTRA_SHORTCUT_INTENT} <br/>
     * (required) This is the intent that defines the action of the shortcut.</li>
     * <li>{@link Intent#EXTRA_SHORTCUT_NAME} <br/>
     * (required) The name of the shortcut.</li>
     * <li>{@code duplicate} <br/>
     * (optional) Defines whether multiple shortcuts with this same matching {@link Intent} will be
     * removed (boolean, default is true).</li>
     * </ul>
     */
    private void handleUninstallRequest(Intent intent, boolean fromBlackberry) {
        String shortcutName = null;
        Intent shortcutIntent = null;

        boolean removeDuplicate;
        LoadState loadState;

        String shortcutNameString = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (shortcutNameString != null) {
            shortcutName = shortcutNameString;
        }

        Object object = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (object instanceof Intent) {
            shortcutIntent = (Intent) object;
        }

        // The duplicate flag defaults to true when the extra is missing.
        removeDuplicate = intent.getBooleanExtra("duplicate", true);

        if (fromBlackberry) {
            loadState = LoadState.fromIntent(intent);
        }
        else {
            loadState = LoadState.fromIntent(null);
        }

        // A request with a missing name or target intent is dropped here unless its load state
        // requires a reply. For example, a BlackBerry request that needs a reply but has no name
        // is still queued, with name "" and an empty Intent.
        if (shortcutName == null || shortcutIntent == null) {
            // Requests that need a reply are still saved, with empty values for the missing attributes
            if (!loadState.requiresReply) {
                Log.w(LOG_TAG,
                        String.format("mandatory attribute missing; name: %b, intent: %b",
                                shortcutName == null, shortcutIntent == null));
                return;
            }
            if (shortcutName == null) {
                shortcutName = "";
            }
            if (shortcutIntent == null) {
                shortcutIntent = new Intent();
            }
        }

        UninstallShortcutRequest uninstallShortcutRequest = UninstallShortcutRequest.create(shortcutIntent, shortcutName,
                removeDuplicate, loadState);

        saveRequest(uninstallShortcutRequest);
    }

    /**
     * Matches the action string exactly. The android launcher actions are treated as external
     * requests, and the blackberrylauncher actions as BlackBerry requests whose load state is read
     * from the intent. Unknown actions and a null intent are only logged.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                handleInstallRequest(intent, false);
            }
            else if ("com.garrobex.blackberrylauncher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                handleInstallRequest(intent, true);
            }
            else if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(intent.getAction())) {
                handleUninstallRequest(intent, false);
            }
            else if ("com.garrobex.blackberrylauncher.action.UNINSTALL_SHORTCUT".equals(intent.getAction())) {
                handleUninstallRequest(intent, true);
            }
            else if ("com.garrobex.shortcuts.action.UPDATE_SHORTCUT".equals(intent.getAction())) {
                handleUpdateRequest(intent);
            }
            else {
                Log.w(LOG_TAG, String.format("unexpected action %s", intent.getAction()));
            }
        }
        else {
            Log.w(LOG_TAG, "invalid intent for shortcut lifecycle event");
        }
    }

    /**
     * Turns a ShortcutInfo into a deep-shortcut VIEW intent and queues it under the chosen name.
     * It returns without saving below API 25, when info is null, or when the shortcut has no user
     * handle or no label.
     */
    public void pinShortcut(final ShortcutInfo info, final Editable currentShortcutNameEditable) {
        final UserManager userManager = (UserManager) LauncherApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        final LauncherApps launcherApps = LauncherApplication.getAppContext().getSystemService(LauncherApps.class);
        // The ShortcutInfo and LauncherApps shortcut calls below are only reached from N_MR1
        // onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        if (info == null) {
            return;
        }

        info.hasKeyFieldsOnly();

        UserHandle userHandle = info.getUserHandle();
        if ( userHandle == null ) {
            Logger.errorMessage("User does not exists.");
            return;
        }

        // The user profile goes into the intent as UserManager's long serial number, not as the
        // UserHandle.
        long serialNumber = userManager.getSerialNumberForUser(userHandle);
        CharSequence disabledMessageSequence = info.getDisabledMessage();
        String disabledMessage = (disabledMessageSequence != null) ?
                disabledMessageSequence.toString() : null;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory("com.garrobex.blackberrylauncher.DEEP_SHORTCUT")
                .setComponent(info.getActivity())
                .setPackage(info.getPackage())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER", serialNumber)
                .putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE", disabledMessage)
                .putExtra("shortcut_id", info.getId());


        // The short label is preferred and the long label is the fallback; with neither, nothing
        // is queued.
        CharSequence label = info.getShortLabel();
        if (label == null) {
            label = info.getLongLabel();
            if(label == null){
                Logger.errorMessage("Label does not exists.");
                return;
            }
        }
        String labelStr = label.toString();
        // When editable text is given, it becomes the name; otherwise the label is used. For
        // example, with label "Mail": editable "Mail" gives "Mail", editable "Inbox" gives
        // "Inbox", and a null editable gives "Mail".
        String name = (currentShortcutNameEditable != null)?
                ((labelStr.compareTo(currentShortcutNameEditable.toString()) == 0) ? label.toString() : currentShortcutNameEditable.toString())
                  : labelStr;

        // The icon is fetched at default density and then normalised, and that bitmap is what gets
        // stored.
        Drawable iconDrawable = launcherApps.getShortcutIconDrawable(info, DisplayMetrics.DENSITY_DEFAULT ) ;
        Bitmap lunchIconBitmap =  IconUtils.createNormalizedIcon(iconDrawable, LauncherApplication.getAppContext());

        // Uses a load state from a null intent; the last flag is false here but true for install
        // requests.
        PinShortcut pinShortcutRequest = PinShortcut.createFromBitmap(
                intent, name,
                lunchIconBitmap, LoadState.fromIntent(null), false);

        saveRequest(pinShortcutRequest);
    }

    public void pinWidget(WidgetProviderItem widgetInfo, int blockId) {
        // Building the request from the widget info and block id is left to PinWidgetRequest.
        saveRequest(PinWidgetRequest.fromWidgetInfo(widgetInfo, blockId));
    }

    /**
     * Loads the saved list of requests to be processed
     *
     * @return the list of shortcut requests that need to be processed
     */
    public List<JsonEvent> loadRequests() {
        List<JsonEvent> shortcutRequestList = new ArrayList<JsonEvent>();
        // When nothing has been saved, or after the last clear, this is null and an empty list
        // comes back without touching preferences.
        String order = preferences.getString("order", null);
        // Everything is cleared after reading, including entries that failed to parse, so a bad
        // entry is not retried.
        if (order != null) {
            // The leading comma from saveRequest produces an empty first element, which the length
            // check skips.
            String[] saved = order.split(",");
            for (String key : saved) {
                if ((key != null) && (key.length() != 0)) {
                    // A key in the order string with no stored entry reads as "", which fails JSON
                    // parsing and is only logged.
                    String stored = preferences.getString(key, "");
                    try {
                        JSONObject json = new JSONObject(stored);
                        JsonEvent event = null;
                        // The key prefix picks the deserializer; a key with an unknown prefix
                        // gives a null event and is dropped without a log.
                        if (key.startsWith("install:")) {
                            event = InstallShortcut.fromJson(json);
                        } else if (key.startsWith("uninstall:")) {
                            event = UninstallShortcutRequest.fromJson(json);
                        } else if (key.startsWith("update:")) {
                            event = UpdateShortcutRequest.fromJson(json);
                        }
                        else if (key.startsWith("pinshortcut:")) {
                            event = PinShortcut.fromJson(json);
                        }
                        else if (key.startsWith("pinwidget:")) {
                            event = PinWidgetRequest.fromWidgetJson(json);
                        }
                        if (event != null) {
                            shortcutRequestList.add(event);
                        }
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "JSON deserialization failed");
                    }
                }
            }

            // Clear whatever we found on disk, since we've loaded it into memory
            preferences.edit().clear().apply();
        }
        return shortcutRequestList;
    }
}
