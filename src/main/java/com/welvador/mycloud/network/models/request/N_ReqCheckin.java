/*
 * Check-in request, which only sets the CHECKIN action code.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.NetworkConstants;

public class N_ReqCheckin extends N_ReqModel {

	public N_ReqCheckin() {
		actionID = NetworkConstants.CHECKIN;
	}

}
