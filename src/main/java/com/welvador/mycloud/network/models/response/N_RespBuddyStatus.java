/*
 * Applies a status reply for one buddy. handleResponse looks up the cached MyCloud chat thread for
 * that buddy's number and finds the buddy in it by comparing reduced phone numbers. It copies the
 * last-seen time, and the hide flag unless the server left it unread, into the buddy's BuddyDM and
 * writes that row back to the database. It then broadcasts PROCESS_ONLINE with the thread's id. If
 * no such thread is cached, the reply is ignored.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.HashSet;
import java.util.Set;

public class N_RespBuddyStatus extends N_RespModel {

    public static final String LASTSEENSECTIMESTAMP = "lastSeenSecTimestamp";
    public static final String HIDELASTSEENFLAG = "hideLastSeenFlag";
    public static final String ISONLINE = "isOnline";
    public static final String BUDDYPHONENUMBER = "buddyPhoneNumber";

    public int lastSeenSecTimestamp = 0;
    public int hideLastSeenFlag = 0;
    public int isOnline = 0;
    public String buddyPhoneNumber = null;

    public N_RespBuddyStatus() {
    }

    @Override
    public void handleResponse() {
        // The thread lookup is keyed by a set of member numbers, so a set holding only this
        // buddy's number is built for it.
        Set<String> buddyNumbersSet = new HashSet<String>();
        buddyNumbersSet.add(buddyPhoneNumber);
        ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
        if (chatThread != null) {
            Buddy buddy = null;
            for (Buddy buddyIndex : chatThread.mBuddyList) {
                // Both sides go through reducePhoneNumber, so stored and received numbers are
                // compared in the same reduced form; the loop keeps the first match.
                if (AddressBook.reducePhoneNumber(buddyIndex.mBuddyDM.PhoneNumber).equals(
                        AddressBook.reducePhoneNumber(buddyPhoneNumber))) {
                    buddy = buddyIndex;
                    break;
                }
            }

            buddy.mBuddyDM.lastSeenSecTimestamp = lastSeenSecTimestamp;
            // A flag value of 2 leaves the stored setting unchanged
            if (hideLastSeenFlag != BuddyDM.HIDELASTSEENFLAG_NOT_READ_FROM_SERVER) {
                buddy.mBuddyDM.hideLastSeenFlag = hideLastSeenFlag;
            }

            // The cached BuddyDM is changed first and then written back, so the cache and the
            // database hold the same values before listeners are told.
            BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
            buddyDMDAO.update(buddy.mBuddyDM);

            // The broadcast carries only the thread's id, not the status values.
            Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.PROCESS_ONLINE");
            intent.putExtra("com.welvador.mycloud.system.BroadcastDef.THREADDMID", chatThread.chatThreadDM.id);
            MyZoneApplication.getAppContext().sendBroadcast(intent);
        }
    }

}
