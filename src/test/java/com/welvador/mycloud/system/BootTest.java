package com.welvador.mycloud.system;

import android.content.Intent;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.util.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootStartsTheServiceAndResumesMatchingAndFacebookForARegisteredUser() throws Exception {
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
        }
    }
}
