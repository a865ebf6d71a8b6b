package com.welvador.mycloud.persist.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Wraps the one SQLiteDatabase connection the DAOs use and queues their open select cursors until
 * they are finished.
 */
public class SQLDBase {

    private final String DB_NAME = "mycloud";

    private SQLiteDatabase sqliteDatabase = null;

    /**
     * runSelectQuery adds cursors and selectFinish closes them in first-in, first-out order.
     */
    private BlockingQueue<Cursor> selectStatementQueue = new LinkedBlockingQueue<Cursor>();

    private OpenHelper openHelper = null;

    private int dbOpenRetCode = 0;


    private SQLDBase() {
        //do nothing; use method newInstance to instantiate
    }

    /**
     * Creates a SQLDBase and opens the default database
     * @param wantWriteable if the db is newly created, open it for writing
     * @return the SQLDBase object
     */
    public static synchronized SQLDBase newInstance(boolean wantWriteable){
        // Each call builds a fresh instance and helper; synchronized keeps two callers from
        // opening the database at the same time.
        SQLDBase sqlDBase = new SQLDBase();
        sqlDBase.openDefault(wantWriteable);

        return sqlDBase;
    }

    /**
     *
     * @return db open status: 0 if an existing db holds a UserDM record, otherwise 1
     */
    public int getDBOpenRetCode(){
        return dbOpenRetCode;
    }

    private int openDefault(boolean wantWriteable) {
        return open(DB_NAME, wantWriteable);
    }


    /**
     * Open DB.
     * @param name database name (not used; the helper always opens the default db)
     * @param wantWriteable if the db is newly created, open it for writing
     * @return 1 if the db is newly created or has no UserDM record, otherwise 0
     */
    private int open(String name, boolean wantWriteable){
        openHelper = new OpenHelper();
        // This first getWritableDatabase runs onCreate or onUpgrade as needed, and onCreate sets
        // isNew before it is checked below.
        SQLiteDatabase cdb = openHelper.getWritableDatabase();
        cdb.close();
        // Polls every 2 seconds until the check connection reports closed.
        while (cdb.isOpen()){
            //wait 2 seconds for the check connection to close
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                AppGeneral.handleException(getClass().getName(), 59, ie);
            }
        }

