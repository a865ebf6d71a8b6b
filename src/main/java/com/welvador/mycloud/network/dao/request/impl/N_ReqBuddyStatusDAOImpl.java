/*
 * Builds buddy-status requests from the shared base fields of N_ReqModelDAOImpl plus the buddy's
 * phone number. They are sent over the connection NetworkManager.getCppConnection returns when the
 * DAO is constructed.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqBuddyStatusDAO;
import com.welvador.mycloud.network.models.request.N_ReqBuddyStatus;
import com.welvador.mycloud.network.models.request.N_ReqModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_ReqBuddyStatusDAOImpl extends N_ReqModelDAOImpl implements N_ReqBuddyStatusDAO {
    public N_ReqBuddyStatusDAOImpl() {
        super(NetworkManager.getCppConnection());
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        JSONObject __req = (JSONObject) super.toNet(n_ReqModel);
        N_ReqBuddyStatus request = (N_ReqBuddyStatus) n_ReqModel;
        try {
            // If this put fails, the error is only logged and the request goes out without
            // buddyPhoneNumber.
            __req.put("buddyPhoneNumber", request.buddyPhoneNumber);
        } catch (JSONException ex) {
            Logger.getLogger(N_ReqBuddyStatusDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return __req;
    }
}
