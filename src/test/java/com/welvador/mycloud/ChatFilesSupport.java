package com.welvador.mycloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.util.AddressBook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.welvador.mycloud.AppTestSupport.app;
import static com.welvador.mycloud.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 (pictures, sound and files in chat): what the other phone and the device do in those tests. */
public final class ChatFilesSupport {

    private ChatFilesSupport() {
    }

    /** The phone's address book holds these numbers, each named "Buddy <number>". */
    public static void addressBook(String... numbers) {
        Contacts.numbers = numbers;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * The device's contacts provider, for the queries the app makes: contacts, a contact's raw
     * contacts, a raw contact's phone rows (by the id in the selection) and a phone lookup.
     */
    public static class Contacts extends ContentProvider {
        static String[] numbers = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < numbers.length; i++) {
                boolean lookup = uri.getPath().startsWith("/phone_lookup/");
                if (lookup ? AddressBook.reducePhoneNumber(uri.getLastPathSegment()).equals(AddressBook.reducePhoneNumber(numbers[i]))
                        : args == null || args[0].equals(String.valueOf(i + 1))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = "_id".equals(projection[c]) ? (Object) (i + 1)
                                : "data1".equals(projection[c]) ? numbers[i] : "Buddy " + numbers[i];
                    }
                    cursor.addRow(row);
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

    /**
     * The device's media store as it serves an app that targets API 22: it scans a file that an
     * IMAGE_CAPTURE intent names into a content URI (the camera writes through it), and answers a
     * picked item's "_data" (its file path).
     */
    public static class MediaFiles extends ContentProvider {
        static final List<String> paths = new ArrayList<String>();

        /** Puts a file in the media store, e.g. a gallery picture; returns its URI. */
        public static Uri add(File file) {
            paths.add(file.getAbsolutePath());
            return Uri.parse("content://media/external/file/" + paths.size());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path(uri)});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        private static String path(Uri uri) {
            return paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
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

    /** The phone has its SD card, where the app keeps its folder, and a media store. */
    public static void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
    }

    /** A chat message (CHATMSG, 3) from the peer to the app's number; msgtype 0 text, 1 file, 2 profile picture. */
    public static void sendChat(ChatPeer peer, String to, int msgType, String chatMsg, int someId) throws Exception {
        peer.send(3, new JSONObject().put("chatmsg", chatMsg).put("isfbchat", 0).put("someid", someId)
                .put("msgtype", msgType).put("StatusMsg", "").put("groupName", "")
                .put("BuddyPhones", new JSONArray().put(to)).put("chatMembers", new JSONArray().put(to)));
    }

    /** The next chat message of that msgtype that the peer receives, passing over others and receipts. */
    public static JSONObject nextChat(ChatPeer peer, int msgType) throws Exception {
        while (true) {
            JSONObject chat = peer.next(3, 20000);
            if (chat.getInt("msgtype") == msgType && !"RECV_MSG".equals(chat.getString("chatmsg"))) {
                return chat;
            }
        }
    }

    /** The peer writes to the app; the user taps the notification, which opens the chat. */
    public static ChatScreen openChatFrom(ChatPeer peer, String appPhone) throws Exception {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        sendChat(peer, appPhone, 0, "hello", (int) (System.currentTimeMillis() / 1000) - 100);
        idleUntil("the chat notification", 20000, () -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ChatScreen.class, intent).setup().get();
    }

    /** A real JPEG of the given size, as a camera or a gallery holds. */
    public static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The other phone's app uploads a file as the app does (multipart "uploadedfile"); returns the stored id. */
    public static String upload(String servlet, String fileName, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://uploads.example/" + servlet).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName
                    + "\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.write("\r\n--*****--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(200, conn.getResponseCode());
        return new String(read(conn), StandardCharsets.US_ASCII);
    }

    /** GET from the file stand-in, e.g. "GetFileServlet?FILEID=x.3gp". */
    public static byte[] download(String servletAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://uploads.example/" + servletAndQuery).openConnection();
        assertEquals(200, conn.getResponseCode());
        return read(conn);
    }

    /** Whether the file holds exactly these bytes. */
    public static boolean sameBytes(File file, byte[] expected) {
        try {
            return Arrays.equals(expected, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] read(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Attach, then the given item of "Select Media Source"; returns the activity the app started for it. */
    public static Intent attach(ChatScreen chat, int item) {
        chat.findViewById(R.id.attach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The newest row of that kind (ChatListData.ENTRY_FILE_SEND_MSG or _RECV_MSG), or null. */
    public static ChatListData last(ChatScreen chat, int entryFlag) {
        ListView list = (ListView) chat.findViewById(R.id.chat_msgs);
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            ChatListData item = (ChatListData) list.getAdapter().getItem(i);
            if (item.entryFlag == entryFlag) {
                return item;
            }
        }
        return null;
    }

    /** A view of the item's row, as the list shows it now. */
    @SuppressWarnings("unchecked")
    public static View row(ChatScreen chat, ChatListData item, int viewId) {
        ListView list = (ListView) chat.findViewById(R.id.chat_msgs);
        ArrayAdapter<ChatListData> adapter = (ArrayAdapter<ChatListData>) list.getAdapter();
        return adapter.getView(adapter.getPosition(item), null, list).findViewById(viewId);
    }

    /** Whether the newest row of that kind shows that view. */
    public static boolean shown(ChatScreen chat, int entryFlag, int viewId) {
        ChatListData item = last(chat, entryFlag);
        return item != null && row(chat, item, viewId).getVisibility() == View.VISIBLE;
    }
}
