/*
 * Maps ChatThreadDMBuddyDM rows, each linking a ChatThreadDM ID to a BuddyDM ID along with a
 * server ID, to and from ChatThreadDMBuddyDM models through the shared SQLDBase. Writes build
 * ContentValues from the model's three data fields and leave ID to the table's autoincrement.
 * Reads build an "ID = n" or "column = n" filter and copy columns from the cursor, which SQLDBase
 * has already moved to its first row. Every select needs exactly one selectFinish, because that
 * call closes the oldest cursor in SQLDBase's shared queue rather than a named one. A
 * StaleDataException makes a read finish its cursor and query again.
 */
package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;

import com.welvador.mycloud.persist.dao.ChatThreadDMBuddyDMDAO;
import com.welvador.mycloud.persist.models.ChatThreadDMBuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;

import java.util.ArrayList;
import java.util.List;

public class ChatThreadDMBuddyDMDAOImpl extends CommonDAOImpl implements ChatThreadDMBuddyDMDAO {

    public ChatThreadDMBuddyDMDAOImpl(SQLDBase sqlDBase) {
        super(sqlDBase);
    }

    /**
     * Puts the new row's ID into model.id and always returns 0; SQLiteDatabase.insert returns -1
     * on failure, so a failed insert shows only as model.id == -1.
     */
    public int create(ClientDM model) {
        ChatThreadDMBuddyDM chatThreadDMBuddyDM = (ChatThreadDMBuddyDM)model;     //cast model into ChatThreadDMBuddyDM
        ContentValues values = new ContentValues();    //instantiate new ContentValue
        values.put("ServerID",
                chatThreadDMBuddyDM.serverId);
        values.put("ChatThreadDMID",
                chatThreadDMBuddyDM.ChatThreadDMID);
        values.put("BuddyDMID",
                chatThreadDMBuddyDM.BuddyDMID);

        //Add record, get record's ID returned
        int chatThreadDMBuddyDMID = sqlDBase.runInsertQuery("ChatThreadDMBuddyDM", values);
        model.id = chatThreadDMBuddyDMID;
        return 0;
    }

    /**
     * Fills the given model in place from the row whose ID equals model.id and returns 0; for
     * model.id 5 the filter is "ID = 5".
     */
    public int read(ClientDM model) {
        String selectFilter;
        selectFilter = "ID = " + String.valueOf(model.id);
        Cursor chatThreadDMBuddyDMCursor = sqlDBase.runSelectQuery(
                "ChatThreadDMBuddyDM", selectFilter);
        try {
            ChatThreadDMBuddyDM chatThreadDMBuddyDM = (ChatThreadDMBuddyDM)model;
            // No moveToFirst is needed because runSelectQuery already did it; with no match the
            // cursor is after last and getInt throws.
            chatThreadDMBuddyDM.id = chatThreadDMBuddyDMCursor.getInt(
                    chatThreadDMBuddyDMCursor.getColumnIndex("ID"));
            chatThreadDMBuddyDM.serverId = chatThreadDMBuddyDMCursor.getInt(
                    chatThreadDMBuddyDMCursor.getColumnIndex("ServerID"));
            chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDMBuddyDMCursor.getInt(
                    chatThreadDMBuddyDMCursor.getColumnIndex("ChatThreadDMID"));
            chatThreadDMBuddyDM.BuddyDMID = chatThreadDMBuddyDMCursor.getInt(
                    chatThreadDMBuddyDMCursor.getColumnIndex("BuddyDMID"));
        } catch (StaleDataException sde) {
            //data has refreshed and cursor loss, re-obtain cursor
            sqlDBase.selectFinish();
            // The recursive call runs a new select and has no retry limit.
            return read(model);
        } catch (RuntimeException re) {
            // e.g. no row has this id: finish this select too, keeping the queue in step
            sqlDBase.selectFinish();
            throw re;
        }
        sqlDBase.selectFinish();

        return 0;
    }

