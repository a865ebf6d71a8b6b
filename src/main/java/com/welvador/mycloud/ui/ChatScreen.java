/*
 * Shows and drives one chat with a set of buddies, for one of three session types: the app's own
 * network (MyCloud), SMS, or Facebook chat. onStart reads the buddy numbers and session type from
 * the launching intent and looks up the cached ChatThread. It then fills the header and the newest
 * 30 messages, and registers six broadcast receivers that onStop removes again. Outgoing text goes
 * on screen at once and is stored and sent by ChatTask off the UI thread; files are stored and
 * handed to NTServices for upload. Incoming messages, delivery receipts, upload progress, status
 * changes and picture changes arrive as broadcasts and update the adapter and header. A stored
 * message and its list entry are matched by the message's creation timestamp in whole seconds.
 */
package com.welvador.mycloud.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.ChatConstants;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.SMSSend;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.components.SMSChatReceiver;
import com.welvador.mycloud.network.dao.request.N_ReqBuddyStatusDAO;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqBuddyStatusDAOImpl;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqBuddyStatus;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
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
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.ChatListAdapter;
import com.welvador.mycloud.ui.util.ChatListData;
import com.welvador.mycloud.ui.util.Smiley;
import com.welvador.mycloud.ui.util.SmileyAdapter;
import com.welvador.mycloud.ui.util.UIConstants;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The inner receivers, the task and the click handlers all read mBuddyNumbersSet, mSessionType,
 * mChatThread and the adapter directly, so onStart must have set these before any of them runs.
 */
public class ChatScreen extends BaseActivity 
{	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the camera, gallery and
	 * buddy-picker results apart only by these values, so they must stay distinct.
	 */
	private static final int ATTACH_REQUEST 				= 1;
	private static final int BUDDY_SELECT_RESULT 			= 2;

	private static final int CAMERA_PIC_REQUEST 			= 0;
	/**
	 * Dialog ids for showDialog; they share one switch in onCreateDialog with
	 * UIConstants.PROGRESS_DIALOG_ID and SMILEY_DIALOG_ID, so equal values would not compile.
	 */
	private static final int CHANGE_GROUP_CHAT_NAME_DIALOG 	= 101;
	private static final int GROUP_CHAT_MEMBERS_DIALOG 		= 102;
	private static final int PHOTO_SOURCE_DIALOG_ID 		= 103;

	/**
	 * Media kinds accepted by getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE 				= 1;
	public static final int MEDIA_TYPE_VIDEO 				= 2;
	
	/**
	 * Intent extra keys. onStart needs CHATBUDDIES, a String array of phone numbers, and
	 * SESSION_TYPE_FLAG, one of the SESSION_TYPE_FLAG_* ints. ChatMsgBroadcastReceiver reads
	 * STATUS_MSG and GROUP_NAME as strings from incoming chat broadcasts.
	 */
	public static final String SESSION_TYPE_FLAG 			= "com.welvador.mycloud.LAUNCH_ACTIVITY.SESSION_TYPE_FLAG";
	public static final String CHATBUDDIES 					= "com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES";
	public static final String STATUS_MSG 					= "com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG";
	public static final String GROUP_NAME 					= "com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME";
	public static final String L_PROFILEIMG 				= "com.welvador.mycloud.LAUNCH_ACTIVITY.L_PROFILEIMG";
	public static final String R_PROFILEIMG 				= "com.welvador.mycloud.LAUNCH_ACTIVITY.R_PROFILEIMG";
	
	/**
	 * Smiley images, kept in step with mSmileyText: entry i of one goes with entry i of the other
	 * in the text watcher and in the smiley dialog. Both arrays must therefore keep the same
	 * length and order.
	 */
	public static final int[] mSmileyIcons = new int[] 
	{ 
		R.drawable.emoji01, R.drawable.emoji02,
		R.drawable.emoji03, R.drawable.emoji04,
		R.drawable.emoji05, R.drawable.emoji06,
		R.drawable.emoji07, R.drawable.emoji08,
		R.drawable.emoji09, R.drawable.emoji10,
		R.drawable.emoji11, R.drawable.emoji12,
		R.drawable.emoji13, R.drawable.emoji14,
		R.drawable.emoji15, R.drawable.emoji16,
		R.drawable.emoji17, R.drawable.emoji18,
		R.drawable.emoji19, R.drawable.emoji20,
		R.drawable.emoji21, R.drawable.emoji22,
		R.drawable.emoji23, R.drawable.emoji24,
		R.drawable.emoji25, R.drawable.emoji26,
		R.drawable.emoji27, R.drawable.emoji28,
		R.drawable.emoji29, R.drawable.emoji30,
		R.drawable.emoji31, R.drawable.emoji32,
		R.drawable.emoji33, R.drawable.emoji34,
		R.drawable.emoji35, R.drawable.emoji36,
		R.drawable.emoji37, R.drawable.emoji38,
		R.drawable.emoji39 
	};
	
	public static final int[] chatTickIcons = new int[]
    { 
    	R.drawable.onetick, R.drawable.twoticks
    };
	
	public static final String[] chatTickText = 
	{ 
		"|||||", 
		"=====",
	};

    /**
     * Text codes that the text watcher turns into the matching mSmileyIcons image and that the
     * smiley dialog inserts. The watcher scans these from first to last and masks each match, so
     * an earlier code takes overlapping characters before a later code can see them.
     */
    public static final String[] mSmileyText = 
	{ 
    	"8-D", ":-D", "^_^", "B-)",
    	";-)", ":-]", ";]*", "B-*", 
    	":-*", ";-P", "x-P", ":-P",
    	"8-|", "8o|", "v_v", ")-)",
    	"x-(", "'-(", "\"-D", ":=O",
    	"B'(", ":_(", ":_o", "B((",
		"x((", "):o", ">:(", "x-D",
    	":)P", ":XX", "B))", "x-O",
    	"3:)", "3:(", ":-o", ":-#",
    	":-|", ":-\\", "o:)",
	};
	
	/**
	 * Session kinds carried in SESSION_TYPE_FLAG. They pick the header icon, the input length
	 * limit, how ChatTask delivers a message, and whether attachments, adding buddies and blocking
	 * apply.
	 */
	public static final int SESSION_TYPE_FLAG_MYCLOUD 	= 0;
	public static final int SESSION_TYPE_FLAG_SMS 		= 1;
	public static final int SESSION_TYPE_FLAG_FB 		= 2;

	/**
	 * Longest message, in characters, that the input field accepts for each session type; onStart
	 * installs the matching LengthFilter. SMS_MSG_LEN_MAX also sets the part size in sendSMS and
	 * the room check for the SMS suffix in ChatTask.
	 */
	private final int MYCLOUD_MSG_LEN_MAX 	= 1000;
	private final int SMS_MSG_LEN_MAX 		= 140;
	private final int FB_MSG_LEN_MAX 		= 1000;

	/**
	 * Suffix made of the app name in brackets, built in onCreate. ChatTask appends it to an SMS
	 * part only when the part leaves enough room under SMS_MSG_LEN_MAX.
	 */
	private String SMS_MYCLOUD_AD 			= null;
	
	/**
	 * Static, so a recorder or player dialog opened by one ChatScreen is still reachable by the
	 * next; onStart destroys any that is left over before it rebuilds the screen.
	 */
	private static RecordAudioDialog mRecordAudioDialog = null;

	/**
	 * Thread for the current buddy set and session, fetched from ChatCacheManager in onStart. Its
	 * mChatMsgList holds the newest messages first, because every new message here is inserted at
	 * index 0.
	 */
	private ChatThread mChatThread 			= null;
	/**
	 * At most this many of the newest messages are shown and marked read when the screen starts.
	 */
	private final int CHAT_DISPLAY_SIZE 	= 30;
	/**
	 * Longest side, in pixels, that createThumbnail aims for when it shrinks an image attachment.
	 */
	private final int MYCLOUD_PIC_SIZE 		= 50;

	/**
	 * Picture for the buddy header and buddy entries. It starts as the default drawable; onStart
	 * replaces it with an online, cached or stored profile picture when one is found.
	 */
	private Bitmap buddyPic 				= null;
	/**
	 * Own picture on sent entries: myDefaultPic, or the Facebook profile picture in a Facebook
	 * session.
	 */
	private Bitmap myPic 					= null;
	private Bitmap myDefaultPic 			= null;
	private Bitmap adPic 					= null;
	private Bitmap mDefaultGroupProfilePic 	= null;

	/**
	 * Header title as last shown; fetchBuddyNames and the group-name dialog change it.
	 */
	private CharSequence mTextData 				= null;
	private List<ChatListData> mChatListDataList= null;
	private ChatListAdapter mChatListAdapter 	= null;

	/**
	 * Receivers created and registered in onStart and unregistered in onStop. Each start makes new
	 * instances, so these fields always hold the currently registered ones.
	 */
	private BroadcastReceiver mChatMsgBroadcast = null;
	private BroadcastReceiver mChatRefreshMyProfPicBroadcastReceiver = null;
	private BroadcastReceiver mUpdateUploadProgressBroadcastReceiver = null;
	private BroadcastReceiver mProcessOnlineStatusReceiver = null;
	private BroadcastReceiver setStatusMsgBroadcast 		= null;
	private BroadcastReceiver setProfilePicBroadcast 		= null;
	/**
	 * Member phone numbers from the launching intent, used as the key into ChatCacheManager. A
	 * size of 1 means a one-to-one chat; a larger size means a group chat.
	 */
	private Set<String> mBuddyNumbersSet 					= null;
	/**
	 * Members whose stored buddy row is marked blocked. identifyBlockedBuddies fills it in MyCloud
	 * sessions only, and sendChatMsg checks it. Since it is a set, adding the same number again on
	 * a later onStart changes nothing.
	 */
	private Set<String> mBlockedBuddyNumbersSet 			= new HashSet<String>();
	/**
	 * -1 until onStart reads SESSION_TYPE_FLAG. A missing extra also yields -1, which matches none
	 * of the session branches.
	 */
	private int mSessionType 								= -1;
	
	/**
	 * Target of the camera capture. doTakeCameraPicture creates it, and onActivityResult reads it
	 * back when CAMERA_PIC_REQUEST returns.
	 */
	private static Uri fileUri 								= null;
	private static File imageFile 							= null;
	
