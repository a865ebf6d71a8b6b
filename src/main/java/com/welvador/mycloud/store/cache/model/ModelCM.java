/*
 * Holds one cached listing together with its listing type and an expiry time. find scans the
 * cached item for the ServerDM whose id matches.
 */
package com.welvador.mycloud.store.cache.model;

import com.welvador.mycloud.server.persist.models.ServerDM;

import java.util.List;

public class ModelCM 
{
	// Constants
	public static final int LISTING_TYPE_STORE_ITEM = 0;
	public static final int LISTING_TYPE_CATEGORY = 1;
	
	// Attributes
	public int serverStopIndex = 0;
	public int listingType = LISTING_TYPE_CATEGORY;
	/**
	 * Expiry is creation time plus 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve hours.
	 */
	public long ExpireDateTimeStamp = System.currentTimeMillis() + (12 * 60 * 60 * 1000);
	public Object cachedItem = null;

	// Constructors
	public ModelCM(int _listingType)
	{

		this.listingType = _listingType;
	}
	
	// Instance Methods
	public ServerDM find(int _serverId)
	{
		// The cast expects cachedItem to be a List of ServerDM; a null item gives no match and
		// find returns null.
		List<ServerDM> __cachedItems = (List<ServerDM>) cachedItem;
		if(__cachedItems != null)
		{
			for(int i = 0; i < __cachedItems.size(); i++)
			{
				ServerDM dm = __cachedItems.get(i);
				if(_serverId == dm.id)
					return dm;
			}
		}
		
		return null;
	}
}
