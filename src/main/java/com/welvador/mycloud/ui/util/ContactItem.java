/*
 * Holds an immutable pair of a contact's display name and phone number for one row of a list, with
 * getters only.
 */
package com.welvador.mycloud.ui.util;

/**
 * A (name, phone number) row of the invite list. The number is kept exactly as given.
 */
public class ContactItem {
    private final String mName;
    private final String mPhoneNo;

    public ContactItem(String name, String phoneNo) {
        mName = name;
        mPhoneNo = phoneNo;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNo() {
        return mPhoneNo;
    }
}
