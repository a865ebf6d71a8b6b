/*
 * Base for outgoing requests, which gives every request a hideLastSeenFlag taken from the stored
 * user record when one is loaded.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.models.N_Model;
import com.welvador.mycloud.persist.db.DatabaseManager;

public abstract class N_ReqModel extends N_Model {

	public static final String HIDELASTSEENFLAG = "hideLastSeenFlag";

	public int hideLastSeenFlag = 0;

	public N_ReqModel() {
		if (DatabaseManager.getUserDM() != null) {
			hideLastSeenFlag = DatabaseManager.getUserDM().hideLastSeenFlag;
		} else {
			// With no user record loaded, the flag falls back to 1.
			hideLastSeenFlag = 1;
		}
	}

}
