/*
 * A click handler that ignores both the view and the source, always returning false.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;

public class NoOpSourceHandler implements SourceClickHandler {
    @Override
    public boolean onClickWithSource(View v, String source) {
        return false;
    }
}
