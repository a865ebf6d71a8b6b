/*
 * Shows each on/off preference of the stored UserDM as a check box and writes the UserDM back to
 * the database on every change, re-reading it from DatabaseManager each time. The Facebook box
 * works differently: ticking it without a token saves a new random id and opens the sign-in page
 * in the browser, the token is fetched elsewhere on return, and onResume sets the box from whether
 * a token is stored. Unticking it clears the token and id and stops FacebookManager. Two buttons
 * open the profile and community screens.
 */
package com.welvador.mycloud.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.fb.FacebookManager;
import com.welvador.mycloud.network.NetworkConstants;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.UIConstants;
import com.welvador.mycloud.util.GlobalVars;

/**
 * The user's preferences (the on/off flags of UserDM), each saved as soon as it is changed, the
 * Facebook channel link-up, and links to the profile and community screens.
 */
public class SettingsScreen extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox mShowBuddies, mShowFBFriends, mVibrateAlert, mSoundAlert, mActivateSMS, mShowLastSeen;
    private CheckBox mFacebookChannel;
    private Button mProfileButton, mCommunityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        UserDM user = DatabaseManager.getUserDM();
        // Each box is ticked before its listener is attached, so filling in the screen saves
        // nothing.
        mShowBuddies = initFlag(R.id.showBuddiesCheckBox, user.ShowBuddies);
        mShowFBFriends = initFlag(R.id.showFBFriendsCheckBox, user.ShowFBFriends);
        mVibrateAlert = initFlag(R.id.vibrateAlertCheckBox, user.VibrateAlert);
        mSoundAlert = initFlag(R.id.soundAlertCheckBox, user.SoundAlert);
        mActivateSMS = initFlag(R.id.activateSMSCheckBox, user.ActivateSMS);
        // hideLastSeenFlag: 1 shows the last-seen time, 0 hides it.
        mShowLastSeen = initFlag(R.id.showLastSeenCheckBox, user.hideLastSeenFlag);

        // Its state and listener are set in onResume, after any state restore, so that restoring
        // a ticked box does not start a second link-up.
        mFacebookChannel = (CheckBox) findViewById(R.id.facebookChannelCheckBox);

        mProfileButton = (Button) findViewById(R.id.profileButton);
        mCommunityButton = (Button) findViewById(R.id.communityButton);
        mProfileButton.setOnClickListener(this);
        mCommunityButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // BaseActivity fetches the Facebook token when a link-up is pending, and ticks the box
        // once it has one.
        super.onResume();

        // The listener is detached while the box is set from the stored token, so this change made
        // by code cannot start a link-up or clear the token.
        mFacebookChannel.setOnCheckedChangeListener(null);
        mFacebookChannel.setChecked(DatabaseManager.getUserDM().FBToken.length() > 0);
        mFacebookChannel.setOnCheckedChangeListener(this);
    }

    /** The progress dialog FBFetchTokenTask shows while it fetches the token. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == UIConstants.PROGRESS_DIALOG_ID) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(UIConstants.progress_dialog_title);
            dialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close it while the token fetch runs.
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        UserDM user = DatabaseManager.getUserDM();
        // Check boxes map onto the stored 0/1 flags: ticked is 1, unticked is 0.
        int flag = isChecked ? 1 : 0;

        if (button == mShowBuddies) {
            user.ShowBuddies = flag;
        } else if (button == mShowFBFriends) {
            user.ShowFBFriends = flag;
        } else if (button == mVibrateAlert) {
            user.VibrateAlert = flag;
        } else if (button == mSoundAlert) {
            user.SoundAlert = flag;
        } else if (button == mActivateSMS) {
            user.ActivateSMS = flag;
        } else if (button == mShowLastSeen) {
            user.hideLastSeenFlag = flag;
        } else if (button == mFacebookChannel) {
            if (isChecked) {
                if (user.FBToken.length() > 0) {
                    // Ticked by FBFetchTokenTask after it stored the token: nothing to do.
                    return;
                }
                // Start the link-up: the browser signs in to Facebook under a fresh id, and
                // BaseActivity.onResume fetches the token for that id on return.
                String xid = GlobalVars.generateRandomString(16);
                user.FBxid = xid;
                // Saved before leaving for the browser, so the id is already in the database when
                // the token is fetched for it on return.
                saveUser(user);
                // The id is appended to the URL as it is, which works because it holds only
                // letters and digits.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkConstants.WAPOAUTHSERVLETURL + xid)));
                // Returns without the save below; the box stays ticked until onResume sets it from
                // the stored token.
                return;
            }
            // Unticking drops the link: token and id are emptied and FacebookManager is stopped
            // before the save below.
            user.FBToken = "";
            user.FBxid = "";
            FacebookManager.getInstance().stop();
        }
        saveUser(user);
    }

    public void onClick(View v) {
        if (v == mProfileButton) {
            startActivity(new Intent(this, ProfileScreen.class));
        } else if (v == mCommunityButton) {
            startActivity(new Intent(this, CommunityScreen.class));
        }
    }

    /** Shows a 0/1 flag on its check box (1 = ticked) and listens for changes. */
    private CheckBox initFlag(int checkBoxId, int flag) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        checkBox.setChecked(flag == 1);
        checkBox.setOnCheckedChangeListener(this);
        return checkBox;
    }

    private void saveUser(UserDM user) {
        // A new DAO over the shared database handle is made for each save.
        UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
        userDMDAO.update(user);
    }
}
