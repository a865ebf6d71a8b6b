/*
 * Shows the user's chat contacts as one filterable list: MyCloud buddies read from the database
 * and online FB buddies taken from the in-memory chat cache. Tapping a row makes sure a one-to-one
 * chat thread exists in the database and in ChatCacheManager, then opens ChatScreen. A long press
 * offers adding the buddy to the phonebook or toggling its block state, and the options menu
 * offers invites, a match refresh and settings. Six broadcast receivers are registered in onStart
 * and unregistered in onStop; they add, remove or update rows while the screen is visible.
 * MatchProgressAnimate animates a "Refreshing" label until a stop flag is set by onPause, the done
 * broadcast or a new run.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.system.MyCloudMatch;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.BuddiesTabAdapter;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;
import com.welvador.mycloud.ui.util.UIConstants;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddiesTab extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final static int ADD_CONTACT = 2;
	private final static int SMSCHAT_PICK_CONTACT = 1;
	/**
	 * Dialog id given to showDialog and built in onCreateDialog when the picked number fails the
	 * MTN check.
	 */
	private final static int PHONE_MTN_ONLY_DIALOG_ID = 102;

	// Invite Contact dialog
	private InviteContactDialog mInviteContactDialog;
	
	// Broadcast receivers
	private BroadcastReceiver matchBroadcast = null;
	/**
	 * Each receiver is kept in a field so onStop unregisters the same instance that onStart
	 * registered.
	 */
	private BroadcastReceiver matchIndicatorBroadcast= null;
	private BroadcastReceiver removeFBEntry = null;
	private BroadcastReceiver addFBEntry = null;
	private BroadcastReceiver setStatusMsgBroadcast = null;
	private BroadcastReceiver setProfilePicBroadcast = null;

	// Buddy tab objects
	private List<BuddiesTabArrayData> imageTextArrayDataList = null;
	/**
	 * Kept as a field so onDestroy can detach the text watcher from it.
	 */
	private EditText searchBox = null;
	/**
	 * Either null or the task currently animating the indicator. onResume and the refresh menu
	 * check it with mStopLoop so that only one animation is started at a time.
	 */
	private MatchProgressAnimate mProgressUpdate = null;
	/**
	 * Decoded once in onCreate and shared by every row, instead of being decoded per row.
	 */
	private Bitmap mDefaultProfilePic = null, mMCIndicator = null, mFBIndicator = null;
	/**
	 * Backed by imageTextArrayDataList; rows are added, removed and changed through the adapter so
	 * the ListView is notified.
	 */
	private BuddiesTabAdapter mBuddiesAdapter = null;
	
	/**
	 * Buddy item being added to the phonebook
	 */
	private BuddiesTabArrayData addToPhonebookData = null;
	
	/**
	 * Filter our buddies per search filter/box
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}
	
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every keystroke; which rows stay visible is decided by the adapter's own
			// Filter.
			mBuddiesAdapter.getFilter().filter(s);
		}
	
	};

	/**
	 * Rebuilds the list from scratch: clear first so repeated calls from onStart do not duplicate
	 * rows, then append MyCloud rows, then FB rows. Each group is shown only when the matching
	 * user setting is above zero.
	 */
	private void reloadBuddiesList() {

		mBuddiesAdapter.clear();

		// Buddies
		if (DatabaseManager.getUserDM().ShowBuddies > 0) {
			BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
			// readAll yields ClientDM items, and each one is cast to BuddyDM; only MyCloud-session
			// buddies are listed, and rows of any other session type are skipped.
			List<ClientDM> clientDMList = buddyDMDAO.readAll();
			for (ClientDM clientDM : clientDMList) {
				BuddyDM buddyDM = (BuddyDM)clientDM;
				if (buddyDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD) {
					BuddiesTabArrayData arrayData = new BuddiesTabArrayData(buddyDM.PhoneNumber, mDefaultProfilePic, buddyDM.SessionTypeFlag, buddyDM.blockedFlag);
					arrayData.ID = buddyDM.id;
					arrayData.textData = buddyDM.Name;
					arrayData.statusMsg = buddyDM.StatusMsg;
					arrayData.sessionIcon = mMCIndicator;
					mBuddiesAdapter.add(arrayData);
				}
			}			
		}

		// FB Buddies
		if (DatabaseManager.getUserDM().ShowFBFriends > 0) {
			// FB rows come only from the online map, not the database. They are always shown
			// unblocked, with the cached profile picture and no status message.
			Collection<Buddy> onlineBuddies = ChatCacheManager.getOnlineFBBuddiesMap().values();
			for (Buddy buddy : onlineBuddies) {
				BuddyDM buddyDM = buddy.mBuddyDM;
				BuddiesTabArrayData arrayData = new BuddiesTabArrayData(buddyDM.PhoneNumber, buddy.profilePic, ChatScreen.SESSION_TYPE_FLAG_FB, BuddyDM.BUDDY_UNBLOCKED);
				arrayData.ID = buddyDM.id;
				arrayData.textData = buddyDM.Name;
				arrayData.sessionIcon = mFBIndicator;
				arrayData.isFB = true;
				mBuddiesAdapter.add(arrayData);
			}
		}

	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Do onCreate
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below can return the list and search box.
        setContentView(R.layout.buddies_tab);
        
        // Set screen layout
        mDefaultProfilePic = BitmapFactory.decodeResource(getResources(), R.drawable.buddy_profile_default);
        mMCIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.mc);
        mFBIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.fb);
        imageTextArrayDataList = new ArrayList<BuddiesTabArrayData>();
        // The adapter must exist before the search watcher is attached, because the watcher calls
        // mBuddiesAdapter on every change.
        mBuddiesAdapter = new BuddiesTabAdapter(this, R.layout.buddies_tab_list_item, 
        		imageTextArrayDataList);
        
        // Set adapter to our ListView
        ListView listView = (ListView) findViewById(R.id.buddy_list);
        listView.setAdapter(mBuddiesAdapter);
        // Enables the long-press menu that is built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        // Add search filter
        searchBox = (EditText) findViewById(R.id.searchb);
        searchBox.addTextChangedListener(filterTextWatcher);

        // Set item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	
            	// Get the clicked ArrayData
            	BuddiesTabArrayData clickedData = (BuddiesTabArrayData) parent.getItemAtPosition(position);
            	
    			// A chat thread is looked up by its set of member numbers plus session type; here
    			// the set holds the one tapped number.
    			Set<String> buddyNumbersSet = new HashSet<String>();
    			buddyNumbersSet.add(clickedData.getPhoneNumber());
    			int sessionType = ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
    			if (clickedData.isFB == true) {
    				sessionType = ChatScreen.SESSION_TYPE_FLAG_FB;
    				
    				// Check if FB chat thread exist or not
        			if (ChatCacheManager.getChatThread(buddyNumbersSet, sessionType) == null) {
    					// For an FB row the buddy exists only in the online map, so its BuddyDM is
    					// persisted first to get a row the thread can link to.
    					Buddy onlineBuddy = ChatCacheManager.getOnlineFBBuddiesMap().get(clickedData.getPhoneNumber());
    					
    					BuddyDM buddyDM = onlineBuddy.mBuddyDM;
    					BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
    					buddyDMDAO.create(buddyDM);
    					
    					Buddy buddy = new Buddy(buddyDM);
    					
    					// Create new ChatThreadDM object
    					ChatThreadDM chatThreadDM = new ChatThreadDM();
    					chatThreadDM.SessionTypeFlag = sessionType;
    	    			ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
    					// The thread is created before the link row because the link stores
    					// chatThreadDM.id as it stands after this create call.
    					chatThreadDMDAO.create(chatThreadDM); // Create it in DB
    	    			
    					// Create ChatThreadDMBuddyDM
    					ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
    					ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
    					chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
    					chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
    					chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);
    					
    					// Add ChatThread to the cache
    					ChatThread chatThread = new ChatThread(chatThreadDM, buddy);
    					// Caching the thread means the next tap on this buddy finds it and skips
    					// the creation steps.
    					ChatCacheManager.addChatThread(chatThread);
    					
        			}
    					
    				
    			} else {
    				// Check if chat thread exist or not
        			if (ChatCacheManager.getChatThread(buddyNumbersSet, sessionType) == null) {
        				// For a MyCloud row, the BuddyDM is filled from the database by the row's
        				// ID before it is wrapped in a Buddy.
        				BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
        				BuddyDM buddyDM = new BuddyDM();
        				buddyDM.id = clickedData.ID;
        				buddyDMDAO.read(buddyDM);
        				
        				Buddy buddy = new Buddy(buddyDM);
        				
    					// Create new ChatThreadDM object
    					ChatThreadDM chatThreadDM = new ChatThreadDM();
    					chatThreadDM.SessionTypeFlag = sessionType;
    	    			ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
    					chatThreadDMDAO.create(chatThreadDM); // Create it in DB
    	    			
    					// Create ChatThreadDMBuddyDM
    					ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
    					ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
    					chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
    					chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
    					chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);
    					
    					// Add ChatThread to the cache
    					ChatThread chatThread = new ChatThread(chatThreadDM, buddy);
    					ChatCacheManager.addChatThread(chatThread);
    					
        			}
    			}

    			// Copies the set into the String array form that ChatScreen reads from
    			// CHATBUDDIES; for a tap this is one number.
    			String[] buddyNumbers = new String[buddyNumbersSet.size()];
    			int buddyPhonesIndex = 0;
    			Iterator<String> buddySetItr = buddyNumbersSet.iterator();
    			while (buddySetItr.hasNext()) {
    				buddyNumbers[buddyPhonesIndex++] = buddySetItr.next();
    			}
    			
            	// Handover to new activity
				Intent intent = new Intent(BuddiesTab.this, ChatScreen.class);
				intent.putExtra(ChatScreen.CHATBUDDIES, buddyNumbers);
				// Status message and group name are passed empty for a one-to-one chat.
				intent.putExtra(ChatScreen.STATUS_MSG, "");
				intent.putExtra(ChatScreen.GROUP_NAME, "");
				intent.putExtra(ChatScreen.SESSION_TYPE_FLAG, sessionType);
				startActivity(intent);
				
            }
        });

    }

	//*******************************************************************************************
	// Activity life cycle
	//*******************************************************************************************
    
    @Override
    protected void onStart() {

    	// The list is reloaded on every start, so changes made while the screen was hidden (for
    	// example a new name from the phonebook) show up.
    	super.onStart();
    	
    	// Load the buddies
    	reloadBuddiesList();
    	
		// Setup receivers
		matchBroadcast = new MatchBroadcastReceiver();
		registerAppReceiver(matchBroadcast,new IntentFilter(BroadcastDef.MATCH_BROADCAST));
		
		removeFBEntry = new RemoveFBEntryBroadcastReceiver();
		registerAppReceiver(removeFBEntry,new IntentFilter(BroadcastDef.REMOVE_FB_ENTRY));

		addFBEntry = new AddFBEntryBroadcastReceiver();
		registerAppReceiver(addFBEntry,new IntentFilter(BroadcastDef.ADD_FB_ENTRY));

		matchIndicatorBroadcast = new MatchIndicatorBroadcastReceiver();
		registerAppReceiver(matchIndicatorBroadcast,new IntentFilter(BroadcastDef.MATCH_INDICATOR_BROADCAST));

		setStatusMsgBroadcast = new SetStatusMsgBroadcastReceiver();
		registerAppReceiver(setStatusMsgBroadcast,new IntentFilter(BroadcastDef.SET_STATUS_MSG_BROADCAST));

		setProfilePicBroadcast = new SetProfilePicBroadcastReceiver();
		registerAppReceiver(setProfilePicBroadcast,new IntentFilter(BroadcastDef.SET_PROFILE_PIC_BROADCAST));
    	
        // Paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    	
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts sent by other
     * apps are not delivered to it. Older versions use the overload without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	if (Build.VERSION.SDK_INT >= 33) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

		// Only the buddy list registered for a context menu, so other views get no items.
		if (v.getId() == R.id.buddy_list) {
			// Get currently selected item info
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
			// Get the selected item's position
			int pos = adapterMenuInfo.position;
			menu.setHeaderTitle("Action");
			
			// Populate context menu
			BuddiesTabArrayData data = mBuddiesAdapter.getItem(pos);
	
			// Fetch BuddyDM object
			BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
			// The buddy is read fresh from the database so the menu reflects the stored name and
			// block state rather than the row copy.
			BuddyDM buddyDM = new BuddyDM();
			buddyDM.id = data.ID;
			buddyDMDAO.read(buddyDM);
			
			boolean blocked = buddyDM.blockedFlag == BuddyDM.BUDDY_BLOCKED;
			// A name equal to the number (after trim) means no contact name is known, for example
			// Name "0831234567" and PhoneNumber "0831234567"; only then is "Add to Phonebook"
			// offered.
			if (buddyDM.PhoneNumber.trim().equals(buddyDM.Name.trim())) menu.add(0, 0, 0, "Add to Phonebook");
			// Blocking applies only to MyCloud buddies. Item ids 0 and 1 are the cases handled in
			// onContextItemSelected.
			if (buddyDM.SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD) menu.add(0, 1, 1, (blocked? "Unblock Buddy" : "Block Buddy"));
		
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Popup context menu item selected
		final int menuItemIndex = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	// Perform selected action
		switch (menuItemIndex) {
			case 0:
				// Add to Phonebook
				addToPhonebookData = mBuddiesAdapter.getItem(info.position);
				
				// Show built-in create contact intent
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra("phone", addToPhonebookData.getPhoneNumber());
				addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
		        startActivityForResult(addContactIntent, ADD_CONTACT);  

		        break;
			case 1:
				// Block/Unblock Buddy
				
				// Fetch Buddy
				BuddiesTabArrayData data = mBuddiesAdapter.getItem(info.position);
				// The toggle is based on the row's flag, not the database: a row marked BLOCKED
				// becomes UNBLOCKED and any other value becomes BLOCKED.
				int blockedFlag = data.blockedFlag;
				
				BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
				BuddyDM buddyDM = null;

				Set<String> buddyNumbersSet = new HashSet<String>();
				buddyNumbersSet.add(data.getPhoneNumber());
				// If a cached MyCloud thread exists, its BuddyDM object is changed directly, so
				// the cached buddy and the database get the same new flag. Otherwise the buddy is
				// read from the database by ID.
				ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				if (chatThread == null) {
					// Get BuddyDM
					buddyDM = new BuddyDM();
					buddyDM.id = data.ID;
					buddyDMDAO.read(buddyDM);
				} else {
					// Get BuddyDM from chatThread
					buddyDM = chatThread.mBuddyList.get(0).mBuddyDM;
				}

				buddyDM.blockedFlag = blockedFlag == BuddyDM.BUDDY_BLOCKED ? BuddyDM.BUDDY_UNBLOCKED : BuddyDM.BUDDY_BLOCKED;

				// Save to DB
				buddyDMDAO.update(buddyDM);
				
				// Update adapter view
				data.blockedFlag = buddyDM.blockedFlag;
				mBuddiesAdapter.notifyDataSetChanged();
				
				break;
		}
		
        // Returns true for every item, including ids not handled above.
        return true;
    }
	
	/**
	 * Starts the animation only while the match is still incomplete and no animation is running. A
	 * task with mStopLoop set is finishing, so a new one may replace it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check if still loading or not
		if (DatabaseManager.getUserDM().IsBuddyMatchComplete == 0 &&
			(mProgressUpdate == null || mProgressUpdate.mStopLoop == true)) {
			// Show progress notification
			mProgressUpdate = new MatchProgressAnimate();
			mProgressUpdate.execute();
		}
		
	}
	
	@Override
	protected void onPause() {				
		super.onPause();
		
		// Stop progress update thread
		if (mProgressUpdate != null) {
			// Setting the flag ends the background loop within one 500 ms tick; onPostExecute then
			// hides the indicator. Clearing the field lets onResume start a fresh task.
			mProgressUpdate.mStopLoop = true;
			mProgressUpdate = null;
		}
		
	}
	
	@Override
    protected void onStop() {
		
		super.onStop();
		
		// Remove receivers
		unregisterReceiver(setProfilePicBroadcast);
		unregisterReceiver(setStatusMsgBroadcast);
		unregisterReceiver(addFBEntry);
		unregisterReceiver(removeFBEntry);
		unregisterReceiver(matchBroadcast);
		unregisterReceiver(matchIndicatorBroadcast);
		
		EasyTracker.getInstance().activityStop(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher that onCreate attached to the search box.
		searchBox.removeTextChangedListener(filterTextWatcher); // remove the listener
	}
	
	//*******************************************************************************************
	// Menu and dialogs
	//*******************************************************************************************
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this once per id and onPrepareDialog before each later
        // showing.
        Dialog dialog = null;
        switch(id) {
            case UIConstants.PROGRESS_DIALOG_ID:
            	// The final true makes the progress dialog indeterminate.
            	dialog = ProgressDialog.show(BuddiesTab.this, UIConstants.progress_dialog_title, UIConstants.progress_dialog_text, true);
                break;
            case PHONE_MTN_ONLY_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so only the OK button closes it.
                builder.setTitle("MTN").setMessage("Please select an MTN phone number.")
                       .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                           }
                       });
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buddies_menu, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activity selected
		Intent intent;
        switch (item.getItemId()) {
	        case R.id.inviteFriend:
	        	// Show invite contact dialog
	        	mInviteContactDialog = new InviteContactDialog(this);
	        	mInviteContactDialog.show();

	            break;
	        case R.id.refreshBuddies:

	        	// Resets the stored match progress and saves it, so a later onResume also sees the
	        	// match as incomplete. The animation is started only if none is running.
	        	if (mProgressUpdate == null || mProgressUpdate.mStopLoop == true) {
	        		
	        		// Reset the progress
	            	DatabaseManager.getUserDM().BuddyMatchRecordCount = 0;
	            	DatabaseManager.getUserDM().IsBuddyMatchComplete = 0;
	            	UserDMDAO userDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
					userDAO.update(DatabaseManager.getUserDM());

					// Show progress notification
					mProgressUpdate = new MatchProgressAnimate();
					mProgressUpdate.execute();
					
	        	}
	            
	        	// Start match
                MyCloudMatch.perform();
                
	            break;
	        case R.id.settings:
                intent = new Intent(this, SettingsScreen.class);
                startActivity(intent);
	            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results other than RESULT_OK are ignored; the request code selects the handler.
		if (resultCode == RESULT_OK) {
			
			if (requestCode == InviteContactDialog.INVITE_PICK_CONTACT) {

				// Reads the picked phone row: "data1" holds the number and "display_name" the
				// contact name. Only MTN numbers are added to the invite dialog; any other number
				// closes it and shows the MTN alert.
				Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				if (cursor.moveToFirst()) {
					int column = cursor.getColumnIndex("data1");
					String phoneNumber = cursor.getString(column);
					boolean isMatch = GlobalVars.isMTNNumber(phoneNumber);
					if (isMatch) {
						column = cursor.getColumnIndex("display_name");
						String name = cursor.getString(column);
						mInviteContactDialog.addContactItem(name, phoneNumber);
					} else {
						mInviteContactDialog.dismiss();
						showDialog(PHONE_MTN_ONLY_DIALOG_ID);
					}
				}
				
			} else if (requestCode == SMSCHAT_PICK_CONTACT) {
			
				Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				if (cursor.moveToFirst()) {
					
					// Get the phone number
					int column = cursor.getColumnIndex("data1");
					String phoneNumber = cursor.getString(column);
					boolean isMatch = GlobalVars.isMTNNumber(phoneNumber);
					if (isMatch) {
						
						// The number is cleaned before it is used as the thread key, so it matches
						// how SMS threads are stored and looked up.
						phoneNumber = AppGeneral.cleanPhoneNumber(phoneNumber);

						// Read the name column as well
						column = cursor.getColumnIndex("display_name");
						cursor.getString(column);
						
						// Initiate Chat Thread creation
						Set<String> buddyNumbersSet = new HashSet<String>();
						ChatThread chatThread = null;
						
						// Chat Thread check and creation
						buddyNumbersSet.add(phoneNumber);
						
						chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_SMS);
						
						if (chatThread == null) {
							
							// Chat Thread not found, lets create one

							// Find (phone) buddy match
							List<String> buddyPhoneList = new ArrayList<String>();
							buddyPhoneList.add(phoneNumber);
							// Returns the BuddyDM rows for the given numbers, creating them as SMS
							// buddies where missing; each one is linked to the new thread below.
							List<BuddyDM> buddyDMList = AppGeneral.addBuddyIfNotExist(buddyPhoneList, ChatScreen.SESSION_TYPE_FLAG_SMS);
			
							// Create new chatThread object
							ChatThreadDM chatThreadDM = new ChatThreadDM();
							chatThreadDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_SMS;
			    			ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
							chatThreadDMDAO.create(chatThreadDM); // Create it in DB
			    			
							// Create ChatThreadDMBuddyDM
							Buddy buddy = null;
							List<Buddy> buddyList = new ArrayList<Buddy>();
							for (BuddyDM buddyDM : buddyDMList) {
								buddy = new Buddy(buddyDM);
								buddyList.add(buddy);
								
								ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
								ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
								chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
								chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
								chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);
							}
							
							List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
							
							// Add ChatThread to the cache
							chatThread = new ChatThread(chatThreadDM, chatMsgList, buddyList);
							ChatCacheManager.addChatThread(chatThread);
							
						}
					
						// Launch the Activity
						Intent intent = new Intent(this, ChatScreen.class);
						String[] buddyNumbers = buddyNumbersSet.toArray(new String[0]);
						intent.putExtra(ChatScreen.CHATBUDDIES, buddyNumbers);
						intent.putExtra(ChatScreen.STATUS_MSG, "");
						intent.putExtra(ChatScreen.GROUP_NAME, "");
						intent.putExtra(ChatScreen.SESSION_TYPE_FLAG, ChatScreen.SESSION_TYPE_FLAG_SMS);
						startActivity(intent);
						
					} else {
						
						// Number not MTN
						showDialog(PHONE_MTN_ONLY_DIALOG_ID);
						
					}

				}
				
			} else if (requestCode == ADD_CONTACT) {

				// The result URI points at the contact just saved; its display name becomes the
				// buddy's name in the database, the chat cache and the row. After this the name no
				// longer equals the number, so "Add to Phonebook" is not offered again.
				Uri contactData = data.getData();
				Cursor c =  managedQuery(contactData, null, null, null, null); 
				if (c.moveToFirst()) { 
				    
					// Get the contacts name 
				    String contactName = c.getString(c.getColumnIndex("display_name")); 
					
				    // Get BuddyDM
					BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
					BuddyDM buddyDM = new BuddyDM();
					buddyDM.id = addToPhonebookData.ID;
					buddyDMDAO.read(buddyDM);
					
					// Update name and save to DB
					buddyDM.Name = contactName;
					buddyDMDAO.update(buddyDM);
					
					// Update the chat cache
					ChatCacheManager.updateCache(buddyDM, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
					
					// Update adapter
					addToPhonebookData.textData = contactName;
					mBuddiesAdapter.notifyDataSetChanged();
					
					// Done
					addToPhonebookData = null;
					
				} 
				
			}
		}
		
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Resets the title and text each time the managed progress dialog is shown again.
            case UIConstants.PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setTitle(UIConstants.progress_dialog_title);
                progressDialog.setMessage(UIConstants.progress_dialog_text);
                break;
        }
    }

	//*******************************************************************************************
	// Private helper classes
	//*******************************************************************************************

	private class MatchProgressAnimate extends AsyncTask<Void, Integer, Void> {

		/**
		 * Written from the UI thread and read by the background loop; volatile makes the loop see
		 * the change.
		 */
		public volatile boolean mStopLoop = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the loop starts, showing the indicator area.
			LinearLayout ll = (LinearLayout)findViewById(R.id.load_indicator_layout);
			ll.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Ticks every 500 ms and publishes counter mod 3. For example counters 0,1,2,3,4
			// publish 0,1,2,0,1, cycling the three label texts.
			int counter = 0, counterMod = 0;
			while (mStopLoop == false) {
				// Sleep for 500 ms
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt is logged and the loop continues; only mStopLoop ends it.
					AppGeneral.handleException(this.getClass().getName(), 335, e);
				}
				
				// Run mod 3 and send to onProgressUpdate
				counterMod = counter % 3;
				Integer[] values = { new Integer(counterMod)};
				publishProgress(values);
				
				// Increment counter
				counter++;
				// Wrapping before MAX_VALUE keeps the counter from overflowing into negative
				// values.
				if (counter == Integer.MAX_VALUE) counter = 0;
				
			}
			
			return null;
		}
	
	    /**
	     * The dots are padded with spaces so all three texts have the same length.
	     */
	    protected void onProgressUpdate(Integer... progress) {
			TextView loadIndicator = (TextView) findViewById(R.id.load_indicator);
			if (progress[0].intValue() == 0) {
				loadIndicator.setText("'Refreshing...'");
			} else if (progress[0].intValue() == 1) {
				loadIndicator.setText("'Refreshing.  '");
			} else if (progress[0].intValue() == 2) {
				loadIndicator.setText("'Refreshing.. '");
			}
	    }
	
	    /**
	     * Runs once the loop has ended, clearing the label and hiding its layout.
	     */
	    protected void onPostExecute(Void result) {
	    	TextView loadIndicator = (TextView) findViewById(R.id.load_indicator);
	    	loadIndicator.setText("");
			LinearLayout ll = (LinearLayout)findViewById(R.id.load_indicator_layout);
			ll.setVisibility(View.GONE);
	    }
	    
	}
	
	/**
	 * Listen to the match broadcast, update the adapter
	 */
	
	private class MatchBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {
			
			// The extra is a JSON array of objects with "phonenumber", "ClientID" and "name". Each
			// entry becomes an unblocked MyCloud row with the default status text.
			String jsonStr = intent.getStringExtra(BroadcastDef.MATCH_BROADCAST_BUDDIES);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String phoneNumber = jsonObj.getString("phonenumber");
					BuddiesTabArrayData arrayData = new BuddiesTabArrayData(phoneNumber, mDefaultProfilePic, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD, BuddyDM.BUDDY_UNBLOCKED);
					arrayData.ID = jsonObj.getInt("ClientID");
					arrayData.textData = jsonObj.getString("name");
					arrayData.sessionIcon = mMCIndicator;
					arrayData.statusMsg = MyZoneApplication.getAppContext().getString(R.string.buddy_default_status);
					final BuddiesTabArrayData newItem = arrayData;
					// Adapter changes are posted to the UI thread, one post per entry.
					BuddiesTab.this.runOnUiThread(new Runnable() {
						public void run() {
							mBuddiesAdapter.add(newItem);
						}
					});
				}
			} catch (JSONException jsonException) {
				// A parse error stops the loop; rows already posted for earlier entries stay in
				// the list.
				AppGeneral.handleException(this.getClass().getName(), 285, jsonException);
			}
		
		}
	
	}

	private class RemoveFBEntryBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {
			
			// Removes the first FB row whose name matches ignoring case; MyCloud rows with the
			// same name are kept. The loop stops after the removal, so shifted indexes are never
			// visited.
			final String name = intent.getStringExtra(BroadcastDef.REMOVE_FB_ENTRY_NAME);
			
			BuddiesTab.this.runOnUiThread(new Runnable() {
				public void run() {
					for (int i=0; i<mBuddiesAdapter.getCount(); i++) {
						BuddiesTabArrayData itad = mBuddiesAdapter.getItem(i);
						if (itad.textData.toString().equalsIgnoreCase(name)) {
							if (itad.isFB == true) {
								mBuddiesAdapter.remove(itad);
								break;
							}
						}
					}
				}
			});
		
		}
	
	}

	private class AddFBEntryBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {
			
			String jsonStr = intent.getStringExtra(BroadcastDef.ADD_FB_ENTRY_DATA);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String phoneNumber = jsonObj.getString("phonenumber");
					// The profile picture comes from the online FB map, looked up by the entry's
					// number.
					Buddy buddy = ChatCacheManager.getOnlineFBBuddiesMap().get(phoneNumber);
					BuddiesTabArrayData arrayData = new BuddiesTabArrayData(phoneNumber, buddy.profilePic, ChatScreen.SESSION_TYPE_FLAG_FB, BuddyDM.BUDDY_UNBLOCKED);
					arrayData.ID = jsonObj.getInt("ClientID");
					arrayData.textData = jsonObj.getString("name");
					arrayData.sessionIcon = mFBIndicator;
					arrayData.isFB = true;
					final BuddiesTabArrayData newItem = arrayData;
					BuddiesTab.this.runOnUiThread(new Runnable() {
						public void run() {
							mBuddiesAdapter.add(newItem);
						}
					});	
				}
			} catch (JSONException jsonException) {
				AppGeneral.handleException(this.getClass().getName(), 206, jsonException);
			}
			
		}
	
	}
	
	private class MatchIndicatorBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {
			
			// A missing extra gives -1, which matches neither flag, so nothing happens. Only DONE
			// stops the animation.
			int flag = intent.getIntExtra(BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG, -1);
			if (flag == BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG_IN_PROGRESS) {
				// Do nothing, progress updater already running ...
			} else if (flag == BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG_DONE) {
				// Stop running progress updater thread
				if (mProgressUpdate != null) {
					mProgressUpdate.mStopLoop = true;
					mProgressUpdate = null;
				}
			}
		
		}
	
	}
	
	private class SetStatusMsgBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {
			
			final String phoneNumber = intent.getStringExtra(BroadcastDef.SET_STATUS_MSG_PHONENUMBER);
			final String statusMsg = intent.getStringExtra(BroadcastDef.SET_STATUS_MSG_STATUS);

			BuddiesTab.this.runOnUiThread(new Runnable() {
				public void run() {
					for (int i=0; i<mBuddiesAdapter.getCount(); i++) {
						BuddiesTabArrayData itad = mBuddiesAdapter.getItem(i);
						// Both numbers are reduced before comparing, so different formats of the
						// same number match. Only the first matching row is updated.
						if (AddressBook.reducePhoneNumber(itad.getPhoneNumber()).equals(
								AddressBook.reducePhoneNumber(phoneNumber))) {
							itad.statusMsg = statusMsg;
							mBuddiesAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
		
		}
	
	}
	
	private class SetProfilePicBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context,Intent intent) {

			String phoneNumber = intent.getStringExtra(BroadcastDef.SET_PROFILE_PIC_PHONENUMBER);
			// The picture is looked up by reduced number before switching threads. A missing map
			// entry yields null, which is passed to the row as it is.
			final String phoneNumberReduced = AddressBook.reducePhoneNumber(phoneNumber);
			final Bitmap profilePic = ChatCacheManager.getMyCloudProfilePicsMap().get(phoneNumberReduced);

			BuddiesTab.this.runOnUiThread(new Runnable() {
				public void run() {
					for (int i=0; i<mBuddiesAdapter.getCount(); i++) {
						BuddiesTabArrayData itad = mBuddiesAdapter.getItem(i);
						if (AddressBook.reducePhoneNumber(itad.getPhoneNumber()).equals(phoneNumberReduced)) {
							itad.setProfilePic(profilePic);
							mBuddiesAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
		
		}
	
	}

}
