/*
 * Defines the ChatThreadDM table and one row's fields. Besides ID and ServerID from ClientDM it
 * adds SessionTypeFlag and groupName, and every column besides ID is NOT NULL.
 */
package com.welvador.mycloud.persist.models;

/**
 * Chat Thread model DB
 */
public class ChatThreadDM extends ClientDM {

	public static final String TABLE_NAME = "ChatThreadDM";

	/**
	 * groupName defaults to an empty string, so leaving it unset still satisfies the NOT NULL
	 * column.
	 */
	public static final String TABLECREATE_SQL = "CREATE TABLE " + ChatThreadDM.TABLE_NAME
			                        + " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	                                 + SERVERID_NAME + " INTEGER NOT NULL,"
			                                + ChatThreadDM.SESSIONTYPEFLAG + " INTEGER NOT NULL,"
			                       + ChatThreadDM.GROUPNAME + " TEXT NOT NULL"
			                       + ");";

	// Session type flag
	public static final String SESSIONTYPEFLAG = "SessionTypeFlag";
	// Gorup name
	public static final String GROUPNAME = "groupName";

	// Session type flag
	public int SessionTypeFlag = 0;
	// Gorup name
	public String groupName = "";
}
