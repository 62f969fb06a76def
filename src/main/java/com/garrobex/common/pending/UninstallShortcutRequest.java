/*
 * Carries a request to remove a shortcut, identified by an intent and a name, with a flag for
 * removing duplicates and optional LoadState settings. toJson writes the intent and the settings
 * as intent URIs. fromJson parses them back and passes the result through create, which rejects a
 * null intent or name.
 */
package com.garrobex.common.pending;

import android.content.Intent;
import android.util.Log;

import com.garrobex.blackberrylauncher.data.LoadState;
import com.garrobex.blackberrylauncher.util.IdGenerator;
import com.garrobex.common.events.JsonEvent;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallShortcutRequest implements JsonEvent {
    private static String TAG = "d";

    public final Intent intent;
    public final String shortcutName;
    public final boolean removeDuplicates;
    public final LoadState advancedSettings;

    protected UninstallShortcutRequest(Intent intent, String shortcutName,
            boolean removeDuplicates, LoadState advancedSettings) {
        this.intent = intent;
        this.shortcutName = shortcutName;
        this.removeDuplicates = removeDuplicates;
        this.advancedSettings = advancedSettings;
    }

    public static UninstallShortcutRequest create(Intent intent, String shortcutName,
            boolean removeDuplicates, LoadState advancedSettings) {
        UninstallShortcutRequest request = null;

        if (intent != null && shortcutName != null) {
            request = new UninstallShortcutRequest(intent, shortcutName, removeDuplicates,
                    advancedSettings);
        }
        else {
            Log.w(TAG, "parameter is null");
        }

        return request;
    }

    public static UninstallShortcutRequest fromJson(JSONObject json) {
        UninstallShortcutRequest request = null;

        if (json != null) {
            // getString and getBoolean throw JSONException for any of the four keys that is
            // absent, which jumps to the catch and returns null; all four keys, advanced included,
            // are required here.
            try {
                String intentStr = json.getString("intent");
                String shortcutName = json.getString("name");
                boolean removeDuplicates = json.getBoolean("remove_duplicates");
                String advancedSettingsStr = json.getString("advanced");

                Intent intent = null;
                try {
                    intent = Intent.parseUri(intentStr, 0);
                }
                catch (URISyntaxException e) {
                    // A bad intent URI only logs a warning; intent stays null and create then
                    // rejects the request.
                    Log.w(TAG, "invalid intent");
                }

                LoadState advancedSettings = null;
                try {
                    advancedSettings = LoadState.fromIntent(Intent.parseUri(advancedSettingsStr, 0));
                }
                catch (URISyntaxException e) {
                    // A bad advanced URI is not fatal: advancedSettings stays null and the request
                    // is still created.
                    Log.w(TAG, "invalid advanced");
                }

                request = UninstallShortcutRequest.create(intent, shortcutName, removeDuplicates,
                        advancedSettings);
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
            json.put("remove_duplicates", removeDuplicates);
            json.put("name", shortcutName);
            // advanced is written only when settings exist, as the URI of the intent from
            // LoadState.toIntent.
            if (advancedSettings != null) {
                json.put("advanced", advancedSettings.toIntent().toUri(0));
            }

        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization failed");
        }

        return json;
    }

    @Override
    public String getKey() {
        // Commas become underscores and a generateId result is appended on each call, so the key
        // can differ between calls for the same intent.
        return "uninstall:" + intent.toUri(0).replace(',', '_') + ":"
                + IdGenerator.getInstance().generateId();
    }
}
