/*
 * Holds a foreground and a background Drawable with an enabled flag; each setter stores the given
 * reference as is, and each getter returns it unchanged.
 */
package com.garrobex.blackberrylauncher.colorfilter;

import android.graphics.drawable.Drawable;

public class DrawableHolder {
    private Drawable backgroundDrawable;
    private Drawable foregroundDrawable;
    /**
     * Starts false, and both drawables start null, until their setters are called.
     */
    private boolean enabled;

    public void setForegroundDrawable(final Drawable drawable)
    {
        foregroundDrawable = drawable;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Drawable getForegroundDrawable()
    {
        return foregroundDrawable;
    }

    public void setBackgroundDrawable(final Drawable drawable)
    {
        backgroundDrawable = drawable;
    }

    public Drawable getBackgroundDrawable()
    {
        return backgroundDrawable;
    }
}
