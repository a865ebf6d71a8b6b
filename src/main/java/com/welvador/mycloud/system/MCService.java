package com.welvador.mycloud.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.welvador.mcc.myzone.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MCService extends Service {

    @Override
    public void onCreate() {
        
        Logger.getLogger(MCService.class.getName()).log(Level.SEVERE, "MCService::onCreate");
        
        HandlerThread ht = new HandlerThread("MCService", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        Logger.getLogger(MCService.class.getName()).log(Level.SEVERE, "MCService::onStartCommand 1");
        
        // Repeated start commands do nothing more, since setupSystem only acts while the flag is
        // SF_NONE.
        BootBroadcastReceiver.setupSystem();
        
        Logger.getLogger(MCService.class.getName()).log(Level.SEVERE, "MCService::onStartCommand 2test");
        
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // may then get a null intent, which is not read here.
        return START_STICKY;
    }
    
    //Called by the system to notify a Service that it is no longer used and is being removed.
    @Override
    public IBinder onBind(Intent arg0) {
    
        // Returning null means the service can only be started, not bound.
        return null;
    }
    
    @Override
    public void onDestroy() {
    
        Logger.getLogger(MCService.class.getName()).log(Level.SEVERE, "MCService::onDestroy");
    
        BootBroadcastReceiver.tearDownSystem();
        
        // delete the target icon 
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(ns);
        
        // Id 3 is the one setNoficationService posts.
        mNotificationManager.cancel(3);
        mNotificationManager.cancel(2);
        
        // Ends the whole process, so nothing after this call runs and static state such as the
        // setup flag starts fresh on the next launch.
        terminateApp();
    }
    
    private void terminateApp() {
        
        System.runFinalization();
        System.exit(0);
    }
    
    // show a message to the user in a target icon
    private void  setNoficationService(Class<?> _cls, CharSequence _charSequence) {
        
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = 
                (NotificationManager) getSystemService(ns);

        int icon = R.drawable.app_iconb;
        CharSequence tickerText = getResources().getString(R.string.app_name);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
            
        CharSequence contentTitle = getResources().getString(R.string.app_name);
        CharSequence contentText  = _charSequence;

        Intent notificationIntent = new Intent(this, _cls);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Context context = getApplicationContext();

        // The user cannot clear this notification; only cancel(3) in onDestroy removes it.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNotificationManager.notify(3, notification);
    }
}
