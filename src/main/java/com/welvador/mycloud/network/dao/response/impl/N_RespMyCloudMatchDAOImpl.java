/*
 * Parses a contact match response. The base class fills the common fields, then each element of
 * the contactlist array becomes a Contact holding a server id, name and phone number, appended in
 * array order.
 */
package com.welvador.mycloud.network.dao.response.impl;

import com.welvador.mycloud.helpers.models.Contact;
import com.welvador.mycloud.network.dao.response.N_RespMyCloudMatchDAO;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.network.models.response.N_RespMyCloudMatch;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_RespMyCloudMatchDAOImpl extends N_RespModelDAOImpl implements N_RespMyCloudMatchDAO {

    @Override
    public N_RespModel fromNet(Object net) {
        N_RespMyCloudMatch respMyCloudMatch = (N_RespMyCloudMatch) super.fromNet(net);
        JSONObject json = (JSONObject) net;

        try {
            // The list is made before the array is read, so a missing contactlist leaves an empty
            // list instead of null.
            respMyCloudMatch.contactList = new ArrayList<Contact>();
            JSONArray jsonArray = json.getJSONArray("contactlist");
            for (int i = 0; i < jsonArray.length(); ++i) {
                // A bad entry ends the loop in the outer catch: entries before it stay and the
                // rest are dropped. For example, with five entries where index 2 lacks name, two
                // contacts remain.
                JSONObject contactJson = jsonArray.getJSONObject(i);
                Contact contact = new Contact();
                contact.ServerID = contactJson.getInt("ServerID");
                contact.Name = contactJson.getString("name");
                contact.PhoneNumber = contactJson.getString("phonenumber");
                respMyCloudMatch.contactList.add(contact);
            }
        } catch (JSONException ex) {
            Logger.getLogger(N_RespMyCloudMatchDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return respMyCloudMatch;
    }

    @Override
    public N_RespModel getInstance() {
        return new N_RespMyCloudMatch();
    }
}
