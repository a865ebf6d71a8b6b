/*
 * Turns JSON text into a map of strings and lists, and turns a map back into tagged JSON text.
 * decodeNetworkData parses the NetworkDM's string as one JSON object and hands it to
 * processJSONObj. processJSONObj walks every key and recurses into arrays of objects, so nested
 * records become lists of maps. Errors are reported to ErrorHandler and do not abort the whole
 * decode; the affected entry is kept as text or stored as null or empty.
 */
package com.welvador.mycloud.store.network.dao.impl;

import com.welvador.mycloud.store.network.NetworkConstants;
import com.welvador.mycloud.store.network.dao.JSONMDAO;
import com.welvador.mycloud.store.network.models.NetworkDM;
import com.welvador.mycloud.util.ErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMDAOImpl extends NetworkDMDAOImpl implements JSONMDAO
{
	// constants
	private static final String TAG = "JSONMDAOImpl";

	// Instance Methods
	@Override
	public Map<String, Object> decodeNetworkData(NetworkDM _networkDM)
	{
		// Created before parsing, so a JSONException returns an empty map rather than null.
		Map<String, Object> __netMapData = new HashMap<String, Object>();

		try
		{
			JSONObject __jsonObject = new JSONObject(_networkDM.networkStringData);
			__netMapData = processJSONObj(__jsonObject);
		}
		catch(JSONException e)
		{
			ErrorHandler.handleError(TAG, 1, e);
		}

		return __netMapData;
	}

	@Override
	public NetworkDM encodeNetworkData(Map<String, Object> _networkMapData)
	{
		// Output is the format id in brackets followed by the object; for example, {"id":5}
		// becomes [1]{"id":5}.
		StringBuffer __buffVal = new StringBuffer();
		__buffVal.append("[");
		__buffVal.append(String.valueOf(NetworkConstants.NDAO_ID_JSON));
		__buffVal.append("]");

		JSONObject __jsonObject = new JSONObject(_networkMapData);
		__buffVal.append(__jsonObject.toString());

		NetworkDM __networkDM = new NetworkDM();
		__networkDM.networkStringData = __buffVal.toString();

		return __networkDM;
	}

	private Map<String, Object> processJSONObj(JSONObject _jsonRespObj)
	{
		Map<String, Object> __jsonMap = new HashMap<String, Object>();

		Iterator<String> __jsonStrItr = _jsonRespObj.keys();
		while(__jsonStrItr.hasNext())
		{
			String __key = __jsonStrItr.next();
			String __value = null;
			
			try
			{
				// Every value is read as text; a value that cannot be read becomes the empty
				// string and is stored as such.
				__value = _jsonRespObj.getString(__key);
			}
			catch(JSONException e)
			{
				ErrorHandler.handleError(TAG, 58, e);
				__value = "";
			}

			if((__value.length() > 0) && (__value.charAt(0) == '['))
			{
				JSONArray __jsonArry = null;

				try
				{
					__jsonArry = new JSONArray(__value);
				}
				catch(JSONException e)
				{
					// Text that only begins with "[" and is no array stays text.
					ErrorHandler.handleError(TAG, 72, e);
					__jsonMap.put(__key, __value);
					continue;
				}

				// Reaching here means the array parsed, so the text has at least two characters.
				// "[{" marks a list of objects, while "[]", "[ {" or "[1,2]" take the string-list
				// path.
				if(__value.charAt(1) == '{')
				{
					List<Map<String, Object>> __mapList = new ArrayList<Map<String, Object>>();

					for(int i = 0; i < __jsonArry.length(); i++)
					{
						JSONObject __jsonObj = null;

						try
						{
							Object obj = __jsonArry.get(i);
							// Elements not held as JSONObject are parsed again from their text.
							if(obj instanceof JSONObject)
								__jsonObj = __jsonArry.getJSONObject(i);
							else
								__jsonObj = new JSONObject(obj.toString());
						}
						catch(JSONException e)
						{
							ErrorHandler.handleError(TAG, 90, e);
						}

						Map<String, Object> __jsonMapEntry = processJSONObj(__jsonObj);
						__mapList.add(__jsonMapEntry);
					}

					try
					{
						__jsonMap.put(__key, __mapList);
					}
					catch(Exception e)
					{
						ErrorHandler.handleError(TAG, 98, e);
					}
				}
				else
				{
					List<Object> __mapList = new ArrayList<Object>();

					for(int i = 0; i < __jsonArry.length(); i++)
					{
						String __value2 = null;

						try
						{
							__value2 = __jsonArry.getString(i);
						}
						catch(JSONException e)
						{
							ErrorHandler.handleError(TAG, 108, e);
						}

						// An element that cannot be read as text is added as null, which keeps the
						// list positions.
						__mapList.add(__value2);
					}

					try
					{
						__jsonMap.put(__key, __mapList);
					}
					catch(Exception e)
					{
						ErrorHandler.handleError(TAG, 116, e);
					}
				}
			}
			else
			{
				try
				{
					__jsonMap.put(__key, __value);
				}
				catch(Exception e)
				{
					ErrorHandler.handleError(TAG, 124, e);
				}
			}
		}

		return __jsonMap;
	}
}
