/*
 * Tests how a buddy's profile picture reaches the phone. The picture is uploaded under the buddy's
 * reduced number plus ".jpg" before registration, so matching downloads it into the app folder. A
 * second upload under the same name, announced by a msgtype 2 chat, must replace the saved file
 * and the header picture of the open chat. Picture widths, 60 and then 80, tell the two images
 * apart.
 */
package com.welvador.mycloud.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.ChatFilesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J32, receiving side: a buddy's picture comes with the match and again with each msgtype 2 message. */
@RunWith(RobolectricTestRunner.class)
public class BuddyPictureTest {

    @Test
    public void aBuddysPictureComesWithTheMatchAndItsChangeReachesTheOpenChat() throws Exception {
        mountSdCard();
        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            // The same name is used on the server and for the saved file in the app folder.
            String name = AddressBook.reducePhoneNumber(buddy.phone) + ".jpg";
            byte[] first = jpeg(60, 60);
            // upload returns the stored name, so equality shows the server kept the name it was
            // given.
            assertEquals(name, ChatPeer.upload("PutProfileImageServlet", name, first));
            PhoneContacts.add("Buddy", buddy.phone);
            registerThroughApp(phone);
            File saved = new File(AppGeneral.appFolderPath() + name);
            // Polls up to 20000 ms until the saved file holds exactly the uploaded bytes.
            idleUntil("the buddy's picture from the match", 20000, () -> sameBytes(saved, first));

            ChatScreen chat = openChatFrom(buddy, phone);
            assertEquals(60, headerPicture(chat).getWidth());

            byte[] second = jpeg(80, 40);
            ChatPeer.upload("PutProfileImageServlet", name, second);
            // A msgtype 2 message carries the picture's name as its body, telling the app to fetch
            // the picture again.
            buddy.chat(2, name, "", phone);
            // Width 80 can only come from the second, 80x40 picture, so it shows the header
            // reloaded.
            idleUntil("the new picture in the open chat", 20000, () -> headerPicture(chat).getWidth() == 80);
            assertTrue(sameBytes(saved, second));
        }
    }

    private static Bitmap headerPicture(ChatScreen chat) {
        return ((BitmapDrawable) ((ImageView) chat.findViewById(R.id.buddy_pic)).getDrawable()).getBitmap();
    }
}
