/*
 * Flips the Bluetooth radio to the opposite of its current state and closes itself. The toast
 * names the new state and is shown before the switch is requested. A device with no default
 * adapter, for which the lookup returns null, gets the Bluetooth settings screen instead.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class ToggleBluetoothTarget extends Activity {
    private static final String LOG_TAG = ToggleBluetoothTarget.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {

            // This device has Bluetooth - just toggle it on/off when clicked

            if (mBluetoothAdapter.isEnabled()) {

                // Enabled now, so this branch announces off and then requests disable.
                Log.d(LOG_TAG, "OFF");

                Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();

                mBluetoothAdapter.disable();

            } else {

                Log.d(LOG_TAG, "ON");

                Toast.makeText(this, getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();

                mBluetoothAdapter.enable();

            }

        } else {

            // NEW_TASK is added because the screen opens while this activity is finishing.
            Intent target = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShortcutIntents.startActivitySafely(this, target);
        }

        finish();
    }
}
