/*
 * Callback that receives the picker item a view holder reports as selected.
 */
package com.garrobex.shortcuts.picker.items;

public interface ItemClickListener {
    void onItemSelected(PickerItem item);
}
