/*
 * Requests one page of records of a type, sorted by a field and direction, starting at an index,
 * for a given count. The reply carries the server's start index, two cache flags and a "records"
 * list. Each entry's own type picks a ServerDM from PersistManager, fromMap fills it, and the
 * records keep the response order. A null response map gives a null result.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.PersistManager;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NReadAll extends NRequest
{
	// constants
	final private String TRAILING_URL = "/ReadAllServlet";

	private final String SORT_FIELD = "sortField";
	private final String SORT_DIRECTION = "sortDirection";
	private final String START_INDEX = "startIndex";
	private final String RECORD_COUNT = "recordCount";

	public NReadAll(String _sortField, int _sortDirection, int _startIndex, int _recordCount, int _type)
	{
		Map<String, Object> __requestData = new HashMap<String, Object>();
		__requestData.put("type", _type);
		__requestData.put(SORT_FIELD, _sortField);
		__requestData.put(SORT_DIRECTION, _sortDirection);
		__requestData.put(START_INDEX, _startIndex);
		__requestData.put(RECORD_COUNT, _recordCount);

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
			// Each of these three values must arrive as numeric text; a missing one throws
			// NumberFormatException before any record is read.
			__handleRequestRet.serverStartIndex = Integer.valueOf((String) __respMap.get("serverStartIndex"));
			__handleRequestRet.wasCacheInitialized = Integer.valueOf((String) __respMap.get("wasCacheInitialized"));
			__handleRequestRet.wasCacheUpdated = Integer.valueOf((String) __respMap.get("wasCacheUpdated"));

			// The cast expects a list of maps, one per record. An empty list gives an empty
			// readRecords; an absent key leaves the list null, and size() then throws a
			// NullPointerException.
			List<Map<String, Object>> __mapList = (List<Map<String, Object>>) __respMap.get("records");
			__handleRequestRet.readRecords = new ArrayList<ServerDM>();
			
			for(int i = 0; i < __mapList.size(); i++)
			{
				Map<String, Object> __mapListIndex = __mapList.get(i);
				
				int __type = Integer.valueOf((String) __mapListIndex.get("type"));
				
				ServerDM __serverDM = PersistManager.fetchServerDM(__type);
				__serverDM.fromMap(__mapListIndex);
				
				__handleRequestRet.readRecords.add(__serverDM);
			}
				
			Logger.logToConsole(__handleRequestRet.toString());
		}
		
		return __handleRequestRet;
	}
}
