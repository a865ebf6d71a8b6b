/*
 * Checks that a Facebook friend's presence reaches the Buddies tab and that closing the friend's
 * connection removes the row. Both steps poll fbRow, which gives a negative index while the named
 * row is absent.
 */
package com.welvador.mycloud.ui;

import com.welvador.mycloud.ChatPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;

/** J35: an online Facebook friend shows in the Buddies tab and goes when they leave. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsTest {

    @Test
    public void aFriendWhoSignsInShowsInBuddiesAndGoesWhenTheyLeave() throws Exception {
        String phone = newMTNNumber();
        BuddiesTab buddies = signIn(registerThroughApp(phone));
        ChatPeer friend = ChatPeer.fbFriend();
        // The friend must first see our user online before the test looks in Buddies.
        friend.nextPresence("FB " + phone);
        String name = "FB " + friend.phone;
        idleUntil("the friend in Buddies", 20000, () -> fbRow(buddies, name) >= 0);
        friend.close();
        idleUntil("the friend to go", 20000, () -> fbRow(buddies, name) < 0);
    }
}
