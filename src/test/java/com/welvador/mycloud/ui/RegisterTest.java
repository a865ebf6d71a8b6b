/*
 * Walks login from refused input to a lasting registration. An eight-digit number is stopped
 * before any SMS goes out. A number the app refuses after verification leaves no stored user and
 * no Dashboard. A fresh number registers, and after a restart, launch goes straight to Dashboard.
 */
package com.welvador.mycloud.ui;

import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test a class: the app keeps its state in static fields, and each class runs in its own JVM. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void shortOrRefusedNumbersAreTurnedAwayThenANewNumberRegistersAndStaysLoggedIn() throws Exception {
        typeNumberAndLogin("08312345");
        // The eight-digit number is turned away by the length check, so no SMS is sent.
        assertTrue(lastDialogMessage().contains("atleast 9 digits"));
        assertNull(smsManager().getLastSentTextMessageParams());

        String other = "0821234567";
        typeNumberAndLogin(other);
        answerVerificationSms(other);
        idleUntil("the MTN dialog", 10000, () -> lastDialogMessage().contains("MTN"));
        // No user is stored after the refusal, so nothing is left to log in with.
        assertNull(DatabaseManager.getUserDM());
        assertNull(nextStartedActivity("Dashboard"));

        String phone = newMTNNumber();
        registerThroughApp(phone);
        assertEquals(phone, DatabaseManager.getUserDM().PhoneNumber);
        assertTrue(DatabaseManager.getUserDM().serverId > 0);

        restartProcess();
        launch();
        // A stored user survives the restart, so launching goes to Dashboard instead of login.
        assertNotNull(nextStartedActivity("Dashboard"));
    }
}
