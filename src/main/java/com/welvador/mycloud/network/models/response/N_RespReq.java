/*
 * Acknowledgement reply for a request that was sent; it is built with the connection that sent the
 * request so it can clear that request's pending entry.
 */
package com.welvador.mycloud.network.models.response;

import com.welvador.mycloud.network.components.N_StreamConnection;

public class N_RespReq extends N_RespModel {

	private N_StreamConnection n_StreamConnection = null;

	public N_RespReq(N_StreamConnection stream) {
		n_StreamConnection = stream;
	}

	@Override
	public void handleResponse() {
		// The entry removed is the one keyed by this reply's reqID, so that value must equal the
		// ID of the request being acknowledged.
		n_StreamConnection.removeFromOfflineMsgMap(reqID);
	}

}
