/*
 * Keeps the last known state of Bluetooth, Wi-Fi, the flashlight, the ringer mode and media volume
 * as callers push it in through the setters, and maps each state to a drawable resource ID.
 * iconResFor sends a ShortcutType to the matching icon method. Nothing here reads system services,
 * so an icon reflects only what was last set, and before any setter runs each shortcut shows its
 * off or normal icon.
 */
package com.garrobex.shortcuts.util;

import android.bluetooth.BluetoothAdapter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.ShortcutType;

/**
 * Holds the state for special shortcuts that have dynamic icons.
 */
public class DynamicIconState {
    public static final String LOG_TAG = "DynamicIconState";
    private int bluetoothState;
    private int wifiState;
    private boolean flashlightOn;
    private int ringVolumeMode;
    /**
     * The constructor never sets this field, so it starts false and the media icon starts at
     * normal.
     */
    private boolean mediaVolumeSilent;

    public DynamicIconState() {
        this.bluetoothState = BluetoothAdapter.STATE_OFF;
        this.wifiState = WifiManager.WIFI_STATE_DISABLED;
        this.flashlightOn = false;
        this.ringVolumeMode = AudioManager.RINGER_MODE_NORMAL;
    }

    public int bluetoothIconRes() {
        // Only STATE_OFF shows the off icon; the turning-on, on and turning-off states all show
        // the active icon.
        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
            return R.drawable.action_bluetooth_off;
        } else {
            return R.drawable.action_bluetooth;
        }
    }

    /**
     * Gets the icon drawable resource ID for the shortcut target based on the current state.
     *
     * @param type The shortcut's target type.
     */
    public int iconResFor(ShortcutType type) {
        // Types without a dynamic icon fall through the switch, are logged, and get 0, which is
        // not a valid resource ID.
        switch (type) {
            case TOGGLE_BLUETOOTH:
                return bluetoothIconRes();
            case TOGGLE_WIFI:
                return wifiIconRes();
            case FLASHLIGHT:
                return flashlightIconRes();
            case RING_VOLUME:
                return ringVolumeIconRes();
            case MEDIA_VOLUME:
                return mediaVolumeIconRes();
        }

        Logger.errorMessage("Unknown dynamic icon type: " + type);

        return 0;
    }

    public void setBluetoothState(int bluetoothState) {
        this.bluetoothState = bluetoothState;
    }

    public void setFlashlightOn(boolean flashlightOn) {
        this.flashlightOn = flashlightOn;
    }

    public int wifiIconRes() {
        // Only WIFI_STATE_DISABLED maps to the off icon; the disabling, enabling, enabled and
        // unknown states show the active icon.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            return R.drawable.action_network_wifi_off;
        } else {
            return R.drawable.action_network_wifi;
        }
    }

    public void setWifiState(int wifiState) {
        this.wifiState = wifiState;
    }

    public void setMediaVolumeSilent(boolean volume) {
        mediaVolumeSilent = volume;
    }

    public int flashlightIconRes() {
        if (!flashlightOn) {
            return R.drawable.action_flashlight_off;
        } else {
            return R.drawable.action_flashlight;
        }
    }

    public void setRingVolumeMode(int ringVolumeMode) {
        this.ringVolumeMode = ringVolumeMode;
    }

    public int ringVolumeIconRes() {
        int resId;
        // Vibrate and silent have their own icons; normal mode and any other value get the normal
        // icon.
        switch (ringVolumeMode) {
            case AudioManager.RINGER_MODE_VIBRATE:
                resId = R.drawable.action_ring_volume_vibrate;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                resId = R.drawable.action_ring_volume_silent;
                break;
            default:
                resId = R.drawable.action_ring_volume_normal;
                break;
        }
        return resId;
    }

    public int mediaVolumeIconRes() {
        if (mediaVolumeSilent) {
            return R.drawable.action_media_volume_silent;
        } else {
            return R.drawable.action_media_volume_normal;
        }
    }
}
