package com.garrobex.shortcuts.picker.suggestions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Started for a result with a suggested contact (CONTACT_ID, CONTACT_NAME, CONTACT_PHOTO). Offers
 * to call, text or email one of the contact's numbers or addresses, or to view the contact, and
 * returns the chosen one as a legacy shortcut.
 */
public class SuggestedContactShortcutCreator extends Activity {
    private final List<String> labels = new ArrayList<>();
    private final List<Intent> shortcuts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contactId = getIntent().getStringExtra("com.garrobex.shortcuts.CONTACT_ID");
        String name = getIntent().getStringExtra("com.garrobex.shortcuts.CONTACT_NAME");
        Bitmap photo = getIntent().getParcelableExtra("com.garrobex.shortcuts.CONTACT_PHOTO");
        if (contactId == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        addRows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactId, name, photo, true);
        addRows(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactId, name, photo, false);
        Intent view = ShortcutType.VIEW_CONTACT.createIntent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
        add(getString(R.string.creator_view_contact), view, name, photo);

        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, shortcuts.get(which));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Adds a call and a text row per phone number, or an email row per address.
     */
    private void addRows(android.net.Uri uri, String contactId, String name, Bitmap photo, boolean phone) {
        Cursor cursor;
        try {
            cursor = getContentResolver().query(uri,
                    new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA1},
                    ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
        } catch (SecurityException e) {
            return;
        }
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            android.net.Uri data = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, cursor.getLong(0));
            String value = cursor.getString(1);
            if (phone) {
                add(getString(R.string.resolver_label_call_contact, value),
                        ShortcutType.SPEED_DIAL.createIntent().setData(data),
                        getString(R.string.resolver_label_call_contact, name), photo);
                add(getString(R.string.resolver_label_text_message_contact, value),
                        ShortcutType.SEND_TEXT_MESSAGE.createIntent().setData(data),
                        getString(R.string.resolver_label_text_message_contact, name), photo);
            } else {
                add(getString(R.string.resolver_label_email_contact, value),
                        ShortcutType.SEND_EMAIL.createIntent().setData(data),
                        getString(R.string.resolver_label_email_contact, name), photo);
            }
        }
        cursor.close();
    }

    private void add(String label, Intent intent, String title, Bitmap photo) {
        labels.add(label);
        shortcuts.add(ShortcutIntents.createShortcutWithBitmap(intent, title, photo));
    }
}
