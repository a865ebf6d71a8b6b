/*
 * Opens an SMS chat from the Chat tab by picking a contact's phone. A contact the app refuses gets
 * a dialog and no chat. Then two messages are sent, and the test checks the SMS text, the
 * destination and the thread's last chat. pickForSmsChat answers the contact picker with a phone
 * URI. radioSends waits until the SMS manager shadow holds the text, then broadcasts the sent
 * intent with RESULT_OK, as the radio would.
 */
package com.welvador.mycloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.util.ChatThreadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsChatTest {

    @Test
    public void smsButtonOpensAnSmsChatWithAnMtnContactThatSendsEachMessageBySmsWithTheAppNameWhereItFits() throws Exception {
        PhoneContacts.add("Other Network", "0821234567");
        String number = newMTNNumber();
        PhoneContacts.add("Sms Friend", number);
        ChatTab chatTab = openTab(registerThroughApp(newMTNNumber()), "chats", ChatTab.class);

        pickForSmsChat(chatTab, PhoneContacts.phoneUri("0821234567"));
        assertTrue(lastDialogMessage().contains("MTN"));
        assertNull(nextStartedActivity("ChatScreen"));

        ChatScreen chat = start(pickForSmsChat(chatTab, PhoneContacts.phoneUri(number)), ChatScreen.class);
        typeAndSend(chat, "Hello by SMS");
        // A short message goes out with a suffix in parentheses added after the typed text.
        radioSends("Hello by SMS(MyZone)");
        assertEquals(number, smsManager().getLastSentTextMessageParams().getDestinationAddress());
        StringBuilder longText = new StringBuilder();
        // Builds 150 characters in blocks of ten, more than the 140 the field keeps.
        while (longText.length() < 150) {
            longText.append("0123456789");
        }
        typeAndSend(chat, longText.toString());   // the message field keeps at most 140 characters
        String part = longText.substring(0, 140);
        // At 140 characters there is no room for the suffix, so the SMS is the cut text alone.
        radioSends(part);

        back();
        ListView threads = chatTab.findViewById(R.id.chat_thread_list);
        // Item 0 is the only thread, the one just used.
        ChatThreadData thread = (ChatThreadData) threads.getAdapter().getItem(0);
        assertEquals("Sms Friend", thread.buddyName.toString());
        // The thread's last chat is the 140-character text, not the 150 characters that were
        // typed.
        assertEquals(part, thread.lastChat.toString());
    }

    /** Taps the SMS button and picks the contact's phone; returns the chat the app opens, or null. */
    static Intent pickForSmsChat(ChatTab chatTab, Uri phone) {
        chatTab.findViewById(R.id.btn_sms).performClick();
        // The SMS button starts the contact picker for a result. Answering it with RESULT_OK and
        // the phone URI runs the app's pick handling.
        ShadowActivity.IntentForResult pick = shadowOf(chatTab).getNextStartedActivityForResult();
        shadowOf(chatTab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(phone));
        // Null when no ChatScreen was started, as for the refused contact.
        return nextStartedActivity("ChatScreen");
    }

    /** Waits for the app to send this SMS text, then reports it sent, as the radio does. */
    private static void radioSends(String text) {
        // Both conditions are checked because no SMS may have been sent yet, and an earlier SMS
        // with other text must not count.
        idleUntil("the SMS " + text, 10000, () -> smsManager().getLastSentTextMessageParams() != null
                && text.equals(smsManager().getLastSentTextMessageParams().getText()));
        // The intent saved in the sent PendingIntent is broadcast in order, with RESULT_OK as its
        // initial result code.
        Intent sent = shadowOf(smsManager().getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
    }
}
