/*
 * Chat message request: the constructor sets the CHATMSG action code, and the public fields hold
 * the message text, a status text, a group name and the buddy and member phone lists, all null
 * until filled.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.NetworkConstants;

public class N_ReqChatMsg extends N_ReqModel {

	public static final String MSGTYPE = "msgtype";
	public static final String ISFBCHAT = "isfbchat";
	public static final String SOMEID = "someid";
	public static final String STATUSMSG = "StatusMsg";
	public static final String GROUPNAME = "groupName";
	public static final String CHATMSG = "chatmsg";
	public static final String BUDDYPHONES = "BuddyPhones";
	public static final String CHAT_MEMBERS = "chatMembers";

	/**
	 * The constants 0 to 3 below name the values of mMsgType.
	 */
	public static final int NORMAL_MSG = 0;
	public static final int FILE_MSG = 1;
	public static final int MY_PROFILE_PIC_CHANGE_MSG = 2;
	public static final int STATUS_CHANGE_MSG = 3;

	/**
	 * New messages default to NORMAL_MSG (0) unless the caller changes the type.
	 */
	public int mMsgType = NORMAL_MSG;
	public int isFBChat = 0;
	public int someID = 0;
	public String StatusMsg = null;
	public String groupName = null;
	public String ChatMsg = null;
	public String[] BuddyPhones = null;
	public String[] chatMembers = null;

	public N_ReqChatMsg() {
		actionID = NetworkConstants.CHATMSG;
	}

}
