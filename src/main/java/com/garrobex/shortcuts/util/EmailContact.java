/*
 * Contact value that adds an email address to the name and photo URI.
 */
package com.garrobex.shortcuts.util;

public class EmailContact extends ContactInfo {
    public final String email;
    public EmailContact(String name, String email, String photoUri) {
        super(name, photoUri);

        this.email = email;
    }
}
