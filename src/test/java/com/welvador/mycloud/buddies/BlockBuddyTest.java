package com.welvador.mycloud.buddies;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.BuddiesSupport.AddressBook;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J15: a blocked buddy shows the icon, their messages are dropped and messages to them refused. */
@RunWith(RobolectricTestRunner.class)
public class BlockBuddyTest {

    @Test
    public void aBlockedBuddysMessagesAreDroppedAndSendingToThemIsRefused() throws Exception {
        AddressBook book = AddressBook.install();
        ChatPeer anna = new ChatPeer(newMTNNumber());
        ChatPeer bob = new ChatPeer(newMTNNumber());
        anna.register();
        bob.register();
        book.add("Anna", anna.phone);
        book.add("Bob", bob.phone);
        String me = newMTNNumber();
        BuddiesTab tab = openBuddiesTab(startAndRegister(me));
        idleUntil("matching done", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);

        longPressAndChoose(tab, "Anna", "Block Buddy");
        assertEquals(View.VISIBLE, row(tab, "Anna").findViewById(R.id.blockedIconIV).getVisibility());
        assertEquals(View.GONE, row(tab, "Bob").findViewById(R.id.blockedIconIV).getVisibility());

        for (ChatPeer peer : new ChatPeer[] {anna, bob}) {
            peer.send(3, new JSONObject().put("chatmsg", "hi").put("isfbchat", 0).put("someid", 1).put("msgtype", 0)
                    .put("BuddyPhones", new JSONArray().put(me)).put("chatMembers", new JSONArray().put(me)));
        }
        idleUntil("Bob's message", 20000, () -> ChatCacheManager.getChatThread(Collections.singleton(bob.phone), 0) != null);
        assertNull(ChatCacheManager.getChatThread(Collections.singleton(anna.phone), 0));

        buddyList(tab).performItemClick(row(tab, "Anna"), shownNames(tab).indexOf("Anna"), 0);
        Intent chat = nextStartedActivity("ChatScreen");
        ChatScreen screen = Robolectric.buildActivity(ChatScreen.class, chat).setup().get();
        ((EditText) screen.findViewById(R.id.chat_text)).setText("hello");
        screen.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("Buddy is Blocked", ShadowToast.getTextOfLatestToast());

        longPressAndChoose(tab, "Anna", "Unblock Buddy");
        assertEquals(View.GONE, row(tab, "Anna").findViewById(R.id.blockedIconIV).getVisibility());
    }
}
