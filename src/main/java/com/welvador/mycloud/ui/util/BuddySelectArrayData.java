/*
 * Builds one selectable buddy row: a phone number, check and Facebook flags, display text and a
 * profile picture that is resolved once at construction. For MyCloud sessions the picture comes
 * from the shared in-memory cache, then from a JPEG in the app folder (which is then cached), and
 * otherwise from the supplied default.
 */
package com.welvador.mycloud.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;

import java.io.File;

public class BuddySelectArrayData {
	private Bitmap profilePic = null;
	public Bitmap sessionIcon = null;
	public CharSequence textData = null;
	public CharSequence statusMsg = "";
	public int ID = 0;
	public boolean isFB = false;
	public boolean isChecked = false;
	private String phoneNumber = null;

    public BuddySelectArrayData(String _phoneNumber, Bitmap _defaultProfileImg, int _sessionType) {
    	phoneNumber = _phoneNumber;

    	if (_sessionType == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD) {
    		// The reduced number is the key for both the memory cache and the file name, so the
    		// two lookups stay in step.
    		String key = AddressBook.reducePhoneNumber(phoneNumber);

    		//Try fetching from memory.
    	 	Bitmap cachedPic = ChatCacheManager.getMyCloudProfilePicsMap().get(key);
    	 	if (cachedPic == null) {
    	 		//Try fetching from sdcard.
    	 		String folderPath = AppGeneral.appFolderPath();
    	    	String filePath = folderPath + key + ".jpg";
    	    	File file = new File(filePath);
	            // Only an existing file is decoded and cached; a missing file falls back to the
	            // default without caching anything.
	            if (file.exists()) {
	            	Bitmap profBitmap = BitmapFactory.decodeFile(filePath);
	            	//Add to map.
	            	ChatCacheManager.getMyCloudProfilePicsMap().put(key, profBitmap);
	            	profilePic = profBitmap;
	            } else {
	            	profilePic = _defaultProfileImg;
	            }
    	 	} else {
				profilePic = cachedPic;
			}
    	} else {
    		profilePic = _defaultProfileImg;
    	}
    }

    public Bitmap getProfilePic() {
        return profilePic;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
