/*
 * Verifies a phone number by SMS and then registers it. The login button accepts 9 or more
 * characters and starts PhoneVerifyTask. That task draws a random code and stores it in
 * AppSMSReceiver's static fields, texts key plus code to the number, and polls those fields for up
 * to 60 seconds. Only a VERF_SUCCESS outcome starts LoginTask. LoginTask checks the number,
 * listens for the login broadcast, sends the register request and waits for that broadcast before
 * opening Dashboard. Every progress and error dialog goes through the managed
 * showDialog/dismissDialog IDs handled in onCreateDialog.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.network.SMSSend;
import com.welvador.mycloud.network.components.AppSMSReceiver;
import com.welvador.mycloud.network.dao.request.N_ReqRegisterDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqRegisterDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqRegister;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.UIConstants;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import java.security.SecureRandom;

public class LoginRegister extends BaseActivity {

	/**
	 * These IDs are passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private final int PHONE_PASS_EMPTY_DIALOG_ID = 101;
	private final int PHONE_MTN_ONLY_DIALOG_ID = 102;
	private final int PHONE_VERIFY_PROGRESS_DIALOG_ID = 103;
	private final int VERIFICATION_ERR_DIALOG_ID = 104;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {

			case UIConstants.PROGRESS_DIALOG_ID:
				result = ProgressDialog.show(this, "", "Logging in...", true);
				break;

			case PHONE_PASS_EMPTY_DIALOG_ID:
				AlertDialog.Builder phonePassBuilder = new AlertDialog.Builder(this);
				phonePassBuilder.setTitle("Phone Number Error").setMessage("The Phone Number should be atleast 9 digits.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog phonePassAlert = phonePassBuilder.create();
				result = phonePassAlert;
				break;

			case PHONE_MTN_ONLY_DIALOG_ID:
				AlertDialog.Builder mtnOnlyDialogBuilder = new AlertDialog.Builder(this);
				mtnOnlyDialogBuilder.setTitle("MTN").setMessage("Please enter your MTN phone number.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog mtnOnlyAlert = mtnOnlyDialogBuilder.create();
				result = mtnOnlyAlert;
				break;

			case PHONE_VERIFY_PROGRESS_DIALOG_ID:
				result = ProgressDialog.show(this, "", "Phone number verification...", true);
				break;

			case VERIFICATION_ERR_DIALOG_ID:
				result = new AlertDialog.Builder(this).setTitle("Verification Failed").setMessage("Phone number was not verified.").setCancelable(false).setNeutralButton("Try Again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create();
				break;

		}
		return result;
	}

	public void buttonAction(View v) {

		// Only the login button's ID is handled, and clicks on any other button do nothing.
		Button clicked = (Button) v;
		String[] phoneParams;

		switch (clicked.getId()) {
			case R.id.buttonLogin:
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", clicked.getText().toString(), 0L);
				EditText phoneNumberEt = (EditText) findViewById(R.id.txtPhoneNumber);
				String phoneNo = phoneNumberEt.getText().toString();

				// Only length is checked, so "12345678" gets the error dialog while any 9
				// characters go on to verification.
				if (phoneNo.length() >= 9) {
					phoneParams = new String[] { phoneNo };
					new PhoneVerifyTask().execute(phoneParams);
				} else {
					showDialog(PHONE_PASS_EMPTY_DIALOG_ID);
				}

				break;
		}

	}

	private class LoginTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Volatile because LoginReceiver sets it on the main thread while doInBackground reads it
		 * in its loop.
		 */
		private volatile boolean loggedIn = false;
		private BroadcastReceiver loginReceiver = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(UIConstants.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// find the phone no
			String phoneNo = params[0];

			Integer retCode;
			// A number that fails this check is neither registered nor waited on, and the task
			// returns 1.
			if (GlobalVars.isMTNNumber(phoneNo)) {
				N_ReqRegister registerRequest = new N_ReqRegister();
				registerRequest.phoneNumber = phoneNo;
				// The phone number doubles as the account name.
				registerRequest.name = phoneNo;

				// Registered before the request is sent, so a broadcast arriving right after the
				// request is not missed.
				loginReceiver = new LoginReceiver();
				registerReceiver(loginReceiver, new IntentFilter(BroadcastDef.LOGIN_BROADCAST));

				N_ReqRegisterDAO registerDao = new N_ReqRegisterDAOImpl();

				registerDao.request(registerRequest);

				// Sleeps in 2-second steps until LoginReceiver flips the flag. An interrupt is
				// logged, and the loop keeps going.
				while (!this.loggedIn) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						AppGeneral.handleException(this.getClass().getName(), 86, e);
					}
				}

				unregisterReceiver(this.loginReceiver);
				// 0 means logged in and 1 means the number was rejected. onPostExecute branches on
				// these two values.
				retCode = new Integer(0);
			} else {
				retCode = new Integer(1);
			}

			return retCode;
		}

		protected void onProgressUpdate(Void value) {
		}

		protected void onPostExecute(Integer retCode) {
			// On success, Dashboard is started before the progress dialog is dismissed and this
			// screen finishes.
			if (retCode == 0) {

				Intent intent = new Intent(MyZoneApplication.getAppContext(), Dashboard.class);
				LoginRegister.this.startActivity(intent);

				LoginRegister.this.dismissDialog(UIConstants.PROGRESS_DIALOG_ID);

				LoginRegister.this.finish();

			} else {
				LoginRegister.this.dismissDialog(UIConstants.PROGRESS_DIALOG_ID);
				LoginRegister.this.showDialog(PHONE_MTN_ONLY_DIALOG_ID);
			}
		}

		/**
		 * Any delivery of LOGIN_BROADCAST counts as a login, and the intent's contents are
		 * ignored.
		 */
		private class LoginReceiver extends BroadcastReceiver {
			public void onReceive(Context context, Intent intent) {
				loggedIn = true;
			}
		}
	}

	private class PhoneVerifyTask extends AsyncTask<String, Void, Void> {
		/**
		 * Kept in a field so onPostExecute can pass the same number to LoginTask.
		 */
		String phoneNo = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(PHONE_VERIFY_PROGRESS_DIALOG_ID);
		}

		@Override
		protected Void doInBackground(String... params) {
			phoneNo = params[0];

			// generate the random verification number
			SecureRandom number = new SecureRandom();
			int min = 1;
			int max = 4999;
			// nextInt(4999) returns 0 through 4998, so adding min gives a code from 1 to 4999.
			AppSMSReceiver.phoneNoVerfCode = number.nextInt(max) + min;

			// The SMS body is the key followed by the code, for example REG_SMS_KEY + "42" for
			// code 42.
			String msg = AppSMSReceiver.REG_SMS_KEY + String.valueOf(AppSMSReceiver.phoneNoVerfCode);
			// These shared statics are reset before sending, so leftover results from an earlier
			// attempt are not read as this one's.
			AppSMSReceiver.phoneNoVerfCodeDone = 0;
			AppSMSReceiver.phoneNoFromConfirm = null;

			new SMSSend(phoneNo, msg);

			long startTimer = System.currentTimeMillis();
			// Checks once per second. After 60 seconds with the status still 0, it records
			// VERF_TIMEOUT and stops waiting.
			while (AppSMSReceiver.phoneNoVerfCodeDone == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					AppGeneral.handleException(this.getClass().getName(), 88, ex);
				}
				if (((System.currentTimeMillis() - startTimer) > 60000L)) {
					AppSMSReceiver.phoneNoVerfCodeDone = AppSMSReceiver.VERF_TIMEOUT;
					break;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void value) {
			dismissDialog(PHONE_VERIFY_PROGRESS_DIALOG_ID);
			// Only VERF_SUCCESS leads to login. A timeout or any other status shows the
			// "Verification Failed" dialog.
			if (AppSMSReceiver.phoneNoVerfCodeDone == AppSMSReceiver.VERF_SUCCESS) {
				// Log in with the verified phone number
				String[] phoneParams = { this.phoneNo };

				new LoginTask().execute(phoneParams);
			} else {
				// Verification failed or timed out.
				showDialog(VERIFICATION_ERR_DIALOG_ID);
			}

		}
	}

}
