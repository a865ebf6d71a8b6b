package com.welvador.mycloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.ui.util.BuddySelectArrayData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.newMTNNumber;
import static org.robolectric.Shadows.shadowOf;

/** Chat tests (issue 5): the other phones as ChatPeers, and the app's screens as a user reaches them. */
public final class ChatTestSupport {

    private static int lastSomeId = 0;
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private ChatTestSupport() {
    }

    /** The device's address book holds these numbers with these names (pairs: number, name, ...). */
    public static void addressBook(String... numbersAndNames) {
        if (!AddressBook.registered) {
            AddressBook.registered = true;
            Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        }
        for (int i = 0; i + 1 < numbersAndNames.length; i += 2) {
            AddressBook.names.put(last9(numbersAndNames[i]), numbersAndNames[i + 1]);
        }
    }

    private static String last9(String number) {
        String digits = number.replaceAll("[^0-9+]", "");
        return digits.substring(Math.max(0, digits.length() - 9));
    }

    /** The device's contacts provider: answers phone look-ups by name; lists no contacts to match. */
    public static class AddressBook extends ContentProvider {
        static final Map<String, String> names = new HashMap<String, String>();
        static boolean registered = false;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            String name = uri.getPathSegments().size() == 2 && "phone_lookup".equals(uri.getPathSegments().get(0))
                    ? names.get(last9(uri.getLastPathSegment())) : null;
            if (name != null) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ContactsContract.PhoneLookup.DISPLAY_NAME.equals(cursor.getColumnName(i)) ? name : 1;
                }
                cursor.addRow(row);
            }
            return cursor;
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

    /** Another phone, registered with the chat stand-in. */
    public static ChatPeer registeredPeer() throws Exception {
        ChatPeer peer = new ChatPeer(newMTNNumber());
        peer.register();
        return peer;
    }

    /**
     * A message key as a phone makes them (its clock in seconds). The peers' clock is an hour behind,
     * so their keys never meet the app's own (the app tells messages apart by key alone).
     */
    public static synchronized int nextSomeId() {
        lastSomeId = Math.max((int) (System.currentTimeMillis() / 1000L) - 3600, lastSomeId + 1);
        return lastSomeId;
    }

    /** The peer sends a chat message to the given members (its own view of the thread); returns its someid. */
    public static int say(ChatPeer from, String text, String groupName, String... members) throws Exception {
        int someId = nextSomeId();
        from.send(3, new JSONObject().put("chatmsg", text).put("isfbchat", 0).put("someid", someId)
                .put("msgtype", 0).put("StatusMsg", "").put("groupName", groupName)
                .put("BuddyPhones", new JSONArray(Arrays.asList(members)))
                .put("chatMembers", new JSONArray(Arrays.asList(members))));
        return someId;
    }

    /** The next CHATMSG the peer gets whose chatmsg is the given text (RECV_MSG for a receipt). */
    public static JSONObject nextChat(ChatPeer peer, String text) throws Exception {
        while (true) {
            JSONObject frame = peer.next(3, 20000);
            if (text.equals(frame.optString("chatmsg"))) {
                return frame;
            }
        }
    }

    /** The peer's app acknowledges a received message, as N_RespChatMsg does. */
    public static void receipt(ChatPeer peer, JSONObject message) throws Exception {
        peer.send(3, new JSONObject().put("chatmsg", "RECV_MSG").put("isfbchat", 0)
                .put("someid", message.getInt("someid")).put("msgtype", 0)
                .put("BuddyPhones", new JSONArray().put(message.getString("phonenumber")))
                .put("chatMembers", message.getJSONArray("chatMembers")));
    }

    /** Dashboard from its intent, then the activity of the tab with this tag, as TabHost starts it. */
    public static <T extends Activity> T openTab(Intent dashboard, String tag, Class<T> type) {
        Dashboard tabs = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        return start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent(), type);
    }

    /** Brings up the activity of the intent; the one in front goes to the back (paused, stopped). */
    public static <T extends Activity> T start(Intent intent, Class<T> type) {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        return screen.get();
    }

    /** Back: the activity in front is closed and the one behind it comes to the front again. */
    public static void back() {
        screens.pop().pause().stop().destroy();
        if (!screens.isEmpty()) {
            screens.peek().restart().resume();
        }
    }

    /** The app's process ends and starts again: its screens, sockets and static state are gone. */
    public static void restartApp() throws Exception {
        while (!screens.isEmpty()) {
            back();
        }
        Object chat = field(NetworkManager.class, "mCppConnection").get(null);
        AppTestSupport.restartProcess();
        Socket socket = chat == null ? null : (Socket) field(N_StreamConnection.class, "serverConnection").get(chat);
        if (socket != null) {
            socket.close();
        }
        for (String name : new String[] {"mMCChatThreadList", "mFBChatThreadList", "mSMSChatThreadList"}) {
            field(ChatCacheManager.class, name).set(null, null);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The position of the first row whose data meets the condition. */
    public static int rowWith(ListView list, Predicate<Object> row) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Ticks the buddies with these names in a BuddiesSelect list. */
    public static void tick(ListView list, String... names) {
        for (String name : names) {
            tapRow(list, rowWith(list, row -> name.equals(((BuddySelectArrayData) row).textData.toString())));
        }
    }

    /** Long-presses the row at this position and picks this item of the context menu that opens. */
    public static void longPress(ListView list, int position, String menuItem) {
        shadowOf(getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        tapRow(items, rowWith(items, item -> menuItem.equals(item.toString())));
    }

    /** Taps the row at this position of a list, as the user does. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** The view a list shows for a row, laid out as the adapter makes it. */
    public static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