    /**
     * Overwrites all three data columns of the row whose ID equals model.id; the affected-row
     * count is ignored, so an unknown ID changes nothing and still returns 0.
     */
    public int update(ClientDM model) {
        ChatThreadDMBuddyDM chatThreadDMBuddyDM = (ChatThreadDMBuddyDM) model;
        ContentValues values = new ContentValues();
        values.put("ServerID",
                chatThreadDMBuddyDM.serverId);
        values.put("ChatThreadDMID",
                chatThreadDMBuddyDM.ChatThreadDMID);
        values.put("BuddyDMID",
                chatThreadDMBuddyDM.BuddyDMID);
        String selectFilter = "ID = " + String.valueOf(model.id);
        sqlDBase.runUpdateQuery("ChatThreadDMBuddyDM", values, selectFilter);
        return 0;
    }

    /**
     * Returns 0 whether or not a row matched.
     */
    public int delete(int id) {
        String selectFilter;
        selectFilter = "ID = " + String.valueOf(id);
        sqlDBase.runDeleteQuery("ChatThreadDMBuddyDM", selectFilter);
        return 0;
    }

    /**
     * Returns one new model per row, or an empty list for an empty table.
     */
    public List<ClientDM> readAll() {
        //holds all ChatThreadDMBuddyDM records
        List<ClientDM> chatThreadDMList = new ArrayList<ClientDM>();

        Cursor chatThreadDMCursor = sqlDBase.runSelectQuery("ChatThreadDMBuddyDM", null);
        try {
            // The cursor already sits on the first row, so isAfterLast is true only when nothing
            // matched; the do-while reads the current row before moveToNext advances.
            if (chatThreadDMCursor.isAfterLast() == false) {
                do {
                    ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
                    chatThreadDMBuddyDM.id = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ID"));
                    chatThreadDMBuddyDM.serverId = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ServerID"));
                    chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ChatThreadDMID"));
                    chatThreadDMBuddyDM.BuddyDMID = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("BuddyDMID"));
                    //add record to list
                    chatThreadDMList.add(chatThreadDMBuddyDM);
                } while (chatThreadDMCursor.moveToNext());
            }
        } catch (StaleDataException sde) {
            //data has refreshed and cursor loss, re-obtain cursor
            sqlDBase.selectFinish();
            // The retry builds its own list, so rows read before the stale cursor are dropped, not
            // duplicated.
            return readAll();
        }
        sqlDBase.selectFinish();

        return chatThreadDMList;
    }

    public List<ClientDM> readFK(String fkFieldName, int fkFieldId) {
        //holds matching ChatThreadDMBuddyDM records
        List<ClientDM> chatThreadDMList = new ArrayList<ClientDM>();

        String selectFilter;
        // The column name goes into the SQL text as given, so it must name a column of this table;
        // readFK("BuddyDMID", 7) filters on "BuddyDMID = 7".
        selectFilter = fkFieldName + " = " + String.valueOf(fkFieldId);
        Cursor chatThreadDMCursor = sqlDBase.runSelectQuery("ChatThreadDMBuddyDM", selectFilter);
        try {
            if (chatThreadDMCursor.isAfterLast() == false) {
                do {
                    ChatThreadDMBuddyDM chatThreadDMBuddyDM = new ChatThreadDMBuddyDM();
                    chatThreadDMBuddyDM.id = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ID"));
                    chatThreadDMBuddyDM.serverId = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ServerID"));
                    chatThreadDMBuddyDM.ChatThreadDMID = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ChatThreadDMID"));
                    chatThreadDMBuddyDM.BuddyDMID = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("BuddyDMID"));
                    //add record to list
                    chatThreadDMList.add(chatThreadDMBuddyDM);
                } while (chatThreadDMCursor.moveToNext());
            }
        } catch (StaleDataException sde) {
            //data has refreshed and cursor loss, re-obtain cursor
            sqlDBase.selectFinish();
            return readFK(fkFieldName, fkFieldId);
        }
        sqlDBase.selectFinish();

        return chatThreadDMList;
    }

    public List<ClientDM> readField (String fkFieldName, Object fkFieldVal) {
        // Every call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
