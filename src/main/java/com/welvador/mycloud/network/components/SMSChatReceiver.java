/*
 * Handles incoming SMS broadcasts when the stored user record has SMS turned on. It joins the
 * message parts into one body, then finds or creates a cached SMS chat thread for the sender. It
 * stores the text as a delivered message from that buddy and sends two app broadcasts about it.
 * The thread, its buddy links and the message are written through the DAO classes with the shared
 * SQL database before the in-memory ChatThread is changed, so the cache and the database agree
 * once onReceive returns.
 */
package com.welvador.mycloud.network.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMBuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatThreadDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All work happens synchronously inside onReceive, and no state is kept between calls.
 */
public class SMSChatReceiver extends BroadcastReceiver {

    /**
     * Compared with the incoming intent's action; any other action falls through with no effect.
     */
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    // tag name for logger
    private static final String TAG = "SMSBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "Intent recieved: " + intent.getAction());
        // When ActivateSMS is 0 the message is ignored before the action is even checked, so this
        // one user setting switches SMS chat off.
        if (DatabaseManager.getUserDM().ActivateSMS == 0) {
            return;
        }

        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                // One SMS can arrive split into several PDUs; each one is decoded on its own
                // below, and their bodies are joined in order.
                Object[] pdus = (Object[]) bundle.get("pdus");
                // One decoded message per PDU, in the order the PDUs arrived.
                SmsMessage[] messages = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                if (messages.length > -1) {
                    // The sender is read from the first part, the body from every part.
                    String __buddyPhone = messages[0].getOriginatingAddress();
                    String __smsMsg = "";
                    for (SmsMessage __message : messages)
                        __smsMsg += __message.getMessageBody();
                    Set<String> __buddyNumbersSet = new HashSet<String>();
                    List<String> __buddyPhonesList = new ArrayList<String>();
                    // The set is the key for the thread cache lookup, and the list feeds
                    // addBuddyIfNotExist and the broadcast extras; both hold only the single
                    // sender number.
                    __buddyNumbersSet.add(__buddyPhone);
                    __buddyPhonesList.add(__buddyPhone);
                    // Threads are looked up by the set of participant numbers together with the
                    // SMS session type.
                    ChatThread __chatThread = ChatCacheManager.getChatThread(__buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_SMS);
                    // No cached thread for this sender, so one is built. The thread row is created
                    // before the link rows so that __chatThreadDM.id can be copied into each link.
                    if (__chatThread == null) {
                        List<BuddyDM> __buddyDMList = AppGeneral.addBuddyIfNotExist(__buddyPhonesList, ChatScreen.SESSION_TYPE_FLAG_SMS);
                        ChatThreadDM __chatThreadDM = new ChatThreadDM();
                        __chatThreadDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_SMS;
                        ChatThreadDMDAO __chatThreadDMDAO = new ChatThreadDMDAOImpl(DatabaseManager.getSQLDBase());
                        __chatThreadDMDAO.create(__chatThreadDM);
                        List<Buddy> __buddyList = new ArrayList<Buddy>();
                        for (BuddyDM __buddyDM : __buddyDMList) {
                            Buddy __buddy = new Buddy(__buddyDM);
                            __buddyList.add(__buddy);
                            ChatThreadDMBuddyDMDAO __chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(DatabaseManager.getSQLDBase());
                            ChatThreadDMBuddyDM __chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
                            __chatThreadDMBuddyDM.BuddyDMID = __buddyDM.id;
                            __chatThreadDMBuddyDM.ChatThreadDMID = __chatThreadDM.id;
                            __chatThreadDMBuddyDMDAO.create(__chatThreadDMBuddyDM);
                        }
                        List<ChatMsg> __chatMsgList = new ArrayList<ChatMsg>();
                        // The new thread starts with an empty message list and goes into the
                        // cache, so the next SMS from this number reuses it.
                        __chatThread = new ChatThread(__chatThreadDM, __chatMsgList, __buddyList);
                        ChatCacheManager.addChatThread(__chatThread);
                    }

                    // 0 means no match. It stays 0 if no buddy in the thread has the sender's
                    // number after reducePhoneNumber, and then nothing is stored or broadcast.
                    int __buddyID = 0;

                    for (Buddy __buddyIndex : __chatThread.mBuddyList) {
                        // Both numbers go through reducePhoneNumber before comparing, so a stored
                        // number and an incoming address written in different forms can still
                        // match.
                        if (AddressBook.reducePhoneNumber(__buddyIndex.mBuddyDM.PhoneNumber).equals(AddressBook.reducePhoneNumber(__buddyPhone))) {
                            __buddyID = __buddyIndex.mBuddyDM.id;
                            break;
                        }
                    }
                    if (__buddyID != 0) {
                        // Seconds since the epoch, not milliseconds. It is used as the stored
                        // creation time and, cast to int, as the broadcast CHATMSG_SOMEID.
                        long __someID = System.currentTimeMillis() / 1000;
                        ChatMsgDM __chatMsgDM = new ChatMsgDM();
                        __chatMsgDM.BuddyDMID = __buddyID;
                        __chatMsgDM.ChatMsg = __smsMsg;
                        __chatMsgDM.ChatThreadDMID = __chatThread.chatThreadDM.id;
                        __chatMsgDM.CreatedDateTimeStamp = __someID;
                        __chatMsgDM.DeliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
                        ChatMsg __chatMsg = new ChatMsg();
                        __chatMsg.mChatMsgDM = __chatMsgDM;
                        ChatMsgDMDAO __chatMsgDMDAO = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
                        __chatMsgDMDAO.create(__chatMsgDM);
                        // Inserted at index 0, so the cached list keeps the newest message first.
                        __chatThread.mChatMsgList.add(0, __chatMsg);
                        // The first broadcast carries the message itself: the sender buddy id, the
                        // text, the sender number as the buddy list, empty status and group name,
                        // and the thread id.
                        Intent __intent = new Intent("com.welvador.mycloud.system.BroadcastDef.CHATMSG");
                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SENDERID", __buddyID);

                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_VALUE", __smsMsg);
                        __intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES", __buddyPhonesList.toArray(new String[0]));
                        __intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG", "");
                        __intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME", "");
                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_THREADDMID", __chatThread.chatThreadDM.id);
                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SOMEID", (int) __someID);
                        __intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_MSGTYPE", N_ReqChatMsg.NORMAL_MSG);

                        MyZoneApplication.getAppContext().sendBroadcast(__intent);

                        // The second broadcast tells thread-list listeners to update with the
                        // latest text and time; IS_MINE false marks the message as received.
                        Intent __intent_1 = new Intent("com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT");
                        __intent_1.putExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_UPDATE);
                        __intent_1.putExtra("LAST_CHAT", __chatMsgDM.ChatMsg);
                        __intent_1.putExtra("SESSION_TYPE", ChatScreen.SESSION_TYPE_FLAG_SMS);
                        __intent_1.putExtra("PHONE_NUMBERS", __buddyPhonesList.toArray(new String[0]));
                        __intent_1.putExtra("CHAT_TIMESTAMP", __chatMsgDM.CreatedDateTimeStamp);
                        __intent_1.putExtra("IS_MINE", false);
                        MyZoneApplication.getAppContext().sendBroadcast(__intent_1);
                    }
                    // Returns whether or not a message was stored.
                    return;
                }
            }

        }
    }
}
