/*
 * Looks up device contacts by phone number and trims numbers to their last nine characters, so the
 * same number written with different prefixes compares equal.
 */
package com.welvador.mycloud.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class AddressBook {

	/**
	 * Returns the display name of the first contact that the phone lookup matches, or null when no
	 * contact matches.
	 */
	public static String fetchContactName(String contactNumber) {
		String contactName = null;
		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME,
				PhoneLookup._ID };

		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(contactNumber));

		Cursor c = MyZoneApplication.getAppContext().getContentResolver()
				.query(uri, projection, null, null, null);

		if (c.moveToFirst()) {
			contactName = c.getString(c
					.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		}
		c.close();

		return contactName;
	}

	public static String reducePhoneNumber(String phoneNumber) {
		// For example "+359888123456" has 13 characters, so the first 4 are dropped, giving
		// "888123456". Input of nine characters or fewer is returned unchanged.
		if (phoneNumber.length() > 9) {
			int diff = phoneNumber.length() - 9;
			phoneNumber = phoneNumber.substring(diff, phoneNumber.length());
		}
		return phoneNumber;
	}

}
