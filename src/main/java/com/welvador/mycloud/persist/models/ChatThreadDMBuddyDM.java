package com.welvador.mycloud.persist.models;

/**
 * Chat thread relationship with Buddy model DB
 */
public class ChatThreadDMBuddyDM extends ClientDM {

	/**
	 * Links a chat thread to a buddy, one row per pair. The schema has no UNIQUE constraint, so
	 * the same pair can be stored more than once.
	 */
	public static final String TABLE_NAME = "ChatThreadDMBuddyDM";

	public static final String TABLECREATE_SQL = "CREATE TABLE " + ChatThreadDMBuddyDM.TABLE_NAME
			                        + " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	                                 + SERVERID_NAME + " INTEGER NOT NULL,"
			                                + ChatThreadDMBuddyDM.CHATTHREADDMID + " INTEGER NOT NULL,"
			                       + ChatThreadDMBuddyDM.BUDDYDMID + " INTEGER NOT NULL"
			                       + ");";

	// Chat thread ID
	public static final String CHATTHREADDMID = "ChatThreadDMID";
	// Buddy DM ID
	public static final String BUDDYDMID = "BuddyDMID";

	// Thread ID and Buddy ID
	public int ChatThreadDMID = 0;
	public int BuddyDMID = 0;
}
