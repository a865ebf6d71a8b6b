/*
 * Saves a status on the profile screen and checks it in the stored user and in what the buddy
 * receives. Then the buddy sends its own status, and the test waits for it on Buddies row 0. The
 * buddy is a registered ChatPeer added to phone contacts before registration, so it is the only
 * row.
 */
package com.welvador.mycloud.ui;

import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileStatusTest {

    @Test
    public void aSavedStatusGoesToEveryBuddyAndABuddysStatusShowsInBuddies() throws Exception {
        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            PhoneContacts.add("Buddy", buddy.phone);
            BuddiesTab buddies = openTab(registerThroughApp(phone), "mybuddies", BuddiesTab.class);
            openSettings(buddies).findViewById(R.id.profileButton).performClick();
            ProfileScreen profile = open(ProfileScreen.class);

            ((EditText) profile.findViewById(R.id.statusMsgLabel)).setText("At the beach");
            profile.findViewById(R.id.saveStatusMsg).performClick();
            assertEquals("At the beach", DatabaseManager.getUserDM().StatusMsg);
            // The status reaches the buddy as a frame with msgtype 3, with the text under
            // StatusMsg.
            JSONObject told = buddy.next(3, 10000);
            assertEquals(3, told.getInt("msgtype"));
            assertEquals("At the beach", told.getString("StatusMsg"));

            back();
            back();
            // Builds the buddy's status frame by hand, with chatmsg STATUS, msgtype 3, someid 77,
            // the text under StatusMsg, and our phone as the only entry in BuddyPhones.
            buddy.send(3, new JSONObject().put("chatmsg", "STATUS").put("msgtype", 3).put("someid", 77)
                    .put("StatusMsg", "Busy").put("BuddyPhones", new JSONArray().put(phone)));
            ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
            idleUntil("the buddy's status", 10000,
                    () -> "Busy".equals(String.valueOf(((BuddiesTabArrayData) list.getItemAtPosition(0)).statusMsg)));
        }
    }
}
