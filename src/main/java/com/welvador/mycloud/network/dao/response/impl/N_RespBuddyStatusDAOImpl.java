/*
 * Turns a JSON object into a buddy status response. The base class fills the common header fields
 * into the N_RespBuddyStatus that getInstance returns, which makes the cast back safe, and this
 * class then reads four more keys.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespBuddyStatusDAO;
import com.welvador.mycloud.network.models.response.N_RespBuddyStatus;
import com.welvador.mycloud.network.models.response.N_RespModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_RespBuddyStatusDAOImpl extends N_RespModelDAOImpl implements
		N_RespBuddyStatusDAO {

	@Override
	public N_RespModel fromNet(Object net) {
		N_RespBuddyStatus respBuddyStatus = (N_RespBuddyStatus) super
				.fromNet(net);
		JSONObject json = (JSONObject) net;
		try {
			// Each getInt or getString throws JSONException when its key is missing or mistyped.
			// The catch stops at the first failure, so later fields keep their defaults while the
			// partly filled model is still returned.
			respBuddyStatus.lastSeenSecTimestamp = json.getInt("lastSeenSecTimestamp");
			respBuddyStatus.hideLastSeenFlag = json.getInt("hideLastSeenFlag");
			respBuddyStatus.isOnline = json.getInt("isOnline");
			respBuddyStatus.buddyPhoneNumber = json.getString("buddyPhoneNumber");
		} catch (JSONException ex) {
			Logger.getLogger(N_RespBuddyStatusDAOImpl.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		return respBuddyStatus;
	}

	@Override
	public N_RespModel getInstance() {
		return new N_RespBuddyStatus();
	}
}
