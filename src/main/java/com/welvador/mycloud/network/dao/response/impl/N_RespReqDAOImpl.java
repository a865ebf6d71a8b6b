/*
 * Builds request responses from the common fields only, and differs from the base class just in
 * handing its stored stream connection to each new N_RespReq.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.dao.response.N_RespReqDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.network.models.response.N_RespReq;

public class N_RespReqDAOImpl extends N_RespModelDAOImpl implements
		N_RespReqDAO {

	/**
	 * Passed unchanged into every model that getInstance creates.
	 */
	private N_StreamConnection n_StreamConnection = null;

	public N_RespReqDAOImpl(N_StreamConnection streamConnection) {
		n_StreamConnection = streamConnection;
	}

	@Override
	public N_RespModel fromNet(Object net) {
		return super.fromNet(net);
	}

	@Override
	public N_RespModel getInstance() {
		return new N_RespReq(n_StreamConnection);
	}

}
