package com.welvador.mycloud.buddies;

import android.content.Intent;
import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.BuddiesSupport.AddressBook;
import com.welvador.mycloud.ChatPeer;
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
        AddressBook book = AddressBook.install();
        ChatPeer anna = new ChatPeer(newMTNNumber());
        ChatPeer zoe = new ChatPeer(newMTNNumber());
        anna.register();
        zoe.register();
        book.add("Anna", anna.phone);
        for (int i = 0; i < 32; i++) {
            book.add("Friend " + i, "0829" + (100000 + i), "0729" + (100000 + i) % 1000);
        }
        book.add("Zoe", zoe.phone);

        Intent dashboard = startAndRegister(newMTNNumber());
        idleUntil("matching done", 30000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
        BuddiesTab tab = openBuddiesTab(dashboard);
        assertEquals(Arrays.asList("Anna", "Zoe"), shownNames(tab));

        ChatPeer mia = new ChatPeer(newMTNNumber());
        mia.register();
        book.add("Mia", mia.phone);
        shadowOf(tab).clickMenuItem(R.id.refreshBuddies);
        View indicator = tab.findViewById(R.id.load_indicator_layout);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idleUntil("refresh done", 30000, () -> indicator.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Anna", "Mia", "Zoe"), shownNames(tab));
        assertEquals(1, DatabaseManager.getUserDM().IsBuddyMatchComplete);
    }
}
