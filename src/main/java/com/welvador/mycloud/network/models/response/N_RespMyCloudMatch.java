/*
 * Turns a match reply into new buddies. For each returned contact, handleResponse checks the
 * database for a MyCloud buddy row with that reduced number. If there is none, it creates the row,
 * adds the row's id, name and number to a JSON array, and downloads the profile picture. The
 * picture is written to the app folder and cached as a bitmap. When the loop ends, the array of
 * newly added buddies is broadcast as MATCH_BROADCAST with the MATCHES type, even when it is
 * empty.
 */
package com.welvador.mycloud.network.models.response;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.helpers.models.Contact;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.components.N_StreamConnection;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N_RespMyCloudMatch extends N_RespModel {

	public static final String CONTACTLIST = "contactlist";

	public List<Contact> contactList = null;

	public N_RespMyCloudMatch() {
	}

	@Override
	public void handleResponse() {

		System.out.println("MYCLOUDMATCH_IN");

		// This collects only the buddies created in this call, not contacts that were already
		// buddies.
		JSONArray jsonArray = new JSONArray();

		try {

			for (Contact contact : contactList) {

				// A new DAO is built for each contact, and the same one is used for both the
				// lookup and the create.
				BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(
						DatabaseManager.getSQLDBase());
				List<ClientDM> buddyDMList = buddyDMDAO.readField("PhoneNumber",
						AddressBook.reducePhoneNumber(contact.PhoneNumber));
				// a row of another session type (e.g. of an SMS chat) is no buddy of this list
				boolean isBuddy = false;
				// isBuddy is true if any row for the number has the MyCloud flag; for example,
				// rows flagged FB and MYCLOUD give true, only FB gives false, and no rows give
				// false, so a row is created.
				for (ClientDM clientDM : buddyDMList)
					isBuddy |= ((BuddyDM) clientDM).SessionTypeFlag == ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
				if (isBuddy == false) {

					// Check exist in buddy list and not exist then add into it
					BuddyDM buddyDM = new BuddyDM();
					buddyDM.serverId = contact.ServerID;
					buddyDM.PhoneNumber = contact.PhoneNumber;
					buddyDM.Name = contact.Name;
					buddyDM.SessionTypeFlag = ChatScreen.SESSION_TYPE_FLAG_MYCLOUD;
					buddyDMDAO.create(buddyDM);

					JSONObject jsonObject = new JSONObject();
					// buddyDM.id is read after create, so the ClientID sent is whatever value
					// create left there.
					jsonObject.put("ClientID", buddyDM.id);
					jsonObject.put(NAME, buddyDM.Name);
					jsonObject.put(PHONENUMBER,
							buddyDM.PhoneNumber);
					jsonArray.put(jsonObject);

					String buddyNumber = buddyDM.PhoneNumber;
					String redNumber = AddressBook
							.reducePhoneNumber(buddyNumber);

					// Fetch the new buddy's profile pic, save it and cache it
					String url = "http://images.example/GetProfileImageServlet?IMAGEID="
							+ redNumber
							+ ".jpg&d="
							+ MyZoneApplication.getDisplayW();
					// Null means no picture came back; the buddy is still created and listed, but
					// nothing is saved or cached.
					byte[] buf = NTServices.fetchFileWithURL(url, 0);
					if (buf != null) {
						String folderPath = AppGeneral.appFolderPath();
						// The file is named by the reduced number, which is the same key used for
						// the bitmap cache.
						String ImagePath = folderPath + redNumber + ".jpg";
						File file = new File(ImagePath);

						try {
							// If the file already exists, createNewFile leaves it, and the stream
							// opened below overwrites its contents.
							file.createNewFile();

							FileOutputStream fileWrite = new FileOutputStream(
									file);
							try {
								fileWrite.write(buf, 0, buf.length);
								fileWrite.flush();
							} finally {
								// The stream is closed even when the write throws; that
								// IOException is then reported by the outer catch.
								fileWrite.close();
							}
						} catch (IOException e) {
							AppGeneral.handleException(getClass().getName(),
									683, e);
						}

						// The bitmap is decoded from the downloaded buffer, not read back from the
						// file, so caching happens even if saving failed.
						Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0,
								buf.length);
						ChatCacheManager.getMyCloudProfilePicsMap().put(
								redNumber, bmp);
					}
				}
			}

		} catch (JSONException ex) {
			// A JSONException ends the whole loop: rows and entries already made are kept, the
			// remaining contacts are skipped, and the broadcast below still goes out.
			Logger.getLogger(N_StreamConnection.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		String ListInfo = jsonArray.toString();

		Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST");
		intent.putExtra("com.welvador.mycloud.system.BroadcastDef.MATCH_BROADCAST_BUDDIES", ListInfo);
		intent.putExtra(BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE, BroadcastDef.MATCH_BROADCAST_BUDDIES_TYPE_MATCHES);
		MyZoneApplication.getAppContext().sendBroadcast(intent);

	}

}
