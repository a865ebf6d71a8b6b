/*
 * Integer type codes for the persisted models, with 0 meaning no type.
 */
package com.welvador.mycloud.server.persist;

public class PersistConstants {
	
	public static final int NONE 				= 0;
	public static final int USERDM_TYPE 		= 1;
	public static final int CATEGORYDM_TYPE 	= 2;
	public static final int STOREITEMDM_TYPE 	= 3;
}
