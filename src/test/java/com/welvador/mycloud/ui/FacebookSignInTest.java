package com.welvador.mycloud.ui;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J35: the Facebook channel is switched on in Settings through the sign-in page, and off again. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void tickingFacebookSignsInThroughTheBrowserAndUntickingEndsIt() throws Exception {
        String phone = newMTNNumber();
        SettingsScreen settings = openSettings(openTab(registerThroughApp(phone), "mybuddies", BuddiesTab.class));
        tickFacebookAndReturn(settings, true);
        assertTrue(checkBox(settings).isChecked());
        assertTrue(DatabaseManager.getUserDM().FBToken.startsWith("stub-token-"));
        try (ChatPeer friend = ChatPeer.fbFriend()) {
            assertEquals(2, friend.nextPresence("FB " + phone).getInt("presencestatuschange"));
        }

        checkBox(settings).performClick();
        restartProcess();
        assertEquals("", DatabaseManager.getUserDM().FBToken);
        assertEquals("", DatabaseManager.getUserDM().FBxid);
        assertFalse(checkBox(Robolectric.buildActivity(SettingsScreen.class).setup().get()).isChecked());
    }
}
