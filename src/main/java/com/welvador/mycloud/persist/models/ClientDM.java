package com.welvador.mycloud.persist.models;

/**
 * Storable local database entity class
 *
 * @description Any client-side persistent model should derive this class
 */
public abstract class ClientDM {
	public static final String ID_NAME = "ID";
	public static final String SERVERID_NAME = "ServerID";

	/**
	 * Stays 0 until a DAO create stores the row and copies back its AUTOINCREMENT id, which starts
	 * at 1.
	 */
	public int id = 0;
	public int serverId = 0;
}
