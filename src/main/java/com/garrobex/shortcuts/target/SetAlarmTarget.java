/*
 * Opens the system set-alarm screen and closes itself right away, whether or not an app handled
 * the request.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

import com.garrobex.shortcuts.util.ShortcutIntents;

public class SetAlarmTarget extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent target = new Intent(AlarmClock.ACTION_SET_ALARM);
        ShortcutIntents.startActivitySafely(this, target);

        finish();
    }
}
