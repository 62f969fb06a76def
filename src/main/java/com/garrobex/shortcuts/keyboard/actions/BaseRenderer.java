/*
 * Holds the label string resource that renderers share, and gives them a default way to hide the
 * reveal-details area.
 */
package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.view.View;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;

/**
 * Provides default behaviour for a {@link ShortcutRenderer}
 */
public abstract class BaseRenderer implements ShortcutRenderer {
    /**
     * Resource id that getLabel resolves; UnknownRenderer treats 0 as "no label".
     */
    protected final int labelResId;

    protected BaseRenderer(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    @Override
    public void resetRevealDetails(View view, Context context, ShortcutItem si) {
        View revealDetails = view.findViewById(R.id.reveal_details);
        // Clearing the tag drops any object a subclass stored there, such as ContactRenderer's
        // permission request.
        revealDetails.setVisibility(View.GONE);
        revealDetails.setTag(null);
    }
}
