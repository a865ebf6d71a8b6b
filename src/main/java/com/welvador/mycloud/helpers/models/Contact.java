/*
 * Holds a contact's server and client ids, name and phone number, plus the key strings naming each
 * field; both ids default to zero.
 */
package com.welvador.mycloud.helpers.models;

public class Contact {
    public static final String SERVERID = "ServerID";
    public static final String CLIENTID = "ClientID";
    public static final String NAME = "name";
    public static final String PHONENUMBER = "phonenumber";
    public int ServerID = 0;
    public int ClientID = 0;
    public String Name = null;
    public String PhoneNumber = null;
}
