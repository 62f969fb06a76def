/*
 * Describes a change to an existing shortcut's label and icon, keyed by the shortcut's intent. The
 * icon comes from one of two sources: a Bitmap, or a package name plus a resource name. Each
 * constructor fills one source and sets the other to null. toJson and fromJson carry both sources
 * through JSON, with the bitmap stored as Base64 PNG. loadIcon and loadLabel resolve the final
 * drawable and text, falling back to PackageManager lookups.
 */
package com.garrobex.common.pending;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.JsonEvent;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateShortcutRequest implements JsonEvent {
    private static String TAG = "e";

    public final Intent intent;
    /**
     * Set only by the bitmap constructor; when it is null, iconPackageName and iconResourceName
     * hold the icon source instead.
     */
    private final Bitmap icon;
    private final String iconPackageName;
    private final String iconResourceName;
    private final String label;

    private UpdateShortcutRequest(Intent intent, String label, Bitmap icon) {
        this.intent = intent;
        this.label = label;
        this.icon = icon;
        this.iconPackageName = null;
        this.iconResourceName = null;
    }

    private UpdateShortcutRequest(Intent intent, String label, String iconPackageName,
            String iconResourceName) {
        this.intent = intent;
        this.label = label;
        this.icon = null;
        this.iconPackageName = iconPackageName;
        this.iconResourceName = iconResourceName;
    }

    /**
     * Requires an intent and an icon; name may be null, and in that case loadLabel later looks up
     * a label from the intent's component or package.
     */
    public static UpdateShortcutRequest createWithIcon(Intent intent, String name, Bitmap icon) {
        UpdateShortcutRequest request = null;

        if (intent != null && icon != null) {
            request = new UpdateShortcutRequest(intent, name, icon);
        }
        else {
            Log.w(TAG, "parameter is null");
        }

        return request;
    }

    /**
     * Intent, package name and resource name must all be non-null; only the label may be missing.
     */
    public static UpdateShortcutRequest createFromResource(Intent intent, String name,
            String iconPackageName, String iconResourceName) {
        UpdateShortcutRequest request = null;

        if (intent != null && iconPackageName != null && iconResourceName != null) {
            request = new UpdateShortcutRequest(intent, name, iconPackageName, iconResourceName);
        }
        else {
            Log.w(TAG, "parameter is null");
        }

        return request;
    }


    public static UpdateShortcutRequest fromJson(JSONObject json) {
        UpdateShortcutRequest request = null;

        if (json != null) {
            try {
                String intentStr = json.getString("intent");
                // Only intent is required; the other keys fall back to null, which is also how the
                // keys that toJson leaves out for the unused icon source come back.
                String name = json.optString("name", null);
                String iconBase64 = json.optString("icon", null);
                String iconPackageName = json.optString("icon_package_name", null);
                String iconResourceName = json.optString("icon_resource_name", null);

                Bitmap icon = null;
                if (iconBase64 != null) {
                    byte[] iconBytes = Base64.decode(iconBase64, Base64.DEFAULT);
                    if (iconBytes != null) {
                        // decodeByteArray returns null for bytes that are not an image, which
                        // sends the code to the resource branch below.
                        icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    }
                }

                Intent intent = null;
                try {
                    intent = Intent.parseUri(intentStr, 0);
                }
                catch (URISyntaxException e) {
                    Log.w(TAG, "invalid intent");
                }

                // A decoded bitmap takes priority over resource names. Without one, a request is
                // created only if both resource fields are present; otherwise the factory logs and
                // returns null. A null intent fails either factory.
                if (icon != null) {
                    request = UpdateShortcutRequest.createWithIcon(intent, name, icon);
                } else {
                    request = UpdateShortcutRequest.createFromResource(intent, name,
                            iconPackageName, iconResourceName);
                }
            }
            catch (JSONException e) {
                Log.w(TAG, "JSON deserialization failed");
            }
        }
        else {
            Log.w(TAG, "parameter is null");
        }

        return request;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("intent", intent.toUri(0));

            if (icon != null) {
                json.put("icon", Base64.encodeToString(IconUtils.bitmapToPngBytes(icon),
                        Base64.DEFAULT));
                // org.json removes a key put with a null value, so the JSON holds only the fields
                // of the icon source in use.
                json.put("icon_package_name", null);
                json.put("icon_resource_name", null);
            } else {
                json.put("icon", null);
                json.put("icon_package_name", iconPackageName);
                json.put("icon_resource_name", iconResourceName);
            }

            json.put("name", label);
        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization failed");
        }

        return json;
    }

    /**
     * Returns a drawable from the bitmap or, without one, from the named package's resources; any
     * lookup failure, such as an unknown package or resource, is logged and yields null.
     */
    public Drawable loadIcon() {
        Drawable d = null;
        Context context = LauncherApplication.getContext();

        if (icon != null)
            d = new BitmapDrawable(context.getResources(), icon);
        else {
            try {
                Resources resources = context.getPackageManager().
                        getResourcesForApplication(iconPackageName);
                // With null type and package arguments, getIdentifier needs the full
                // package:type/entry form and returns 0 when no match is found; getDrawable(0)
                // then throws and lands in the catch.
                int id = resources.getIdentifier(iconResourceName, null, null);
                d = resources.getDrawable(id);
            } catch (Exception e) {
                Log.w(TAG, "Could not load shortcut icon: " + iconPackageName + "/" + iconResourceName);
            }
        }

        return d;
    }

    /**
     * Returns the stored label when it is set. Otherwise it returns the activity label for an
     * explicit component, else the application label for the intent's package, else an empty
     * string. An empty string is also the result after a NameNotFoundException.
     */
    public String loadLabel() {
        String result = label;

        if (label == null) {
            result = "";
            
            try {
                final PackageManager packageManager = LauncherApplication.getContext()
                        .getPackageManager();

                if (this.intent.getComponent() != null) {
                    ActivityInfo activityInfo = packageManager.getActivityInfo(
                            this.intent.getComponent(), 0);
                    result = activityInfo.loadLabel(packageManager).toString();
                } else if (this.intent.getPackage() != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                            this.intent.getPackage(), 0);
                    result = applicationInfo.loadLabel(packageManager).toString();
                }
            } catch (NameNotFoundException nnfe) {
                Log.w(TAG,
                        String.format("could not find a valid name for %s",
                                this.intent.toUri(0)));
            }
        }

        return result;
    }

    @Override
    public String getKey() {
        // No generated id is appended, so every request for the same intent URI shares one key,
        // unlike the uninstall and pin-widget keys.
        return "update:" + intent.toUri(0).replace(',', '_');
    }
}
