/*
 * Models one chat list row: entry type, text, delivery and transfer state, sender name, file path,
 * the ChatMsg it came from, and an avatar chosen at construction. The avatar comes from the shared
 * memory cache, then from a JPEG in the app folder (which is then cached), and otherwise from the
 * default, and the list adapter reads it through getChatPic.
 */
package com.welvador.mycloud.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;

import java.io.File;

public class ChatListData {

	/**
	 * Values for entryFlag; the adapter has a layout for each of them except ENTRY_NONE.
	 */
	public final static int ENTRY_NONE = 0;
	public final static int ENTRY_NOTIFY = 1;
	public final static int ENTRY_AD = 2;
	public final static int ENTRY_MY_MSG = 3;
	public final static int ENTRY_BUDDY_MSG = 4;
	public final static int ENTRY_FILE_SEND_MSG = 5;
	public final static int ENTRY_FILE_RECV_MSG = 6;

	private Bitmap chatPic = null;
	public CharSequence textData = null;
	public int entryFlag = 0;
	public int deliveryFlag = 0;
	/**
	 * Held in seconds; the adapter widens it to long and multiplies by 1000 before formatting.
	 */
	private int timestamp = 0;
	public String mFilePath = null; 
	public String mBuddyName = null;
	private String PhoneNumber = null;
	public boolean isTransmitted = false;
	public boolean doDownload = false;
	public int fileTransmMax = 0;
	public int fileTransmCount = 0;

	private ChatMsg mChatMsg = null;
	
	public ChatListData(String _phoneNumber, Bitmap _defaultProfileImg, int _sessionType, int _entryFlag, ChatMsg _chatMsg, int _timestamp) {
    	PhoneNumber = _phoneNumber;
    	entryFlag = _entryFlag;
    	this.mChatMsg = _chatMsg;
    	timestamp = _timestamp;
    	
    	// Only MyCloud rows with a non-empty number that are not file entries look up a real
    	// picture; file rows and rows with an empty number always get the default.
    	if (_sessionType==ChatScreen.SESSION_TYPE_FLAG_MYCLOUD &&
    			_phoneNumber.length()>0 && entryFlag!=ENTRY_FILE_SEND_MSG && entryFlag!=ENTRY_FILE_RECV_MSG) {
    		// The reduced number keys both the cache entry and the JPEG file name.
    		String key = AddressBook.reducePhoneNumber(_phoneNumber);

    		//Try fetching from memory.
    	 	Bitmap cachedPic = ChatCacheManager.getMyCloudProfilePicsMap().get(key);
    	 	if (cachedPic == null) {
    	 		//Try fetching from sdcard.
    	 		String folderPath = AppGeneral.appFolderPath();
    	    	String filePath = folderPath + key + ".jpg";
    	    	File file = new File(filePath);
	            if (file.exists()) {
	            	Bitmap profBitmap = BitmapFactory.decodeFile(filePath);
	            	//Add to map.
	            	ChatCacheManager.getMyCloudProfilePicsMap().put(key, profBitmap);
	            	chatPic = profBitmap;
	            } else {
	            	chatPic = _defaultProfileImg;
	            }
    	 	} else {
				chatPic = cachedPic;
			}
    	} else {
    		chatPic = _defaultProfileImg;
    	}
    }

	public Bitmap getChatPic() {
		return chatPic;
	}

	public void setChatPic(Bitmap _chatPic) {
		chatPic = _chatPic;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public ChatMsg getmChatMsg() {
		return mChatMsg;
	}

	
}
