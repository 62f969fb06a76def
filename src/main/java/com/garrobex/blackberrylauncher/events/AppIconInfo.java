package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * Struct used to keep track of app icons
 */
public class AppIconInfo {
    /**
     * Public fields with no constructor. Both stay null until a caller assigns them.
     */
    public ComponentName component;
    public Drawable icon;
}
