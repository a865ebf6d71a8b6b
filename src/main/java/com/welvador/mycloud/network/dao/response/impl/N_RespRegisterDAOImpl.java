/*
 * Parses a register response by reading registerstatus and createdid on top of the common fields
 * the base class fills into a fresh N_RespRegister.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespRegisterDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.network.models.response.N_RespRegister;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_RespRegisterDAOImpl extends N_RespModelDAOImpl implements
		N_RespRegisterDAO {

	@Override
	public N_RespModel fromNet(Object net) {
		N_RespRegister respRegister = (N_RespRegister) super.fromNet(net);
		JSONObject json = (JSONObject) net;
		try {
			// If registerstatus is missing, createdid is not read either, since both share one
			// try; the model is returned anyway.
			respRegister.registerStatus = json.getInt("registerstatus");
			respRegister.createdID = json.getInt("createdid");
		} catch (JSONException ex) {
			Logger.getLogger(N_RespRegisterDAOImpl.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		return respRegister;
	}

	@Override
	public N_RespModel getInstance() {
		return new N_RespRegister();
	}
}
