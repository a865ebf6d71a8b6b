/*
 * Keeps a process-wide, static cache of chat threads in three lists, one per session type
 * (MyCloud, FB, SMS), plus shared maps of online FB buddies and profile pictures. The first call
 * that finds any list null loads all three from the database. That load also resends every stored
 * message not yet marked delivered. Callers look up a thread by the exact set of member numbers,
 * add or remove threads in place, and rename buddies. Adding a thread marks its messages read and
 * broadcasts an event within the app. An SMS receiver is registered lazily and released by stop().
 */
package com.welvador.mycloud.chat;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.components.SMSChatReceiver;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This is a singleton app level cache manager for chat related objects
 * It manages the mappings of users VS chat threads and user VS profile pics
 * Every construct to maintain the list of chat threads VS chat session flag
 * 
 *
 */
public class ChatCacheManager {

	/**
	 * Returned directly by its getter, so callers fill and read it in place; nothing in this class
	 * clears it.
	 */
	private static Map<String,Buddy> mOnlineFBBuddiesMap = new HashMap<String,Buddy>();
	private static Map<String,Bitmap> mMyCloudProfilePicsMap = new HashMap<String,Bitmap>();
	
	/**
	 * Null means not yet loaded; loadChatThreads replaces all three lists together.
	 */
	private static List<ChatThread> mMCChatThreadList = null;
	private static List<ChatThread> mFBChatThreadList = null;
	private static List<ChatThread> mSMSChatThreadList = null;
	
	/**
	 * Null means no receiver is registered; set by getSMSMsgBroadcast and cleared by stop().
	 */
	private static BroadcastReceiver smsMsgBroadcast = null;
	
	/**
	 * Making the constructor private as it is a static class without any object instantiation
	 */
	private ChatCacheManager() {}
	
	
	
	public static Map<String, Buddy> getOnlineFBBuddiesMap() {
		return mOnlineFBBuddiesMap;
	}
	
	/**
	 * 	for returning pic profiels
	 */
	public static Map <String, Bitmap> getMyCloudProfilePicsMap() {
		return mMyCloudProfilePicsMap;
	}
	
	
	public static BroadcastReceiver getSMSMsgBroadcast()
	{
		// Registers only on the first call after start or after stop(), so repeated calls return
		// the same receiver without registering it twice.
		if(smsMsgBroadcast == null)
		{
			smsMsgBroadcast = new SMSChatReceiver();	
		
			IntentFilter smsMsgfilter = new IntentFilter(SMSChatReceiver.SMS_RECEIVED);
			// The highest possible priority, so ordered broadcasts reach this receiver before
			// lower-priority ones.
			smsMsgfilter.setPriority(Integer.MAX_VALUE);
			MyZoneApplication.getAppContext().registerReceiver(smsMsgBroadcast, smsMsgfilter);
		}
		
		return smsMsgBroadcast;
	}
	
	
	public static void stop()
	{
		// Does nothing when no receiver is registered; clearing the field lets a later
		// getSMSMsgBroadcast register again.
		if(smsMsgBroadcast!=null)
		{
			MyZoneApplication.getAppContext().unregisterReceiver(smsMsgBroadcast);
			smsMsgBroadcast = null;
		}
	}
	
