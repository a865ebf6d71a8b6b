/*
 * Checks, by driving the app under Robolectric, that tapping a buddy's picture in the Buddies tab
 * starts an ACTION_VIEW intent for the JPEG uploaded for that buddy, saved in the app folder. It
 * also checks that tapping a buddy with no uploaded picture starts nothing and shows a toast
 * instead. Anna gets a picture and Bob does not, and both are in the address book before the app
 * registers.
 */
package com.welvador.mycloud.buddies;

import android.content.Intent;
import android.net.Uri;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.util.AppGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J13: tapping a buddy's picture opens the picture fetched at matching in the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class BuddyPictureTest {

    @Test
    public void aBuddysPictureOpensInTheViewerAndABuddyWithoutOneGetsANote() throws Exception {
        ChatPeer anna = ChatPeer.registered();
        ChatPeer bob = ChatPeer.registered();
        byte[] picture = jpeg(8, 8);
        // The upload is named after the phone number without its first character plus ".jpg", and
        // the file the test later looks for in the app folder uses the same name, so the two must
        // stay in step.
        ChatPeer.upload("PutProfileImageServlet", anna.phone.substring(1) + ".jpg", picture);
        PhoneContacts.add("Anna", anna.phone);
        PhoneContacts.add("Bob", bob.phone);
        BuddiesTab tab = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);
        row(tab, "Anna").findViewById(R.id.buddy_pic).performClick();
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        File file = new File(AppGeneral.appFolderPath(), anna.phone.substring(1) + ".jpg");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), viewer.getData());
        assertEquals("image/jpeg", viewer.getType());
        // Byte equality shows the saved file holds exactly the uploaded picture.
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
        row(tab, "Bob").findViewById(R.id.buddy_pic).performClick();
        // Null means Bob's tap started no activity; getNextStartedActivity consumes what it
        // returns, so Anna's intent taken earlier does not show up again.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("No Profile Picture", ShadowToast.getTextOfLatestToast());
    }
}
