/*
 * Registers three contacts, opens the Buddies tab and types into its search box. It checks that
 * filtering is case-insensitive and matches the text anywhere in a name, so "ANN" keeps "Anna
 * Smith" and "Johanna" but not "Bob". It also checks that clearing the box shows every buddy again
 * in name order.
 */
package com.welvador.mycloud.buddies;

import android.widget.EditText;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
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
        for (String name : new String[] {"Anna Smith", "Bob", "Johanna"}) {
            PhoneContacts.add(name, ChatPeer.registered().phone);
        }
        BuddiesTab tab = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);

        EditText search = (EditText) tab.findViewById(R.id.searchb);
        search.setText("ANN");
        // The filter is applied asynchronously, so the test polls rather than asserting right
        // after setText.
        idleUntil("filtered", 5000, () -> shownNames(tab).equals(Arrays.asList("Anna Smith", "Johanna")));
        search.setText("");
        idleUntil("all shown", 5000, () -> shownNames(tab).equals(Arrays.asList("Anna Smith", "Bob", "Johanna")));
    }
}
