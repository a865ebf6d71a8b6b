/*
 * Base class for every request DAO here. Its toNet fills the fields shared by all requests, and
 * subclasses call super.toNet and add their own. Its request method sends the result on the
 * connection given at construction.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.dao.request.N_ReqModelDAO;
import com.welvador.mycloud.network.models.N_Model;
import com.welvador.mycloud.network.models.request.N_ReqModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class N_ReqModelDAOImpl implements N_ReqModelDAO {
    /**
     * Set once by the constructor and used by request, so a null connection makes request throw a
     * NullPointerException.
     */
    protected N_StreamConnection n_StreamConnection = null;

    public N_ReqModelDAOImpl(N_StreamConnection _n_StreamConnection) {
        n_StreamConnection = _n_StreamConnection;
    }

    @Override
    public int request(N_ReqModel n_ReqModel) {
        // Calls the overriding toNet, so the subclass fields are included; the int from
        // sendRequest is returned unchanged.
        JSONObject __jsonObj = (JSONObject) toNet(n_ReqModel);
        return n_StreamConnection.sendRequest(__jsonObj);
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        JSONObject __req = new JSONObject();
        try {
            __req.put("DROID_MAJOR_VERSION", N_Model.DROID_MAJOR_VERSION_VAL);
            __req.put("DROID_MINOR_VERSION", N_Model.DROID_MINOR_VERSION_VAL);
            // ReqID is sent as a string, while the other fields go in as their plain values.
            __req.put("ReqID", String.valueOf(n_ReqModel.reqID));
            __req.put("actionid", n_ReqModel.actionID);
            __req.put("phonenumber", n_ReqModel.phoneNumber);
            __req.put("name", n_ReqModel.name);
            __req.put("hideLastSeenFlag", n_ReqModel.hideLastSeenFlag);

        } catch (JSONException ex) {
            Logger.getLogger(N_ReqModelDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return __req;
    }
}
