package com.welvador.mycloud.persist.db;

/**
 * All constants for work with Database
 */
public class DatabaseConstants {

	// Return codes
	/** There are no record in DB */
	public static final int RC_NO_RECORD = 1;
	/** Operation successfully completed */
	public static final int RC_OK = 0;
}