        if (!openHelper.isNew) {
            // The db is already at DATABASE_VERSION, so reopening runs neither onCreate nor
            // onUpgrade.
            sqliteDatabase = openHelper.getWritableDatabase();
            //do a simple query to determine whether UserDM holds a record

            Cursor c = sqliteDatabase.query("UserDM", null, null, null, null, null, null);
            // Any row in UserDM counts; an empty table gives 1, the same as a new db.
            if (!c.moveToFirst()){
                //no UserDM record
                c.close();
                // dbOpenRetCode mirrors the return value because newInstance discards what open
                // returns.
                dbOpenRetCode = 1;
                return 1;
            } else {
                //close cursor
                c.close();
                dbOpenRetCode = 0;
                return 0;
            }
        } else {
            // With wantWriteable false no connection is kept, so sqliteDatabase stays null and
            // close() returns 1.
            if (wantWriteable) {
                sqliteDatabase = openHelper.getWritableDatabase();
            }

            dbOpenRetCode = 1;
            return 1;
        }
    }

    //**************DAO DBase methods*****************//
    public Cursor runSelectQuery(String tableName, String selectFilter){
        // A null filter selects every row.
        Cursor cursor = sqliteDatabase.query(tableName, null, selectFilter, null, null, null, null);
        // Callers read the first row without moving the cursor; an empty result leaves it after
        // last.
        cursor.moveToFirst();
        //add cursor into queue for DAO Impl to close it after processing data
        selectStatementQueue.add(cursor);

        return cursor;
    }

    public int selectFinish() {
        //read cursor from queue and close it
        Cursor c = selectStatementQueue.remove();
        c.close();
         return 0;
    }

    public int runInsertQuery(String tableName, ContentValues values){

        // insert returns the new row id as a long, or -1 on failure; the cast keeps only the low
        // 32 bits.
        int recId = (int) sqliteDatabase.insert(tableName, null, values);

        //return newly added record id to caller
        return recId;
    }

    public int runUpdateQuery(String tableName, ContentValues values, String selectFilter){
        // The number of rows changed is not passed on; 0 is returned even if no row matched.
        sqliteDatabase.update(tableName, values, selectFilter, null);

        return 0;
    }

    public int runDeleteQuery(String tableName, String selectFilter){
        sqliteDatabase.delete(tableName, selectFilter, null);

        return 0;
    }

    public int close(){
        // 1 means no connection was kept by open.
        if (sqliteDatabase == null){
           return 1;
        } else {
            sqliteDatabase.close();
            return 0;
        }
    }



    //inner class OpenHelper, to be instantiated in open method, if DB file does not exist, auto call onCreate
    private class OpenHelper extends SQLiteOpenHelper {
        /**
         * Raising this runs onUpgrade on existing installs; each new version needs a case after 12
         * in onUpgrade and the same column added to onCreate.
         */
        private static final int DATABASE_VERSION = 13;
        private boolean isNew = false;
        private boolean isUpgrade = false;

        public OpenHelper(){
            //instantiate a new OpenHelper.
            //Note: getAppContext() method is a public static work-around method
            //      defined in custom application class MyZoneApplication
            super(MyZoneApplication.getAppContext(), DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate builds the full version 13 schema, so a fresh install never passes through
            // onUpgrade.
            db.execSQL("CREATE TABLE UserDM (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ServerID INTEGER NOT NULL," +
                    "StatusMsg TEXT NOT NULL," +
                    "Nickname TEXT NOT NULL," +
                    "PhoneNumber TEXT NOT NULL," +
                    "FBToken TEXT NOT NULL, " +
                    "FBxid TEXT NOT NULL," +
                    "pushRegistrationID TEXT NOT NULL," +
                    "pushRegistrationAppVersion INTEGER NOT NULL," +
                    "IsBuddyMatchComplete INTEGER NOT NULL," +
                    "BuddyMatchRecordCount INTEGER NOT NULL," +
                    "ShowBuddies INTEGER NOT NULL," +
                    "ShowFBFriends INTEGER NOT NULL," +
                    "storeUserId INTEGER NOT NULL," +
                    "VibrateAlert INTEGER NOT NULL," +
                    "SoundAlert INTEGER NOT NULL," +
                    "ActivateSMS INTEGER NOT NULL," +
                    "hideLastSeenFlag INTEGER NOT NULL" +
                    ");");

            db.execSQL("CREATE TABLE BuddyDM (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ServerID INTEGER NOT NULL," +
                    "PhoneNumber TEXT NOT NULL," +
                    "Name TEXT NOT NULL," +
                    "StatusMsg TEXT NOT NULL," +
                    "SessionTypeFlag INTEGER NOT NULL," +
                    "lastSeenSecTimestamp INTEGER NOT NULL," +
                    "blockedFlag INTEGER NOT NULL," +
                    "hideLastSeenFlag INTEGER NOT NULL" +
                    ");");

            db.execSQL("CREATE TABLE ChatThreadDM (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ServerID INTEGER NOT NULL," +
                    "SessionTypeFlag INTEGER NOT NULL," +
                    "groupName TEXT NOT NULL" +
                    ");");

            //CREATE BUDDY CHAT THREAD JOIN TABLE
            db.execSQL("CREATE TABLE ChatThreadDMBuddyDM (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ServerID INTEGER NOT NULL," +
                    "ChatThreadDMID INTEGER NOT NULL," +
                    "BuddyDMID INTEGER NOT NULL" +
                    ");");

            db.execSQL("CREATE TABLE ChatMsgDM (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ServerID INTEGER NOT NULL," +
                    "ChatThreadDMID INTEGER NOT NULL," +
                    "MsgFlag INTEGER NOT NULL," +
                    "BuddyDMID INTEGER NOT NULL," +
                    "CreatedDateTimeStamp INTEGER NOT NULL," +
                    "ChatMsg TEXT NOT NULL, " +
                    "DeliveryFlag INTEGER NOT NULL," +
                    "transmissionFlag INTEGER NOT NULL," +
                    "isRead INTEGER NOT NULL," +
                    "isCurrent INTEGER NOT NULL" +
                    ");");

            //mark the db as newly created for open method
            isNew = true;

        }

        /**
         * Cases have no break, so an install at version N runs every step from N up to 13 in
         * order; an install at version 1 runs them all.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //each case falls through to apply all later upgrade steps
            switch (oldVersion) {
                case 1 :
                    //upgrade logic from version 1 to version 2
                    String statement_11 = "ALTER TABLE UserDM ADD COLUMN " +
                            "VibrateAlert INTEGER DEFAULT 1;";
                    // Each added column carries a DEFAULT so existing rows get a value; onCreate
                    // declares NOT NULL with no default, so new inserts must supply every column.
                    db.execSQL(statement_11);

                    String statement_22 = "ALTER TABLE UserDM ADD COLUMN " +
                            "SoundAlert INTEGER DEFAULT 1;";
                    db.execSQL(statement_22);
                    oldVersion = 2;

                case 2 :
                    //upgrade logic from version 2 to version 3
                    String statement_1 = "ALTER TABLE UserDM ADD COLUMN " +
                            "StatusMsg TEXT DEFAULT '';";
                    db.execSQL(statement_1);
                    oldVersion = 3;

                case 3 :
                    //upgrade logic from version 3 to version 4
                    String statement_2 = "ALTER TABLE BuddyDM ADD COLUMN " +
                            "StatusMsg TEXT DEFAULT '';";
                    db.execSQL(statement_2);
                    oldVersion = 4;

                case 4 :
                    //upgrade logic from version 4 to version 5
                    String statement_3 = "ALTER TABLE UserDM ADD COLUMN " +
                            "ActivateSMS INTEGER DEFAULT 1;";
                    db.execSQL(statement_3);
                    oldVersion = 5;

                case 5 :
                    //upgrade logic from version 5 to version 6
                    String statement_6 = "ALTER TABLE UserDM ADD COLUMN " +
                            "Nickname TEXT DEFAULT '';";
                    db.execSQL(statement_6);

                    //also add a new field under table ChatThreadDM
                    String statement_61 = "ALTER TABLE ChatThreadDM ADD COLUMN " +
                            "groupName TEXT DEFAULT '';";
                    // ChatThreadDMDAOImpl reads groupName, and rows from before this step hold ''.
                    db.execSQL(statement_61);
                    oldVersion = 6;

                case 6 :
                    //upgrade logic from version 6 to version 7 -- add transmissionFlag field to ChatMsgDM
                    String statement_7 = "ALTER TABLE ChatMsgDM ADD COLUMN " +
                            "transmissionFlag INTEGER DEFAULT 0;";
                    db.execSQL(statement_7);
                    oldVersion = 7;

                case 7 :
                    //upgrade logic from version 7 to version 8 -- add lastSeenSecTimestamp field to BuddyDM
                    String statement_8 = "ALTER TABLE BuddyDM ADD COLUMN " +
                            "lastSeenSecTimestamp INTEGER DEFAULT 0;";
                    db.execSQL(statement_8);
                    oldVersion = 8;

                case 8 :
                    //upgrade logic from version 8 to version 9 -- add fields isRead, isCurrent to ChatMsgDM
                    String statement_9 = "ALTER TABLE ChatMsgDM ADD COLUMN " +
                            "isRead INTEGER DEFAULT 1;";
                    // Existing messages come out as read and not current.
                    db.execSQL(statement_9);

                    String statement_91 = "ALTER TABLE ChatMsgDM ADD COLUMN " +
                            "isCurrent INTEGER DEFAULT 0;";
                    db.execSQL(statement_91);

                    oldVersion = 9;

                case 9 :
                    //upgrade logic from version 9 to version 10
                    //add pushRegistrationID, pushRegistrationAppVersion to UserDM
                    String statement_101 = "ALTER TABLE UserDM ADD COLUMN " +
                            "pushRegistrationID TEXT DEFAULT '';";
                    db.execSQL(statement_101);

                    String statement_102 = "ALTER TABLE UserDM ADD COLUMN " +
                            "pushRegistrationAppVersion INTEGER DEFAULT 0;";
                    db.execSQL(statement_102);

                    oldVersion = 10;

                case 10 :
                    //upgrade logic from version 10 to version 11
                    //add storeUserId column to UserDM
                    String statement_111 = "ALTER TABLE UserDM ADD COLUMN " +
                            "storeUserId INTEGER DEFAULT 0;";
                    db.execSQL(statement_111);
                    oldVersion = 11;

                case 11 :
                    //upgrade logic from version 11 to version 12
                    //add blockedFlag column to BuddyDM
                    String statement_121 = "ALTER TABLE BuddyDM ADD COLUMN " +
                            "blockedFlag INTEGER DEFAULT 0;";
                    db.execSQL(statement_121);
                    oldVersion = 12;

                case 12 :
                    //upgrade logic from version 12 to version 13
                    //add hideLastSeenFlag field to BuddyDM and UserDM
                    String statement_131 = "ALTER TABLE BuddyDM ADD COLUMN " +
                            "hideLastSeenFlag INTEGER DEFAULT 1;";
                    db.execSQL(statement_131);

                    String statement_132 = "ALTER TABLE UserDM ADD COLUMN " +
                            "hideLastSeenFlag INTEGER DEFAULT 1;";
                    db.execSQL(statement_132);
                    oldVersion = 13;

            }

            //set isUpgrade flag = true
            isUpgrade = true;
        }
    }
    //inner class OpenHelper end

}
