/*
 * Checks the start of a fresh install. The splash screen starts MCService and then LicenseScreen.
 * Agreeing opens LoginRegister and finishes. Disagreeing broadcasts the kill action, stops
 * MCService and finishes. Each choice is made on its own LicenseScreen built from the same intent.
 * The shadow application queues started activities and services, so each getNext call takes the
 * next one in order.
 */
package com.welvador.mycloud.ui;

import android.app.Application;
import android.content.Intent;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.system.MCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application behind every shadow check in the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallShowsLicenseThenAgreeOpensLoginAndDisagreeShutsDown() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        // The service is queued before the license screen, so it is taken first.
        assertEquals(MCService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        Intent license = shadowApp.getNextStartedActivity();
        assertEquals(LicenseScreen.class.getName(), license.getComponent().getClassName());

        LicenseScreen agreeing = Robolectric.buildActivity(LicenseScreen.class, license).setup().get();
        agreeing.findViewById(R.id.agreeBt).performClick();
        assertEquals(LoginRegister.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(agreeing.isFinishing());

        LicenseScreen disagreeing = Robolectric.buildActivity(LicenseScreen.class, license).setup().get();
        disagreeing.findViewById(R.id.disagreeBt).performClick();
        // Idling the main looper lets the disagree handling run its posted work before broadcasts
        // and stopped services are read.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowApp.getBroadcastIntents().stream()
                .anyMatch(i -> "com.welvador.mycloud.system.BroadcastDef.KILL_INTENT".equals(i.getAction())));
        assertEquals(MCService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(disagreeing.isFinishing());
    }
}
