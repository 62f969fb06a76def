/*
 * Implemented by picker items that produce an intent when chosen; an implementation may return
 * null.
 */
package com.garrobex.shortcuts.picker.items;

import android.content.Intent;

public interface IntentProvider {
    Intent createIntent();
}
