/*
 * Fills the address book with Anna, 32 unregistered contacts that have two numbers each, and Zoe,
 * so matching spans several batches and must still find the registered contacts at both ends.
 * After login only Anna and Zoe are listed. Then Mia registers and sends an SMS, Refresh buddies
 * is tapped, and the test waits for the indicator to show and hide and for Mia to appear. Last, it
 * checks the user's match-complete flag.
 */
package com.welvador.mycloud.buddies;

import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.BuddiesTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J10: the address book is matched in batches at login and again by "Refresh buddies". */
@RunWith(RobolectricTestRunner.class)
public class MatchContactsTest {

    @Test
    public void registeredContactsOfEveryBatchAreListedAndRefreshFindsNewOnes() throws Exception {
        ChatPeer anna = ChatPeer.registered();
        ChatPeer zoe = ChatPeer.registered();
        PhoneContacts.add("Anna", anna.phone);
        for (int i = 0; i < 32; i++) {
            // % binds tighter than +, so for i = 5 the numbers are 0829100005 and "0729" + 100005
            // % 1000, which is "07295".
            PhoneContacts.add("Friend " + i, "0829" + (100000 + i), "0729" + (100000 + i) % 1000);
        }
        PhoneContacts.add("Zoe", zoe.phone);

        BuddiesTab tab = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);
        assertEquals(Arrays.asList("Anna", "Zoe"), shownNames(tab));

        String mia = ChatPeer.registered().phone;
        PhoneContacts.add("Mia", mia);
        receiveSms(mia, "Hi, it's Mia");   // her SMS chat comes before she is matched
        shadowOf(tab).clickMenuItem(R.id.refreshBuddies);
        View indicator = tab.findViewById(R.id.load_indicator_layout);
        // Asserted right after the click, so the indicator must become visible synchronously,
        // before the refresh work runs.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idleUntil("refresh done", 30000, () -> indicator.getVisibility() == View.GONE);
        // the list reloads in a background task queued behind the indicator's animation
        idleUntil("Mia listed", 10000, () -> shownNames(tab).contains("Mia"));
        assertEquals(Arrays.asList("Anna", "Mia", "Zoe"), shownNames(tab));
        // A value of 1 shows the refresh ran matching through to its end.
        assertEquals(1, DatabaseManager.getUserDM().IsBuddyMatchComplete);
    }
}
