/*
 * Opens the system list of alarms and closes itself right away, whether or not an app handled the
 * request.
 */
package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

import com.garrobex.shortcuts.util.ShortcutIntents;

public class ViewAlarmsTarget extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent target = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        ShortcutIntents.startActivitySafely(this, target);

        finish();
    }
}