	public static void addChatThread(ChatThread _chatThread)
	{
		// The thread's SessionTypeFlag must be one of the three session flags; any other value
		// gives a null list and the add below throws.
		List<ChatThread> searchList = getChatThreadList(_chatThread.chatThreadDM.SessionTypeFlag);
		
		// Index 0 puts the newest thread first, matching the front insertion used when loading.
		searchList.add(0, _chatThread);
		
		//Mark all the received msgs as "read"
		if(_chatThread.mChatMsgList.size() > 0)
		{
			ChatMsgDMDAO msgDMDAOImpl = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
			
			for (int i = 0; i < _chatThread.mChatMsgList.size(); i++) {
				ChatMsgDM chatMsgDM = _chatThread.mChatMsgList.get(i).mChatMsgDM;
				// Only unread messages are written back, so messages already read cost no database
				// update.
				if(chatMsgDM.isRead == 0)
				{
					chatMsgDM.isRead = 1;
					msgDMDAOImpl.update(chatMsgDM);				
				}
			}

			List<String> buddyNames = new ArrayList<String>();
			List<String> buddyPhones = new ArrayList<String>();
			for (int i = 0; i < _chatThread.mBuddyList.size(); i++) {
				Buddy buddy = _chatThread.mBuddyList.get(i);
				buddyNames.add(buddy.mBuddyDM.Name);
				buddyPhones.add(buddy.mBuddyDM.PhoneNumber);
			}
			
			// Sent only when the thread has at least one message. setPackage limits delivery to
			// this app's own package.
			Intent chatThreadEvent = new Intent("com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT");
			chatThreadEvent.putExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_ADD);
			chatThreadEvent.putExtra("BUDDY_NAME", buddyNames.toArray(new String[0]));
			chatThreadEvent.putExtra("LAST_CHAT", "");
			chatThreadEvent.putExtra("SESSION_TYPE", _chatThread.chatThreadDM.SessionTypeFlag);
			chatThreadEvent.putExtra("PHONE_NUMBERS", buddyPhones.toArray(new String[0]));
			// Seconds, not milliseconds: 12,345,678 ms becomes 12,345.
			chatThreadEvent.putExtra("CHAT_TIMESTAMP", System.currentTimeMillis()/1000);
			chatThreadEvent.putExtra("IS_MINE", true);
			chatThreadEvent.setPackage(MyZoneApplication.getAppContext().getPackageName());
			MyZoneApplication.getAppContext().sendBroadcast(chatThreadEvent);
		}
	}
	
	public static ChatThread getChatThread(Set<String> _matchNumbersSet, int _sessionTypeFlag)
	{
		// Returns the first thread in list order whose member numbers equal the given set, or
		// null.
		return fetchChatThread(_matchNumbersSet, _sessionTypeFlag);
	}
	
	public static void removeChatThread(ChatThread _chatThread)
	{
		List<ChatThread> searchList = getChatThreadList(_chatThread.chatThreadDM.SessionTypeFlag);
		
		// Removes by equals from the cached list only; the database is not touched here.
		searchList.remove(_chatThread);
	}
	
	/**
	 * Returns the live cached list, not a copy, so changes by callers affect the cache. Flags
	 * other than the three give null.
	 */
	public static List<ChatThread> getChatThreadList(int _sessionTypeFlag)
	{
		List<ChatThread> searchList = null;
		
		if(_sessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD)
			searchList = getMCChatThreadList();
		else if(_sessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_FB)
			searchList = getFBChatThreadList();
		else if(_sessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_SMS)
			searchList = getSMSChatThreadList();
		
		return searchList;
	}
	
	public static void updateCache(BuddyDM _buddyDM, int _sessionTypeFlag)
	{
		// Renames the buddy only in threads of the given session type.
		updateCacheThread(getChatThreadList(_sessionTypeFlag), _buddyDM);		
	}
	
	private static List<ChatThread> getMCChatThreadList()
	{
		// A null list triggers loadChatThreads, which rebuilds all three lists, not just this one.
		if(mMCChatThreadList == null)
			loadChatThreads();
		
		return mMCChatThreadList;
	}
	
	private static List<ChatThread> getFBChatThreadList()
	{
		if(mFBChatThreadList == null)
			loadChatThreads();
		
		return mFBChatThreadList;
	}
	
	private static List<ChatThread> getSMSChatThreadList()
	{
		if(mSMSChatThreadList == null)
			loadChatThreads();
		
		return mSMSChatThreadList;
	}
	
	private synchronized static void loadChatThreads()
	{
		// New lists replace the old ones, so anything held only in the previous lists is dropped.
		mMCChatThreadList = new ArrayList<ChatThread>();
		mFBChatThreadList = new ArrayList<ChatThread>();
		mSMSChatThreadList = new ArrayList<ChatThread>();
		
		ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
		// Every row is cast to ChatThreadDM below, so readAll must return only chat thread rows.
		List<ClientDM> chatThreadDMList = chatThreadDMDAO.readAll();
		
		/**
		 * Load the chat threads one by one
		 */
		for (ClientDM clientDMIndex : chatThreadDMList) {
			
			List<ChatMsg> chatMsgList = loadChatMsgs(clientDMIndex.id);
			List<Buddy> buddyList = loadChatThreadBuddies(clientDMIndex.id);
			
			ChatThread chatThread = new ChatThread((ChatThreadDM)clientDMIndex, chatMsgList, buddyList);
			// A thread whose flag matches none of the three is not listed, but its undelivered
			// messages are still resent below.
			if(((ChatThreadDM)clientDMIndex).SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD)
				mMCChatThreadList.add(0,chatThread);
			else if(((ChatThreadDM)clientDMIndex).SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_FB)
				mFBChatThreadList.add(0,chatThread);
			else if(((ChatThreadDM)clientDMIndex).SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_SMS)
				mSMSChatThreadList.add(0,chatThread);
			
			// Kept in buddy order and sent as both BuddyPhones and chatMembers.
			String[] phoneNumbers = new String[buddyList.size()];
			for (int i = 0; i < buddyList.size(); i++) {
				BuddyDM buddyDM = buddyList.get(i).mBuddyDM;
				phoneNumbers[i] = buddyDM.PhoneNumber;
			}
			
			/**
			 * Recovery/retransmission code
			 * If a particular chat message is not delivered, then retransmit once again 
			 * Loop through all the msgs and find those msgs whose delivery flag is "FALSE", if so then retransmit
			 */
			// A copy: the thread is already listed, so a message arriving meanwhile joins chatMsgList.
			for (ChatMsg chatMsg : new ArrayList<ChatMsg>(chatMsgList)) {
				// Runs on every reload, so each undelivered message is sent again each time the
				// cache is rebuilt. Ads are stored undelivered too, but are no message to send.
				if(chatMsg.mChatMsgDM.DeliveryFlag == ChatMsgDM.DELIVERY_FLAG_OFF && chatMsg.mChatMsgDM.MsgFlag != ChatMsgDM.MSG_FLAG_AD)
				{
					//Resending an already composed message
					N_ReqChatMsg chatRequest = new N_ReqChatMsg();
					// The request is rebuilt from the stored text plus the current user's status
					// and phone number, not from the original request.
					chatRequest.ChatMsg = chatMsg.mChatMsgDM.ChatMsg;
					chatRequest.StatusMsg = DatabaseManager.getUserDM().StatusMsg;
					chatRequest.groupName = chatThread.chatThreadDM.groupName; //Setting this tag for group chat
					chatRequest.isFBChat = chatThread.chatThreadDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_FB ? 1 : 0;//FB chat for a FB session
					// The cast keeps only the low 32 bits, so a timestamp above 2,147,483,647
					// wraps to a different value.
					chatRequest.someID = (int)(chatMsg.mChatMsgDM.CreatedDateTimeStamp);
					chatRequest.name = DatabaseManager.getUserDM().PhoneNumber;
					chatRequest.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
					chatRequest.BuddyPhones = phoneNumbers; //Setting all the members in the group for individual chat and group chat
					chatRequest.chatMembers = phoneNumbers;
					// FB chats go over the Java connection and all others over the C++ connection.
					N_ReqChatMsgDAO chatMsgRequestDAO = new N_ReqChatMsgDAOImpl(chatRequest.isFBChat == 1 ? NetworkManager.getJavaConnection() : NetworkManager.getCppConnection());
					chatMsgRequestDAO.request(chatRequest);
				}
			}
		}
	}
	
	/**
	 * Resolves the thread's members through its join rows. Each BuddyDM is filled by reading it by
	 * id, and the list follows join-row order.
	 */
	private static List<Buddy> loadChatThreadBuddies(int _chatThreadID)
	{
		List<Buddy> buddiesList = new ArrayList<Buddy>(); 
		
		ChatThreadDMBuddyDMDAOImpl chatBuddyDMDAOImpl = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
		List<ClientDM> chatThreadBuddyList = chatBuddyDMDAOImpl.readFK("ChatThreadDMID", _chatThreadID);
		BuddyDMDAO buddyDMDAOImpl = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
		
		for (ClientDM clientDMIndex : chatThreadBuddyList) {
			ChatThreadDMBuddyDM chatThreadDMBuddyDM = (ChatThreadDMBuddyDM)clientDMIndex;
			BuddyDM buddyDM = new BuddyDM();
			buddyDM.id = chatThreadDMBuddyDM.BuddyDMID;
			buddyDMDAOImpl.read(buddyDM);
			Buddy buddy = new Buddy(buddyDM);
			buddiesList.add(buddy);
		}
		
		return buddiesList;
	}
	
	/**
	 * Front insertion reverses database order before sorting. Because Collections.sort is stable,
	 * messages that compare equal keep that reversed order.
	 */
	private static List<ChatMsg> loadChatMsgs(int _chatThreadID)
	{
		List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		
		ChatMsgDMDAOImpl msgDMDAOImpl = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
		List<ClientDM> chatMsgDMList = msgDMDAOImpl.readFK("ChatThreadDMID", _chatThreadID);
		for (ClientDM clientDMIndex : chatMsgDMList) {
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.mChatMsgDM = (ChatMsgDM)clientDMIndex;
			chatMsgList.add(0,chatMsg);
		}
		
		Collections.sort(chatMsgList);
		
		return chatMsgList;
	}
	
	private static ChatThread fetchChatThread(Set<String> _matchNumbersSet, int _sessionTypeFlag)
	{
		// Same flag rule as addChatThread: an unknown flag gives a null list and the loop throws.
		List<ChatThread> searchList = getChatThreadList(_sessionTypeFlag);
		
		for (int i = 0; i < searchList.size(); i++) {
			ChatThread chatThread = searchList.get(i);
			
			Set<String> buddyNumbersSet = new HashSet<String>();
			Set<String> reducedMatchNumbers;
			// FB members are compared as stored. Other sessions run both sides through
			// AddressBook.reducePhoneNumber, so different spellings of one number can match.
			if(_sessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_FB){
				for (Buddy buddyIndex : chatThread.mBuddyList) {
					buddyNumbersSet.add(buddyIndex.mBuddyDM.PhoneNumber);
				}
				// Duplicates in the caller's set already collapse because it is a Set.
				reducedMatchNumbers = _matchNumbersSet;
			}
			else{
				for (Buddy buddyIndex : chatThread.mBuddyList) {
					buddyNumbersSet.add(AddressBook.reducePhoneNumber(buddyIndex.mBuddyDM.PhoneNumber));
				}
				reducedMatchNumbers = new HashSet<String>();
				Iterator<String> phoneNumberItr = _matchNumbersSet.iterator();
				while (phoneNumberItr.hasNext()) {
					String phoneNumber = phoneNumberItr.next();
					reducedMatchNumbers.add(AddressBook.reducePhoneNumber(phoneNumber));
				}
			}
			
			// Containment both ways means set equality. For example, a thread with members {A, B}
			// does not match a query of {A}, but it does match a query of {B, A}.
			if(buddyNumbersSet.containsAll(reducedMatchNumbers) && reducedMatchNumbers.containsAll(buddyNumbersSet))
				return chatThread;
		}
		
		return null;
	}
	
	/**
	 * Matches buddies by id across every thread in the list and copies only Name; the buddy's
	 * other fields and the database stay unchanged.
	 */
	private static void updateCacheThread(List<ChatThread> _chatThreadVec, BuddyDM _buddyDM)
	{
		for (int i = 0; i < _chatThreadVec.size(); i++) {
			List<Buddy> mBuddyList = _chatThreadVec.get(i).mBuddyList;
			for (int j = 0; j < mBuddyList.size(); j++) {
				Buddy buddy = mBuddyList.get(j);
				if(buddy.mBuddyDM.id == _buddyDM.id)
					buddy.mBuddyDM.Name = _buddyDM.Name;
			}
		}
	}
	
}
