/*
 * Stores and looks up door records in table_uploaded through the DatabaseHelper that getInstance
 * returns for the given context and username. insert turns one UploadedMap into a row.
 * queryUploadedMaps, hadDoor and getUploadedMap read the whole table and walk it from the last row
 * of the result back to the first, either rebuilding UploadedMap objects or comparing keys.
 * deleteAllDoors removes rows by each row's own doorId, gsMac or sn, and modifyName renames rows
 * by doorId. The class keeps no fields; each call fetches the helper itself, and methods that open
 * a cursor close it on every normal return.
 */
package com.lansato.bleadmin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lansato.bleadmin.sql.map.UploadedMap;

import java.util.ArrayList;

public class UploadedHelper
{ 
    //向uploaded表中插入一条门信息
    public static void insert(Context context, String username, UploadedMap uploadedMap )
    { 
    	// A null uploadedMap writes nothing and raises no error.
    	if ( uploadedMap != null )
    	{
         DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);  
        ContentValues values = new ContentValues(); 
        // The id column gets getDoorId() too, so id and doorId start with the same value;
        // uploadedMap.getId() is never written.
        values.put("id", uploadedMap.getDoorId());
        values.put("doorId", uploadedMap.getDoorId());
        values.put("doorName", uploadedMap.getDoorName());
        values.put("addr", uploadedMap.getAddr());
        values.put("addrtype", uploadedMap.getAddrType());
        values.put("note", uploadedMap.getNote()); 
        values.put("sn", uploadedMap.getSn());
        values.put("gsMac", uploadedMap.getGsMac());
        values.put("deviceId", uploadedMap.getDeviceId());
        values.put("bt_able", uploadedMap.getBt_able());
        values.put("qrcode_able", uploadedMap.getQrcode_able());
        values.put("remote_able", uploadedMap.getRemote_able());
        values.put("pwd_able", uploadedMap.getPwd_able());
        values.put("faceauth_able", uploadedMap.getFaceauth_able());
        values.put("deviceTable_id", uploadedMap.getDeivcetable_id());
         Log.e("wrtshenzhen","插入的设备表id："+uploadedMap.getDeivcetable_id());
        // Each call adds one row with no lookup first; hadDoor can be used beforehand to see
        // whether the door is already stored.
        myOpenHelper.insert("table_uploaded", null, values); 
        
 	    values.clear(); 

    	}

 	    
   
    }
    
    
    /**
     * Returns all rows as UploadedMap objects, with the last row of the query result first; an
     * empty table gives an empty list, not null.
     */
    public static ArrayList<UploadedMap>queryUploadedMaps(Context context, String username )
    {
    	ArrayList<UploadedMap> uploadedMaps = new ArrayList<UploadedMap>();
        DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);  
        Cursor cursor = myOpenHelper.query("table_uploaded", null, null, null, null, null, null);  
        // moveToLast is false when the result is empty, so the loop is skipped; otherwise
        // moveToPrevious ends the loop after the first row.
        if(cursor.moveToLast()){  
            //从最后一条数据开始遍历
            do{  
            	UploadedMap uploadedMap = new UploadedMap();
            	// Each column is found by name, so renaming a column in the table needs the same
            	// change here and in insert.
            	uploadedMap.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	uploadedMap.setDoorId(cursor.getString(cursor.getColumnIndex("doorId")));
            	uploadedMap.setDoorName(cursor.getString(cursor.getColumnIndex("doorName")));
            	uploadedMap.setAddr(cursor.getString(cursor.getColumnIndex("addr")));
            	uploadedMap.setAddrType(cursor.getInt(cursor.getColumnIndex("addrtype")));
            	uploadedMap.setNote(cursor.getString(cursor.getColumnIndex("note")));
            	uploadedMap.setGsMac(cursor.getString(cursor.getColumnIndex("gsMac")));
            	uploadedMap.setSn(cursor.getString(cursor.getColumnIndex("sn")));
            	uploadedMap.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceId")));
            	uploadedMap.setRemote_able(cursor.getInt(cursor.getColumnIndex("remote_able")));
            	uploadedMap.setPwd_able(cursor.getInt(cursor.getColumnIndex("pwd_able")));
            	uploadedMap.setQrcode_able(cursor.getInt(cursor.getColumnIndex("qrcode_able")));
            	uploadedMap.setFaceauth_able(cursor.getInt(cursor.getColumnIndex("faceauth_able")));
            	uploadedMap.setBt_able(cursor.getInt(cursor.getColumnIndex("bt_able")));
            	uploadedMap.setDeivcetable_id(cursor.getString(cursor.getColumnIndex("deviceTable_id")));
            	uploadedMaps.add(uploadedMap);

            }while(cursor.moveToPrevious()); //向前移  
        }  
           cursor.close();  
        return uploadedMaps;
    }
    
    
    
    
  //判断服务器门列表中是否有此门
    public static boolean hadDoor (Context context, String username,String doorid)
    {
    	// Stays false unless a row matches, so an empty table returns false without any
    	// comparison.
    	boolean result = false;
    	 DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);  
         Cursor cursor = myOpenHelper.query("table_uploaded", null, null, null, null, null, null);  
         if(cursor.moveToLast())
         {  
             //从最后一条数据开始遍历
             do{  
            	 String uploadID ;
            	 // The length of doorid picks the column to compare: 16 characters compares
            	 // doorId, 12 compares gsMac, and any other length compares sn. For example, a
            	 // 12-character value is never compared against doorId.
            	 if (doorid.length() == 16)
            	 {
            		 uploadID = cursor.getString(cursor.getColumnIndex("doorId"));
            	 }
            	 
            	 else if (doorid.length() == 12)
            	 {
            		 uploadID = cursor.getString(cursor.getColumnIndex("gsMac"));
            	 }
            	 else
            		 
            		 uploadID = cursor.getString(cursor.getColumnIndex("sn"));
            	 // The comparison ignores case, so "AB" matches "ab"; a null column matches nothing.
            	 if (doorid.equalsIgnoreCase(uploadID))
            	 {
                     // Closed here because returning early skips the close after the loop.
                     cursor.close();
            		 return true;
            	 }
            		 

             }while(cursor.moveToPrevious()); //向前移  
         }  
            cursor.close();
         return result;
    }
    
    
    // 根据doorid获取服务器的门信息
    public static UploadedMap getUploadedMap(Context context,String username,String doorid)
    {
    	// Stays null when no row's doorId equals doorid ignoring case, so an unknown door gives
    	// null rather than an exception.
    	UploadedMap uploadedMap = null;
    	   DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);  
           Cursor cursor = myOpenHelper.query("table_uploaded", null, null, null, null, null, null);  
           if(cursor.moveToLast()){  
               //从最后一条数据开始遍历
               do{  
              	 // Only doorId is compared here, unlike hadDoor, so a 12-character doorid that
              	 // matches a gsMac can make hadDoor true while this method still returns null.
              	 String uploadID = cursor.getString(cursor.getColumnIndex("doorId"));
              	 if (doorid.equalsIgnoreCase(uploadID))
              	 {
              		 // Because the walk runs backward, when two rows share a doorId the one nearer
              		 // the end of the result is returned.
              		 uploadedMap = new UploadedMap();
                   	uploadedMap.setId(cursor.getInt(cursor.getColumnIndex("id")));
                   	uploadedMap.setDoorId(cursor.getString(cursor.getColumnIndex("doorId")));
                   	uploadedMap.setDoorName(cursor.getString(cursor.getColumnIndex("doorName")));
                   	uploadedMap.setAddrType(cursor.getInt(cursor.getColumnIndex("addrtype")));
                   	uploadedMap.setAddr( cursor.getString(cursor.getColumnIndex("addr")));
                   	uploadedMap.setNote(cursor.getString(cursor.getColumnIndex("note")));
                   	uploadedMap.setGsMac(cursor.getString(cursor.getColumnIndex("gsMac")));
                   	uploadedMap.setSn(cursor.getString(cursor.getColumnIndex("sn")));
                   	uploadedMap.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceId")));
                   	uploadedMap.setRemote_able(cursor.getInt(cursor.getColumnIndex("remote_able")));
                   	uploadedMap.setPwd_able(cursor.getInt(cursor.getColumnIndex("pwd_able")));
                   	uploadedMap.setQrcode_able(cursor.getInt(cursor.getColumnIndex("qrcode_able")));
                   	uploadedMap.setFaceauth_able(cursor.getInt(cursor.getColumnIndex("faceauth_able")));
                   	uploadedMap.setBt_able(cursor.getInt(cursor.getColumnIndex("bt_able")));
                   	uploadedMap.setDeivcetable_id(cursor.getString(cursor.getColumnIndex("deviceTable_id")));
                     // Closed before the early return, since the close after the loop is then
                     // skipped.
                     cursor.close();
                     return uploadedMap;
              	 }
              	
               }while(cursor.moveToPrevious()); //向前移  
           }  
              cursor.close();
              return uploadedMap;
    }
    
    /**
     * Clears table_uploaded row by row rather than with one unconditional delete: for each row it
     * deletes by that row's doorId, or else its gsMac, or else its sn, and then again by gsMac. A
     * delete keyed on one row also removes every other row with the same value. A row whose doorId
     * and sn are null or empty and whose gsMac is null matches none of these deletes and stays.
     */
    public static void deleteAllDoors(Context context,String username)
    {
    	String doorID, gs_mac, sn;
 	   DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);
       Cursor cursor = myOpenHelper.query("table_uploaded", null, null, null, null, null, null);
       if(cursor.moveToLast()){
           //从最后一条数据开始遍历
           do{ 
        	   doorID = cursor.getString(cursor.getColumnIndex("doorId"));
        	   sn = cursor.getString(cursor.getColumnIndex("sn"));
        	   gs_mac = cursor.getString(cursor.getColumnIndex("gsMac")); 
        	   Log.e("wrtshenzhen1", "doorID:"+(doorID == null?"空的":"假的"));
        	   Log.e("wrtshenzhen1", "gs_mac:"+gs_mac);
        	   Log.e("wrtshenzhen1", "sn:"+sn);
        	   // An empty or null doorId falls back to gsMac, then to sn. If all three are empty,
        	   // this step deletes nothing.
        	   if (doorID != null && !doorID.equals("")) //doorID不为空时用doorID删除
        	   {
        		     myOpenHelper.delete("table_uploaded", "doorId=?", new String[]{doorID});
        	   }
        	   
        	   else 
        	   {
        		   if (gs_mac != null && !gs_mac.equals(""))
          		      myOpenHelper.delete("table_uploaded", "gsMac=?", new String[]{gs_mac});
        		   else if (sn != null && !sn.equals(""))
        			   myOpenHelper.delete("table_uploaded", "sn=?", new String[]{sn});
        					   
        	   }
        	   
               // Runs for every row whatever key was used above, so rows sharing this gsMac are
               // removed too. A null gsMac can't be bound and matches no row.
               if (gs_mac != null)
                   myOpenHelper.delete("table_uploaded", "gsMac=?", new String[]{gs_mac});            	   
                 
           }while(cursor.moveToPrevious());
       }     
       cursor.close();
    }
    
    //根据doorId修改门名字
    public static void modifyName (Context context,String username,String newName,String doorid)
    {
    	
    	// Rows are matched through the where clause doorId=? with doorid bound as its argument,
    	// not through the equalsIgnoreCase comparison the lookup methods use. Every matching row
    	// gets newName, and the result of update is not returned.
    	DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);
        ContentValues values = new ContentValues();
        values.put("doorName", newName);
        myOpenHelper.update("table_uploaded", values, "doorId=?", new String[]{doorid});
    }
    
 }
