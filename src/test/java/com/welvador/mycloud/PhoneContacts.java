/*
 * Serves the contacts provider's queries from one static list of phone rows and is registered once
 * under ContactsContract.AUTHORITY. add appends rows, and phoneUri turns a number into the data
 * row URI a picker returns. query decides for each table which rows match, then builds a cursor of
 * the requested columns. Every access locks the class, so a query never sees half of an addition.
 */
package com.welvador.mycloud;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's address book in a test (the device's part): a contacts provider where each contact
 * has one raw contact of the same id and a phone row in data for each of its numbers. It answers the
 * queries the app makes: contacts (by name), a contact by id, raw_contacts and data by the id in the
 * selection, phone_lookup by number, and a picked phone (data/id or data/phones/id).
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Each number is its own row. Example: add("Ann", a, b) on an empty list stores {1, Ann, a}
     * and {1, Ann, b}, with data ids 1 and 2.
     */
    private static final List<String[]> phones = new ArrayList<String[]>();   // {contact id, name, number}; data id = index + 1
    private static boolean installed = false;

    public static synchronized void install() {
        // The flag makes the provider register only once per run.
        if (!installed) {
            installed = true;
            Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        }
    }

    /** Adds a contact with these numbers; one without a name shows its first number. Returns its id. */
    public static synchronized long add(String name, String... numbers) {
        install();
        // The new id is one past the last row's contact id. A call with no numbers stores nothing,
        // so the next call hands out the same id.
        long id = phones.isEmpty() ? 1 : Long.parseLong(phones.get(phones.size() - 1)[0]) + 1;
        for (String number : numbers) {
            phones.add(new String[] {String.valueOf(id), name == null ? numbers[0] : name, number});
        }
        return id;
    }

    /** The phone row of that number as the contact picker hands it back. */
    public static synchronized Uri phoneUri(String number) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i)[2].equals(number)) {
                // The appended id is the row's 1-based data id, the same one query answers for
                // data/id.
                return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, i + 1);
            }
        }
        // An unknown number fails the test at once.
        throw new AssertionError("no contact " + number);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        synchronized (PhoneContacts.class) {
            List<String> path = uri.getPathSegments();
            String table = path.get(0);
            String last = uri.getLastPathSegment();
            // A path with a second segment names one item, except for phone_lookup, whose last
            // segment is the number itself.
            boolean oneRow = path.size() > 1 && !table.equals("phone_lookup");
            Set<String> contacts = new HashSet<String>();
            List<Integer> rows = new ArrayList<Integer>();
            for (int i = 0; i < phones.size(); i++) {
                String[] phone = phones.get(i);
                // How a row matches depends on the table. phone_lookup compares the last nine
                // digits. A single-item path compares the data id for data and the contact id
                // otherwise. A plain table matches every row, or only the contact whose id is
                // args[0].
                boolean match = table.equals("phone_lookup") ? last9(phone[2]).equals(last9(last))
                        : oneRow ? (table.equals("data") ? String.valueOf(i + 1) : phone[0]).equals(last)
                        : args == null || phone[0].equals(args[0]);
                // Outside data, only a contact's first row counts, so a contact with two numbers
                // appears once; data keeps every matching phone row.
                if (match && (table.equals("data") || contacts.add(phone[0]))) {
                    rows.add(i);
                }
            }
            if (table.equals("contacts")) {
                // Contacts come back sorted by display name.
                rows.sort(Comparator.comparing(i -> phones.get(i)[1]));
            }
            // Without a projection, the cursor has _id, display_name and data1.
            String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "data1"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i : rows) {
                Object[] values = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // _id is the data id for data and the contact id otherwise; any other column
                    // is null.
                    values[c] = columns[c].equals("display_name") ? phones.get(i)[1] : columns[c].equals("data1") ? phones.get(i)[2]
                            : columns[c].equals("_id") ? (table.equals("data") ? String.valueOf(i + 1) : phones.get(i)[0]) : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    private static String last9(String number) {
        // Example: "(01) 2345-6789-0" gives the digits 01234567890, and this keeps 234567890;
        // shorter numbers are kept whole.
        String digits = number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 9));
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
