/*
 * Drives the Invite dialog from the Buddies tab menu. Numbers are added by typing or by a
 * phonebook pick, refused when invalid, shown by contact name when the phone book knows them, and
 * removed with a row's remove button. Confirming sends one SMS per invitee through the shadowed
 * SmsManager, and the test fires each sent intent as a success before expecting the confirmation
 * toast. A second dialog checks that a refused phonebook pick closes the dialog and shows a
 * message. The helpers open the dialog, type and add, answer the pick request and read the
 * recipients.
 */
package com.welvador.mycloud.buddies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.util.ContactItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the Invite dialog collects typed and picked numbers and texts each an invitation. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {

    @Test
    public void typedAndPickedNumbersAreInvitedBySmsAndANonMtnPickIsRefused() throws Exception {
        // Dave's and Eve's numbers are accepted later on, while Vic's number is the one refused
        // when picked.
        PhoneContacts.add("Dave", "0831112222");
        PhoneContacts.add("Eve", "0732223333");
        PhoneContacts.add("Vic", "0824445555");
        BuddiesTab tab = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);

        Dialog invite = openInvite(tab);
        // An eight-digit number only raises a toast; the list check below shows it was not added.
        typeAndAdd(invite, "12345678");
        assertEquals("Invalid Contact", ShadowToast.getTextOfLatestToast());
        typeAndAdd(invite, "0831112222");
        typeAndAdd(invite, "0835556666");
        pickFromPhonebook(tab, invite, "0732223333");
        // A typed number that a contact owns shows as that contact's name (Dave), an unknown one
        // as the number itself, and picked entries keep the order they were added in.
        assertEquals(Arrays.asList("Dave", "0835556666", "Eve"), invitees(invite));
        ListView list = (ListView) invite.findViewById(R.id.recepients);
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeBt).performClick();
        assertEquals(Arrays.asList("0835556666", "Eve"), invitees(invite));

        // Clearing first makes sure a non-null value later can come only from this round of
        // invites.
        smsManager().clearLastSentTextMessageParams();
        invite.findViewById(R.id.button1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Invite(s) to 0835556666, Eve?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Invites go out in list order, Eve as her number. For each SMS the loop waits for it,
        // clears it, checks it and reports it sent before waiting for the next one.
        for (String number : new String[] {"0835556666", "0732223333"}) {
            idleUntil("the SMS to " + number, 10000, () -> smsManager().getLastSentTextMessageParams() != null);
            TextSmsParams sms = smsManager().getLastSentTextMessageParams();
            smsManager().clearLastSentTextMessageParams();
            assertEquals(number, sms.getDestinationAddress());
            // Only the ending of the text is checked, so the words before it can change without
            // breaking the test.
            assertTrue(sms.getText().endsWith(" chat: http://bit.ly/1cZ90fq"));
            sms.getSentIntent().send(Activity.RESULT_OK);   // the radio reports it sent
        }
        idleUntil("the confirmation", 10000, () -> "Invite(s) sent!".equals(ShadowToast.getTextOfLatestToast()));

        Dialog again = openInvite(tab);
        pickFromPhonebook(tab, again, "0824445555");
        // The refused pick closes the dialog instead of adding a row, and the reason shows in a
        // separate dialog read through lastDialogMessage.
        assertFalse(again.isShowing());
        assertEquals("Please select an MTN phone number.", lastDialogMessage());
    }

    /**
     * Takes the latest dialog right after the menu click, so no other dialog may open in between.
     */
    private static Dialog openInvite(BuddiesTab tab) {
        shadowOf(tab).clickMenuItem(R.id.inviteFriend);
        return ShadowDialog.getLatestDialog();
    }

    private static void typeAndAdd(Dialog invite, String number) {
        ((EditText) invite.findViewById(R.id.recepientContactET)).setText(number);
        invite.findViewById(R.id.addButton).performClick();
    }

    /**
     * The pick button must start an ACTION_PICK for phone numbers for a result. The test then
     * answers the way a contacts app would, with the URI of the phone row for the given number.
     */
    private static void pickFromPhonebook(BuddiesTab tab, Dialog invite, String number) {
        invite.findViewById(R.id.button2).performClick();
        Intent pick = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        shadowOf(tab).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneContacts.phoneUri(number)));
    }

    /**
     * Reads names through the adapter rather than row views, so rows need not be laid out; every
     * item must be a ContactItem or the cast throws.
     */
    private static List<String> invitees(Dialog invite) {
        ListView list = (ListView) invite.findViewById(R.id.recepients);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ContactItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
