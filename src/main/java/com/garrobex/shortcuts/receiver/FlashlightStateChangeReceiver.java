package com.garrobex.shortcuts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.shortcuts.util.IconUtils;

/**
 * Keeps the torch state that the flashlight shortcut's icon shows.
 */
public class FlashlightStateChangeReceiver extends BroadcastReceiver {
    private static final String EXTRA_ENABLED = "com.garrobex.shortcuts.EXTRA_FLASHLIGHT_ON";

    /**
     * Tells the receiver that the torch was turned on or off.
     */
    public static void notifyStateChanged(Context context, boolean enabled) {
        Intent intent = new Intent(context, FlashlightStateChangeReceiver.class);
        intent.putExtra(EXTRA_ENABLED, enabled);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IconUtils.getInstance().setFlashlightOn(intent.getBooleanExtra(EXTRA_ENABLED, false));
    }
}
