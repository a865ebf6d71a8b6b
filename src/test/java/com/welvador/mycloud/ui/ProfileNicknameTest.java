/*
 * Sets the nickname twice, once with the save button and once through the menu's dialog. It checks
 * the result in the stored user, in the label and after a restart. The menu path works through
 * ShadowAlertDialog, whose latest dialog is the one the menu item just opened. Idling the main
 * looper after the positive click runs the work the dialog posted before the label is read.
 */
package com.welvador.mycloud.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileNicknameTest {

    @Test
    public void aNicknameSavedByButtonOrFromTheMenuIsStored() throws Exception {
        BuddiesTab buddies = openTab(registerThroughApp(newMTNNumber()), "mybuddies", BuddiesTab.class);
        openSettings(buddies).findViewById(R.id.profileButton).performClick();
        ProfileScreen profile = open(ProfileScreen.class);

        EditText label = (EditText) profile.findViewById(R.id.nickNameLabel);
        label.setText("Sunny");
        profile.findViewById(R.id.saveNickName).performClick();
        // The save button writes to the stored user at once, so this check needs no wait.
        assertEquals("Sunny", DatabaseManager.getUserDM().Nickname);

        shadowOf(profile).clickMenuItem(R.id.editNickname);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView().findViewById(R.id.newNickname)).setText("Sunshine");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Sunshine", label.getText().toString());

        // After restartProcess, a new ProfileScreen fills the label from storage, which shows that
        // the dialog path also saved the nickname.
        restartProcess();
        ProfileScreen again = Robolectric.buildActivity(ProfileScreen.class).setup().get();
        assertEquals("Sunshine", ((EditText) again.findViewById(R.id.nickNameLabel)).getText().toString());
    }
}
