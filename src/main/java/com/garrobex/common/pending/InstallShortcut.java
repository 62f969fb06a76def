/*
 * Describes a pending shortcut to be placed in the launcher, built from an Intent, an optional
 * label, and either an icon Bitmap or an icon resource given by package and resource name. The
 * static factories return null instead of an object when a required part is missing. toJson and
 * fromJson carry the same fields as JSON, with the bitmap as Base64-encoded PNG and intents as URI
 * strings. toLauncherItem turns the shortcut into a Shortcut: it adjusts the intent, checks that
 * some activity resolves it, fills in the label and icon, and picks the user serial. getKey builds
 * a distinct key on each call from the intent URI plus a freshly generated id.
 */
package com.garrobex.common.pending;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserManager;
import android.util.Base64;
import android.util.Log;

import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.events.JsonEvent;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallShortcut implements JsonEvent {
    private static String LOG_TAG = "a";
    protected String label = null;
    protected Intent intent = null;
    protected String packageName = null;
    protected String resourceName = null;
    /**
     * Set only through the overloads that take a flag, and kept through JSON as from_intent.
     */
    protected boolean fromIntent = false;
    /**
     * May be null, for example when the stored advanced URI fails to parse.
     */
    public final LoadState advanced;
    /**
     * When non-null, the bitmap takes precedence over packageName and resourceName in both toJson
     * and toLauncherItem.
     */
    protected Bitmap icon = null;

    /**
     * Bitmap form, which leaves packageName and resourceName null.
     */
    protected InstallShortcut(Intent intent, String label, Bitmap icon, LoadState advanced) {
        this.intent = intent;
        this.label = label;
        this.icon = icon;
        this.advanced = advanced;
    }

    protected InstallShortcut(Intent intent, String label, String packageName, String resourceName, LoadState advanced) {
        this.intent = intent;
        this.label = label;
        this.packageName = packageName;
        this.resourceName = resourceName;
        this.advanced = advanced;
    }

    /**
     * Requires intent and icon, while label and advanced may be null.
     */
    public static InstallShortcut createFromBitmap(Intent intent, String label, Bitmap icon, LoadState advanced) {
        InstallShortcut is = null;

        if (intent != null && icon != null) {
            is = new InstallShortcut(intent, label, icon, advanced);
        } else {
            Log.w(LOG_TAG, "parameter is null");
        }

        return is;
    }

    public static InstallShortcut createFromBitmap(Intent intent, String label, Bitmap icon, LoadState advanced, boolean fromIntent) {
        InstallShortcut is = createFromBitmap(intent, label, icon, advanced);
        if (is != null) {
            is.fromIntent = fromIntent;
        }

        return is;
    }

    public static InstallShortcut createFromResource(Intent intent, String label, String packageName,
                                                     String resourceName, LoadState advanced) {
        InstallShortcut is = null;

        // Requires the intent and both icon names, while label and advanced may still be null.
        if (intent != null && packageName != null && resourceName != null) {
            is = new InstallShortcut(intent, label, packageName, resourceName, advanced);
        } else {
            Log.w(LOG_TAG, "parameter is null");
        }

        return is;
    }

    public static InstallShortcut createFromResource(Intent intent, String label, String packageName,
                                                     String resourceName, LoadState advanced, boolean fromIntent) {
        InstallShortcut is = createFromResource(intent, label, packageName, resourceName, advanced);
        if (is != null) {
            is.fromIntent = fromIntent;
        }

        return is;
    }

    public static InstallShortcut fromJson(JSONObject json) {
        InstallShortcut is = null;

        if (json != null) {
            try {
                // getString throws when intent or advanced is missing, and the catch below then
                // returns null for the whole parse. The other keys are optional and fall back to
                // null or false.
                String intentStr = json.getString("intent");
                String label = json.optString("name", null);
                String iconStr = json.optString("icon", null);
                String iconPkgName = json.optString("icon_package_name", null);
                String iconResName = json.optString("icon_resource_name", null);
                boolean fromIntent = json.optBoolean("from_intent", false);
                String advancedStr = json.getString("advanced");
                Bitmap icon = null;
                byte[] iconBytes = null;

                // Flag 0 is Base64.DEFAULT, matching toJson. If decodeByteArray cannot read the
                // bytes it returns null, so icon stays null and the resource form is tried.
                if (iconStr != null && ((iconBytes = Base64.decode(iconStr, 0)) != null)) {
                    icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                }

                Intent intent = null;
                try {
                    // A bad intent URI is only logged, and the resulting null intent then makes
                    // either factory below return null.
                    intent = Intent.parseUri(intentStr, 0);
                } catch (URISyntaxException e) {
                    Log.w(LOG_TAG, "invalid intent");
                }

                LoadState loadState = null;
                try {
                    // advanced is stored as an intent URI and rebuilt through
                    // LoadState.fromIntent.
                    loadState = LoadState.fromIntent(Intent.parseUri(advancedStr, 0));
                } catch (URISyntaxException e) {
                    Log.w(LOG_TAG, "invalid advanced");
                }

                // A decoded bitmap takes precedence. Otherwise the resource factory needs both
                // icon names, or it returns null.
                if (icon != null) {
                    is = InstallShortcut.createFromBitmap(intent, label, icon, loadState, fromIntent);
                } else {
                    is = InstallShortcut.createFromResource(intent, label, iconPkgName, iconResName, loadState, fromIntent);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "JSON deserialization failed");
            }
        } else {
            Log.w(LOG_TAG, "parameter is null");
        }

        return is;
    }

    @Override
    public JSONObject toJson() {
        JSONObject is = new JSONObject();

        try {
            // Written with flag 0, the same flag fromJson passes to Intent.parseUri when reading
            // it back.
            is.put("intent", intent.toUri(0));

            if (icon != null) {
                // The bitmap is stored as PNG bytes in Base64, which fromJson decodes back into a
                // Bitmap.
                byte[] iconBytes = IconUtils.bitmapToPngBytes(icon);
                is.put("icon", Base64.encodeToString(iconBytes, 0));
                // On Android, putting a null value removes the key. The output therefore holds
                // only the bitmap form, and fromJson's optString yields null for the absent names.
                is.put("icon_package_name", null);
                is.put("icon_resource_name", null);
            } else {
                is.put("icon", null);
                is.put("icon_package_name", packageName);
                is.put("icon_resource_name", resourceName);
            }

            is.put("from_intent", this.fromIntent);
            is.put("name", label);
            // LoadState travels as an intent URI, the inverse of LoadState.fromIntent in fromJson.
            is.put("advanced", advanced != null ? advanced.toIntent().toUri(0) : null);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "JSON serialization failed");
        }

        return is;
    }

    public boolean isFromIntent() {
        return this.fromIntent;
    }

    /**
     * Returns null when no activity resolves the intent. The intent is changed in place, so an
     * added action or flags also show up in later toJson and getKey calls.
     */
    public Shortcut toLauncherItem() {
        Context context = LauncherApplication.getContext();
        Shortcut item = null;

        // An intent with no action gets ACTION_VIEW. A main/launcher intent gets NEW_TASK and
        // RESET_TASK_IF_NEEDED, so it starts in its own task and resets that task when brought
        // forward.
        if (this.intent.getAction() == null) {
            this.intent.setAction(Intent.ACTION_VIEW);
        } else if (this.intent.getAction().equals(Intent.ACTION_MAIN) && this.intent.getCategories() != null
                && this.intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        // make sure the shortcut intent can be resolved on this device
        if (!context.getPackageManager().queryIntentActivities(this.intent, 0).isEmpty()) {
            String label = resolveLabel();
            // The shortcut is selectable only when the caller supplied a label, not when
            // resolveLabel derived one.
            boolean hasLabel = this.label != null;
            Drawable icon = null;

            // Any failure in the resource lookup is caught and leaves icon null, so the shortcut
            // is still built without an icon.
            if (this.icon != null) {
                icon = new BitmapDrawable(context.getResources(), this.icon);
            } else {
                try {
                    Resources resources = context.getPackageManager().getResourcesForApplication(this.packageName);
                    // With null type and package arguments, the resource name must be fully
                    // qualified, as in package:drawable/name.
                    int id = resources.getIdentifier(this.resourceName, null, null);
                    icon = resources.getDrawable(id, null);
                    icon = IconUtils.drawableToBitmapDrawable(context, icon);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Could not load shortcut icon: " + this.packageName + "/" + this.resourceName);
                }
            }

            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            long currentUserSerial = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
            // The extra, when present, sets the owning user. Without it the shortcut belongs to
            // the current user.
            long userSerial = this.intent.getLongExtra("com.garrobex.shortcuts.EXTRA_USER_SERIAL_NUMBER", currentUserSerial);

            item = new Shortcut.Builder().withTitle(label).setIntent(this.intent)
                    .withIcon(icon).setUserSerial(userSerial).build();
            item.setEnabled(true);
            item.setSelectable(hasLabel);
        } else {
            Logger.debugMessage("Install Shortcut does not have an intent that resolves to anything " + this.intent);
        }

        return item;
    }

    /**
     * Uses the caller's label if given. Otherwise it tries the explicit component's activity
     * label, then the intent package's application label, and falls back to an empty string, which
     * is also the result when the lookup fails.
     */
    protected String resolveLabel() {
        String label = this.label;

        // if caller did not supply a label, we must do the work to figure out what to display
        if (this.label == null) {
            label = "";

            try {
                PackageManager p = LauncherApplication.getContext().getPackageManager();

                if (this.intent.getComponent() != null) {
                    // if the component is specified explicitly, that is the first choice
                    label = p.getActivityInfo(this.intent.getComponent(), 0).loadLabel(p).toString();
                } else if (this.intent.getPackage() != null) {
                    // otherwise try to use the package
                    label = p.getApplicationInfo(this.intent.getPackage(), 0).loadLabel(p).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, String.format("could not find a valid name for %s", this.intent.toUri(0)));
            }
        }

        return label;
    }

    /**
     * Commas in the URI become underscores, and a new id is appended on every call, so two calls
     * on the same shortcut return different keys.
     */
    @Override
    public String getKey() {
        return "install:" + this.intent.toUri(0).replace(',', '_') + ":" + IdGenerator.getInstance().nextId();
    }
}
