/*
 * Processes one incoming chat packet whose public fields hold the decoded values. handleResponse
 * passes it to processRespChatMsg, which branches on chatMsg, msgType and isFBChat. Profile
 * picture changes go to NTServices. Status changes update the sender's stored buddy. Ordinary
 * messages and delivery receipts are matched to a cached ChatThread; when none exists for the
 * member set, a thread is created in the database and in ChatCacheManager. New messages are
 * stored, announced by sound and notification, and acknowledged with a RECV_MSG request carrying
 * the same someID through N_ReqChatMsgDAO, while package-scoped broadcasts tell the UI what
 * changed.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.ChatConstants;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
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
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class N_RespChatMsg extends N_RespModel{	
	/**
	 * Key names for the payload fields declared below; none of the code in this class reads them.
	 */
	public static final String HIDELASTSEENFLAG ="hideLastSeenFlag";
	public static final String MSGTYPE ="msgtype";
	public static final String ISFBCHAT = "isfbchat";
	public static final String SOMEID = "someid";
	public static final String STATUSMSG = "StatusMsg";
	public static final String GROUPNAME = "groupName";
	public static final String CHATMSG = "chatmsg";
	public static final String BUDDYPHONES = "BuddyPhones";
	public static final String CHAT_MEMBERS = "chatMembers";
	
	/**
	 * Copied onto the sender's BuddyDM only when it differs from
	 * BuddyDM.HIDELASTSEENFLAG_NOT_READ_FROM_SERVER; otherwise the stored flag is kept.
	 */
	public int hideLastSeenFlag = 0;
	/**
	 * Selects the branch in processRespChatMsg: profile picture change, status change, file
	 * message, or ordinary content when none of those match.
	 */
	public int msgType = 0;	
	/**
	 * Zero routes the packet to the MYCLOUD session path; any other value goes to the FB path,
	 * which has no block check, duplicate scan or receipt handling.
	 */
	public int isFBChat = 0;
	/**
	 * Serves as both message identifier and timestamp, in seconds since the epoch, defaulting to
	 * the time this object is built; for example 1700000000123 ms becomes 1700000000. It is stored
	 * as CreatedDateTimeStamp, echoed in every acknowledgment, and compared to find duplicates and
	 * the message a receipt refers to.
	 */
	public int someID = (int) (System.currentTimeMillis()/1000L);
	public String statusMsg = "";
	public String groupName = "";
	/**
	 * Holds the message text, a file name for file messages, or ChatConstants.RECV_MSG when the
	 * packet is a delivery receipt for an earlier message.
	 */
	public String chatMsg = "";
	public List<String> buddyPhones = null;
	/**
	 * Phone numbers of the chat's participants; as a set they identify the ChatThread, and they
	 * are sent back in acknowledgments and broadcasts. Every branch except the profile picture one
	 * reads this list.
	 */
	public List<String> chatMembers = null;
	
	@Override
	public void handleResponse()
	{
		processRespChatMsg();
	}
	
	/**
	 * Reports whether a one-to-one chat comes from a blocked buddy. With more than one member it
	 * returns false without a lookup; with one member it checks only the first row found for the
	 * reduced number, whatever that row's session type.
	 */
	private boolean checkIfBlockedBuddy()
	{
		if(chatMembers.size()==1)
		{
			BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
			// The lookup uses the reduced number, the same form the buddy matching loops below
			// compare on.
			List<ClientDM> buddyDMList = buddyDMDAO.readField("PhoneNumber", AddressBook.reducePhoneNumber(chatMembers.get(0)));
			if(!buddyDMList.isEmpty())
			{
				BuddyDM buddyDM = (BuddyDM) buddyDMList.get(0);
				return buddyDM.blockedFlag==BuddyDM.BUDDY_BLOCKED;
			}
		}
		return false;
	}
	
	private void processRespChatMsg()
	{			
		// Drops two kinds of receipt: a RECV_MSG whose someID equals the stream keep-alive id, and
		// a RECV_MSG for a file message. Every other packet is processed. For example, a receipt
		// with msgType FILE_MSG fails both sides of the OR, and nothing happens.
		if (!chatMsg.equals(ChatConstants.RECV_MSG) || (someID!=N_StreamConnection.StreamKeepAlive.KEEP_ALIVE_SOMEID && msgType!=N_ReqChatMsg.FILE_MSG))
		{
			if (msgType==N_ReqChatMsg.MY_PROFILE_PIC_CHANGE_MSG)
			{								
				NTServices.downloadAndProcessProfilePic(this);					
			}
			else if (msgType==N_ReqChatMsg.STATUS_CHANGE_MSG)
			{
				// A status change is keyed to the sender alone, so only the one-to-one MYCLOUD
				// thread with that number is looked up.
				Set<String> buddyNumbersSet = new HashSet();
				buddyNumbersSet.add(phoneNumber);
				ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
				BuddyDM buddyDM = null;
				if (chatThread!=null)
				{
					Buddy buddy = null;
					// Picks the thread member whose reduced number equals the sender's reduced
					// number.
					for (Buddy buddyIndex : chatThread.mBuddyList) 
					{
						if(AddressBook.reducePhoneNumber(buddyIndex.mBuddyDM.PhoneNumber).equals(AddressBook.reducePhoneNumber(phoneNumber)))
						{
							buddy = buddyIndex;
							break;
						}							
					}
					buddyDM = buddy.mBuddyDM;
				}
				else
				{
					// Without a cached thread, falls back to the database and takes the first row
					// for this number with the MYCLOUD session type; rows of other session types
					// for the same number are passed over.
					BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
					List<ClientDM> buddyDMList = buddyDMDAO.readField("PhoneNumber", AddressBook.reducePhoneNumber(phoneNumber));
					for(int i=0;i<buddyDMList.size();i++)
					{
						BuddyDM buddyDMTmp = (BuddyDM) buddyDMList.get(i);
						if(buddyDMTmp.SessionTypeFlag==ChatScreen.SESSION_TYPE_FLAG_MYCLOUD)
						{
							buddyDM = buddyDMTmp;
							break;
						}
					}
				}
				// When no MYCLOUD buddy is found, nothing is stored or broadcast, but the
				// acknowledgment below is still sent.
				if (buddyDM!=null)
				{
					buddyDM.StatusMsg = statusMsg;
					BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
					buddyDMDAO.update(buddyDM);
					Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_BROADCAST");
					intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_PHONENUMBER", phoneNumber);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_STATUS", statusMsg);					
					MyZoneApplication.getAppContext().sendBroadcast(intent);
				}
				
				// Acknowledges the status change with a RECV_MSG request that carries the same
				// someID. It is addressed to the sender in BuddyPhones and gives the local user's
				// number as both name and phoneNumber.
				N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
				reqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
				reqChatMsg.isFBChat = 0;
				reqChatMsg.someID = someID;				
				reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
				reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
				reqChatMsg.chatMembers = chatMembers.toArray(new String[0]);
				reqChatMsg.BuddyPhones = new String[]{phoneNumber};			
				
				N_ReqChatMsgDAO reqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
				reqChatMsgDAO.request(reqChatMsg);	
				
			}
			else
			{
				// The member set, not the order of chatMembers, identifies the thread; repeated
				// numbers collapse in the HashSet.
				Set<String> buddyNumbersSet = new HashSet();
				for (String buddyPhoneIndex : chatMembers) 
				{
					buddyNumbersSet.add(buddyPhoneIndex);
				}
				if (isFBChat==0)
				{
					// Messages from a blocked one-to-one buddy are dropped without storing,
					// acknowledging or broadcasting anything.
					if(checkIfBlockedBuddy())
					{
						return;
					}
					
					ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
					//already processed said chat message: same someID (seconds) and same text, or a received
					//file, stored under its local path
					if (chatThread!=null && !chatMsg.equals(ChatConstants.RECV_MSG))
					{					
						for(int j=0;j<chatThread.mChatMsgList.size();j++)
						{
							ChatMsg chatMsgItem = chatThread.mChatMsgList.get(j);
							// Example: a stored ChatMsg "/data/files/pic.jpg" with
							// CreatedDateTimeStamp 1700000000 matches an incoming chatMsg
							// "pic.jpg" with the same someID through endsWith("/pic.jpg"), on a
							// platform whose separator is "/". Receipts skip this scan entirely.
							if(chatMsgItem.mChatMsgDM.CreatedDateTimeStamp==someID
									&& (chatMsgItem.mChatMsgDM.ChatMsg.equals(chatMsg) || chatMsgItem.mChatMsgDM.ChatMsg.endsWith(File.separator + chatMsg)))
							{
								//send delivery flag back 
								N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
								reqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
								reqChatMsg.isFBChat = 0;
								reqChatMsg.someID = someID;
								reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
								reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
								reqChatMsg.chatMembers = chatMembers.toArray(new String[0]);
								reqChatMsg.BuddyPhones = new String[]{phoneNumber};
								N_ReqChatMsgDAO reqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
								reqChatMsgDAO.request(reqChatMsg);									
									
								// Only the acknowledgment is re-sent for a repeat, so the sender
								// still gets its receipt. Returning here means no second CHATMSG
								// or thread event is broadcast for it.
								return;
							}
						}
					}
					
					
					if (chatThread==null)
					{
						// Creates any missing BuddyDM rows for the members and returns the rows
						// whose ids are linked to the new thread below.
						List<BuddyDM> buddyDMList = AppGeneral.addBuddyIfNotExist(chatMembers,ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);						
						
						ChatThreadDM chatThreadDM = new ChatThreadDM();
						chatThreadDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
						ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(
								DatabaseManager.getSQLDBase());
						// chatThreadDM.id is read after create to build the join rows, so the
						// thread row is written before the loop.
						chatThreadDMDAO.create(chatThreadDM);
						
						
						List<Buddy> buddyList = new ArrayList<Buddy>(); 
						for (BuddyDM buddyDM : buddyDMList) 
						{						
							Buddy buddy = new Buddy(buddyDM);
							buddyList.add(buddy);
							ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(
									DatabaseManager.getSQLDBase());
							ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
							// Writes one join row per buddy, linking the new thread to each of its
							// members.
							chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
							chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
							chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);							
						}
						
						List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
						chatThread = new ChatThread(chatThreadDM,chatMsgList,buddyList);
						// Once cached, the thread is found by getChatThread for the next packet
						// with the same member set, instead of a new one being built.
						ChatCacheManager.addChatThread(chatThread);
					}
						
					Buddy buddy = null;
					for (Buddy buddyIndex : chatThread.mBuddyList) 
					{
						// Finds the sender among the thread members by reduced phone number. The
						// matched Buddy supplies the sender id and the stored state compared
						// below.
						if(AddressBook.reducePhoneNumber(buddyIndex.mBuddyDM.PhoneNumber).equals(AddressBook.reducePhoneNumber(phoneNumber)))
						{
							buddy = buddyIndex;
							break;
						}							
					}
					
					
					ChatMsgDM chatMsgDM;
					ChatMsg chatMsgItem;

						// A sender whose BuddyDM id is 0 ends processing with no storing,
						// acknowledgment or broadcast.
						if(buddy.mBuddyDM.id != 0)
						{
							if (chatMsg.equals(ChatConstants.RECV_MSG))
							{
								// A receipt marks the first cached message with the same someID as
								// delivered and persists it. If no cached message matches, nothing
								// changes, but the CHATMSG broadcast below still fires.
								for(int j=0;j<chatThread.mChatMsgList.size();j++)
								{
									chatMsgItem = chatThread.mChatMsgList.get(j);
									if(chatMsgItem.mChatMsgDM.CreatedDateTimeStamp==someID)
									{
										chatMsgDM = chatMsgItem.mChatMsgDM;
										chatMsgDM.DeliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;
										ChatMsgDMDAO chatMsgDMDAO = new ChatMsgDMDAOImpl(
												DatabaseManager.getSQLDBase());
										chatMsgDMDAO.update(chatMsgDM);
										break;
									}					
								}							
							}
							else
							{
							// Any incoming content counts as activity: last seen is set to the
							// current second and persisted before the online broadcast.
							buddy.mBuddyDM.lastSeenSecTimestamp = (int)(System.currentTimeMillis()/1000L);
							if (hideLastSeenFlag!=BuddyDM.HIDELASTSEENFLAG_NOT_READ_FROM_SERVER)
							{
								buddy.mBuddyDM.hideLastSeenFlag=hideLastSeenFlag;
							}								
							BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(
									DatabaseManager.getSQLDBase());
							buddyDMDAO.update(buddy.mBuddyDM);
							
							Intent intent =new Intent("com.welvador.mycloud.system.BroadcastDef.PROCESS_ONLINE");
							intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
							intent.putExtra("com.welvador.mycloud.system.BroadcastDef.THREADDMID", chatThread.chatThreadDM.id);
							MyZoneApplication.getAppContext().sendBroadcast(intent);
							
							// File messages are handed to NTServices with the sender id, thread
							// and name, and processing returns here. The status, group name,
							// storing, acknowledgment and broadcast steps below do not run for
							// them.
							if (msgType==N_ReqChatMsg.FILE_MSG)
							{
								NTServices.downloadAndProcessFile(this,buddy.mBuddyDM.id, chatThread,buddy.mBuddyDM.Name);
								return;
							}
							// Each message carries the sender's current status, which is persisted
							// and broadcast only when it differs from the stored one.
							if(!buddy.mBuddyDM.StatusMsg.equals(statusMsg))
							{
								buddy.mBuddyDM.StatusMsg=statusMsg;
								BuddyDMDAO buddyStatusDAO = new BuddyDMDAOImpl(
										DatabaseManager.getSQLDBase());
								buddyStatusDAO.update(buddy.mBuddyDM);		
								
								intent =new Intent("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_BROADCAST");
								intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
								intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_PHONENUMBER", phoneNumber);
								intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_STATUS_MSG_STATUS", statusMsg);					
								MyZoneApplication.getAppContext().sendBroadcast(intent);
							}
							
							// Group names apply only to threads with more than one buddy;
							// one-to-one threads keep theirs unchanged. The broadcast identifies
							// the group by its member numbers.
							if(chatThread.mBuddyList.size()>1 && !chatThread.chatThreadDM.groupName.equals(groupName))
							{
								chatThread.chatThreadDM.groupName = groupName;
								ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(
										DatabaseManager.getSQLDBase());
								chatThreadDMDAO.update(chatThread.chatThreadDM);

								intent = new Intent("com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_BROADCAST");
								intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
								intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_PHONENUMBERS", chatMembers.toArray(new String[0]));
								intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_GROUP_NAME_NAME", groupName);	
								MyZoneApplication.getAppContext().sendBroadcast(intent);

							}
							// CreatedDateTimeStamp takes someID, which is the value the duplicate
							// scan and receipt matching compare against later.
							chatMsgDM = new ChatMsgDM();
							chatMsgDM.BuddyDMID = buddy.mBuddyDM.id;
							chatMsgDM.ChatMsg = chatMsg;
							chatMsgDM.ChatThreadDMID = chatThread.chatThreadDM.id;
							chatMsgDM.CreatedDateTimeStamp = someID;
							chatMsgDM.DeliveryFlag=ChatMsgDM.DELIVERY_FLAG_ON;
							chatMsgItem = new ChatMsg();
							chatMsgItem.mChatMsgDM = chatMsgDM;
							ChatMsgDMDAO chatMsgDMDAO = new ChatMsgDMDAOImpl(
									DatabaseManager.getSQLDBase());						
							chatMsgDMDAO.create(chatMsgDM);
							// Inserted at the head of the cached list, ahead of earlier messages,
							// so the scans above reach it first.
							chatThread.mChatMsgList.add(0, chatMsgItem);

							// A SoundAlert of zero mutes the default notification tone.
							// RingtoneManager.getRingtone can return null, so play is guarded.
							if  ( DatabaseManager.getUserDM().SoundAlert!=0 )
							{
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								Ringtone r = RingtoneManager.getRingtone(MyZoneApplication.getAppContext(), notification);
								if(r!=null)
									r.play();
							}
							AppGeneral.setMsgNoficationService(chatMsgDM.ChatMsg, buddy.mBuddyDM.Name, chatMembers.toArray(new String[0]), ChatScreen.SESSION_TYPE_FLAG_MYCLOUD, statusMsg, groupName, chatThread.chatThreadDM.id);
									
							//send delivery flag back
							N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
							reqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
							reqChatMsg.isFBChat = 0;
							reqChatMsg.someID = someID;
							reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
							reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
							reqChatMsg.chatMembers = chatMembers.toArray(new String[0]);
							reqChatMsg.BuddyPhones = new String[]{phoneNumber};
							N_ReqChatMsgDAO reqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
							reqChatMsgDAO.request(reqChatMsg);
							}
						
						}
						else 
						{
							return;
						}
					
					Intent intent;
		
					// Sent for both new messages and receipts. For a receipt, CHATMSG_VALUE is
					// RECV_MSG and CHATMSG_SOMEID names the delivered message.
					intent = new Intent(
							"com.welvador.mycloud.system.BroadcastDef.CHATMSG");
					intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SENDERID", buddy.mBuddyDM.id);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_VALUE", chatMsg);
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES", chatMembers.toArray(new String[0]));
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG", statusMsg);
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME", groupName);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_THREADDMID", chatThread.chatThreadDM.id);	
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SOMEID",someID);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_MSGTYPE",msgType);
					MyZoneApplication.getAppContext().sendBroadcast(intent);
			
					// Only real content updates the thread list entry; receipts leave LAST_CHAT
					// and CHAT_TIMESTAMP alone. someID is widened to long for CHAT_TIMESTAMP.
					if (!chatMsg.equals(ChatConstants.RECV_MSG))
					{
						intent = new Intent(
								"com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT");
						intent.putExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_UPDATE);
						intent.putExtra("LAST_CHAT", chatMsg);
						intent.putExtra("SESSION_TYPE", ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
						intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
						intent.putExtra("PHONE_NUMBERS", chatMembers.toArray(new String[0]));
						intent.putExtra("CHAT_TIMESTAMP", (long)someID);
						intent.putExtra("IS_MINE", false);
						MyZoneApplication.getAppContext().sendBroadcast(intent);
					}
				}
				else
				{
					// Every packet that reaches the FB path is stored as a new message, including
					// one whose chatMsg is RECV_MSG.
					ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, ChatScreen.SESSION_TYPE_FLAG_FB);
					if (chatThread==null)
					{
						List<BuddyDM> buddyDMList = AppGeneral.addBuddyIfNotExist(chatMembers,ChatScreen.SESSION_TYPE_FLAG_FB);
						
						ChatThreadDM chatThreadDM = new ChatThreadDM();
						chatThreadDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_FB;
						ChatThreadDMDAO chatThreadDMDAO = new ChatThreadDMDAOImpl(
								DatabaseManager.getSQLDBase());
						chatThreadDMDAO.create(chatThreadDM);
						
						
						List<Buddy> buddyList = new ArrayList<Buddy>(); 
						for (BuddyDM buddyDM : buddyDMList) 
						{						
							Buddy buddy = new Buddy(buddyDM);
							buddyList.add(buddy);
							ChatThreadDMBuddyDMDAO chatThreadDMBuddyDMDAO = new ChatThreadDMBuddyDMDAOImpl(
									DatabaseManager.getSQLDBase());
							ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
							chatThreadDMBuddyDM.BuddyDMID = buddyDM.id;
							chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDM.id;
							chatThreadDMBuddyDMDAO.create(chatThreadDMBuddyDM);
							
						}
						
						List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
						chatThread = new ChatThread(chatThreadDM,chatMsgList,buddyList);
						ChatCacheManager.addChatThread(chatThread);
					}					
				
					// The sender is taken as the thread's first buddy rather than matched by phone
					// number. In a thread with several members, every message is attributed to
					// that first one.
					int buddyID = chatThread.mBuddyList.get(0).mBuddyDM.id;
					String buddyName = chatThread.mBuddyList.get(0).mBuddyDM.Name;
					
					ChatMsgDM chatMsgDM =  new ChatMsgDM();
					chatMsgDM.BuddyDMID = buddyID;
					chatMsgDM.ChatMsg = chatMsg;
					chatMsgDM.ChatThreadDMID = chatThread.chatThreadDM.id;
					chatMsgDM.CreatedDateTimeStamp = someID;
					chatMsgDM.DeliveryFlag=ChatMsgDM.DELIVERY_FLAG_ON;
					ChatMsg chatMsgItem = new ChatMsg();
					chatMsgItem.mChatMsgDM = chatMsgDM;
					ChatMsgDMDAO chatMsgDMDAO = new ChatMsgDMDAOImpl(
							DatabaseManager.getSQLDBase());						
					chatMsgDMDAO.create(chatMsgDM);
					chatThread.mChatMsgList.add(0, chatMsgItem);
					
					if  ( DatabaseManager.getUserDM().SoundAlert!=0 )
					{
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(MyZoneApplication.getAppContext(), notification);
						if(r!=null)
							r.play();    
					}
					AppGeneral.setMsgNoficationService(chatMsgDM.ChatMsg, buddyName, chatMembers.toArray(new String[0]), ChatScreen.SESSION_TYPE_FLAG_FB, statusMsg, groupName, chatThread.chatThreadDM.id);

					N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
					reqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
					// Mirrors the MYCLOUD acknowledgment, except that isFBChat is set to 1.
					reqChatMsg.isFBChat = 1;
					reqChatMsg.someID = someID;
					reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
					reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
					reqChatMsg.chatMembers = chatMembers.toArray(new String[0]);
					reqChatMsg.BuddyPhones = new String[]{phoneNumber};
										
					N_ReqChatMsgDAO reqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());					
					reqChatMsgDAO.request(reqChatMsg);
							
					// Unlike the MYCLOUD path, both broadcasts here are sent unconditionally, with
					// the stored BuddyDMID as the sender id.
					Intent intent = new Intent(
							"com.welvador.mycloud.system.BroadcastDef.CHATMSG");
					intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SENDERID", chatMsgDM.BuddyDMID);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_VALUE", chatMsg);
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES", chatMembers.toArray(new String[0]));
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG", statusMsg);
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME", groupName);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_THREADDMID", chatThread.chatThreadDM.id);	
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SOMEID",someID);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_MSGTYPE",msgType);
					MyZoneApplication.getAppContext().sendBroadcast(intent);
					
					intent = new Intent(
							"com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT");
					intent.putExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_UPDATE);
					intent.putExtra("LAST_CHAT", chatMsg);
					intent.putExtra("SESSION_TYPE", ChatScreen.SESSION_TYPE_FLAG_FB);
					intent.setPackage(MyZoneApplication.getAppContext().getPackageName());
					intent.putExtra("PHONE_NUMBERS", chatMembers.toArray(new String[0]));
					intent.putExtra("CHAT_TIMESTAMP", (long)someID);
					intent.putExtra("IS_MINE", false);
					MyZoneApplication.getAppContext().sendBroadcast(intent);
				}
			}
		}
	}

}
