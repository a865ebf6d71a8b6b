/*
 * Holds one store category and converts it to and from a string-keyed map, building on ServerDM's
 * id and timestamp handling by calling super first in copy, fromMap and toMap. The string
 * constants are the map keys, and the FIXEDCATEGORYID_* constants are the values fixedCategoryId
 * can take, with 0 meaning none. getType reports code 2, which toMap records under the inherited
 * "type" key.
 */
package com.welvador.mycloud.server.persist.models;

import com.welvador.mycloud.server.persist.PersistConstants;

import java.util.Map;

public class CategoryDM extends ServerDM {

	public static final String CATEGORYID = "categoryId";
	public static final String FIXEDCATEGORYID = "fixedCategoryId";	

	public static final int FIXEDCATEGORYID_NONE = 0;
	public static final int FIXEDCATEGORYID_TOP_MUSIC_DOWNLOADS = 1;
	public static final int FIXEDCATEGORYID_LATEST_MOVIES = 2;
	public static final int FIXEDCATEGORYID_MOST_RATED_MAGAZINES = 3;
	public static final int FIXEDCATEGORYID_TOP_GAMES_DOWNLOADS = 4;
	public static final int FIXEDCATEGORYID_TOP_RINGTONE_DOWNLOADS = 5;
	
	public static final String CATEGORYNAME = "categoryName";
	public static final String SHORTDESCRIPTION = "shortDescription";
	public static final String THUMBURL = "thumbUrl";

	public int categoryId = 0;

	// One of the FIXEDCATEGORYID_* values
	public int fixedCategoryId = FIXEDCATEGORYID_NONE;

	public String categoryName = "";
	public String shortDescription = "";
	public String thumbUrl = "";
	
	@Override
    public void copy(ServerDM _rhs) {
		super.copy(_rhs);
		CategoryDM __rhs 		= (CategoryDM)_rhs;
		this.categoryId 		= __rhs.categoryId;
		this.fixedCategoryId 	= __rhs.fixedCategoryId;
		this.categoryName 		= __rhs.categoryName;
		this.thumbUrl 			= __rhs.thumbUrl;
		this.shortDescription 	= __rhs.shortDescription;
    }
	
    @Override
    public int getType(){
    	return PersistConstants.CATEGORYDM_TYPE;
    }
    
	@Override
	public void fromMap(Map<String, Object> _initMap){
		super.fromMap(_initMap);
		// Numeric entries must arrive as decimal strings, e.g. "7" gives 7; a missing key throws
		// NumberFormatException and a non-String value throws ClassCastException.
		this.categoryId 		= Integer.valueOf((String)_initMap.get(CATEGORYID));
		this.fixedCategoryId 	= Integer.valueOf((String)_initMap.get(FIXEDCATEGORYID));
		this.categoryName 		= (String)_initMap.get(CATEGORYNAME);
		this.thumbUrl 			= (String)_initMap.get(THUMBURL);
		this.shortDescription 	= (String)_initMap.get(SHORTDESCRIPTION);
	}
	
	@Override
	public Map<String, Object> toMap(){
		// The base map already holds id, createdDateTimeStamp and type; the ints are stored here
		// as Integer values, not strings.
		Map<String, Object> __map = super.toMap();
		__map.put(CATEGORYID, this.categoryId);
		__map.put(FIXEDCATEGORYID, this.fixedCategoryId);
		__map.put(CATEGORYNAME, this.categoryName);
		__map.put(THUMBURL, this.thumbUrl);
		__map.put(SHORTDESCRIPTION, this.shortDescription);
        return __map;
    }
}
