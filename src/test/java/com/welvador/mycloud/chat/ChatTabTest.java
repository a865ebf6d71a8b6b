/*
 * Bob and Carol each send one message before the Chats tab opens, so two unread threads exist,
 * each with a background. Opening Bob's thread clears his highlight while Carol's stays, and
 * Carol's next message replaces her row's last message. A search for "car" narrows the list to
 * Carol while Bob writes again, and the adapter's full item list must show his hidden thread got
 * the message without a second Bob thread. A long-press Delete then removes Bob's thread and its
 * stored messages; isThread and thread find rows by buddy name.
 */
package com.welvador.mycloud.chat;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.ChatTab;
import com.welvador.mycloud.ui.util.ChatThreadAdapter;
import com.welvador.mycloud.ui.util.ChatThreadData;

import org.junit.Test;

import java.util.Collections;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J19: the Chats tab lists threads with their last message, highlights unread ones, searches (a hidden thread still gets its messages) and deletes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

    @Test
    public void threadsShowTheirLastMessageUnreadHighlightedAndCanBeSearchedAndDeleted() throws Exception {
        String me = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered(); ChatPeer carol = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            PhoneContacts.add("Carol", carol.phone);
            bob.say("From Bob", me);
            bob.nextChat("RECV_MSG");
            carol.say("From Carol", me);
            carol.nextChat("RECV_MSG");

            ChatTab chats = openTab(dashboard, "chats", ChatTab.class);
            ListView threads = (ListView) chats.findViewById(R.id.chat_thread_list);
            assertEquals(2, threads.getCount());
            assertEquals("From Bob", thread(threads, "Bob").lastChat.toString());
            // A non-null background marks an unread thread; after the chat is opened the check
            // below expects none.
            assertNotNull(rowView(threads, rowWith(threads, row -> isThread(row, "Bob"))).getBackground());

            tapRow(threads, rowWith(threads, row -> isThread(row, "Bob")));
            open(ChatScreen.class);
            back();
            assertNull(rowView(threads, rowWith(threads, row -> isThread(row, "Bob"))).getBackground());
            assertNotNull(rowView(threads, rowWith(threads, row -> isThread(row, "Carol"))).getBackground());

            carol.say("Carol again", me);
            idleUntil("Carol's new last message", 20000, () -> "Carol again".equals(thread(threads, "Carol").lastChat.toString()));

            EditText search = (EditText) chats.findViewById(R.id.searchb1);
            search.setText("car");
            // "car" matching "Carol" shows the search ignores case.
            idleUntil("the search", 20000, () -> threads.getCount() == 1 && isThread(threads.getItemAtPosition(0), "Carol"));
            // Bob writes while the search hides his thread: it gets the message, and no second Bob thread appears
            bob.say("Bob again", me);
            ChatThreadAdapter adapter = (ChatThreadAdapter) threads.getAdapter();
            // adapter.items holds threads the filter hides, which is how Bob's message is seen
            // while his row is not displayed.
            idleUntil("Bob's new message", 20000, () -> adapter.items.stream().anyMatch(t -> "Bob again".equals(t.lastChat.toString())));
            search.setText("");
            // Waits for at least two rows and then asserts exactly two, so a duplicate Bob thread
            // fails the assertion instead of passing the wait.
            idleUntil("the whole list", 20000, () -> threads.getCount() >= 2);
            assertEquals(2, threads.getCount());
            assertEquals("Bob again", thread(threads, "Bob").lastChat.toString());

            // The id is read before the delete so the database can be checked for that thread
            // afterwards.
            int bobsThread = ChatCacheManager.getChatThread(Collections.singleton(bob.phone), 0).chatThreadDM.id;
            longPress(threads, rowWith(threads, row -> isThread(row, "Bob")), "Delete");
            assertEquals(1, threads.getCount());
            // Deleting the thread must also delete its stored messages, not only its list row.
            assertTrue(new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase()).readFK("ChatThreadDMID", bobsThread).isEmpty());
        }
    }

    /**
     * Every row is cast to ChatThreadData, so any other row type throws ClassCastException.
     */
    private static boolean isThread(Object row, String name) {
        return name.equals(((ChatThreadData) row).buddyName.toString());
    }

    private static ChatThreadData thread(ListView threads, String name) {
        return (ChatThreadData) threads.getItemAtPosition(rowWith(threads, row -> isThread(row, name)));
    }
}
