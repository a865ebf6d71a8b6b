/*
 * Sends a record id and type as a delete request. It returns the id echoed in the response, or
 * null when doRequest gives no response map.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class NDelete extends NRequest
{
	// constants
	final private String TRAILING_URL = "/DeleteServlet";
	
	public NDelete(int _id, int _type)
	{
		Map<String, Object> __requestData = new HashMap<String, Object>();
		// Both values go in as boxed Integers under the keys "id" and "type".
		__requestData.put("id", _id);
		__requestData.put("type", _type);


		init(__requestData);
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
		if(__respMap == null)
		{
			__handleRequestRet = null;
		}
		else
		{
			__handleRequestRet = new HandleRequestRet();
			// The echoed id is parsed from text, so "7" yields 7, and a missing id throws
			// NumberFormatException.
			__handleRequestRet.recordID = Integer.valueOf((String) __respMap.get("id"));
			
			Logger.logToConsole(__handleRequestRet.toString());
		}
		
		return __handleRequestRet;
	}
	
}
