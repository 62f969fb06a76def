package com.garrobex.shortcuts.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The launcher's device admin, which LockScreenTarget needs to lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
