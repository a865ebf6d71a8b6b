/*
 * Walks the Settings Facebook box through sign-in, sign-out and a second sign-in. Each step is
 * checked against the stored user, the friend's presence events and the Buddies tab.
 * tickFacebookAndReturn goes through the sign-in page and back, and its boolean chooses whether
 * the sign-in succeeds. At the end, unticking and a restart show that sign-out empties the stored
 * token and xid and that the box stays off.
 */
package com.welvador.mycloud.ui;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.persist.db.DatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: the Facebook channel is switched on in Settings through the sign-in page, and off again. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void tickingFacebookSignsInThroughTheBrowserAndUntickingEndsIt() throws Exception {
        String phone = newMTNNumber();
        BuddiesTab buddies = openTab(registerThroughApp(phone), "mybuddies", BuddiesTab.class);
        SettingsScreen settings = openSettings(buddies);
        tickFacebookAndReturn(settings, true);
        assertTrue(checkBox(settings).isChecked());
        // After a successful sign-in, the stored token begins with the stub prefix.
        assertTrue(DatabaseManager.getUserDM().FBToken.startsWith("stub-token-"));
        try (ChatPeer friend = ChatPeer.fbFriend()) {
            JSONObject online = friend.nextPresence("FB " + phone);
            // The friend sees a presence change of 2 after sign-in and 1 after unticking. The test
            // relies only on those two values in that order.
            assertEquals(2, online.getInt("presencestatuschange"));
            back();
            idleUntil("the friend in Buddies", 20000, () -> fbRow(buddies, "FB " + friend.phone) >= 0);

            settings = openSettings(buddies);
            // Unticking signs out from the Settings screen itself, without going to the sign-in
            // page.
            checkBox(settings).performClick();
            assertEquals(1, friend.nextPresence("FB " + phone).getInt("presencestatuschange"));
            friend.say("still there?", online.getString("phonenumber"));
            // A message sent after sign-out must not arrive, so there is no event to wait for. A
            // fixed two-second pause gives it the chance to arrive, and idling the main looper
            // runs anything it posted before the chat thread list is checked.
            Thread.sleep(2000);
            shadowOf(getMainLooper()).idle();
            assertTrue(ChatCacheManager.getChatThreadList(2).isEmpty());
            back();
            assertEquals(-1, fbRow(buddies, "FB " + friend.phone));

            settings = openSettings(buddies);
            tickFacebookAndReturn(settings, true);   // signs in again, on a new connection
            assertEquals(2, friend.nextPresence("FB " + phone).getInt("presencestatuschange"));
        }

        // This untick is outside the try block, so the last sign-out happens after the friend's
        // connection is closed.
        checkBox(settings).performClick();
        restartProcess();
        assertEquals("", DatabaseManager.getUserDM().FBToken);
        assertEquals("", DatabaseManager.getUserDM().FBxid);
        // A newly built Settings screen reads the box state from storage, not from the earlier
        // activity.
        assertFalse(checkBox(Robolectric.buildActivity(SettingsScreen.class).setup().get()).isChecked());
    }
}
