/*
 * Stores UserDM models in the UserDM table through the SQLDBase held by the parent class. create
 * and update copy every non-ID field into ContentValues, read and readAll copy cursor columns back
 * into model fields, and delete removes a row by ID. Each select is followed by
 * sqlDBase.selectFinish() on the success and StaleDataException paths, and read also finishes it
 * on other runtime failures. Callers must pass UserDM instances, since every model method casts
 * ClientDM to UserDM. Reads by foreign key or by field value throw instead of querying.
 */
package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;

import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.persist.models.UserDM;

import java.util.ArrayList;
import java.util.List;

import static com.welvador.mycloud.persist.db.DatabaseConstants.RC_OK;

/**
 * Column names come from UserDM constants, so the column lists in create, update, read and readAll
 * must stay in step with UserDM.TABLECREATE_SQL.
 */
public class UserDMDAOImpl extends CommonDAOImpl implements UserDMDAO {

	/**
	 * Every query in this class runs on this SQLDBase; DatabaseManager passes its lazily created
	 * shared instance.
	 */
	public UserDMDAOImpl(SQLDBase _sqlDBase) {
		super(_sqlDBase);
	}

	/**
	 * Create operation on DB. Fills ClientDM.id parameter
	 *
	 * @param _model  Model data
	 * @return Operation code
	 */
	@Override
	public int create(ClientDM _model) {
		// Get User data
		UserDM __userDM = (UserDM) _model;
		// Insert values into table
		ContentValues __contentValues = new ContentValues();
		// The ID column is left out because the table declares it INTEGER PRIMARY KEY
		// AUTOINCREMENT, so the database assigns it. All 17 other columns are NOT NULL, so none of
		// the String fields may be null when this runs.
		__contentValues.put(UserDM.SERVERID_NAME, __userDM.serverId);
		__contentValues.put(UserDM.STATUSMSG, __userDM.StatusMsg );
		__contentValues.put(UserDM.NICKNAME, __userDM.Nickname);
		__contentValues.put(UserDM.PHONENUMBER_NAME, __userDM.PhoneNumber);
		__contentValues.put(UserDM.FBTOKEN, __userDM.FBToken);
		__contentValues.put(UserDM.FBXID, __userDM.FBxid);
		__contentValues.put(UserDM.ISBUDDYMATCHCOMPLETE, __userDM.IsBuddyMatchComplete);
		__contentValues.put(UserDM.BUDDYMATCHRECORDCOUNT, __userDM.BuddyMatchRecordCount);
		__contentValues.put(UserDM.SHOWBUDDIES, __userDM.ShowBuddies);
		__contentValues.put(UserDM.SHOWFBFRIENDS, __userDM.ShowFBFriends);
		__contentValues.put(UserDM.VIBRATEALERT, __userDM.VibrateAlert);
		__contentValues.put(UserDM.SOUNDALERT, __userDM.SoundAlert);
		__contentValues.put(UserDM.ACTIVATESMS, __userDM.ActivateSMS );
		__contentValues.put(UserDM.HIDELASTSEENFLAG, __userDM.hideLastSeenFlag);
		__contentValues.put(UserDM.PUSH_REGISTRATION_ID, __userDM.pushRegistrationID);
		__contentValues.put(UserDM.PUSH_REGISTRATION_APP_VERSION, __userDM.pushRegistrationAppVersion);
		__contentValues.put(UserDM.STORE_USER_ID, __userDM.storeUserId);

		// The value returned by runInsertQuery is taken as the new row's ID and written back into
		// the model, so a later update or delete on this same object targets that row.
		int __recID = sqlDBase.runInsertQuery(UserDM.TABLE_NAME, __contentValues);
		_model.id = __recID;

		// The return code is fixed at RC_OK; nothing from the insert besides the ID is examined
		// here.
		return RC_OK;
	}

