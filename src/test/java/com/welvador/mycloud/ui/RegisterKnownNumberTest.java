/*
 * Registers a number directly through a ChatPeer, closes it, and then registers the same number
 * through the app. The app's stored server id must equal the id the server gave the first time.
 */
package com.welvador.mycloud.ui;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisterKnownNumberTest {

    @Test
    public void aNumberTheServerKnowsLogsInWithItsExistingId() throws Exception {
        String phone = newMTNNumber();
        int id;
        try (ChatPeer earlier = new ChatPeer(phone)) {
            id = earlier.register();
        }
        registerThroughApp(phone);
        assertEquals(id, DatabaseManager.getUserDM().serverId);
    }
}
