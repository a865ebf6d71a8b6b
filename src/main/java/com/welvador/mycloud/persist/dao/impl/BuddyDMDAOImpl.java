/*
 * Maps BuddyDM objects to rows of the BuddyDM table through the SQLDBase given to the constructor
 * and kept by the superclass as sqlDBase. Writes copy every model field into ContentValues keyed
 * by column name, and reads turn cursor rows back into BuddyDM objects column by column. On normal
 * return and on a stale cursor, each select is ended with sqlDBase.selectFinish; a
 * StaleDataException makes the method finish the select and call itself again. readFK is routed
 * through readField, which quotes non-numeric values and, for PhoneNumber, matches by suffix
 * instead of equality.
 */
package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.StaleDataException;

import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;

import java.util.ArrayList;
import java.util.List;

public class BuddyDMDAOImpl extends CommonDAOImpl implements BuddyDMDAO {
    public BuddyDMDAOImpl(SQLDBase _sqlDBase) {
        super(_sqlDBase);
    }

    /**
     * Inserts all columns except ID, then writes the row id returned by runInsertQuery into the
     * model, so callers get the new local ID through the object rather than the return value,
     * which is always 0. A model of another ClientDM subtype fails the cast with
     * ClassCastException.
     */
    public int create(ClientDM _model) {
        BuddyDM __buddyDM = (BuddyDM)_model;
        ContentValues __contentValues = new ContentValues();

        // ServerID is stored apart from the local ID column, which only the insert assigns.
        __contentValues.put("ServerID", __buddyDM.serverId);

        __contentValues.put("PhoneNumber", __buddyDM.PhoneNumber);
        __contentValues.put("Name", __buddyDM.Name);
        __contentValues.put("StatusMsg", __buddyDM.StatusMsg);
        __contentValues.put("SessionTypeFlag", __buddyDM.SessionTypeFlag);
        
        __contentValues.put("lastSeenSecTimestamp", __buddyDM.lastSeenSecTimestamp);
        __contentValues.put("hideLastSeenFlag", __buddyDM.hideLastSeenFlag);
        __contentValues.put("blockedFlag", __buddyDM.blockedFlag);

        final int __recID = sqlDBase.runInsertQuery("BuddyDM", __contentValues);
        _model.id = __recID;
        return 0;
    }

    public int read(ClientDM _model) {

        // The id is an int, so plain concatenation gives e.g. "ID = 42".
        String __selection = "ID = "+String.valueOf(_model.id);
        Cursor __cursor = sqlDBase.runSelectQuery("BuddyDM", __selection);
        try {

        // The cursor is read where runSelectQuery leaves it, with no move call, so the fields come
        // from that current row; the passed model is overwritten in place.
        BuddyDM __buddyDM = (BuddyDM)_model;
        
        __buddyDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
        __buddyDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
        
        __buddyDM.PhoneNumber = __cursor.getString(__cursor.getColumnIndex("PhoneNumber"));
        __buddyDM.Name = __cursor.getString(__cursor.getColumnIndex("Name"));
        __buddyDM.StatusMsg = __cursor.getString(__cursor.getColumnIndex("StatusMsg"));
        __buddyDM.SessionTypeFlag = __cursor.getInt(__cursor.getColumnIndex("SessionTypeFlag"));
        
        __buddyDM.lastSeenSecTimestamp = __cursor.getInt(__cursor.getColumnIndex("lastSeenSecTimestamp"));
        __buddyDM.hideLastSeenFlag = __cursor.getInt(__cursor.getColumnIndex("hideLastSeenFlag"));
        __buddyDM.blockedFlag = __cursor.getInt(__cursor.getColumnIndex("blockedFlag"));
        
        } catch(StaleDataException __ex) {
            sqlDBase.selectFinish();
            // stale cursor: run the query again
            return read(_model);
        } catch(RuntimeException __ex) {
            // e.g. no row has this id: finish this select too, keeping the queue in step
            sqlDBase.selectFinish();
            throw __ex;
        }
        sqlDBase.selectFinish();
        return 0;
    }

    /**
     * Every column is rewritten, so fields left unset in the model overwrite stored values; the
     * row is chosen by model.id and 0 is returned whatever runUpdateQuery does.
     */
    public int update(ClientDM _model) {
        BuddyDM __buddyDM = (BuddyDM)_model;
        ContentValues __contentValues = new ContentValues();

        __contentValues.put("ServerID", __buddyDM.serverId);
        
        __contentValues.put("PhoneNumber", __buddyDM.PhoneNumber);
        __contentValues.put("Name", __buddyDM.Name);
        __contentValues.put("StatusMsg", __buddyDM.StatusMsg);
        __contentValues.put("SessionTypeFlag", __buddyDM.SessionTypeFlag);
        
        __contentValues.put("lastSeenSecTimestamp", __buddyDM.lastSeenSecTimestamp);
        __contentValues.put("hideLastSeenFlag", __buddyDM.hideLastSeenFlag);
        __contentValues.put("blockedFlag", __buddyDM.blockedFlag);

        String __selection = "ID = " + String.valueOf(_model.id);
        sqlDBase.runUpdateQuery("BuddyDM", __contentValues, __selection);
        return 0;
    }

