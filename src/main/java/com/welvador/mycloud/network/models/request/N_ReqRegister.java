/*
 * Register request, which only sets the REGISTER action code.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.NetworkConstants;

public class N_ReqRegister extends N_ReqModel {

	public N_ReqRegister() {
		actionID = NetworkConstants.REGISTER;
	}

}