	/**
	 * Reading data from DB
	 *
	 * @param _model  Model data
	 * @return Operation code
	 */
	@Override
	public int read(ClientDM _model) {
		// Generate WHERE statement
		String __selection = UserDM.ID_NAME + " = " + String.valueOf(_model.id);

		// Now perform query
		Cursor __cursor = sqlDBase.runSelectQuery(UserDM.TABLE_NAME, __selection);

		// The cursor is read at its current position without any move call, so this depends on
		// runSelectQuery returning it already on the matching row.
		try {
			UserDM __userDM = (UserDM)_model;

			// With _model.id = 5 the selection is "ID = 5", and since ID is the primary key at
			// most one row matches; the ID field is then reread from that row.
			__userDM.id = __cursor.getInt(__cursor.getColumnIndex(UserDM.ID_NAME));
			__userDM.serverId = __cursor.getInt(__cursor.getColumnIndex(UserDM.SERVERID_NAME));
			__userDM.StatusMsg = __cursor.getString(__cursor.getColumnIndex(UserDM.STATUSMSG));
			__userDM.Nickname = __cursor.getString(__cursor.getColumnIndex(UserDM.NICKNAME));
			__userDM.PhoneNumber = __cursor.getString(__cursor.getColumnIndex(UserDM.PHONENUMBER_NAME));
			__userDM.FBToken = __cursor.getString(__cursor.getColumnIndex(UserDM.FBTOKEN));
			__userDM.FBxid = __cursor.getString(__cursor.getColumnIndex(UserDM.FBXID));
			__userDM.IsBuddyMatchComplete = __cursor.getInt(__cursor.getColumnIndex(UserDM.ISBUDDYMATCHCOMPLETE));
			__userDM.BuddyMatchRecordCount = __cursor.getInt(__cursor.getColumnIndex(UserDM.BUDDYMATCHRECORDCOUNT));
			__userDM.ShowBuddies = __cursor.getInt(__cursor.getColumnIndex(UserDM.SHOWBUDDIES));
			__userDM.ShowFBFriends = __cursor.getInt(__cursor.getColumnIndex(UserDM.SHOWFBFRIENDS));
			__userDM.VibrateAlert = __cursor.getInt(__cursor.getColumnIndex(UserDM.VIBRATEALERT));
			__userDM.SoundAlert = __cursor.getInt(__cursor.getColumnIndex(UserDM.SOUNDALERT));
			__userDM.ActivateSMS = __cursor.getInt(__cursor.getColumnIndex(UserDM.ACTIVATESMS));
			__userDM.hideLastSeenFlag = __cursor.getInt(__cursor.getColumnIndex(UserDM.HIDELASTSEENFLAG));
			__userDM.pushRegistrationID = __cursor.getString(__cursor.getColumnIndex(UserDM.PUSH_REGISTRATION_ID));
			__userDM.pushRegistrationAppVersion = __cursor.getInt(__cursor.getColumnIndex(UserDM.PUSH_REGISTRATION_APP_VERSION));
			__userDM.storeUserId = __cursor.getInt(__cursor.getColumnIndex(UserDM.STORE_USER_ID));

		} catch (StaleDataException _e) {
			// The pending select is finished before retrying, so every select started here gets
			// its own selectFinish. The retry is a recursive call that issues a fresh query, and
			// its result becomes this call's result.
			sqlDBase.selectFinish();
			return read(_model);
		} catch (RuntimeException _e) {
			// e.g. no row has this id: finish this select too, keeping the queue in step
			sqlDBase.selectFinish();
			throw _e;
		}
		// Reached only when every field was copied; this is the matching selectFinish for the
		// successful path.
		sqlDBase.selectFinish();

		return RC_OK;
	}

	/**
	 * Update operation on DB
	 *
	 * @param _model  Model data
	 * @return Operation code
	 */
	@Override
	public int update(ClientDM _model) {
		// Get User data
		UserDM __userDM = (UserDM) _model;
		// Values to update
		ContentValues __contentValues = new ContentValues();
		// Writes the same 17 columns as create, so the whole row is overwritten from the model,
		// not only the fields that changed.
		__contentValues.put(UserDM.SERVERID_NAME, __userDM.serverId);
		__contentValues.put(UserDM.STATUSMSG, __userDM.StatusMsg );
		__contentValues.put(UserDM.NICKNAME, __userDM.Nickname);
		__contentValues.put(UserDM.PHONENUMBER_NAME, __userDM.PhoneNumber);
		__contentValues.put(UserDM.FBTOKEN, __userDM.FBToken);
		__contentValues.put(UserDM.FBXID, __userDM.FBxid);
		__contentValues.put(UserDM.ISBUDDYMATCHCOMPLETE, __userDM.IsBuddyMatchComplete);
		__contentValues.put(UserDM.BUDDYMATCHRECORDCOUNT, __userDM.BuddyMatchRecordCount);
		__contentValues.put(UserDM.SHOWBUDDIES, __userDM.ShowBuddies);
		__contentValues.put(UserDM.SHOWFBFRIENDS, __userDM.ShowFBFriends);
		__contentValues.put(UserDM.VIBRATEALERT, __userDM.VibrateAlert);
		__contentValues.put(UserDM.SOUNDALERT, __userDM.SoundAlert);
		__contentValues.put(UserDM.ACTIVATESMS, __userDM.ActivateSMS );
		__contentValues.put(UserDM.HIDELASTSEENFLAG, __userDM.hideLastSeenFlag);
		__contentValues.put(UserDM.PUSH_REGISTRATION_ID, __userDM.pushRegistrationID);
		__contentValues.put(UserDM.PUSH_REGISTRATION_APP_VERSION, __userDM.pushRegistrationAppVersion);
		__contentValues.put(UserDM.STORE_USER_ID, __userDM.storeUserId);

		// Generate WHERE clause
		String __selection = UserDM.ID_NAME + " = " + String.valueOf(_model.id);

		// Now perform UPDATE
		sqlDBase.runUpdateQuery(UserDM.TABLE_NAME, __contentValues, __selection);

		// RC_OK comes back whether or not a row with this ID existed, because the update's result
		// is not read.
		return RC_OK;

	}

