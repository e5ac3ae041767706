/*
 * Stores and reads visitor authorization records in the auth table of the per-account database.
 * insert maps each AuthMap field to its column, and queryAuthMaps rebuilds AuthMap objects from
 * every row. queryAuthMsgBySeri scans the rows for a matching serial number. Every method first
 * asks DatabaseHelper.getInstance for the database named by accountID, so alternating between
 * accounts closes and reopens the shared helper.
 */
package com.lansato.bleadmin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bleadmin.sql.map.AuthMap;

import java.util.ArrayList;

/**
 * 访客操作类
 */
public class AuthHelper {

    /**
     * A null map returns without writing. No duplicate check happens here, so the same serial
     * number can be inserted more than once; queryAuthMsgBySeri is the separate existence check.
     */
    public static void insert(Context context,String accountID,AuthMap map){
        if(map == null){
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_AUTH_SERI_NUM,map.getSerialNumber());
        values.put(DatabaseHelper.KEY_AUTH_NAME,map.getAuthName());
        values.put(DatabaseHelper.KEY_AUTH_DOOR_ID,map.getDoorId());
        values.put(DatabaseHelper.KEY_AUTH_START_TIME,map.getStartTime());
        values.put(DatabaseHelper.KEY_AUTH_END_TIME,map.getEndTime());
        values.put(DatabaseHelper.KEY_AUTH_REMARK,map.getRemark());
        values.put(DatabaseHelper.KEY_AUTH_ADDR_TYPE,map.getAddrType());
        values.put(DatabaseHelper.KEY_AUTH_ADDR,map.getAddr());
        values.put(DatabaseHelper.KEY_AUTH_STATUS,map.getStatus());
        values.put(DatabaseHelper.KEY_AUTH_OWNER_NAME,map.getOwnerName());
        values.put(DatabaseHelper.KEY_AUTH_OWNER_USER_NAME,map.getOwnerUsername());
        values.put(DatabaseHelper.KEY_AUTH_TIME,map.getTime());
        helper.insert(DatabaseHelper.TABLENAME_AUTH, null, values);
        values.clear();
    }

    public static ArrayList<AuthMap> queryAuthMaps(Context context,String accountID){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        // Reads every row and column with no WHERE or ORDER BY; the Cursor is owned here and
        // closed after the loop.
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_AUTH, null, null, null, null, null, null);
        ArrayList<AuthMap> maps = new ArrayList<>();
        // Walking from the last row back with moveToPrevious yields rows in reverse of the query's
        // order. An empty table makes moveToLast false, so an empty list is returned.
        if(cursor.moveToLast()){
            do{
                AuthMap map = new AuthMap();
                // Each column is found by name, so its position in the table does not matter.
                String serialNumber = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_SERI_NUM));
                String authName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_NAME));
                String doorID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_DOOR_ID));
                // Times are read back as long, matching the numeric values insert stored from the
                // map's getters.
                long startTime = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_START_TIME));
                long endTime = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_END_TIME));
                String remark = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_REMARK));
                int addrType = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_ADDR_TYPE));
                String addr = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_ADDR));
                int status = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_STATUS));
                String ownerName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_OWNER_NAME));
                String ownerUserName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_OWNER_USER_NAME));
                long time = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_TIME));
                map.setSerialNumber(serialNumber);
                map.setAuthName(authName);
                map.setDoorId(doorID);
                map.setStartTime(startTime);
                map.setEndTime(endTime);
                map.setRemark(remark);
                map.setAddrType(addrType);
                map.setAddr(addr);
                map.setStatus(status);
                map.setOwnerName(ownerName);
                map.setOwnerUsername(ownerUserName);
                map.setTime(time);
                maps.add(map);
            }while (cursor.moveToPrevious());
        }

        // Closed on both the empty and the non-empty path.
        cursor.close();

        return maps;
    }

    /**
     * 更具序列来判断是否已经存在该访客认证信息
     *
     * @param context
     * @param accountID
     * @param serialNumber 序列号
     * @return true 存在  false不存在
     */
    public static boolean queryAuthMsgBySeri(Context context,String accountID,String serialNumber){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        // Loads the whole table and compares in Java instead of using a WHERE clause, so the cost
        // grows with the row count.
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_AUTH, null, null, null, null, null, null);
        if(cursor.moveToLast()){
            do{
                String serialNumberTable = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_AUTH_SERI_NUM));
                // The comparison ignores case, so "ab12" matches a stored "AB12". The stored value
                // is the receiver, so every row must have a non-null serial number; a null
                // argument matches nothing.
                if(serialNumberTable.equalsIgnoreCase(serialNumber)){
                    // Closed before the early return so the match path does not leave the cursor
                    // open.
                    cursor.close();
                    return true;
                }
            }while(cursor.moveToPrevious());
        }

        cursor.close();

        return false;
    }

}
