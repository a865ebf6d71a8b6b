/*
 * Match request: it sets the MYCLOUDMATCH action code and carries ContactList, which is null until
 * the caller supplies the contacts.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.helpers.models.Contact;
import com.welvador.mycloud.network.NetworkConstants;

import java.util.List;

public class N_ReqMyCloudMatch extends N_ReqModel {

	public static final String CONTACTLIST = "contactlist";

	public List<Contact> ContactList = null;

	public N_ReqMyCloudMatch() {
		actionID = NetworkConstants.MYCLOUDMATCH;
	}

}
