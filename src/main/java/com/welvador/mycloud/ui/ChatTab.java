/*
 * Shows the chat threads held by ChatCacheManager, one row per thread that has at least one
 * message, and keeps the rows current while the screen is visible. onCreate builds the adapter and
 * wires the search filter, row taps and the long-press menu. onStart rebuilds every row from the
 * cache and then registers three receivers that patch rows in place: a new or updated thread, a
 * changed group name, and a new profile picture. onStop unregisters them, so events arrive only
 * between those two calls. Deleting a row removes its messages from the database and the cache,
 * and picking a contact opens an SMS thread, creating and storing it first if needed.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.SMSSend;
import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.ChatThreadAdapter;
import com.welvador.mycloud.ui.util.ChatThreadData;
import com.welvador.mycloud.ui.util.UIConstants;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ChatTab extends BaseActivity {

	/**
	 * Holds the ChatThreadData rows shown in the list. It is filled by reloadUI and the ADD event,
	 * changed by the other receivers and the delete action, and filtered by the search box.
	 */
	private ChatThreadAdapter mChatThreadAdapter = null;
	/**
	 * A new receiver object is created on each onStart and unregistered on the matching onStop, so
	 * these fields hold a registered receiver only between those calls.
	 */
	private BroadcastReceiver chatThreadEventBroadcast =null;
	private BroadcastReceiver setGroupNameBroadcast =null;
	private BroadcastReceiver setProfilePicBroadcast =null;
	/**
	 * Decoded once in onCreate and shared by every row that has no picture of its own; rows with
	 * more than one phone number use the group picture instead.
	 */
	private Bitmap mDefaultProfilePic = null;
	private Bitmap mDefaultGroupProfilePic = null;
	private EditText searchBox = null;

	/**
	 * Request code used by buttonAction's contact picker and checked in onActivityResult.
	 */
	private final int SMSCHAT_PICK_CONTACT = 1;
	/**
	 * Dialog ids for showDialog; they share one switch with UIConstants.PROGRESS_DIALOG_ID in
	 * onCreateDialog and onPrepareDialog, so every id must be distinct.
	 */
	private final int FB_BUDDY_NOT_ONLINE = 101;
	private final int CONFIRM_ACTIVATE_DIALOG_ID = 102;
	private final int PHONE_MTN_ONLY_DIALOG_ID = 103;

	/**
	 * Replaced each time the invite menu item is chosen; the INVITE_PICK_CONTACT result branch
	 * calls into it, so that branch relies on this dialog having been opened first.
	 */
	private InviteContactDialog mInviteContactDialog;
	/**
	 * Title and message applied to CONFIRM_ACTIVATE_DIALOG_ID in onPrepareDialog.
	 */
	private String confirm_active_dialog_title =null;
	private String confirm_active_dialog_text =null;

	private	TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Only this callback does work: each edit passes the whole current text to the adapter's
		// Filter, which narrows the rows as the user types.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mChatThreadAdapter.getFilter().filter(s);
		}

	};

	public ChatTab() {
		super();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_tab);
		// Decoded before any rows exist, because addListItems, run from onStart, uses these
		// bitmaps as fallbacks.
		mDefaultProfilePic = BitmapFactory.decodeResource(getResources(),R.drawable.buddy_profile_default);
		mDefaultGroupProfilePic = BitmapFactory.decodeResource(getResources(),R.drawable.groupchat_profile_default);

		List<ChatThreadData> __chatThreadDataList = new ArrayList<ChatThreadData>();

		// The adapter starts empty; rows are added by reloadUI on every onStart.
		mChatThreadAdapter = new ChatThreadAdapter(this, R.layout.chat_tab_list_item, __chatThreadDataList);

		ListView __listView =  (ListView) findViewById(R.id.chat_thread_list);
		__listView.setAdapter(mChatThreadAdapter);

		searchBox = (EditText)findViewById(R.id.searchb1);
		searchBox.addTextChangedListener(filterTextWatcher);

		__listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ChatThreadData __chatThreadData = (ChatThreadData) parent.getItemAtPosition(position);
				int __sessionTypeID = __chatThreadData.getSessionType();

				// An FB thread opens only if its first number is a key in the online FB buddy map;
				// otherwise the offline dialog is shown and no screen is started.
				if(__sessionTypeID == ChatScreen.SESSION_TYPE_FLAG_FB){
					Buddy __buddy = ChatCacheManager.getOnlineFBBuddiesMap().get(__chatThreadData.getmPhoneNumbers()[0]);
					if(__buddy == null ){
						showDialog(FB_BUDDY_NOT_ONLINE);
						return;
					}
				}

				String[] __buddyNumbers = __chatThreadData.getmPhoneNumbers();
				// ChatScreen receives every number of the row, an empty status message and group
				// name, and the row's session type.
				Intent __intent = new Intent(ChatTab.this, ChatScreen.class);
				__intent.putExtra(ChatScreen.CHATBUDDIES,__buddyNumbers);
				__intent.putExtra(ChatScreen.STATUS_MSG,"");
				__intent.putExtra(ChatScreen.GROUP_NAME,"");
				__intent.putExtra(ChatScreen.SESSION_TYPE_FLAG,__sessionTypeID);
				ChatTab.this.startActivity(__intent);

			}
		});

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(__listView);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rows are rebuilt before the receivers are registered. Events broadcast while the screen
		// was stopped are never received, so the full reload picks up whatever the cache changed
		// in the meantime.
		reloadUI();

		chatThreadEventBroadcast = new ChatThreadEventBroadcast();
		registerReceiver(chatThreadEventBroadcast, new IntentFilter(BroadcastDef.CHAT_THREAD_EVENT));

		setGroupNameBroadcast = new SetGroupNameBroadcastReceiver();
		registerReceiver(setGroupNameBroadcast, new IntentFilter(BroadcastDef.SET_GROUP_NAME_BROADCAST));

		setProfilePicBroadcast = new SetProfilePicBroadcastReceiver();
		registerReceiver(setProfilePicBroadcast, new IntentFilter(BroadcastDef.SET_PROFILE_PIC_BROADCAST));
	}

	@Override
	protected void onStop() {
		super.onStop(); 
		// Each receiver unregistered here was registered in onStart, which the onStart/onStop
		// pairing guarantees.
		unregisterReceiver(setProfilePicBroadcast);
		unregisterReceiver(chatThreadEventBroadcast);
		unregisterReceiver(setGroupNameBroadcast);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The menu is only for the thread list; its single item, id 0, is handled in
		// onContextItemSelected.
		if (v.getId() == R.id.chat_thread_list) { 
			menu.setHeaderTitle("Action"); 
			menu.add(0, 0, 0, "Delete");
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
		case 0: 
			// info.position is the pressed row's position, used to fetch that row from the
			// adapter.
			ChatThreadData __chatThreadData =mChatThreadAdapter.getItem(info.position);
			// Storage and cache are cleared first; only then is the row dropped from the adapter
			// and the list redrawn.
			removeChatThread(__chatThreadData);
			mChatThreadAdapter.remove(__chatThreadData);
			mChatThreadAdapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	/**
	 * Rebuilds the cache key from the row's numbers, fetches the cached thread, empties its
	 * message list, deletes each message row by id, and finally removes the thread from the cache.
	 */
	private void removeChatThread(ChatThreadData __chatThreadData){
		String[] __buddyNumbers = __chatThreadData.getmPhoneNumbers();
		int mSessionType =__chatThreadData.getSessionType();
		// A set makes the cache lookup independent of number order and collapses duplicate
		// numbers.
		Set<String> mBuddyNumbersSet = new HashSet<String>();
		for(String _bNumberIndex:__buddyNumbers){
			mBuddyNumbersSet.add(_bNumberIndex);
		}
		ChatThread chatThread = ChatCacheManager.getChatThread(mBuddyNumbersSet, mSessionType);


		// The messages are copied before the cached list is cleared, so their database ids are
		// still available for the deletes below.
		Vector<ChatMsg> chatMsgs = new Vector<ChatMsg>(); 
		for(int i =0; i < chatThread.mChatMsgList.size(); i++){ 
			chatMsgs.add(chatThread.mChatMsgList.get(i));
		}

		chatThread.mChatMsgList.clear();

		for(int i=0; i<chatMsgs.size(); i++){
			ChatMsg chatMsg = chatMsgs.get(i);
			ChatMsgDMDAO __chatMsgDMDAO = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
			__chatMsgDMDAO.delete(chatMsg.mChatMsgDM.id);
		}
		ChatCacheManager.removeChatThread(chatThread);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Converts cached threads into rows. Threads with no messages are skipped, and message 0 is
	 * treated as the latest one: it supplies the row's last-chat text, timestamp and read flag.
	 * The buddy order sets both the number array and the joined names.
	 */
	private void addListItems(List<ChatThread> _chatThreadList){
		for(ChatThread _chatThread: _chatThreadList){
			if(_chatThread.mChatMsgList.size()!=0){
				// The array is sized to the buddy count and slot 0 is filled directly, so every
				// thread reaching here must have at least one buddy.
				String[] __buddyNumbers = new String[_chatThread.mBuddyList.size()];
				__buddyNumbers[0] = _chatThread.mBuddyList.get(0).mBuddyDM.PhoneNumber;
				for(int j=1; j< _chatThread.mBuddyList.size(); j++){
					__buddyNumbers[j] =_chatThread.mBuddyList.get(j).mBuddyDM.PhoneNumber;
				}
				// MYCLOUD and SMS keep this default; only a single-buddy FB thread whose buddy is
				// in the online map gets a different picture, and any thread with several buddies
				// gets the group picture.
				Bitmap __profilePic = mDefaultProfilePic;

				if(_chatThread.mBuddyList.size()==1){
					if(_chatThread.chatThreadDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_FB){
						Buddy __buddy = ChatCacheManager.getOnlineFBBuddiesMap().get(_chatThread.mBuddyList.get(0).mBuddyDM.PhoneNumber);
						if(__buddy!=null){__profilePic =__buddy.profilePic;}
					}else if(_chatThread.chatThreadDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD){
						__profilePic = mDefaultProfilePic;
					}else if(_chatThread.chatThreadDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_SMS){
						__profilePic = mDefaultProfilePic;
					}
				}else{
					__profilePic =mDefaultGroupProfilePic;
				}
				ChatThreadData __chatThreadData = new ChatThreadData(__buddyNumbers,__profilePic,_chatThread.chatThreadDM.SessionTypeFlag);
				__chatThreadData.buddyName = fetchBuddyNames(_chatThread);
				// For file messages the stored text is a path and only its last part is shown,
				// e.g. "/sdcard/x/photo.jpg" becomes "photo.jpg"; an empty path is left as is.
				String __lastChat = _chatThread.mChatMsgList.get(0).mChatMsgDM.ChatMsg;
				// File messages show only the file name
				if((_chatThread.mChatMsgList.get(0).mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FILE_SEND ||
						_chatThread.mChatMsgList.get(0).mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FILE_RECV) &&
						__lastChat.length()>0){
					File __file = new File(__lastChat);
					__lastChat = __file.getName();
				}

				__chatThreadData.lastChat = __lastChat;
				__chatThreadData.timestamp =_chatThread.mChatMsgList.get(0).mChatMsgDM.CreatedDateTimeStamp;
				// isRead is stored as an int, and only 1 counts as read.
				__chatThreadData.isRead = _chatThread.mChatMsgList.get(0).mChatMsgDM.isRead==1;
				mChatThreadAdapter.add(__chatThreadData);
			}
		}

	}

	/**
	 * Clears every row and re-adds the threads grouped by session type, MYCLOUD then FB then SMS,
	 * which sets the order in which rows are added.
	 */
	private void reloadUI(){
		mChatThreadAdapter.clear();
		addListItems(ChatCacheManager.getChatThreadList(ChatScreen.SESSION_TYPE_FLAG_MYCLOUD));
		addListItems(ChatCacheManager.getChatThreadList(ChatScreen.SESSION_TYPE_FLAG_FB));
		addListItems(ChatCacheManager.getChatThreadList(ChatScreen.SESSION_TYPE_FLAG_SMS));
	}

	/**
	 * Receives a phone number whose profile picture changed and takes the picture from the MyCloud
	 * picture map. Numbers are compared in their AddressBook.reducePhoneNumber form, so
	 * differently formatted copies of the same number match. Rows with several numbers are
	 * skipped, and only the first matching row is updated: if one number has both a MYCLOUD and an
	 * SMS row, only the one added earlier changes.
	 */
	private class SetProfilePicBroadcastReceiver extends BroadcastReceiver{

		public void onReceive(Context arg0, Intent intent) {

			String __phoneNumber = intent.getStringExtra(BroadcastDef.SET_PROFILE_PIC_PHONENUMBER);
			final String __phoneNumberReduced = AddressBook.reducePhoneNumber(__phoneNumber);
			final Bitmap __profilePic = ChatCacheManager.getMyCloudProfilePicsMap().get(__phoneNumberReduced);

			// The map lookup happens in onReceive, and the row change is posted to the UI thread,
			// where the adapter is changed.
			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < mChatThreadAdapter.getCount(); i++) {
						ChatThreadData __chatThreadData = mChatThreadAdapter.getItem(i);
						if(__chatThreadData.getmPhoneNumbers().length > 1){continue;}

						if (AddressBook.reducePhoneNumber(__chatThreadData.getmPhoneNumbers()[0]).equals(__phoneNumberReduced)) {
							__chatThreadData.setProfilePic(__profilePic);
							mChatThreadAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});

		}
	}

	/**
	 * UPDATE events hand the new message to the adapter's updateMsg; ADD events build a new row;
	 * any other flag, including a missing one, is ignored. Missing extras default to a MYCLOUD
	 * session, the current time in seconds (milliseconds / 1000) and a message that is not the
	 * user's own.
	 */
	private class ChatThreadEventBroadcast extends BroadcastReceiver{

		public void onReceive(Context arg0, Intent intent) {
			int __chat_thread_event_flag = intent.getIntExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_NONE);

			if(__chat_thread_event_flag == BroadcastDef.CHAT_THREAD_EVENT_FLAG_UPDATE){
				String _lastChat = intent.getStringExtra(BroadcastDef.LAST_CHAT);
				int _sessionType = intent.getIntExtra(BroadcastDef.SESSION_TYPE, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				String[] _phoneNumbers = intent.getStringArrayExtra(BroadcastDef.PHONE_NUMBERS);
				long _chatTimestamp =intent.getLongExtra(BroadcastDef.CHAT_TIMESTAMP, System.currentTimeMillis()/1000);
				boolean _isMine =intent.getBooleanExtra(BroadcastDef.IS_MINE, false);

				mChatThreadAdapter.updateMsg(_lastChat, _sessionType, _phoneNumbers, _chatTimestamp, _isMine);
			}
			else if(__chat_thread_event_flag == BroadcastDef.CHAT_THREAD_EVENT_FLAG_ADD){
				String[] _buddyName = intent.getStringArrayExtra(BroadcastDef.BUDDY_NAME);
				String _lastChat = intent.getStringExtra(BroadcastDef.LAST_CHAT);
				int _sessionType = intent.getIntExtra(BroadcastDef.SESSION_TYPE, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				String[] _phoneNumbers = intent.getStringArrayExtra(BroadcastDef.PHONE_NUMBERS);
				long _chatTimestamp =intent.getLongExtra(BroadcastDef.CHAT_TIMESTAMP, System.currentTimeMillis()/1000);
				boolean _isMine =intent.getBooleanExtra(BroadcastDef.IS_MINE, false);

				// Joins the names with ", " so an ADD row matches reloadUI's format, e.g.
				// {"A","B"} gives "A, B".
				StringBuffer __buddyNames = new StringBuffer();
				for(int i=0; i< _buddyName.length; i++){
					// comma-separated, as reloadUI's fetchBuddyNames gives them
					if(i > 0){__buddyNames.append(", ");}
					__buddyNames.append(_buddyName[i]);
				}
				Bitmap __defaultProfilePic = mDefaultProfilePic;
				// Same rule as addListItems: more than one number means the group picture.
				if(_phoneNumbers.length > 1){__defaultProfilePic = mDefaultGroupProfilePic;}
				ChatThreadData __chatThreadData = new ChatThreadData(_phoneNumbers, __defaultProfilePic, _sessionType);
				__chatThreadData.buddyName = __buddyNames.toString();
				__chatThreadData.lastChat = _lastChat;
				__chatThreadData.timestamp =_chatTimestamp;

				Set<String> __buddyNumbersSet = new HashSet<String>();

				for(String _bNumberIndex:_phoneNumbers){__buddyNumbersSet.add(_bNumberIndex);}
				// The read flag comes from message 0 of the cached thread, so the thread must
				// already be cached with at least one message when ADD is broadcast.
				ChatThread __chatThread = ChatCacheManager.getChatThread(__buddyNumbersSet, _sessionType);
				__chatThreadData.isRead = __chatThread.mChatMsgList.get(0).mChatMsgDM.isRead==1;

				mChatThreadAdapter.add(__chatThreadData);
			}

		}
	}

	/**
	 * showDialog calls this once per id and reuses the dialog afterwards, so text that changes
	 * between showings is set in onPrepareDialog. Ids not handled here return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog __dialog = null;
		switch(id) {
		case PHONE_MTN_ONLY_DIALOG_ID:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("MTN")
			.setMessage("Please select an MTN phone number.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog __alert2 = builder2.create();
			__dialog = __alert2;
			break;
		case UIConstants.PROGRESS_DIALOG_ID:
			// Shows an indeterminate progress dialog whose title and text come from static
			// UIConstants fields that the caller sets before showDialog.
			__dialog = ProgressDialog.show(this, UIConstants.progress_dialog_title, UIConstants.progress_dialog_text, true);
			break;
		case FB_BUDDY_NOT_ONLINE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Offline").setMessage("Your Facebook Buddy is Not Available.");
			AlertDialog __alert = builder.create();
			__dialog = __alert;
			break;
		}
		return __dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the watcher added in onCreate.
		searchBox.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.chat_tab_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.inviteFriend:
			// A fresh dialog each time; the field keeps only the latest one for onActivityResult.
			mInviteContactDialog = new InviteContactDialog(this); 
			mInviteContactDialog.show();
			break;
		case R.id.settings:
			Intent __intent = new Intent(this, SettingsScreen.class);
			startActivity(__intent);
			break;
		default:
			// Items not handled here go to BaseActivity.
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	/**
	 * A MYCLOUD thread with a non-blank group name shows that name; every other thread shows its
	 * trimmed buddy names joined by ", ", e.g. " A " and "B" give "A, B". It reads groupName and
	 * buddy 0 without checks, so both must be present.
	 */
	private String fetchBuddyNames(ChatThread _chatThread){
		StringBuffer __gatherNames =new StringBuffer();
		if(_chatThread.chatThreadDM.groupName.trim().length()>0 && _chatThread.chatThreadDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD){
			__gatherNames.append(_chatThread.chatThreadDM.groupName);
		}else{
			__gatherNames.append(_chatThread.mBuddyList.get(0).mBuddyDM.Name.trim());
			for(int j=1; j< _chatThread.mBuddyList.size();j++){
				__gatherNames.append(", ");
				__gatherNames.append(_chatThread.mBuddyList.get(j).mBuddyDM.Name.trim());
			}
		}
		return __gatherNames.toString();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both branches run only for RESULT_OK and read the first row of the picked contact's URI;
		// a number that fails GlobalVars.isMTNNumber leads to the PHONE_MTN_ONLY_DIALOG_ID dialog.
		if (resultCode == RESULT_OK) {
			if(requestCode == InviteContactDialog.INVITE_PICK_CONTACT){
				// managedQuery ties the cursor to this activity's lifecycle, so it is not closed
				// here.
				Cursor cursor = managedQuery(intent.getData(), null, null, null, null);
				if (cursor.moveToFirst()) {
					int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
					String phoneNumber = cursor.getString(numberIndex);
					boolean isMatch = GlobalVars.isMTNNumber(phoneNumber);
					if (isMatch) {
						int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
						String name = cursor.getString(nameIndex);
						mInviteContactDialog.addContactItem(name,phoneNumber);
					} else {
						// The invite dialog is dismissed before the warning is shown, so the user
						// does not get both at once.
						mInviteContactDialog.dismiss();
						showDialog(PHONE_MTN_ONLY_DIALOG_ID);
					}
				}
			}
			if (requestCode == SMSCHAT_PICK_CONTACT) {
				Cursor cursor = managedQuery(intent.getData(), null, null, null, null);
				if (cursor.moveToFirst()) {
					int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
					String phoneNumber = cursor.getString(numberIndex);
					boolean isMatch = GlobalVars.isMTNNumber(phoneNumber);
					if (isMatch) {
						// The flag is set in memory and persisted only while it is 0, so the
						// update runs at most once while it stays 1.
						if(DatabaseManager.getUserDM().ActivateSMS == 0){
							DatabaseManager.getUserDM().ActivateSMS = 1;
							UserDMDAO __userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
							__userDMDAO.update(DatabaseManager.getUserDM());
						}
						// The cleaned number, not the raw picker value, is the cache key, the
						// stored buddy number and the number passed to ChatScreen.
						phoneNumber = AppGeneral.cleanPhoneNumber(phoneNumber);
						int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
						String name = cursor.getString(nameIndex);

						Set<String> __buddyNumbersSet = new HashSet<String>();
						__buddyNumbersSet.add(phoneNumber);
						ChatThread __chatThread = ChatCacheManager.getChatThread(__buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_SMS);

						// No cached SMS thread exists for this number, so one is created: the
						// buddy is ensured, a ChatThreadDM row is created, and one link row per
						// buddy joins them. The link rows read __chatThreadDM.id after create, so
						// they rely on create filling it in.
						if(__chatThread == null){
							//Add the number for this chatThread
							List<String> __buddyPhoneList = new ArrayList<String>();
							__buddyPhoneList.add(phoneNumber);
							List<BuddyDM> __buddyDMList = AppGeneral.addBuddyIfNotExist(__buddyPhoneList, ChatScreen.SESSION_TYPE_FLAG_SMS);

							//Create a new Chat Thread entry for this buddy
							ChatThreadDM __chatThreadDM = new ChatThreadDM();
							__chatThreadDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_SMS;
							ChatThreadDMDAO __chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
							__chatThreadDMDAO.create(__chatThreadDM);

							List<Buddy> __buddyList = new ArrayList<Buddy>();
							for(BuddyDM __buddyDM: __buddyDMList){
								Buddy __buddy = new Buddy(__buddyDM);
								__buddyList.add(__buddy);	

								//Create the chatThreadDMBuddyDMDAO for this entry
								ChatThreadDMBuddyDMDAO __chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
								ChatThreadDMBuddyDM __chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
								__chatThreadDMBuddyDM.BuddyDMID = __buddyDM.id;
								__chatThreadDMBuddyDM.ChatThreadDMID = __chatThreadDM.id;
								__chatThreadDMBuddyDMDAO.create(__chatThreadDMBuddyDM);
							}
							List<ChatMsg> __chatMsgList = new ArrayList<ChatMsg>();
							// The new thread has no messages, so addListItems skips it until a
							// message exists.
							ChatCacheManager.addChatThread(new ChatThread(__chatThreadDM,__chatMsgList,__buddyList));
						}

						//Open the chat screen for this buddy
						Intent __intent = new Intent(this,ChatScreen.class);
						// The set holds exactly one cleaned number, so this is a one-element
						// array.
						String[] __buddyNumbers = __buddyNumbersSet.toArray(new String[0]);
						__intent.putExtra(ChatScreen.CHATBUDDIES,__buddyNumbers);
						__intent.putExtra(ChatScreen.STATUS_MSG,"");
						__intent.putExtra(ChatScreen.GROUP_NAME,"");
						__intent.putExtra(ChatScreen.SESSION_TYPE_FLAG,ChatScreen.SESSION_TYPE_FLAG_SMS);
						startActivity(__intent);

					} else {
						showDialog(PHONE_MTN_ONLY_DIALOG_ID);
					}
				}
			}
		}
	}
	/**
	 * Only btn_sms is handled; it opens the phone picker, and the choice comes back to
	 * onActivityResult under SMSCHAT_PICK_CONTACT.
	 */
	public void buttonAction(View v) {
		//onActivityResult() handles the action
		Button clicked = (Button) v;
		switch(clicked.getId())
		{
		case R.id.btn_sms:
			Intent intent = new Intent("android.intent.action.PICK");
			// Asks the picker for phone entries, so the returned URI has the Phone.NUMBER and
			// Phone.DISPLAY_NAME columns read in onActivityResult.
			intent.setType("vnd.android.cursor.dir/phone_v2");
			startActivityForResult(intent, SMSCHAT_PICK_CONTACT);
			break;
		}
	}
	
	/**
	 * Matches rows by reduced-number set equality, checked with containsAll in both directions:
	 * broadcast {a,b} matches row {b,a} but not {a} or {a,b,c}. Session type is not compared, and
	 * only the first matching row is updated. A blank name restores the joined buddy names from
	 * the cached thread; otherwise the group name replaces them.
	 */
	private class SetGroupNameBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context arg0, Intent intent) {
			String[] __phoneNumbers = intent.getStringArrayExtra(BroadcastDef.SET_GROUP_NAME_PHONENUMBERS);
			final String __groupName = intent.getStringExtra(BroadcastDef.SET_GROUP_NAME_NAME);
			final Set<String> __phoneNumberSet = new HashSet<String>();

			for(int i =0;i<__phoneNumbers.length;i++){
				__phoneNumberSet.add(AddressBook.reducePhoneNumber(__phoneNumbers[i]));
			}

			runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < mChatThreadAdapter.getCount(); i++) {
						ChatThreadData __chatThreadData = mChatThreadAdapter.getItem(i);
						Set<String> __buddyPhoneNumberSet = new HashSet<String>();
						for(int j =0;j<__chatThreadData.getmPhoneNumbers().length;j++){
							__buddyPhoneNumberSet.add(AddressBook.reducePhoneNumber(__chatThreadData.getmPhoneNumbers()[j]));
						}
						if (__phoneNumberSet.containsAll(__buddyPhoneNumberSet) && __buddyPhoneNumberSet.containsAll(__phoneNumberSet)) {
							if(__groupName.trim().length()==0){
								int __sessionType = __chatThreadData.getSessionType();
								ChatThread chatThread = ChatCacheManager.getChatThread(__buddyPhoneNumberSet, __sessionType);
								__chatThreadData.buddyName = fetchBuddyNames(chatThread);
							}else{
								__chatThreadData.buddyName =__groupName;
							}
							mChatThreadAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the progress dialog, sends GlobalVars.SMSMsg to the first given number and waits for
	 * the result, then reports it with a toast. onPreExecute sets the static title and text before
	 * showDialog because onCreateDialog and onPrepareDialog read them.
	 */
	private class ShareTask extends AsyncTask<String, Void, Integer> {

		private String __msgString =null;

		protected void onPreExecute() {
			super.onPreExecute();
			UIConstants.progress_dialog_title = getResources().getString(R.string.share_dialg_title);
			UIConstants.progress_dialog_text = getResources().getString(R.string.share_dialg_text);
			showDialog(UIConstants.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(String... _phoneNumbers) {
			Integer __retCode = 0;

			SMSSend __smsSend = new SMSSend(_phoneNumbers[0], GlobalVars.SMSMsg);
			// Polls every 2 seconds on the background thread until doneStatus leaves 0; an
			// interrupt is logged and polling continues. A final status of 1 gives code 2, and any
			// other status gives code 3.
			while (__smsSend.doneStatus == 0){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					AppGeneral.handleException(getClass().getName(),120, e);
				}
			} 
			if(__smsSend.doneStatus == 1){ 
				__msgString = "Cool! Get cool rewards by telling More Friends!";
				__retCode = 2;
			}else{
				__retCode = 3;
			}

			return __retCode;
		}


		protected void onProgressUpdate(Void _void) {

		}

		/**
		 * Runs on the UI thread and dismisses the dialog shown in onPreExecute; code 2 shows the
		 * success text and code 3 the failure toast, while 0 and 1 show nothing.
		 */
		protected void onPostExecute(Integer _retCode) {
			dismissDialog(UIConstants.PROGRESS_DIALOG_ID);
			if(_retCode == 0 || _retCode == 1){ 

			}else if(_retCode == 2){
				Toast.makeText(ChatTab.this, __msgString, Toast.LENGTH_LONG).show();
			}else if(_retCode == 3){ 
				Toast.makeText(ChatTab.this, "SMS failed.", Toast.LENGTH_LONG).show();
			}
		}  

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case UIConstants.PROGRESS_DIALOG_ID:
			ProgressDialog __progressDialog =(ProgressDialog) dialog;
			__progressDialog.setTitle(UIConstants.progress_dialog_title); 
			__progressDialog.setMessage(UIConstants.progress_dialog_text);
			break;
		case CONFIRM_ACTIVATE_DIALOG_ID:
			AlertDialog __alertDialog = (AlertDialog)dialog;
			__alertDialog.setTitle(confirm_active_dialog_title); 
			__alertDialog.setMessage(confirm_active_dialog_text);
			break;
		}

	} 
}
