/*
 * Bob sends three messages to a one-to-one chat, and the ChatScreen long-press menu is then tried
 * on them. Copy puts a message's text on the clipboard, Delete removes one message from the list
 * and the database, and Delete All from any row empties both. isText finds rows by text, and
 * storedMessages counts the thread's rows in the database.
 */
package com.welvador.mycloud.chat;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.ChatListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

/** J21: the message menu of ChatScreen: Copy, Delete, Delete All. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest {

    @Test
    public void aMessageIsCopiedThenDeletedThenAllAreDeleted() throws Exception {
        String me = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            for (String text : new String[] {"one", "two", "three"}) {
                bob.say(text, me);
                bob.nextChat("RECV_MSG");
            }
            BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
            tapRow((ListView) buddies.findViewById(R.id.buddy_list), 0);
            ChatScreen chat = open(ChatScreen.class);
            ListView messages = (ListView) chat.findViewById(R.id.chat_msgs);
            // The thread id is read once so each database count refers to the same thread.
            int thread = ChatCacheManager.getChatThread(Collections.singleton(bob.phone), 0).chatThreadDM.id;

            longPress(messages, rowWith(messages, row -> isText(row, "two")), "Copy");
            // android.text.ClipboardManager is the older clipboard API, whose getText returns the
            // copied text.
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("two", clipboard.getText().toString());

            longPress(messages, rowWith(messages, row -> isText(row, "two")), "Delete");
            // The list and the database must both drop to two, so the delete reaches storage, not
            // only the view.
            assertEquals(2, messages.getCount());
            assertEquals(2, storedMessages(thread));

            // Delete All is started from row 0 but clears every message of the thread.
            longPress(messages, 0, "Delete All");
            assertEquals(0, messages.getCount());
            assertEquals(0, storedMessages(thread));
        }
    }

    private static boolean isText(Object row, String text) {
        return text.equals(((ChatListData) row).textData.toString());
    }

    /**
     * Counts the messages whose ChatThreadDMID equals the given thread id.
     */
    private static int storedMessages(int thread) {
        return new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase()).readFK("ChatThreadDMID", thread).size();
    }
}
