/*
 * Describes the BuddyDM table and the in-memory fields for one row. TABLECREATE_SQL builds the
 * schema from the column-name constants plus ID and ServerID from ClientDM. The int constants give
 * the values stored in blockedFlag and hideLastSeenFlag.
 */
package com.welvador.mycloud.persist.models;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.util.MyZoneApplication;

/**
 * Constructing one reads a string resource through MyZoneApplication.getAppContext() for the
 * StatusMsg default, so that context must already be available.
 */
public class BuddyDM extends ClientDM {

	public static final String TABLE_NAME = "BuddyDM";

	/**
	 * Column names are written as BuddyDM.X because they are declared further down. Being constant
	 * strings, they are inlined, so the SQL gets their values and not null. Every column besides
	 * ID is NOT NULL.
	 */
	public static final String TABLECREATE_SQL = "CREATE TABLE " + BuddyDM.TABLE_NAME
			+ " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SERVERID_NAME + " INTEGER NOT NULL,"
			+ BuddyDM.PHONENUMBER_NAME + " TEXT NOT NULL,"
			+ BuddyDM.NAME + " TEXT NOT NULL,"
			+ BuddyDM.STATUSMSG + " TEXT NOT NULL,"
			+ BuddyDM.SESSIONTYPEFLAG + " INTEGER NOT NULL,"
			+ BuddyDM.LASTSEENSECTIMESTAMP + " INTEGER NOT NULL,"
			+ BuddyDM.BLOCKEDFLAG + " INTEGER NOT NULL,"
			+ BuddyDM.HIDELASTSEENFLAG + " INTEGER NOT NULL"
			+ ");";

	public static final String PHONENUMBER_NAME = "PhoneNumber";
	public static final String NAME = "Name";
	public static final String STATUSMSG = "StatusMsg";
	public static final String SESSIONTYPEFLAG = "SessionTypeFlag";
	public static final String LASTSEENSECTIMESTAMP = "lastSeenSecTimestamp";
	public static final String BLOCKEDFLAG = "blockedFlag";
	public static final String HIDELASTSEENFLAG = "hideLastSeenFlag";

	//Session type flag
	public int SessionTypeFlag = 0;
	//Timestamp of the last online time
	public int lastSeenSecTimestamp = 0;
	//0 - hide last seen, 1 - show last seen, 2 - not read from server
	public int hideLastSeenFlag = HIDELASTSEENFLAG_SHOW;
	//Phone number
	public String PhoneNumber = "";
	//Buddy's Nick name
	public String Name = "";
	//Status msg
	public String StatusMsg = MyZoneApplication.getAppContext().getString(R.string.buddy_default_status) ;
	//0 - buddy not blocked, 1 - buddy blocked
	public int blockedFlag = BUDDY_UNBLOCKED;

	/**
	 * New buddies start with blockedFlag at BUDDY_UNBLOCKED, which is 0.
	 */
	public static final int BUDDY_UNBLOCKED = 0;
	public static final int BUDDY_BLOCKED = 1;

	/**
	 * New buddies start with hideLastSeenFlag at HIDELASTSEENFLAG_SHOW, which is 1.
	 */
	public static final int HIDELASTSEENFLAG_HIDE = 0;
	public static final int HIDELASTSEENFLAG_SHOW = 1;
	//not read from server
	public static final int HIDELASTSEENFLAG_NOT_READ_FROM_SERVER = 2;

}
