/*
 * Holds the parsing step every response parser shares. It gets the concrete model from the
 * subclass's getInstance, casts the input to JSONObject, and fills six common header fields.
 * Subclasses call this first, then cast the result to their own type.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespModelDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.network.models.response.N_RespRegister;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class N_RespModelDAOImpl implements N_RespModelDAO {

	@Override
	public N_RespModel fromNet(Object net) {
		N_RespModel model = getInstance();
		JSONObject json = (JSONObject) net;
		try {
			// ReqID arrives as a string and is parsed to a long; a non-numeric value throws
			// NumberFormatException, which this catch does not handle.
			model.reqID = Long.valueOf(json.getString("ReqID"));
			model.actionID = json.getInt("actionid");
			model.phoneNumber = json.getString("phonenumber");
			model.name = json.getString("name");
			model.isTimeout = json.getInt("istimeout");
			model.receiverPhoneNumber = json.getString("receiverphonenumber");
		} catch (JSONException ex) {
			Logger.getLogger(N_RespRegister.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return model;
	}

}