	/**
	 * Delete operation from SQL table
	 *
	 * @param _id Id of deleting record
	 * @return Operation code
	 */
	@Override
	public int delete(int _id) {
		// Generate Where clause
		String __selection = UserDM.ID_NAME + " = " + String.valueOf(_id);
		// With _id = 3 the WHERE clause is "ID = 3"; an ID with no row deletes nothing and still
		// returns RC_OK.
		sqlDBase.runDeleteQuery(UserDM.TABLE_NAME, __selection);
		return RC_OK;
	}

	/**
	 * Reads all records from DB
	 *
	 * @return List of records
	 */
	@Override
	public List<ClientDM> readAll() {
		// The null selection below means no WHERE clause, so every row is returned; the list stays
		// empty when the table has none.
		List<ClientDM> __serverDMList = new ArrayList<ClientDM>();

		// Now perform query
		Cursor __cursor = sqlDBase.runSelectQuery(UserDM.TABLE_NAME, null);

		try {
			// If we found any record
			if (!__cursor.isAfterLast()) {
				// The isAfterLast check skips the loop for an empty result. The do-while reads the
				// current row before moving, and moveToNext() returning false after the last row
				// ends the loop.
				do {
					// A fresh UserDM is made for each row, unlike read, which fills the caller's
					// object.
					UserDM __userDM = new UserDM();
					__userDM.id = __cursor.getInt(__cursor.getColumnIndex(UserDM.ID_NAME));
					__userDM.serverId = __cursor.getInt(__cursor.getColumnIndex(UserDM.SERVERID_NAME));
					__userDM.StatusMsg = __cursor.getString(__cursor.getColumnIndex(UserDM.STATUSMSG));
					__userDM.Nickname = __cursor.getString(__cursor.getColumnIndex(UserDM.NICKNAME));
					__userDM.PhoneNumber = __cursor.getString(__cursor.getColumnIndex(UserDM.PHONENUMBER_NAME));
					__userDM.FBToken = __cursor.getString(__cursor.getColumnIndex(UserDM.FBTOKEN));
					__userDM.FBxid = __cursor.getString(__cursor.getColumnIndex(UserDM.FBXID));
					__userDM.IsBuddyMatchComplete = __cursor.getInt(__cursor.getColumnIndex(UserDM.ISBUDDYMATCHCOMPLETE));
					__userDM.BuddyMatchRecordCount = __cursor.getInt(__cursor.getColumnIndex(UserDM.BUDDYMATCHRECORDCOUNT));
					__userDM.ShowBuddies = __cursor.getInt(__cursor.getColumnIndex(UserDM.SHOWBUDDIES));
					__userDM.ShowFBFriends = __cursor.getInt(__cursor.getColumnIndex(UserDM.SHOWFBFRIENDS));
					__userDM.VibrateAlert = __cursor.getInt(__cursor.getColumnIndex(UserDM.VIBRATEALERT));
					__userDM.SoundAlert = __cursor.getInt(__cursor.getColumnIndex(UserDM.SOUNDALERT));
					__userDM.ActivateSMS = __cursor.getInt(__cursor.getColumnIndex(UserDM.ACTIVATESMS));
					__userDM.hideLastSeenFlag = __cursor.getInt(__cursor.getColumnIndex(UserDM.HIDELASTSEENFLAG));
					__userDM.pushRegistrationID = __cursor.getString(__cursor.getColumnIndex(UserDM.PUSH_REGISTRATION_ID));
					__userDM.pushRegistrationAppVersion = __cursor.getInt(__cursor.getColumnIndex(UserDM.PUSH_REGISTRATION_APP_VERSION));
					__userDM.storeUserId = __cursor.getInt(__cursor.getColumnIndex(UserDM.STORE_USER_ID));

					__serverDMList.add(__userDM);
				} while (__cursor.moveToNext());
			}

		} catch (StaleDataException _e) {
			// As in read, the pending select is finished and the whole scan restarts. Rows
			// collected so far are dropped and replaced by the retry's list.
			sqlDBase.selectFinish();
			__serverDMList = readAll();
			return __serverDMList;
		}
		sqlDBase.selectFinish();

		return __serverDMList;
	}

	/**
	 * Reading records by foreign key is not supported
	 *
	 * @param _fkFieldName Name of foreign key
	 * @param _fkFieldID Foreign key
	 * @return Never returns
	 */
	@Override
	public List<ClientDM> readFK(String _fkFieldName, int _fkFieldID) {
		// Always throws; lookups other than by ID must go through read or readAll.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Reading records by field value is not supported
	 *
	 * @param _fkFieldName Parameter name from model to get value
	 * @param _fkFieldVal Field value for model from _fkFieldName
	 * @return Never returns
	 */
	@Override
	public List<ClientDM> readField(String _fkFieldName, Object _fkFieldVal) {
		// Always throws, like readFK.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
