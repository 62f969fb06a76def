/*
 * Static helpers that query the Android contacts provider and turn the results into ContactInfo,
 * EmailContact and PhoneContact values, or into shortcut list and picker items. Most readers take
 * a contact URI from an intent's data, query it, read only the first row and close the cursor;
 * readPhoneContact works from the intent's lookup extras instead. The create*Shortcut methods pass
 * that result and a circular photo from loadContactBitmap into a ShortcutItem, together with a
 * string map keyed by com.garrobex.shortcuts names. The class keeps no state, so its methods can
 * be called in any order.
 */
package com.garrobex.shortcuts.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.keyboard.list.ShortcutItem;
import com.garrobex.shortcuts.picker.items.ContactShortcutItem;
import com.garrobex.shortcuts.picker.items.PickerItem;
import com.garrobex.shortcuts.picker.suggestions.SuggestedContactShortcutCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactHelper {
    /**
     * Returns the number of email addresses stored for the given contact ID.
     */
    private static int countEmails(ContentResolver resolver, String emailContactId) {
        int count = 0;

        // Find email rows
        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?",
                new String[]{emailContactId}, null);

        // A null cursor leaves the count at 0, so a provider that returns nothing is treated as
        // having no emails; only the row count is needed, so the cursor is closed right away.
        if (emailCursor != null) {
            count = emailCursor.getCount();
            emailCursor.close();
        }

        return count;
    }

    /**
     * Get a photo drawable for a given photo uri.
     */
    public static Drawable loadPhotoDrawable(Context context, String photoUri) {
        // A null context gives null. Otherwise the bitmap comes from loadContactBitmap, which
        // substitutes the generic person image when the URI yields no picture, so a missing photo
        // still produces a drawable.
        if (context == null) {
            return null;
        }
        Bitmap photoBitmap = loadContactBitmap(context, photoUri);
        return new BitmapDrawable(context.getResources(), photoBitmap);
    }

    /**
     * Reads contact information from the given intent.
     */
    public static ContactInfo readContactInfo(ContentResolver resolver, Intent intent) {
        if (resolver == null || intent == null) {
            return null;
        }

        Uri contactUri = intent.getData();
        // A URI with no last path segment is rejected before any query runs.
        if (contactUri == null || contactUri.getLastPathSegment() == null) {
            return null;
        }

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

        Cursor cursor = null;
        // Any RuntimeException from the query, such as a permission failure, is logged and turned
        // into a null result.
        try {
            cursor = resolver.query(contactUri, projection, null, null, null);
        } catch (RuntimeException ex) {
            Logger.errorMessage(ex.getMessage());
            return null;
        }

        ContactInfo contact = null;
        if (cursor != null) {
            // Only the first row is used; an empty cursor leaves the result null.
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                String photoUri = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                contact = new ContactInfo(displayName, photoUri);
            }

            cursor.close();
        }

        return contact;
    }

    /**
     * Reads phone contact information from the extras of the given intent.
     */
    public static PhoneContact readPhoneContact(ContentResolver resolver, Resources resources, Intent intent) {
        if (resolver == null || resources == null || intent == null) {
            return null;
        }

        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY
        };

        // This path works from intent extras rather than the data URI. It needs the lookup key,
        // the phone type (DATA2) and the number (DATA1), and returns null if any of them is
        // missing.
        String lookup = intent.getStringExtra(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
        if (lookup == null) {
            Logger.infoMessage("Unable to use fallback method to look up contact.");
            return null;
        }
        // Only the last dash-separated piece of the lookup key is kept, prefixed with a wildcard,
        // so the LIKE below matches any stored key that ends with it. For example, "ab-cd" becomes
        // "%cd", and a key without dashes such as "xyz" becomes "%xyz".
        String[] lookupParts = lookup.split("-");
        if (lookupParts != null) {
            // Fuzzy match on the last part of the lookup key
            lookup = "%" + lookupParts[lookupParts.length-1];
        }
        String contactType = intent.getStringExtra(ContactsContract.Data.DATA2);
        // The stripped number is what the narrower second query compares against DATA1.
        String number = PhoneNumberUtils.stripSeparators(intent.getStringExtra(ContactsContract.Data.DATA1));
        Cursor cursor = null;

        if (contactType == null || number == null) {
            Logger.infoMessage("Unable to use fallback method to look up contact.");
            return null;
        }

        // Query the phone data to get additional fields
        Uri lookupUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        try {
            // The first query selects rows whose lookup key matches the suffix pattern and whose
            // phone type equals the requested type.
            cursor = resolver.query(
                    lookupUri,
                    projection,
                    ContactsContract.Data.LOOKUP_KEY + " like ? AND " + ContactsContract.Data.DATA2 + " = ?",
                    new String[]{lookup, contactType},
                    null);

            // If there is more than one entry, do an extra query with the number included
            if (cursor != null && cursor.getCount() > 1) {
                // The wider cursor is closed before it is replaced. If the exact-number query then
                // matches nothing, the result is null; it does not fall back to the first query's
                // rows.
                cursor.close();
                cursor = resolver.query(
                        lookupUri,
                        projection,
                        ContactsContract.Data.LOOKUP_KEY + " like ? AND "
                                + ContactsContract.Data.DATA2 + " = ?"
                                + " AND " + ContactsContract.Data.DATA1 + " = ?",
                        new String[]{lookup, contactType, number},
                        null);
            }
        } catch (SecurityException e) {
            // Only SecurityException is caught here, so a denied contacts permission yields null.
            Logger.errorMessage(e.getMessage());
            return null;
        }

        PhoneContact contact = null;
        if (cursor != null) {
            // Phone.getTypeLabel turns the numeric type (DATA2) and the custom label (DATA3) into
            // display text from the given resources: a standard type gives its localized name, and
            // a custom type uses the DATA3 text. The raw DATA2 value is also kept as typeCode.
            if (cursor.moveToFirst()) {
                String phoneNumber = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Data.DATA1));

                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                String contactMethod = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        resources,
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3))).toString();
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                String typeCode = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                contact = new PhoneContact(displayName, phoneNumber, contactMethod, photoUri, lookupKey, typeCode);
            }

            cursor.close();
        }

        return contact;
    }

    public static ShortcutItem createEmailShortcut(Context context, ShortcutEntry shortcutEntry) {
        if (context == null || shortcutEntry == null) {
            return null;
        }

        // The shortcut's stored intent supplies the email data URI. The method returns null when
        // that row cannot be read.
        EmailContact contact = readEmailContact(context.getContentResolver(), shortcutEntry.intent);

        if (contact == null) {
            return null;
        }

        Drawable photo = loadPhotoDrawable(context, contact.photoUri);

        // These keys are the string extras the ShortcutItem receives; an email shortcut carries
        // only the name and the address, with no contact-method label.
        HashMap<String, String> strings = new HashMap<>();
        strings.put("com.garrobex.shortcuts.CONTACT_NAME", contact.name);
        strings.put("com.garrobex.shortcuts.EMAIL", contact.email);

        return new ShortcutItem(shortcutEntry, strings, photo);
    }

    public static String getEmailLabel(Context context, String name) {
        // The resource string serves as a format pattern, and the contact name is its argument.
        return String.format(context.getString(R.string.resolver_label_email_contact), name);
    }

    public static String getTextMessageLabel(Context context, String name) {
        return String.format(context.getString(R.string.resolver_label_text_message_contact), name);
    }

    public static List<PickerItem> findContactsByLetter(Context context, char letter, int maxCount) {
        if (context == null) {
            return null;
        }

        // HAS_PHONE_NUMBER lets phone contacts through without a second query;
        // IN_DEFAULT_DIRECTORY = 1 limits the results to contacts in the default directory.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.IN_DEFAULT_DIRECTORY
        };
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();

        // Builds a prefix pattern: the letter 'm' gives "m%", which matches display names starting
        // with that character; the results are sorted by name in ascending order.
        String textToFind = String.valueOf(letter) + "%";
        try {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " +
                            ContactsContract.Contacts.IN_DEFAULT_DIRECTORY + "=?",
                    new String[]{textToFind, "1"},
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        } catch (SecurityException ex) {
            // A permission failure returns null, which differs from the empty list returned when
            // nothing matches.
            Logger.errorMessage(ex.getMessage());
            return null;
        }

        List<PickerItem> pickerList = new ArrayList<>();

        if (cursor != null) {
            // The loop stops once maxCount items are collected. Because moveToNext runs first, a
            // maxCount of 0 or less still advances one row and returns an empty list. Skipped
            // contacts don't count toward the limit, so more than maxCount rows may be read.
            while (cursor.moveToNext() && pickerList.size() < maxCount) {
                String displayName = null;

                displayName = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoUri = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                String contactsId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // Whether the contact has a phone number (1) or not
                int numberOfPhones = cursor.getInt(cursor.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // We show a contact if they have a phone number OR have an email
                if (numberOfPhones == 1 || countEmails(contentResolver, contactsId) > 0) {
                    // countEmails runs only when HAS_PHONE_NUMBER is not 1, which costs one extra
                    // query for each contact without a phone.
                    Bitmap photoBitmap = loadContactBitmap(context, photoUri);

                    // The inner intent targets SuggestedContactShortcutCreator and carries the
                    // contact ID, the name and the circular photo as extras.
                    // createShortcutWithBitmap then wraps it with the name and bitmap before
                    // ContactShortcutItem builds the picker entry.
                    Intent shortcutIntent = new Intent(context, SuggestedContactShortcutCreator.class);
                    shortcutIntent.putExtra("com.garrobex.shortcuts.CONTACT_ID", contactsId);
                    shortcutIntent.putExtra("com.garrobex.shortcuts.CONTACT_NAME", displayName);
                    shortcutIntent.putExtra("com.garrobex.shortcuts.CONTACT_PHOTO", photoBitmap);

                    Intent createdShortcut = ShortcutIntents.createShortcutWithBitmap(shortcutIntent, displayName, photoBitmap);

                    PickerItem sug = new ContactShortcutItem(context, createdShortcut);

                    pickerList.add(sug);
                }
            }
            cursor.close();
        }

        return pickerList;
    }

    public static Bitmap loadContactBitmap(Context context, String photoUri) {
        if (context == null) {
            return null;
        }

        // IconUtils.loadImage is tried first; if it yields no bitmap, the bundled person drawable
        // is decoded instead. Either result goes through makeCircular.
        Bitmap photoBitmap = IconUtils.loadImage(context.getContentResolver(), photoUri);

        if (photoBitmap == null) {
            Resources res = context.getResources();
            photoBitmap = BitmapFactory.decodeResource(res, R.drawable.action_person);
        }

        return IconUtils.makeCircular(photoBitmap);
    }

    public static EmailContact readEmailContact(ContentResolver resolver, Intent intent) {
        if (resolver == null || intent == null) {
            return null;
        }

        Uri contactUri = intent.getData();
        if (contactUri == null || contactUri.getLastPathSegment() == null) {
            return null;
        }

        // Same guard and first-row rule as readContactInfo, but the URI is read as email data,
        // whose DATA column holds the address.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
        };

        Cursor cursor = null;
        try {
            // A RuntimeException from the query is logged and yields null.
            cursor = resolver.query(contactUri, projection, null, null, null);
        } catch (RuntimeException ex) {
            Logger.errorMessage(ex.getMessage());
            return null;
        }

        EmailContact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String email = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Email.DATA));
                String name = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));

                contact = new EmailContact(name, email, photoUri);
            }

            cursor.close();
        }

        return contact;
    }

    public static PhoneContact readPhoneContactFromIntent(ContentResolver resolver, Resources resources, Intent intent) {
        if (resolver == null || resources == null || intent == null) {
            return null;
        }

        // Unlike readPhoneContact, this reads the phone row directly from the intent's data URI,
        // with no lookup-key matching and no type filter.
        Uri contactUri = intent.getData();
        if (contactUri == null || contactUri.getLastPathSegment() == null) {
            return null;
        }

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY
        };

        Cursor cursor = null;
        // Only SecurityException is caught here, whereas readContactInfo and readEmailContact
        // catch any RuntimeException.
        try {
            cursor = resolver.query(contactUri, projection, null, null, null);
        } catch (SecurityException e) {
            Logger.errorMessage(e.getMessage());
            return null;
        }

        PhoneContact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String phoneNumber = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Data.DATA1));

                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                // The label is built as in readPhoneContact: the type code plus the custom label
                // become localized text.
                String contactMethod = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        resources,
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3))).toString();
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                String typeCode = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                contact = new PhoneContact(displayName, phoneNumber, contactMethod, photoUri, lookupKey, typeCode);
            }

            cursor.close();
        }

        return contact;
    }

    public static ShortcutItem createPhoneShortcut(Context context, ShortcutEntry shortcutEntry) {
        if (context == null || shortcutEntry == null) {
            return null;
        }

        // The phone row comes from the shortcut's stored intent URI through
        // readPhoneContactFromIntent, not from the extras-based readPhoneContact.
        PhoneContact contact = readPhoneContactFromIntent(context.getContentResolver(), context.getResources(), shortcutEntry.intent);

        if (contact == null) {
            return null;
        }

        Drawable photo = loadPhotoDrawable(context, contact.photoUri);

        // Unlike the email shortcut, this map also carries the contact-method label alongside the
        // name and the number.
        Map<String, String> strings = new HashMap<>();
        strings.put("com.garrobex.shortcuts.CONTACT_METHOD", contact.typeLabel);
        strings.put("com.garrobex.shortcuts.CONTACT_NAME", contact.name);
        strings.put("com.garrobex.shortcuts.PHONE_NUMBER", contact.number);

        return new ShortcutItem(shortcutEntry, strings, photo);
    }

    /**
     * Returns true if the given provider is a contacts provider.
     */
    public static boolean isContactsProvider(String packageName) {
        // These are exact, case-sensitive comparisons with the literal on the left, so a null
        // package name returns false.
        return "com.garrobex.unified.contacts.provider".equals(packageName) ||
                "com.android.contacts".equals(packageName) ||
                "contacts".equals(packageName);
    }
}
