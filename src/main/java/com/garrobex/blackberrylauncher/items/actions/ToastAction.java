/*
 * Shows a short toast with a fixed string resource on each click, using the application context
 * rather than the activity. It ignores both the view and the source and always returns false.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;
import android.widget.Toast;

import com.garrobex.common.LauncherApplication;

public class ToastAction implements SourceClickHandler {
    private int messageResId;

    public ToastAction(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public boolean onClickWithSource(View v, String source) {
        Toast.makeText(LauncherApplication.getContext(), messageResId, Toast.LENGTH_SHORT).show();
        return false;
    }
}
