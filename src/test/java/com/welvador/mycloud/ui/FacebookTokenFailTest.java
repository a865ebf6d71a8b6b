/*
 * Comes back from the sign-in page without signing in, by passing false to tickFacebookAndReturn.
 * It then checks that the stored xid and token are both empty and that the Settings box is still
 * unticked.
 */
package com.welvador.mycloud.ui;

import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.FacebookSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J35: back from the browser without signing in, the token fetch fails and the pending xid is cleared. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTokenFailTest {

    @Test
    public void returningWithoutSigningInClearsTheXidAndLeavesFacebookOff() throws Exception {
        SettingsScreen settings = openSettings(openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class));
        tickFacebookAndReturn(settings, false);
        // The xid stored before leaving for the browser must be emptied, not left in place.
        assertEquals("", DatabaseManager.getUserDM().FBxid);
        assertEquals("", DatabaseManager.getUserDM().FBToken);
        assertFalse(checkBox(settings).isChecked());
    }
}
