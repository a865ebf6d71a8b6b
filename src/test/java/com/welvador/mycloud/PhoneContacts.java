package com.welvador.mycloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's address book in a test (the device's part): a contacts provider with one raw contact
 * and one phone row per contact added, all three under the contact's id. It answers the queries the
 * app makes: contacts, raw_contacts and data by id, a picked phone (data/phones/id) and phone_lookup.
 */
public class PhoneContacts extends ContentProvider {

    private static final List<String[]> contacts = new ArrayList<String[]>();

    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; returns its phone's URI, as the contact picker hands it back. */
    public static Uri add(String name, String number) {
        contacts.add(new String[] {name, number});
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(contacts.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "data1"});
        for (int i = 0; i < contacts.size(); i++) {
            String id = String.valueOf(i + 1);
            boolean wanted = path.get(0).equals("phone_lookup") ? contacts.get(i)[1].endsWith(last)
                    : args != null ? args[0].equals(id) : path.size() < 3 || last.equals(id);
            if (wanted) {
                cursor.addRow(new Object[] {id, contacts.get(i)[0], contacts.get(i)[1]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
