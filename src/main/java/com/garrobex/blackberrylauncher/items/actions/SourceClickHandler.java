/*
 * A click callback that receives the clicked view and a source string, and returns a boolean.
 */
package com.garrobex.blackberrylauncher.items.actions;

import android.view.View;

public interface SourceClickHandler {
    boolean onClickWithSource(View v, String source);
}
