/*
 * Request for one buddy's status: the constructor sets the BUDDYSTATUS action code, and
 * buddyPhoneNumber stays null until the caller fills it.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.NetworkConstants;

public class N_ReqBuddyStatus extends N_ReqModel {

    public static final String BUDDYPHONENUMBER = "buddyPhoneNumber";
    public String buddyPhoneNumber = null;

    public N_ReqBuddyStatus() {
        actionID = NetworkConstants.BUDDYSTATUS;
    }

}
