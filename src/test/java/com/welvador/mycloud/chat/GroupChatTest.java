/*
 * Three buddies each send a message so they are listed, then BuddiesSelect on the Group Chat tab
 * ticks Bob and Carol and starts a ChatScreen whose header names both. A sent message must reach
 * each member with the others in chatMembers. Naming the group via the picture must set the header
 * and groupName, and a message from Bob carrying another name renames it. Tapping the header lists
 * the members, and add_buddy runs a BuddiesSelect for a result that opens a new ChatScreen with
 * all three. The set overloads compare contents without regard to order.
 */
package com.welvador.mycloud.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.BuddiesSelect;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.BuddySelectArrayData;
import com.welvador.mycloud.ui.util.ChatListData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J20: a group chat from the Group Chat tab, its name, its members, and one more buddy. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void aGroupStartedFromTheGroupChatTabReachesEachMemberWithItsNameAndGrowsByOne() throws Exception {
        String me = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered(); ChatPeer carol = ChatPeer.registered(); ChatPeer dave = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            PhoneContacts.add("Carol", carol.phone);
            PhoneContacts.add("Dave", dave.phone);
            for (ChatPeer buddy : new ChatPeer[] {bob, carol, dave}) {
                buddy.say("Hi", me);
                buddy.nextChat("RECV_MSG");
            }

            BuddiesSelect select = openTab(dashboard, "groupchat", BuddiesSelect.class);
            tick((ListView) select.findViewById(R.id.buddy_select_list), "Bob", "Carol");
            select.findViewById(R.id.btn_chat_now).performClick();
            ChatScreen chat = open(ChatScreen.class);
            TextView header = (TextView) chat.findViewById(R.id.buddy_name);
            // The header joins names with ", " in no order the test relies on, so both sides are
            // compared as sets.
            assertEquals(set("Bob", "Carol"), set(header.getText().toString().split(", ")));

            typeAndSend(chat, "Hello group");
            // Each member's chatMembers holds everyone except that member, sender included: Bob
            // sees Carol and this user.
            assertEquals(set(carol.phone, me), set(bob.nextChat("Hello group").getJSONArray("chatMembers")));
            assertEquals(set(bob.phone, me), set(carol.nextChat("Hello group").getJSONArray("chatMembers")));

            chat.findViewById(R.id.buddy_pic).performClick();
            AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) naming.findViewById(R.id.newGroupChatName)).setText("Team");
            naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The header takes the new name from the dialog alone, before any message is sent.
            idleUntil("the group name", 1000, () -> "Team".equals(header.getText().toString()));
            typeAndSend(chat, "Named now");
            assertEquals("Team", bob.nextChat("Named now").getString("groupName"));
            assertEquals("Team", carol.nextChat("Named now").getString("groupName"));

            // Bob's message carries the group name "Crew" and lists this user and Carol as
            // members; receiving it is expected to rename the group.
            bob.chat(0, "Call it Crew", "Crew", me, carol.phone);
            ListView messages = (ListView) chat.findViewById(R.id.chat_msgs);
            // Row 2 is Bob's message after the two this user sent, so waiting on it ensures the
            // rename was applied before the header is checked.
            idleUntil("Bob's message in the group", 20000, () -> messages.getCount() >= 3
                    && "Bob".equals(((ChatListData) messages.getItemAtPosition(2)).mBuddyName));
            assertEquals("Crew", header.getText().toString());

            header.performClick();
            // The member list from the header holds the buddies' names, without this user.
            assertEquals(set("Bob", "Carol"), set(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

            chat.findViewById(R.id.add_buddy).performClick();
            ShadowActivity.IntentForResult forResult = shadowOf(chat).getNextStartedActivityForResult();
            // Robolectric does not launch activities itself, so the selector is started by hand
            // from the captured intent.
            BuddiesSelect adding = start(forResult.intent, BuddiesSelect.class);
            tick((ListView) adding.findViewById(R.id.buddy_select_list), "Dave");
            adding.findViewById(R.id.btn_chat_now).performClick();
            back();
            // The selector's result code and intent are handed back to the chat by hand, as the
            // framework would do when it finishes.
            shadowOf(chat).receiveResult(forResult.intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
            // Adding a buddy opens a new ChatScreen; its CHATBUDDIES extra holds the three
            // buddies' numbers without this user's.
            Intent bigger = nextStartedActivity("ChatScreen");
            assertEquals(set(bob.phone, carol.phone, dave.phone), set(bigger.getStringArrayExtra(ChatScreen.CHATBUDDIES)));
            typeAndSend(start(bigger, ChatScreen.class), "Welcome Dave");
            // Dave sees the other two and this user as members, so the bigger group includes him.
            assertEquals(set(bob.phone, carol.phone, me), set(dave.nextChat("Welcome Dave").getJSONArray("chatMembers")));
        }
    }

    /** Ticks the buddies with these names in a BuddiesSelect list. */
    private static void tick(ListView list, String... names) {
        for (String name : names) {
            tapRow(list, rowWith(list, row -> name.equals(((BuddySelectArrayData) row).textData.toString())));
        }
    }

    /**
     * Used for literal names and phone numbers.
     */
    private static Set<Object> set(Object... items) {
        return new HashSet<Object>(Arrays.asList(items));
    }

    /**
     * Converts each CharSequence to a String so the set equals one built from string literals; a
     * String[] argument also resolves to this overload because it is more specific than the
     * varargs one.
     */
    private static Set<Object> set(CharSequence[] items) {
        Set<Object> set = new HashSet<Object>();
        for (CharSequence item : items) {
            set.add(item.toString());
        }
        return set;
    }

    /**
     * Reads each entry with getString, so a non-string entry is converted or throws as org.json
     * decides.
     */
    private static Set<Object> set(JSONArray items) throws Exception {
        Set<Object> set = new HashSet<Object>();
        for (int i = 0; i < items.length(); i++) {
            set.add(items.getString(i));
        }
        return set;
    }
}
