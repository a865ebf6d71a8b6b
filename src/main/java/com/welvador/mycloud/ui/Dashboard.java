package com.welvador.mycloud.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.UserDM;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.store.network.requests.NCreate;
import com.welvador.mycloud.store.network.requests.NRead;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.network.requests.NUpdate;
import com.welvador.mycloud.store.ui.TAB_Aspects;
import com.welvador.mycloud.ui.util.TabBaseActivity;

import java.io.IOException;

/**
 * Tab host for the buddies, chats, store and group chat screens. It also makes sure the user
 * exists on the store server and has a push registration.
 */
public class Dashboard extends TabBaseActivity
{
	public static final String TAG = "Dashboard";
	public static final String CURRENT_TAB = "SELECTED_TAB";
	public static final int TAB_BUDDIES = 0;
	public static final int TAB_CHATS = 1;
	public static final int TAB_STORE = 2;
	public static final int TAB_GROUP_CHAT = 3;

	/**
	 * Request code passed with the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_tabs);

		Resources res = getResources();
		final TabHost tabHost = getTabHost();

		tabHost.getTabWidget().setStripEnabled(true);
		tabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
		tabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Re-applies the same background to every tab after each change.
				setTabColor(tabHost);
			}
		});

		// Buddies tab
		Intent intent = new Intent().setClass(this, BuddiesTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("mybuddies").setIndicator("Buddies", res.getDrawable(R.layout.buddies_tab_ic)).setContent(intent);
		tabHost.addTab(spec);


		// Chats tab
		intent = new Intent().setClass(this, ChatTab.class);
		spec = tabHost.newTabSpec("chats").setIndicator("Chats", res.getDrawable(R.layout.chat_tab_ic)).setContent(intent);
		tabHost.addTab(spec);


		// Store tab
		intent = new Intent().setClass(this, TAB_Aspects.class);
		spec = tabHost.newTabSpec("stores").setIndicator("Store", res.getDrawable(R.layout.shop_tab_ic)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, BuddiesSelect.class);
		spec = tabHost.newTabSpec("groupchat").setIndicator("Group Chat", res.getDrawable(R.layout.group_chat_tab_ic)).setContent(intent);
		tabHost.addTab(spec);

		setTabColor(tabHost);
		// Opens the tab named in the intent extra. Buddies is the default.
		tabHost.setCurrentTab(getIntent().getIntExtra(CURRENT_TAB, TAB_BUDDIES));

		UserDM userDM = DatabaseManager.getUserDM();
		
		// A storeUserId of 0 means no server account yet. Push registration then waits until
		// onPostExecute has stored the new id.
		if (userDM.storeUserId == 0) {
			if (!creatingUserOnServer) {
				creatingUserOnServer = true;
				(new CreateUserOnServerAsyncTask()).execute();
			}
		} else {
			handleUserGCMRegistration(userDM);
		}
	}

	public static void setTabColor(TabHost tabhost)
	{
		for(int i = 0; i < tabhost.getTabWidget().getChildCount(); i ++)
		{
			tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.MTNGrey);
		}
	}

	
	
	private void handleUserGCMRegistration(final UserDM userDM) {
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			String regid = getRegistrationId(userDM);

			// An empty id means none was stored or the app version changed, so a fresh
			// registration is needed. Otherwise the server's pushRegistrationID is copied into the
			// local record.
			if (regid.length() == 0) {
				registerInBackground();
			} else {
				(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						NRequest nReq = new NRead(userDM.storeUserId, PersistConstants.USERDM_TYPE);
						NRequest.HandleRequestRet requestRet = nReq.handleRequest();
						// A null or empty response leaves the local record unchanged.
						if (requestRet != null && !requestRet.readRecords.isEmpty()) {
							com.welvador.mycloud.server.persist.models.UserDM serverUserDM =
									(com.welvador.mycloud.server.persist.models.UserDM) requestRet.readRecords.get(0);
							userDM.pushRegistrationID = serverUserDM.pushRegistrationID;
							UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
							userDMDAO.update(userDM);
						}
						return null;
					}
				}).execute();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            // On an unrecoverable result, the whole dashboard closes.
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the user needs to register with GCM service.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(UserDM userDM) {
		String registrationId = userDM.pushRegistrationID;
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = userDM.pushRegistrationAppVersion;
	    int currentVersion = getAppVersion(getApplicationContext());
	    // The stored id is tied to the versionCode it was obtained under. Any mismatch forces
	    // re-registration.
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }

	    return registrationId;
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Registers the application with GCM servers asynchronously, retrying up
	 * to five times.
	 * <p>
	 * Stores the registration ID and the app versionCode in the local user record.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	        	int tries = 0;
	        	int maxTries = 5;
	        	String msg = "";
	        	// Up to five attempts. Only an IOException causes a retry; success breaks out
	        	// after the first pass. msg keeps the last outcome, but onPostExecute ignores it.
	        	while (tries < maxTries) {
	        		tries++;
		            try {
		                if (gcm == null) {
		                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		                }
		                String regid = gcm.register(SENDER_ID);
		                msg = "Device registered, registration ID=" + regid;

		                // Sending runs in its own task and is not awaited. The local store below
		                // happens even if the server update later fails.
		                sendRegistrationIdToBackend(regid);

		                // Persist the regID - no need to register again.
		                storeRegistrationId(regid);
		            } catch (IOException ex) {
		                msg = "Error :" + ex.getMessage();
		            	continue;
		            }
		            break;
	        	}

	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        }
	    }.execute(null, null, null);
	    
	}
	
	/**
	 * Sends the registration ID to the store server, so it can send
	 * push messages to the app.
	 */
	private void sendRegistrationIdToBackend(String regId) {
		final String regid = regId;
		(new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				
				UserDM userDM = DatabaseManager.getUserDM();
				// Reads the server record and sends it back with only pushRegistrationID changed.
				// Its other fields keep their server values.
				NRequest nReq = new NRead(userDM.storeUserId, PersistConstants.USERDM_TYPE);
				
				NRequest.HandleRequestRet requestRet = nReq.handleRequest();
				if (requestRet != null && !requestRet.readRecords.isEmpty()) {
					com.welvador.mycloud.server.persist.models.UserDM userServerDM =
							(com.welvador.mycloud.server.persist.models.UserDM) requestRet.readRecords.get(0);
					userServerDM.pushRegistrationID = regid;
					nReq = new NUpdate(userServerDM);
					
					requestRet = nReq.handleRequest();
					if (requestRet != null) {
						return requestRet.recordID;
					}
				}
									
				return null;
			}
		}).execute();
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the local user record.
	 *
	 * @param regId registration ID
	 */
	private void storeRegistrationId(String regId) {
	    // The versionCode is saved with the id so getRegistrationId can detect an app update.
	    final int appVersion = getAppVersion(getApplicationContext());
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    
	    UserDM userDM = DatabaseManager.getUserDM();
	    userDM.pushRegistrationID = regId;
	    userDM.pushRegistrationAppVersion = appVersion;
	    
	    UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
		userDMDAO.update(userDM);
	}


	/**
	 * Static, so the guard holds across activity instances in the process. It stops a second
	 * create task from starting while one is running. It is cleared whether or not creation
	 * succeeded.
	 */
	private static boolean creatingUserOnServer = false;
	
	private class CreateUserOnServerAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			UserDM userDM = DatabaseManager.getUserDM();
			com.welvador.mycloud.server.persist.models.UserDM userServerDM = new com.welvador.mycloud.server.persist.models.UserDM();
			
			// Copies the local identity fields into a new server record.
			userServerDM.fbToken = userDM.FBToken;
			userServerDM.fbXId = userDM.FBxid;
			userServerDM.phoneNumber = userDM.PhoneNumber;
			userServerDM.pushRegistrationID = userDM.pushRegistrationID;
		
			NRequest nReq = new NCreate(userServerDM);
			NRequest.HandleRequestRet requestRet = nReq.handleRequest();
			
			// A missing response yields 0, which onPostExecute treats as failure.
			return (requestRet != null) ? requestRet.recordID : 0;
		}
		
		@Override
		protected void onPostExecute(Integer serverId) {
			// Only a positive id is stored. Registration then continues with the updated record.
			if (serverId > 0) { // update local db with new storeUserId
				UserDM userDM = DatabaseManager.getUserDM();
				userDM.storeUserId = serverId;
				UserDMDAO userDMDAO =
						new UserDMDAOImpl(DatabaseManager.getSQLDBase());
				userDMDAO.update(userDM);
				
				handleUserGCMRegistration(userDM);
			}
			creatingUserOnServer = false;
		}
	}
	
}
