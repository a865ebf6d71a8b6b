/*
 * Drives a whole Facebook chat: register, sign in, wait for the friend's row in Buddies, open the
 * chat by tapping it, send a message and check what the friend receives, then get a reply.
 * ChatPeer plays the friend over the chat server. idleUntil polls until each condition holds. The
 * friend is closed inside the try-with-resources block, so the offline path runs before the test
 * ends.
 */
package com.welvador.mycloud.ui;

import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.ui.util.ChatListData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;
import static org.junit.Assert.assertEquals;

/** J35: chat with an online Facebook friend, both ways, over the Facebook connection; the chat outlasts the friend going offline. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChatTest {

    @Test
    public void aFacebookFriendIsTappedInBuddiesAndTheyChatBothWays() throws Exception {
        String phone = newMTNNumber();
        BuddiesTab buddies = signIn(registerThroughApp(phone));
        try (ChatPeer friend = ChatPeer.fbFriend()) {
            // The friend's presence event for our user carries the phone number the server uses
            // for us. Replies must be addressed to that number, and our outgoing messages must
            // carry it.
            String me = friend.nextPresence("FB " + phone).getString("phonenumber");
            idleUntil("the friend in Buddies", 20000, () -> fbRow(buddies, "FB " + friend.phone) >= 0);
            // fbRow is called again after the wait, so the tap goes to the row's current position.
            tapRow((ListView) buddies.findViewById(R.id.buddy_list), fbRow(buddies, "FB " + friend.phone));
            ChatScreen chat = open(ChatScreen.class);

            typeAndSend(chat, "hello on facebook");
            // Waits up to 10 seconds for the friend's next frame of the kind passed as 3.
            JSONObject got = friend.next(3, 10000);
            assertEquals("hello on facebook", got.getString("chatmsg"));
            assertEquals(1, got.getInt("isfbchat"));
            assertEquals(me, got.getString("phonenumber"));

            friend.say("hi back", me);
            ListView msgs = (ListView) chat.findViewById(R.id.chat_msgs);
            idleUntil("the reply in the chat", 10000, () -> hasReply(msgs, "hi back"));

            // the friend goes offline; the chat comes back to the front and keeps the friend's name
            friend.close();
            // Polls ChatCacheManager's static map of online Facebook buddies rather than the UI,
            // so the check does not depend on which screen is in front.
            idleUntil("the friend offline", 20000, () -> ChatCacheManager.getOnlineFBBuddiesMap().values().stream()
                    .noneMatch(b -> b.mBuddyDM.Name.equals("FB " + friend.phone)));
            // The app goes away and comes back, so the chat screen returns to the front after the
            // friend has left the online map.
            awayAndBack();
            assertEquals("FB " + friend.phone, ((TextView) chat.findViewById(R.id.buddy_name)).getText().toString());
        }
    }

    /** A row of the friend's message (the chat may also show an ad after it). */
    private static boolean hasReply(ListView msgs, String text) {
        // Scans every adapter row, not just the last one, because an ad row may follow the reply.
        for (int i = 0; i < msgs.getAdapter().getCount(); i++) {
            ChatListData row = (ChatListData) msgs.getAdapter().getItem(i);
            // contentEquals compares the text with textData as a CharSequence, so it does not need
            // a String.
            if (row.entryFlag == ChatListData.ENTRY_BUDDY_MSG && text.contentEquals(row.textData)) {
                return true;
            }
        }
        return false;
    }
}
