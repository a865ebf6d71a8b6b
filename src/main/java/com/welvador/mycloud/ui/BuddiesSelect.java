/*
 * Shows the stored buddies whose session flag is the MyCloud flag as a checkable list that the
 * search box filters. It then turns the checked phone numbers into a result for the caller or into
 * a chat. onCreate decodes the bitmaps, builds the adapter and wires filtering and click toggling.
 * onStart reads the start flag from the launching intent and refills the list, so buttonAction
 * sees the flag. buttonAction either returns the numbers with RESULT_OK or finds or creates a
 * cached chat thread for that set of numbers, persisting the thread and its buddy links, then
 * opens ChatScreen.
 */
package com.welvador.mycloud.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.BuddySelectArrayAdapter;
import com.welvador.mycloud.ui.util.BuddySelectArrayData;
import com.welvador.mycloud.util.AddressBook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BuddiesSelect extends BaseActivity
{

	private BuddySelectArrayAdapter buddySelectArrayAdapter = null;
	private List<BuddySelectArrayData> buddySelectArrayDataList = null;
	private EditText searchBox = null;
	
	private Bitmap mDefaultProfilePic = null;
	private Bitmap mMCIndicator = null;
	private Bitmap mFBIndicator = null;
	
	/**
	 * Clears the adapter and adds one row per buddy record carrying the MyCloud session flag,
	 * skipping all others. It runs on every onStart, so the list is rebuilt each time the screen
	 * comes back. Each ClientDM is cast to BuddyDM, so readAll must yield only buddy records.
	 */
	private void reloadBuddiesList()
	{
		buddySelectArrayAdapter.clear();
		BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
		List<ClientDM> clientDMList = buddyDMDAO.readAll();
		for(ClientDM clientDM : clientDMList)
		{
			BuddyDM buddyDM = (BuddyDM) clientDM;
			if(buddyDM.SessionTypeFlag==ChatScreen.SESSION_TYPE_FLAG_MYCLOUD)
			{
				// Rows are keyed by phone number, and the adapter's selection and the chat lookup
				// later both work on these numbers rather than on the row ID.
				BuddySelectArrayData buddySelectArrayData = new BuddySelectArrayData(buddyDM.PhoneNumber, mDefaultProfilePic, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				buddySelectArrayData.ID = buddyDM.id;
				buddySelectArrayData.textData = buddyDM.Name;
				buddySelectArrayData.sessionIcon = mMCIndicator;
				buddySelectArrayAdapter.add(buddySelectArrayData);
			}
		}
	}

	/**
	 * Set in onStart from the M_START_FLAG extra. Only STARTFLAG_ADD_BUDDY changes buttonAction's
	 * path, so STARTFLAG_START_GROUP (2) and STARTFLAG_NONE (0) both lead to the chat path.
	 */
	private int startFlag = STARTFLAG_NONE;
	public static final int STARTFLAG_NONE = 0;
	public static final int STARTFLAG_ADD_BUDDY = 1;
	public static final int STARTFLAG_START_GROUP = 2;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddies_select);

		mDefaultProfilePic = BitmapFactory.decodeResource(getResources(), R.drawable.buddy_profile_default);
		mMCIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.mc);
		mFBIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.fb);
		
		buddySelectArrayDataList = new ArrayList<BuddySelectArrayData>();
		buddySelectArrayAdapter = new BuddySelectArrayAdapter(this, R.layout.buddies_select_list_item, buddySelectArrayDataList);
		ListView listView = (ListView)findViewById(R.id.buddy_select_list);

		listView.setAdapter(buddySelectArrayAdapter);


		searchBox = (EditText) findViewById(R.id.searchb);
		// Every text change re-filters the adapter; onDestroy detaches this same watcher instance.
		searchBox.addTextChangedListener(filterTextWatcher);

		// Register on click callback
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Toggle the clicked buddy's selection
				BuddySelectArrayData buddySelectArrayData = (BuddySelectArrayData)parent.getItemAtPosition(position);

				// The checkbox's state before the click decides the action: checked removes the
				// number from the adapter's selection, unchecked adds it. This handler never sets
				// the checkbox itself.
				CheckBox checkedBuddy = (CheckBox)view.findViewById(R.id.buddy_ckbx);
				if(checkedBuddy.isChecked())
					buddySelectArrayAdapter.removeSelection(buddySelectArrayData.getPhoneNumber());
				else
					buddySelectArrayAdapter.addSelection(buddySelectArrayData.getPhoneNumber());
			}
		});

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Defaults to STARTFLAG_NONE when the extra is absent, for example when the screen is
		// opened as a dashboard tab with a plain intent.
		startFlag = getIntent().getIntExtra(M_START_FLAG, STARTFLAG_NONE);

		reloadBuddiesList();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		searchBox.removeTextChangedListener(filterTextWatcher);
	}

	private TextWatcher filterTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Passes the whole current text, not just the changed span, so each keystroke
            // re-filters from scratch.
            buddySelectArrayAdapter.getFilter().filter(s);
        }
	};

	/**
	 * Only btn_chat_now is handled. A null or empty selection does nothing and leaves the screen
	 * open.
	 */
	public void buttonAction(View v)
	{
		Button clicked = (Button)v;
		switch(clicked.getId())
		{
			case R.id.btn_chat_now:
				String[] phoneNumbers = buddySelectArrayAdapter.getSelectionValues();
				if(phoneNumbers != null && phoneNumbers.length != 0)
				{
					if(startFlag == STARTFLAG_ADD_BUDDY)
					{
						Intent returnIntent = new Intent();
						returnIntent.putExtra(BUDDY_SELECT_PHONE_VAL, phoneNumbers);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
					else
					{
						// The set drops repeated numbers and is the key for the cache lookup, so
						// selection order does not matter; {"A","B","A"} becomes a two-element
						// set.
						Set<String> buddyNumbersSet = new HashSet<String>();
						for(int i = 0; i < phoneNumbers.length; i ++)
						{
								buddyNumbersSet.add(phoneNumbers[i]);
						}
						ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet,ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
						// On a cache miss, the thread record is created first so that its id
						// exists for the link rows written below.
						if(chatThread == null)
						{
							ChatThreadDM chatThreadDM = new ChatThreadDM();
							chatThreadDM.SessionTypeFlag=ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
							ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
							chatThreadDMDAO.create(chatThreadDM);
							Iterator<String> phoneNumberItr = buddyNumbersSet.iterator();
							List<Buddy> buddyList = new ArrayList<Buddy>();
							BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
							while(phoneNumberItr.hasNext())
							{
								// Looks the buddy up by the reduced form of the number and takes
								// the first match, so the stored number must match in that form;
								// an empty result makes get(0) throw.
								List<ClientDM> buddyDMList = buddyDMDAO.readField("PhoneNumber", AddressBook.reducePhoneNumber(phoneNumberItr.next()));
								BuddyDM buddyDM = (BuddyDM) buddyDMList.get(0);
								Buddy buddy = new Buddy(buddyDM);
								buddyList.add(buddy);
								ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
								ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
								chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
								chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
								chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);
							}
							// Caching the new thread lets the next selection of the same set of
							// numbers reuse it instead of creating another record.
							ChatThread newChatThread = new ChatThread(chatThreadDM, buddyList);
							ChatCacheManager.addChatThread(newChatThread);
						}
						
						// The numbers come from the set, so duplicates are gone and the order
						// follows HashSet iteration, not the list order.
						String buddyNumbers[] = buddyNumbersSet.toArray(new String[0]);
						Intent intent = new Intent(this, ChatScreen.class);
						intent.putExtra(ChatScreen.CHATBUDDIES, buddyNumbers);
				        // A new chat is started with an empty status message and no group name.
				        intent.putExtra(ChatScreen.STATUS_MSG, "");
				        intent.putExtra(ChatScreen.GROUP_NAME, "");
				        intent.putExtra(ChatScreen.SESSION_TYPE_FLAG, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				        startActivity(intent);
					}
				}
				break;
		}
	}

	/**
	 * Extra key under which the String[] of selected numbers is returned to the caller.
	 */
	public static final String BUDDY_SELECT_PHONE_VAL = "BUDDY_SELECT_PHONE_VAL";
	public static final String M_START_FLAG = "M_START_FLAG";
}
