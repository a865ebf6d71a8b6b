/*
 * Checks that opening Dashboard after registration creates a store user and keeps the push id both
 * locally and on the store server. After a restart, the app must take over the push id the server
 * holds. storeUser reads a record directly through NRead, and NUpdate writes a changed record, so
 * the test sets server state without going through the app.
 */
package com.welvador.mycloud.ui;

import android.content.Intent;

import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.store.network.requests.NRead;
import com.welvador.mycloud.store.network.requests.NUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

    @Test
    public void dashboardCreatesTheStoreUserAndKeepsItsPushIdThereAndLocally() throws Exception {
        String phone = newMTNNumber();
        Intent dashboard = registerThroughApp(phone);
        UserDM user = DatabaseManager.getUserDM();
        // A newly registered user has no store user yet, which shows as id 0.
        assertEquals(0, user.storeUserId);

        Robolectric.buildActivity(Dashboard.class, dashboard).setup();
        // The same UserDM object is polled, so the app must update it in place.
        idleUntil("the push id", 20000, () -> user.pushRegistrationID.length() > 0);
        int storeUserId = user.storeUserId;
        assertTrue(storeUserId > 0);
        idleUntil("the push id on the store user", 20000,
                () -> user.pushRegistrationID.equals(storeUser(storeUserId).pushRegistrationID));
        assertEquals(phone, storeUser(storeUserId).phoneNumber);

        // next start: the stored account is kept, and the push id the store server holds is taken over
        restartProcess();
        // The record is read after the restart, so the edit starts from what the server currently
        // holds.
        com.welvador.mycloud.server.persist.models.UserDM onServer = storeUser(storeUserId);
        onServer.pushRegistrationID = "id-held-by-the-server";
        new NUpdate(onServer).handleRequest();
        Robolectric.buildActivity(Dashboard.class, dashboard).setup();
        UserDM again = DatabaseManager.getUserDM();
        idleUntil("the server's push id", 20000, () -> again.pushRegistrationID.equals("id-held-by-the-server"));
        assertEquals(storeUserId, again.storeUserId);
    }

    private static com.welvador.mycloud.server.persist.models.UserDM storeUser(int id) {
        // NRead with the id and 1 returns records. The first one is cast to the server-side
        // UserDM, a different class from the app's UserDM of the same name.
        return (com.welvador.mycloud.server.persist.models.UserDM) new NRead(id, 1).handleRequest().readRecords.get(0);
    }
}
