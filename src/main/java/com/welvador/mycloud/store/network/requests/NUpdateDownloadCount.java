/*
 * Sends a record id to the download-count servlet and turns the reply into a ServerDM, obtained
 * from PersistManager.fetchServerDM for the reply's "type" value, then filled from the reply. That
 * record is returned as the single entry of readRecords.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.PersistManager;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NUpdateDownloadCount extends NRequest {
	
	private final String TRAILING_URL = "/UpdateDownloadCountServlet";

	public NUpdateDownloadCount(int _id) {
		Map<String, Object> requestData = new HashMap<String, Object>();
		// Stored as an Integer, so the JSON encoder receives a number here, unlike the map that
		// NUpdate builds with toMap.
		requestData.put("id", _id);
		init(requestData);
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
		if (respMap == null) {
			handleRequestRet = null;
		} else {
			// "type" must be a numeric String; fromMap then reads the same whole reply map, so the
			// type and the record fields come from one response.
			int type = Integer.valueOf((String) respMap.get("type"));
			ServerDM serverDM = PersistManager.fetchServerDM(type);
			serverDM.fromMap(respMap);
			handleRequestRet = new HandleRequestRet();
			// A fresh one-element list is built on every call.
			handleRequestRet.readRecords = new ArrayList<ServerDM>();
			handleRequestRet.readRecords.add(serverDM);
			Logger.logToConsole(handleRequestRet.toString());
		}
		return handleRequestRet;
	}
	
}
