/*
 * Simulates under Robolectric what goes on around the app in tests: the launcher, the user's taps
 * and typing, incoming SMS and passing time. Robolectric never starts activities on its own, so
 * these helpers take the intents the app asked to start and build those activities. start, open,
 * back and awayAndBack keep a stack of the screens brought up and move each through its lifecycle.
 * restartProcess empties that stack and clears the app's static state so the next launch begins as
 * a new process.
 */
package com.welvador.mycloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.system.BootBroadcastReceiver;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.ui.LicenseScreen;
import com.welvador.mycloud.ui.LoginRegister;
import com.welvador.mycloud.ui.SettingsScreen;
import com.welvador.mycloud.ui.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the device and the user do around the app in the tests: SMS, time passing, starting it, screens, taps. */
public final class AppTestSupport {

    /** The app's screens the user has brought up, the front one first. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A number that GlobalVars.isMTNNumber accepts and that the chat stand-in has not seen yet. */
    public static String newMTNNumber() {
        // The result is "083" plus seven digits, e.g. "0831234567"; its last nine digits start
        // with "83", an MTN prefix.
        return "083" + (1000000 + new Random().nextInt(9000000));
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any waiting, so one that already holds returns at once
        // after a final idle.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                // The sleep gives background threads time to move on, since the looper does not
                // drive them; the timeout is measured in real time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the main-thread work posted by whatever made the condition true.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The phone receives a text SMS from the given number: one SMS-DELIVER PDU in UCS-2 a part, as a
     * long SMS comes in several.
     */
    public static void receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0);                               // no SMSC
            pdu.write(0x04);                            // SMS-DELIVER
            // Only digits count: "+27 83" becomes "2783", and the address length byte holds this
            // digit count.
            String digits = from.replaceAll("[^0-9]", "");
            pdu.write(digits.length());
            pdu.write(0x81);                            // national number
            // Digits are packed two per byte with the first in the low nibble, and an odd last
            // digit is padded with 0xF: "083" gives 0x80, 0xF3.
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write((hi << 4) | lo);
            }
            pdu.write(0);                               // protocol id
            pdu.write(0x08);                            // UCS-2
            pdu.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0x00}, 0, 7);
            // UCS-2 text as UTF-16 big-endian; the length byte counts octets, and write keeps only
            // its low 8 bits, so a part must stay under 128 characters.
            byte[] body = parts[p].getBytes(StandardCharsets.UTF_16BE);
            pdu.write(body.length);
            pdu.write(body, 0, body.length);
            pdus[p] = pdu.toByteArray();
        }
        // The broadcast that brings an incoming SMS, with the "pdus" and "format" extras that
        // Telephony.Sms.Intents.getMessagesFromIntent reads.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        sms.putExtra("format", "3gpp");
        app().sendBroadcast(sms);
        // Runs the app's receivers for it now.
        shadowOf(getMainLooper()).idle();
    }

    public static ShadowSmsManager smsManager() {
        // The shadow records the texts the app sends instead of sending them.
        return shadowOf(SmsManager.getDefault());
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A real JPEG of the given size, as a camera or a gallery holds. */
    public static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image encoded by ImageIO, so the bytes form a valid JPEG that image decoders
        // accept.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The user taps the app's icon: the launcher starts SplashScreen, which sets the system up and opens the next screen. */
    public static void launch() {
        // setup() takes the activity through create, start and resume, as a real launch does.
        Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * Starts the app as a user without an account does (SplashScreen, Agree on LicenseScreen), types
     * the number into LoginRegister and taps Login. Returns the screen; on success the app opens Dashboard.
     */
    public static LoginRegister typeNumberAndLogin(String phone) {
        launch();
        // Each screen the app asks for is built here from the intent it requested; started fails
        // the test if that intent is missing.
        LicenseScreen license = Robolectric.buildActivity(LicenseScreen.class, started("LicenseScreen")).setup().get();
        license.findViewById(R.id.agreeBt).performClick();
        LoginRegister login = Robolectric.buildActivity(LoginRegister.class, started("LoginRegister")).setup().get();
        ((EditText) login.findViewById(R.id.txtPhoneNumber)).setText(phone);
        // Cleared before Login, so answerVerificationSms waits for the SMS this login sends and
        // not for an older one.
        smsManager().clearLastSentTextMessageParams();
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    public static void answerVerificationSms(String phone) {
        idleUntil("the verification SMS", 10000, () -> smsManager().getLastSentTextMessageParams() != null);
        // The app's own outgoing text comes back from the same number, as though the network
        // delivered it to this phone.
        receiveSms(phone, smsManager().getLastSentTextMessageParams().getText());
    }

    /**
     * Registers the number through the app from its launcher and waits until Dashboard is started and
     * the address book (PhoneContacts, maybe empty) is matched. Returns Dashboard's intent.
     */
    public static Intent registerThroughApp(String phone) {
        PhoneContacts.install();
        typeNumberAndLogin(phone);
        answerVerificationSms(phone);
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] dashboard = new Intent[1];
        idleUntil("Dashboard", 60000, () -> (dashboard[0] = nextStartedActivity("Dashboard")) != null);
        // Matching counts as done once the stored UserDM has IsBuddyMatchComplete equal to 1.
        idleUntil("matching", 30000, () -> DatabaseManager.getUserDM().IsBuddyMatchComplete == 1);
        return dashboard[0];
    }

    /** The next started activity of the given simple class name, skipping others; null if none. */
    public static Intent nextStartedActivity(String simpleName) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the intents of other
        // activities skipped here are gone for later calls.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Matching on "." plus the simple name keeps "Dashboard" from matching, e.g.,
            // "com.x.MyDashboard".
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName)) {
                return intent;
            }
        }
        return null;
    }

    private static Intent started(String simpleName) {
        Intent intent = nextStartedActivity(simpleName);
        assertNotNull(simpleName + " started", intent);
        return intent;
    }

    /** Dashboard from its intent, then the activity of its tab with this tag, as TabHost starts it. */
    public static <T extends Activity> T openTab(Intent dashboard, String tag, Class<T> type) {
        return openTab(Robolectric.buildActivity(Dashboard.class, dashboard).setup().get(), tag, type);
    }

    public static <T extends Activity> T openTab(Dashboard dashboard, String tag, Class<T> type) {
        // The TabHost shadow gives the tab spec with this tag, and that spec's shadow gives the
        // intent the tab would start; start then builds the activity from it.
        return start(shadowOf(shadowOf(dashboard.getTabHost()).getSpecByTag(tag)).getContentAsIntent(), type);
    }

    /** Brings up the activity of the intent; the one in front goes behind it (paused, stopped). */
    public static <T extends Activity> T start(Intent intent, Class<T> type) {
        // Fails the test when the intent names an activity other than type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (!screens.isEmpty()) {
            // The screen in front, if any, is paused and stopped before the new one is set up.
            screens.peek().pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        return screen.get();
    }

    /** Brings up the activity of this class that the app asked for last, as start does. */
    public static <T extends Activity> T open(Class<T> type) {
        return start(started(type.getSimpleName()), type);
    }

    /** Back: the activity in front is closed and the one behind it comes to the front again. */
    public static void back() {
        // Popping an empty stack throws, so back needs at least one screen brought up by start or
        // open.
        screens.pop().pause().stop().destroy();
        if (!screens.isEmpty()) {
            // restart then resume takes the screen behind through onRestart, onStart and onResume.
            screens.peek().restart().resume();
        }
    }

    /** Another app (e.g. the browser) comes in front of the app's front screen; then the user returns. */
    public static void awayAndBack() {
        // Runs the front screen through pause, stop, restart and resume; SettingsScreen, for
        // example, re-reads the stored Facebook token in onResume.
        screens.peek().pause().stop().restart().resume();
    }

    /** The screen's menu, Settings: SettingsScreen opens in front of it. */
    public static SettingsScreen openSettings(Activity screen) {
        // Picks the Settings item of the screen's options menu, which must ask for SettingsScreen.
        shadowOf(screen).clickMenuItem(R.id.settings);
        return open(SettingsScreen.class);
    }

    /** Types the text into the chat's message field and taps Send. */
    public static void typeAndSend(ChatScreen chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_text)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    /** The message of the newest alert dialog, or "" when none was shown. */
    public static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog without a message into "null".
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The position of the first row whose data meets the condition. */
    public static int rowWith(ListView list, Predicate<Object> row) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        // No matching row fails the test.
        throw new AssertionError("no such row");
    }

    /** Taps the row at this position of a list, as the user does. */
    public static void tapRow(ListView list, int position) {
        // The row view comes fresh from the adapter rather than from the list's children, so the
        // row need not be on screen.
        list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
        // Runs the work the click posted.
        shadowOf(getMainLooper()).idle();
    }

    /** The view a list shows for a row, laid out as the adapter makes it. */
    public static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Long-presses the row at this position and picks this item of the context menu that opens. */
    public static void longPress(ListView list, int position, String menuItem) {
        shadowOf(getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the row must be on screen; otherwise it
        // gives null.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu is read from the newest alert dialog, and the item is found by its
        // text.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        tapRow(items, rowWith(items, item -> menuItem.equals(item.toString())));
    }

    /**
     * The app's process ends: its screens close, its chat connections drop, its static state
     * (system setup, database, chat cache) is gone. Nothing starts it again.
     */
    public static void restartProcess() throws Exception {
        // Each screen is closed through back, so every one is paused, stopped and destroyed, front
        // screen first.
        while (!screens.isEmpty()) {
            back();
        }
        BootBroadcastReceiver.tearDownSystem();
        for (String name : new String[] {"userDM", "sqlDBase"}) {
            // set(null, null) on a static field clears it; the names must match the fields
            // exactly, or getDeclaredField throws NoSuchFieldException.
            field(DatabaseManager.class, name).set(null, null);
        }
        for (String name : new String[] {"mMCChatThreadList", "mFBChatThreadList", "mSMSChatThreadList"}) {
            field(ChatCacheManager.class, name).set(null, null);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read here may be private.
        field.setAccessible(true);
        return field;
    }
}
