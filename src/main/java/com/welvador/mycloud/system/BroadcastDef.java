package com.welvador.mycloud.system;

/**
 * 
 * BroadcastDef class that defines the possible system-wide broadcasts intended for intent-filters.
 */
public class BroadcastDef {
	
	/**
	 * Find FB contacts.
	 */
	public static final String ADD_FB_ENTRY =
		"com.welvador.mycloud.system.BroadcastDef.ADD_FB_ENTRY";
	/**
	 * Extra key carried with ADD_FB_ENTRY.
	 */
	public static final String ADD_FB_ENTRY_DATA =
		"com.welvador.mycloud.system.BroadcastDef.ADD_FB_ENTRY_DATA";
	
	/**
	 * Action that MyCloudMatch's receiver listens for; each arrival adds the last batch size to
	 * the saved match count.
	 */
	public static final String MATCH_BROADCAST =
		"com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST";
	public static final String MATCH_BROADCAST_BUDDIES =
		"com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST_BUDDIES";
	/**
	 * Extra key whose value is one of the MATCH_BROADCAST_BUDDIES_TYPE_ ints below.
	 */
	public static final String MATCH_BROADCAST_BUDDIES_TYPE = "com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE";
	public static final String REMOVE_FB_ENTRY =
		"com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY";
	/**
	 * Extra key carried with REMOVE_FB_ENTRY.
	 */
	public static final String REMOVE_FB_ENTRY_NAME =
		"com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY_NAME";
	public static final String PROCESS_ONLINE =
		"com.welvador.mycloud.system.BroadcastDef.PROCESS_ONLINE";
	
	/**
	 * Chat thread events; the flag tells what kind of change happened.
	 */
	public static final String CHAT_THREAD_EVENT =
		"com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT";
	/**
	 * Unprefixed extra key; its value is one of the CHAT_THREAD_EVENT_FLAG_ ints below.
	 */
	public static final String CHAT_THREAD_EVENT_FLAG = "CHAT_THREAD_EVENT_FLAG";
	
	public static final int CHAT_THREAD_EVENT_FLAG_NONE   = 0;
	public static final int CHAT_THREAD_EVENT_FLAG_UPDATE = 1;
	/**
	 * Flag values are not contiguous (0, 1, 5), so compare against these constants rather than by
	 * range.
	 */
	public static final int CHAT_THREAD_EVENT_FLAG_ADD = 5;

	public static final String CHATMSG  ="com.welvador.mycloud.system.BroadcastDef.CHATMSG";
	public static final String CHATMSG_MSGTYPE ="com.welvador.mycloud.system.BroadcastDef.CHATMSG_MSGTYPE";
	public static final String CHATMSG_SOMEID  ="com.welvador.mycloud.system.BroadcastDef.CHATMSG_SOMEID";
	public static final String CHATMSG_THREADDMID  ="com.welvador.mycloud.system.BroadcastDef.CHATMSG_THREADDMID";
	public static final String CHATMSG_SENDERID  ="com.welvador.mycloud.system.BroadcastDef.CHATMSG_SENDERID";
	public static final String CHATMSG_VALUE   ="com.welvador.mycloud.system.BroadcastDef.CHATMSG_VALUE";

	public static final String UPDATEUPLOAD ="com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD";
	/**
	 * The three UPDATEUPLOAD_ keys are extras for the UPDATEUPLOAD action.
	 */
	public static final String UPDATEUPLOAD_TRANSM_MAX="com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_MAX";
	public static final String UPDATEUPLOAD_TRANSM_COUNT ="com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_COUNT";
	public static final String UPDATEUPLOAD_CHATMSGID="com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_CHATMSGID";
    
	/**
	 * MyCloudMatch sends this with FLAG_IN_PROGRESS when it starts collecting contacts and with FLAG_DONE from
	 * matchingDone.
	 */
	public static final String MATCH_INDICATOR_BROADCAST = "com.welvador.mycloud.system.BroadcastDef.MATCH_INDICATOR_BROADCAST";
	public static final String MATCH_INDICATOR_BROADCAST_FLAG = "com.welvador.mycloud.system.BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG";
	
	public static final String KILL_INTENT = "com.welvador.mycloud.system.BroadcastDef.KILL_INTENT";
	
	public static final String THREADDMID = "com.welvador.mycloud.system.BroadcastDef.THREADDMID";
	public static final String CHATREFRESHPROFPIC = "com.welvador.mycloud.system.BroadcastDef.CHATREFRESHPROFPIC";
	public static final String CHATREFRESHPROFPIC_BMP = "com.welvador.mycloud.system.BroadcastDef.CHATREFRESHPROFPIC.CHATREFRESHPROFPIC_BMP";
	public static final String SET_STATUS_MSG_BROADCAST = "com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_BROADCAST";
	public static final String SET_STATUS_MSG_STATUS = "com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_STATUS";
	public static final String SET_STATUS_MSG_PHONENUMBER = "com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_PHONENUMBER";
	
	public static final String SET_PROFILE_PIC_BROADCAST = "com.welvador.mycloud.system.BroadcastDef.SET_PROFILE_PIC_BROADCAST";
	public static final String SET_PROFILE_PIC_PHONENUMBER = "com.welvador.mycloud.system.BroadcastDef.SET_PROFILE_PIC_PHONENUMBER";
	
	/**
	 * These short unprefixed keys share one namespace with every other extra on an intent, so
	 * their names must not collide.
	 */
	public static final String LAST_CHAT = "LAST_CHAT";
	public static final String CHAT_TIMESTAMP = "CHAT_TIMESTAMP";
	public static final String PHONE_NUMBERS = "PHONE_NUMBERS";
	public static final String SESSION_TYPE = "SESSION_TYPE";
	public static final String LOGIN_BROADCAST = "com.welvador.mycloud.system.BroadcastDef.LOGIN_BROADCAST";

	public static final String SET_GROUP_NAME_BROADCAST = "com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_BROADCAST";
	public static final String SET_GROUP_NAME_PHONENUMBERS = "com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_PHONENUMBERS";
	public static final String SET_GROUP_NAME_NAME = "com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_NAME";
	public static final String IS_MINE = "IS_MINE";
	public static final String BUDDY_NAME = "BUDDY_NAME";
	
	/**
	 * Two values of the match indicator flag:
	 * FLAG_IN_PROGRESS 
	 *	 matching process is in progress.
	 * FLAG_DONE 
	 *   matching process is complete (may have found matches or not).
	 */
	public static final int MATCH_INDICATOR_BROADCAST_FLAG_IN_PROGRESS = 0;
	public static final int MATCH_INDICATOR_BROADCAST_FLAG_DONE     = 1;

	/**
	 * Values for the MATCH_BROADCAST_BUDDIES_TYPE extra.
	 */
	public static final int MATCH_BROADCAST_BUDDIES_TYPE_NONE        = 0;
    public static final int MATCH_BROADCAST_BUDDIES_TYPE_MATCHES     = 1;
    public static final int MATCH_BROADCAST_BUDDIES_TYPE_BUDDY       = 2;
	
}
