/*
 * Adds a single matched buddy reported by the server. handleResponse looks the reduced phone
 * number up in the buddy table. Only when no row of any session type exists does it name the buddy
 * from the address book and create a MyCloud row with the matcher's server id. It then broadcasts
 * MATCH_BROADCAST with the BUDDY type, carrying a one-element JSON array of the row's id, name and
 * number.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;

import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_RespMyCloudMatchBuddy extends N_RespModel {

	public static final String MATCHERSERVERID = "MatcherServerID";

	public int matcherServerID = 0;

	public N_RespMyCloudMatchBuddy() {
	}

	@Override
	public void handleResponse() {

		// Check exist in buddy list and not exist then add into it
		BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(
				DatabaseManager.getSQLDBase());
		List<ClientDM> buddyDMList = buddyDMDAO.readField("PhoneNumber",
				AddressBook.reducePhoneNumber(phoneNumber));

		// Unlike the list match, any existing row blocks creation here, even one from another
		// session type.
		if (buddyDMList.size() == 0) {
			String contactName = AddressBook.fetchContactName(AddressBook.reducePhoneNumber(phoneNumber));
			
			// A number with no address-book name creates no row and sends no broadcast.
			if(contactName != null) {
				BuddyDM buddyDM = new BuddyDM();
				buddyDM.serverId = matcherServerID;
				buddyDM.PhoneNumber = phoneNumber;
				buddyDM.Name = contactName;
				buddyDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
				buddyDMDAO.create(buddyDM);

				// Uses the same entry layout as the list match response, so one receiver can read
				// both; the type extra below tells them apart.
				JSONArray jsonArray = new JSONArray();
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ClientID", buddyDM.id);
					jsonObject.put(NAME, buddyDM.Name);
					jsonObject.put(PHONENUMBER, buddyDM.PhoneNumber);
					jsonArray.put(jsonObject);
				} catch (JSONException ex) {
					// On failure the array may be empty, and it is still broadcast.
					Logger.getLogger(N_StreamConnection.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				String ListInfo = jsonArray.toString();

				Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST");
				intent.putExtra("com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST_BUDDIES", ListInfo);
				intent.putExtra(BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE, BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE_BUDDY);
				MyZoneApplication.getAppContext().sendBroadcast(intent);
			}
		}

	}

}
