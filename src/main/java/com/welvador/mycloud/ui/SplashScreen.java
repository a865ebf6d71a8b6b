/*
 * Entry screen that either forces an app update or starts the background system and moves on to
 * the next screen. onResume checks the launching intent for the update extra. If the extra is
 * present, it shows a non-cancelable update dialog whose OK opens a download page and shuts the
 * app down. Otherwise it sets up the system, starts MCService and routes by the database open
 * code. In the phone check, an SMS carries a random key, and PhoneFetchTask then polls a server
 * with that key in the background until it registers the number or reports a result that picks a
 * follow-up dialog. All dialogs are managed by id through showDialog and onCreateDialog.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.SMSSend;
import com.welvador.mycloud.network.dao.request.N_ReqRegisterDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqRegisterDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqRegister;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.system.BootBroadcastReceiver;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.system.MCService;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {

	/**
	 * Only the presence of this extra matters; its value is never read.
	 */
	public static final String UPDATE_INTENT_VAL = "com.welvador.mycloud.ui.SplashScreen.UPDATE_INTENT_VAL";
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog; they must stay distinct so the switch
	 * picks the right builder.
	 */
	private final int UPDATE_DIALOG_ID = 101;
	
	private final int PHONE_VERIFY_DIALOG_ID = 102;
	
	private final int PHONE_MTN_ONLY_DIALOG_ID = 103;
	
	private final int PHONE_RE_VERIFY_DIALOG_ID = 104;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash_screen);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
				
		String updateIntentVal = this.getIntent().getStringExtra(UPDATE_INTENT_VAL);
		// Update mode skips system setup and navigation entirely, so the activity stays on the
		// splash layout until the user presses OK.
		if(updateIntentVal != null) {
			// Dismissing first keeps a later resume from stacking a second copy. dismissDialog
			// throws IllegalArgumentException when the id was never shown, and that is simply
			// swallowed.
			try {
				this.dismissDialog(UPDATE_DIALOG_ID);
			} catch (IllegalArgumentException e) {
			}

			this.showDialog(UPDATE_DIALOG_ID);
		}
		
		else {
			BootBroadcastReceiver.setupSystem();
			
			// The service is addressed by package plus a class name string, so renaming MCService
			// means updating this literal too.
			Intent intentMCService = new Intent();
			intentMCService.setClassName(MyZoneApplication.getAppContext().getPackageName(), "com.welvador.mycloud.system.MCService");
			
	        MyZoneApplication.getAppContext().startService(intentMCService);
	        
	        this.proceed();
		}	
	}
	
	private void proceed() {
		Intent intent = null;

	    // Routing depends on the database open return code: 0 leads to Dashboard and 1 to
	    // LicenseScreen.
	    if(DatabaseManager.getSQLDBase().getDBOpenRetCode() == 0) {
            intent = new Intent(MyZoneApplication.getAppContext(), Dashboard.class);
            
        } else if(DatabaseManager.getSQLDBase().getDBOpenRetCode() == 1) {
            intent = new Intent(MyZoneApplication.getAppContext(), LicenseScreen.class);
        } 
	    	    
	    this.startActivity(intent);
	    // Finishing takes the splash off the back stack, so Back from the next screen does not
	    // return here.
	    this.finish();	        
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case UPDATE_DIALOG_ID: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.upgrade_dialog_title).setMessage(R.string.upgrade_dialog_text)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				                
				                NTServices.launchBrowser(SplashScreen.this, "http://app-update.example/download");
				                
				                // Every live BaseActivity receives KILL_INTENT and finishes
				                // itself. The service is then stopped, so nothing of the app keeps
				                // running once the download page is open.
				                Intent intent = new Intent(BroadcastDef.KILL_INTENT);
								MyZoneApplication.getAppContext().sendBroadcast(intent);

								SplashScreen.this.stopService(new Intent(MyZoneApplication.getAppContext(), MCService.class));
				                
				                SplashScreen.this.finish();
				           }
				       });
				AlertDialog alert = builder.create();
				
				return alert;
			}
			
			case PHONE_VERIFY_DIALOG_ID: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.phone_verify_dialog_title).setMessage(R.string.phone_verify_dialog_text)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				                
				                // Verification runs off the UI thread, and its result code drives
				                // onPostExecute.
				                new PhoneFetchTask().execute();
				           }
				       });
				AlertDialog alert = builder.create();
				return alert;
			}
			
			case PHONE_MTN_ONLY_DIALOG_ID: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("MTN").setMessage("Please insert your MTN number.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				                
				                // Same shutdown as the update dialog: broadcast the kill intent,
				                // stop the service, then finish.
				                Intent intent = new Intent(BroadcastDef.KILL_INTENT);
								MyZoneApplication.getAppContext().sendBroadcast(intent);

								SplashScreen.this.stopService(new Intent(MyZoneApplication.getAppContext(), MCService.class));
				                
				                SplashScreen.this.finish();
				           }
				       });
				AlertDialog alert = builder.create();			    
				return alert;
			}
			
			case PHONE_RE_VERIFY_DIALOG_ID: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.phone_re_verify_dialog_title).setMessage(R.string.phone_re_verify_dialog_text)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				                
				                // Retrying reruns the whole task, so a fresh random key and a new
				                // SMS are sent.
				                new PhoneFetchTask().execute();
				           }
				       });
				AlertDialog alert = builder.create();
			    
				return alert;
			}
		}	
		
		// Unknown ids yield no dialog.
		return null;
	}
	
	private class PhoneFetchTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();					
		}

		@Override
		protected Integer doInBackground(Void... args) {
			// The same random string goes out in the SMS and is used later as the query key, which
			// ties the polls to this attempt.
			String randomStr = GlobalVars.generateRandomString(10);

			new SMSSend("+15550100000", randomStr, 5749);
			long CURR_TIME = System.currentTimeMillis();
			
			boolean loop = true;
			String phoneNumber = null;
			Integer closeVal = new Integer(0);
			// Poll the verification server until the number is confirmed, rejected or two minutes pass
			while(loop) {
				try {
					// Sleeping before each poll gives the SMS time to arrive before the first
					// query. At 3 s per round, the 120000 ms limit allows roughly 40 polls.
					Thread.sleep(3000);
					
				} catch (InterruptedException e) {
					AppGeneral.handleException(this.getClass().getName(), 156, e);
				}	
				
				String url = "https://phone-verify.example/VerifyPhoneServlet?key="+randomStr;
				String jsonResp = NTServices.javaServerGet(MyZoneApplication.getAppContext(), url, 0);
				
				JSONObject verifyRespObj = null;
				// An ISVERIFIED of 1 means confirmed with PHONENUMBER present, 2 means rejected,
				// and any other value keeps polling.
				int verifyStatus = 0;
				
				try {
					verifyRespObj = new JSONObject(jsonResp);
					verifyStatus = verifyRespObj.getInt("ISVERIFIED");
					
					if(verifyStatus == 1) {
						phoneNumber = verifyRespObj.getString("PHONENUMBER");
						loop = false;
					}
					
					else if(verifyStatus == 2) {
						closeVal = new Integer(1);
						loop = false;
					}
					
				} catch (JSONException e) {
					// An unparseable response is logged and the loop carries on until the time
					// limit.
					AppGeneral.handleException(this.getClass().getName(), 178, e);
				}
				
				// Elapsed time counts from just after the SMS send. For example, a start at t and
				// a check at t+121000 ms ends the loop with no number.
				if((System.currentTimeMillis()-CURR_TIME) >= 120000) {
					loop = false;
				}
				
			}
			
			// Registration uses the confirmed number as both phone number and name, and it runs
			// here on the background thread.
			if(phoneNumber != null) {
				N_ReqRegister request = new N_ReqRegister();
				request.phoneNumber = phoneNumber;
				request.name = phoneNumber;

				N_ReqRegisterDAO requestDao = new N_ReqRegisterDAOImpl();
				requestDao.request(request);
				
			} else if(closeVal.intValue() == 0) {
				closeVal = new Integer(2);
			}
			
			return closeVal;
		}

		protected void onProgressUpdate(Void values) {				
		}	
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// Result 0 shows nothing; 1 leads to the shutdown dialog and 2 to the retry dialog.
			if(result.intValue() != 0) {
				if(result.intValue() == 1) {
					SplashScreen.this.showDialog(PHONE_MTN_ONLY_DIALOG_ID);
					
				} else if(result.intValue() == 2) {
					SplashScreen.this.showDialog(PHONE_RE_VERIFY_DIALOG_ID);
				}
			}
		}
	}
	
}
