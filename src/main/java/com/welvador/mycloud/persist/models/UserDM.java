package com.welvador.mycloud.persist.models;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.util.MyZoneApplication;

/**
 * DB model for current user
 */
public class UserDM extends ClientDM {
	
	public static final String TABLE_NAME = "UserDM";
	
	/**
	 * Column order here need not match the DAO, since ContentValues and the cursor look columns up
	 * by name. Every column is NOT NULL, so all String fields must be non-null when written.
	 */
	public static final String TABLECREATE_SQL = "CREATE TABLE " + UserDM.TABLE_NAME
								  + " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	                                           + SERVERID_NAME + " INTEGER NOT NULL,"
					                   + UserDM.STATUSMSG + " TEXT NOT NULL,"
				                           + UserDM.NICKNAME + " TEXT NOT NULL,"
					                   + UserDM.PHONENUMBER_NAME + " TEXT NOT NULL,"
					                   + UserDM.FBTOKEN + " TEXT NOT NULL, "
							   + UserDM.FBXID + " TEXT NOT NULL,"
							   + UserDM.PUSH_REGISTRATION_ID + " TEXT NOT NULL,"
							   + UserDM.PUSH_REGISTRATION_APP_VERSION + " INTEGER NOT NULL,"
							   + UserDM.ISBUDDYMATCHCOMPLETE + " INTEGER NOT NULL,"
			                                   + UserDM.BUDDYMATCHRECORDCOUNT + " INTEGER NOT NULL,"
			                                   + UserDM.SHOWBUDDIES + " INTEGER NOT NULL,"
			                                   + UserDM.SHOWFBFRIENDS + " INTEGER NOT NULL,"
								   + UserDM.STORE_USER_ID + " INTEGER NOT NULL,"
			                                   + UserDM.VIBRATEALERT + " INTEGER NOT NULL,"
							           + UserDM.SOUNDALERT + " INTEGER NOT NULL,"
							           + UserDM.ACTIVATESMS + " INTEGER NOT NULL,"
			                                   + UserDM.HIDELASTSEENFLAG + " INTEGER NOT NULL"
		                                 + ");";
	
	/**
	 * These names are both the schema's column names and the DAO's cursor lookup keys. Renaming
	 * one changes the table and breaks rows already stored under the old name.
	 */
	public static final String STATUSMSG = "StatusMsg";
	public static final String PHONENUMBER_NAME = "PhoneNumber";
	public static final String FBTOKEN = "FBToken";
	public static final String FBXID = "FBxid";
	public static final String PUSH_REGISTRATION_ID = "pushRegistrationID";
	public static final String PUSH_REGISTRATION_APP_VERSION = "pushRegistrationAppVersion";
	public static final String STORE_USER_ID = "storeUserId";
	public static final String NICKNAME = "Nickname";
	//0 - False, 1 - True
	public static final String ISBUDDYMATCHCOMPLETE = "IsBuddyMatchComplete";
	//Count of records on Server
	public static final String BUDDYMATCHRECORDCOUNT = "BuddyMatchRecordCount";
	//1 - Show Buddy, 0 - Not-show Buddy
	public static final String SHOWBUDDIES = "ShowBuddies";
	//1 - Show FBFriends, 0 - Not-show FBFriends
	public static final String SHOWFBFRIENDS = "ShowFBFriends";
	//1 - vibrate alert on, 0 - vibrate alert off
	public static final String VIBRATEALERT = "VibrateAlert";
	//1 - sound alert on, 0 - sound alert off
	public static final String SOUNDALERT = "SoundAlert";
	//1 - ActivateSMS on, 0 - Activate SMS  off
	public static final String ACTIVATESMS = "ActivateSMS";
	//0 - hide last seen, 1 - show last seen
	public static final String HIDELASTSEENFLAG = "hideLastSeenFlag";

	/**
	 * Read from string resources on every construction, including once per row in readAll, so the
	 * application context must already exist. The int flags below default to 1, which turns those
	 * features on for a new user.
	 */
	public String StatusMsg = MyZoneApplication.getAppContext().getString(R.string.buddy_default_status);
	//Phone number
	public String PhoneNumber = "";
	//FB Session token, if available
	public String FBToken = "";
	//FB x_uid, if available
	public String FBxid = "";
	//User's Nick name
	public String Nickname = "";
	//0 - User has not completed phonebook match, 1 - User has completed phonebook match
	public int IsBuddyMatchComplete = 0;
	//Count of records on Server as of match successful
	public int BuddyMatchRecordCount = 0;
	//1 - Show Buddy, 0 - Not-show Buddy
	public int ShowBuddies = 1;
	//1 - Show FBFriends, 0 - Not-show FBFriends
	public int ShowFBFriends = 1;
	//1 - vibrate alert on, 0 - vibrate alert off
	public int VibrateAlert = 1;
	//1 - sound alert on, 0 - sound alert off
	public int SoundAlert = 1;
	//1 - activate SMS on, 0 - activate SMS off
	public int ActivateSMS = 1;
	//0 - hide last seen, 1 - show last seen
	public int hideLastSeenFlag = 1;

	//Push registration id
	public String pushRegistrationID = "";
	//Push registration app version
	public int pushRegistrationAppVersion = 0;

	//Store user id
	public int storeUserId = 0;

}
