package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.garrobex.common.LauncherApplication;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Stand-in for Firebase Remote Config (Firebase is not served by any registry). There is no remote
 * backend: a fetch always fails, and values come from the defaults XML
 * (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...).
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final HashMap<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = LauncherApplication.getAppContext().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (type == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                } else if (type == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            defaults.clear();
        }
    }

    /**
     * Returns a task that is already marked failed with a null result, so each listener runs at
     * once inside addOnCompleteListener; the real Firebase fetch requests values from the Remote
     * Config backend and completes later.
     */
    public Task<Void> fetch() {
        return new Task<>(false, null);
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
