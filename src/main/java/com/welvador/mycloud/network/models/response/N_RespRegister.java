/*
 * Completes registration: on an OK or record-exists status it stores a user row with the phone
 * number and the server's created id, and then, whatever the status, it runs the post-login setup
 * and broadcasts LOGIN_BROADCAST.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;

import com.welvador.mycloud.network.NetworkConstants;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.system.BootBroadcastReceiver;
import com.welvador.mycloud.util.MyZoneApplication;

public class N_RespRegister extends N_RespModel {

	public static final String REGISTERSTATUS = "registerstatus";
	public static final String CREATEDID = "createdid";

	public int registerStatus = 0; // 0, 1
	public int createdID = 0;

	public N_RespRegister() {
	}

	@Override
	public void handleResponse() {
		// Both accepted statuses store the same row built from phoneNumber and createdID; any
		// other status stores nothing.
		if (registerStatus == NetworkConstants.REGISTER_OK) {
			UserDM userDM = new UserDM();
			userDM.PhoneNumber = phoneNumber;
			userDM.serverId = createdID;
			UserDMDAO userDMDAO = new UserDMDAOImpl(
					DatabaseManager.getSQLDBase());
			userDMDAO.create(userDM);
		} else if (registerStatus == NetworkConstants.REGISTER_REC_EXISTS) {
			UserDM userDM = new UserDM();
			userDM.PhoneNumber = phoneNumber;
			userDM.serverId = createdID;
			UserDMDAO userDMDAO = new UserDMDAOImpl(
					DatabaseManager.getSQLDBase());
			userDMDAO.create(userDM);
		}

		// This runs for every status, including rejected ones, and always before the login
		// broadcast.
		BootBroadcastReceiver.setupAfterLogin();

		// Notify listeners that login has completed
		Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.LOGIN_BROADCAST");
		MyZoneApplication.getAppContext().sendBroadcast(intent);

	}

}
