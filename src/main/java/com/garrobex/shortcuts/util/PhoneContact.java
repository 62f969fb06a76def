/*
 * Phone contact value that adds the number, the localized type label, the lookup key and the raw
 * DATA2 type code to the name and photo URI.
 */
package com.garrobex.shortcuts.util;

public class PhoneContact extends ContactInfo {
    public final String number;
    public final String typeLabel;
    public final String lookupKey;
    public final String typeCode;

    public PhoneContact(String name, String number, String typeLabel, String photoUri, String lookupKey, String typeCode) {
        super(name, photoUri);

        this.number = number;
        this.typeLabel = typeLabel;
        this.lookupKey = lookupKey;
        this.typeCode = typeCode;
    }
}
