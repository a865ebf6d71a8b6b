/*
 * Sends a ServerDM, converted by toMap, to the update servlet and reads back the record id in the
 * reply.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.Logger;

import java.util.Map;

public class NUpdate extends NRequest {
	
	private final String TRAILING_URL = "/UpdateServlet";

	public NUpdate(ServerDM _serverDM) {
		Map<String, Object> _requestData = _serverDM.toMap();
		init(_requestData);
	}
	
	
	/*****************************************************************************************
	 ------------------------------ Logic methods --------------------------------------------
	 *****************************************************************************************/
	@Override
	protected String getTrailingURL() {
		return TRAILING_URL;
	}
	
	@Override	
	public HandleRequestRet handleRequest() {
		Map<String, Object> respMap = super.doRequest();
		HandleRequestRet handleRequestRet;
		// A null map means the request failed or the reply was empty.
		if (respMap == null) {
			handleRequestRet = null;
		} else {
			handleRequestRet = new HandleRequestRet();
			// The reply must hold "id" as a numeric String: a missing or non-numeric value throws
			// from Integer.valueOf, and a non-String value throws ClassCastException.
			handleRequestRet.recordID = Integer.valueOf((String) respMap.get("id"));
			Logger.logToConsole(handleRequestRet.toString());
		}
		return handleRequestRet;
	}
	
}
