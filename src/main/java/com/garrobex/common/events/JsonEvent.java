/*
 * A contract for objects that can serialize themselves to JSON under a key.
 */
package com.garrobex.common.events;

import org.json.JSONObject;

public interface JsonEvent {
    String getKey();
    JSONObject toJson();
}
