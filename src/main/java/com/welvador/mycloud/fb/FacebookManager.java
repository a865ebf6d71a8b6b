/*
 * Lazily created singleton. When the stored user has a Facebook token, start sends a login request
 * and then fetches the user's profile picture on a background thread into a global field. stop
 * closes only the Java server connection.
 */
package com.welvador.mycloud.fb;

import android.os.HandlerThread;
import android.os.Process;

import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqFBLoginDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqFBLoginDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqFBLogin;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.util.GlobalVars;

public class FacebookManager {
    private static FacebookManager facebookManager = null;

    private FacebookManager() {
    }

    public synchronized static FacebookManager getInstance() {
        if (facebookManager == null)
            facebookManager = new FacebookManager();
        return facebookManager;
    }

    public void start() {
        // Does nothing when no user is stored or when the token is empty.
        if (DatabaseManager.getUserDM() != null && DatabaseManager.getUserDM().FBToken.length() > 0) {
            N_ReqFBLogin __n_ReqFBLogin = new N_ReqFBLogin();
            // The phone number fills both the name and the number fields, and the token goes in
            // the password field.
            __n_ReqFBLogin.name = DatabaseManager.getUserDM().PhoneNumber;
            __n_ReqFBLogin.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
            __n_ReqFBLogin.Password = DatabaseManager.getUserDM().FBToken;
            N_ReqFBLoginDAO __n_ReqFBLoginDAO = new N_ReqFBLoginDAOImpl();
            __n_ReqFBLoginDAO.request(__n_ReqFBLogin);

            // Overriding run replaces the looper loop, so this thread ends after a single fetch.
            new HandlerThread("mMyFBProfilePic", Process.THREAD_PRIORITY_BACKGROUND) {
                public void run() {
                    GlobalVars.mMyFBProfilePic = NTServices.fetchBitmapFBToken(DatabaseManager.getUserDM().FBToken);
                }
            }.start();
        }
    }

    public void stop() {
        // The Cpp connection stays open here; NetworkManager.stop is the call that closes both.
        NetworkManager.stopJavaConnection();
    }
}
