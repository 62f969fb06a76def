package com.garrobex.common;

import android.content.Intent;

/**
 * A built-in quick action: the intent it starts, and its icon and label, as resource ids of
 * packageName.
 */
public class QuickActionInfo {
    public final String packageName;
    public final int iconRes;
    public final int labelRes;
    public final Intent intent;

    public QuickActionInfo(String packageName, int iconRes, int labelRes, Intent intent) {
        this.packageName = packageName;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.intent = intent;
    }
}
