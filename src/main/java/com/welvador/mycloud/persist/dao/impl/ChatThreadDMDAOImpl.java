/*
 * Maps ChatThreadDM rows (server ID, session type flag and group name) to and from ChatThreadDM
 * models through the shared SQLDBase. create and update write the three data columns from the
 * model and leave ID to the table's autoincrement. read and readAll copy columns from the cursor
 * that SQLDBase has already moved to its first row. Each select is paired with one selectFinish,
 * which closes the oldest cursor in SQLDBase's queue, and a StaleDataException makes a read finish
 * that cursor and query again. Lookups by foreign key or by field value are not supported and
 * throw.
 */
package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;

import com.welvador.mycloud.persist.dao.ChatThreadDMDAO;
import com.welvador.mycloud.persist.models.ChatThreadDM;
import com.welvador.mycloud.persist.models.ClientDM;

import java.util.ArrayList;
import java.util.List;

public class ChatThreadDMDAOImpl extends CommonDAOImpl implements ChatThreadDMDAO {

    public ChatThreadDMDAOImpl(SQLDBase sqlDBase) {
        super(sqlDBase);
    }

    /**
     * groupName is NOT NULL in the schema, so a null name makes the insert fail and model.id
     * becomes -1; the method returns 0 either way.
     */
    public int create(ClientDM model) {
        ChatThreadDM chatThreadDM = (ChatThreadDM)model;     //cast model into ChatThreadDM
        ContentValues values = new ContentValues();        //instantiate new ContentValue
        values.put("ServerID",
                chatThreadDM.serverId);
        values.put("SessionTypeFlag",
                chatThreadDM.SessionTypeFlag);
        values.put("groupName",
                chatThreadDM.groupName);

        //Add record, get record's ID returned
        int chatThreadDMId = sqlDBase.runInsertQuery("ChatThreadDM", values);
        //return record id to caller through the model
        model.id = chatThreadDMId;
        return 0;
    }

    /**
     * Overwrites the model's fields from the row whose ID is model.id; an unknown ID leaves the
     * cursor after last, getInt throws, and the catch below finishes the select before rethrowing.
     */
    public int read(ClientDM model) {
        String selectFilter;
        selectFilter = "ID = " + String.valueOf(model.id);
        Cursor chatThreadDMCursor = sqlDBase.runSelectQuery("ChatThreadDM", selectFilter);
        try {
            ChatThreadDM chatThreadDM = (ChatThreadDM)model;     //cast model into ChatThreadDM
            chatThreadDM.id = chatThreadDMCursor.getInt(
                    chatThreadDMCursor.getColumnIndex("ID"));
            chatThreadDM.serverId = chatThreadDMCursor.getInt(
                    chatThreadDMCursor.getColumnIndex("ServerID"));
            chatThreadDM.SessionTypeFlag = chatThreadDMCursor.getInt(
                    chatThreadDMCursor.getColumnIndex("SessionTypeFlag"));
            chatThreadDM.groupName = chatThreadDMCursor.getString(
                    chatThreadDMCursor.getColumnIndex("groupName"));
        } catch (StaleDataException sde) {
            //data has refreshed and cursor loss, re-obtain cursor
            sqlDBase.selectFinish();
            // Retries with a fresh query and no limit on attempts.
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
     * Rewrites every data column, so a null groupName conflicts with the column's NOT NULL
     * constraint here too.
     */
    public int update(ClientDM model) {
        ChatThreadDM chatThreadDM = (ChatThreadDM)model;
        ContentValues values = new ContentValues();
        values.put("ServerID",
                chatThreadDM.serverId);
        values.put("SessionTypeFlag",
                chatThreadDM.SessionTypeFlag);
        values.put("groupName",
                chatThreadDM.groupName);
        String selectFilter = "ID = " + String.valueOf(model.id);
        sqlDBase.runUpdateQuery("ChatThreadDM", values, selectFilter);
        return 0;
    }

    /**
     * Returns 0 whether or not a row had this ID.
     */
    public int delete(int id) {
        String selectFilter;
        selectFilter = "ID = " + String.valueOf(id);
        sqlDBase.runDeleteQuery("ChatThreadDM", selectFilter);
        return 0;
    }

    public List<ClientDM> readAll() {
        //holds all ChatThreadDM records
        List<ClientDM> chatThreadDMList = new ArrayList<ClientDM>();

        Cursor chatThreadDMCursor = sqlDBase.runSelectQuery("ChatThreadDM", null);
        try {
            // For an empty table the cursor starts after last and the list comes back empty.
            if (chatThreadDMCursor.isAfterLast() == false) {
                do {
                    ChatThreadDM chatThreadDM = new ChatThreadDM();
                    chatThreadDM.id = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ID"));
                    chatThreadDM.serverId = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("ServerID"));
                    chatThreadDM.SessionTypeFlag = chatThreadDMCursor.getInt(
                            chatThreadDMCursor.getColumnIndex("SessionTypeFlag"));
                    chatThreadDM.groupName = chatThreadDMCursor.getString(
                            chatThreadDMCursor.getColumnIndex("groupName"));
                    //add record to list
                    chatThreadDMList.add(chatThreadDM);
                } while (chatThreadDMCursor.moveToNext());
            }
        } catch (StaleDataException sde) {
            //data has refreshed and cursor loss, re-obtain cursor
            sqlDBase.selectFinish();
            // The recursive call starts a new list, so rows read before the failure are not kept.
            return readAll();
        }
        sqlDBase.selectFinish();

        return chatThreadDMList;
    }

    public List<ClientDM> readFK(String fkFieldName, int fkFieldId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<ClientDM> readField (String fkFieldName, Object fkFieldVal) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
