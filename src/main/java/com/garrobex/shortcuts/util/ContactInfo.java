/*
 * Immutable pair of a contact's display name and photo thumbnail URI.
 */
package com.garrobex.shortcuts.util;

public class ContactInfo {
    public final String name;
    public final String photoUri;
    public ContactInfo(String name, String photoUri) {
        this.name = name;
        this.photoUri = photoUri;
    }
}
