/*
 * A click action on a view that can also report whether it is enabled.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;

public interface ViewAction {
    boolean isEnabled();
    boolean onClick(View view);
}
