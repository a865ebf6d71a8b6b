/*
 * Tests picture messages in an open chat. The camera path checks that the app asks for
 * IMAGE_CAPTURE with an output URI and that it uploads the bytes written there. The gallery path
 * sends a media-store picture and ignores content that has no file behind it. The receiving path
 * shows a thumbnail, downloads on tap, reports progress by broadcast, and opens a viewer. Uploads
 * are checked by downloading them again from the servlet and comparing bytes; progress is read
 * back from the recorded broadcasts by lastProgressOf.
 */
package com.welvador.mycloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.util.ChatListData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.ChatFilesSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23, J25: a picture goes out from the camera and the gallery; one comes in, is downloaded and viewed. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest {

    /**
     * Broadcast action for transfer progress; its extras use keys formed by appending a suffix to
     * this action.
     */
    private static final String UPDATEUPLOAD = "com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD";

    @Test
    public void picturesGoOutFromCameraAndGalleryAndOneComesInIsDownloadedAndViewed() throws Exception {
        mountSdCard();
        // Declares a camera, so attach option 0 offers capture, which the next assertion checks.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            PhoneContacts.add("Buddy", buddy.phone);
            registerThroughApp(phone);
            ChatScreen chat = openChatFrom(buddy, phone);

            // Camera: the camera app writes the picture where it was asked to.
            byte[] photo = jpeg(640, 480);
            Intent capture = attach(chat, 0);
            assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
            try (OutputStream out = app().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo);
            }
            // The result carries no data intent, so the app must read the picture from the output
            // URI it chose itself.
            shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
            ChatListData camera = last(chat, ChatListData.ENTRY_FILE_SEND_MSG);
            assertNotNull(camera.getChatPic());
            // The upload progress bar shows as soon as the send starts and is gone again once View
            // appears.
            assertEquals(View.VISIBLE, row(chat, camera, R.id.uploadProgressBar).getVisibility());
            JSONObject sent = buddy.nextChat(1);
            assertTrue(sent.getString("chatmsg").endsWith(".jpg"));
            // The bytes fetched back under the sent name equal the photo, so the upload went
            // through unchanged.
            assertArrayEquals(photo, ChatPeer.download("GetImageServlet?IMAGEID=" + sent.getString("chatmsg")));
            idleUntil("View on the sent row", 20000, () -> shown(chat, ChatListData.ENTRY_FILE_SEND_MSG, R.id.btn_img_view));
            assertEquals(View.GONE, row(chat, camera, R.id.uploadProgressBar).getVisibility());

            // Gallery: a picture the media store holds.
            File picked = new File(app().getExternalFilesDir(null), "holiday.jpg");
            Files.write(picked.toPath(), jpeg(320, 240));
            Intent chooser = attach(chat, 1);
            // MediaFiles.add registers the file with the media store and returns its content URI,
            // the data a gallery pick returns.
            shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaFiles.add(picked)));
            assertArrayEquals(Files.readAllBytes(picked.toPath()),
                    ChatPeer.download("GetImageServlet?IMAGEID=" + buddy.nextChat(1).getString("chatmsg")));
            // Gallery: content with no file path behind it is not sent, and the chat stays open.
            ChatListData lastSent = last(chat, ChatListData.ENTRY_FILE_SEND_MSG);
            // This URI has no file path behind it. assertSame shows no new sent row was added,
            // because the newest sent row is still the same object.
            shadowOf(chat).receiveResult(attach(chat, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/document/7")));
            assertSame(lastSent, last(chat, ChatListData.ENTRY_FILE_SEND_MSG));

            // The buddy sends a picture: a thumbnail comes first; Download fetches it whole, View opens it.
            byte[] picture = jpeg(800, 600);
            // upload returns the server's id, which becomes the body of a msgtype 1 message.
            buddy.chat(1, ChatPeer.upload("PutImageServlet", "IMG_1.jpg", picture), "", phone);
            idleUntil("the received picture", 20000, () -> shown(chat, ChatListData.ENTRY_FILE_RECV_MSG, R.id.btn_download));
            ChatListData received = last(chat, ChatListData.ENTRY_FILE_RECV_MSG);
            row(chat, received, R.id.btn_download).performClick();
            idleUntil("View on the received row", 20000, () -> shown(chat, ChatListData.ENTRY_FILE_RECV_MSG, R.id.btn_img_view));
            Intent progress = lastProgressOf(received.getmChatMsg().mChatMsgDM.id);
            // The transfer count equals the picture's length, so the whole file was transferred;
            // the max carries the same value.
            assertEquals(picture.length, progress.getIntExtra(UPDATEUPLOAD + ".UPDATEUPLOAD_TRANSM_COUNT", -1));
            assertEquals(picture.length, progress.getIntExtra(UPDATEUPLOAD + ".UPDATEUPLOAD_TRANSM_MAX", -1));
            idleUntil("the whole picture on the phone", 20000, () -> sameBytes(new File(received.mFilePath), picture));
            row(chat, received, R.id.btn_img_view).performClick();
            Intent view = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/jpeg", view.getType());
            // The viewer gets the downloaded file's own path with the JPEG type.
            assertEquals(received.mFilePath, view.getData().getPath());
        }
    }

    private static Intent lastProgressOf(int chatMsgId) {
        // Scans the broadcasts in the order they were sent and keeps the last match for that
        // message id; it returns null if there is none.
        Intent last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (UPDATEUPLOAD.equals(intent.getAction()) && intent.getIntExtra(UPDATEUPLOAD + ".UPDATEUPLOAD_CHATMSGID", -1) == chatMsgId) {
                last = intent;
            }
        }
        return last;
    }
}
