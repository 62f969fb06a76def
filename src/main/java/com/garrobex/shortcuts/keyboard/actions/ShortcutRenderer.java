package com.garrobex.shortcuts.keyboard.actions;

import android.content.Context;
import android.view.View;

import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.keyboard.list.ShortcutItemLayout;

/**
 * Used to create and bind shortcut views.
 */
public interface ShortcutRenderer {
    /**
     * Gets the layout type to inflate when rendering an item of this type.
     */
    ShortcutItemLayout getLayoutType();

    /**
     * Creates (and data binds) a {@link ShortcutItem} for the specified shortcut.
     * @param context the context that is running the data binding.
     * @param shortcut the {@link ShortcutEntry} to create
     * @return null if the shortcut cannot be created, otherwise a valid reference.
     */
    ShortcutItem createItem(Context context, ShortcutEntry shortcut);

    /**
     * Bind the values of the {@link ShortcutItem} to the specified view.
     *
     * @param view    the view to bind to.
     * @param context the context that is running the binding.
     * @param si      the model data for the binding
     */
    void bindView(View view, Context context, ShortcutItem si);

    /**
     * Reset the reveal_details view of the item.
     *
     * @param view    the view containing the "hidden" detail.
     * @param context the context that is running the binding.
     * @param si      the model data for the binding
     */
    void resetRevealDetails(View view, Context context, ShortcutItem si);
}
