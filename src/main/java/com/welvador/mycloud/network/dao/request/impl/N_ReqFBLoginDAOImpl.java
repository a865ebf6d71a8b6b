/*
 * Builds login requests from the base fields plus the password. They are sent over the connection
 * from NetworkManager.getJavaConnection rather than the getCppConnection one used by the
 * buddy-status, match and register DAOs.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqFBLoginDAO;
import com.welvador.mycloud.network.models.request.N_ReqFBLogin;
import com.welvador.mycloud.network.models.request.N_ReqModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_ReqFBLoginDAOImpl extends N_ReqModelDAOImpl implements N_ReqFBLoginDAO {
    public N_ReqFBLoginDAOImpl() {
        super(NetworkManager.getJavaConnection());
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        JSONObject __req = (JSONObject) super.toNet(n_ReqModel);
        N_ReqFBLogin request = (N_ReqFBLogin) n_ReqModel;
        try {
            // The password is placed in the JSON as given; on JSONException it is left out and the
            // failure is only logged.
            __req.put("password", request.Password);
        } catch (JSONException ex) {
            Logger.getLogger(N_ReqFBLoginDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return __req;
    }
}
