package com.welvador.mycloud.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.fb.FacebookManager;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

/**
 * Starts MCService on every broadcast it receives. The service calls setupSystem again, and the
 * setup flag turns that second call into a no-op.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final int SF_NONE = 0;
    private static final int SF_NEED_LOGIN = 1;
    private static final int SF_FINISHED = 2;

    /**
     * setupSystem moves this from SF_NONE to SF_NEED_LOGIN or SF_FINISHED, and setupAfterLogin
     * moves SF_NEED_LOGIN to SF_FINISHED. tearDownSystem resets it to SF_NONE, so the next setup
     * runs in full.
     */
    private static int setupFlag = SF_NONE;

    @Override
    public void onReceive(Context context, Intent intent) {

        setupSystem();

        Intent intentMCService = new Intent();
        intentMCService.setClassName(MyZoneApplication.getAppContext().getPackageName(),
                                     "com.welvador.mycloud.system.MCService");
        MyZoneApplication.getAppContext().startService(intentMCService);
    }

    /**
     * Setup system. Any class that uses app context must init before call this method.
     */
    synchronized public static void setupSystem() {

        // setup system ...
        if (setupFlag == SF_NONE) {

            // init the analytics tracker
            EasyTracker.getInstance().setContext(MyZoneApplication.getAppContext());

            // if nobody has logged in, just start db, after login, start facebook, cloudmatch, etc
            int dbRetCode = DatabaseManager.getSQLDBase().getDBOpenRetCode();
            // Only return code 0 starts Facebook and matching now; any other code leaves them for
            // setupAfterLogin.
            if (dbRetCode == 0) {
                FacebookManager.getInstance().start();
                MyCloudMatch.perform();
                ChatCacheManager.getSMSMsgBroadcast();

                setupFlag = SF_FINISHED;
            }
            else {
                setupFlag = SF_NEED_LOGIN;
            }

            // shut down automatically if nobody logs in
            AutoShutDownThread asd = new AutoShutDownThread();
            asd.start();
        }
    }

    /**
     * Does the setup steps that setupSystem skipped because login was still needed.
     */
    synchronized public static void setupAfterLogin() {

        if (setupFlag == SF_NEED_LOGIN) {

            FacebookManager.getInstance().start();
            MyCloudMatch.perform();
            ChatCacheManager.getSMSMsgBroadcast();

            setupFlag = SF_FINISHED;
        }
    }

    synchronized public static void tearDownSystem() {

        DatabaseManager.getSQLDBase().close();
        ChatCacheManager.stop();
        FacebookManager.getInstance().stop();
        NetworkManager.stop();

        setupFlag = SF_NONE;
    }

    /**
     * Tears the system down when SHUTDOWNTHRESHOLD has elapsed
     * and the user is not logged in yet.
     */
    private static class AutoShutDownThread extends Thread {

        /**
         * Polled once a minute, so teardown comes between 5 and about 6 minutes after start, e.g.
         * a last sleep begun at 4:59 ends at 5:59.
         */
        private final long SHUTDOWNTHRESHOLD    = 300000; // 5 mins
        private final long THREADSLEEPTHRESHOLD = 60000;  // 1 min

        private long startTimeStamp = 0;

        public AutoShutDownThread () {

            startTimeStamp = System.currentTimeMillis();
        }

        @Override
        public void run() {

            while (System.currentTimeMillis()-startTimeStamp < SHUTDOWNTHRESHOLD){
                // Once a user record exists the thread ends without tearing anything down.
                if (DatabaseManager.getUserDM() == null) {
                    try {
                        Thread.sleep(THREADSLEEPTHRESHOLD);
                    } catch (InterruptedException e) {
                        // The loop goes on after an interrupt; the elapsed-time check still bounds
                        // it.
                        AppGeneral.handleException(getClass().getName(), 51, e);
                    }
                }
                else {
                    return;
                }
            }
            // checked again with setupAfterLogin held off, as a login may have come during the
            // last sleep
            synchronized (BootBroadcastReceiver.class) {
                if (DatabaseManager.getUserDM() == null)
                    tearDownSystem();
            }
        }
    }

}
