/*
 * Asks the version-check servlet whether this client's major version is still accepted, and
 * returns true only when the reply carries the OK status.
 */
package com.welvador.mycloud.network;

import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {
    public static boolean updateVersionCheck() {
        // The query comes out as ?MAJOR_VERSION=1; the major version is the only one sent.
        String __url = NetworkConstants.VERSIONCHECKSERVLET
                + "?" + MAJOR_VERSION + "=" + String.valueOf(MAJOR_VERSION_VAL);

        String __jsonResp = NTServices.javaServerGet(MyZoneApplication.getAppContext(), __url, 0);
        int __version_status = 0;
        try {
            // If parsing fails, the exception is handled, the status stays NONE and the check
            // returns false.
            __version_status = (new JSONObject(__jsonResp)).getInt(CLIENT_VERSION_STATUS);
        } catch (JSONException e) {
            AppGeneral.handleException(VersionCheck.class.getName(), 31, e);
        }
        return __version_status == CLIENT_VERSION_STATUS_OK;
    }

    private static final String MAJOR_VERSION = "MAJOR_VERSION";
    private static final String MINOR_VERSION = "MINOR_VERSION";
    private static final String CLIENT_VERSION_STATUS = "CLIENT_VERSION_STATUS";

    private static final int MAJOR_VERSION_VAL = 1;
    private static final int MINOR_VERSION_VAL = 0;

    /**
     * Status codes read from CLIENT_VERSION_STATUS; only OK passes the check.
     */
    private static final int CLIENT_VERSION_STATUS_NONE = 0;
    private static final int CLIENT_VERSION_STATUS_OK = 1;
    private static final int CLIENT_VERSION_STATUS_FAIL = 2;
}
