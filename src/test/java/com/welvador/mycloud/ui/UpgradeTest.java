/*
 * Logs in against a local server that reports app major version 8, then checks that the login
 * screen finishes and a SplashScreen starts with an update extra. It then checks that the dialog's
 * positive button opens the download page, stops MCService and finishes the splash. A daemon
 * thread plays the server for one connection while the test idles the app.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.welvador.mycloud.system.MCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void aFrameOfAnotherMajorVersionClosesTheScreensAndTheUpgradeDialogOpensTheDownloadPage() throws Exception {
        // A chat server of a newer version, on its own loopback address (x.x.x.9 beside the stand-in's)
        String host = System.getProperty("mycloud.chat.host").replaceAll("\\.\\d+$", ".9");
        System.setProperty("mycloud.chat.host", host);
        // Closing the socket at the end of the try block also makes an accept that is still
        // waiting fail inside the answer thread.
        try (ServerSocket newerServer = new ServerSocket(4972, 1, InetAddress.getByName(host))) {
            Thread answer = new Thread(() -> answerWithVersion8(newerServer));
            // As a daemon, a thread still blocked in accept cannot keep the test JVM alive.
            answer.setDaemon(true);
            answer.start();

            String phone = newMTNNumber();
            LoginRegister login = typeNumberAndLogin(phone);
            answerVerificationSms(phone);
            Intent[] started = new Intent[1];
            // A lambda cannot assign a local variable, so the matched intent is kept in this
            // one-element array.
            idleUntil("the update screen", 30000, () -> (started[0] = nextStartedActivity("SplashScreen")) != null);
            assertTrue(login.isFinishing());
            Intent update = started[0];
            assertNotNull(update.getStringExtra(SplashScreen.UPDATE_INTENT_VAL));

            // setup() drives the activity through create, start and resume, which is where the
            // dialog taken on the next line comes from.
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, update).setup().get();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper, so the checks below see its
            // effects.
            shadowOf(getMainLooper()).idle();
            Intent browser = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://app-update.example/download", browser.getDataString());
            assertEquals(MCService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    /** Reads the app's first request and answers it with a frame of major version 8. */
    private static void answerWithVersion8(ServerSocket server) {
        try {
            // Only one connection is accepted, so a reconnect by the app would go unanswered.
            Socket app = server.accept();
            // A single read of up to 4096 bytes only waits for the app to speak; what it sent is
            // ignored.
            app.getInputStream().read(new byte[4096]);
            String frame = "{\"DROID_MAJOR_VERSION\":8,\"ReqID\":\"1\",\"actionid\":15}";
            // The frame is prefixed with its length in brackets, here "[51]" for these 51
            // characters; ISO-8859-1 gives one byte per character, so that count is also the byte
            // count.
            app.getOutputStream().write(("[" + frame.length() + "]" + frame).getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            // Thrown on the answer thread, this ends only that thread and not the test.
            throw new AssertionError(e);
        }
    }
}
