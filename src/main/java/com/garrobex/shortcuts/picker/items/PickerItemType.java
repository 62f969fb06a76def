package com.garrobex.shortcuts.picker.items;

/**
 * The kind of suggestion a picker item offers; its name is sent as suggestion_type.
 */
public enum PickerItemType {
    Application
}
