/*
 * Shows the terms text and lets the user agree or disagree. onCreate builds an HTML string around
 * the app name, and onStart renders it into the agreement view, so onCreate must run first.
 * Agreeing opens LoginRegister. Disagreeing sends the kill broadcast and stops MCService. Either
 * choice then finishes this screen.
 */
package com.welvador.mycloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.system.MCService;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.util.MyZoneApplication;

public class LicenseScreen extends BaseActivity {
	private String APP_NAME = null;
	private String TERMS_OF_SERVICE = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_screen);

		APP_NAME = getResources().getString(R.string.app_name);

		// Built as HTML with <br/> breaks because onStart renders it through Html.fromHtml. The
		// app name is spliced in three times.
		TERMS_OF_SERVICE = APP_NAME + " is a multifunctional communication application for mobile telephony devices designed to enrich your communication lifestyles, needs and wants. It seeks to bring you a richer experience and better value in modern mobile telephony." + "<br/><br/>"
				+ "The "
				+ APP_NAME
				+ " name, logo and application are registered trademarks and properties of the Sample Holdings and are protected by copyright law."
				+ "<br/><br/>"
				+ "Use of logo, name and application are subject to territorial laws and legal terms and cannot be used to breach or violate any laws or legal terms." + "<br/><br/>" + "For more info please visit<br/><a href=''>www.sample-holdings.example/app</a>" + "<br/><br/>" + "By clicking proceed, you acknowledge and agree to the " + APP_NAME + " terms of service, privacy policy." + "<br/><br/>";

	}

	@Override
	protected void onStart() {
		super.onStart();
		TextView tv = (TextView) findViewById(R.id.agreementText);
		// Runs on every start, so the text is set again each time the screen becomes visible.
		tv.setText(Html.fromHtml(TERMS_OF_SERVICE));

	}

	/**
	 * A click from any other view skips both branches but still reaches finish below.
	 */
	public void buttonAction(View v) {
		if (v.getId() == R.id.disagreeBt) {
			Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.KILL_INTENT");
			MyZoneApplication.getAppContext().sendBroadcast(intent);
			// The broadcast is sent first, then the service is stopped through the application
			// context.
			stopService(new Intent(MyZoneApplication.getAppContext(), MCService.class));
		} else if (v.getId() == R.id.agreeBt) {
			Intent intent = new Intent(MyZoneApplication.getAppContext(), LoginRegister.class);
			startActivity(intent);

		}
		finish();
	}

}
