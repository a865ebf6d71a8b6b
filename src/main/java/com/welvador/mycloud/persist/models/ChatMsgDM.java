package com.welvador.mycloud.persist.models;

/**
 * Chat Msg DB model
 */
public class ChatMsgDM extends ClientDM {
	
        public static final String TABLE_NAME = "ChatMsgDM";
	
	/**
	 * The TEXT column is NOT NULL, so ChatMsg must not be null when written. Every flag column is
	 * NOT NULL as well, which the 0 defaults satisfy.
	 */
	public static final String TABLECREATE_SQL = "CREATE TABLE " + ChatMsgDM.TABLE_NAME
			                          + " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	                                           + SERVERID_NAME + " INTEGER NOT NULL,"
					                   + ChatMsgDM.CHATTHREADDMID + " INTEGER NOT NULL,"
			                                   + ChatMsgDM.MSGFLAG + " INTEGER NOT NULL,"
			                                   + ChatMsgDM.BUDDYDMID + " INTEGER NOT NULL,"
			                                   + ChatMsgDM.CREATEDDATETIMESTAMP + " INTEGER NOT NULL,"
			                                   + ChatMsgDM.CHATMSG + " TEXT NOT NULL, "
							   + ChatMsgDM.DELIVERYFLAG + " INTEGER NOT NULL,"
							   + ChatMsgDM.TRANSMISSION_FLAG + " INTEGER NOT NULL,"
							   + ChatMsgDM.ISREAD + " INTEGER NOT NULL,"
							   + ChatMsgDM.ISCURRENT + " INTEGER NOT NULL"
		                                 + ");";
	
	// identifier of the corresponding chat thread
	public static final String CHATTHREADDMID = "ChatThreadDMID";
	//Indicates if this is an ad, notification or id different msg type (0 - regular text msg, 1 - AD..)
	public static final String MSGFLAG = "MsgFlag";
	// Buddy who sent this msg
	public static final String BUDDYDMID = "BuddyDMID";
	// Msg send datetime
	public static final String CREATEDDATETIMESTAMP = "CreatedDateTimeStamp";
	// Actual msg
	public static final String CHATMSG = "ChatMsg";
	//Value to identify if Msg is delivered to server successfully
	public static final String DELIVERYFLAG = "DeliveryFlag";
	//Value to identify if Msg is transmitted (broadcasted by server) successfully. 0 = no, 1 = yes.
	public static final String TRANSMISSION_FLAG = "transmissionFlag";
	//Value to identify if Msg is read by user or not
	public static final String ISREAD = "isRead";
	//Value to identify if Msg is user's current input
	public static final String ISCURRENT = "isCurrent";

	// Thread ID, Buddy ID and msg type
	public int ChatThreadDMID = 0;
	/**
	 * BuddyDMID and ChatThreadDMID hold local ids of other tables. The schema declares no foreign
	 * keys, so nothing checks that those rows exist.
	 */
	public int BuddyDMID = 0;
	/**
	 * MsgFlag holds one of the MSG_FLAG_ or MSG_FILE_ values below. 0 is a plain text message.
	 */
	public int MsgFlag = MSG_FLAG_NONE;
	//Value to identify if Msg is delivered to server successfully
	public int DeliveryFlag = DELIVERY_FLAG_OFF;
	//Value to identify if Msg is transmitted (broadcasted by server) successfully
	public int transmissionFlag = TRANSMISSION_FLAG_OFF;
	//Value to identify if Msg is read by user or not
	public int isRead = 0;
	//Value to identify if Msg is user's current input
	public int isCurrent = 0;
	
	/**
	 * File send and receive share the MsgFlag field with ads and notifications, so one message
	 * holds only one of these kinds.
	 */
	public static final int MSG_FLAG_NONE = 0;
	public static final int MSG_FLAG_AD = 1;
	public static final int MSG_FLAG_NOTIFY = 2;
	public static final int MSG_FILE_SEND = 3;
	public static final int MSG_FILE_RECV = 4;
	
	/**
	 * Values for DeliveryFlag and transmissionFlag. Both start at OFF.
	 */
	public static final int DELIVERY_FLAG_OFF = 0;
	public static final int DELIVERY_FLAG_ON = 1;
	public static final int TRANSMISSION_FLAG_OFF = 0;
	public static final int TRANSMISSION_FLAG_ON = 1;
	
	/**
	 * Seconds, not milliseconds, taken when the object is built. Integer division drops the
	 * remainder: 1500 ms gives 1.
	 */
	public long CreatedDateTimeStamp = System.currentTimeMillis()/1000;
	public String ChatMsg = ""; //msg body
}
