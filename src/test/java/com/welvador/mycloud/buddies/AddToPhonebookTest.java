/*
 * Checks that a buddy listed under a bare number can be saved to the phonebook. The long-press
 * option must start a contact insert carrying the number. Once a contact named Carol exists and
 * the editor's result comes back, both the Buddies list and the stored buddy must take that name.
 */
package com.welvador.mycloud.buddies;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;

import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.ui.BuddiesTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.BuddiesSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J14: a buddy known only by number is saved to the phonebook and takes the saved name. */
@RunWith(RobolectricTestRunner.class)
public class AddToPhonebookTest {

    @Test
    public void addToPhonebookOpensTheContactEditorAndTheSavedNameRenamesTheBuddy() throws Exception {
        ChatPeer carol = ChatPeer.registered();
        // A contact with no name shows its number, so the buddy first appears under carol.phone.
        PhoneContacts.add(null, carol.phone);
        BuddiesTab tab = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);
        assertEquals(Arrays.asList(carol.phone), shownNames(tab));
        longPress(buddyList(tab), shownNames(tab).indexOf(carol.phone), "Add to Phonebook");
        Intent editor = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
        assertEquals(carol.phone, editor.getStringExtra("phone"));
        // The contact is added before the result is delivered, so the returned contact URI
        // resolves to the new name.
        long saved = PhoneContacts.add("Carol", carol.phone);
        // The result data points at the saved contact's id, as the contact editor hands it back.
        shadowOf(tab).receiveResult(editor, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, saved)));
        assertEquals(Arrays.asList("Carol"), shownNames(tab));
        // Reads the buddy table directly, to check that the rename was stored and not only drawn.
        BuddyDM buddy = (BuddyDM) new BuddyDMDAOImpl(DatabaseManager.getSQLDBase()).readField("PhoneNumber", carol.phone).get(0);
        assertEquals("Carol", buddy.Name);
    }
}
