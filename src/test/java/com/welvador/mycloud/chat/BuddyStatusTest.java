/*
 * Sets up three buddies whose chat headers should differ. Bob is registered and connected, Hider
 * is registered but checks in with last seen hidden, and Ghost is a number that never registers.
 * Each chat opens from the Buddies tab, and chatHeaderShows waits for ChatScreen's status view to
 * pass a per-buddy predicate. checkInWithLastSeenHidden writes the chat server's framing straight
 * onto a raw socket.
 */
package com.welvador.mycloud.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import static com.welvador.mycloud.AppTestSupport.*;

/** J22: opening a 1:1 chat asks BUDDYSTATUS; the header shows online, offline, or nothing when hidden. */
@RunWith(RobolectricTestRunner.class)
public class BuddyStatusTest {

    @Test
    public void theChatHeaderShowsOnlineOfflineOrNothingAsTheBuddyStatusAnswerSays() throws Exception {
        String me = newMTNNumber();
        String ghost = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered(); ChatPeer hider = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            PhoneContacts.add("Hider", hider.phone);
            PhoneContacts.add("Ghost", ghost);
            // Ghost never registers and appears only as a member of Bob's message, yet the list is
            // later expected to hold three rows.
            bob.say("Meet Ghost", me, ghost);
            hider.say("Hi", me);
            // Waiting for each sender's RECV_MSG frame means both messages were delivered before
            // the tab is opened.
            bob.nextChat("RECV_MSG");
            hider.nextChat("RECV_MSG");
            // The check-in comes after Hider's message exchange, so the hidden setting is in place
            // before any header asks for its status.
            checkInWithLastSeenHidden(hider.phone);

            BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
            chatHeaderShows(buddies, "Bob", status -> "online".equals(status.getText().toString()));
            chatHeaderShows(buddies, "Hider", status -> status.getVisibility() == View.GONE);
            chatHeaderShows(buddies, "Ghost", status -> "offline".equals(status.getText().toString()));
        }
    }

    /** Opens the buddy's chat from the Buddies tab and waits for its online status to be as expected. */
    private static void chatHeaderShows(BuddiesTab buddies, String name, Predicate<TextView> expected) {
        ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
        // The wait is for all three rows whatever the name, and the label only says which chat is
        // about to be opened.
        idleUntil(name + " in the list", 20000, () -> list.getCount() == 3);
        tapRow(list, rowWith(list, row -> name.equals(((BuddiesTabArrayData) row).textData.toString())));
        ChatScreen chat = open(ChatScreen.class);
        TextView status = (TextView) chat.findViewById(R.id.online_status);
        idleUntil(name + "'s status", 20000, () -> expected.test(status));
        // Going back returns to the Buddies tab, so the next call can tap another row.
        back();
    }

    /** The other phone checks in (CHECKIN, 13) with its setting "hide my last seen" (hideLastSeenFlag 0). */
    private static void checkInWithLastSeenHidden(String phone) throws Exception {
        // The host comes from the system property mycloud.chat.host and defaults to the loopback
        // address.
        try (Socket socket = new Socket(System.getProperty("mycloud.chat.host", "127.0.0.1"), 4972)) {
            String json = new JSONObject().put("DROID_MAJOR_VERSION", 7).put("DROID_MINOR_VERSION", 0)
                    .put("ReqID", String.valueOf(System.currentTimeMillis())).put("actionid", 13)
                    .put("phonenumber", phone).put("name", phone).put("hideLastSeenFlag", 0).toString();
            // Each frame is the JSON length in square brackets followed by the JSON itself;
            // ISO-8859-1 writes one byte per char, so the length in chars is also the byte count.
            // For example, a 120-char body goes out as "[120]" followed by the body.
            socket.getOutputStream().write(("[" + json.length() + "]" + json).getBytes(StandardCharsets.ISO_8859_1));
            // Reading one byte blocks until the server answers, so the check-in has been handled
            // before the socket closes.
            socket.getInputStream().read();
        }
    }
}
