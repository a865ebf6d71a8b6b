/*
 * Builds chat-message requests for the connection the caller passes in. It starts from the base
 * fields, then adds the text, the FB flag, someid, message type, status, group name and two string
 * arrays. The arrays are built from BuddyPhones and chatMembers.
 */
package com.welvador.mycloud.network.dao.request.impl;

import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.network.models.request.N_ReqModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_ReqChatMsgDAOImpl extends N_ReqModelDAOImpl implements N_ReqChatMsgDAO {
    public N_ReqChatMsgDAOImpl(N_StreamConnection n_StreamConnection) {
        super(n_StreamConnection);
    }

    @Override
    public Object toNet(N_ReqModel n_ReqModel) {
        JSONObject __req = (JSONObject) super.toNet(n_ReqModel);
        N_ReqChatMsg request = (N_ReqChatMsg) n_ReqModel;
        try {
            __req.put("chatmsg", request.ChatMsg);
            __req.put("isfbchat", request.isFBChat);
            __req.put("someid", request.someID);
            __req.put("msgtype", request.mMsgType);
            __req.put("StatusMsg", request.StatusMsg);
            __req.put("groupName", request.groupName);
            // Each phone number becomes one array element, in list order; an empty list gives an
            // empty array.
            JSONArray chatNumsArr = new JSONArray();
            for(String buddyPhone : request.BuddyPhones) {
                chatNumsArr.put(buddyPhone);
            }
            __req.put("BuddyPhones", chatNumsArr);

            JSONArray membersArr = new JSONArray();
            for(String member : request.chatMembers) {
                membersArr.put(member);
            }
            __req.put("chatMembers", membersArr);

        } catch (JSONException ex) {
            // One failed put skips every field after it, including both arrays, but the partly
            // filled object is still returned and sent.
            Logger.getLogger(N_ReqChatMsgDAOImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return __req;
    }
}
