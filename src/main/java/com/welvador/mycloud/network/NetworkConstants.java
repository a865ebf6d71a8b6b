/*
 * Collects the chat servers' hosts and ports, the servlet endpoints, the status codes and the
 * action ids that tag each message sent or received.
 */
package com.welvador.mycloud.network;

public class NetworkConstants {
    /** The chat servers' address; the system property mycloud.chat.host points it elsewhere (tests: loopback). */
    public static final String HOST = System.getProperty("mycloud.chat.host", "203.0.113.10");
    /**
     * Reads the same property and default as HOST, so both connections always resolve to one
     * address and differ only in port.
     */
    public static final String CPPHOST = System.getProperty("mycloud.chat.host", "203.0.113.10");

    public static final int PORT = 6872;
    public static final int CPPPORT = 4972;

    /**
     * Base for every servlet endpoint below; changing it moves all of them at once.
     */
    public static final String MyZoneAWS_URL = "http://chat-server.example";
    /**
     * Endpoints that end in '=' expect the caller to append the query value.
     */
    public static final String GETFBIDURL = MyZoneAWS_URL + "/FBOAuthRedirectServlet?fetchID=";
    public static final String WAPOAUTHSERVLETURL = MyZoneAWS_URL + "/IDReqServlet?xid=";
    public static final String VERIFYPHONESERVLET = MyZoneAWS_URL + "/VerifyPhoneServlet?key=";
    public static final String GETFILESERVLET = MyZoneAWS_URL + "/GetFileServlet";
    public static final String GETIMAGESERVLET = MyZoneAWS_URL + "/GetImageServlet";
    public static final String GETPROFILEIMAGESERVLET = MyZoneAWS_URL + "/GetProfileImageServlet";
    public static final String PUTFILESERVLET = MyZoneAWS_URL + "/PutFileServlet";
    public static final String PUTIMAGESERVLET = MyZoneAWS_URL + "/PutImageServlet";
    public static final String PUTPROFILEIMAGESERVLET = MyZoneAWS_URL + "/PutProfileImageServlet";
    public static final String VERSIONCHECKSERVLET = MyZoneAWS_URL + "/VersionCheckServlet";

    public static final String DELIVERY_FAILED = "Delivery Failed.";

    /**
     * RC_OK and REGISTER_OK share zero, while REGISTER_REC_EXISTS reports a registration whose
     * record already exists.
     */
    public static final int RC_OK = 0;
    public static final int REGISTER_OK = 0;
    public static final int REGISTER_REC_EXISTS = 1;

    /** action ids */
    public static final int REGISTER = 1;
    /**
     * Each value tags a message's actionid field. NetworkManager.createRespModelDAO picks a
     * response handler by comparing these values one after another, so two ids must never share a
     * number.
     */
    public static final int NEWCHAT = 2;
    public static final int CHATMSG = 3;
    public static final int NEWCHATBATCH = 4;
    public static final int CHATMSGBATCH = 5;
    public static final int CHATSESSIONOFF = 6;
    public static final int FBLOGIN = 7;
    public static final int FBPRESENCECHANGE = 8;
    public static final int FBPRESENCECHANGEBATCH = 9;
    public static final int MYCLOUDMATCH = 10;
    public static final int MYCLOUDMATCHBUDDY = 11;
    public static final int MYCLOUDMATCHBUDDYBATCH = 12;
    public static final int CHECKIN = 13;
    public static final int CHATSESSIONINFO = 14;
    public static final int RESPREQ = 15;

    /**
     * The CCS ids continue the same numbering, so they share one id space with the ids above.
     */
    public static final int CCSLIST = 16;
    public static final int CCSCHATMSGLIST = 17;
    public static final int CCSNEWBUDDY = 18;
    public static final int CCSREMOVEBUDDY = 19;
    public static final int NEWCHATMSG = 20;
    public static final int BUDDYSTATUS = 21;
}
