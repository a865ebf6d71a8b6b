/*
 * Base for the persisted models: it holds the server id and a creation time in whole seconds, and
 * defines the map form that each subclass extends by calling super in copy, fromMap and toMap.
 * toMap also records the subclass's getType() code under "type".
 */
package com.welvador.mycloud.server.persist.models;

import java.util.HashMap;
import java.util.Map;

public abstract class ServerDM {
	
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String CREATED_DATE_TIME_STAMP = "createdDateTimeStamp";
	
	//This is the ID in the server db for this entity
	public int id;
	
	/**
	 * Truncates milliseconds to whole seconds, e.g. 5999 ms gives 5.
	 */
	public int createdDateTimeStamp = (int)(System.currentTimeMillis()/1000);
	
	public abstract int getType();
	
	public void copy(ServerDM _rhs){
		id = _rhs.id;
		createdDateTimeStamp = _rhs.createdDateTimeStamp;
    }
	
	public void fromMap(Map<String, Object> _initMap){
		this.id 							= Integer.valueOf((String)_initMap.get(ID));
		this.createdDateTimeStamp 			= Integer.valueOf((String)_initMap.get(CREATED_DATE_TIME_STAMP));
	}
	
	public Map<String, Object> toMap(){
        Map<String, Object> __map = new HashMap<>();
        __map.put(ID, this.id);
        __map.put(CREATED_DATE_TIME_STAMP, this.createdDateTimeStamp);
        __map.put(TYPE, getType());
        return __map;
    }
}
