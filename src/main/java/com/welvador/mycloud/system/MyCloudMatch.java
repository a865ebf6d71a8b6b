package com.welvador.mycloud.system;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.ContactsContract;

import com.welvador.mycloud.helpers.models.Contact;
import com.welvador.mycloud.network.NetworkConstants;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqCheckinDAO;
import com.welvador.mycloud.network.dao.request.N_ReqMyCloudMatchDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqCheckinDAOImpl;
import com.welvador.mycloud.network.dao.request.impl.N_ReqMyCloudMatchDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqCheckin;
import com.welvador.mycloud.network.models.request.N_ReqMyCloudMatch;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Sends the phone's contacts to the server in batches for buddy matching.
 */
public class MyCloudMatch extends HandlerThread {

    /**
     * Holds the latest instance; each perform call while matching is incomplete starts a new
     * thread and replaces it.
     */
    private static MyCloudMatch myCloudMatch = null;

    /**
     * A batch goes out once at least 30 entries are collected. One contact can add several
     * numbers, so a batch can exceed 30, e.g. 29 plus a contact with 3 numbers sends 32.
     */
    private final int BATCH_SIZE = 30;
    /**
     * Set only when the final partial batch is sent or no partial batch remains; the receiver ends
     * matching only once this is true.
     */
    private volatile boolean isLastBuddyMatching = false;
    private BroadcastReceiver matchResultsReceiver;
    
    /**
     * For each batch sent and not yet answered, in send order, the contact row after its last one;
     * the receiver saves the oldest as the count to resume at.
     */
    private final Queue<Integer> matchReqRecords = new ConcurrentLinkedQueue<Integer>();

    /** Batches sent and batches answered (type 1 results); matching ends once all are answered. */
    private int sentBatches = 0;
    private int answeredBatches = 0;
    
    private MyCloudMatch(String _threadName) {
        
        super(_threadName, Process.THREAD_PRIORITY_BACKGROUND);
    }
    
    public boolean isMatchCompleted = false;

    /**
     * Registered without a handler, so onReceive runs on the app's main thread, not on this
     * HandlerThread.
     */
    private class MatchResultsReceiver extends BroadcastReceiver {
    
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            
            if (intent.getIntExtra(BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE, 0) == BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE_MATCHES) {
                answeredBatches++;
                Integer resumeRow = matchReqRecords.poll();
                if (resumeRow != null)
                    DatabaseManager.getUserDM().BuddyMatchRecordCount = resumeRow;
            }
            
            UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
            userDMDAO.update(DatabaseManager.getUserDM());

