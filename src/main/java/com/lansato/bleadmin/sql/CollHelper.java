/*
 * Keeps collected door-lock records in the coll table of the per-account database, each row with
 * an up flag tracking upload state. insert writes a lock with a caller-chosen flag, and
 * queryCollMaps returns the locks whose flag equals a given value. updateUpTypes sets matching
 * rows to UP, and deleteDoor removes rows. Both of those pick the column to match by the
 * identifier's length, so one string parameter can address doorId, gsMac or sn.
 */
package com.lansato.bleadmin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bleadmin.sql.map.CollMap;

import java.util.ArrayList;

/**
 * 收集门锁表
 */
public class CollHelper {

    /**
     * The two values stored in the up column; updateUpTypes writes UP, and queryCollMaps compares
     * against whichever value is passed.
     */
    public static final int UP = 0;
    public static final int NOT_UP = 1;


    public static void insert(Context context,String accountID,CollMap collMap,int upType){
        if(collMap == null){
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        ContentValues values = new ContentValues();
        String mac = collMap.getMac();
        // Null string fields are stored as empty strings, so reads return "" rather than null.
        values.put(DatabaseHelper.KEY_COLL_MAC,mac == null ? "" : mac);
        String doorID = collMap.getDoorId();
        // The door id is upper-cased on the way in, so "a1b2" is stored as "A1B2".
        values.put(DatabaseHelper.KEY_COLL_DOOR_ID,doorID == null ? "" : doorID.toUpperCase());
        String doorKey = collMap.getDoorkey();
        values.put(DatabaseHelper.KEY_COLL_DOOR_KEY,doorKey == null ? "" : doorKey);
        String bleKey = collMap.getBluetoothKey();
        values.put(DatabaseHelper.KEY_COLL_BLE_KEY,bleKey == null ? "" : bleKey);
        String note = collMap.getNote();
        values.put(DatabaseHelper.KEY_COLL_NOTE,note == null ? "" : note);
        String name = collMap.getName();
        values.put(DatabaseHelper.KEY_COLL_NAME,name == null ? "" : name);
        values.put(DatabaseHelper.KEY_COLL_ADDR_TYPE,collMap.getAddrType());
        String addr = collMap.getAddr();
        values.put(DatabaseHelper.KEY_COLL_ADDR,addr == null ? "" : addr);
        String sha1 = collMap.getSha1();
        values.put(DatabaseHelper.KEY_COLL_SHA1,sha1 == null ? "" : sha1);
        // upType is stored as given without checking that it is UP or NOT_UP.
        values.put(DatabaseHelper.KEY_COLL_UP,upType);
        String gs_mac = collMap.getGs_mac();
        // gsMac and sn are stored as given, so unlike the fields above they can stay null.
        values.put(DatabaseHelper.KEY_COLL_GS_MAC,gs_mac);
        String sn = collMap.getSn();
        values.put(DatabaseHelper.KEY_COLL_SN,sn);
        helper.insert(DatabaseHelper.TABLENAME_COLL, null, values);
        values.clear();
    }

    /**
     * 查询满足上传标志的收集门锁对象列表
     *
     * @param context
     * @param accountID
     * @param upType 0是已经上传过，1是还未上传
     * @return
     */
    public static ArrayList<CollMap> queryCollMaps(Context context,String accountID,int upType){
        ArrayList<CollMap> maps = new ArrayList<>();
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        // All rows are read in cursor order and the up filter runs in Java, so rows with the other
        // flag are still scanned.
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_COLL, null, null, null, null, null, null);
        if(cursor.moveToFirst()){
            do{
                int up = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_UP));
                // Exact int match; a row stored with any value other than upType is left out.
                if(up == upType){
                    CollMap map = new CollMap();
                    String mac = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_MAC));
                    String doorID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_DOOR_ID));
                    String doorKey = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_DOOR_KEY));
                    String bleKey = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_BLE_KEY));
                    String note = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_NOTE));
                    String name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_NAME));
                    int addrType = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_ADDR_TYPE));
                    String addr = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_ADDR));
                    String sha1 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_SHA1));
                    String gs_mac = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_GS_MAC));
                    String sn = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_COLL_SN));
                    map.setMac(mac);
                    map.setDoorId(doorID);
                    map.setDoorkey(doorKey);
                    map.setBluetoothKey(bleKey);
                    map.setNote(note);
                    map.setName(name);
                    map.setAddrType(addrType);
                    map.setAddr(addr);
                    map.setSha1(sha1);
                    map.setGs_mac(gs_mac);
                    map.setSn(sn);
                    maps.add(map);
                }
            }while(cursor.moveToNext());
        }

        cursor.close();

        return maps;
    }

    /**
     * 将上传更新标志位为已经更新状态
     *
     * @param context
     * @param accountID
     * @param doorId
     */
    public static void updateUpTypes(Context context,String accountID,String doorId){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_COLL_UP, UP);
        // The column is chosen by length: 16 characters means doorId, 12 means gsMac, and anything
        // else means sn. For example, the 12-character "0123456789AB" updates rows whose gsMac
        // equals it.
        int len = doorId.length();
        String condition = null;
        if(len == 16){
            condition = DatabaseHelper.KEY_COLL_DOOR_ID;
        } else if(len == 12){
            condition = DatabaseHelper.KEY_COLL_GS_MAC;
        } else{
            condition = DatabaseHelper.KEY_COLL_SN;
        }
        // The match is exact and case-sensitive. Because insert upper-cases door ids, a lower-case
        // 16-character id matches no row.
        String whereClause = condition + "= ?";
        String[] whereArgs = {doorId};

        // Every matching row is set to UP; if none match, nothing changes.
        helper.update(DatabaseHelper.TABLENAME_COLL, values, whereClause, whereArgs);
    }

    public static void deleteDoor(Context context,String accountID,String id){
        // Uses the same length rule as updateUpTypes: 16 characters selects doorId, 12 selects
        // gsMac, and any other length selects sn.
        int len = id.length();
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        if(len == 16){
            helper.delete(DatabaseHelper.TABLENAME_COLL,DatabaseHelper.KEY_COLL_DOOR_ID+"=?",new String[]{id});
        } else if(len == 12){
            helper.delete(DatabaseHelper.TABLENAME_COLL,DatabaseHelper.KEY_COLL_GS_MAC+"=?",new String[]{id});
        } else{
            helper.delete(DatabaseHelper.TABLENAME_COLL,DatabaseHelper.KEY_COLL_SN+"=?",new String[]{id});
        }
    }
}
