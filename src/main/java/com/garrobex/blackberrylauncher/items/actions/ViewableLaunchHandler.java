package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;

import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * This interface is used when you get the LauncherItem object to base the launch
 * on as part of the launch() call.
 */
public interface ViewableLaunchHandler  extends SourceClickHandler {
    /**
     * item may be null. onClickWithSource always passes null.
     */
    boolean launch(LauncherItem item, View view, String source);
}
