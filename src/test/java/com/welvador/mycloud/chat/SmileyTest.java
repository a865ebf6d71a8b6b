/*
 * Checks the smileys of ChatScreen end to end: a code in an incoming message is drawn as an icon,
 * picking a cell in the smiley grid dialog types that smiley's code at the caret as an ImageSpan,
 * and a sent row shows its smiley followed by a tick icon that changes once the peer sends a
 * receipt. The iconTexts helper rebuilds which pieces of a row's text are drawn as images, in
 * their order in the text.
 */
package com.welvador.mycloud.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.ui.util.ChatListData;

import org.junit.Test;

import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

/** J26: the smiley grid inserts a smiley's code; codes and delivery ticks show as icons. */
@RunWith(RobolectricTestRunner.class)
public class SmileyTest {

    @Test
    public void aPickedSmileyIsTypedAsItsCodeAndShownAsAnIconWithTheTicks() throws Exception {
        String me = newMTNNumber();
        Intent dashboard = registerThroughApp(me);
        try (ChatPeer bob = ChatPeer.registered()) {
            PhoneContacts.add("Bob", bob.phone);
            bob.say("Hi ;-)", me);
            // The test waits until the app has received the message before it opens the chat.
            bob.nextChat("RECV_MSG");
            BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
            // Bob is the only contact, so he is row 0.
            tapRow((ListView) buddies.findViewById(R.id.buddy_list), 0);
            ChatScreen chat = open(ChatScreen.class);
            ListView messages = (ListView) chat.findViewById(R.id.chat_msgs);
            // Only the code ";-)" is covered by an image; "Hi" is plain text.
            assertEquals(";-)", iconTexts(messages, 0));

            EditText text = (EditText) chat.findViewById(R.id.chat_text);
            text.setText("Cool ");
            // The caret goes to the end of "Cool " (length 5), where the picked code is inserted.
            text.setSelection(5);
            chat.findViewById(R.id.addSmiley).performClick();
            AlertDialog smileys = ShadowAlertDialog.getLatestAlertDialog();
            GridView grid = (GridView) smileys.findViewById(R.id.gridView);
            // The grid has one cell for each entry of mSmileyText.
            assertEquals(ChatScreen.mSmileyText.length, grid.getCount());
            // The fourth cell is clicked, and the assertion below expects its code to be "B-)".
            grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
            assertEquals("Cool B-)", text.getText().toString());
            // In the editor the inserted code is drawn as exactly one image.
            assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

            chat.findViewById(R.id.btn_chat_send).performClick();
            ChatListData mine = (ChatListData) messages.getItemAtPosition(1);
            // The tick text follows deliveryFlag: chatTickText[0] before the receipt,
            // chatTickText[1] after it.
            assertEquals("B-) " + ChatScreen.chatTickText[0], iconTexts(messages, 1));
            bob.receipt(bob.nextChat("Cool B-)"));
            idleUntil("the delivered tick", 20000, () -> mine.deliveryFlag == 1);
            assertEquals("B-) " + ChatScreen.chatTickText[1], iconTexts(messages, 1));
        }
    }

    /** The texts that a chat row draws as icons, in order, separated by spaces. */
    private static String iconTexts(ListView messages, int position) {
        Spanned shown = (Spanned) ((TextView) rowView(messages, position).findViewById(R.id.chat_msg)).getText();
        ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
        // getSpans does not promise any order, so sorting by start offset puts the icons in
        // reading order.
        Arrays.sort(spans, (a, b) -> shown.getSpanStart(a) - shown.getSpanStart(b));
        StringBuilder texts = new StringBuilder();
        for (ImageSpan span : spans) {
            // The text under each span is appended, with a space between entries; for example, a
            // sent row with no receipt gives "B-) " plus chatTickText[0].
            texts.append(texts.length() > 0 ? " " : "").append(shown, shown.getSpanStart(span), shown.getSpanEnd(span));
        }
        return texts.toString();
    }
}
