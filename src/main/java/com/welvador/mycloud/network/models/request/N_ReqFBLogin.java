/*
 * FB login request: it sets the FBLOGIN action code and carries Password, which is null until set.
 */
package com.welvador.mycloud.network.models.request;

import com.welvador.mycloud.network.NetworkConstants;

public class N_ReqFBLogin extends N_ReqModel {

	public static final String PASSWORD = "password";

	public String Password = null;

	public N_ReqFBLogin() {
		actionID = NetworkConstants.FBLOGIN;
	}
}
