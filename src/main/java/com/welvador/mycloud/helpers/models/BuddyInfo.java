/*
 * Holds a buddy's phone number and name, along with the key strings for those fields.
 */
package com.welvador.mycloud.helpers.models;

public class BuddyInfo {
    public static final String PHONENUMBER = "phonenumber";
    public static final String NAME = "name";
    public String PhoneNumber = null;
    public String Name = null;
}
