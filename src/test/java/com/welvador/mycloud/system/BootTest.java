package com.welvador.mycloud.system;

import android.content.Intent;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.ChatMsgDM;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootStartsTheServiceAndResumesMatchingAndFacebookForARegisteredUserAndAPlainRebootGoesOnline() throws Exception {
        String phone = newMTNNumber();
        registerThroughApp(phone);
        try (ChatPeer buddy = ChatPeer.registered(); ChatPeer fbFriend = ChatPeer.fbFriend()) {
            PhoneContacts.add("New Buddy", buddy.phone);
            UserDM user = DatabaseManager.getUserDM();   // matching unfinished, signed in to Facebook
            user.IsBuddyMatchComplete = 0;
            user.FBToken = "signed-in-token";
            new UserDMDAOImpl(DatabaseManager.getSQLDBase()).update(user);
            restartProcess();
            while (shadowOf(app()).getNextStartedService() != null) {
                // the services started before the phone was switched off
            }

            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(getMainLooper()).idle();
            assertEquals(MCService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            idleUntil("matching", 20000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
            assertEquals(1, new BuddyDMDAOImpl(DatabaseManager.getSQLDBase())
                    .readField("PhoneNumber", AddressBook.reducePhoneNumber(buddy.phone)).size());
            assertEquals("FB " + phone, fbFriend.nextPresence("FB " + phone).getString("name"));

            user = DatabaseManager.getUserDM();   // the plain case: matching done, no Facebook token
            user.FBToken = "";
            new UserDMDAOImpl(DatabaseManager.getSQLDBase()).update(user);
            restartProcess();
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(getMainLooper()).idle();
            int key = buddy.say("After the reboot", phone);
            assertEquals(key, buddy.nextChat("RECV_MSG").getInt("someid"));
            idleUntil("the notification", 20000, () -> notifications().size() == 1);
            assertEquals("After the reboot", notifications().getAllNotifications().get(0).tickerText);
            int thread = ChatCacheManager.getChatThread(Collections.singleton(buddy.phone), 0).chatThreadDM.id;
            List<ClientDM> stored = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase()).readFK("ChatThreadDMID", thread);
            assertEquals("After the reboot", ((ChatMsgDM) stored.get(stored.size() - 1)).ChatMsg);
        }
    }
}
