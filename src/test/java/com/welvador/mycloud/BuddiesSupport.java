package com.welvador.mycloud;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.ui.SplashScreen;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4 (Dashboard and the Buddies tab): the phone's address book and the steps to the tab. */
public final class BuddiesSupport {

    private BuddiesSupport() {
    }

    /**
     * The device's contacts provider as the app reads it: contacts (_id, display_name), one raw
     * contact each (same id), phone rows in data (data1), and phone_lookup by number.
     */
    public static class AddressBook extends ContentProvider {

        private final List<String[]> phones = new ArrayList<String[]>();   // {contact id, name, number}

        public static AddressBook install() {
            return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        }

        /** Adds a contact with these numbers; a contact without a name shows its first number. Returns its id. */
        public synchronized long add(String name, String... numbers) {
            long id = phones.isEmpty() ? 1 : Long.parseLong(phones.get(phones.size() - 1)[0]) + 1;
            for (String number : numbers) {
                phones.add(new String[] {String.valueOf(id), name == null ? numbers[0] : name, number});
            }
            return id;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            String table = path.get(0);
            String key = path.size() > 1 ? path.get(1) : args == null ? null : args[0];
            List<String[]> rows = new ArrayList<String[]>();
            for (String[] phone : phones) {
                boolean contactRow = table.equals("contacts") || table.equals("raw_contacts");
                if (contactRow && (rows.stream().anyMatch(r -> r[0].equals(phone[0])))) {
                    continue;
                }
                boolean match = table.equals("phone_lookup") ? PhoneNumberUtils.compare(phone[2], key)
                        : table.equals("data") && path.size() > 1 ? String.valueOf(phones.indexOf(phone) + 1).equals(key)
                        : key == null || phone[0].equals(key);
                if (match) {
                    rows.add(phone);
                }
            }
            if (table.equals("contacts")) {
                rows.sort(Comparator.comparing(r -> r[1]));
            }
            String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "data1"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = columns[i].equals("display_name") ? row[1] : columns[i].equals("data1") ? row[2]
                            : table.equals("data") ? phones.indexOf(row) + 1 : Long.valueOf(row[0]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** The phone row of that number as a contact picker hands it back (data/<n>). */
        public synchronized Uri phoneUri(String number) {
            for (String[] phone : phones) {
                if (phone[2].equals(number)) {
                    return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(phones.indexOf(phone) + 1));
                }
            }
            throw new AssertionError("no contact " + number);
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
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Starts the app at its launcher screen (which sets the system up: matching waits for the
     * login), then registers the number through the app; returns Dashboard's intent.
     */
    public static Intent startAndRegister(String phone) {
        Robolectric.buildActivity(SplashScreen.class).setup();
        return AppTestSupport.registerThroughApp(phone);
    }

    /** Opens Dashboard from its intent and then the Buddies tab (its current tab) as TabHost would. */
    public static BuddiesTab openBuddiesTab(Intent dashboard) {
        Dashboard activity = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        TabHost tabs = activity.getTabHost();
        assertEquals("Buddies", shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
        Intent buddies = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(BuddiesTab.class, buddies).setup().get();
    }

    public static ListView buddyList(BuddiesTab tab) {
        return (ListView) tab.findViewById(R.id.buddy_list);
    }

    /** The names the list shows, in its order. */
    public static List<String> shownNames(BuddiesTab tab) {
        ListView list = buddyList(tab);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((BuddiesTabArrayData) list.getAdapter().getItem(i)).textData));
        }
        return names;
    }

    /** The row view the list shows for that name (laid out as the screen draws it). */
    public static View row(BuddiesTab tab, String name) {
        ListView list = buddyList(tab);
        int position = shownNames(tab).indexOf(name);
        return list.getAdapter().getView(position, null, list);
    }

    /** Long-presses the buddy's row and taps the context menu item with that title. */
    public static void longPressAndChoose(BuddiesTab tab, String name, String item) {
        ListView list = buddyList(tab);
        shadowOf(getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(shownNames(tab).indexOf(name) - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Uploads a buddy's profile picture as that buddy's phone does (PutProfileImageServlet, "<last 9>.jpg"). */
    public static void uploadProfilePic(String phone, byte[] jpeg) throws Exception {
        String name = phone.substring(phone.length() - 9) + ".jpg";
        HttpURLConnection http = (HttpURLConnection) new URL("http://uploads.example/PutProfileImageServlet").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name
                    + "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, http.getResponseCode());
    }
}
