/*
 * Opens a one-to-one chat with Bob and has him keep sending messages until an ad row shows among
 * them. It then checks the ad's text and that the ad is stored in Bob's thread with the ad flag.
 * After a process restart it checks that the stored ad is never sent to Bob. ads counts the rows
 * flagged ENTRY_AD.
 */
package com.welvador.mycloud.chat;

import android.content.Intent;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.ChatListData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J27: among messages received in an open chat the app inserts an ad now and then (one in four). */
@RunWith(RobolectricTestRunner.class)
public class InChatAdTest {

    @Test
    public void anAdRowAppearsAmongReceivedMessagesAndIsStored() throws Exception {
        String me = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            bob.say("Hi", me);
            bob.nextChat("RECV_MSG");
            BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
            // Bob is the only buddy, so row 0 is his.
            tapRow((ListView) buddies.findViewById(R.id.buddy_list), 0);
            ChatScreen chat = open(ChatScreen.class);
            ListView messages = (ListView) chat.findViewById(R.id.chat_msgs);

            // Starts at 1 to count the "Hi" already received.
            int received = 1;
            // The bound of 40 ends the loop when no ad appears, so the assertion after it fails
            // instead of the test hanging.
            while (ads(messages) == 0 && received < 40) {
                bob.say("Message " + received, me);
                // A fresh local is needed for the lambda to capture; the wait counts only non-ad
                // rows. For example, the first pass raises received from 1 to 2 and waits for two
                // non-ad rows.
                int expected = ++received;
                idleUntil("message " + expected, 20000, () -> messages.getCount() - ads(messages) == expected);
            }
            assertEquals(1, ads(messages));
            // The ad is expected as the last row, right after the message that brought it.
            ChatListData ad = (ChatListData) messages.getItemAtPosition(messages.getCount() - 1);
            assertEquals("Acme! Everywhere you go.", ad.textData.toString());

            int thread = ChatCacheManager.getChatThread(Collections.singleton(bob.phone), 0).chatThreadDM.id;
            boolean stored = false;
            for (ClientDM row : new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase()).readFK("ChatThreadDMID", thread)) {
                // The ad counts as stored if any row in the thread carries MSG_FLAG_AD.
                stored |= ((ChatMsgDM) row).MsgFlag == ChatMsgDM.MSG_FLAG_AD;
            }
            assertTrue(stored);

            restartProcess();   // the stored ad is no message of the user's, so it is not sent after a restart
            launch();
            // say returns the message's id. Frames reaching Bob are read until the one with that
            // someid, and none before it may carry the ad text.
            int after = bob.say("After a restart", me);
            JSONObject frame;
            while ((frame = bob.next(3, 20000)).getInt("someid") != after) {
                assertNotEquals("Acme! Everywhere you go.", frame.getString("chatmsg"));
            }
        }
    }

    private static int ads(ListView messages) {
        int ads = 0;
        for (int i = 0; i < messages.getCount(); i++) {
            ads += ((ChatListData) messages.getItemAtPosition(i)).entryFlag == ChatListData.ENTRY_AD ? 1 : 0;
        }
        return ads;
    }
}
