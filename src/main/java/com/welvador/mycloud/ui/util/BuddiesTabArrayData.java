/*
 * Row model for buddy lists holding the name, status, session icon and blocked flag, plus a
 * profile picture chosen once at construction.
 */
package com.welvador.mycloud.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;

import java.io.File;

public class BuddiesTabArrayData {
	private Bitmap profilePic = null;
	
	public Bitmap sessionIcon = null;
	public CharSequence textData = null;
	public CharSequence statusMsg = "";
	public int ID = 0;
	public boolean isFB = false;	
	
	private String phoneNumber = null;
	
	public int blockedFlag;
	
	public BuddiesTabArrayData(String phoneNumber, Bitmap defaultProfileImg, int sessionType, int blockedFlag) {
		this.phoneNumber = phoneNumber;
		this.blockedFlag = blockedFlag;
		
		// Only MyCloud sessions look for a per-number picture. The shared cache keyed by the
		// reduced phone number is checked first, then key.jpg in the app folder, which is decoded
		// and cached so later rows for the same number skip the file; any other session type gets
		// the default image.
		if(sessionType == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD) {
			String key = AddressBook.reducePhoneNumber(phoneNumber);
		
			Bitmap cachedPic = ChatCacheManager.getMyCloudProfilePicsMap().get(key);
			if(cachedPic == null) {
				String folderPath = AppGeneral.appFolderPath();
				String filePath = folderPath+key+".jpg";
				File file = new File(filePath);
				
				if(file.exists()) {
					Bitmap decodedBitmap = BitmapFactory.decodeFile(filePath);
					ChatCacheManager.getMyCloudProfilePicsMap().put(key, decodedBitmap);
					
					this.profilePic = decodedBitmap;
				} else {
					this.profilePic = defaultProfileImg;
				}	
			} else {
				this.profilePic = cachedPic;
			}
			
		} else {
			this.profilePic = defaultProfileImg;
		}
	}
	
	public Bitmap getProfilePic() {
		return this.profilePic;
	}
	
	public String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	/**
	 * Replaces only this row's picture; the shared cache keeps its entry.
	 */
	public void setProfilePic(Bitmap profilePicValue) {
		this.profilePic = profilePicValue;
	}
}
