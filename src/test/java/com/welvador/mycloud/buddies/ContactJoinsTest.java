package com.welvador.mycloud.buddies;

import android.content.Intent;
import android.view.View;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.BuddiesSupport.AddressBook;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.ui.BuddiesTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;

/** J11: a contact who joins and matches this user is added by MYCLOUDMATCHBUDDY. */
@RunWith(RobolectricTestRunner.class)
public class ContactJoinsTest {

    @Test
    public void anEmptyAddressBookFinishesMatchingThenAContactWhoJoinsIsListed() throws Exception {
        AddressBook book = AddressBook.install();
        String me = newMTNNumber();
        Intent dashboard = startAndRegister(me);
        idleUntil("matching done", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
        BuddiesTab tab = openBuddiesTab(dashboard);
        assertEquals(View.GONE, tab.findViewById(R.id.load_indicator_layout).getVisibility());
        assertEquals(Collections.emptyList(), shownNames(tab));

        ChatPeer bob = new ChatPeer(newMTNNumber());
        book.add("Bob", bob.phone);
        int bobId = bob.register();
        JSONObject contact = new JSONObject().put("name", "Friend").put("phonenumber", me);
        bob.send(10, new JSONObject().put("contactlist", new JSONArray().put(contact)));
        idleUntil("Bob listed", 20000, () -> shownNames(tab).equals(Arrays.asList("Bob")));
        BuddyDM buddy = (BuddyDM) new BuddyDMDAOImpl(DatabaseManager.getSQLDBase()).readField("PhoneNumber", bob.phone).get(0);
        assertEquals(bobId, buddy.serverId);
    }
}
