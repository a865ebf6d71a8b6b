/*
 * Base data for messages exchanged with the server: an action code, a request ID, the sender's
 * phone number and name, plus the string keys that name these fields and a fixed version pair of 7
 * and 0.
 */
package com.welvador.mycloud.network.models;

public abstract class N_Model {

	public static final int DROID_MAJOR_VERSION_VAL = 7;
	public static final int DROID_MINOR_VERSION_VAL = 0;

	public static final String ACTIONID = "actionid";
	public static final String REQID = "ReqID";
    public static final String PHONENUMBER = "phonenumber";
    public static final String NAME = "name";
	public static final String DROID_MAJOR_VERSION = "DROID_MAJOR_VERSION";
	public static final String DROID_MINOR_VERSION = "DROID_MINOR_VERSION";

	public int actionID = 0;
	/**
	 * Taken from the clock in milliseconds at construction, so two models built in the same
	 * millisecond get the same ID.
	 */
	public long reqID = System.currentTimeMillis();
    public String phoneNumber = "";
    public String name = "";

}
