/*
 * Helpers for chat tests that attach pictures, sound and files. MediaFiles maps content URIs to
 * file paths and is registered under MediaStore's authority; mountSdCard installs it and marks
 * external storage as mounted. openChatFrom reaches a ChatScreen through the notification that a
 * peer's message raises. attach clicks the attach button and an item of its picker dialog, then
 * returns the intent the app fired; last, row and shown read the chat list's file rows back. The
 * path list is static and only grows, so every URI handed out keeps resolving.
 */
package com.welvador.mycloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.ChatListData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvador.mycloud.AppTestSupport.idleUntil;
import static com.welvador.mycloud.AppTestSupport.notifications;
import static com.welvador.mycloud.AppTestSupport.start;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 (pictures, sound and files in chat): the device's media store and SD card, and the chat's attach and file rows. */
public final class ChatFilesSupport {

    private ChatFilesSupport() {
    }

    /**
     * The device's media store as it serves an app that targets API 22: it scans a file that an
     * IMAGE_CAPTURE intent names into a content URI (the camera writes through it), and answers a
     * picked item's "_data" (its file path).
     */
    public static class MediaFiles extends ContentProvider {
        /**
         * Registered file paths. A URI's last segment is the 1-based position in this list, so the
         * first file added is served as .../file/1.
         */
        static final List<String> paths = new ArrayList<String>();

        /** Puts a file in the media store, e.g. a gallery picture; returns its URI. */
        public static Uri add(File file) {
            paths.add(file.getAbsolutePath());
            // Example: after a second add the size is 2, so the file gets .../file/2, and path()
            // maps that back to index 2 - 1.
            return Uri.parse("content://media/external/file/" + paths.size());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Treats arg as a file path, registers it and returns the new URI under EXTRA_STREAM;
            // method and extras are not used.
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever the projection, selection or sort order, the cursor has one row with the
            // single _data column holding the URI's file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path(uri)});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads and writes go straight to the file behind the URI, so anything written through
            // it lands in that file.
            return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        private static String path(Uri uri) {
            // A non-numeric last segment throws NumberFormatException, and a number past the end
            // of the list throws IndexOutOfBoundsException; only URIs made by add resolve.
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
            // insert, delete and update do nothing; files enter the store only through add or
            // call.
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
        // Both steps are needed: the mounted state makes the SD card available, and the
        // registration makes MediaStore.AUTHORITY resolve to MediaFiles.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
    }

    /** The peer writes to the app; the user taps the notification, which opens the chat. */
    public static ChatScreen openChatFrom(ChatPeer peer, String appPhone) throws Exception {
        peer.say("hello", appPhone);
        // The message arrives over the socket on another thread, so this waits up to 20 seconds
        // for the first notification to be posted.
        idleUntil("the chat notification", 20000, () -> notifications().getAllNotifications().size() > 0);
        // Starts ChatScreen with the intent wrapped by the first notification's content intent, as
        // a tap on the notification would.
        return start(shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent(), ChatScreen.class);
    }

    /** Whether the file holds exactly these bytes. */
    public static boolean sameBytes(File file, byte[] expected) {
        try {
            // Any read failure, such as a missing file, counts as a mismatch rather than an error.
            return Arrays.equals(expected, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Attach, then the given item of "Select Media Source"; returns the activity the app started for it. */
    public static Intent attach(ChatScreen chat, int item) {
        chat.findViewById(R.id.attach).performClick();
        // The attach click has to come first, so that the latest alert dialog is the media-source
        // picker whose item gets clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Robolectric's record of the next started activity; this is null if the app started none.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The newest row of that kind (ChatListData.ENTRY_FILE_SEND_MSG or _RECV_MSG), or null. */
    public static ChatListData last(ChatScreen chat, int entryFlag) {
        ListView list = (ListView) chat.findViewById(R.id.chat_msgs);
        // Walks from the end, so the newest row of that kind is found first.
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
        // getPosition finds the item by equals. The row is built fresh, with no recycled view, so
        // it shows the item's current state.
        return adapter.getView(adapter.getPosition(item), null, list).findViewById(viewId);
    }

    /** Whether the newest row of that kind shows that view. */
    public static boolean shown(ChatScreen chat, int entryFlag, int viewId) {
        ChatListData item = last(chat, entryFlag);
        // Returns false both when no row of that kind exists and when the view is GONE or
        // INVISIBLE.
        return item != null && row(chat, item, viewId).getVisibility() == View.VISIBLE;
    }
}
