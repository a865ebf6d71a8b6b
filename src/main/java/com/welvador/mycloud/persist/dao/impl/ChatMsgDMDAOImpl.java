/*
 * Persists ChatMsgDM objects in the ChatMsgDM table via the inherited sqlDBase helper, following
 * the same pattern as the buddy DAO. Create and update copy all ten data columns into
 * ContentValues, reads rebuild models column by column from a cursor, and each select ends with
 * sqlDBase.selectFinish on normal return and on a stale-cursor retry. Messages carry
 * ChatThreadDMID and BuddyDMID columns, which readFK can filter on with a plain equality. Generic
 * field lookup through readField is not offered and throws.
 */
package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;

import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ClientDM;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgDMDAOImpl extends CommonDAOImpl implements ChatMsgDMDAO {

    public ChatMsgDMDAOImpl(SQLDBase _sqlDBase) {
        super(_sqlDBase);
    }

    /**
     * Inserts the message without an ID column and stores the row id from runInsertQuery in
     * model.id; the method itself returns 0. The cast means only ChatMsgDM instances are accepted.
     */
    public int create(ClientDM _model) {
        ChatMsgDM __chatMsgDM = (ChatMsgDM)_model;

        ContentValues __contentValues = new ContentValues();

        __contentValues.put("ServerID", __chatMsgDM.serverId);
        // The two link columns are plain ints copied as is; no check is made here that the
        // referenced thread or buddy row exists.
        __contentValues.put("ChatThreadDMID", __chatMsgDM.ChatThreadDMID);
        __contentValues.put("BuddyDMID", __chatMsgDM.BuddyDMID);
        // CreatedDateTimeStamp is written from the model and read back with getInt, so its value
        // must fit in a Java int to come back unchanged.
        __contentValues.put("CreatedDateTimeStamp", __chatMsgDM.CreatedDateTimeStamp);
        __contentValues.put("ChatMsg", __chatMsgDM.ChatMsg);
        __contentValues.put("MsgFlag", __chatMsgDM.MsgFlag);
        __contentValues.put("DeliveryFlag", __chatMsgDM.DeliveryFlag);
        __contentValues.put("transmissionFlag", __chatMsgDM.transmissionFlag);
        __contentValues.put("isRead", __chatMsgDM.isRead);
        __contentValues.put("isCurrent", __chatMsgDM.isCurrent);

        final int __recID = sqlDBase.runInsertQuery("ChatMsgDM", __contentValues);
        _model.id = __recID;
        return 0;
    }

    public int read(ClientDM _model) {

        // The selection is the bare int id, e.g. id 9 gives "ID = 9".
        String __selection = "ID = "+String.valueOf(_model.id);
        Cursor __cursor = sqlDBase.runSelectQuery("ChatMsgDM", __selection);
        try {

        // Fields are copied from the cursor's current row into the caller's object, with no
        // moveToFirst here, so the row used is the one runSelectQuery positioned on.
        ChatMsgDM __chatMsgDM = (ChatMsgDM)_model;

        __chatMsgDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
        __chatMsgDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
        __chatMsgDM.ChatThreadDMID = __cursor.getInt(__cursor.getColumnIndex("ChatThreadDMID"));
        __chatMsgDM.BuddyDMID = __cursor.getInt(__cursor.getColumnIndex("BuddyDMID"));
        __chatMsgDM.CreatedDateTimeStamp = __cursor.getInt(__cursor.getColumnIndex("CreatedDateTimeStamp"));
        __chatMsgDM.ChatMsg = __cursor.getString(__cursor.getColumnIndex("ChatMsg"));
        __chatMsgDM.MsgFlag = __cursor.getInt(__cursor.getColumnIndex("MsgFlag"));
        __chatMsgDM.DeliveryFlag = __cursor.getInt(__cursor.getColumnIndex("DeliveryFlag"));
        __chatMsgDM.transmissionFlag = __cursor.getInt(__cursor.getColumnIndex("transmissionFlag"));
        __chatMsgDM.isRead = __cursor.getInt(__cursor.getColumnIndex("isRead"));
        __chatMsgDM.isCurrent = __cursor.getInt(__cursor.getColumnIndex("isCurrent"));

        } catch(StaleDataException __ex) {
            sqlDBase.selectFinish();
            // stale cursor: run the query again
            return read(_model);
        } catch(RuntimeException __ex) {
            // e.g. no row has this id: finish this select too, keeping the queue in step
            sqlDBase.selectFinish();
            throw __ex;
        }
        
        // Reached only after every column was copied; the select is finished and 0 returned.
        sqlDBase.selectFinish();

        return 0;
    }

    /**
     * Rewrites every data column of the row whose ID equals model.id, taking values from the model
     * even if unchanged, and returns 0 whatever runUpdateQuery reports.
     */
    public int update(ClientDM _model) {
        ChatMsgDM __chatMsgDM = (ChatMsgDM)_model;
        ContentValues __contentValues = new ContentValues();

        __contentValues.put("ServerID", __chatMsgDM.serverId);
        __contentValues.put("ChatThreadDMID", __chatMsgDM.ChatThreadDMID);
        __contentValues.put("BuddyDMID", __chatMsgDM.BuddyDMID);
        __contentValues.put("CreatedDateTimeStamp", __chatMsgDM.CreatedDateTimeStamp);
        __contentValues.put("ChatMsg", __chatMsgDM.ChatMsg);
        __contentValues.put("MsgFlag", __chatMsgDM.MsgFlag);
        __contentValues.put("DeliveryFlag", __chatMsgDM.DeliveryFlag);
        __contentValues.put("transmissionFlag", __chatMsgDM.transmissionFlag);
        __contentValues.put("isRead", __chatMsgDM.isRead);
        __contentValues.put("isCurrent", __chatMsgDM.isCurrent);

        String __selection = "ID = " + String.valueOf(_model.id);
        sqlDBase.runUpdateQuery("ChatMsgDM", __contentValues, __selection);
        
        return 0;
    }

    /**
     * Removes the row by local ID only, not by thread or buddy, and returns 0.
     */
    public int delete(int _id) {
        String __selection =  "ID = " + String.valueOf(_id);
        sqlDBase.runDeleteQuery("ChatMsgDM", __selection);
        return 0;
    }

    public List<ClientDM> readAll() {
        List<ClientDM> __serverDMList = new ArrayList<ClientDM>();

        Cursor __cursor = sqlDBase.runSelectQuery("ChatMsgDM", null);
        
        try {
        // An empty table leaves isAfterLast true and yields an empty list; otherwise the first row
        // is read before the first moveToNext, and the loop stops when moveToNext returns false
        // after the last row.
        if (!__cursor.isAfterLast()) {
            do {
                ChatMsgDM __chatMsgDM = new ChatMsgDM();                

                __chatMsgDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
                __chatMsgDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
                __chatMsgDM.ChatThreadDMID = __cursor.getInt(__cursor.getColumnIndex("ChatThreadDMID"));
                __chatMsgDM.BuddyDMID = __cursor.getInt(__cursor.getColumnIndex("BuddyDMID"));
                __chatMsgDM.CreatedDateTimeStamp = __cursor.getInt(__cursor.getColumnIndex("CreatedDateTimeStamp"));
                __chatMsgDM.ChatMsg = __cursor.getString(__cursor.getColumnIndex("ChatMsg"));
                __chatMsgDM.MsgFlag = __cursor.getInt(__cursor.getColumnIndex("MsgFlag"));
                __chatMsgDM.DeliveryFlag = __cursor.getInt(__cursor.getColumnIndex("DeliveryFlag"));
                __chatMsgDM.transmissionFlag = __cursor.getInt(__cursor.getColumnIndex("transmissionFlag"));
                __chatMsgDM.isRead = __cursor.getInt(__cursor.getColumnIndex("isRead"));
                __chatMsgDM.isCurrent = __cursor.getInt(__cursor.getColumnIndex("isCurrent"));

                __serverDMList.add(__chatMsgDM);
            } while (__cursor.moveToNext());
        }
        
        } catch(StaleDataException __ex) {
            // On a stale cursor the partial list is dropped, the select finished, and readAll
            // rerun from scratch.
            sqlDBase.selectFinish();
            __serverDMList = readAll();
            return __serverDMList;
        }
        
        sqlDBase.selectFinish();
        return __serverDMList;

    }

    @Override
    public List<ClientDM> readFK(String _fkFieldName, int _fkFieldID) {

        List<ClientDM> __serverDMList = new ArrayList<ClientDM>();

        // The field name is pasted in unquoted and the id as a bare number, e.g.
        // ("ChatThreadDMID", 3) gives "ChatThreadDMID = 3".
        String __selection = _fkFieldName+" = "+String.valueOf(_fkFieldID);
        Cursor __cursor = sqlDBase.runSelectQuery("ChatMsgDM", __selection);
        try {
        if (!__cursor.isAfterLast()) {
            do {
                ChatMsgDM __chatMsgDM = new ChatMsgDM();

                __chatMsgDM.id = __cursor.getInt(__cursor.getColumnIndex("ID"));
                __chatMsgDM.serverId = __cursor.getInt(__cursor.getColumnIndex("ServerID"));
                __chatMsgDM.ChatThreadDMID = __cursor.getInt(__cursor.getColumnIndex("ChatThreadDMID"));
                __chatMsgDM.BuddyDMID = __cursor.getInt(__cursor.getColumnIndex("BuddyDMID"));
                __chatMsgDM.CreatedDateTimeStamp = __cursor.getInt(__cursor.getColumnIndex("CreatedDateTimeStamp"));
                __chatMsgDM.ChatMsg = __cursor.getString(__cursor.getColumnIndex("ChatMsg"));
                __chatMsgDM.MsgFlag = __cursor.getInt(__cursor.getColumnIndex("MsgFlag"));
                __chatMsgDM.DeliveryFlag = __cursor.getInt(__cursor.getColumnIndex("DeliveryFlag"));
                __chatMsgDM.transmissionFlag = __cursor.getInt(__cursor.getColumnIndex("transmissionFlag"));
                __chatMsgDM.isRead = __cursor.getInt(__cursor.getColumnIndex("isRead"));
                __chatMsgDM.isCurrent = __cursor.getInt(__cursor.getColumnIndex("isCurrent"));

                __serverDMList.add(__chatMsgDM);
            } while (__cursor.moveToNext());
        }
        
        } catch(StaleDataException __ex) {
            // Finishes the stale select before recursing so the retry starts over with the same
            // field and id.
            sqlDBase.selectFinish();
            __serverDMList = readFK(_fkFieldName, _fkFieldID);
            return __serverDMList;
        }
        
        sqlDBase.selectFinish();
        return __serverDMList;
    }

    @Override
    public List<ClientDM> readField(String field, Object val) {
        // Lookups must go through readFK instead; any readField call on this DAO throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
