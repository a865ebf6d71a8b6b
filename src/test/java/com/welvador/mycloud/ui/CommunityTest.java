/*
 * Tests the community list reached from the chat tab's settings. The list is sorted by name,
 * filtered by a search that ignores case, and not duplicated when the screen is left and resumed.
 * The options menu's nickname dialog saves the nickname to the stored user. Each list check polls
 * until the filter has applied.
 */
package com.welvador.mycloud.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.util.CommunityData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Test
    public void communitiesAreListedByNameSearchedAndKeptOnceAndTheMenuSetsTheNickname() throws Exception {
        ChatTab chats = openTab(registerThroughApp(newMTNNumber()), "chats", ChatTab.class);
        // The community button in settings starts CommunityScreen, which open then builds.
        openSettings(chats).findViewById(R.id.communityButton).performClick();
        CommunityScreen community = open(CommunityScreen.class);
        ListView list = (ListView) community.findViewById(R.id.community_list);
        // "Aliens do exist" coming first shows the three communities are sorted by name.
        assertEquals("Aliens do exist", ((CommunityData) list.getItemAtPosition(0)).name);
        assertEquals(3, list.getCount());

        EditText search = (EditText) community.findViewById(R.id.searchb2);
        // Upper-case "RICH" matches "The rich also cry", so the search ignores case.
        search.setText("RICH");
        idleUntil("the search", 5000, () -> list.getCount() == 1);
        assertEquals("The rich also cry", ((CommunityData) list.getItemAtPosition(0)).name);
        search.setText("");
        idleUntil("the whole list", 5000, () -> list.getCount() == 3);

        awayAndBack();
        // Still three after leaving and returning, so resuming reloads the list without adding
        // duplicates.
        assertEquals(3, list.getCount());

        shadowOf(community).clickMenuItem(R.id.nickName);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView().findViewById(R.id.newNickname)).setText("Stargazer");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's save run before the user is read back from the database.
        shadowOf(getMainLooper()).idle();
        assertEquals("Stargazer", DatabaseManager.getUserDM().Nickname);
    }
}
