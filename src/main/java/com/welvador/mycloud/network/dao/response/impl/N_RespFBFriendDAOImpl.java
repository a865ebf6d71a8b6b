/*
 * Parses a friend response: the base class reads the shared fields into a fresh N_RespFBFriend
 * from getInstance, and this class adds a thread id and two integer flags.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespFBFriendDAO;
import com.welvador.mycloud.network.models.response.N_RespFBFriend;
import com.welvador.mycloud.network.models.response.N_RespModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_RespFBFriendDAOImpl extends N_RespModelDAOImpl implements
		N_RespFBFriendDAO {

	@Override
	public N_RespModel fromNet(Object net) {
		N_RespFBFriend respFBFriend = (N_RespFBFriend) super.fromNet(net);
		JSONObject json = (JSONObject) net;
		try {
			// One try covers all three keys, so the first missing or mistyped key leaves itself
			// and the keys after it unset. The model is returned regardless.
			respFBFriend.threadID = json.getString("threadid");
			respFBFriend.availableFlag = json.getInt("availableflag");
			respFBFriend.presenceStatusChange = json
					.getInt("presencestatuschange");
		} catch (JSONException ex) {
			Logger.getLogger(N_RespFBFriendDAOImpl.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		return respFBFriend;
	}

	@Override
	public N_RespModel getInstance() {
		return new N_RespFBFriend();
	}
}
