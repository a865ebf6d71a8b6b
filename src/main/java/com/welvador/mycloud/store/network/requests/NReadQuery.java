/*
 * Sends a text query for one page of records of a type, with sort field, direction, start index
 * and record count. The query is URL-encoded as UTF-8 before it joins the request map, and the
 * other values go in as given. The reply is handled as in the other paged reads: the start index
 * and cache flags are parsed from text. Each "records" entry becomes a ServerDM chosen by its own
 * type and filled by fromMap, in response order.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.PersistManager;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.util.ErrorHandler;
import com.welvador.mycloud.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NReadQuery extends NRequest
{
	// constants
	final private String TRAILING_URL = "/ReadQueryServlet";

	private final String READ_QUERY_VAL = "readQueryVal";
	private final String SORT_FIELD = "sortField";
	private final String SORT_DIRECTION = "sortDirection";
	private final String START_INDEX = "startIndex";
	private final String RECORD_COUNT = "recordCount";

	public NReadQuery(String _queryVal, String _sortField, int _sortDirection,
			int _startIndex, int _recordCount, int _type)
	{
		Map<String, Object> __requestData = new HashMap<String, Object>();
		__requestData.put("type", _type);
		try
		{
			// Encoding turns spaces into '+' and escapes reserved characters; for example, "red
			// car&co" becomes "red+car%26co". If the encoding were refused, the query key would be
			// left out of the request entirely.
			__requestData.put(READ_QUERY_VAL, URLEncoder.encode(_queryVal, "UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			ErrorHandler.handleError(NReadQuery.class.getName(), 1, e);
		}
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
			// These values arrive as numeric text; for example, "20" for the server start index
			// becomes 20.
			__handleRequestRet.serverStartIndex = Integer.valueOf((String) __respMap.get("serverStartIndex"));
			__handleRequestRet.wasCacheInitialized = Integer.valueOf((String) __respMap.get("wasCacheInitialized"));
			__handleRequestRet.wasCacheUpdated = Integer.valueOf((String) __respMap.get("wasCacheUpdated"));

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
