/*
 * Builds a chat message response from a JSON object, adding message fields on top of the common
 * fields the base class reads. Required keys sit in the outer try, and optional ones each get
 * their own inner try. A missing optional key is logged and skipped, while a missing required key
 * ends parsing early.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespChatMsgDAO;
import com.welvador.mycloud.network.models.response.N_RespChatMsg;
import com.welvador.mycloud.network.models.response.N_RespModel;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_RespChatMsgDAOImpl extends N_RespModelDAOImpl implements
		N_RespChatMsgDAO {

	@Override
	public N_RespModel fromNet(Object net) {
		N_RespChatMsg respChatMsg = (N_RespChatMsg) super.fromNet(net);
		JSONObject json = (JSONObject) net;
		try {

			// chatmsg, isfbchat, someid and msgtype are required: a failure here jumps to the
			// outer catch and skips every later field, including both lists.
			respChatMsg.chatMsg = json.getString("chatmsg");
			respChatMsg.isFBChat = json.getInt("isfbchat");
			respChatMsg.someID = json.getInt("someid");
			respChatMsg.msgType = json.getInt("msgtype");
			try {
				respChatMsg.hideLastSeenFlag = json.getInt("hideLastSeenFlag");
			} catch (JSONException ex) {
				Logger.getLogger(N_RespChatMsgDAOImpl.class.getName()).log(
						Level.SEVERE, null, ex);
			}

			try {
				respChatMsg.statusMsg = json.getString("StatusMsg");
				// trim only runs when getString succeeded, since a missing key throws before
				// reaching it.
				respChatMsg.statusMsg = respChatMsg.statusMsg.trim();
			} catch (JSONException ex) {
				Logger.getLogger(N_RespChatMsgDAOImpl.class.getName()).log(
						Level.SEVERE, null, ex);
			}

			try {
				respChatMsg.groupName = json.getString("groupName");
				respChatMsg.groupName = respChatMsg.groupName.trim();
			} catch (JSONException ex) {
				Logger.getLogger(N_RespChatMsgDAOImpl.class.getName()).log(
						Level.SEVERE, null, ex);
			}

			// The list is created before BuddyPhones is read, so a missing key leaves it empty
			// rather than null, while chatMembers is then never assigned.
			respChatMsg.buddyPhones = new ArrayList<String>();
			JSONArray jsonArray = json.getJSONArray("BuddyPhones");
			for (int i = 0; i < jsonArray.length(); ++i) {
				String buddyPhone = jsonArray.getString(i);
				respChatMsg.buddyPhones.add(buddyPhone);
			}

			try {
				// If reading fails partway, the fallback replaces the partly filled list. Both
				// fields then share one list object, so changing one changes the other.
				respChatMsg.chatMembers = new ArrayList<String>();
				JSONArray jsonArray1 = json.getJSONArray("chatMembers");
				for (int i = 0; i < jsonArray1.length(); ++i) {
					String buddyPhone = jsonArray1.getString(i);
					respChatMsg.chatMembers.add(buddyPhone);
				}
			} catch (JSONException ex) {
				Logger.getLogger(N_RespChatMsgDAOImpl.class.getName()).log(
						Level.SEVERE, null, ex);
				// Without a readable member list, use the buddy phones instead
				respChatMsg.chatMembers = respChatMsg.buddyPhones;
			}

		} catch (JSONException ex) {
			Logger.getLogger(N_RespChatMsgDAOImpl.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return respChatMsg;
	}

	@Override
	public N_RespModel getInstance() {
		return new N_RespChatMsg();
	}
}
