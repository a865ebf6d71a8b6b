/*
 * A dialog, sized to 90% of the display, that collects a list of phone numbers to invite and then
 * texts each one a download message. Numbers enter the list in one of two ways: typed in and added
 * with the add button, or passed to addContactItem by the hosting activity after a phone book
 * pick. The invite button checks every entry, joins the numbers into one comma-separated string
 * and asks for confirmation. On "Yes", ShareTask sends one SMS per number in the background and
 * waits for each send's status. It then shows a single toast that either lists the failed numbers
 * or reports success.
 */
package com.welvador.mycloud.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.network.SMSSend;
import com.welvador.mycloud.ui.util.ContactItem;
import com.welvador.mycloud.ui.util.ContactsAdapter;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;

public class InviteContactDialog extends Dialog implements View.OnClickListener {
	public static final String INVITE_COMPLETED_BROADCAST_ACTION = "com.welvador.leticenter.ui.InviteContactDialog.InviteCompletedBroadcastReceiverAction";
	public static final String NO_INVITE_SENT = "NO_INVITE_SENT";
	/**
	 * Request code for the phone book pick, so the hosting Activity's result for this pick arrives
	 * under code 0.
	 */
	public static final int INVITE_PICK_CONTACT = 0;

	private Context mContext;
	private ContactsAdapter mAdapter;
	private Button mInviteButton, mPhonebookButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast truncates toward zero, so a 1080 by 1920 display gives a 972 by 1728 window.
		int possibleWidth = (int) (MyZoneApplication.getDisplayW() * 0.90);
		int possibleHeight = (int) (MyZoneApplication.getDisplayH() * 0.90);
		getWindow().setLayout(possibleWidth, possibleHeight);

	}

	/**
	 * The whole view is built here, so the list and buttons are wired before the dialog is first
	 * shown.
	 */
	public InviteContactDialog(Context context) {
		super(context, R.style.transparent_dialog);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View addContactView = inflater.inflate(R.layout.recepient_contact, null);
		final EditText et = (EditText) addContactView.findViewById(R.id.recepientContactET);
		ImageButton addBt = (ImageButton) addContactView.findViewById(R.id.addButton);
		// The adapter starts empty, and both add paths check hasContact first, so the same number
		// string is not listed twice.
		mAdapter = new ContactsAdapter(context, R.layout.contact_item_view, new ArrayList<ContactItem>());
		ListView lv = (ListView) addContactView.findViewById(R.id.recepients);
		lv.setAdapter(mAdapter);
		addBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String recepient = et.getText().toString();
				// The field is cleared before validation, so it empties even when the entry is
				// rejected.
				et.setText("");
				if (mAdapter.hasContact(recepient))
					Toast.makeText(mContext, "Contact already added", Toast.LENGTH_SHORT).show();
				else if (recepient.trim().length() > 8) {
					// Only the name lookup uses the reduced number, and the raw typed text is what
					// gets stored and later texted. When no name is found, the typed text doubles
					// as the display name.
					String recepientString = AddressBook.reducePhoneNumber(recepient);
					String name = AddressBook.fetchContactName(recepientString);
					name = (name == null) ? recepient : name;
					mAdapter.add(new ContactItem(name, recepient));
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, "Invalid Contact", Toast.LENGTH_LONG).show();

				}

			}
		});

		mInviteButton = (Button) addContactView.findViewById(R.id.button1);
		mPhonebookButton = (Button) addContactView.findViewById(R.id.button2);

		mInviteButton.setOnClickListener(this);
		mPhonebookButton.setOnClickListener(this);

		setContentView(addContactView);
	}

	public void onClick(View v) {
		if (v == mPhonebookButton) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			((Activity) mContext).startActivityForResult(intent, INVITE_PICK_CONTACT);
		} else if (v == mInviteButton) {
			showSendConfirmationDialog();
		}
	}

	/**
	 * Builds comma-joined name and number strings from every list entry, then swaps this dialog
	 * for a yes/no confirmation.
	 */
	private void showSendConfirmationDialog() {
		String recepientNames = "";
		String recepientNos = "";
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ContactItem recepient = mAdapter.getItem(i);
			// A single entry shorter than 9 characters aborts the whole invite, and nothing is
			// sent.
			if (recepient.getPhoneNo().trim().length() < 9) {
				Toast.makeText(mContext, "Phone number must be at least 9 digits long", Toast.LENGTH_LONG).show();
				return;
			}
			// Entries are joined with ", ", so two entries give "Ann, Bob" here and "0241234567,
			// 0551234567" for the numbers.
			recepientNames += ((recepientNames.length() > 0) ? ", " : "") + recepient.getName();
			recepientNos += ((recepientNos.length() > 0) ? ", " : "") + recepient.getPhoneNo();

		}
		// This is reached only with an empty list, since any entry that passes the check above is
		// at least 9 characters long.
		if (recepientNos.trim().length() == 0)
			Toast.makeText(mContext, "Please add at least one contact.", Toast.LENGTH_LONG).show();
		else {
			// This dialog is dismissed before the confirmation appears, so answering "No" closes
			// only the alert and leaves the recipient list hidden.
			dismiss();
			final String contacts = recepientNos;
			new AlertDialog.Builder(mContext).setTitle("Confirmation").setMessage("Send Invite(s) to " + recepientNames + "?").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new ShareTask().execute(contacts);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	public void addContactItem(String name, String phoneNumber) {
		if (mAdapter.hasContact(phoneNumber))
			Toast.makeText(mContext, "Contact already added", Toast.LENGTH_SHORT).show();
		else {
			// Commas in the name become spaces, so "Doe, Jane" is stored as "Doe  Jane" and cannot
			// be mistaken for a separator in the joined name list.
			mAdapter.add(new ContactItem(name.replace(",", " "), phoneNumber));
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the invites off the UI thread and returns 2 when every send reports status 1, or 3
	 * when at least one does not.
	 */
	private class ShareTask extends AsyncTask<String, Void, Integer> {
		private String msgString = null;
		private String link = "http://bit.ly/1cZ90fq";
		private String recepient = null;

		@Override
		protected Integer doInBackground(String... params) {
			recepient = params[0];
			Integer retCode = 0;
			// Splitting on "," alone keeps the space after each separator, so "0241234567,
			// 0551234567" yields "0241234567" and " 0551234567". Each piece is passed to SMSSend
			// as is.
			String[] recepients = recepient.split(",");
			String failed = "";
			for (int i = 0; i < recepients.length; i++) {
				SMSSend smsSend = new SMSSend(recepients[i], "I've sent you a link to download " + mContext.getString(R.string.app_name) + " chat: " + link);
				// Polls every 2 seconds until this send's status leaves 0, so recipients are
				// handled strictly one after another. An interrupt is only printed, and polling
				// continues.
				while (smsSend.doneStatus == 0) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Any final status other than 1 counts as a failure for that number.
				if (smsSend.doneStatus != 1) {
					failed += ((failed.length() > 0) ? ", " : "") + recepients[i];
				}
			}
			if (failed.length() > 0) {
				retCode = 3;
				msgString = "Failed to send Invite(s) to: " + failed;
			} else {
				retCode = 2;
				msgString = "Invite(s) sent!";
			}

			return retCode;
		}

		protected void onPostExecute(Integer retCode) {
			if (retCode == 2 || retCode == 3) {
				// The application context is used because this dialog was dismissed before the
				// task started.
				Toast.makeText(MyZoneApplication.getAppContext(), msgString, Toast.LENGTH_LONG).show();

			}

		}
	}
}
