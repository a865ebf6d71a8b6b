package com.welvador.mycloud.ui;

import android.content.Intent;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.network.components.SMSChatReceiver;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.ui.util.ChatThreadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static com.welvador.mycloud.AppTestSupport.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReplyTest {

    @Test
    public void anSmsFromTheContactEntersItsSmsChatAndChatTabUntilSmsChatIsSwitchedOff() throws Exception {
        String number = newMTNNumber();
        ChatTab chatTab = openTab(registerThroughApp(newMTNNumber()), "chats", ChatTab.class);
        PhoneContacts.add("Sms Friend", number);
        Intent chat = SmsChatTest.pickForSmsChat(chatTab, PhoneContacts.phoneUri(number));
        ListView messages = Robolectric.buildActivity(ChatScreen.class, chat).setup().get().findViewById(R.id.chat_msgs);

        receiveSms(number, "Hi back by SMS");
        assertEquals("Hi back by SMS", ((ChatListData) messages.getAdapter().getItem(0)).textData.toString());
        String longSms = "A long SMS that came in two parts";
        receiveSmsInParts(number, longSms.substring(0, 21), longSms.substring(21));
        int shown = messages.getAdapter().getCount();   // with an ad row, now and then
        ChatThreadData thread = (ChatThreadData) ((ListView) chatTab.findViewById(R.id.chat_thread_list)).getAdapter().getItem(0);
        assertEquals(longSms, thread.lastChat.toString());

        Robolectric.buildActivity(SettingsScreen.class).setup().get().findViewById(R.id.activateSMSCheckBox).performClick();
        receiveSms(number, "Not for the app");
        assertEquals(shown, messages.getAdapter().getCount());
        assertEquals(longSms, thread.lastChat.toString());
    }

    /** The phone receives one SMS that came in parts: one SMS-DELIVER PDU (UCS-2) a part, as receiveSms makes them. */
    private static void receiveSmsInParts(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(new byte[] {0, 0x04, (byte) from.length(), (byte) 0x81}, 0, 4);   // from: digits only
            for (int i = 0; i < from.length(); i += 2) {
                pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
            }
            byte[] body = parts[p].getBytes(StandardCharsets.UTF_16BE);
            pdu.write(new byte[] {0, 0x08, 0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0x00, (byte) body.length}, 0, 10);
            pdu.write(body, 0, body.length);
            pdus[p] = pdu.toByteArray();
        }
        app().sendBroadcast(new Intent(SMSChatReceiver.SMS_RECEIVED).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(getMainLooper()).idle();
    }
}
