package com.welvador.mycloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.droid4you.util.cropimage.CropImage;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.ProfileTestSupport;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.util.GlobalVars;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.ProfileTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    @Test
    public void aPictureFromTheGalleryIsCroppedUploadedAndToldToBuddiesAndABuddysPictureIsFetched() throws Exception {
        String phone = newMTNNumber();
        try (ChatPeer buddy = new ChatPeer(newMTNNumber())) {
            BuddiesTab buddies = ProfileTestSupport.<BuddiesTab>startTab(registerWithBuddies(phone, buddy), "mybuddies").get();
            shadowOf(buddies).clickMenuItem(R.id.settings);
            open(SettingsScreen.class).findViewById(R.id.profileButton).performClick();
            ProfileScreen profile = open(ProfileScreen.class);

            // tap the picture, choose Gallery, and the gallery hands back a 600x400 JPEG
            profile.findViewById(R.id.profPicImageView).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent chooser = shadowOf(profile).getNextStartedActivity();
            File picked = new File(profile.getCacheDir(), "beach.jpg");
            writeJpeg(picked, 600, 400);
            shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            Intent cropIntent = shadowOf(profile).getNextStartedActivity();
            CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
            shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

            int side = Math.min(ProfileScreen.PIC_W, 500);
            Bitmap mine = BitmapFactory.decodeFile(GlobalVars.profilePicPath128x128());
            assertEquals(side, mine.getWidth());
            assertEquals(side, mine.getHeight());

            JSONObject told = buddy.next(3, 10000);
            assertEquals(2, told.getInt("msgtype"));
            String name = phone.substring(phone.length() - 9) + ".jpg";
            assertEquals(name, told.getString("chatmsg"));
            assertArrayEquals(Files.readAllBytes(new File(GlobalVars.profilePicPath()).toPath()),
                    get("http://uploads.example/GetProfileImageServlet?IMAGEID=" + name));

            // the buddy's new picture comes the same way and shows in Buddies
            String buddyName = buddy.phone.substring(buddy.phone.length() - 9) + ".jpg";
            File buddyPic = new File(profile.getCacheDir(), buddyName);
            writeJpeg(buddyPic, 64, 64);
            assertEquals(buddyName, upload(buddyPic));
            buddy.send(3, new JSONObject().put("chatmsg", buddyName).put("msgtype", 2).put("someid", 78)
                    .put("BuddyPhones", new JSONArray().put(phone)));
            ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
            BuddiesTabArrayData row = (BuddiesTabArrayData) list.getItemAtPosition(0);
            idleUntil("the buddy's picture", 10000, () -> row.getProfilePic().getWidth() == 64);

            // the own picture shows in a chat
            shadowOf(list).performItemClick(0);
            ChatScreen chat = open(ChatScreen.class);
            ((EditText) chat.findViewById(R.id.chat_text)).setText("hello");
            chat.findViewById(R.id.btn_chat_send).performClick();
            ListView msgs = (ListView) chat.findViewById(R.id.chat_msgs);
            ChatListData sent = (ChatListData) msgs.getItemAtPosition(msgs.getCount() - 1);
            assertEquals(side, sent.getChatPic().getWidth());
        }
    }

    private static void writeJpeg(File file, int w, int h) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        }
    }

    /** The buddy's phone uploads its picture as the app does: multipart "uploadedfile". */
    private static String upload(File file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://uploads.example/PutProfileImageServlet").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=xx");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + file.getName() + "\"\r\n\r\n").getBytes());
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n--xx--\r\n".getBytes());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            bytes.write(c);
        }
        return bytes.toByteArray();
    }
}
