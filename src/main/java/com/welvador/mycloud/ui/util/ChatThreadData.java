/*
 * Holds one chat thread's row data: buddy name, last message, creation time in seconds, read and
 * current flags, plus the thread's phone numbers, session type and profile picture. The
 * constructor picks the picture. For a MyCloud session with exactly one number, it looks up the
 * reduced number in the shared ChatCacheManager map, and then a JPEG named after that number in
 * the app folder. In every other case it uses the default image passed in.
 */
package com.welvador.mycloud.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;

import java.io.File;

public class ChatThreadData {
	private Bitmap profilePic 			= null;
	private int sessionType 			= 0;
	private String[] mPhoneNumbers 		= null;
	public CharSequence buddyName 		= null;
	public CharSequence lastChat 		= null;
	/**
	 * Whole seconds since the epoch, taken when the object is built; for example, 5999 ms becomes
	 * 5.
	 */
	public long timestamp 				= System.currentTimeMillis() / 1000;
	public boolean isRead 				= false;
	public boolean isCurrent 			= false;
	
	public ChatThreadData(String[] _phoneNumbers, Bitmap _defaultProfileImg, int _sessionType){
		sessionType = _sessionType;
		mPhoneNumbers = _phoneNumbers;
  
		// Single-party chats use the cached or stored profile picture of the buddy
		if(_sessionType == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD && mPhoneNumbers.length == 1){
			String reducedPhoneNo = AddressBook.reducePhoneNumber(mPhoneNumbers[0]);
			Bitmap bitmap = ChatCacheManager.getMyCloudProfilePicsMap().get(reducedPhoneNo);
			if(bitmap == null){
				String appFolderPath = AppGeneral.appFolderPath();
				String filePath = appFolderPath + reducedPhoneNo + ".jpg";
				final File profileF = new File(filePath);
				if(profileF.exists()){
					Bitmap gImage = BitmapFactory.decodeFile(filePath);
					// Caching the decoded file lets later threads for the same number skip the
					// disk read.
					ChatCacheManager.getMyCloudProfilePicsMap().put(reducedPhoneNo, gImage);
					profilePic = gImage;					
				} else{
					profilePic = _defaultProfileImg;
				}				
			} else{
				profilePic = bitmap;
			} 
		} else {
			profilePic = _defaultProfileImg;
		}
	}
	public Bitmap getProfilePic(){
		return profilePic;
	}
	public void setProfilePic(Bitmap _profilePic){
		profilePic = _profilePic;
	}
	public String[] getmPhoneNumbers() {
		return mPhoneNumbers;
	}
	public int getSessionType(){
		return sessionType;
	}
}
