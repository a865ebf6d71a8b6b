/*
 * Keeps one process-wide in-memory cache of ModelCM entries keyed by strings, plus a separate
 * Bitmap cache. buildCacheKey turns an entry type and two ids into a key, and both the cachePut
 * and cacheGet overloads use it, so a put and a get with the same arguments meet at the same
 * entry. Expiry is enforced only in cacheGet.
 */
package com.welvador.mycloud.store.cache;

import android.graphics.Bitmap;

import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.store.cache.model.ModelCM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

	private static CacheManager cacheManager = null;

	private Map<String, ModelCM> uiCacheMap = null;
	private Map<String, Bitmap> imgCacheMap = null;

	/**
	 * Lazily creates the one instance; synchronized so concurrent first calls still share it.
	 */
	public static synchronized CacheManager getInstance() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	public static String LISTINGS = "listings";
	public static String SEARCH_ITEMS = "search_items";

	private CacheManager() {
		uiCacheMap = new HashMap<String, ModelCM>();
		imgCacheMap = new HashMap<String, Bitmap>();
	}

	/**
	 * Returns the HashMap's live values view, so later puts and removes show through it; expired
	 * entries are not filtered here.
	 */
	public Collection<ModelCM> cacheGetAll() {
		return uiCacheMap.values();
	}

	/**
	 * Asks every cached ModelCM to find the server id and collects each non-null hit, so one id
	 * can yield several results or an empty list; expiry is not checked.
	 */
	public List<ServerDM> lookUp(int __serverId) {
		List<ServerDM> result = new ArrayList<ServerDM>();

		Collection<ModelCM> __modelCMs = cacheGetAll();
		for (ModelCM __modelCM : __modelCMs) {

			ServerDM __serverDM = __modelCM.find(__serverId);
			if (__serverDM != null) {
				result.add(__serverDM);
			}
		}

		return result;
	}

	public String buildCacheKey(String _cacheEntryType, int _categoryID, int _fixedCatID) {
		// The ids are joined by "_" so that no two pairs give the same key, e.g. ("listings", 5, 0)
		// gives "listings5_0".
		return _cacheEntryType+String.valueOf(_categoryID) + "_" + String.valueOf(_fixedCatID);
	}

	/**
	 * Images have no expiry and this class never removes them.
	 */
	public void cacheImgPut(String key, Bitmap bitmap) {
		imgCacheMap.put(key, bitmap);
	}
	
	public Bitmap cacheImgGet(String key) {
		return imgCacheMap.get(key);
	}
	
	public void cachePut(String _key, ModelCM _value) {
		uiCacheMap.put(_key, _value);
	}

	public void cachePut(String _tableName, int _categoryID, int _fixedCatID, ModelCM _value) {
		uiCacheMap.put(buildCacheKey(_tableName, _categoryID, _fixedCatID), _value);
	}

	// Expired entries are dropped and reported as missing
	public ModelCM cacheGet(String _key) {
		ModelCM __modelCM = uiCacheMap.get(_key);
		// Expiry is compared with currentTimeMillis, so ExpireDateTimeStamp is read as epoch
		// milliseconds; removing the entry means a later lookUp no longer sees it.
		if(__modelCM != null && System.currentTimeMillis() > __modelCM.ExpireDateTimeStamp) {
			cacheRemove(_key);
			__modelCM = null;
		}
		return __modelCM;
	}

	public ModelCM cacheGet(String _tableName, int _categoryID, int _fixedCatID) {
		ModelCM __modelCM = uiCacheMap.get(buildCacheKey(_tableName, _categoryID, _fixedCatID));
		if(__modelCM != null && System.currentTimeMillis() > __modelCM.ExpireDateTimeStamp) {
			cacheRemove(buildCacheKey(_tableName, _categoryID, _fixedCatID));
			__modelCM = null;
		}
		return __modelCM;
	}
	
	public ModelCM cacheRemove(String _key) {
		return uiCacheMap.remove(_key);
	}
}
