/*
 * Gives each position in the suggestion grid a column span based on the adapter's item view type,
 * so header and permission rows fill a whole row while other items take one cell.
 */
package com.garrobex.shortcuts.picker;

import android.support.v7.widget.GridLayoutManager;

import com.garrobex.common.Logger;
import com.garrobex.shortcuts.picker.items.PickerItem;
import com.garrobex.shortcuts.picker.items.ShortcutCreatorAdapter;

/**
 * {@link android.support.v7.widget.GridLayoutManager.SpanSizeLookup} for the {@link ShortcutEntrySuggestionPicker}.
 */
public class PickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final ShortcutCreatorAdapter suggestionAdapter;
    /**
     * The full row width in columns; the picker passes in its grid layout manager's span count.
     */
    private final int spanCount;

    public PickerSpanSizeLookup(final ShortcutCreatorAdapter suggestionAdapter,
                                final int spanCount) {
        this.suggestionAdapter = suggestionAdapter;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(final int position) {
        int result = 0;
        // A position outside the adapter's range gets a span of 0 and logs a warning; a position
        // with view type -1 also gets 0, but with no warning.
        if ((0 <= position) && (suggestionAdapter.getItemCount() > position)) {
            final int type = suggestionAdapter.getItemViewType(position);
            // -1: invalid or no view registered
            if (type != -1) {
                if (type == PickerItem.ItemType.Header.ordinal()
                        || type == PickerItem.ItemType.Permission.ordinal()) {
                    // With a span count of 4, a header takes all 4 columns, so the next item
                    // starts on a new row.
                    result = spanCount;
                } else {
                    result = 1;
                }
            }
        } else {
            Logger.warnMessage(
                    String.format(
                            "position %d out of range [0, %d)",
                            position,
                            suggestionAdapter.getItemCount()));
        }
        return result;
    }
}
