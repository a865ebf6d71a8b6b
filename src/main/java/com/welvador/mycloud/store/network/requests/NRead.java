/*
 * Asks for one record by id and type and returns it as a single-entry readRecords list, or null
 * when no response map comes back. The record object comes from PersistManager by the type the
 * response reports, not the type sent. It is filled from the whole response map.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.PersistManager;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NRead extends NRequest
{
	// constants
	final private String TRAILING_URL = "/ReadServlet";
	
	public NRead(int _id, int _type)
	{
		Map<String, Object> __requestData = new HashMap<String, Object>();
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
			int __type = Integer.valueOf((String) __respMap.get("type"));
			
			ServerDM __serverDM = PersistManager.fetchServerDM(__type);
			// The whole top-level response map goes to fromMap, so the record's values are
			// expected at the top level, not nested under a key.
			__serverDM.fromMap(__respMap);
			
			__handleRequestRet = new HandleRequestRet();
			__handleRequestRet.readRecords = new ArrayList<ServerDM>();
			__handleRequestRet.readRecords.add(__serverDM);
				
			Logger.logToConsole(__handleRequestRet.toString());
		}
		
		return __handleRequestRet;
	}
}
