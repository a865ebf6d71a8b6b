/*
 * Holds one user's phone number, fbToken, fbXId and push registration id, and converts them to and
 * from a string-keyed map on top of ServerDM's id, creation time and type code 1. Each method here
 * calls super first.
 */
package com.welvador.mycloud.server.persist.models;

import com.welvador.mycloud.server.persist.PersistConstants;

import java.util.Map;

public class UserDM extends ServerDM {

	/**
	 * Not final, so reassigning it changes the key that both fromMap and toMap use for the phone
	 * number.
	 */
	public static String PHONE_NUMBER = "phoneNumber";
	public static final String FBTOKEN = "fbToken";
	public static final String FBXID = "fbXId";
	
	/**
	 * All four strings default to null and stay null when their key is missing from the map.
	 */
	public String phoneNumber;
	public String fbToken;
	public String fbXId;
	public static final String PUSH_REGISTRATION_ID = "pushRegistrationID";
	public String pushRegistrationID;
	
	@Override
    public void copy(ServerDM _rhs) {
		super.copy(_rhs);
		UserDM __rhs 		= (UserDM)_rhs;
		this.phoneNumber 	= __rhs.phoneNumber;
		this.fbToken 		= __rhs.fbToken;
		this.fbXId 			= __rhs.fbXId;
		this.pushRegistrationID 		= __rhs.pushRegistrationID;
    }
	
    @Override
    public int getType(){
    	return PersistConstants.USERDM_TYPE;
    }
    
	@Override
	public void fromMap(Map<String, Object> _initMap){
		super.fromMap(_initMap);
		this.phoneNumber 		= (String)_initMap.get(PHONE_NUMBER);
		this.fbToken 			= (String)_initMap.get(FBTOKEN);
		this.fbXId 				= (String)_initMap.get(FBXID);
		this.pushRegistrationID	= (String)_initMap.get(PUSH_REGISTRATION_ID);
	}
	
	@Override
	public Map<String, Object> toMap(){
		Map<String, Object> __map = super.toMap();
		__map.put(PHONE_NUMBER, this.phoneNumber);
		__map.put(FBTOKEN, this.fbToken);
		__map.put(FBXID, this.fbXId);
		__map.put(PUSH_REGISTRATION_ID, this.pushRegistrationID);
        return __map;
    }
}
