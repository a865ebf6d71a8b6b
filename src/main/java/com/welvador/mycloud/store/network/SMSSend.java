/*
 * Sends one SMS on its own background thread, which starts as soon as the object is constructed.
 * run registers two receivers, one for the sent broadcast and one for the delivered broadcast. It
 * then hands the message to SmsManager as plain text, or as a data message when a port is set. The
 * sent receiver records the outcome in the public doneStatus. Each receiver shows a toast on
 * failure and unregisters itself after its first broadcast.
 */
package com.welvador.mycloud.store.network;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Process;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.welvador.mycloud.util.MyZoneApplication;

public class SMSSend extends HandlerThread
{
	private int sendPort = 0;
	private String phoneNumber = null;
	private String msg = null;
	/**
	 * Stays 0 until the sent broadcast arrives, then becomes 1 on success or 2 for one of the four
	 * listed failures; any other result code leaves it at 0.
	 */
	public int doneStatus = 0;
	
	// only send the SMS
	public SMSSend(String _phoneNumber, String _msg)
	{
		super("SMSSend");
		
		phoneNumber = _phoneNumber;
		msg = _msg;
		
		// Starting here means run begins on the new thread right away, using the fields set just
		// above.
		start();
	}

	// sends the text as a data message to the given port
	public SMSSend(String _phoneNumber, String _msg, int _sendPort)
	{
		super("SMSSend", Process.THREAD_PRIORITY_BACKGROUND);
		
		phoneNumber = _phoneNumber;
		msg = _msg;
		// A nonzero port selects sendDataMessage in run; zero keeps the text path.
		sendPort = _sendPort;
		
		start();
	}

	@Override
	public void run()
	{
		// Each send has its own actions (the thread id is unique), so a result reaches only this
		// send's receivers.
		String SENT = "SMS_SENT" + getId();
		String DELIVERED = "SMS_DELIVERED" + getId();

		// Both intents use request code 0, but their actions differ, so the sent and delivered
		// intents stay distinct.
		PendingIntent sentPI = PendingIntent.getBroadcast(MyZoneApplication.getAppContext(), 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(MyZoneApplication.getAppContext(), 0, new Intent(DELIVERED), 0);

		//---when the SMS has been sent---
		MyZoneApplication.getAppContext().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context arg0, Intent arg1)
			{
				String __toastMessage = null;
				switch(getResultCode())
				{
				case Activity.RESULT_OK:
					doneStatus = 1;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					__toastMessage = "Generic failure";
					doneStatus = 2;
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					__toastMessage = "No service";
					doneStatus = 2;
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					__toastMessage = "Null PDU";
					doneStatus = 2;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					__toastMessage = "Radio off";
					doneStatus = 2;
					break;
				}

				if(__toastMessage != null) {
					Toast.makeText(MyZoneApplication.getAppContext(), __toastMessage, Toast.LENGTH_LONG).show();
				}
				// Unregistering after the first result means each send leaves no receiver
				// registered behind it.
				arg0.unregisterReceiver(this);
			}
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		MyZoneApplication.getAppContext().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context arg0, Intent arg1)
			{
				String __toastMessage = null;
				switch(getResultCode())
				{
				case Activity.RESULT_OK:
					break;
				case Activity.RESULT_CANCELED:
					__toastMessage = "SMS not delivered";
					break;
				}

				if(__toastMessage != null) {
					Toast.makeText(MyZoneApplication.getAppContext(), __toastMessage, Toast.LENGTH_LONG).show();
				}
				arg0.unregisterReceiver(this);
			}
		}, new IntentFilter(DELIVERED));

		SmsManager __sms = SmsManager.getDefault();

		if(sendPort == 0)
		{
			__sms.sendTextMessage(phoneNumber, null, msg, sentPI, deliveredPI);
		}
		else
		{
			// The port is narrowed to 16 bits, and the text is sent as bytes in the platform
			// default charset.
			__sms.sendDataMessage(phoneNumber, null, (short)sendPort, msg.getBytes(), sentPI, deliveredPI);
		}
	}	
	
}
