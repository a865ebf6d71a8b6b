/*
 * Base for server replies: each subclass implements handleResponse to apply its decoded fields to
 * local state, and the base adds timeout and receiver fields to those inherited from N_Model.
 */
package com.welvador.mycloud.network.models.response;

import com.welvador.mycloud.network.models.N_Model;

public abstract class N_RespModel extends N_Model {

	public static final String ISTIMEOUT = "istimeout";
	public static final String RECEIVERPHONENUMBER = "receiverphonenumber";

	public long offlineTimeout = 0;
	public int isTimeout = 0;
	public String receiverPhoneNumber = "";

	public abstract void handleResponse();

}
