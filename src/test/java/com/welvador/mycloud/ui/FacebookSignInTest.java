package com.welvador.mycloud.ui;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        ActivityController<BuddiesTab> buddies = openBuddiesTab(registerThroughApp(newMTNNumber()));
        ActivityController<SettingsScreen> settings = openSettings(buddies);

        tickFacebookAndReturn(settings, true);
        assertTrue(checkBox(settings).isChecked());
        assertTrue(DatabaseManager.getUserDM().FBToken.startsWith("stub-token-"));
        try (ChatPeer friend = new ChatPeer(newMTNNumber(), 6872)) {
            assertEquals(2, friendSignsIn(friend).getInt("presencestatuschange"));
        }

        checkBox(settings).performClick();
        restartProcess();
        assertEquals("", DatabaseManager.getUserDM().FBToken);
        assertEquals("", DatabaseManager.getUserDM().FBxid);
        assertFalse(checkBox(openSettings(buddies)).isChecked());
    }
}
