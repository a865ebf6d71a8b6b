/*
 * System tests of process start and of the database layer. The first test leaves a registered user
 * with contact matching unfinished and a Facebook token stored. It restarts the process, sends
 * BOOT_COMPLETED, and checks that MCService is started, that matching resumes and finds a newly
 * added contact, and that presence reaches a Facebook friend. It then boots again with matching
 * done and no token, and checks that a chat arrives, is notified and is stored. The second test
 * checks that each DAO's read of an absent row finishes its select on the shared SQLDBase.
 */
package com.welvador.mycloud.system;

import android.content.Intent;
import android.database.Cursor;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.persist.dao.ModelDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.SQLDBase;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.util.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootStartsTheServiceAndResumesMatchingAndFacebookForARegisteredUserAndAPlainRebootGoesOnline() throws Exception {
        String phone = newMTNNumber();
        // The 100000 + i padding keeps every number distinct; for example i = 10 gives
        // "0829100010" and "0729100010", and i = 30 also gives "0719100030".
        for (int i = 10; i < 35; i++) {   // 15 contacts with two numbers, then 10 with three: two full batches
            PhoneContacts.add("Friend " + i, "0829" + (100000 + i), "0729" + (100000 + i), i < 25 ? "555" : "0719" + (100000 + i));
        }
        registerThroughApp(phone);
        assertEquals(25, DatabaseManager.getUserDM().BuddyMatchRecordCount);   // the contact row to resume at
        try (ChatPeer buddy = ChatPeer.registered(); ChatPeer fbFriend = ChatPeer.fbFriend()) {
            // The contact is added after registration has matched all 25 rows, so only a resumed
            // matching pass can find it.
            PhoneContacts.add("New Buddy", buddy.phone);
            UserDM user = DatabaseManager.getUserDM();   // matching unfinished, signed in to Facebook
            user.IsBuddyMatchComplete = 0;
            user.FBToken = "signed-in-token";
            // The flags are written through the DAO so that the restarted process reads them from
            // the database.
            new UserDMDAOImpl(DatabaseManager.getSQLDBase()).update(user);
            restartProcess();
            // Empties the started-service queue, so the assertion after the broadcast sees only
            // what the boot receiver started.
            while (shadowOf(app()).getNextStartedService() != null) {
                // the services started before the phone was switched off
            }

            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling the main looper delivers the broadcast and runs the receiver.
            shadowOf(getMainLooper()).idle();
            assertEquals(MCService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            idleUntil("matching", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
            // Buddies are stored under the reduced form of the number. Exactly one row shows that
            // the new contact was matched once and not duplicated.
            assertEquals(1, new BuddyDMDAOImpl(DatabaseManager.getSQLDBase())
                    .readField("PhoneNumber", AddressBook.reducePhoneNumber(buddy.phone)).size());
            // The friend reads the name it was sent in a presence message; it should be "FB "
            // followed by the user's number.
            assertEquals("FB " + phone, fbFriend.nextPresence("FB " + phone).getString("name"));

            user = DatabaseManager.getUserDM();   // the plain case: matching done, no Facebook token
            user.FBToken = "";
            new UserDMDAOImpl(DatabaseManager.getSQLDBase()).update(user);
            restartProcess();
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(getMainLooper()).idle();
            // say returns the message key. The app's RECV_MSG echoing that key as someid shows it
            // came online after the plain boot.
            int key = buddy.say("After the reboot", phone);
            assertEquals(key, buddy.nextChat("RECV_MSG").getInt("someid"));
            idleUntil("the notification", 20000, () -> notifications().size() == 1);
            assertEquals("After the reboot", notifications().getAllNotifications().get(0).tickerText);
            // Finds the one-to-one thread with the buddy, then reads every message in it by
            // foreign key; the last row is checked, so the message must be the newest one stored.
            int thread = ChatCacheManager.getChatThread(Collections.singleton(buddy.phone), 0).chatThreadDM.id;
            List<ClientDM> stored = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase()).readFK("ChatThreadDMID", thread);
            assertEquals("After the reboot", ((ChatMsgDM) stored.get(stored.size() - 1)).ChatMsg);
        }
    }

    @Test
    public void aReadOfAMissingRowFinishesItsSelectSoTheNextSelectIsFinishedInTurn() {
        // All five DAOs share one SQLDBase, so a select left open by one read would show in the
        // probe that follows it.
        SQLDBase db = SQLDBase.newInstance(true);
        ModelDAO[] daos = {new BuddyDMDAOImpl(db), new ChatMsgDMDAOImpl(db), new ChatThreadDMDAOImpl(db),
                new ChatThreadDMBuddyDMDAOImpl(db), new UserDMDAOImpl(db)};
        ClientDM[] missing = {new BuddyDM(), new ChatMsgDM(), new ChatThreadDM(), new ChatThreadDMBuddyDM(), new UserDM()};
        for (int i = 0; i < daos.length; i++) {
            // Every model asks for id 7, a row the test treats as absent.
            missing[i].id = 7;
            try {
                // A read of an absent row may throw RuntimeException; it is swallowed so the
                // select probe still runs for that DAO.
                daos[i].read(missing[i]);
            } catch (RuntimeException noRow) {
                // the caller learns there is no such row
            }
            // If the read left its own select unfinished, selectFinish would finish that select
            // instead, and next would stay open.
            Cursor next = db.runSelectQuery("BuddyDM", null);
            db.selectFinish();
            // The failure message is the DAO's class name, so a failure names the DAO that left
            // its select open.
            assertTrue(daos[i].getClass().getSimpleName(), next.isClosed());
        }
    }
}
