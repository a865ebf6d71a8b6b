/*
 * Drives one long chat scenario through the app under Robolectric: a newly registered number gets
 * messages from two registered ChatPeer accounts, and the test checks one notification per sender,
 * opens one chat from a notification tap and another from the Buddies tab, and replies by button
 * and by Enter while following delivery receipts. After a process restart it checks that a send
 * with no receipt goes out again, that messages queued while away arrive, that two messages with
 * the same someid both land, and that text beyond Latin-1 arrives intact. It then closes the
 * socket to force a reconnect and checks the connection's timer threads. The helpers threadsOf and
 * lastChatWith give the conditions that idleUntil polls.
 */
package com.welvador.mycloud.chat;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.ChatTab;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.ui.util.ChatThreadData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** J17, J18: a 1:1 chat from the Buddies tab through the chat stand-in, with notifications and receipts. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

    @Test
    public void messagesAreNotifiedPerThreadAnsweredFromTheBuddiesTabAndWhatWasMissedArrivesAfterARestart() throws Exception {
        String me = newMTNNumber();
        // The returned dashboard intent is kept so that the Buddies tab can be opened from it
        // later.
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered(); ChatPeer carol = ChatPeer.registered()) {
            // The contacts let the app show names, and the buddy_name and row lookups below match
            // on "Bob" and "Carol", not on numbers.
            PhoneContacts.add("Bob", bob.phone);
            PhoneContacts.add("Carol", carol.phone);
            // say returns the id of the message it sent, and the peer's next RECV_MSG frame must
            // carry the same someid, so both messages have reached the app before the
            // notifications are awaited.
            assertEquals(bob.say("Hello there", me), bob.nextChat("RECV_MSG").getInt("someid"));
            assertEquals(carol.say("Hi from Carol", me), carol.nextChat("RECV_MSG").getInt("someid"));

            // Two senders must give two notifications, one per thread, not one merged
            // notification.
            idleUntil("two notifications", 20000, () -> notifications().size() == 2);
            List<Notification> notifications = notifications().getAllNotifications();
            for (Notification notification : notifications) {
                // The content intent must still be live, or tapping the notification could not
                // open the chat.
                assertFalse(shadowOf(notification.contentIntent).isCanceled());
                assertNotEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
            }
            // The order of the notifications is not assumed: the ticker text of the first one
            // decides which of the two belongs to Carol.
            Notification fromCarol = notifications.get(notifications.get(0).tickerText.equals("Hi from Carol") ? 0 : 1);
            Intent tap = shadowOf(fromCarol.contentIntent).getSavedIntent();
            // The tap intent names only Carol, as a one-element CHATBUDDIES array.
            assertArrayEquals(new String[] {carol.phone}, tap.getStringArrayExtra(ChatScreen.CHATBUDDIES));
            ChatScreen carolChat = start(tap, ChatScreen.class);
            assertEquals("Carol", ((TextView) carolChat.findViewById(R.id.buddy_name)).getText().toString());
            assertEquals("Hi from Carol", ((ChatListData) ((ListView) carolChat.findViewById(R.id.chat_msgs))
                    .getItemAtPosition(0)).textData.toString());
            // Opening Carol's chat clears only her notification, so Bob's remains until his chat
            // is opened below.
            assertEquals(1, notifications().size());
            back();

            BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
            ListView buddyList = (ListView) buddies.findViewById(R.id.buddy_list);
            // The row is found by buddy name, so the test does not depend on the order of the
            // buddy list.
            tapRow(buddyList, rowWith(buddyList, row -> "Bob".equals(((BuddiesTabArrayData) row).textData.toString())));
            ChatScreen chat = open(ChatScreen.class);
            ListView messages = (ListView) chat.findViewById(R.id.chat_msgs);
            // Only Bob's first message is in the thread yet, and opening it clears the last
            // notification.
            assertEquals(1, messages.getCount());
            assertEquals(0, notifications().size());

            EditText text = (EditText) chat.findViewById(R.id.chat_text);
            text.setText("Hi back");
            chat.findViewById(R.id.btn_chat_send).performClick();
            // The peer waits for the frame that holds the reply's text, and in it the sender's
            // number and the first chat member must both be this device's number.
            JSONObject reply = bob.nextChat("Hi back");
            assertEquals(me, reply.getString("phonenumber"));
            assertEquals(me, reply.getJSONArray("chatMembers").getString(0));
            ChatListData row = (ChatListData) messages.getItemAtPosition(1);
            // The row object is kept, so the poll below watches the same object: deliveryFlag
            // stays 0 until the peer's receipt arrives and then becomes 1.
            assertEquals(0, row.deliveryFlag);
            bob.receipt(reply);
            idleUntil("the delivered tick", 20000, () -> row.deliveryFlag == 1);

            text.setText("Enter sends too");
            // Enter on the text field must send just as the button does.
            text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // No receipt is sent for this frame, so after the restart the app must send it again
            // with the same someid.
            JSONObject unacked = bob.nextChat("Enter sends too");
            bob.say("Still there?", me);
            // Four rows are expected: the first message, the two replies and "Still there?".
            idleUntil("the new message in the open chat", 20000, () -> messages.getCount() >= 4);

            // The peer sends while the app is being restarted, so this message has to wait for the
            // app to connect again.
            restartProcess();
            launch();
            int whileAway = bob.say("While you were away", me);
            ChatTab chats = openTab(nextStartedActivity("Dashboard"), "chats", ChatTab.class);
            // The resent message keeps its original someid.
            assertEquals(unacked.getInt("someid"), bob.nextChat("Enter sends too").getInt("someid"));
            assertEquals(whileAway, bob.nextChat("RECV_MSG").getInt("someid"));
            ListView threads = (ListView) chats.findViewById(R.id.chat_thread_list);
            idleUntil("the queued message in the Chats tab", 20000, () -> "While you were away".equals(lastChatWith(threads, "Bob")));

            int sameSecond = (int) (System.currentTimeMillis() / 1000L) - 7200;   // two messages of one second: one key
            for (String message : new String[] {"First", "Second"}) {
                // Both frames carry the same someid and differ only in chatmsg, so "Second" must
                // not be dropped as a copy of "First".
                bob.send(3, new JSONObject().put("chatmsg", message).put("isfbchat", 0).put("someid", sameSecond)
                        .put("msgtype", 0).put("StatusMsg", "").put("groupName", "")
                        .put("BuddyPhones", new JSONArray().put(me)).put("chatMembers", new JSONArray().put(me)));
            }
            // "Second" as the thread's last chat shows that the second message of the same second
            // was kept.
            idleUntil("the second message of the second", 20000, () -> "Second".equals(lastChatWith(threads, "Bob")));

            tapRow(threads, rowWith(threads, thread -> "Bob".equals(String.valueOf(((ChatThreadData) thread).buddyName))));
            String beyondLatin1 = "\u041f\u0440\u0438\u0432\u0435\u0442, \u4e16\u754c \ud83d\ude00";   // Cyrillic, Chinese, an emoji
            typeAndSend(open(ChatScreen.class), beyondLatin1);
            // The peer receives exactly the typed string, so these characters survive the round
            // trip.
            bob.nextChat(beyondLatin1);

            N_StreamConnection connection = NetworkManager.getCppConnection();
            // serverConnection is private, so reflection reads the live socket to close it and to
            // watch for its replacement.
            Field socket = N_StreamConnection.class.getDeclaredField("serverConnection");
            socket.setAccessible(true);
            Socket dropped = (Socket) socket.get(connection);
            dropped.close();   // the network drops; the app connects again
            idleUntil("the new connection", 20000, () -> {   // before Bob writes, as the server still wrote to the old one
                try {
                    Socket now = (Socket) socket.get(connection);
                    // A replacement counts only if it is a different object from the closed socket
                    // and is connected.
                    return now != null && now != dropped && now.isConnected();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            int backAgain = bob.say("Back again", me);
            // Receipt frames for earlier messages may come first and are skipped until the one for
            // "Back again", which proves the new connection carries traffic.
            while (bob.nextChat("RECV_MSG").getInt("someid") != backAgain) {
                // receipts of earlier messages
            }
            // After the reconnect exactly one WriteTimeOut thread belongs to this connection, so
            // the drop left no second timer.
            idleUntil("one timeout thread", 5000, () -> threadsOf(connection, "WriteTimeOut") == 1);
            restartProcess();
            // After the restart the old connection is not alive, and none of its WriteTimeOut or
            // StreamKeepAlive threads are still running.
            idleUntil("the connection's end", 5000, () -> !connection.isAlive()
                    && threadsOf(connection, "WriteTimeOut") + threadsOf(connection, "StreamKeepAlive") == 0);
        }
    }

    /** The live threads of this name that the chat connection started. */
    private static int threadsOf(N_StreamConnection connection, String name) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                // this$0 is the synthetic field of an inner class that holds its outer instance,
                // and getDeclaredField checks only the thread's own class, so any other thread
                // throws and is skipped.
                Field owner = thread.getClass().getDeclaredField("this$0");
                owner.setAccessible(true);
                // A thread counts only when both its name matches and its outer instance is this
                // very connection, so threads of other connections are not counted.
                count += name.equals(thread.getName()) && owner.get(thread) == connection ? 1 : 0;
            } catch (ReflectiveOperationException e) {
                // not a thread of a connection
            }
        }
        return count;
    }

    /** The last message of the buddy's thread, or null while the Chats tab doesn't list it yet. */
    private static String lastChatWith(ListView threads, String name) {
        for (int row = 0; row < threads.getCount(); row++) {
            ChatThreadData thread = (ChatThreadData) threads.getItemAtPosition(row);
            // String.valueOf turns a null buddyName or lastChat into "null" instead of throwing,
            // so a half-filled row just fails the match.
            if (name.equals(String.valueOf(thread.buddyName))) {
                return String.valueOf(thread.lastChat);
            }
        }
        // Returning null keeps idleUntil polling until the Chats tab lists the buddy.
        return null;
    }
}
