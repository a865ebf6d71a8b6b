/*
 * Starts with an empty address book so the first matching round finds nobody, then has a new peer
 * register and send a contact list naming this user, and waits for the app to list him. Along the
 * way it checks that the Dashboard opens on the Buddies tab and that the load indicator is hidden
 * once the empty match ends. Finally it checks that the stored buddy row carries the server id
 * that Bob's registration returned.
 */
package com.welvador.mycloud.buddies;

import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.Dashboard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J11: a contact who joins and matches this user is added by MYCLOUDMATCHBUDDY. */
@RunWith(RobolectricTestRunner.class)
public class ContactJoinsTest {

    @Test
    public void anEmptyAddressBookFinishesMatchingThenAContactWhoJoinsIsListed() throws Exception {
        String me = newMTNNumber();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, registerThroughApp(me)).setup().get();
        assertEquals("Buddies", shadowOf(shadowOf(dashboard.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());
        BuddiesTab tab = openTab(dashboard, "mybuddies", BuddiesTab.class);
        // GONE here shows that matching finished even though there was nothing to match.
        assertEquals(View.GONE, tab.findViewById(R.id.load_indicator_layout).getVisibility());
        assertEquals(Collections.emptyList(), shownNames(tab));

        // Unlike ChatPeer.registered, Bob gets a number first and registers only after he is in
        // this phone's contacts.
        ChatPeer bob = new ChatPeer(newMTNNumber());
        PhoneContacts.add("Bob", bob.phone);
        int bobId = bob.register();
        JSONObject contact = new JSONObject().put("name", "Friend").put("phonenumber", me);
        // The contact list names this user "Friend", yet the app is expected to list Bob under the
        // name from this phone's own contacts.
        bob.send(10, new JSONObject().put("contactlist", new JSONArray().put(contact)));
        // Polls for up to 20 s because the match for Bob arrives from the server asynchronously.
        idleUntil("Bob listed", 20000, () -> shownNames(tab).equals(Arrays.asList("Bob")));
        // readField returns a list, and only its first row is checked, so one stored row per phone
        // number is assumed.
        BuddyDM buddy = (BuddyDM) new BuddyDMDAOImpl(DatabaseManager.getSQLDBase()).readField("PhoneNumber", bob.phone).get(0);
        assertEquals(bobId, buddy.serverId);
    }
}
