/*
 * Holds one store item, with its price, rating, download count, item type, category id, text
 * fields, links and five rating counts, and converts it to and from a string-keyed map. It extends
 * ServerDM and calls super first in copy, fromMap and toMap, so the id, creation time and type
 * code 3 travel with the item fields. Each field has a key constant, and adding a field means
 * updating the constant, copy, fromMap and toMap together.
 */
package com.welvador.mycloud.server.persist.models;

import com.welvador.mycloud.server.persist.PersistConstants;

import java.util.Map;

public class StoreItemDM extends ServerDM {

	public static final String PRICE = "price";
	public static final String RATING = "rating";
	public static final String DOWNLOADCOUNT = "downloadCount";
	public static final String ITEMTYPE = "itemType";
	/**
	 * Same key string as CategoryDM.CATEGORYID, so both models write their category id under
	 * "categoryId".
	 */
	public static final String CATEGORYID = "categoryId";
	public static final String LONGDESCRIPTION = "longDescription";
	public static final String SHORTDESCRIPTION = "shortDescription";
	public static final String AUTHOR = "author";
	public static final String TITLE = "title";
	public static final String ITEMURL = "itemURL";
	public static final String ITEMURL1 = "itemURL1";
	public static final String THUMBIMAGEURL = "thumbImageURL";
	
	public static final String ITEM_LINK = "itemLink";

	/**
	 * Five separate counters; nothing in this class derives rating from them or keeps them in step
	 * with it.
	 */
	public static final String RATING1COUNT = "rating1Count";
	public static final String RATING2COUNT = "rating2Count";
	public static final String RATING3COUNT = "rating3Count";
	public static final String RATING4COUNT = "rating4Count";
	public static final String RATING5COUNT = "rating5Count";

	/**
	 * The values itemType can take, with 0 meaning none.
	 */
	public static final int ITEMTYPE_NONE = 0;
	public static final int ITEMTYPE_MUSIC = 1;
	public static final int ITEMTYPE_MOVIE = 2;
	public static final int ITEMTYPE_MAGAZINE = 3;
	public static final int ITEMTYPE_GAME = 4;
	public static final int ITEMTYPE_RINGTONE = 5;
	
	public int price = 0;
	public int rating = 0;
	public int downloadCount = 0;
	public int itemType = ITEMTYPE_NONE;
	public int categoryId = 0;
	
	public String longDescription = "";
	public String shortDescription = "";
	public String author = "";
	public String title = "";
	public String itemURL = "";
	public String itemURL1 = "";
	/**
	 * Unlike the other strings this starts as null, so toMap stores a null value under its key
	 * until it is set.
	 */
	public String thumbImageURL = null;
	public String itemLink = "";
	public int rating1Count = 0;
	public int rating2Count = 0;
	public int rating3Count = 0;
	public int rating4Count = 0;
	public int rating5Count = 0;
	
	
	/**
	 * Throws ClassCastException if _rhs is not a StoreItemDM; string fields are shared by
	 * reference rather than duplicated.
	 */
	@Override
    public void copy(ServerDM _rhs) {
		super.copy(_rhs);
		StoreItemDM __rhs 	= (StoreItemDM)_rhs;
		this.price 			= __rhs.price;
		this.rating 		= __rhs.rating;
		this.downloadCount 	= __rhs.downloadCount;
		this.itemType 		= __rhs.itemType;
		this.categoryId 	= __rhs.categoryId;
		
		this.longDescription = __rhs.longDescription;
		this.shortDescription = __rhs.shortDescription;
		this.author 		= __rhs.author;
		this.title 			= __rhs.title;
		this.itemURL 		= __rhs.itemURL;
		this.itemURL1 		= __rhs.itemURL1;
		this.itemLink 		= __rhs.itemLink;
		this.thumbImageURL 	= __rhs.thumbImageURL;
		this.rating1Count 	= __rhs.rating1Count;
		this.rating2Count 	= __rhs.rating2Count;
		this.rating3Count 	= __rhs.rating3Count;
		this.rating4Count 	= __rhs.rating4Count;
		this.rating5Count 	= __rhs.rating5Count;
    }
	
    @Override
    public int getType(){
    	return PersistConstants.STOREITEMDM_TYPE;
    }
    
	@Override
	public void fromMap(Map<String, Object> _initMap){
		super.fromMap(_initMap);
		// Each numeric entry must be a decimal string, e.g. "250" gives 250; a missing key makes
		// Integer.valueOf throw NumberFormatException and a non-String value throws
		// ClassCastException, leaving the object partly filled.
		this.price 			= Integer.valueOf((String)_initMap.get(PRICE));
		this.rating 		= Integer.valueOf((String)_initMap.get(RATING));
		this.downloadCount 	= Integer.valueOf((String)_initMap.get(DOWNLOADCOUNT));
		this.itemType 		= Integer.valueOf((String)_initMap.get(ITEMTYPE));
		this.categoryId 	= Integer.valueOf((String)_initMap.get(CATEGORYID));
		
		// String entries are taken as found, so a missing key sets the field to null rather than
		// keeping its default.
		this.longDescription 	= (String)_initMap.get(LONGDESCRIPTION);
		this.shortDescription 	= (String)_initMap.get(SHORTDESCRIPTION);
		this.author 			= (String)_initMap.get(AUTHOR);
		this.title 				= (String)_initMap.get(TITLE);
		this.itemURL 			= (String)_initMap.get(ITEMURL);
		this.itemURL1 			= (String)_initMap.get(ITEMURL1);
		this.itemLink 			= (String)_initMap.get(ITEM_LINK);
		this.thumbImageURL 		= (String)_initMap.get(THUMBIMAGEURL);
		// The five rating counts follow the same decimal-string rule as the numeric fields above.
		this.rating1Count 		= Integer.valueOf((String)_initMap.get(RATING1COUNT));
		this.rating2Count 		= Integer.valueOf((String)_initMap.get(RATING2COUNT));
		this.rating3Count 		= Integer.valueOf((String)_initMap.get(RATING3COUNT));
		this.rating4Count 		= Integer.valueOf((String)_initMap.get(RATING4COUNT));
		this.rating5Count 		= Integer.valueOf((String)_initMap.get(RATING5COUNT));
	}
	
	@Override
	public Map<String, Object> toMap(){
		// Starts from the base map with id, createdDateTimeStamp and type; numbers are put as
		// Integer values, not strings.
		Map<String, Object> __map = super.toMap();
		__map.put(PRICE, this.price);
		__map.put(RATING, this.rating);
		__map.put(DOWNLOADCOUNT, this.downloadCount);
		__map.put(ITEMTYPE, this.itemType);
		__map.put(CATEGORYID, this.categoryId);
		
		__map.put(LONGDESCRIPTION, this.longDescription);
		__map.put(SHORTDESCRIPTION, this.shortDescription);
		__map.put(AUTHOR, this.author);
		__map.put(TITLE, this.title);
		__map.put(ITEMURL, this.itemURL);
		__map.put(ITEMURL1, this.itemURL1);
		__map.put(ITEM_LINK, this.itemLink);
		__map.put(THUMBIMAGEURL, this.thumbImageURL);
		__map.put(RATING1COUNT, this.rating1Count);
		__map.put(RATING2COUNT, this.rating2Count);
		__map.put(RATING3COUNT, this.rating3Count);
		__map.put(RATING4COUNT, this.rating4Count);
		__map.put(RATING5COUNT, this.rating5Count);
        return __map;
    }
}
