package com.welvador.mycloud.network.models.request;

public class N_ReqRegister extends N_ReqModel {

	/**
	 * Registration adds no fields beyond the base models, only action ID 1.
	 */
	public N_ReqRegister() {
		actionID = 1;
	}

}
