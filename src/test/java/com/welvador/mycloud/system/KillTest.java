/*
 * Tests the app's shutdown path. A Robolectric shadow replaces MCService.terminateApp so that
 * ending the process only sets a flag. The test starts the service, opens Dashboard and its chat
 * tab, and sends the kill broadcast, which should finish both screens. Destroying the service
 * should then unregister the SMS receiver, close the database and call terminateApp, in that order
 * of checks.
 */
package com.welvador.mycloud.system;

import android.content.Intent;

import com.welvador.mycloud.network.components.SMSChatReceiver;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.ChatTab;
import com.welvador.mycloud.ui.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillTest.ShadowMCService.class)
public class KillTest {

    /** Stops MCService's end of the process short of System.exit, which would end the test's JVM. */
    @Implements(MCService.class)
    public static class ShadowMCService {
        /**
         * Static, because the test has no handle on the shadow instance; it is never reset, which
         * holds only while this one test uses it.
         */
        static boolean exited;

        @Implementation
        protected void terminateApp() {
            exited = true;
        }
    }

    @Test
    public void theKillBroadcastFinishesEveryScreenAndStoppingTheServiceTearsTheSystemDown() {
        // The service is created and started before anything else, so its later destroy runs the
        // teardown that the test checks.
        ServiceController<MCService> service = Robolectric.buildService(MCService.class).create().startCommand(0, 1);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, registerThroughApp(newMTNNumber())).setup().get();
        ChatTab chatTab = openTab(dashboard, "chats", ChatTab.class);

        // Idling the looper after this delivers the kill broadcast to every screen registered for
        // it.
        app().sendBroadcast(new Intent("com.welvador.mycloud.system.BroadcastDef.KILL_INTENT"));
        shadowOf(getMainLooper()).idle();
        assertTrue(dashboard.isFinishing());
        assertTrue(chatTab.isFinishing());

        // The receiver must be registered while the service is alive, so that its absence after
        // destroy is a change caused by the teardown.
        assertTrue(smsChatReceiverRegistered());
        service.destroy();
        assertFalse(smsChatReceiverRegistered());
        // After teardown the database is closed, so any DAO read throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new UserDMDAOImpl(DatabaseManager.getSQLDBase()).readAll());
        assertTrue(ShadowMCService.exited);
    }

    private static boolean smsChatReceiverRegistered() {
        // Looks among the receivers registered for the SMS action for one that is an
        // SMSChatReceiver.
        return shadowOf(app()).getReceiversForIntent(new Intent(SMSChatReceiver.SMS_RECEIVED)).stream()
                .anyMatch(receiver -> receiver instanceof SMSChatReceiver);
    }
}
