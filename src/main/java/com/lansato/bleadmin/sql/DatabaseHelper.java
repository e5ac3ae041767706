/*
 * Owns the SQLite database for one account at a time. getInstance keeps a single process-wide
 * helper and replaces it when a different database name is requested. onCreate builds four tables,
 * and onUpgrade drops and recreates them. The wrapper methods open a writable database lazily on
 * first use, cache it in db, and run each operation while holding the instance lock. The Auth,
 * Coll and Group helpers reach the database through getInstance and these wrappers.
 */
package com.lansato.bleadmin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Table names used by the helper classes; each table's columns are declared in onCreate.
     */
    public static final String TABLENAME_AUTH = "table_auth";
    public static final String TABLENAME_COLL = "table_coll";
    public static final String TABLENAME_UPLOADED = "table_uploaded";
    public static final String TABLENAME_GROUP = "table_group";
    /**
     * AUTOINCREMENT primary key that onCreate adds as the first column of each of the four tables.
     */
    public static final String KEY_AUTO_ID = "_id";

    // 访客信息表所需字段宏
    public static final String KEY_AUTH_SERI_NUM = "serialNumber";
    public static final String KEY_AUTH_NAME = "authName";
    public static final String KEY_AUTH_DOOR_ID = "doorId";
    public static final String KEY_AUTH_START_TIME = "startTime";
    public static final String KEY_AUTH_END_TIME = "endTime";
    public static final String KEY_AUTH_REMARK = "remark";
    public static final String KEY_AUTH_ADDR_TYPE = "addrType";
    public static final String KEY_AUTH_ADDR = "addr";
    public static final String KEY_AUTH_STATUS = "status";
    public static final String KEY_AUTH_OWNER_NAME = "ownerName";
    public static final String KEY_AUTH_OWNER_USER_NAME = "ownerUsername";
    public static final String KEY_AUTH_TIME = "time";

    // 收集门锁表所需字段宏
    public static final String KEY_COLL_MAC = "mac";
    /**
     * Same text as the auth table's doorId column; column names only need to be unique within
     * their own table.
     */
    public static final String KEY_COLL_DOOR_ID = "doorId";
    public static final String KEY_COLL_DOOR_KEY = "doorKey";
    public static final String KEY_COLL_BLE_KEY = "bluetoothKey";
    public static final String KEY_COLL_NOTE = "note";
    public static final String KEY_COLL_NAME = "name";
    public static final String KEY_COLL_ADDR_TYPE = "addrType";
    public static final String KEY_COLL_ADDR = "addr";
    public static final String KEY_COLL_SHA1 = "sha1";
    public static final String KEY_COLL_UP = "up";
    public static final String KEY_COLL_GS_MAC = "gsMac";
    public static final String KEY_COLL_SN = "sn";

    // 已上传门锁表所需字段宏
    public static final String KEY_UPLOADED_ID = "id";
    public static final String KEY_UPLOADED_DOOR_ID = "doorId";
    public static final String KEY_UPLOADED_DOOR_NAME = "doorName";
    public static final String KEY_UPLOADED_DOOR_ADDR = "addr";
    public static final String KEY_UPLOADED_DOOR_ADDR_TYPE = "addrtype";
    public static final String KEY_UPLOADED_DOOR_NOTE = "note";
    public static final String KEY_UPLOADED_DOOR_GS_MAC = "gsMac";
    public static final String KEY_UPLOADED_DOOR_SN = "sn";
    public static final String KEY_UPLOADED_DOOR_MAC = "mac";
    public static final String KEY_UPLOADED_DEVICE_ID = "deviceId";
    public static final String KEY_UPLOADED_BT_ABLE = "bt_able";
    public static final String KEY_UPLOADED_REMOTE_ABLE = "remote_able";
    public static final String KEY_UPLOADED_QRCODE_ABLE = "qrcode_able";
    public static final String KEY_UPLOADED_FACEAUTH_ABLE = "faceauth_able";
    public static final String KEY_UPLOADED_PWD_ABLE = "pwd_able";
    public static final String KEY_UPLOADED_DEVICETABLE_ID = "deviceTable_id";

    // 群组表所需字段宏
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_NAME = "groupName";
    public static final String KEY_GROUP_DOORIDS = "doorIds";
    public static final String KEY_GROUP_ADDR_TYPE = "addrtype";
    public static final String KEY_GROUP_TOTAL = "total";

    /**
     * Raising this makes onUpgrade drop all four tables and recreate them empty, so stored rows
     * are lost.
     */
    private static final int DatabaseVersion = 2;
    /**
     * The one shared helper; at most one account's database is held open through it.
     */
    private static DatabaseHelper instance;
    /**
     * Cached handle, set either by onCreate or by the first wrapper call through
     * getWritableDatabase.
     */
    private SQLiteDatabase db;

    private String databaseName;

    private DatabaseHelper(Context context,String databaseName) {
        super(context, databaseName, null, DatabaseVersion);
        this.databaseName = databaseName;
    }

    /**
     * A null name returns null. The same name returns the existing helper. A different name closes
     * the current helper and builds a new one: going from "a" to "b" closes a, and asking for "a"
     * again reopens it.
     */
    public static synchronized DatabaseHelper getInstance(Context context,String databaseName){
        if(databaseName == null){
            return null;
        }
        if(instance == null){
            instance = new DatabaseHelper(context,databaseName);
        } else {
            if(!instance.databaseName.equals(databaseName)) {
                instance.close();
                instance = new DatabaseHelper(context, databaseName);
            }
        }

        return instance;
    }



    @Override

    public void onCreate(SQLiteDatabase db) {
        // Keeping this handle lets the wrappers skip calling getWritableDatabase.
        this.db = db;
        Log.e("","创建数据表");
        // Apart from _id the columns declare no type, so SQLite keeps each value in the type it
        // was bound with, such as integers for times and text for names.
        String auth_table = "create table " + TABLENAME_AUTH +
                "("+KEY_AUTO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                KEY_AUTH_SERI_NUM+","+KEY_AUTH_NAME+","+KEY_AUTH_DOOR_ID+","+KEY_AUTH_START_TIME+","+KEY_AUTH_END_TIME+","+KEY_AUTH_REMARK+","+KEY_AUTH_ADDR_TYPE+","+KEY_AUTH_ADDR+","+KEY_AUTH_OWNER_NAME+","+KEY_AUTH_OWNER_USER_NAME+","+KEY_AUTH_TIME+","+
                KEY_AUTH_STATUS+
                ")";
        db.execSQL(auth_table);

        String coll_table = "create table " + TABLENAME_COLL +
                "("+KEY_AUTO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                KEY_COLL_MAC+","+KEY_COLL_DOOR_ID+","+KEY_COLL_DOOR_KEY+","+KEY_COLL_BLE_KEY+","+KEY_COLL_NOTE+","+KEY_COLL_NAME+","+KEY_COLL_ADDR_TYPE+","+KEY_COLL_ADDR+","+KEY_COLL_SHA1+","+KEY_COLL_UP+","+KEY_COLL_GS_MAC+","+KEY_COLL_SN+
                ")";
        db.execSQL(coll_table);

        String uploaded_door_table = "create table " + TABLENAME_UPLOADED +
                "("+KEY_AUTO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                KEY_UPLOADED_ID+","+KEY_UPLOADED_DOOR_ID+","+KEY_UPLOADED_DOOR_NAME+","+KEY_UPLOADED_DOOR_ADDR+","+KEY_UPLOADED_DOOR_ADDR_TYPE+","+KEY_UPLOADED_DOOR_NOTE+","+KEY_UPLOADED_DOOR_GS_MAC+","+KEY_UPLOADED_DOOR_SN + ","+KEY_UPLOADED_DEVICE_ID+","+KEY_UPLOADED_BT_ABLE+","+KEY_UPLOADED_REMOTE_ABLE+","+KEY_UPLOADED_QRCODE_ABLE+","+KEY_UPLOADED_FACEAUTH_ABLE+","+KEY_UPLOADED_PWD_ABLE+","+KEY_UPLOADED_DEVICETABLE_ID+
                ")";
        db.execSQL(uploaded_door_table);

        String group_table = "create table " + TABLENAME_GROUP +
                "("+KEY_AUTO_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                KEY_GROUP_ID+","+KEY_GROUP_NAME+","+KEY_GROUP_DOORIDS+","+KEY_GROUP_ADDR_TYPE+","+KEY_GROUP_TOTAL+
                ")";
        db.execSQL(group_table);
    }

    @Override

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables, including their data; nothing is migrated.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_AUTH);
            db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_COLL);
            db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_UPLOADED);
            db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_GROUP);
            // Recreating through onCreate also points the cached db at this handle.
            onCreate(db);
        }
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        // Locking on the helper serializes the lazy open together with the call, so two threads
        // cannot both open the database.
        synchronized (this) {
            if(db == null){
                // The first getWritableDatabase call creates or upgrades the file, which runs
                // onCreate or onUpgrade.
                db = this.getWritableDatabase();
            }
            // The cursor comes back open, and the caller must close it.
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }

    /**
     * Same as the query above, with a row limit clause added.
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit){
        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {

        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            return db.insert(table, nullColumnHack, values);
        }
    }

    /**
     * Returns the number of rows changed; 0 when the where clause matches nothing.
     */
    public int update(String table, ContentValues values,
                      String whereClause, String[] whereArgs) {
        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            return db.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            return db.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Runs arbitrary SQL; selectionArgs bind to the ? placeholders in order.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            return db.rawQuery(sql, selectionArgs);
        }
    }

    /**
     * Runs a statement that returns no rows.
     */
    public void execSQL(String sql){
        synchronized (this) {
            if(db == null){
                db = this.getWritableDatabase();
            }
            db.execSQL(sql);
        }
    }
}
