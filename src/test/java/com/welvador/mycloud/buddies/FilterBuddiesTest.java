package com.welvador.mycloud.buddies;

import android.widget.EditText;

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

/** J12: the search box filters the buddy list by name. */
@RunWith(RobolectricTestRunner.class)
public class FilterBuddiesTest {

    @Test
    public void typingInTheSearchBoxKeepsTheBuddiesWhoseNameHoldsIt() throws Exception {
        AddressBook book = AddressBook.install();
        for (String name : new String[] {"Anna Smith", "Bob", "Johanna"}) {
            ChatPeer peer = new ChatPeer(newMTNNumber());
            peer.register();
            book.add(name, peer.phone);
        }
        BuddiesTab tab = openBuddiesTab(startAndRegister(newMTNNumber()));
        idleUntil("matching done", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);

        EditText search = (EditText) tab.findViewById(R.id.searchb);
        search.setText("ANN");
        idleUntil("filtered", 5000, () -> shownNames(tab).equals(Arrays.asList("Anna Smith", "Johanna")));
        search.setText("");
        idleUntil("all shown", 5000, () -> shownNames(tab).equals(Arrays.asList("Anna Smith", "Bob", "Johanna")));
    }
}
