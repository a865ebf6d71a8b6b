/*
 * Shared base for the app's screens. Each instance registers a receiver for the kill broadcast in
 * onCreate and unregisters it in onDestroy, so any component can close every open screen by
 * sending KILL_INTENT. On each resume it also starts a token fetch when a stored user has an id
 * but no token yet.
 */
package com.welvador.mycloud.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.system.BroadcastDef;

public class BaseActivity extends Activity {
	
	private KillReceiver mKillReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mKillReceiver = new KillReceiver();
		this.registerReceiver(mKillReceiver, new IntentFilter(BroadcastDef.KILL_INTENT));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		this.unregisterReceiver(mKillReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(DatabaseManager.getUserDM() != null) {
			if(DatabaseManager.getUserDM().FBToken.length() == 0 && DatabaseManager.getUserDM().FBxid.length() > 0) {
				// The checkbox is looked up in whichever layout the subclass set, and findViewById
				// returns null when that layout has no such view.
				CheckBox activateFB = (CheckBox) this.findViewById(R.id.facebookChannelCheckBox);
				
				FBFetchTokenTask tokenTask = new FBFetchTokenTask(this, activateFB);
				tokenTask.execute();
			}
			
			else if(DatabaseManager.getUserDM().FBToken.length() > 0) {
				
			}
		}
	}
	
	private final class KillReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.finish();
		}	
	}
}
