package com.welvador.mycloud.system;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ui.SplashScreen;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * One fixed id, so each new message replaces the notification before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	NotificationCompat.Builder builder;
	public static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// An intent with no extras skips the type checks entirely but still reaches the wake lock
		// release.
		if (!extras.isEmpty()) {

			// We proceed only if there are no errors
			// We can handle 3 types of messages with "messageType"
			// |->"send_error" => Message with error
			// |->"deleted_messages" => Messages deleted on the server
			// |->"gcm" => A normal push notification
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// send errors are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// deleted messages are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// If the key is missing this is null, and the text then reads "null New Store
				// Items".
				String newItemsCount = extras.getString("newItemsCount");

				Log.i(TAG, "Received: " + newItemsCount);

				sendNotification(newItemsCount + " New Store Items",
						new Intent(this,SplashScreen.class));
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String notificationMsg, Intent activityIntent) {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same intent and updates its
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setAutoCancel removes the notification when the user taps it.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.app_iconb_on).setAutoCancel(true)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(notificationMsg))
				.setContentText(notificationMsg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
