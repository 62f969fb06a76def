/*
 * A view action that reports itself as disabled and ignores every click by returning false.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;

public class DisabledClickAction implements ViewAction {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean onClick(View view) {
        return false;
    }
}