	/**
	 * After every edit, overlays each smiley code typed into the input with its image.
	 */
	private TextWatcher textWatcher = new TextWatcher() 
	{
		String prevString = "";
		String currString = "";
		CharSequence mNewText = null;
		int mNewTextStart = 0;
		int mNewTextEnd = 0;

		@Override
		public void afterTextChanged(Editable s) 
		{
			EditText msgEditText = (EditText)findViewById(R.id.chat_text);
			// Working copy of the text. Matched codes are overwritten with 'X', so the copy keeps
			// its length and its indices still line up with s.
			String tmpText = new String(s.toString());

			// span every smiley text with its icon; matched characters are masked so the next search moves on
			for (int i = 0; i < mSmileyText.length; i++)
			{
				// Repeats until the code no longer occurs in the copy; masking each match lets
				// indexOf move on and ends the loop. Example: ":-D:-D" spans 0..3, the copy
				// becomes "XXX:-D", then it spans 3..6 and the copy becomes "XXXXXX", so the next
				// search returns -1.
				while (true)
				{
					int index = tmpText.indexOf(mSmileyText[i]);

					if (index <= -1)
					{
						break;
					}

					ImageSpan imageSpan = new ImageSpan(msgEditText.getContext(), mSmileyIcons[i]);
					// The span end is exclusive, so a three-character code at index 5 covers
					// characters 5 to 7. Only a span is added and the characters stay the same, so
					// the sent message still contains the code text.
					s.setSpan(imageSpan, index, mSmileyText[i].length() + index, 0);

					StringBuffer tmpStrBuffer = new StringBuffer();

					for (int j = 0; j < tmpText.length(); j++)
					{
						if (j >= index && j < mSmileyText[i].length() + index)
						{
							tmpStrBuffer.append('X');
						}
						else
						{
							tmpStrBuffer.append(tmpText.charAt(j));
						}
					}

					tmpText = tmpStrBuffer.toString();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			mNewText = s;
		}
	};
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.chat_screen);

		// App name in brackets; ChatTask appends this to outgoing SMS parts that have room for it.
		SMS_MYCLOUD_AD = "(" + getResources().getString(R.string.app_name) + ")";
		
		buddyPic = BitmapFactory.decodeResource(
				MyZoneApplication.getAppContext().getResources(), 
				R.drawable.buddy_profile_default);

		String profilePicPath = GlobalVars.profilePicPath();
		File profilePicFile = new File(profilePicPath);
		
		// If the own profile picture file exists it is decoded from there; a read failure is only
		// logged and leaves myDefaultPic null.
		if (profilePicFile.exists())
		{
			try (FileInputStream in = new FileInputStream(profilePicFile))
			{
				myDefaultPic = BitmapFactory.decodeStream(in);
			}
			catch (IOException e)
			{
				AppGeneral.handleException(getClass().getName(), 633, e);
			}
		}
		else
		{
			myDefaultPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.me_profile_default);
		}

		adPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.ad_sample);
		
		mDefaultGroupProfilePic = BitmapFactory.decodeResource(this.getResources(), R.drawable.groupchat_profile_default);
		
		// List and adapter are made once per activity instance; onStart clears and refills them
		// each time the screen becomes visible.
		mChatListDataList = new ArrayList<ChatListData>();
		
		mChatListAdapter = new ChatListAdapter(this, R.layout.chat_buddy, mChatListDataList);

		ListView listView = (ListView)findViewById(R.id.chat_msgs);
		listView.setAdapter(mChatListAdapter);
		
		// A long press on a message opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		((EditText)findViewById(R.id.chat_text)).addTextChangedListener(textWatcher);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
        // Item ids 0, 1 and 2 are the cases handled by onContextItemSelected.
        if (v.getId()==R.id.chat_msgs) 
        {
            menu.setHeaderTitle("Action");
            menu.add(0, 0, 0, "Delete");
            menu.add(0, 1, 1, "Delete All");
            menu.add(0, 2, 2, "Copy");
        }
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{
        // info.position is the adapter index of the long-pressed entry.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        
        ChatListData chatListData = mChatListAdapter.getItem(info.position);
        
        switch(menuItemIndex) {
        case 0:
        	// Deletes the stored message first, found through the entry's timestamp, then removes
        	// the entry from the list.
        	removeChatMessage(chatListData);

            mChatListAdapter.remove(chatListData);
            
            mChatListAdapter.notifyDataSetChanged();
            
            if (mChatListAdapter.getCount() != 0 && mChatListAdapter.getCount() == info.position)
            {
            	chatListData = mChatListAdapter.getItem(info.position - 1);
            }
            break;
        case 1:
            // Clear all data in db
            for (int i = 0; i < mChatListAdapter.getCount(); i++)
            {
            	chatListData = mChatListAdapter.getItem(i);
            	removeChatMessage(chatListData);
            }
            
            // The adapter is cleared only after the loop, so the loop still sees every entry while
            // deleting stored messages.
            mChatListAdapter.clear();
            
            mChatListAdapter.notifyDataSetChanged();
            break;
        case 2:
        	// Copies the entry's display text; for a file entry that is "Sent." or "Received.",
        	// not the path.
        	String textToCopy = chatListData.textData.toString();
        	
        	ClipboardManager clipboard =  (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        	clipboard.setText(textToCopy);
            break;
        }
        
        return true;
    }
	
	/**
	 * Finds the cached message whose CreatedDateTimeStamp equals the entry's timestamp, removes it
	 * from the thread's list and deletes its row by id. Only the first match is removed, so of
	 * several messages made in the same second, such as the parts of a long SMS, one goes per
	 * call; with no match nothing happens.
	 */
	private void removeChatMessage(final ChatListData chatListData)
	{
		ChatThread chatThread = ChatCacheManager.getChatThread(mBuddyNumbersSet, mSessionType);

		long timestamp = chatListData.getTimestamp();
		for (int i = 0; i < chatThread.mChatMsgList.size(); i++)
		{
			ChatMsgDM chatMsgDM = chatThread.mChatMsgList.get(i).mChatMsgDM;

			if (timestamp == chatMsgDM.CreatedDateTimeStamp)
			{
				ChatMsg chatMsg = chatThread.mChatMsgList.remove(i);

				ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
				chatMsgDmDao.delete(chatMsg.mChatMsgDM.id);
				break;
			}
		}
	}

	/**
	 * Applies one incoming chat broadcast to the list on the UI thread. A text equal to
	 * ChatConstants.RECV_MSG is a delivery receipt: the entry whose timestamp equals someId is
	 * marked delivered. Any other text adds an entry built from mChatThread.getChatMsg(someId),
	 * using that message's creation timestamp. A buddyId of 0 or less changes nothing.
	 */
	private void updateChatList(final int buddyId, final int someId, final String chatMsgText, final int msgType)
	{
		runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	    		if (buddyId > 0)
	    		{
	    			BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
	    			BuddyDM buddyDm = new BuddyDM();
	    			buddyDm.id = buddyId;

	    			// Loads the sender's row so the entry can carry their phone number and, in
	    			// group chats, their name.
	    			buddyDmDao.read(buddyDm);

	    			if (chatMsgText.equals(ChatConstants.RECV_MSG))
	    			{
	    				for (int i = 0; i < mChatListAdapter.getCount(); i++)
	    				{
	    					ChatListData existingItem = mChatListAdapter.getItem(i);

	    					if (existingItem.getTimestamp() == someId)
	    					{
	    						existingItem.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
	    						break;
	    					}
	    				}
	    			}
	    			else
	    			{
	    				ChatListData chatListData = null;
	    				
	    				// For a file message, chatMsgText is the local path of the received file.
	    				// Audio files get the audio icon; anything else goes through
	    				// createThumbnail.
	    				if (msgType == N_ReqChatMsg.FILE_MSG)
						{
							// TODO: OPTIMIZE, CHANGE CHATDATALIST TO MAP
							File file = new File(chatMsgText);

							Bitmap thumbNail = null;

							if (GlobalVars.isAudio(file.getName()))
							{
								thumbNail = BitmapFactory.decodeResource(getResources(), R.drawable.audio);
							}
							else
							{
								thumbNail = createThumbnail(file, MYCLOUD_PIC_SIZE);
							}

							chatListData = new ChatListData(buddyDm.PhoneNumber, thumbNail,
									mSessionType, ChatListData.ENTRY_FILE_RECV_MSG, mChatThread.getChatMsg(someId),
									(int)mChatThread.getChatMsg(someId).mChatMsgDM.CreatedDateTimeStamp);
							
							chatListData.textData = "Received.";
							chatListData.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
							chatListData.mFilePath = chatMsgText;
	    				
							// Sender names are set only in group chats, where several buddies
							// write into one list.
							if (mBuddyNumbersSet.size() > 1)
		    				{
		    					chatListData.mBuddyName = buddyDm.Name;
		    				}
							
							mChatListAdapter.add(chatListData);
						}
						else
						{
	    					chatListData = new ChatListData(buddyDm.PhoneNumber, buddyPic, 
	    							mSessionType, ChatListData.ENTRY_BUDDY_MSG, mChatThread.getChatMsg(someId),
	    							(int)mChatThread.getChatMsg(someId).mChatMsgDM.CreatedDateTimeStamp);

	    					chatListData.textData = chatMsgText;
	    					chatListData.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;

	    					if (mBuddyNumbersSet.size() > 1)
		    				{
		    					chatListData.mBuddyName = buddyDm.Name;
		    				}

	    					mChatListAdapter.add(chatListData);
						}
	    			}

	    			// One refresh covers both the receipt path and the new-entry path.
	    			mChatListAdapter.notifyDataSetChanged();
	    		}
	        }
	    });
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		// A dialog left from an earlier visit is torn down first, so only one recorder or player
		// stays open.
		if (mRecordAudioDialog != null)
		{
			mRecordAudioDialog.destroy();
			mRecordAudioDialog = null;
		}
		
		// The list is rebuilt from the cache on every start; clearing it first keeps entries from
		// showing twice after the user returns to the screen.
		mChatListAdapter.clear();
		
		Intent intent = getIntent();
		// The launching intent must carry CHATBUDDIES; the loop below iterates it without a null
		// check.
		String[] buddyNumbers = intent.getStringArrayExtra(CHATBUDDIES);
		mSessionType = intent.getIntExtra(SESSION_TYPE_FLAG, -1);
		
		mBuddyNumbersSet = new HashSet<String>();
		for (String buddyNumber : buddyNumbers)
		{
			mBuddyNumbersSet.add(buddyNumber);
		}
		// A thread for this buddy set and session must already be in the cache; the next lines
		// dereference it directly.
		mChatThread = ChatCacheManager.getChatThread(mBuddyNumbersSet, mSessionType);
		
		// remove any notification from notification bar
        NotificationManager mNotificationManager = (NotificationManager)MyZoneApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under this thread's id, so opening the chat clears it.
        mNotificationManager.cancel(mChatThread.chatThreadDM.id);

		ImageView imageBuddyPic = (ImageView)findViewById(R.id.buddy_pic);
		ImageView imageBuddyIndicator = (ImageView)findViewById(R.id.buddy_indicator);
		ImageView addBuddyButton = (ImageView)findViewById(R.id.add_buddy);
		// Hidden by default; only MyCloud sessions show the add-buddy button.
		addBuddyButton.setVisibility(View.INVISIBLE);
		
		this.myPic = myDefaultPic;
		
		// registered before the BUDDYSTATUS request below, so its answer finds a listener
		mProcessOnlineStatusReceiver = new ProcessOnlineStatusReceiver();
		registerReceiver(mProcessOnlineStatusReceiver,
				new IntentFilter(BroadcastDef.PROCESS_ONLINE));

		if (mSessionType == SESSION_TYPE_FLAG_FB)
		{
			// Facebook chats use the first buddy only. The picture comes from the online-friends
			// map, so a friend who is offline keeps the default picture.
			Buddy buddy = mChatThread.mBuddyList.get(0);
			Buddy onlineBuddy = ChatCacheManager.getOnlineFBBuddiesMap().get(buddy.mBuddyDM.PhoneNumber);
			
			if (onlineBuddy != null)
			{
				buddyPic = onlineBuddy.profilePic;
			}
			
			imageBuddyPic.setImageBitmap(buddyPic);
			
			if (GlobalVars.mMyFBProfilePic != null)
			{
				this.myPic = GlobalVars.mMyFBProfilePic;
			}

			imageBuddyIndicator.setImageResource(R.drawable.fb);
		}
		else if (mSessionType == SESSION_TYPE_FLAG_MYCLOUD)
		{
			// Blocked members are looked up before anything can be sent.
			identifyBlockedBuddies();
			imageBuddyIndicator.setImageResource(R.drawable.mc);
			addBuddyButton.setVisibility(View.VISIBLE);

			// A group chat shows the group picture and skips the per-buddy status, last-seen and
			// picture lookups below.
			if (buddyNumbers.length > 1)
			{
				imageBuddyPic.setImageBitmap(mDefaultGroupProfilePic);
			}
			else
			{
				BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
				
				// Looked up by reduced number, and the first row is used, so a stored row must
				// exist for the number.
				List<ClientDM> buddyDmList = buddyDmDao.readField("PhoneNumber",
						AddressBook.reducePhoneNumber(buddyNumbers[0]));
				
				BuddyDM buddyDm = (BuddyDM)buddyDmList.get(0);
				
				// Set his/her statusMsg for the first time
				// after that broadcast msgs will update status msg
				String statusMsg = buddyDm.StatusMsg;
				// An empty stored status leaves the header text as the layout sets it.
				if (statusMsg.length() > 0)
				{
					TextView statusMsgTv = (TextView)findViewById(R.id.buddy_status);
					statusMsgTv.setText(statusMsg);
				}

				processOnlineStatus(buddyDm);

		        // Requests the buddy's current status; both name and phoneNumber carry the user's
		        // own number.
		        N_ReqBuddyStatus reqBuddyStatus = new N_ReqBuddyStatus();
		        reqBuddyStatus.buddyPhoneNumber = buddyDm.PhoneNumber;
		        reqBuddyStatus.name = DatabaseManager.getUserDM().PhoneNumber;
		        reqBuddyStatus.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;

		        N_ReqBuddyStatusDAO reqBuddyStatusDao = new N_ReqBuddyStatusDAOImpl();
		        reqBuddyStatusDao.request(reqBuddyStatus);
		        
		        String key = AddressBook.reducePhoneNumber(buddyNumbers[0]);
		        
		        // Picture lookup order: the in-memory cache first, then "<app folder><reduced
		        // number>.jpg" on disk, which is added to the cache when found. If neither exists,
		        // the default picture stays.
		        Bitmap profilePic = ChatCacheManager.getMyCloudProfilePicsMap().get(key);
				
				if (profilePic == null)
				{
			        String folderPath = AppGeneral.appFolderPath();
			        String filePath = folderPath + key + ".jpg";
			        
			        if (new File(filePath).exists())
			        {
			        	Bitmap profBitmap = BitmapFactory.decodeFile(filePath);
			        	
			        	ChatCacheManager.getMyCloudProfilePicsMap().put(key, profBitmap);
			        	
				        buddyPic = profBitmap;
			        }
				}
		        else
				{
					buddyPic = profilePic;
				}
				
				imageBuddyPic.setImageBitmap(buddyPic);
			}
		}
		else if (mSessionType == SESSION_TYPE_FLAG_SMS)
		{
			imageBuddyIndicator.setImageResource(R.drawable.contact);
			
			imageBuddyPic.setImageBitmap(buddyPic);
		}

		fetchBuddyNames();

		ListView listView = (ListView)findViewById(R.id.chat_msgs);
		// New rows scroll into view and the list fills from the bottom, as a chat transcript does.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);
		
		mChatMsgBroadcast = new ChatMsgBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastDef.CHATMSG);
		intentFilter.addAction(SMSChatReceiver.SMS_RECEIVED);
		// One below Integer.MAX_VALUE. SMS_RECEIVED is an ordered broadcast delivered to higher
		// priorities first, so this receiver gets it early enough to abort it for an open SMS
		// chat.
		intentFilter.setPriority(2147483646);
		
		registerReceiver(mChatMsgBroadcast, intentFilter);

		mChatRefreshMyProfPicBroadcastReceiver = new ChatRefreshMyProfPicBroadcastReceiver();
		registerReceiver(mChatRefreshMyProfPicBroadcastReceiver,
				new IntentFilter(BroadcastDef.CHATREFRESHPROFPIC));

		mUpdateUploadProgressBroadcastReceiver = new UpdateUploadProgressBroadcastReceiver();
		registerReceiver(mUpdateUploadProgressBroadcastReceiver,
				new IntentFilter(BroadcastDef.UPDATEUPLOAD));

		setStatusMsgBroadcast = new SetStatusMsgBroadcastReceiver();
		registerReceiver(setStatusMsgBroadcast,
				new IntentFilter(BroadcastDef.SET_STATUS_MSG_BROADCAST));
		
		setProfilePicBroadcast = new SetProfilePicBroadcastReceiver();
		registerReceiver(setProfilePicBroadcast,
				new IntentFilter(BroadcastDef.SET_PROFILE_PIC_BROADCAST));
		
		ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());

		List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		
		// First pass takes the newest CHAT_DISPLAY_SIZE messages, since the list is newest first.
		// It marks unread ones read both in memory and in the database.
		for (int i = 0; i < mChatThread.mChatMsgList.size() && i < CHAT_DISPLAY_SIZE; i++)
		{
			ChatMsg chatMsg = mChatThread.mChatMsgList.get(i);

			if (chatMsg.mChatMsgDM.isRead == 0)
			{
				chatMsg.mChatMsgDM.isRead = 1;

				chatMsgDmDao.update(chatMsg.mChatMsgDM);
			}

			chatMsgList.add(chatMsg);
		}

		// Second pass walks them backwards so the list fills oldest first and the newest ends at
		// the bottom. Example: with 45 cached messages, indices 0 to 29 are marked read and added
		// in the order 29, 28, ..., 0.
		for (int i = chatMsgList.size() - 1; i >= 0; i--)
		{
			ChatMsg chatMsg = chatMsgList.get(i);

			ChatListData chatListData = null;
			
			FileInputStream fileInputStream = null;
			
			String textData = chatMsg.mChatMsgDM.ChatMsg;
			
			// BuddyDMID 0 marks a message made on this device: a normal sent text, an ad, a notice
			// or a sent file.
			if (chatMsg.mChatMsgDM.BuddyDMID == 0)
			{
				if (chatMsg.mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FLAG_NONE)
				{
					chatListData = new ChatListData("", myPic, 
							mSessionType, ChatListData.ENTRY_MY_MSG, 
							chatMsg, (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
				}
				else if (chatMsg.mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FLAG_AD)
				{
					chatListData = new ChatListData("", adPic, 
							mSessionType, ChatListData.ENTRY_AD,
							chatMsg, (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
				}
				else if (chatMsg.mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FLAG_NOTIFY)
				{
					chatListData = new ChatListData("", myPic, 
							mSessionType, ChatListData.ENTRY_NOTIFY,
							chatMsg, (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
				}
				else if (chatMsg.mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FILE_SEND)
				{
					Bitmap scaledBitmap = null;
					
					// For file messages, ChatMsg holds the local file path; an empty path falls
					// through to the document icon.
					if (chatMsg.mChatMsgDM.ChatMsg.length() > 0)
					{
						// TODO: OPTIMIZE, CHANGE CHATDATALIST TO MAP
						File file = new File(chatMsg.mChatMsgDM.ChatMsg);
						
						if (GlobalVars.isImage(file.getName()))
						{
							scaledBitmap = createThumbnail(file, MYCLOUD_PIC_SIZE);
						}
						else if (GlobalVars.isAudio(file.getName()))
						{
							scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.audio);
						}
						else
						{
							scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.document);
						}
						
						// Opens and closes the file only to see whether it can still be read; a
						// failure is logged and the entry is shown anyway.
						try
						{
							fileInputStream = new FileInputStream(file);
							fileInputStream.close();
						}
						catch (Exception e)
						{
							AppGeneral.handleException(getClass().getName(), 1127, e);
						}
					}

					// createThumbnail returns null when decoding fails, so the document icon
					// stands in.
					if (scaledBitmap == null)
					{
						scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.document);
					}
					
					chatListData = new ChatListData("", scaledBitmap, 
							mSessionType, ChatListData.ENTRY_FILE_SEND_MSG,
							chatMsg, (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
					
					chatListData.mFilePath = chatMsg.mChatMsgDM.ChatMsg;
					
					// File entries show a fixed caption instead of the path; the path stays in
					// mFilePath.
					textData = "Sent.";
				}
			}
			else
			{
				// Messages from others load the sender's row to get their number and, in group
				// chats, their name.
				BuddyDM buddyDm = new BuddyDM();
				buddyDm.id = chatMsg.mChatMsgDM.BuddyDMID;
				
				BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
				buddyDmDao.read(buddyDm);
				
				if (chatMsg.mChatMsgDM.MsgFlag == ChatMsgDM.MSG_FILE_RECV)
				{
					Bitmap scaledBitmap = null;
					
					if (chatMsg.mChatMsgDM.ChatMsg.length() > 0)
					{
						// TODO: OPTIMIZE, CHANGE CHATDATALIST TO MAP
						File file = new File(chatMsg.mChatMsgDM.ChatMsg);
						
						if (GlobalVars.isImage(file.getName()))
						{
							scaledBitmap = createThumbnail(file, MYCLOUD_PIC_SIZE);
						}
						else if (GlobalVars.isAudio(file.getName()))
						{
							scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.audio);
						}
						else
						{
							scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.document);
						}
						
						try
						{
							fileInputStream = new FileInputStream(file);
							fileInputStream.close();
						}
						catch (Exception e)
						{
							AppGeneral.handleException(getClass().getName(), 1168, e);
						}
					}

					if (scaledBitmap == null)
					{
						scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.document);
					}

					
					chatListData = new ChatListData(buddyDm.PhoneNumber, scaledBitmap,
							mSessionType, ChatListData.ENTRY_FILE_RECV_MSG, chatMsg,
							(int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
					
					chatListData.mFilePath = chatMsg.mChatMsgDM.ChatMsg;
					
					if (mBuddyNumbersSet.size() > 1)
					{
						chatListData.mBuddyName = buddyDm.Name;
					}
					
					textData = "Received.";
				}
				else
				{
					chatListData = new ChatListData(buddyDm.PhoneNumber, buddyPic,
							mSessionType, ChatListData.ENTRY_BUDDY_MSG, chatMsg,
							(int)chatMsg.mChatMsgDM.CreatedDateTimeStamp);
	
					if (mBuddyNumbersSet.size() > 1)
					{
						chatListData.mBuddyName = buddyDm.Name;
					}
				}
			}
			
			chatListData.textData = textData;
			// Delivery and transmission state come from the stored message; the transfer counts
			// come from the cached ChatMsg.
			chatListData.deliveryFlag = chatMsg.mChatMsgDM.DeliveryFlag;
			chatListData.isTransmitted = chatMsg.mChatMsgDM.transmissionFlag == ChatMsgDM.TRANSMISSION_FLAG_ON;
			chatListData.fileTransmCount = chatMsg.fileTransmCount;
			chatListData.fileTransmMax = chatMsg.fileTransmMax;
			// True while a transfer is still counting up or once it is marked transmitted.
			// Example: 3 of 5 gives true; 5 of 5 without the transmitted flag gives false.
			chatListData.doDownload = chatListData.fileTransmCount < chatListData.fileTransmMax || chatListData.isTransmitted;
			
			mChatListDataList.add(chatListData);
		}

		EditText msgEditText = (EditText)findViewById(R.id.chat_text);
		msgEditText.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// The listener fires for both key-down and key-up of Enter. The first clears the
				// field, so the second reads an empty string, which sendSMS and sendChatMsg
				// ignore. Returning true keeps Enter from reaching the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) 
				{
					EditText msgEditText = (EditText)findViewById(R.id.chat_text);
					String msg = msgEditText.getText().toString();

					msgEditText.setText("");

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);

					if (mSessionType == SESSION_TYPE_FLAG_SMS)
					{
						sendSMS(msg);
					}
					else
					{
						sendChatMsg(msg);
					}

					return true;
				}

				return false;

			}
		});

		// setFilters replaces the field's filters with this single length limit for the session
		// type.
		InputFilter[] FilterArray = new InputFilter[1];

		if (mSessionType == SESSION_TYPE_FLAG_MYCLOUD)
		{
			FilterArray[0] = new InputFilter.LengthFilter(MYCLOUD_MSG_LEN_MAX);
		}
		else if (mSessionType == SESSION_TYPE_FLAG_SMS)
		{
			FilterArray[0] = new InputFilter.LengthFilter(SMS_MSG_LEN_MAX);
		}
		else if (mSessionType == SESSION_TYPE_FLAG_FB)
		{
			FilterArray[0] = new InputFilter.LengthFilter(FB_MSG_LEN_MAX);
		}

		msgEditText.setFilters(FilterArray);
	}
	
	/**
	 * Shows the buddy's presence line unless the buddy hides it. lastSeenSecTimestamp is in
	 * seconds, and 0 or less shows "offline". Under 180 seconds since last seen shows "online";
	 * otherwise "last seen:" with the formatted time. Example: now 10,000 and last seen 9,900
	 * gives 100, so "online"; last seen 9,700 gives 300, so the time is shown.
	 */
	private void processOnlineStatus(BuddyDM buddyDm)
	{
		TextView onlineMsgTv = (TextView)findViewById(R.id.online_status);
		
		if (buddyDm.hideLastSeenFlag == BuddyDM.HIDELASTSEENFLAG_SHOW)
		{
			onlineMsgTv.setVisibility(View.VISIBLE);
			
			if (buddyDm.lastSeenSecTimestamp > 0)
			{
				int timeDiff = (int)(System.currentTimeMillis() / 1000L) - buddyDm.lastSeenSecTimestamp;
				
				// seen within the last three minutes
				if (timeDiff < 180)
				{
					onlineMsgTv.setText("online");
				}
				else
				{
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("last seen: ");
					
					// Multiplied by 1000L as a long so the millisecond value does not overflow
					// int.
					String time = AppGeneral.formatDateTimeForDisplay(buddyDm.lastSeenSecTimestamp * 1000L);
					stringBuffer.append(time + " ");
					
					onlineMsgTv.setText(stringBuffer.toString());
				}
			}
			else
			{
				onlineMsgTv.setText("offline");
			}
		}
		else
		{
			onlineMsgTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With a one-in-four chance (nextInt(4) gives 0 to 3 and only 0 proceeds), stores an ad
	 * message in the thread and puts it at the front of the cached list. BuddyDMID 0 with
	 * MSG_FLAG_AD makes onStart show it as an ad again when the chat reopens. It runs on the
	 * broadcast thread, so only the adapter change is posted to the UI thread.
	 */
	private void displayAd(final int chatThreadDmId)
	{
		Random rand = new Random();
		
		int x = rand.nextInt(4);
		
		if (x == 0)
		{
			ChatMsgDM chatMsgDm = new ChatMsgDM();
			chatMsgDm.BuddyDMID = 0;
			chatMsgDm.ChatMsg = "Acme! Everywhere you go.";
			chatMsgDm.ChatThreadDMID = chatThreadDmId;
			chatMsgDm.MsgFlag =  ChatMsgDM.MSG_FLAG_AD;
			chatMsgDm.isRead = 1;

			ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
			chatMsgDmDao.create(chatMsgDm);
			
			ChatMsg chatMsgObj = new ChatMsg();
			chatMsgObj.mChatMsgDM = chatMsgDm;

			mChatThread.mChatMsgList.add(0, chatMsgObj);

			ChatListData chatListData = new ChatListData("", adPic, 
					mSessionType, ChatListData.ENTRY_AD,
					chatMsgObj, (int)chatMsgDm.CreatedDateTimeStamp);
			
			chatListData.textData = chatMsgDm.ChatMsg;
			
			final ChatListData adChatListData = chatListData;
			
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	mChatListAdapter.add(adChatListData);
		        }
		    });
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Removes all six receivers registered in onStart. unregisterReceiver throws for a
		// receiver that is not registered, so every registration added to onStart needs its
		// removal here, and the reverse.
		unregisterReceiver(setProfilePicBroadcast);
		unregisterReceiver(setStatusMsgBroadcast);
		unregisterReceiver(mProcessOnlineStatusReceiver);
		unregisterReceiver(mUpdateUploadProgressBroadcastReceiver);
		unregisterReceiver(mChatRefreshMyProfPicBroadcastReceiver);
		unregisterReceiver(mChatMsgBroadcast);
	}

	/**
	 * Sets the header title. In MyCloud chats a non-blank group name wins; otherwise member names
	 * are joined with ", " in the set's iteration order, such as "name1, name2". Facebook uses the
	 * online friend's name, else the stored name. SMS uses the address-book name for the buddy's
	 * reduced number.
	 */
	private void fetchBuddyNames()
	{
		StringBuffer buddyNames = new StringBuffer();

		if (mSessionType == SESSION_TYPE_FLAG_MYCLOUD)
		{
			if (mChatThread.chatThreadDM.groupName.trim().length() > 0)
			{
				buddyNames.append(mChatThread.chatThreadDM.groupName);
			}
			else
			{
				BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());

				Iterator<String> iter = mBuddyNumbersSet.iterator();
				int i = 0;
				while (iter.hasNext())
				{
					List<ClientDM> buddyDmList = buddyDmDao.readField("PhoneNumber", 
							AddressBook.reducePhoneNumber(iter.next()));
					
					BuddyDM buddyDm = (BuddyDM)buddyDmList.get(0);

					if (i > 0)
					{
						buddyNames.append(", ");
					}

					buddyNames.append(buddyDm.Name);

					i++;
				}
			}
		}
		else if (mSessionType == SESSION_TYPE_FLAG_FB)
		{
			Buddy buddy = mChatThread.mBuddyList.get(0);
			Buddy onlineBuddy = ChatCacheManager.getOnlineFBBuddiesMap().get(buddy.mBuddyDM.PhoneNumber);
			// A friend who is not online now keeps the name stored with the thread.
			buddyNames.append(onlineBuddy != null ? onlineBuddy.mBuddyDM.Name : buddy.mBuddyDM.Name);
		}
		else if (mSessionType == SESSION_TYPE_FLAG_SMS)
		{
			Buddy buddy = mChatThread.mBuddyList.get(0);

			String contactName = AddressBook.fetchContactName(AddressBook.reducePhoneNumber(buddy.mBuddyDM.PhoneNumber));
			buddyNames.append(contactName);
		}

		mTextData = buddyNames.toString();

		TextView textView = (TextView)findViewById(R.id.buddy_name);
		textView.setText(mTextData);
	}

	/**
	 * Member names in set iteration order, for the members dialog; every member must have a stored
	 * row.
	 */
	private String[] fetchBuddyNamesArray()
	{
		String[] buddyNames = new String[mBuddyNumbersSet.size()];

		BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());

		int i = 0;
		Iterator<String> iter = mBuddyNumbersSet.iterator();
		while (iter.hasNext())
		{
			List<ClientDM> buddyDmList = buddyDmDao.readField("PhoneNumber", 
					AddressBook.reducePhoneNumber(iter.next()));
			
			BuddyDM buddyDm = (BuddyDM)buddyDmList.get(0);

			{
				buddyNames[i] = buddyDm.Name;
				i++;
			}
		}

		return buddyNames;
	}
	
	/**
	 * Renaming applies to group chats only; one-to-one chats ignore the tap.
	 */
	public void changeGroupChatName(View v)
	{
		if (mBuddyNumbersSet.size() > 1)
		{
			showDialog(CHANGE_GROUP_CHAT_NAME_DIALOG);
		}
	}

	/**
	 * A tap on the title lists the members, again only in group chats.
	 */
	public void tvAction(View v) 
	{
		TextView clicked = (TextView)v;

		switch(clicked.getId()) 
		{
		case R.id.buddy_name: 
		{
			if (mBuddyNumbersSet.size() > 1)
			{
				showDialog(GROUP_CHAT_MEMBERS_DIALOG);
			}
			
			break;
		}
		}
	}

	public void buttonAction(View v) 
	{
		Button clicked = (Button)v;

		switch(clicked.getId()) 
		{

		case R.id.btn_chat_send: 
		{
			// Same sequence as the Enter key: read the text, clear the field, hide the keyboard,
			// then send by SMS or chat.
			EditText msgEditText = (EditText)findViewById(R.id.chat_text);
			String msg = msgEditText.getText().toString();

			msgEditText.setText("");

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);

			if (mSessionType == SESSION_TYPE_FLAG_SMS)
			{
				sendSMS(msg);
			}
			else
			{
				sendChatMsg(msg);
			}
			
			break;
		}

		case R.id.attach: 
		{
			// Attachments use the MyCloud upload path; other sessions only get a notice.
			if (this.mSessionType == SESSION_TYPE_FLAG_MYCLOUD)
			{
				showDialog(PHOTO_SOURCE_DIALOG_ID);
			}
			else
			{
				Toast.makeText(this, "Only available in Normal Chat", Toast.LENGTH_LONG).show();
			}
			break;
		}
		
		case R.id.addSmiley: 
		{
			showDialog(UIConstants.SMILEY_DIALOG_ID);
			
			break;
		}
		}
	}
	
	/**
	 * Shows an outgoing text at once and queues a ChatTask to store and send it. Empty text is
	 * ignored, and a one-to-one MyCloud chat with a blocked buddy gets a toast instead. The
	 * timestamp in seconds becomes both the entry's key and the stored CreatedDateTimeStamp, which
	 * is how later receipts and deletions find it. Facebook and SMS entries are marked delivered
	 * immediately; MyCloud entries wait for a receipt.
	 */
	private void sendChatMsg(String msg)
	{
		if (msg.length() > 0)
		{
			boolean isBlocked = false;
			
			if (mSessionType == SESSION_TYPE_FLAG_MYCLOUD 
					&& mBuddyNumbersSet.size() == 1)
			{
				String[] buddies = mBuddyNumbersSet.toArray(new String[0]);

				if (mBlockedBuddyNumbersSet.contains(buddies[0]))
				{
					isBlocked = true;
					
					Toast clickToast = Toast.makeText(this, "Buddy is Blocked", Toast.LENGTH_SHORT);
					clickToast.show();
				}
			}
			
			if (isBlocked == false)
			{
				int dateTimeStamp = (int)(System.currentTimeMillis() / 1000L);
	
				ChatListData chatListData = new ChatListData("", myPic, 
						mSessionType, ChatListData.ENTRY_MY_MSG, null, dateTimeStamp);
	
				chatListData.textData = msg;
	
				if (mSessionType == SESSION_TYPE_FLAG_FB || mSessionType == SESSION_TYPE_FLAG_SMS)
				{
					chatListData.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
				}
	
				mChatListAdapter.add(chatListData);
				
				// ChatTask parameters, all strings: the text, the forceSms flag ("0" here), and
				// the timestamp.
				String[] params = new String[3];
				params[0] = msg;
				params[1] = "0";
				params[2] = String.valueOf(dateTimeStamp);
	
				new ChatTask().execute(params);
			}
		}
	}
	
	/**
	 * Shows the whole text as one entry, then sends it in parts of at most SMS_MSG_LEN_MAX
	 * characters, each through its own ChatTask with forceSms "1". Example: 300 characters give
	 * (300 + 139) / 140 = 3 parts, covering 0..140, 140..280 and 280..300. All parts share one
	 * timestamp, so each is stored as its own message with the same CreatedDateTimeStamp.
	 */
	private void sendSMS(String msg)
	{
		if (msg.length() > 0)
		{
			int dateTimeStamp = (int)(System.currentTimeMillis() / 1000L);

			ChatListData chatListData = new ChatListData("", myPic, 
					mSessionType, ChatListData.ENTRY_MY_MSG, null, dateTimeStamp);

			chatListData.textData = msg;
			chatListData.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;

			mChatListAdapter.add(chatListData);

			// split the text into SMS sized parts, each sent by its own task
			int msgLen = msg.length();
			int msgCount = (msgLen + SMS_MSG_LEN_MAX - 1) / SMS_MSG_LEN_MAX;

			for (int i = 0; i < msgCount; i++)
			{
				int beginIndex = i * SMS_MSG_LEN_MAX;
				int endIndex = (i + 1) * SMS_MSG_LEN_MAX;

				if (endIndex > msgLen)
				{
					endIndex = msgLen;
				}

				String msgSend = msg.substring(beginIndex, endIndex);

				String[] params = new String[3];
				params[0] = msgSend;
				params[1] = "1";
				params[2] = String.valueOf(dateTimeStamp);

				new ChatTask().execute(params);
			}
		}
	}
	
	/**
	 * Stores and sends one outgoing text off the UI thread. Its parameters are the text, "1" to
	 * force SMS delivery, and the creation timestamp in seconds, which also becomes someID.
	 */
	private class ChatTask extends AsyncTask<String, Void, Integer>
	{
		private int someID = 0;
		private String msg = null;

		protected void onPreExecute() 
		{
			super.onPreExecute();
	    }

	    protected Integer doInBackground(String... msg) 
	    {
	    	this.msg = msg[0];
	    	int forceSms = Integer.valueOf(msg[1]);
	    	someID = Integer.valueOf(msg[2]);
	    	
	    	// Fetched again from the cache by buddy set and session rather than taken from
	    	// mChatThread.
	    	ChatThread chatThread = ChatCacheManager.getChatThread(mBuddyNumbersSet, mSessionType);

			ChatMsgDM chatMsgDm = new ChatMsgDM();
			
			chatMsgDm.ChatMsg = this.msg;
			chatMsgDm.CreatedDateTimeStamp = someID;
			chatMsgDm.ChatThreadDMID = chatThread.chatThreadDM.id;
			chatMsgDm.isRead = 1;

			int isFbChat = 0;
			int deliveryFlag = ChatMsgDM.DELIVERY_FLAG_OFF;

			// Facebook, SMS and forced-SMS messages are stored as delivered at once. MyCloud
			// messages stay undelivered until a RECV_MSG receipt reaches updateChatList.
			if (mSessionType == SESSION_TYPE_FLAG_FB 
					|| mSessionType == SESSION_TYPE_FLAG_SMS 
					|| forceSms == 1)
			{	
				if (mSessionType == SESSION_TYPE_FLAG_FB)
				{
					isFbChat = 1;
				}

				deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
			}

			chatMsgDm.DeliveryFlag = deliveryFlag;

			ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
			
			chatMsgDmDao.create(chatMsgDm);
	
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.mChatMsgDM = chatMsgDm;
	
			// Inserted at index 0 to keep the cached list newest first.
			chatThread.mChatMsgList.add(0, chatMsg);
			
			Integer ret = new Integer(0);

			if (forceSms == 1 || mSessionType == SESSION_TYPE_FLAG_SMS)
			{
				String _sendMsg = this.msg;

				// The suffix is added only if it fits. Example: with a 10-character suffix, a
				// 130-character part leaves exactly 10 and gets it; a 131-character part does not.
				// The suffix is built in onCreate, so onCreate must have run.
				if (SMS_MSG_LEN_MAX - this.msg.length() >= SMS_MYCLOUD_AD.length())
				{
					_sendMsg += SMS_MYCLOUD_AD;
				}

				// The SMS goes to the first number in the set.
				String buddyPhone = mBuddyNumbersSet.iterator().next();
				
				SMSSend smsSend = new SMSSend(buddyPhone, _sendMsg);

				// Blocks this worker, checking every two seconds, until SMSSend reports a nonzero
				// doneStatus.
				while (smsSend.doneStatus == 0)
				{
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						AppGeneral.handleException(getClass().getName(), 336, e);
					}
				}
		  	
				if (smsSend.doneStatus == 1)
				{						
				}							
			}
			else
			{
				N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
				reqChatMsg.ChatMsg = this.msg;
				reqChatMsg.StatusMsg = DatabaseManager.getUserDM().StatusMsg;
				reqChatMsg.groupName = chatThread.chatThreadDM.groupName;
				reqChatMsg.isFBChat = isFbChat;
				// someID is the creation timestamp; updateChatList later matches a receipt's
				// someId against entry timestamps.
				reqChatMsg.someID = (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp;
				reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
				reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
	
				// The same member array fills both the recipient and the chat-member fields.
				String[] phoneNumbers = mBuddyNumbersSet.toArray(new String[0]);
				reqChatMsg.BuddyPhones = phoneNumbers;
				reqChatMsg.chatMembers = phoneNumbers;
	
				N_StreamConnection connection = NetworkManager.getCppConnection();
	
				// Facebook chats use getJavaConnection; every other session uses getCppConnection.
				if (isFbChat != 0)
				{
					connection = NetworkManager.getJavaConnection();
				}
	
				N_ReqChatMsgDAO reqChatMsgDao = new N_ReqChatMsgDAOImpl(connection);
				reqChatMsgDao.request(reqChatMsg);
			}
	
			// Always 0; onPostExecute does nothing with it.
			return ret;
	    }

	    protected void onProgressUpdate(Void values) 
	    {
	    	
	    }

	    protected void onPostExecute(Integer result) 
	    {
	    	
	    }
	}
		
	public void imageViewAction(View v) 
	{
		ImageView clicked = (ImageView)v;

		switch(clicked.getId()) 
		{
		case R.id.add_buddy: 
		{
			// Opens the buddy picker in add-buddy mode; the chosen numbers come back to
			// onActivityResult under BUDDY_SELECT_RESULT.
			Intent launchIntent = new Intent(this, BuddiesSelect.class);
			launchIntent.putExtra(SESSION_TYPE_FLAG, SESSION_TYPE_FLAG_MYCLOUD);
			launchIntent.putExtra(BuddiesSelect.M_START_FLAG, BuddiesSelect.STARTFLAG_ADD_BUDDY);

			this.startActivityForResult(launchIntent, BUDDY_SELECT_RESULT);
			
			break;
		}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// showDialog calls this only the first time an id is shown and then reuses the dialog. The
		// members dialog therefore lists the members as they were when it was first opened.
		Dialog resultDialog = null;
		
		switch(id) {
		
		case UIConstants.PROGRESS_DIALOG_ID:
			resultDialog = ProgressDialog.show(this, "Loading...", "Please wait...", true);
			break;
		case UIConstants.SMILEY_DIALOG_ID:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Insert Smiley");
			
	        // Pairs icon i with code i, the same pairing the text watcher uses.
	        Smiley[] smileys = new Smiley[mSmileyIcons.length];

	        for (int i = 0; i < mSmileyIcons.length; i++) 
	        {
	            smileys[i] = new Smiley(mSmileyIcons[i], mSmileyText[i]);
	        }
	        
	        LayoutInflater layoutInflaterAndroid = (LayoutInflater)getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = layoutInflaterAndroid.inflate(R.layout.grid_dialog, null, false);
	        builder.setView(view);
	        
	        final Dialog theDialog = builder.create();
	        
	        GridView gridView = (GridView) view.findViewById(R.id.gridView); 
	        gridView.setAdapter(new SmileyAdapter(this, smileys));
	        
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	            {
	            	// Closes the grid, then types the code into the field, where the text watcher
	            	// overlays the icon.
	            	theDialog.dismiss();
	            	
	            	Smiley smiley = (Smiley)parent.getItemAtPosition(position);
	            	typeSmileyText(smiley);
	            }
	        }); 
	        
	        resultDialog = theDialog;
	        
	        break;
		}
		case CHANGE_GROUP_CHAT_NAME_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.change_group_chat_name_dialog, null);
				resultDialog = new AlertDialog.Builder(this) 
				.setTitle("Group Chat Name")
				.setView(textEntryView)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						EditText et = (EditText)textEntryView.findViewById(R.id.newGroupChatName);
						String groupChatName = et.getText().toString();

						// The name is saved even when blank; a blank name makes the title fall
						// back to the joined member names.
						mChatThread.chatThreadDM.groupName = groupChatName;

						ChatThreadDMDAO chatThreadDmDao = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
						chatThreadDmDao.update(mChatThread.chatThreadDM);

						if (groupChatName.trim().length() > 0)
						{
							mTextData = groupChatName;
						}
						else
						{
							fetchBuddyNames();
						}

						TextView textView = (TextView)findViewById(R.id.buddy_name);
						textView.setText(mTextData);

						// Announces the new name with the member numbers so listeners can find the
						// matching thread.
						Intent broadcastIntent = new Intent(BroadcastDef.SET_GROUP_NAME_BROADCAST);
						broadcastIntent.putExtra(BroadcastDef.SET_GROUP_NAME_PHONENUMBERS, mBuddyNumbersSet.toArray(new String[0]));
						broadcastIntent.putExtra(BroadcastDef.SET_GROUP_NAME_NAME, mChatThread.chatThreadDM.groupName);

						MyZoneApplication.getAppContext().sendBroadcast(broadcastIntent);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// do nothing
					}
				})
				.create();
			}
			
			break;
		case GROUP_CHAT_MEMBERS_DIALOG:
			{
				String[] buddyNames = fetchBuddyNamesArray();

				resultDialog = new AlertDialog.Builder(this) 
					.setTitle("Group Chat Members")
					.setItems(buddyNames, new DialogInterface.OnClickListener() 
					{
							public void onClick(DialogInterface dialog, int which) 
							{
								// do nothing
							}
					})
					.setPositiveButton("Back to Chat", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.dismiss();
						}
					})
					.create();
			}
			
			break;
			
		case PHOTO_SOURCE_DIALOG_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Media Source");
				builder.setItems(new String[] { "Camera", "Gallery", "Record Sound" }, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch(which)
				        {
				        	case 0:
				        		doTakeCameraPicture();
				        		break;
				       	 	case 1:
				        		doAttachPicFromGallery();
				       	 	    break;
				       	 	case 2:
				       	 	    // Recording opens RecordAudioDialog without a file name; playAudio
				       	 	    // opens it with one.
				       	 	    mRecordAudioDialog = new RecordAudioDialog(ChatScreen.this, null);
				       	 	    mRecordAudioDialog.show();
				       	 	    break;
			        	}
				    }
				});
				resultDialog = builder.create();
				
				break;
			}
		}
		
		return resultDialog;
	}
	
	/**
	 * Plays a stored audio attachment in the recorder dialog, or shows a toast when the file no
	 * longer exists.
	 */
	public void playAudio(String fileName)
	{
		if (new File(fileName).exists())
		{
			mRecordAudioDialog = new RecordAudioDialog(ChatScreen.this, fileName);
   	 	    mRecordAudioDialog.show();
		}
		else
		{
			Toast.makeText(this.getApplicationContext(), "File was removed", Toast.LENGTH_SHORT).show();
		}
	}
  
  	/**
  	 * Builds one row map with the keys "icon", "label" and "shortcut".
  	 */
  	public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel, 
  			CharSequence strShortcut) 
  	{
	    Map<String, Object> objRow = new HashMap<String, Object>();
	    
	    objRow.put("icon", intIcon);
	    objRow.put("label", strLabel);
	    objRow.put("shortcut", strShortcut);
    
	    return objRow;
  	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	    // Only RESULT_OK is handled; a cancelled camera, gallery or picker changes nothing.
	    if (resultCode == Activity.RESULT_OK) 
	    {
	        if (requestCode == CAMERA_PIC_REQUEST || requestCode == ATTACH_REQUEST) 
	        {
	        	File uploadFile = null;
	        	Bitmap scaledBitmap = null;
	        	
	        	if (requestCode == CAMERA_PIC_REQUEST)
	        	{        		
	        		// The camera wrote to imageFile, the path chosen in doTakeCameraPicture.
	        		uploadFile = imageFile;
	        		
	        		scaledBitmap = createThumbnail(imageFile, MYCLOUD_PIC_SIZE);
	        	}
	        	else
	        	{
	        		Uri targetUri = intent.getData();
	        		File selectedFile = null;
	        		
	        		try 
					{
						// getPath turns the returned Uri into a file path. It returns null for an
						// unknown scheme, no row, or a failed query.
						String path = getPath(this, targetUri);
						if (path != null)
						{
							selectedFile = new File(path);
						}
						
					} 
					catch (URISyntaxException e) 
					{
						AppGeneral.handleException(getClass().getName(), 1912, e);
					}
	        		
	        		// Content without a file path (no _data column) has nothing to upload.
	        		if (selectedFile == null)
	        		{
	        			return;
	        		}

	        		uploadFile = selectedFile;

	        		// Images get a thumbnail; everything else gets the document icon.
	        		if (GlobalVars.isImage(selectedFile.getName()))
	        		{
	        			scaledBitmap = createThumbnail(selectedFile, MYCLOUD_PIC_SIZE);
	        		}
	        		else
	        		{
	        			scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.document);
	        		}
	        	}

		        doFileUpload(uploadFile, scaledBitmap);
	        }
	        else if (requestCode == BUDDY_SELECT_RESULT)
	        {
	        	// The selected numbers are merged into a copy of the current members, so a number
	        	// already present is not added twice.
	        	String[] buddyNumberArray = intent.getStringArrayExtra(BuddiesSelect.BUDDY_SELECT_PHONE_VAL);

				Set<String> buddyNumbersSet = new HashSet<String>();
				buddyNumbersSet.addAll(mBuddyNumbersSet);
				
				for (int i = 0; i < buddyNumberArray.length; i++)
				{
					buddyNumbersSet.add(buddyNumberArray[i]);
				}
				
				// getChatThread returns null when no thread exists yet for the merged set.
				ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, mSessionType);
				
				// for new chat sessions
				if (chatThread == null)
				{
					// The thread row is created first so its id exists before the member link rows
					// that refer to it. The new thread is then cached so the launched screen finds
					// it in onStart.
					ChatThreadDM chatThreadDm = new ChatThreadDM();
					chatThreadDm.SessionTypeFlag = mSessionType;

					ChatThreadDMDAO chatThreadDmDao = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
					chatThreadDmDao.create(chatThreadDm);

					Iterator<String> phoneNumberIter = buddyNumbersSet.iterator();

					List<Buddy> buddyList = new ArrayList<Buddy>();
					
					while (phoneNumberIter.hasNext())
					{
						BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
						List<ClientDM> buddyDmList = buddyDmDao.readField("PhoneNumber", 
								AddressBook.reducePhoneNumber(phoneNumberIter.next()));

						BuddyDM buddyDm = (BuddyDM)buddyDmList.get(0);

						Buddy buddy = new Buddy(buddyDm);
						buddyList.add(buddy);

						ChatThreadDMBuddyDMDAO chatThreadDmBuddyDmDao = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());

						ChatThreadDMBuddyDM chatThreadDmBuddyDm = new ChatThreadDMBuddyDM();
						chatThreadDmBuddyDm.BuddyDMID = buddyDm.id;
						chatThreadDmBuddyDm.ChatThreadDMID = chatThreadDm.id;

						chatThreadDmBuddyDmDao.create(chatThreadDmBuddyDm);
					}
					
					chatThread = new ChatThread(chatThreadDm, buddyList);
					ChatCacheManager.addChatThread(chatThread);
				}
				
				String[] buddyNumbers = buddyNumbersSet.toArray(new String[0]);

				// Opens a ChatScreen for the merged set, with empty status and group name.
				Intent launchIntent = new Intent(ChatScreen.this, ChatScreen.class);

				launchIntent.putExtra(CHATBUDDIES, buddyNumbers);
				launchIntent.putExtra(STATUS_MSG, "");
				launchIntent.putExtra(GROUP_NAME, "");
				launchIntent.putExtra(SESSION_TYPE_FLAG, mSessionType);

				startActivity(launchIntent);
	        }
	    }
	}

	/**
	 * Create a File for saving an image or video
	 */
	private static File getOutputMediaFileUri(int type, Context context)
	{
	      // Returns the File itself, not a Uri.
	      return getOutputMediaFile(type, context);
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type, Context context) 
	{
	    // Returns a new file in an app-named folder on external storage, named "IMG_" or "VID_"
	    // plus a yyyyMMdd_HHmmss local timestamp. It returns null when storage is not mounted
	    // (after a toast), when the folder cannot be created, or when type is neither media kind.
	    // Two calls in the same second produce the same name.
	    File mediaStorageDir = null;
	    
	    // Check SD card
	    String state = android.os.Environment.getExternalStorageState();
	    
	    if(Environment.MEDIA_MOUNTED.equals(state))
	    {
	    	mediaStorageDir = new File(Environment.getExternalStorageDirectory(), 
	    			context.getString(R.string.app_name));
	        
	        // Create the storage directory if it does not exist
	        if (!mediaStorageDir.exists()) {
	            if (!mediaStorageDir.mkdirs()) {
	                Log.d(context.getString(R.string.app_name),
	                        "failed to create directory");
	                return null;
	            }
	        }

	        // Create a media file name
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
	                .format(new Date());
	        
	        File mediaFile;
	        if (type == MEDIA_TYPE_IMAGE) {
	            mediaFile = new File(mediaStorageDir.getPath() + File.separator
	                    + "IMG_" + timeStamp + ".jpg");
	        } else if (type == MEDIA_TYPE_VIDEO) {
	            mediaFile = new File(mediaStorageDir.getPath() + File.separator
	                    + "VID_" + timeStamp + ".mp4");
	        } else {
	            return null;
	        }
	        
	        return mediaFile;
	    }
	    else
	    {
	    	Toast.makeText(MyZoneApplication.getAppContext(), "No SD Card Mounted!", Toast.LENGTH_LONG).show();
	    }

	    return null;
	}

	/**
	 * Decodes the file twice: first only for its size, then with a power-of-two inSampleSize. The
	 * exponent is log2(largest side / longestImageDim), rounded. Example: 800 by 600 with a limit
	 * of 50 gives log2(16) = 4, so scale 16 and about 50 by 37. 120 by 90 gives log2(2.4) of about
	 * 1.26, rounded to 1, so scale 2 and 60 by 45. Images within the limit use scale 1; any
	 * failure is logged and null is returned.
	 */
	private Bitmap createThumbnail(final File sourceFile, final double longestImageDim) 
	{
		Bitmap bitmap = null;
		
		try
		{
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    FileInputStream inputStream = new FileInputStream(sourceFile);
		    BitmapFactory.decodeStream(inputStream, null, o);
		    inputStream.close();

		    // Calculate scaling factor and create bitmap.
		    int scale = 1;
		    if (o.outHeight > longestImageDim || o.outWidth > longestImageDim)
		    {
		        scale = (int)Math.pow(2, (int) Math.round(Math.log(longestImageDim / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    }

		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    inputStream = new FileInputStream(sourceFile);
		    bitmap = BitmapFactory.decodeStream(inputStream, null, o2);
		    inputStream.close();
		}
		catch (Exception e)
		{
			AppGeneral.handleException(getClass().getName(), 2178, e);
		}
		
		return bitmap;
	}

	/**
	 * For content Uris, reads the _data column of the first row; any query failure is swallowed
	 * and null is returned. For file Uris, returns the path part. Any other scheme gives null.
	 */
	public static String getPath(Context context, Uri uri) throws URISyntaxException 
	{
	    if ("content".equalsIgnoreCase(uri.getScheme())) 
	    {
	        String[] projection = { "_data" };
	        Cursor cursor = null;
	        
	        try
	        {
		        cursor = context.getContentResolver().query(uri, projection, null, null, null);
		        
		        int column_index = cursor.getColumnIndexOrThrow("_data");
		        
		        if (cursor.moveToFirst()) 
		        {
		            return cursor.getString(column_index);
		        }
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        finally
	        {
	        	// Closed in finally so the cursor is released after a return, an exception or a
	        	// normal finish.
	        	if (cursor != null)
	        	{
	        		cursor.close();
	        	}
	        }
	    }
	    else if ("file".equalsIgnoreCase(uri.getScheme()))
	    {
	        return uri.getPath();
	    }

	    return null;
	}

	/**
	 * Inserts the smiley code at the cursor by editing a copy and setting it back; setText runs
	 * the text watcher, which adds the icon span. The cursor then moves just past the code, for
	 * example to 7 for a three-character code inserted at 4.
	 */
	private void typeSmileyText(Smiley smiley)
	{
		EditText msgEditText = (EditText)findViewById(R.id.chat_text);
		Editable etext = msgEditText.getText();
		Editable etextCopy = Editable.Factory.getInstance().newEditable(etext);
		int cursorPoint = Selection.getSelectionStart(etext);
		etextCopy.insert(cursorPoint, smiley.getText());
		msgEditText.setText(etextCopy, TextView.BufferType.SPANNABLE);
		Selection.setSelection(msgEditText.getText(), smiley.getText().length() + cursorPoint);
	}
	
	/**
	 * Sends a recorded audio file with the audio icon as its thumbnail; a missing file is ignored
	 * without notice.
	 */
	public void doSendRecordedAudio(String fileName)
	{
		File uploadFile = new File(fileName);

		if (uploadFile.exists())
		{
			Bitmap scaledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.audio);
			doFileUpload(uploadFile, scaledBitmap);
		}
	}
	
	/**
	 * Records a sent file as a message whose text is its absolute path, adds it to the front of
	 * the cached thread and to the list, then hands it to NTServices.uploadFile with a FILE_MSG
	 * request. Upload progress returns as UPDATEUPLOAD broadcasts naming the stored message's id.
	 * The entry is marked delivered immediately.
	 */
	public void doFileUpload(File uploadFile, Bitmap scaledBitmap)
	{
		String msg = uploadFile.getAbsolutePath();

		ChatThread chatThread = ChatCacheManager.getChatThread(mBuddyNumbersSet, mSessionType);

		ChatMsgDM chatMsgDm = new ChatMsgDM();
		
		chatMsgDm.ChatMsg = msg;
		chatMsgDm.ChatThreadDMID = chatThread.chatThreadDM.id;
		chatMsgDm.DeliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
		chatMsgDm.MsgFlag = ChatMsgDM.MSG_FILE_SEND;
		chatMsgDm.isRead = 1;
		
		ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
		chatMsgDmDao.create(chatMsgDm);
		
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.mChatMsgDM = chatMsgDm;
		
		chatThread.mChatMsgList.add(0, chatMsg);
		
		ChatListData chatListData = new ChatListData("", scaledBitmap, mSessionType, 
				ChatListData.ENTRY_FILE_SEND_MSG, chatMsg, (int)chatMsgDm.CreatedDateTimeStamp);
		
		chatListData.textData = "Sent.";
		chatListData.deliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
		chatListData.mFilePath = chatMsg.mChatMsgDM.ChatMsg;
		
		mChatListAdapter.add(chatListData);
		
        N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
        reqChatMsg.mMsgType = N_ReqChatMsg.FILE_MSG;
        reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
        reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;

        String[] phoneNumbers = mBuddyNumbersSet.toArray(new String[0]);
        reqChatMsg.BuddyPhones = phoneNumbers;
        reqChatMsg.chatMembers = phoneNumbers;
        
        NTServices.uploadFile(uploadFile, reqChatMsg, chatMsg, 0);
	}
	
	private void doAttachPicFromGallery() 
	{
		// Asks any app that can supply a JPEG to return one; only "image/jpeg" is requested, and a
		// toast appears when no app can handle it.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try 
		{
		    startActivityForResult(Intent.createChooser(intent, "Select a File to Share"), ATTACH_REQUEST);
		} 
		catch (ActivityNotFoundException ex) 
		{
		    Toast.makeText(ChatScreen.this, "Please install a File Manager.", 
		            Toast.LENGTH_SHORT).show();
		}		
	}
	
	private void doTakeCameraPicture() 
	{
	      // Check camera
	      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
	      {
	         // Check Image File
	         imageFile = getOutputMediaFileUri(MEDIA_TYPE_IMAGE, ChatScreen.this);

	         if (imageFile != null) 
	         {
	            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
	            fileUri = Uri.fromFile(imageFile);

	            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	            startActivityForResult(intent, CAMERA_PIC_REQUEST);
	         }
	      }		
	}

	/**
	 * Adds the unreduced number of each member whose row is marked blocked, the same form that
	 * sendChatMsg checks.
	 */
	private void identifyBlockedBuddies()
	{
		BuddyDMDAO buddyDmDao = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());

		for (String buddyNo : mBuddyNumbersSet)
		{
			List<ClientDM> buddyDmList = buddyDmDao.readField("PhoneNumber", 
					AddressBook.reducePhoneNumber(buddyNo));
			
			BuddyDM buddyDm = (BuddyDM)buddyDmList.get(0);
			if (buddyDm.blockedFlag == BuddyDM.BUDDY_BLOCKED)
			{
				mBlockedBuddyNumbersSet.add(buddyNo);
			}
		}
	}
	
	private class SetStatusMsgBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// Updates the header status only in a one-to-one chat and only when the reduced
			// numbers match. The view change runs on the UI thread.
			final String phoneNumber = intent.getStringExtra(BroadcastDef.SET_STATUS_MSG_PHONENUMBER);
			String buddyPhoneNumber = mBuddyNumbersSet.iterator().next();
			
			if (mBuddyNumbersSet.size() <= 1 && AddressBook.reducePhoneNumber(phoneNumber).equals(AddressBook.reducePhoneNumber(buddyPhoneNumber)))
			{
				final String statusMsg = intent.getStringExtra(BroadcastDef.SET_STATUS_MSG_STATUS);
				
				runOnUiThread(new Runnable() 
				{
			        public void run() 
			        {
						TextView statusMsgTv = (TextView)findViewById(R.id.buddy_status);
						statusMsgTv.setText(statusMsg);
			        }
			    });
			}
		}
	}
	
	private class UpdateUploadProgressBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// The intent names the stored message id. The message is found in the cached thread,
			// then its entry by creation timestamp. Equal counts, such as 5 of 5, mark the file
			// transmitted. A missing id (-1) or an unknown message changes nothing.
			int chatMsgDmId = intent.getIntExtra(BroadcastDef.UPDATEUPLOAD_CHATMSGID, -1);

			ChatMsg chatMsg = null;
			for (int i = 0; i < mChatThread.mChatMsgList.size(); i++)
			{
				if (mChatThread.mChatMsgList.get(i).mChatMsgDM.id == chatMsgDmId)
				{
					chatMsg = mChatThread.mChatMsgList.get(i);
					break;
				}
			}
			
			if (chatMsg != null)
			{
				for (int i = 0; i < mChatListAdapter.getCount(); i++)
				{
					ChatListData chatListData = mChatListAdapter.getItem(i);
					
					if (chatListData.getTimestamp() == (int)chatMsg.mChatMsgDM.CreatedDateTimeStamp)
					{
						int transMax = intent.getIntExtra(BroadcastDef.UPDATEUPLOAD_TRANSM_MAX, -1);
						int transCount = intent.getIntExtra(BroadcastDef.UPDATEUPLOAD_TRANSM_COUNT, -1);

						chatListData.fileTransmMax = transMax;
						chatListData.fileTransmCount = transCount;

						if (transCount == transMax)
						{
							chatListData.isTransmitted = true;
						}

						mChatListAdapter.notifyDataSetChanged();
						
						break;
					}
				}
			}
		}
	}
	
	private class ProcessOnlineStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// Refreshes the presence line only for broadcasts about this thread. Every buddy
			// writes to the same view, so in a group chat the last buddy in mBuddyList is what
			// shows.
			int chatThreadDmId = intent.getIntExtra(BroadcastDef.THREADDMID, -1);
			
			if (chatThreadDmId == mChatThread.chatThreadDM.id)
			{
				runOnUiThread(new Runnable() 
				{
			        public void run() 
			        {
			        	for (int i = 0; i < mChatThread.mBuddyList.size(); i++)
			        	{
			    			processOnlineStatus(mChatThread.mBuddyList.get(i).mBuddyDM);	
			        	}
			        }
			    });
			}
		}
	}
		
	private class ChatRefreshMyProfPicBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
            // Starts a ChatScreen for the same members and session, passing along the status text
            // and title shown now.
            String[] buddyNumbers = mBuddyNumbersSet.toArray(new String[0]);
            
            TextView statusMsgTv = (TextView)findViewById(R.id.buddy_status);
            TextView groupNameTv = (TextView)findViewById(R.id.buddy_name);

			Intent launchIntent = new Intent(ChatScreen.this, ChatScreen.class);
			launchIntent.putExtra(ChatScreen.CHATBUDDIES, buddyNumbers);
			launchIntent.putExtra(ChatScreen.STATUS_MSG, statusMsgTv.getText());
			launchIntent.putExtra(ChatScreen.GROUP_NAME, groupNameTv.getText());
			launchIntent.putExtra(ChatScreen.SESSION_TYPE_FLAG, mSessionType);

			startActivity(launchIntent);
		}
	}

	private class SetProfilePicBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// If the changed picture belongs to a member, the cached picture replaces the header
			// picture (one-to-one chats only) and the picture on that member's text entries; file
			// entries keep their thumbnails.
			String phoneNumber = intent.getStringExtra(BroadcastDef.SET_PROFILE_PIC_PHONENUMBER);
			final String reducedPhoneNumber = AddressBook.reducePhoneNumber(phoneNumber);
			
			boolean found = false;
			Iterator<String> phoneNumberIter = mBuddyNumbersSet.iterator();
			while (phoneNumberIter.hasNext())
			{
				String buddyPhoneNumber = phoneNumberIter.next();
				
				if (reducedPhoneNumber.equals(AddressBook.reducePhoneNumber(buddyPhoneNumber))) 
				{
					found = true;
					break;
				}
			}
			
			if (found)
			{
				final Bitmap profilePic = ChatCacheManager.getMyCloudProfilePicsMap().get(reducedPhoneNumber);

				runOnUiThread(new Runnable() 
				{
			        public void run() 
			        {
			        	if (mBuddyNumbersSet.size() == 1)
			        	{
							ImageView imageBuddyPic = (ImageView)findViewById(R.id.buddy_pic);
							imageBuddyPic.setImageBitmap(profilePic);
			        	}

						for (int i = 0; i < mChatListAdapter.getCount(); i++)
						{
							ChatListData chatListData = mChatListAdapter.getItem(i);
							
							boolean isBuddyMsg = chatListData.entryFlag == ChatListData.ENTRY_BUDDY_MSG;
							
							if (isBuddyMsg 
									&& AddressBook.reducePhoneNumber(chatListData.getPhoneNumber()).equals(reducedPhoneNumber))
							{
								chatListData.setChatPic(profilePic);
							}
						}
						
						mChatListAdapter.notifyDataSetChanged();
			        }
			    });
			}
		}
	}
	
	private class ChatMsgBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent) 
		{
			// Handles two kinds of broadcast: raw incoming SMS and this app's chat-message
			// notices.
			String buddyPhone = null;

		    if (intent.getAction().equals(SMSChatReceiver.SMS_RECEIVED) == true)
		    {
		        Bundle bundle = intent.getExtras();
		        SmsMessage[] messages = null;

		        if (bundle != null)
		        {
		            // "pdus" holds the raw PDUs of the incoming SMS; the sender of the first one
		            // is taken as the sender.
		            Object[] pdus = (Object[])bundle.get("pdus");
		            messages = new SmsMessage[pdus.length];

		            for (int i = 0; i < pdus.length; i++)
		            {
		                messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		            }

		            if (messages.length > -1)
		            {
		            	buddyPhone = messages[0].getOriginatingAddress();
		            }
		        }
		        
		        if (buddyPhone != null)
		        {
		        	buddyPhone = AddressBook.reducePhoneNumber(buddyPhone);
		        }

		        // Only a one-to-one chat can claim the SMS.
		        if (buddyPhone != null && mBuddyNumbersSet.size() == 1)
		        {
		        	if (buddyPhone.equals(AddressBook.reducePhoneNumber(mBuddyNumbersSet.iterator().next())) 
		        			&& mChatThread.chatThreadDM.SessionTypeFlag == SESSION_TYPE_FLAG_SMS)
	        		{
		        		// Aborting the ordered broadcast keeps lower-priority receivers from
		        		// getting this SMS while its SMS chat is open.
		        		this.abortBroadcast();
	        		}
		        }
		    }
		    else
		    {
		    	// Only chat broadcasts for this thread are handled; others are ignored.
		    	int chatThreadDmId = intent.getIntExtra(BroadcastDef.CHATMSG_THREADDMID, -1);
		    	
		    	if (chatThreadDmId == mChatThread.chatThreadDM.id)
		    	{
		    		// The newest cached message, at index 0, is marked read; the new message must
		    		// already be at the front of the thread's list when this runs.
		    		ChatMsgDM chatMsgDm = mChatThread.mChatMsgList.get(0).mChatMsgDM;
		    		
		    		chatMsgDm.isRead = 1;
                	ChatMsgDMDAO chatMsgDmDao = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
                	chatMsgDmDao.update(chatMsgDm);

                	// remove any notification from notification bar
                    NotificationManager mNotificationManager = (NotificationManager)MyZoneApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(mChatThread.chatThreadDM.id);
		    		
		    		int someId = intent.getIntExtra(BroadcastDef.CHATMSG_SOMEID, 0);

				    int msgTypeId = intent.getIntExtra(BroadcastDef.CHATMSG_MSGTYPE, 0);
				    int buddyId = intent.getIntExtra(BroadcastDef.CHATMSG_SENDERID, -1);
				    final String chatMsgValue = intent.getStringExtra(BroadcastDef.CHATMSG_VALUE);
				    final String statusMsg = intent.getStringExtra(ChatScreen.STATUS_MSG);
				    final String groupName = intent.getStringExtra(ChatScreen.GROUP_NAME);
					
				    // STATUS_MSG and GROUP_NAME must both be present in the broadcast; empty
				    // values leave the header as it is.
				    if (statusMsg.length() > 0)
				    {
				    	runOnUiThread(new Runnable() 
						{
					        public void run()
					        {
								TextView statusMsgTv = (TextView)findViewById(R.id.buddy_status);
								statusMsgTv.setText(statusMsg);
					        }
					    });
				    }

				    if (groupName.trim().length() > 0)
				    {
				    	runOnUiThread(new Runnable() 
						{
					        public void run() 
					        {
					        	TextView groupNameTv = (TextView)findViewById(R.id.buddy_name);
					        	groupNameTv.setText(groupName);
					        }
					    });
				    }
				    
				    // A receipt only updates delivery state; any other message may also be
				    // followed by an ad.
				    updateChatList(buddyId, someId, chatMsgValue, msgTypeId);
					
					if (chatMsgValue.equals(ChatConstants.RECV_MSG) == false)
					{
						displayAd(chatThreadDmId);
					}
					
					// The notification sound plays only in SMS threads and only when the user's
					// SoundAlert setting is nonzero.
					if (mChatThread.chatThreadDM.SessionTypeFlag == SESSION_TYPE_FLAG_SMS 
							&& DatabaseManager.getUserDM().SoundAlert != 0)
					{
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(MyZoneApplication.getAppContext(), notification);
						
						if (r != null)
						{
							r.play();
						}
					}
		    	}
		    }
		}
	}
}
