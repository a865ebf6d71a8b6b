package com.welvador.mycloud.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.ui.util.ChatListData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;
import static org.junit.Assert.assertEquals;

/** J35: chat with an online Facebook friend, both ways, over the Facebook connection. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChatTest {

    @Test
    public void aFacebookFriendIsTappedInBuddiesAndTheyChatBothWays() throws Exception {
        ActivityController<BuddiesTab> tab = signIn(registerThroughApp(newMTNNumber()));
        BuddiesTab buddies = tab.get();
        try (ChatPeer friend = new ChatPeer(newMTNNumber(), 6872)) {
            String me = friendSignsIn(friend).getString("phonenumber");
            idleUntil("the friend in Buddies", 20000, () -> fbRow(buddies, "FB " + friend.phone) >= 0);
            ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
            int row = fbRow(buddies, "FB " + friend.phone);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            Intent open = nextStartedActivity("ChatScreen");
            tab.pause().stop();
            ChatScreen chat = Robolectric.buildActivity(ChatScreen.class, open).setup().get();

            ((EditText) chat.findViewById(R.id.chat_text)).setText("hello on facebook");
            chat.findViewById(R.id.btn_chat_send).performClick();
            JSONObject got = friend.next(CHATMSG, 10000);
            assertEquals("hello on facebook", got.getString("chatmsg"));
            assertEquals(1, got.getInt("isfbchat"));
            assertEquals(me, got.getString("phonenumber"));

            friend.send(CHATMSG, new JSONObject().put("chatmsg", "hi back").put("isfbchat", 1).put("msgtype", 0)
                    .put("someid", (int) (System.currentTimeMillis() / 1000))
                    .put("BuddyPhones", new JSONArray().put(me)).put("chatMembers", new JSONArray().put(me)));
            ListView msgs = (ListView) chat.findViewById(R.id.chat_msgs);
            idleUntil("the reply in the chat", 10000, () -> hasReply(msgs, "hi back"));
        }
    }

    /** A row of the friend's message (the chat may also show an ad after it). */
    private static boolean hasReply(ListView msgs, String text) {
        for (int i = 0; i < msgs.getAdapter().getCount(); i++) {
            ChatListData row = (ChatListData) msgs.getAdapter().getItem(i);
            if (row.entryFlag == ChatListData.ENTRY_BUDDY_MSG && text.contentEquals(row.textData)) {
                return true;
            }
        }
        return false;
    }
}
