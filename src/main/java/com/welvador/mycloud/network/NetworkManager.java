/*
 * Owns the two lazily opened stream connections, one to the Java server and one to the Cpp server,
 * and maps each incoming JSON message to a response handler by its action id. getJavaConnection
 * creates its connection on first use and hooks the disconnect event to clear the online Facebook
 * buddies. The stop methods terminate a connection and null its field, so the next getter call
 * opens a fresh one. Both fields are static, unsynchronised shared state.
 */
package com.welvador.mycloud.network;

import android.content.Intent;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.components.N_StreamConnectionObserve;
import com.welvador.mycloud.network.dao.response.N_RespModelDAO;
import com.welvador.mycloud.network.dao.response.impl.N_RespBuddyStatusDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespChatMsgDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespFBFriendDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespMyCloudMatchBuddyDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespMyCloudMatchDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespRegisterDAOImpl;
import com.welvador.mycloud.network.dao.response.impl.N_RespReqDAOImpl;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Null until the first getter call, and null again after a stop.
     */
    private static N_StreamConnection mJavaConnection = null;
    private static N_StreamConnection mCppConnection = null;

    private NetworkManager() {
    }

    public static N_StreamConnection getJavaConnection() {
        if (mJavaConnection == null) {
            mJavaConnection = new N_StreamConnection(NetworkConstants.HOST, NetworkConstants.PORT);
            // The observer is registered once per new connection, since later calls return the
            // cached instance.
            mJavaConnection.registerN_StreamConnectionObserve(new N_StreamConnectionObserve() {
                public void onConnect() {
                }

                public void onDisconnect() {
                    // Sends one removal broadcast per online buddy, by name, before the map is
                    // cleared; clearing first would leave nothing to broadcast.
                    Collection<Buddy> __buddiesVals = ChatCacheManager.getOnlineFBBuddiesMap().values();
                    for (Buddy __buddyIndex : __buddiesVals) {
                        Intent __intent = new Intent("com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY");
                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.REMOVE_FB_ENTRY_NAME",
                                __buddyIndex.mBuddyDM.Name);
                        MyZoneApplication.getAppContext().sendBroadcast(__intent);
                    }
                    ChatCacheManager.getOnlineFBBuddiesMap().clear();
                }
            });
        }
        return mJavaConnection;
    }

    public static N_StreamConnection getCppConnection() {
        if (mCppConnection == null) {
            // No observer is registered here, so a Cpp disconnect causes no side effects through
            // this class.
            mCppConnection = new N_StreamConnection(NetworkConstants.CPPHOST, NetworkConstants.CPPPORT);
        }
        return mCppConnection;
    }

    public static void stopJavaConnection() {
        if (mJavaConnection != null) {
            mJavaConnection.terminateConnection();
            // Nulling the field lets getJavaConnection build and re-hook a new connection next
            // time.
            mJavaConnection = null;
        }
    }

    public static void stop() {
        stopJavaConnection();

        if (mCppConnection != null) {
            mCppConnection.terminateConnection();
            mCppConnection = null;
        }
    }

    /**
     * Returns null in three cases: when actionid is missing or not an int (the id stays 0), when
     * no branch matches, or for CHATSESSIONOFF, NEWCHAT and CHATSESSIONINFO, whose branches are
     * empty. Callers must check for null. Only the RESPREQ handler receives the connection.
     */
    public static N_RespModelDAO createRespModelDAO(JSONObject __jsonTransm, N_StreamConnection streamConnection) {
        N_RespModelDAO __n_RespModelDAO = null;
        int __actionID = 0;
        try {
            __actionID = __jsonTransm.getInt("actionid");
        } catch (JSONException ex) {
            // The exception is logged and not rethrown; the id stays 0, which no constant uses, so
            // the method returns null.
            Logger.getLogger(NetworkManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (__actionID == NetworkConstants.RESPREQ) {
            __n_RespModelDAO = new N_RespReqDAOImpl(streamConnection);
        } else if (__actionID == NetworkConstants.REGISTER) {
            __n_RespModelDAO = new N_RespRegisterDAOImpl();
        } else if (__actionID == NetworkConstants.MYCLOUDMATCH) {
            __n_RespModelDAO = new N_RespMyCloudMatchDAOImpl();
        } else if (__actionID == NetworkConstants.MYCLOUDMATCHBUDDY) {
            __n_RespModelDAO = new N_RespMyCloudMatchBuddyDAOImpl();
        } else if (__actionID == NetworkConstants.CHATSESSIONOFF) {
        } else if (__actionID == NetworkConstants.CHATMSG) {
            __n_RespModelDAO = new N_RespChatMsgDAOImpl();
        } else if (__actionID == NetworkConstants.NEWCHAT) {
        } else if (__actionID == NetworkConstants.CHATSESSIONINFO) {
        } else if (__actionID == NetworkConstants.FBPRESENCECHANGE) {
            __n_RespModelDAO = new N_RespFBFriendDAOImpl();
        } else if (__actionID == NetworkConstants.BUDDYSTATUS) {
            __n_RespModelDAO = new N_RespBuddyStatusDAOImpl();
        }
        return __n_RespModelDAO;
    }
}
