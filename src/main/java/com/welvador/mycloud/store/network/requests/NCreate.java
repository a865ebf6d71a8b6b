/*
 * Builds a create request from the record's own map and, when a response arrives, returns the new
 * record id it reports.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.Logger;

import java.util.Map;

public class NCreate extends NRequest
{
	// constants
	final private String TRAILING_URL = "/CreateServlet";
	
	public NCreate(ServerDM _serverDM)
	{
		Map<String, Object> _requestData = _serverDM.toMap();
		
		init(_requestData);
	}

	@Override
	protected String getTrailingURL()
	{
		return TRAILING_URL;
	}

	@Override
	public HandleRequestRet handleRequest()
	{
		Map<String, Object> __respMap = doRequest();
		HandleRequestRet __handleRequestRet = null;
		// A null response map yields a null result, so callers check for it.
		if(__respMap == null)
		{
			__handleRequestRet = null;
		}
		else
		{
			__handleRequestRet = new HandleRequestRet();
			// The id arrives as text, so "42" becomes 42; a missing or non-numeric id throws
			// NumberFormatException.
			__handleRequestRet.recordID = Integer.valueOf((String) __respMap.get("id"));
			
			Logger.logToConsole(__handleRequestRet.toString());
		}
		
		return __handleRequestRet;
	}
	
}
