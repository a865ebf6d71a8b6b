/*
 * Handles a presence change for an FB friend. handleResponse builds a BuddyDM from the sender's
 * name and number and takes any existing entry for that number out of the shared online-FB map,
 * broadcasting REMOVE_FB_ENTRY when one was there. Only for available or away changes is the buddy
 * re-added through addFBFriend. addFBFriend attaches a profile picture, puts the buddy back in the
 * map under the same phone-number key and broadcasts ADD_FB_ENTRY with a one-element JSON array.
 * An unavailable change therefore just removes the entry.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_RespFBFriend extends N_RespModel {

    public static final int PRESENCE_AVAIL = 1;
    public static final int PRESENCE_AWAY = 2;

	public static final String THREADID = "threadid";
	public static final String AVAILABLEFLAG = "availableflag";
	public static final String PRESENCESTATUSCHANGE = "presencestatuschange";

	/**
	 * These are the values read from presenceStatusChange; the PRESENCE_ constants above are not
	 * read in this file.
	 */
	public static final int PRESENCECHANGE_UNAVAIL = 1;
	public static final int PRESENCECHANGE_AVAIL = 2;
	public static final int PRESENCECHANGE_AWAY = 3;

	public String threadID = " ";
	public int availableFlag = 0;
	public int presenceStatusChange = 0; // 1, 2, 3

	public N_RespFBFriend() {
	}

	@Override
	public void handleResponse() {
        BuddyDM buddyDM = new BuddyDM();
        buddyDM.Name = name;
        buddyDM.PhoneNumber = phoneNumber;
        buddyDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_FB;
        // Seconds since the epoch, truncated to an int; for example 3500 ms becomes 3.
        buddyDM.lastSeenSecTimestamp = (int) (System.currentTimeMillis() / 1000);

        // When an entry existed, the old Buddy object is kept, so the BuddyDM built above is used
        // only for a first-time entry.
        Buddy buddy = ChatCacheManager.getOnlineFBBuddiesMap().remove(buddyDM.PhoneNumber);
        if (buddy == null) {
            buddy = new Buddy(buddyDM);
        } else {
            Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY");
            intent.putExtra("com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY_NAME", name);
            MyZoneApplication.getAppContext().sendBroadcast(intent);
        }

        // PRESENCECHANGE_UNAVAIL (1), or any value other than 2 or 3, adds nothing back, so the
        // buddy stays out of the map.
        if (presenceStatusChange == PRESENCECHANGE_AWAY
                || presenceStatusChange == PRESENCECHANGE_AVAIL) {
            addFBFriend(buddy);
        }
	}

    private static Bitmap defaultFBProfilePic = null;

    static {
        // Decoded once, when the class loads, so the application context must already be available
        // by then.
        defaultFBProfilePic = BitmapFactory.decodeResource(MyZoneApplication.getAppContext()
                .getResources(), R.drawable.buddy_profile_default);
    }

    private void addFBFriend(Buddy buddy) {
        // The picture is fetched by phone number, and the shared default is used when the fetch
        // returns null.
        buddy.profilePic = NTServices.fetchBitmap(buddy.mBuddyDM.PhoneNumber);
        if (buddy.profilePic == null) {
            buddy.profilePic = defaultFBProfilePic;
        }

        // This uses the same key that handleResponse removes by, so each number has at most one
        // entry.
        ChatCacheManager.getOnlineFBBuddiesMap().put(buddy.mBuddyDM.PhoneNumber, buddy);

        JSONObject jsonObj = new JSONObject();
        try {
            // ClientID is always 0 here, whereas the match responses send the id of the row they
            // created.
            jsonObj.put("ClientID", 0);
            jsonObj.put(NAME, buddy.mBuddyDM.Name);
            jsonObj.put(PHONENUMBER, buddy.mBuddyDM.PhoneNumber);
        } catch (JSONException e) {
            // On failure the error is reported, and the partly filled object is still broadcast.
            AppGeneral.handleException(getClass().getName(), 854, e);
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObj);

        Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.ADD_FB_ENTRY");
        intent.putExtra("com.welvador.mycloud.system.BroadcastDef.ADD_FB_ENTRY_DATA", jsonArray.toString());
        MyZoneApplication.getAppContext().sendBroadcast(intent);
    }

}
