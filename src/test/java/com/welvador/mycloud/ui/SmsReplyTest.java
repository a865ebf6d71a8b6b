/*
 * Opens an SMS chat with a contact and feeds incoming SMS through receiveSms. It checks the chat
 * screen's list and the Chat tab's first thread. A message that arrives in two parts must appear
 * as one text in the thread. After the SMS box in Settings is clicked off, a further SMS changes
 * neither the message count nor the thread.
 */
package com.welvador.mycloud.ui;

import android.content.Intent;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.ui.util.ChatThreadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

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
        // The first incoming SMS is row 0 of the new chat.
        assertEquals("Hi back by SMS", ((ChatListData) messages.getAdapter().getItem(0)).textData.toString());
        String longSms = "A long SMS that came in two parts";
        // The text is split after 21 characters, so "A long SMS that came " and "in two parts"
        // must join into the 33-character whole.
        receiveSms(number, longSms.substring(0, 21), longSms.substring(21));
        int shown = messages.getAdapter().getCount();   // with an ad row, now and then
        // The thread object is held and read again at the end, so the last check sees whether it
        // changed.
        ChatThreadData thread = (ChatThreadData) ((ListView) chatTab.findViewById(R.id.chat_thread_list)).getAdapter().getItem(0);
        assertEquals(longSms, thread.lastChat.toString());

        // A click on the SMS box of a newly built Settings screen switches SMS chat off for the
        // rest of the test.
        Robolectric.buildActivity(SettingsScreen.class).setup().get().findViewById(R.id.activateSMSCheckBox).performClick();
        receiveSms(number, "Not for the app");
        assertEquals(shown, messages.getAdapter().getCount());
        assertEquals(longSms, thread.lastChat.toString());
    }
}
