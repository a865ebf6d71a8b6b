package com.welvador.mycloud;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.ui.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.welvador.mycloud.AppTestSupport.idleUntil;
import static com.welvador.mycloud.AppTestSupport.registerThroughApp;
import static org.robolectric.Shadows.shadowOf;

/** For the settings, profile and community tests: a buddy through the app's own matching, and the tabs. */
public final class ProfileTestSupport {

    private ProfileTestSupport() {
    }

    /** The phone's address book: one contact a number, named "Buddy <number>". */
    public static class Contacts extends ContentProvider {

        static String[] numbers = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String table = uri.getPathSegments().get(0);
            for (int i = 0; i < numbers.length; i++) {
                String id = String.valueOf(i + 1);
                boolean row = table.equals("contacts") || (args != null && args[0].equals(id))
                        || (table.equals("phone_lookup") && last9(uri.getLastPathSegment()).equals(last9(numbers[i])));
                if (row) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        builder.add(column.equals("_id") ? id : column.equals("display_name") ? "Buddy " + numbers[i] : numbers[i]);
                    }
                }
            }
            return cursor;
        }

        private static String last9(String number) {
            return number.substring(Math.max(0, number.length() - 9));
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

    /**
     * The buddies register with the chat stand-in and are put in the address book; then the app
     * starts, registers the phone and matches the address book. Returns the Dashboard intent once matching is done.
     */
    public static Intent registerWithBuddies(String phone, ChatPeer... buddies) throws Exception {
        Contacts.numbers = new String[buddies.length];
        for (int i = 0; i < buddies.length; i++) {
            buddies[i].register();
            Contacts.numbers[i] = buddies[i].phone;
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent dashboard = registerThroughApp(phone);
        if (buddies.length > 0) {
            idleUntil("matching", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
        }
        return dashboard;
    }

    /** Starts Dashboard and then the activity of its tab with this tag, as the TabHost would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startTab(Intent dashboard, String tag) throws Exception {
        Dashboard tabs = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the next started activity of this class, e.g. the one a tap or menu item asked for. */
    public static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, AppTestSupport.nextStartedActivity(type.getSimpleName())).setup().get();
    }
}
