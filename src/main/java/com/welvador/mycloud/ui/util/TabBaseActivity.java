/*
 * Registers a receiver for the app's kill broadcast when the activity is created and unregisters
 * it when it is destroyed; on that broadcast the activity finishes itself, just as BaseActivity
 * screens do.
 */
package com.welvador.mycloud.ui.util;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welvador.mycloud.system.BroadcastDef;

/**
 * The TabActivity counterpart of BaseActivity: finishes on the app's kill broadcast.
 */
public class TabBaseActivity extends TabActivity {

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

        // The receiver object registered in onCreate must be the one passed here; unregistering a
        // receiver that was never registered throws.
        this.unregisterReceiver(mKillReceiver);
    }

    private final class KillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TabBaseActivity.this.finish();
        }
    }
}
