/*
 * Parses a match buddy response: after the base class fills the common fields into a fresh
 * N_RespMyCloudMatchBuddy, it reads the single integer MatcherServerID.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.network.dao.response.N_RespMyCloudMatchBuddyDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.network.models.response.N_RespMyCloudMatchBuddy;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_RespMyCloudMatchBuddyDAOImpl extends N_RespModelDAOImpl implements N_RespMyCloudMatchBuddyDAO {

    @Override
    public N_RespModel fromNet(Object net) {
        N_RespMyCloudMatchBuddy respMyCloudMatchBuddy = (N_RespMyCloudMatchBuddy) super.fromNet(net);
        JSONObject object = (JSONObject) net;

        try {
            // A missing or non-integer MatcherServerID is logged and the field keeps its default,
            // but the model is still returned.
            respMyCloudMatchBuddy.matcherServerID = object.getInt("MatcherServerID");
        } catch (JSONException ex) {
            Logger.getLogger(N_RespMyCloudMatchBuddyDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return respMyCloudMatchBuddy;
    }

    @Override
    public N_RespModel getInstance() {
        return new N_RespMyCloudMatchBuddy();
    }
}
