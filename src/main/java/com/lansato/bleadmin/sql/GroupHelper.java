/*
 * Persists group records in the group table of the per-account database. insert writes one
 * GroupMap, queryGroupMaps reads every row back in cursor order, and hadGroup checks whether a
 * group id is already stored. deleteGroup empties the table row by row. A group's door ids are
 * kept together in one string column and returned as stored.
 */
package com.lansato.bleadmin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lansato.bleadmin.sql.map.GroupMap;

import java.util.ArrayList;

/**
 * 群体类
 */
public class GroupHelper {
    /**
     * A null map is ignored. No duplicate check happens here; hadGroup is the existence test.
     */
    public static void insert(Context context,String accountID,GroupMap groupMap){
        if(groupMap == null){
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_GROUP_ID,groupMap.getGroupID());
        values.put(DatabaseHelper.KEY_GROUP_NAME,groupMap.getGroupName());
        values.put(DatabaseHelper.KEY_GROUP_TOTAL,groupMap.getTotal());
        values.put(DatabaseHelper.KEY_GROUP_DOORIDS,groupMap.getDoorIDs());
        values.put(DatabaseHelper.KEY_GROUP_ADDR_TYPE,groupMap.getAddrtype());
        helper.insert(DatabaseHelper.TABLENAME_GROUP, null, values);
        values.clear();
    }

    public static ArrayList<GroupMap> queryGroupMaps(Context context,String accountID){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_GROUP, null, null, null, null, null, null);
        ArrayList<GroupMap> maps = new ArrayList<>();
        // An empty table makes moveToFirst false, so an empty list is returned.
        if(cursor.moveToFirst()){
            do{
                GroupMap map = new GroupMap();
                map.setGroupID(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_ID)));
                map.setGroupName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_NAME)));
                map.setTotal(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_TOTAL)));
                map.setDoorIDs(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_DOORIDS)));
                map.setAddrtype(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_ADDR_TYPE)));
                maps.add(map);
            }while(cursor.moveToNext());
        }

        cursor.close();

        return maps;
    }

    public static boolean hadGroup(Context context,String accountID,String sonID){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_GROUP, null, null, null, null, null, null);
        if(cursor.moveToFirst()){
            do{
                String oldGroupID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_ID));
                // Case-insensitive comparison with the stored id as receiver, so every stored
                // group id must be non-null; a null sonID returns false.
                if(oldGroupID.equalsIgnoreCase(sonID)){
                    cursor.close();
                    return true;
                }
            }while(cursor.moveToNext());
        }

        cursor.close();

        return false;
    }

    /**
     * Clears the table: each group id read deletes every row with that id, so duplicate ids all go
     * on the first delete and later deletes match nothing.
     */
    public static void deleteGroup(Context context,String accountID){
        DatabaseHelper helper = DatabaseHelper.getInstance(context,accountID);
        Cursor cursor = helper.query(DatabaseHelper.TABLENAME_GROUP, null, null, null, null, null, null);
        if(cursor.moveToFirst()){
            do{
                String groupID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_GROUP_ID));
                helper.delete(DatabaseHelper.TABLENAME_GROUP,DatabaseHelper.KEY_GROUP_ID+"=?",new String[]{groupID});
            }while(cursor.moveToNext());
        }

        cursor.close();
    }
}
