package com.welvador.mycloud;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.system.BootBroadcastReceiver;
import com.welvador.mycloud.ui.LoginRegister;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the device and the user do around the app in the tests: SMS, time passing, typing. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A number that GlobalVars.isMTNNumber accepts and that the chat stand-in has not seen yet. */
    public static String newMTNNumber() {
        return "083" + (1000000 + new Random().nextInt(9000000));
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The phone receives a text SMS from the given number (an SMS-DELIVER PDU in UCS-2). */
    public static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                               // no SMSC
        pdu.write(0x04);                            // SMS-DELIVER
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(0x81);                            // national number
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0);                               // protocol id
        pdu.write(0x08);                            // UCS-2
        pdu.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app().sendBroadcast(sms);
        shadowOf(getMainLooper()).idle();
    }

    public static ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Registers through LoginRegister as a user does: types the number, taps Login, and the phone
     * receives its own verification SMS. Returns the screen; the app then opens Dashboard.
     */
    public static LoginRegister typeNumberAndLogin(String phone) {
        LoginRegister login = Robolectric.buildActivity(LoginRegister.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPhoneNumber)).setText(phone);
        smsManager().clearLastSentTextMessageParams();
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    public static void answerVerificationSms(String phone) {
        idleUntil("the verification SMS", 10000, () -> smsManager().getLastSentTextMessageParams() != null);
        receiveSms(phone, smsManager().getLastSentTextMessageParams().getText());
    }

    /** Registers the number through the app and waits until Dashboard is started. */
    public static Intent registerThroughApp(String phone) {
        typeNumberAndLogin(phone);
        answerVerificationSms(phone);
        Intent[] dashboard = new Intent[1];
        idleUntil("Dashboard", 60000, () -> (dashboard[0] = nextStartedActivity("Dashboard")) != null);
        return dashboard[0];
    }

    /** The next started activity of the given simple class name, skipping others; null if none. */
    public static Intent nextStartedActivity(String simpleName) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName)) {
                return intent;
            }
        }
        return null;
    }

    /** Ends the app's process state as a restart would: the system is torn down and the database reopened. */
    public static void restartProcess() throws Exception {
        BootBroadcastReceiver.tearDownSystem();
        for (String name : new String[] {"userDM", "sqlDBase"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
