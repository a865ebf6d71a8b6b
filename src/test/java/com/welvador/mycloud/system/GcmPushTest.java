/*
 * Tests that push messages are turned into store notifications. push sends the GCM receive
 * broadcast, finds the GcmIntentService start that the receiver queued, and runs that service's
 * handler on the test thread. The test checks that a deleted-messages push posts nothing, that a
 * newItemsCount push posts a notification, and that tapping it opens SplashScreen, which then
 * opens Dashboard.
 */
package com.welvador.mycloud.system;

import android.app.Notification;
import android.content.Intent;

import com.welvador.mycloud.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    @Test
    public void aPushWithNewItemsPostsANotificationThatOpensTheApp() throws Exception {
        registerThroughApp(newMTNNumber());
        // The restart makes the push reach a process that is not running any screens.
        restartProcess();

        // what the device hands on for a push of deleted messages is ignored
        push(new Intent().putExtra("message_type", "deleted_messages"));
        assertEquals(0, notifications().size());

        push(new Intent().putExtra("newItemsCount", "3"));
        // With newItemsCount "3" the notification text reads "3 New Store Items", so the count is
        // put into the text.
        Notification posted = notifications().getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("3 New Store Items", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent starts SplashScreen; building SplashScreen then shows that it
        // forwards to Dashboard.
        posted.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNotNull(nextStartedActivity("SplashScreen"));
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertNotNull(nextStartedActivity("Dashboard"));
    }

    /** A GCM message as the device delivers it: a broadcast to the app's GcmBroadcastReceiver. */
    private static void push(Intent extras) {
        // GCM messages arrive under this receive action, with the app's package as category.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName()).putExtras(extras);
        app().sendBroadcast(message);
        shadowOf(getMainLooper()).idle();
        Intent started;
        // Skips any other services the broadcast started until it reaches GcmIntentService; the
        // assertNotNull that follows fails if the receiver started none.
        while ((started = shadowOf(app()).getNextStartedService()) != null
                && !GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
        // handleIntent runs the service's work synchronously on the test thread, so the
        // notification exists as soon as push returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }
}
