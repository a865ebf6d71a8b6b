/*
 * Holds shared helpers for phone cleanup, error reporting, the app folder on external storage,
 * chat notifications, buddy records, time display and thumbnail size parameters. Buddy handling
 * runs from addBuddyIfNotExist through fetchBuddy, which reduces the number except for session
 * type 2 and matches on session type. Missing buddies are created from the online buddy map or
 * from device contacts. The notification helper reads buddy names from the same database to build
 * its text.
 */
package com.welvador.mycloud.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.ui.ChatScreen;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppGeneral {

	/**
	 * Keeps only digits and '+', so "+1 (555) 010-2" becomes "+15550102". Input with neither
	 * yields an empty string.
	 */
	public static String cleanPhoneNumber(String PhoneNumber) {
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < PhoneNumber.length(); i++) {
			char x = PhoneNumber.charAt(i);
			if (Character.isDigit(x) || x == '+')
				strBuffer.append(x);
		}
		return strBuffer.toString();
	}

	/**
	 * Reports the message to the analytics tracker as a non-fatal exception and echoes it to
	 * standard output.
	 */
	public static void handleError(String error) {
		EasyTracker.getTracker().sendException(error, false);
		System.out.println(error);
	}

	/**
	 * Builds "TAG [NO]: message", for example "Chat [3]: timeout", and then reports it the same
	 * way handleError does.
	 */
	public static void handleException(String TAG, int NO, Exception ex) {
		String exceptionStr = TAG + " [" + NO + "]: " + ex.getMessage();
		EasyTracker.getTracker().sendException(exceptionStr, false);
		System.out.println(exceptionStr);
	}

	/**
	 * Creates only a single folder, named after the app label, at the external storage root. It
	 * returns true if the folder already exists, otherwise it returns mkdir's result.
	 */
	public static boolean createAppFolderIfNotExist() {
		File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator
				+ MyZoneApplication.getAppContext().getString(R.string.app_name));
		if (!file.exists()) {
			return file.mkdir();
		}
		return true;
	}

	/**
	 * Makes sure the folder exists, ignoring the result, and returns its path with a trailing
	 * separator so file names can be appended directly.
	 */
	public static String appFolderPath() {
		createAppFolderIfNotExist();
		return Environment.getExternalStorageDirectory() + File.separator
				+ MyZoneApplication.getAppContext().getString(R.string.app_name)
				+ File.separator;
	}

	/**
	 * Posts a notification whose tap opens ChatScreen with the buddy numbers, status, group name
	 * and session type as extras. The notification id is chatThreadDMID, so a newer message in the
	 * same thread replaces that thread's notification instead of adding another.
	 */
	public static void setMsgNoficationService(CharSequence tickerText,
			String title, String[] buddyPhoneNumbers, int sessionTypeFlag,
			String statusMessage, String groupName, int chatThreadDMID) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) MyZoneApplication
				.getAppContext().getSystemService(ns);

		int icon = R.drawable.app_iconb_on;
		CharSequence contentTitle = title;
		CharSequence contentText = tickerText;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(
				MyZoneApplication.getAppContext(), ChatScreen.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Both profile image extras carry bitmaps decoded from bundled drawables rather than the
		// buddies' own pictures.
		notificationIntent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.L_PROFILEIMG",
				BitmapFactory.decodeResource(MyZoneApplication.getAppContext()
						.getResources(), R.drawable.buddy_profile_default));
		notificationIntent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.R_PROFILEIMG",
				BitmapFactory.decodeResource(MyZoneApplication.getAppContext()
						.getResources(), R.drawable.mc));

		StringBuffer buddies = new StringBuffer();

		BuddyDMDAO buddyDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
		// Each number is reduced to nine characters before the lookup, and the first record's name
		// is appended with ", " between names, for example "Ann, Bob".
		for (int i = 0; i < buddyPhoneNumbers.length; i++) {
			List<ClientDM> records = buddyDAO.readField("PhoneNumber",
					AddressBook.reducePhoneNumber(buddyPhoneNumbers[i]));
			BuddyDM buddy = (BuddyDM) records.get(0);

			if (i > 0)
				buddies.append(", ");

			buddies.append(buddy.Name);
		}

		notificationIntent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES",
				buddyPhoneNumbers);
		notificationIntent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG",
				statusMessage);
		notificationIntent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME",
				groupName);
		notificationIntent.putExtra(
				"com.welvador.mycloud.LAUNCH_ACTIVITY.SESSION_TYPE_FLAG", sessionTypeFlag);

		// The thread id as request code gives each thread its own pending intent; FLAG_CANCEL_CURRENT
		// replaces only that thread's earlier one. FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(
				MyZoneApplication.getAppContext(), chatThreadDMID, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_ONE_SHOT);

		Context context = MyZoneApplication.getAppContext();

		// Auto-cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Vibration depends on the user's VibrateAlert setting, while lights are added in every
		// case.
		if (DatabaseManager.getUserDM().VibrateAlert != 0)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.defaults |= Notification.DEFAULT_LIGHTS;

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(chatThreadDMID, notification);
	}

	/**
	 * Returns one BuddyDM for each input number, in the same order. Any number with no buddy of
	 * this session type gets a new record, which is persisted immediately. For type 2 the name
	 * comes from the online buddy map; otherwise it comes from contacts. In both cases the name
	 * falls back to the raw number.
	 */
	public static List<BuddyDM> addBuddyIfNotExist(List<String> phoneNumbers,
			int sessionTypeFlag) {
		List<BuddyDM> buddies = new ArrayList<BuddyDM>();

		for (String phone : phoneNumbers) {
			BuddyDM buddy = fetchBuddy(phone, sessionTypeFlag);
			if (buddy == null) {
				String BuddyName;
				// session type 2: Facebook session
				if (sessionTypeFlag == 2) {
					Buddy fbBuddy = ChatCacheManager
							.getOnlineFBBuddiesMap().get(phone);
					BuddyName = (fbBuddy == null) ? phone : fbBuddy.mBuddyDM.Name;
				} else {
					BuddyName = AddressBook.fetchContactName(AddressBook
							.reducePhoneNumber(phone));
					if (BuddyName == null)
						BuddyName = phone;
				}

				buddy = new BuddyDM();
				buddy.Name = BuddyName;
				buddy.PhoneNumber = phone;
				buddy.SessionTypeFlag = sessionTypeFlag;
				BuddyDMDAO buddyDAO = new BuddyDMDAOImpl(
						DatabaseManager.getSQLDBase());
				buddyDAO.create(buddy);
			}
			buddies.add(buddy);
		}
		return buddies;
	}

	/**
	 * Returns the first stored buddy with this number whose SessionTypeFlag matches, or null.
	 * Because of the flag check, one number can have a separate record for each session type.
	 */
	private static BuddyDM fetchBuddy(String phoneNumber, int sessionTypeFlag) {
		BuddyDM buddy = null;

		BuddyDMDAO buddyDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
		String phone = phoneNumber;
		// Facebook sessions (type 2) store the id unreduced
		if (sessionTypeFlag != 2)
			phone = AddressBook.reducePhoneNumber(phoneNumber);
		List<ClientDM> records = buddyDAO.readField("PhoneNumber",
				phone);

		int i;
		for (i = 0; i < records.size(); i++) {
			BuddyDM buddyTmp = (BuddyDM) records.get(i);
			if (buddyTmp.SessionTypeFlag == sessionTypeFlag) {
				buddy = buddyTmp;
				break;
			}
		}
		return buddy;
	}

	/**
	 * Formats the time as lowercase 12-hour text, such as "09:15 pm", and adds a days-ago suffix
	 * when the time is before today's local midnight.
	 */
	public static String formatDateTimeForDisplay(long timeMillis) {
		final String TIME_FORMAT = "hh:mm aa";
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		String result = sdf.format(timeMillis);
		result = result.toLowerCase();

		Calendar c = Calendar.getInstance();
		Date d = new Date();
		c.setTime(d);
		// c now holds today's midnight, the boundary between the plain time and the suffixed form.
		// Times later than midnight, including future ones, get no suffix.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		d = new Date(timeMillis);
		long diffInMillis = d.getTime() - c.getTimeInMillis();
		StringBuffer displayResult = new StringBuffer();
		displayResult.append(result);
		if (diffInMillis < 0) {
			final float millisInDay = 24f * 60f * 60f * 1000f;
			// The day difference is truncated toward zero and then incremented. An evening time
			// yesterday gives about -0.2, so 0 + 1 shows "(1 day ago)". A time 30 hours before
			// midnight gives -1.25, so 1 + 1 shows "(2 days ago)".
			float diffInDaysF = diffInMillis / millisInDay;
			int diffInDays = Math.abs((int) diffInDaysF);
			diffInDays += 1;

			displayResult.append(" (");
			displayResult.append(diffInDays);

			if (diffInDays == 1)
				displayResult.append(" day ago");
			else
				displayResult.append(" days ago");

			displayResult.append(")");
		}
		return displayResult.toString();
	}

	/**
	 * Tints the spinner's indeterminate drawable with a fixed color using MULTIPLY blending.
	 */
	public static final void setProgressBarColor(ProgressBar progressBar) {
		progressBar.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#00749b"), android.graphics.PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Reads width and height string resources such as "120dp" or "120.0dip" and keeps the integer
	 * part before the first '.' or, if there is none, before the 'd'. It converts that to pixels
	 * and returns "&sw=W&sl=H". For example, 120 at density 2.0 gives 240.5, which is cast to 240.
	 */
	public static final String getImageDimensionParams(int thumbnailWidthResId, int thumbnailHeightResId) {
		String thumbWidthS = MyZoneApplication.getAppContext().getString(
				thumbnailWidthResId);
		int dIndex = thumbWidthS.indexOf('.');
		if (dIndex == -1)
			dIndex = thumbWidthS.indexOf('d');
		final int thumbnailWidth = Integer.parseInt(thumbWidthS.substring(0,
				dIndex));

		String thumbHeightS = MyZoneApplication.getAppContext().getString(
				thumbnailHeightResId);
		dIndex = thumbHeightS.indexOf('.');
		if (dIndex == -1)
			dIndex = thumbHeightS.indexOf('d');
		final int thumbnailHeight = Integer.parseInt(thumbHeightS.substring(0,
				dIndex));

		final String imgDimensionParams = "&sw="
				+ (int) MyZoneApplication.dpToPx(thumbnailWidth) + "&sl="
				+ (int) MyZoneApplication.dpToPx(thumbnailHeight);
		
		return imgDimensionParams;
	}
}
