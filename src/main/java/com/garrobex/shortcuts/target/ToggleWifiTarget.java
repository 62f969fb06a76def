/*
 * Flips Wi-Fi to the opposite of its current state through the system Wi-Fi service and closes
 * itself. The toast names the new state and is shown before the switch is requested. If the
 * service lookup returns null, the Wi-Fi settings screen opens instead.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class ToggleWifiTarget extends Activity {
    private static final String LOG_TAG = ToggleWifiTarget.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WifiManager mWifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (mWifimanager != null) {

            // This device has Wifi - just toggle it on/off when clicked

            if (mWifimanager.isWifiEnabled()) {

                // Enabled now, so this branch announces off and then asks for false.
                Log.d(LOG_TAG, "OFF");

                Toast.makeText(this, getString(R.string.wifi_off), Toast.LENGTH_SHORT).show();

                mWifimanager.setWifiEnabled(false);

            } else {

                Log.d(LOG_TAG, "ON");

                Toast.makeText(this, getString(R.string.wifi_on), Toast.LENGTH_SHORT).show();

                mWifimanager.setWifiEnabled(true);

            }

        } else {

            // NEW_TASK is added because the screen opens while this activity is finishing.
            Intent target = new Intent(Settings.ACTION_WIFI_SETTINGS);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShortcutIntents.startActivitySafely(this, target);
        }

        finish();
    }
}
