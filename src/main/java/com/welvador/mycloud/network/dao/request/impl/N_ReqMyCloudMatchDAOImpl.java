/*
 * Builds contact-match requests from the base fields plus the full contact list, written as an
 * array of name and phonenumber objects. They are sent over the getCppConnection connection.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.helpers.models.Contact;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqMyCloudMatchDAO;
import com.welvador.mycloud.network.models.request.N_ReqModel;
import com.welvador.mycloud.network.models.request.N_ReqMyCloudMatch;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_ReqMyCloudMatchDAOImpl extends N_ReqModelDAOImpl implements N_ReqMyCloudMatchDAO {
    public N_ReqMyCloudMatchDAOImpl() {
        super(NetworkManager.getCppConnection());
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        JSONObject __req = (JSONObject) super.toNet(n_ReqModel);
        N_ReqMyCloudMatch request = (N_ReqMyCloudMatch) n_ReqModel;
        try {

            JSONArray contactArr = new JSONArray();
            // Contacts keep their list order; for example, two contacts give an array of two
            // objects, each with its own name and phonenumber keys.
            for (int i = 0; i < request.ContactList.size(); i++) {
                Contact __contact = request.ContactList.get(i);
                JSONObject contactObject = new JSONObject();
                contactObject.put("name", __contact.Name);
                contactObject.put("phonenumber", __contact.PhoneNumber);
                contactArr.put(contactObject);
            }
            __req.put("contactlist", contactArr);
        } catch (JSONException ex) {
            // A failed put drops the whole contactlist key, because the array is added only after
            // the loop.
            Logger.getLogger(N_ReqMyCloudMatchDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return __req;
    }
}
