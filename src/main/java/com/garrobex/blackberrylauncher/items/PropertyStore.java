/*
 * Maps property names to booleans for one item. A missing key reads as null, which
 * ItemBase.getProperty treats as unset and passes on to the parent; null keys are not stored.
 */
package com.garrobex.blackberrylauncher.items;

import java.util.HashMap;

public class PropertyStore {
    private HashMap<String, Boolean> values = new HashMap<String, Boolean>(1);

    public Boolean getProperty(String key) {
        return values.get(key);
    }

    public void putProperty(String key, boolean value) {
        if (key == null)
            return;

        values.put(key, value);
    }
}
