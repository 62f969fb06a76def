package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;

/**
 * An application renderer that shows its own label instead of the resolved application's label.
 */
public class FallbackAppRenderer extends AppRenderer {
    public FallbackAppRenderer(int labelResId) {
        super(labelResId);
    }

    @Override
    protected String loadLabel(Context context, ShortcutEntry shortcut, ResolveInfo ri) {
        // The resolved activity is ignored and the fixed label is shown. A null context gives a
        // null label.
        if (context == null) {
            return null;
        }
        return context.getString(labelResId);
    }
}
