/*
 * Keeps one TCP connection to a server on its own background thread, sends JSON requests over it
 * and turns each incoming JSON frame into a response model. The run loop connects, reads
 * length-prefixed frames until the stream ends, then shuts down and reconnects until
 * terminateConnection is called. Each sent request is also kept in offlineMsgMap by its ReqID.
 * Every entry is resent on each new connection, and periodically once it is older than the resend
 * threshold, until removeFromOfflineMsgMap drops it. Per connection, a keep-alive thread queues a
 * chat request every minute, a write-timeout thread forces a reconnect when nothing is read long
 * after a write, and observers hear of each connect and disconnect.
 */
package com.welvador.mycloud.network.components;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;

import com.welvador.mycloud.chat.ChatConstants;
import com.welvador.mycloud.network.NetworkConstants;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
import com.welvador.mycloud.network.models.N_Model;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.network.models.response.N_RespModel;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.ui.SplashScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class N_StreamConnection extends HandlerThread
{
    /**
     * Static lock, so the update flow in processConnetion runs for one connection at a time across
     * all instances.
     */
    private static final Object ISUPDATENOTIFYSENT_SYNC = new Object();
 
    private final long SEND_REQUEST_WAIT          = 100;
    /**
     * Period of the offline-message check in OfflineMsgHandler.
     */
    private final long OFFLINECHECKDURATION       = 30000; // 30 secs
    /**
     * An entry is resent once its ReqID, read as a millisecond time, is more than this far in the
     * past.
     */
    private final long OFFLINERESEND_THRESH       = 55000; // 55 secs off-line resend
    private final int  SO_TIMEOUT                 = 1000; // 1 secs
    
    private Socket serverConnection = null;

    private DataInputStream is = null;
    private DataOutputStream out = null;    
    /**
     * Set by stopConnection to end the read loop and both per-connection helper threads; reset to
     * false on the next successful connect.
     */
    private boolean closeConnection = false;
    private long lastSendTimestamp = 0;
    
    private WriteTimeOut writeTimeOutThread = null;
    private StreamKeepAlive streamKeepAlive = null;
    private OfflineMsgHandler offlineMsgHandler = null;
    
    /**
     * Keyed by ReqID. It is concurrent because sendRequest, the offline thread and
     * removeFromOfflineMsgMap reach it from different threads.
     */
    private Map<Long,JSONObject> offlineMsgMap = new ConcurrentHashMap<Long,JSONObject>();

    private boolean isConnected = false;
    
    private List<N_StreamConnectionObserve> n_StreamConnectionObserveList = new ArrayList<N_StreamConnectionObserve>();
    
    private String hostName = null;
    private int portNumber = 0;
    
    /**
     * Both the offline-message thread and this thread start here, so connecting begins as soon as
     * the object exists.
     */
    public N_StreamConnection(String _hostName, int _portNumber)
    {
        super("N_StreamConnection", Process.THREAD_PRIORITY_BACKGROUND);
        hostName = _hostName;
        portNumber = _portNumber;
        
        offlineMsgHandler = new OfflineMsgHandler();
        offlineMsgHandler.start();
        
        start();
    }

    @Override
    public void run()
    {
        // processConnetion returns 1 when the stream ended or the connect failed; reEstablishConn
        // then shuts down once and the loop tries again. Any other return means closeConnection
        // was set, so everything is shut before looping.
        while (!terminateConnection && !Thread.currentThread().isInterrupted())
        {
            int __retCode = processConnetion();
            if ((!terminateConnection) && (__retCode == 1))
                    reEstablishConn();
            else
                shutConnection();
        }
    }

    /**
     * Returns 0 when written, 1 when the write threw IOException, 2 on an encoding failure, and 3
     * when not connected or no writer thread exists. In every case the request stays in
     * offlineMsgMap for a later resend.
     */
    public synchronized int sendRequest(JSONObject __jsonObj)
    {
        int __retCode = 1;
        
        long __reqID = 0;
        try
        {
            // A missing ReqID leaves the key at 0.
            __reqID = __jsonObj.getLong("ReqID");
        }
        catch (JSONException e)
        {
            AppGeneral.handleException(getClass().getName(), 348, e);
        }
        
        if(offlineMsgMap.containsKey(__jsonObj) == false)
            offlineMsgMap.put(__reqID, __jsonObj);

        if (isConnected)
        {
        if (writeTimeOutThread != null)
        {
            // a character outside Latin-1 goes as a JSON unicode escape, so each char is still one byte
            StringBuilder __jsonText = new StringBuilder();
            for (char __ch : __jsonObj.toString().toCharArray())
                __jsonText.append(__ch > 0xFF ? String.format("\\u%04x", (int) __ch) : String.valueOf(__ch));
            String __jsonString = __jsonText.toString();
            // The frame is "[" + char count + "]" + text, so {"a":1} becomes [7]{"a":1}. Every
            // char is at most 0xFF and is written as ISO-8859-1, so the count equals the byte
            // count the reader expects.
            String __sendData = "[" + String.valueOf(__jsonString.length()) + "]" + __jsonString;            
                        
            // Together with notifyWait, this arms WriteTimeOut to check after its wait whether a
            // frame has been read since this write.
            lastWriteTime = System.currentTimeMillis();
            
            writeTimeOutThread.notifyWait = true;
            
            // Spaces out writes while holding the lock: a send 50 ms after the previous one first
            // sleeps the full 100 ms.
            if(System.currentTimeMillis() - lastSendTimestamp < SEND_REQUEST_WAIT)
            {
                try
                {
                    Thread.sleep(SEND_REQUEST_WAIT);
                }
                catch (InterruptedException e)
                {
                    AppGeneral.handleException(getClass().getName(), 290, e);
                }
            }
            lastSendTimestamp = System.currentTimeMillis();
            
            try
            {
                out.write(__sendData.getBytes("ISO-8859-1"));
                out.flush();
                __retCode = 0;
            }
            catch (UnsupportedEncodingException e)
            {
                AppGeneral.handleException(getClass().getName(), 309, e);
                __retCode = 2;
            }
            catch (IOException e)
            {
                AppGeneral.handleException(getClass().getName(), 312, e);
                // Runs on its own thread because reEstablishConn needs this object's lock, which
                // it gets once sendRequest returns; __retCode stays 1.
                new HandlerThread("reEstablishConn", Process.THREAD_PRIORITY_BACKGROUND)
                {
                    @Override
                    public void run()
                    {
                        reEstablishConn();
                    }
                }.start();
            }
        }
        else
            __retCode = 3;
        }
        else
            __retCode = 3;
        
        return(__retCode);
    }

    public synchronized int registerN_StreamConnectionObserve(N_StreamConnectionObserve _n_StreamConnectionObserve)
    {
        // The returned index is the position at insert time, and it shifts when earlier observers
        // are removed.
        int __storeLocation = n_StreamConnectionObserveList.size();

        n_StreamConnectionObserveList.add(_n_StreamConnectionObserve);

        return(__storeLocation);
    }

    public synchronized void unRegisterN_StreamConnectionObserve(N_StreamConnectionObserve _n_StreamConnectionObserve)
    {
        n_StreamConnectionObserveList.remove(_n_StreamConnectionObserve);
    }

    public synchronized void unRegisterN_StreamConnectionObserve(int _index)
    {
        n_StreamConnectionObserveList.remove(_index);
    }
    
    private boolean terminateConnection = false;
    /**
     * Order matters: the flag stops the run loop from reconnecting before shutConnection closes
     * the socket and ends the blocked read.
     */
    public void terminateConnection()
    {
        terminateConnection = true;
        // close the socket, which ends the blocked read, and tell the observers
        shutConnection();
        
        // iterate over a copy, the list is modified while unregistering
        for (N_StreamConnectionObserve __n_StreamConnectionObserve : new ArrayList<N_StreamConnectionObserve>(n_StreamConnectionObserveList))
            unRegisterN_StreamConnectionObserve(__n_StreamConnectionObserve);
        
        if(offlineMsgHandler != null) {
            offlineMsgHandler.interrupt();
            offlineMsgHandler = null;
        }
            
        interrupt();
    }
    
    public void removeFromOfflineMsgMap(long _reqID)
    {    
        offlineMsgMap.remove(_reqID);
    }
    
    /**
     * Scans a snapshot of the pending requests for one whose actionid matches; an entry without
     * actionid counts as 0.
     */
    public boolean isReqInOfflineMsgMap(int _actionID)
    {
        boolean __inOfflineQueue = false;
        JSONObject[] __offlineModels = offlineMsgMap.values().toArray(new JSONObject[0]);
        for(JSONObject __n_Model : __offlineModels)
        {
            int __type = 0;

            try
            {
                __type = __n_Model.getInt("actionid");
            }
            catch (JSONException e)
            {
                AppGeneral.handleException(getClass().getName(), 614, e);
            }
            
            if(__type == _actionID) {
                __inOfflineQueue = true;
                break;
            }
        }
        
        return(__inOfflineQueue);
    }
    
    /**
     * Called only after a successful connect, so clearing isClosing lets the next failure trigger
     * one shutdown again.
     */
    private void resetMembers()
    {
        isConnected = true;
        closeConnection = false;
        lastSendTimestamp = 0;
        isClosing = false;
    }
    
    /**
     * Guards reEstablishConn so that repeated failures from several threads shut the connection
     * only once per connection.
     */
    private boolean isClosing = false;
    
    private synchronized void shutConnection()
    {
        // Observers get onDisconnect on every call, including repeated shutdowns with no
        // connection in between.
        isConnected = false;
        
        for (N_StreamConnectionObserve __n_StreamConnectionObserve : n_StreamConnectionObserveList)
            __n_StreamConnectionObserve.onDisconnect();
        
        stopConnection();
        closeConnections();
    }
    
    private synchronized void reEstablishConn()
    {
        if(!isClosing)
        {
            isClosing = true;
            shutConnection();
        }
    }
 
    private void stopConnection()
    {
        closeConnection = true;
        
        if (writeTimeOutThread != null)
        {
            writeTimeOutThread.notifyWait = true;
            writeTimeOutThread.interrupt();
            writeTimeOutThread = null;
        }
        
        if (streamKeepAlive != null)
        {
            streamKeepAlive.interrupt();
            streamKeepAlive = null;
        }
    }
    
    private int processConnetion()
    {
        int __retCode = 0;
        
        try
        {
            // The connect waits up to 30 seconds. Any failure leaves serverConnection null, which
            // selects the sleep-and-retry branch.
            SocketAddress __socketAddress = new InetSocketAddress(hostName, portNumber);
            serverConnection = new Socket();
            serverConnection.connect(__socketAddress, 30000);
            serverConnection.setKeepAlive(true);
            
            is = new DataInputStream(serverConnection.getInputStream());
            out = new DataOutputStream(serverConnection.getOutputStream());
        }
        catch (Exception ex)
        {
            Logger.getLogger(N_StreamConnection.class.getName()).log(Level.SEVERE, null, ex);
            serverConnection = null;
        }
        
        if (serverConnection != null)
        {
            resetMembers();
            
            synchronized (this)
            {
                for (N_StreamConnectionObserve __n_StreamConnectionObserve : n_StreamConnectionObserveList)
                    __n_StreamConnectionObserve.onConnect();
            }
            
            streamKeepAlive = new StreamKeepAlive();
            streamKeepAlive.start();
            
            writeTimeOutThread = new WriteTimeOut();
            writeTimeOutThread.start();
            
            // On each new connection every pending request is resent, whatever its age.
            processOfflineMsgs(true);
            
            while (!closeConnection)
            {                
                StringBuffer __inData = readDataFromStream();
                
                // Null comes from a read error and an empty buffer from end of stream before any
                // frame; both end this connection with code 1.
                if ((__inData == null) || (__inData.length() == 0))
                {
                    __retCode = 1;
                    break;
                }
                
                // WriteTimeOut compares this with lastWriteTime to decide whether the server still
                // answers.
                lastReadTime = System.currentTimeMillis();
                
                JSONObject __jsonTransm = null;
                try
                {
                    __jsonTransm = new JSONObject(__inData.toString());
                }
                catch (JSONException e)
                {
                    AppGeneral.handleException(getClass().getName(), 472, e);
                    continue;
                }
                
                int __major_version = 0;
                try
                {
                    __major_version = __jsonTransm.getInt("DROID_MAJOR_VERSION");
                }
                catch (JSONException e)
                {
                    AppGeneral.handleException(getClass().getName(), 481, e);
                }
                
                // A missing version field leaves 0 here, which counts as a mismatch unless the
                // expected value is 0.
                if(__major_version != N_Model.DROID_MAJOR_VERSION_VAL) {
                    // app needs update - kill any intent and start splash
                    synchronized(ISUPDATENOTIFYSENT_SYNC) {
                        try
                        {
                            // Sleeps 10 seconds while holding the static lock, then broadcasts the
                            // kill intent and opens SplashScreen in a new task with the update
                            // extra.
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e)
                        {
                            AppGeneral.handleException(getClass().getName(), 493, e);
                        }
                        
                        // Broadcast kill intent
                        Intent __intent = new Intent("com.welvador.mycloud.system.BroadcastDef.KILL_INTENT");
                        MyZoneApplication.getAppContext().sendBroadcast(__intent);
                        
                        // Set update intent
                        Intent __splashIntent = new Intent(MyZoneApplication.getAppContext(), SplashScreen.class);
                        __splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        __splashIntent.putExtra("com.welvador.mycloud.ui.SplashScreen.UPDATE_INTENT_VAL",
                                "com.welvador.mycloud.ui.SplashScreen.UPDATE_INTENT_VAL");
                        
                        MyZoneApplication.getAppContext().startActivity(__splashIntent);
                    }
                }
                else {                    
                    // NetworkManager picks the model type from the frame's content and is given
                    // this connection.
                    N_RespModel __n_RespModel = NetworkManager.createRespModelDAO(__jsonTransm, this).fromNet(__jsonTransm);
                
                // A timed-out response skips handleResponse. Instead a delivery-failed text is
                // built, with the name from the first stored buddy matching the reduced receiver
                // number.
                if(__n_RespModel.isTimeout == 1) {
                    String __msgText = NetworkConstants.DELIVERY_FAILED;
                    BuddyDMDAO __buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
                    List<ClientDM> __buddyDMList = __buddyDMDAO.readField("PhoneNumber", AddressBook.reducePhoneNumber(__n_RespModel.receiverPhoneNumber));
                    if(__buddyDMList.size() > 0) {
                        BuddyDM __buddyDM = (BuddyDM)(__buddyDMList.get(0));
                        __msgText += ": " + __buddyDM.Name;
                    }
                }
                else
                    __n_RespModel.handleResponse();
                }
            }
        }
        else
        {
            try
            {
                // Pause before the run loop retries a failed connect, so retries come at most
                // about once a second plus connect time.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Logger.getLogger(N_StreamConnection.class.getName()).log(Level.SEVERE, null, e);
            }
            __retCode = 1;
        }

        return(__retCode);
    }
    
    private synchronized void closeConnections()
    {
        try
        {
            if (serverConnection != null)
                if (!serverConnection.isClosed())
                {
                    // With linger on, close blocks up to 2 seconds while unsent bytes go out.
                    serverConnection.setSoLinger(true, 2); // 2 secs
                    // no streams yet while the first connect is still under way
                    if (is != null)
                        is.close();
                    if (out != null)
                        out.close();
                    serverConnection.close();
                }            
        }
        catch (IOException ex)
        {
            Logger.getLogger(N_StreamConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads one frame byte by byte: '[' opens the length, digits collect until ']', then exactly
     * that many chars go into the returned buffer. At end of stream it returns whatever was read
     * so far.
     */
    private StringBuffer readDataFromStream()
    {
        StringBuffer __netData = null;
        StringBuffer readData = new StringBuffer();
        
        int c = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        boolean startData = false;
        
        int length = 0;
        int size = 0;
        
        Logger.getLogger(getClass().getName()).log(Level.INFO, "INCOMING: ");
        
        while (true)
        {
            try
            {
                c = is.read();
            }
            catch (IOException ex)
            {
                Logger.getLogger(N_StreamConnection.class.getName()).log(Level.SEVERE, null, ex);
                return(__netData);
            }
            
            // read() returns -1 at end of stream, which is the value compared here.
            if (c == 0xFFFFFFFF)
            {
                Logger.getLogger(getClass().getName()).log(Level.INFO, "c == 0xFFFFFFFF");
                
                break;
            }

            char __c = (char) c;
            System.out.print(__c);

            // frame format: "[" + length + "]" + payload
            if ((!firstFlag) && (!secondFlag) && (!startData) && (__c == '['))
            {
                firstFlag = true;
                continue;
            }
            else if (firstFlag)
            {
                if (__c != ']')
                {
                    readData.append(__c);
                    continue;
                }
                else
                {
                    firstFlag = false;
                    secondFlag = true;
                }
            }
            else if (secondFlag)
            {
                // Reached on the first payload char, so the length is parsed here and that char
                // already counts as size 1.
                String __lengthStr = readData.toString();
                length = Integer.valueOf(__lengthStr);
                readData = new StringBuffer();
                readData.append(__c);
                startData = true;
                size++;

                secondFlag = false;
            }
            else if (startData)
            {
                readData.append(__c);
                size++;
            }
            
            // For [3]abc, the chars a, b and c bring size to 3 and the loop stops.
            if (startData && (size == length))
            {
                Logger.getLogger(getClass().getName()).log(Level.INFO, "__dataRead == __length");
                
                break;
            }
        }
        
        __netData = readData;
        
        return(__netData);
    }
    
    /**
     * With _resendNow every pending request is sent. Otherwise only those whose ReqID is more than
     * 55 s old are sent: ReqID 1000 at time 60000 gives 59000 and is resent. A missing ReqID
     * defaults to now, so that entry goes out only with _resendNow.
     */
    private void processOfflineMsgs(boolean _resendNow)
    {
        JSONObject[] __offlineModels = offlineMsgMap.values().toArray(new JSONObject[0]);
        long __currTimeStamp = System.currentTimeMillis();
        
        // Requests are collected first and sent after the scan, because sendRequest writes into
        // the same map.
        List<JSONObject> __toSendList = new ArrayList<JSONObject>();
        
        for(JSONObject __n_Model : __offlineModels)
        {
            long __reqID = __currTimeStamp;

            try
            {
                __reqID = __n_Model.getLong("ReqID");
            }
            catch (JSONException e)
            {
                AppGeneral.handleException(getClass().getName(), 240, e);
            }
            
            long __diff = (__currTimeStamp - __reqID);
            
            if((__diff > OFFLINERESEND_THRESH) || _resendNow)
               __toSendList.add(__n_Model);
        }
        
        for(JSONObject __n_Model : __toSendList)
            sendRequest(__n_Model);
    }
    
    /**
     * Lives for the whole object rather than per connection, checking pending requests every 30
     * seconds until terminateConnection interrupts it.
     */
    private class OfflineMsgHandler extends HandlerThread
    {
        public OfflineMsgHandler()
        {
            super("OfflineMsgHandler", Process.THREAD_PRIORITY_BACKGROUND);
        }
        
        @Override
        public void run()
        {
            while((!terminateConnection) && !Thread.currentThread().isInterrupted())
            {            
                processOfflineMsgs(false);

                try
                {
                    Thread.sleep(OFFLINECHECKDURATION);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(NetworkManager.class.getName()).log(Level.SEVERE, null, ex);

                    break;
                }
            }
        }
    }
    
    /**
     * Millisecond times of the last frame sent and received, shared with WriteTimeOut and reset to
     * 0 when it is created.
     */
    private long lastWriteTime = 0;
    private long lastReadTime = 0;
    
    /**
     * Per-connection watchdog. After each write it sleeps 55 s, then starts a reconnect if the
     * last read is at least 55 s older than the last write; a read at 0 and a write at 60000 give
     * 60000.
     */
    private class WriteTimeOut extends HandlerThread
    {
        private final long READ_TIME_OUT = 55 * 1000;
        
        public boolean notifyWait = false;
        
        public WriteTimeOut()
        {
            super("WriteTimeOut", Process.THREAD_PRIORITY_BACKGROUND);
            
            lastWriteTime = 0;
            lastReadTime = 0;
        }
        
        /**
         * Polls every 50 ms until sendRequest sets notifyWait or the thread is interrupted.
         */
        private void waitForNotify()
        {
            notifyWait = false;
            
            while((!notifyWait) && !Thread.currentThread().isInterrupted())
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    AppGeneral.handleException(getClass().getName(), 134, e);
                    // keep the interrupt, so run() ends too
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        @Override
        public void run()
        {
            long diff = 0;
            
            while((!closeConnection) && !Thread.currentThread().isInterrupted())
            {
                waitForNotify();
                
                if(!closeConnection)
                    try
                    {
                        Thread.sleep(READ_TIME_OUT);
                    }
                    catch (InterruptedException e)
                    {
                        AppGeneral.handleException(getClass().getName(), 149, e);
                        
                        break;
                    }
                else
                    break;
                
                // If a frame arrived after the write, lastReadTime exceeds lastWriteTime and diff
                // is negative, so no reconnect happens.
                diff = lastWriteTime - lastReadTime;
                if(diff >= READ_TIME_OUT)
                {
                    new HandlerThread("reEstablishConn", Process.THREAD_PRIORITY_BACKGROUND)
                    {
                        @Override
                        public void run()
                        {
                            reEstablishConn();
                        }
                    }.start();
                }
            }
        }
    }
    
    /**
     * Per-connection thread that runs every 60 seconds while a user record exists. It builds a
     * chat request with the fixed KEEP_ALIVE values and the user's own number as buddy and member.
     * It then sends it through N_ReqChatMsgDAOImpl bound to this connection.
     */
    public class StreamKeepAlive extends HandlerThread
    {
        public static final int          KEEP_ALIVE_SOMEID = -13;
        private final String           KEEP_ALIVE_PHONE  = "0000000000";
        private final String           KEEP_ALIVE_NAME   = "0000000000";

        public StreamKeepAlive()
        {
            super("StreamKeepAlive", Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void run()
        {
            while (!closeConnection && !Thread.currentThread().isInterrupted())
            {
                if (DatabaseManager.getUserDM() != null)
                {
                    N_ReqChatMsg __n_ReqChatMsg = new N_ReqChatMsg();

                    __n_ReqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
                    __n_ReqChatMsg.isFBChat = 0;

                    __n_ReqChatMsg.someID = KEEP_ALIVE_SOMEID;
                    __n_ReqChatMsg.name = KEEP_ALIVE_NAME;
                    __n_ReqChatMsg.phoneNumber = KEEP_ALIVE_PHONE;

                    __n_ReqChatMsg.BuddyPhones = new String[1];
                    __n_ReqChatMsg.BuddyPhones[0] = DatabaseManager.getUserDM().PhoneNumber;

                    __n_ReqChatMsg.chatMembers = new String[1];
                    __n_ReqChatMsg.chatMembers[0] = DatabaseManager.getUserDM().PhoneNumber;

                    N_ReqChatMsgDAO __n_ReqChatMsgDAO = new N_ReqChatMsgDAOImpl(N_StreamConnection.this);
                    __n_ReqChatMsgDAO.request(__n_ReqChatMsg);
                }

                try
                {
                    Thread.sleep(60 * 1000);
                }
                catch (InterruptedException e)
                {
                    AppGeneral.handleException(getClass().getName(), 94, e);

                    break;
                }
            }
        }
    }
}
