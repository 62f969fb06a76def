package com.garrobex.blackberrylauncher.data;

import android.graphics.drawable.Drawable;

/**
 * An icon and its label, as shown in the icon layout preview.
 */
public class AppEntry {
    private final Drawable icon;
    private final String label;

    public AppEntry(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