    /**
     * Deletes by local ID and returns 0 regardless of how many rows were removed.
     */
    public int delete(int _id) {
        String __selection = "ID = " + String.valueOf(_id);
        sqlDBase.runDeleteQuery("BuddyDM", __selection);
        return 0;
    }

    public List<ClientDM> readAll() {

        List<ClientDM> __serverDMList = new ArrayList<ClientDM>();

        Cursor __cursor = sqlDBase.runSelectQuery("BuddyDM", null);
        try {

        // An empty result makes isAfterLast true and returns an empty list; otherwise the do-while
        // reads the current row before moving, so the first row is the one runSelectQuery
        // positioned the cursor on.
        if (!__cursor.isAfterLast()) {
            do {
                BuddyDM __buddyDM = new BuddyDM();

                __buddyDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
                __buddyDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
                
                __buddyDM.PhoneNumber = __cursor.getString(__cursor.getColumnIndex("PhoneNumber"));
                __buddyDM.Name = __cursor.getString(__cursor.getColumnIndex("Name"));
                __buddyDM.StatusMsg = __cursor.getString(__cursor.getColumnIndex("StatusMsg"));
                __buddyDM.SessionTypeFlag = __cursor.getInt(__cursor.getColumnIndex("SessionTypeFlag"));

                __buddyDM.lastSeenSecTimestamp = __cursor.getInt(__cursor.getColumnIndex("lastSeenSecTimestamp"));
                __buddyDM.hideLastSeenFlag = __cursor.getInt(__cursor.getColumnIndex("hideLastSeenFlag"));
                __buddyDM.blockedFlag = __cursor.getInt(__cursor.getColumnIndex("blockedFlag"));

                __serverDMList.add(__buddyDM);
            } while (__cursor.moveToNext());
        }
        
        } catch(StaleDataException __ex) {
            // A stale cursor discards the partial list: the select is finished first, then a fresh
            // readAll builds the whole list again.
            sqlDBase.selectFinish();
            __serverDMList = readAll();
            return __serverDMList;
        }

        sqlDBase.selectFinish();
        return __serverDMList;
    }

    @Override
    public List<ClientDM> readFK(String _fkFieldName, int _fkFieldID) {
        // Goes through readField, so the int is emitted as a bare number, e.g. ("ServerID", 7)
        // gives "ServerID = 7".
        return readField(_fkFieldName, _fkFieldID);
    }

    @Override
    public List<ClientDM> readField(String _fkFieldName, Object _fkFieldVal) {

        // The field name goes into the SQL unquoted, so callers must pass an actual BuddyDM column
        // name.
        List<ClientDM> __serverDMList = new ArrayList<ClientDM>();

        // phone numbers are matched by suffix
        String __selection = _fkFieldName + " = " + toSqlLiteral(_fkFieldVal);
        // For PhoneNumber the equality becomes a LIKE: value 1234 gives "PhoneNumber LIKE
        // '%1234'", which matches a stored 5551234; single quotes in the value are doubled so it
        // stays inside the literal.
        if(_fkFieldName.equals("PhoneNumber")) {
            __selection = _fkFieldName + " LIKE '%" + String.valueOf(_fkFieldVal).replace("'", "''") + "'";
        }

        Cursor __cursor = sqlDBase.runSelectQuery("BuddyDM", __selection);
        try {
        
        if (!__cursor.isAfterLast()) {
            do {
                BuddyDM __buddyDM = new BuddyDM();

                __buddyDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
                __buddyDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
                
                __buddyDM.PhoneNumber = __cursor.getString(__cursor.getColumnIndex("PhoneNumber"));
                __buddyDM.Name = __cursor.getString(__cursor.getColumnIndex("Name"));
                __buddyDM.StatusMsg = __cursor.getString(__cursor.getColumnIndex("StatusMsg"));
                __buddyDM.SessionTypeFlag = __cursor.getInt(__cursor.getColumnIndex("SessionTypeFlag"));

                __buddyDM.lastSeenSecTimestamp = __cursor.getInt(__cursor.getColumnIndex("lastSeenSecTimestamp"));
                __buddyDM.hideLastSeenFlag = __cursor.getInt(__cursor.getColumnIndex("hideLastSeenFlag"));
                __buddyDM.blockedFlag = __cursor.getInt(__cursor.getColumnIndex("blockedFlag"));

                __serverDMList.add(__buddyDM);
            } while (__cursor.moveToNext());
        }
        
        } catch(StaleDataException __ex) {
            sqlDBase.selectFinish();
            // Retries with the same field and value after finishing the stale select.
            __serverDMList = readField(_fkFieldName, _fkFieldVal);
            return __serverDMList;
        }

        sqlDBase.selectFinish();
        return __serverDMList;
    }

    /**
     * Numbers go in unquoted, anything else through sqlEscapeString, e.g. 7 gives 7 and it's gives
     * 'it''s'; a null value becomes the quoted text 'null', so it never produces an IS NULL test.
     */
    private static String toSqlLiteral(Object _val) {
        if (_val instanceof Number) {
            return String.valueOf(_val);
        }
        return DatabaseUtils.sqlEscapeString(String.valueOf(_val));
    }
}