            // Value 10 is the same actionID the match requests carry.
            boolean inOfflineQueue =
                NetworkManager.getCppConnection().isReqInOfflineMsgMap
                (NetworkConstants.MYCLOUDMATCH);
            // Matching ends only after the final batch was sent, no request with that id waits
            // offline and every batch sent has been answered.
            if (isLastBuddyMatching == true &&
                inOfflineQueue == false && answeredBatches == sentBatches)
            	matchingDone();
        }
    }
    
    private void matchingDone() {

		isMatchCompleted = true; 
		
		// results are all in; stop listening for match results
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, e.g. when matchingDone runs again; that case is ignored.
			MyZoneApplication.getAppContext().unregisterReceiver(matchResultsReceiver);
		}
		catch (IllegalArgumentException iae) {}
		// Persisting 1 stops later perform calls from starting matching again.
		DatabaseManager.getUserDM().IsBuddyMatchComplete = 1;
		UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
		userDMDAO.update(DatabaseManager.getUserDM());

		// signal the app that matching is complete
		 Intent intent =
		 new Intent(BroadcastDef.MATCH_INDICATOR_BROADCAST);
		 intent.putExtra(BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG,
		 		BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG_DONE);
		 MyZoneApplication.getAppContext().sendBroadcast(intent);
		 
		checkin();
    }

    // check in this phone number with the server
    private static void checkin() {

		N_ReqCheckin reqCheckin = new N_ReqCheckin();
		reqCheckin.name = DatabaseManager.getUserDM().PhoneNumber;
		reqCheckin.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
		N_ReqCheckinDAO dao = new N_ReqCheckinDAOImpl(NetworkManager.getCppConnection());
		dao.request(reqCheckin);
    }

    public static void perform(){

        // only start if it is not done before
        if (DatabaseManager.getUserDM().IsBuddyMatchComplete == 0) {
            myCloudMatch = new MyCloudMatch("myCloudMatch");
            myCloudMatch.start();
        }
        // matching was done before: check in, so the server delivers to this connection
        else {
            checkin();
        }
    }
    
    @Override
    public void run() {
        
        // must listen to results first
        matchResultsReceiver = new MatchResultsReceiver();
        // Registered before any request goes out so that no result broadcast arrives unheard.
        MyZoneApplication.getAppContext().registerReceiver
        (matchResultsReceiver, new IntentFilter(BroadcastDef.MATCH_BROADCAST));
    
        // send out buddies and listen to match results
        if (matchContacts() == 1) {
            MyZoneApplication.getAppContext().unregisterReceiver(matchResultsReceiver);
        }
    }
    
    // condense contacts and send out for matching
    private int matchContacts() {
        
        // signal the app that matching is in progress
        Intent intent = new Intent(BroadcastDef.MATCH_INDICATOR_BROADCAST);
        intent.putExtra(
                BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG,
                BroadcastDef.MATCH_INDICATOR_BROADCAST_FLAG_IN_PROGRESS);
        MyZoneApplication.getAppContext().sendBroadcast(intent);

        // The count saved by earlier runs is the cursor position to resume at. If it is past the
        // last row (or the address book is empty), nothing is sent and matching is done.
        int startIndex = DatabaseManager.getUserDM().BuddyMatchRecordCount;
        List<Contact> matchContactList = new ArrayList<Contact>();
        int displayColumn = 0, idColumn = 0, idRawContactIndex = 0, phoneIndex = 0;
        String displayName = "", phoneVal = "";
        long idVal = 0, idRawContactVal = 0;
        // cursor for getting the list of contact names
        Cursor cur = getContactNamesCursor();
        if (cur.moveToPosition(startIndex)) {
        	do {
            // get the RAW_CONTACT data
            displayColumn = cur.
                getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
            displayName = cur.getString(displayColumn);
  
            idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
            idVal = cur.getLong(idColumn);
            
            // retrieve the FK raw contacts based on contact ID
            Cursor rawContactsCursor = getFKRawContacts(idVal);
            // Only the first raw contact of each contact is read.
            if (rawContactsCursor.moveToFirst()) {
            	
                // get the data raw contract id for a matching phone to the contact id
                idRawContactIndex = rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                idRawContactVal = rawContactsCursor.getLong(idRawContactIndex);
                    
                // for every raw contact ID collect the phone data
                Cursor cPhone = getFKContactPhoneData(idRawContactVal);
                if (cPhone.moveToFirst()){
                    do{
                    	// it is important to create a new contact object per phone number, per name
                        Contact matchContact = new Contact();
                        matchContact.Name = displayName;

                        // collect the number and update result for every phone match
                        phoneIndex = cPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        phoneVal = cPhone.getString(phoneIndex);
                        // Numbers shorter than 9 characters are dropped both before and after
                        // cleaning, e.g. "555-1234" has 8.
                        if (phoneVal.length() >= 9) {
                            phoneVal = AppGeneral.cleanPhoneNumber(phoneVal);
                            if (phoneVal.length() >= 9) {
                                matchContact.PhoneNumber = phoneVal;    
                            }
                        }
                        // PhoneNumber is still null when either length check failed, so the entry
                        // is skipped.
                        if (matchContact.PhoneNumber != null) {
                            matchContactList.add(matchContact);
                        }
                    }while (cPhone.moveToNext());
                }
                cPhone.close();
            }
            rawContactsCursor.close();
            
            
            // batch limit reached ... all records so far are collected for processing

            if (matchContactList.size() >= BATCH_SIZE)
            {
            	matchReqRecords.add(cur.getPosition() + 1);
                // Create and push out the request
                N_ReqMyCloudMatch reqMyCloudMatch = new N_ReqMyCloudMatch();
                reqMyCloudMatch.actionID   = NetworkConstants.MYCLOUDMATCH;
                reqMyCloudMatch.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
                reqMyCloudMatch.name = DatabaseManager.getUserDM().PhoneNumber;
                reqMyCloudMatch.ContactList = matchContactList;

                N_ReqMyCloudMatchDAO dao = new N_ReqMyCloudMatchDAOImpl();
                sentBatches++;
                dao.request(reqMyCloudMatch);
                Logger.getLogger(MyCloudMatch.class.getName()).
                   log(Level.INFO, "MYCLOUDMATCH_OUT");
                
                // The sent list stays referenced by the request, so a new list is made instead of
                // clearing it.
                matchContactList = new ArrayList<Contact>();
            }
        	} while(cur.moveToNext());
        	
	    	// The remaining records are fewer than the batch size. send out unprocessed records.
	    	if (matchContactList.size() > 0)
	    	{
            	matchReqRecords.add(cur.getCount());
	    		
	            // Create and push out the request
	            N_ReqMyCloudMatch reqMyCloudMatch = new N_ReqMyCloudMatch();
	            reqMyCloudMatch.actionID   = NetworkConstants.MYCLOUDMATCH;
	            reqMyCloudMatch.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
	            reqMyCloudMatch.name = DatabaseManager.getUserDM().PhoneNumber;
	            reqMyCloudMatch.ContactList = matchContactList;

	            N_ReqMyCloudMatchDAO dao = new N_ReqMyCloudMatchDAOImpl();
	            sentBatches++;
	            // set once this batch is counted, so an earlier batch's answer cannot end matching
	            isLastBuddyMatching = true;
	            dao.request(reqMyCloudMatch);
	            Logger.getLogger(MyCloudMatch.class.getName()).
	               log(Level.INFO, "MYCLOUDMATCH_OUT");
	            
	            matchContactList = new ArrayList<Contact>(); 
	    	}
	    	else {
	    		// Reached when the last contacts went out in a full batch or none were collected.
	    		synchronized (matchResultsReceiver) {
	    			isLastBuddyMatching = true;
	    			if (answeredBatches == sentBatches) { 
	    				// every batch sent is answered already (or none was sent), so no answer
	    				// will end matching. must call done manually
	    				matchingDone();
	    			}
	    		}
	    	}
        }
        else {
            // nothing (left) to send, so no answer will come: matching is done
            isLastBuddyMatching = true;
            matchingDone();
        }
        cur.close();
        
        return 0;
    }
    
    // retrieves the contact names cursor
    private Cursor getContactNamesCursor(){
        
        // retrieve the list of all full contact names
        Uri contactNamesURI = ContactsContract.Contacts.CONTENT_URI;
        String[] returnColumn = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME};
        // Matching resumes by position, so this sort order must stay the same between runs for the
        // saved count to point at the same contacts.
        String sortDir =
            ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME
            + " COLLATE LOCALIZED ASC";
        ContentResolver cr = MyZoneApplication.getAppContext().getContentResolver();
        final Cursor c = cr.query(contactNamesURI, returnColumn, null, null, sortDir);
        return c;
    }
    // foreign key from contact data into raw contacts
    private Cursor getFKRawContacts(long _contactID){
        
        String searchFilter = "";
        ContentResolver cr = MyZoneApplication.getAppContext().getContentResolver();
        // The contact id is passed as a bound argument rather than concatenated into the
        // selection.
        final Cursor finalRawContactsCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID},
                searchFilter + "contact_id=?",
                new String[]{String.valueOf(_contactID)}, null);
        return finalRawContactsCursor;
    }
    
    // Retrieve the phone rows of a raw contact. The resulting returnColumn is:
    // 0 ContactsContract.Data._ID
    // 1 ContactsContract.CommonDataKinds.Phone.NUMBER
    private Cursor getFKContactPhoneData(long _rawContactID) {
        
        ContentResolver cr = MyZoneApplication.getAppContext().getContentResolver();
        // The MIMETYPE condition limits Data rows to phone numbers.
        final Cursor finalPhoneCursor = cr.query (ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
                },

                ContactsContract.Data.RAW_CONTACT_ID +
                    "=? AND " +

                ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    + "'",
                    new String[]{String.valueOf(_rawContactID)}, null);
        return finalPhoneCursor;
    }
}
