/*
 * Checks blocking from the Buddies tab. After Block Buddy on Anna, her row shows the blocked icon
 * and Bob's does not. A message from her opens no chat thread while Bob's does, and sending to her
 * shows a toast. Unblocking hides the icon again.
 */
package com.welvador.mycloud.buddies;

import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        ChatPeer anna = ChatPeer.registered();
        ChatPeer bob = ChatPeer.registered();
        PhoneContacts.add("Anna", anna.phone);
        PhoneContacts.add("Bob", bob.phone);
        String me = newMTNNumber();
        BuddiesTab tab = openTab(registerThroughApp(me), "mybuddies", BuddiesTab.class);
        longPress(buddyList(tab), shownNames(tab).indexOf("Anna"), "Block Buddy");
        assertEquals(View.VISIBLE, row(tab, "Anna").findViewById(R.id.blockedIconIV).getVisibility());
        assertEquals(View.GONE, row(tab, "Bob").findViewById(R.id.blockedIconIV).getVisibility());
        anna.say("hi", me);
        bob.say("hi", me);
        // Anna's message went out first, so by the time Bob's thread exists hers has had time to
        // arrive; no thread for her then shows it was dropped.
        idleUntil("Bob's message", 20000, () -> ChatCacheManager.getChatThread(Collections.singleton(bob.phone), 0) != null);
        assertNull(ChatCacheManager.getChatThread(Collections.singleton(anna.phone), 0));
        tapRow(buddyList(tab), shownNames(tab).indexOf("Anna"));
        // Tapping her row opens the chat with Anna, and a send from there must be refused with the
        // toast.
        typeAndSend(open(ChatScreen.class), "hello");
        assertEquals("Buddy is Blocked", ShadowToast.getTextOfLatestToast());
        // Going back to the tab lets the next long press act on its list again.
        back();
        longPress(buddyList(tab), shownNames(tab).indexOf("Anna"), "Unblock Buddy");
        assertEquals(View.GONE, row(tab, "Anna").findViewById(R.id.blockedIconIV).getVisibility());
    }
}
