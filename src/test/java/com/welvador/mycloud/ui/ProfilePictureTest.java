/*
 * Follows a profile picture through gallery pick, crop, local save, upload and notice to a buddy.
 * It then follows the camera path across a recreated screen, a buddy's picture arriving in
 * Buddies, and the user's own picture in a chat. The screen's started intents are taken from its
 * shadow and answered with receiveResult, so each step runs as if the other app had returned. The
 * buddy is a registered ChatPeer added to phone contacts before registration, so it is row 0 of
 * Buddies.
 */
package com.welvador.mycloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.droid4you.util.cropimage.CropImage;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.util.GlobalVars;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.ChatFilesSupport.mountSdCard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    @Test
    public void aPictureFromTheGalleryIsCroppedUploadedAndToldToBuddiesAndABuddysPictureIsFetched() throws Exception {
        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            PhoneContacts.add("Buddy", buddy.phone);
            BuddiesTab buddies = openTab(registerThroughApp(phone), "mybuddies", BuddiesTab.class);
            openSettings(buddies).findViewById(R.id.profileButton).performClick();
            ProfileScreen profile = open(ProfileScreen.class);

            // tap the picture, choose Gallery, and the gallery hands back a 600x400 JPEG
            profile.findViewById(R.id.profPicImageView).performClick();
            // Item 1 of the picture dialog leads to the gallery here; item 0 below leads to the
            // camera.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent chooser = shadowOf(profile).getNextStartedActivity();
            File picked = new File(profile.getCacheDir(), "beach.jpg");
            // The gallery's pick is a real JPEG file in the cache directory, so the cropper can
            // decode it.
            Files.write(picked.toPath(), jpeg(600, 400));
            shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            Intent cropIntent = shadowOf(profile).getNextStartedActivity();
            // The cropper runs as a real activity on the intent the screen started, and its result
            // code and intent are handed back to the screen.
            CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
            shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

            // The saved picture is square, with side PIC_W capped at 500. For example, a PIC_W of
            // 700 would give a side of 500.
            int side = Math.min(ProfileScreen.PIC_W, 500);
            Bitmap mine = BitmapFactory.decodeFile(GlobalVars.profilePicPath128x128());
            assertEquals(side, mine.getWidth());
            assertEquals(side, mine.getHeight());

            JSONObject told = buddy.next(3, 10000);
            assertEquals(2, told.getInt("msgtype"));
            // The upload name is the phone's last nine digits plus .jpg, so 0831234567 gives
            // 831234567.jpg.
            String name = phone.substring(phone.length() - 9) + ".jpg";
            assertEquals(name, told.getString("chatmsg"));
            // The server must return exactly the bytes of the full-size local picture.
            assertArrayEquals(Files.readAllBytes(new File(GlobalVars.profilePicPath()).toPath()),
                    ChatPeer.download("GetProfileImageServlet?IMAGEID=" + name));

            // Camera: the screen is made again while the camera is in front; the photo still goes to the cropper
            mountSdCard();
            shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            ActivityController<ProfileScreen> screen = Robolectric.buildActivity(ProfileScreen.class, profile.getIntent()).setup();
            screen.get().findViewById(R.id.profPicImageView).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent capture = shadowOf(screen.get()).getNextStartedActivity();
            // A new instance of the screen receives the capture result, so nothing kept in the
            // first instance's fields can be used. The result must still reach the cropper with
            // the path taken from EXTRA_OUTPUT.
            ProfileScreen again = screen.recreate().get();
            // The camera returns no data intent, so the photo's location exists only as
            // EXTRA_OUTPUT on the capture intent.
            shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
            assertEquals(ProfileScreen.getPath(again, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)),
                    shadowOf(again).getNextStartedActivity().getStringExtra("image-path"));

            // back in Buddies, the buddy's new picture comes the same way and shows
            back();
            back();
            String buddyName = buddy.phone.substring(buddy.phone.length() - 9) + ".jpg";
            // The upload answers with the stored name, which the buddy then sends in its notice.
            assertEquals(buddyName, ChatPeer.upload("PutProfileImageServlet", buddyName, jpeg(64, 64)));
            // The buddy's notice uses kind 2, the same msgtype the app sent for its own picture.
            buddy.chat(2, buddyName, "", phone);
            ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
            BuddiesTabArrayData row = (BuddiesTabArrayData) list.getItemAtPosition(0);
            // The row object is fetched only once, so the wait relies on the app updating that
            // same row's picture in place.
            idleUntil("the buddy's picture", 10000, () -> row.getProfilePic().getWidth() == 64);

            // the own picture shows in a chat
            shadowOf(list).performItemClick(0);
            ChatScreen chat = open(ChatScreen.class);
            typeAndSend(chat, "hello");
            ListView msgs = (ListView) chat.findViewById(R.id.chat_msgs);
            // The last row is the message just sent, and its picture must be the user's saved
            // picture at size side.
            ChatListData sent = (ChatListData) msgs.getItemAtPosition(msgs.getCount() - 1);
            assertEquals(side, sent.getChatPic().getWidth());
        }
    }
}
