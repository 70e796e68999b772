/*
 * Static helpers read and write the download and notification tables (sb_exercise, sb_notifi,
 * sb_tmp_exercise) through one shared SQLiteDatabase field. Each method opens a database with
 * comFunction.dbOpen, stores it in dbOpen, runs one statement or query, and closes it before
 * returning, so no connection is kept between calls. Write methods build their SQL and pass it to
 * one of the two execSql overloads. Read methods walk a Cursor and turn the first row, or every
 * row, into a string, a count or a HashMap. Every read catches its exceptions and falls back to a
 * default such as "", 0, "0", an empty or partial map, or 888888.
 */
package com.solroro.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solroro.function.comFunction;
import com.solroro.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * 下载类 访问数据库的操作
 * 
 */
public class BeanHelper {
   
    /**
     * Holds only the connection opened by the latest call; every method reassigns it before use
     * and closes it at the end.
     */
    static SQLiteDatabase dbOpen;//下载专用实例
		

	/**
	 * 根据id修改下载内容
	 * @param context
	 * @param guid
	 * @param e_isEnabled
	 * @param e_isFinished
	 * @param e_percent
	 * @param e_completeSize
	 * @param e_fileSize
	 */
	public static void update(Context context,String guid,int e_isEnabled,int e_isFinished,int e_percent,long e_completeSize,long e_fileSize){
		// The numeric values go straight into the SQL text and only the id is bound. For example,
		// update(ctx, "7", 1, 0, 40, 400, 1000) sets enabled 1, finished 0, percent 40,
		// completeSize 400 and fileSize 1000 on the row whose e_id is "7".
		StringBuilder sb = new StringBuilder();
		sb.append( " update sb_exercise set ");
		sb.append(" e_isEnabled = "+e_isEnabled+" ");
		sb.append(",e_isFinished = "+e_isFinished+" ");
		sb.append(",e_percent = "+e_percent+" ");
		sb.append(",e_completeSize = "+e_completeSize+" ");
		sb.append(" ,e_fileSize = "+e_fileSize+" ");
		sb.append(" ").append(" where e_id=? ");
		// String.valueOf on a null id binds the text "null", so the update then matches only a row
		// whose id is that text.
		execSql(context, sb.toString(), new Object[]{String.valueOf(guid)});
	}
	
       /**
        * 根据id删除下载内容
        * @param context
        * @param guid
        */
	public static void delete(Context context,String guid){
		StringBuilder sb = new StringBuilder();
		sb.append( " delete from sb_exercise ");
		sb.append(" ").append(" where e_id=? ");
		execSql(context, sb.toString(), new Object[]{String.valueOf(guid)});
	}
	
	/**
	 * Variant without bind arguments, used where every value is already part of the SQL text.
	 */
	public static void execSql(Context context,String sql){
		dbOpen = comFunction.dbOpen(context);
		dbOpen.execSQL(sql);
		dbOpen.close();
	}
	
	/**
	 * 执行带绑定参数的SQL
	 * @param context
	 * @param sql
	 * @param bindArgs
	 */
	public static void execSql(Context context,String sql,Object[] bindArgs){
		dbOpen = comFunction.dbOpen(context);
		dbOpen.execSQL(sql, bindArgs);
		dbOpen.close();
	}
	
	
    /**
     * 获取当前最新时间
     * @param context
     * @param n_type
     * @param n_lang
     * @param n_isuid
     * @return
     */
    public static String  getNotifiTime(Context context,int n_type,String n_lang,String n_isuid){
    	 // Stays "" when no row matches or when any step throws, including a null notifiTime
    	 // reaching toString().
    	 String n_curr_time = "";
         StringBuilder sb = new StringBuilder();
         dbOpen = comFunction.dbOpen(context);
         try {
	          sb.append("select notifiId,notifiTime from sb_notifi ");
	          sb.append(" ").append(" where notifiType = "+n_type+" and notifiLang=? and notifiIsUid =? ");
	          // Offset 0 and count 1 keep only the row with the highest notifiSort for this type,
	          // language and uid; column 1 of that row is notifiTime.
	          sb.append(" ").append(" order by notifiSort desc limit 0,1 ").append(" ");
	          final String sqlStr = sb.toString();
	   		  Cursor c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(n_lang), String.valueOf(n_isuid)});
	   		Log.i("", "tag sssss5678="+c.getCount());
			  if (c.moveToFirst()) {
				  n_curr_time = c.getString(1).toString();
			  }
			  c.close();
          } catch (Exception e) {
        	  n_curr_time="" ;
		  } 
   		  dbOpen.close();
          return  n_curr_time;
    }
    
    
    
    /**
     * 获取视频列表 
     * @param context
     * @param lang
     * @return
     */
    public static HashMap<String, Object> getVideoList(Context context,String lang){
    	 // Builds a map from e_id to e_isFinished, both as strings, for one language. A HashMap
    	 // does not keep insertion order, so the creation-time ordering of the query is not
    	 // visible to callers.
    	 StringBuilder sb = new StringBuilder();
         sb.append(" select e_id,e_isFinished from sb_exercise ");
         sb.append(" where e_language="+lang+" order by e_createdTime asc");
         final String sqlStr = sb.toString();
         HashMap<String, Object> map=new HashMap<String, Object>();
         dbOpen = comFunction.dbOpen(context);
         try {
        	 Cursor c = dbOpen.rawQuery(sqlStr, null);
  		     if (c.moveToFirst()) {
			    do{
			    	 // A duplicate e_id overwrites the earlier entry. A null column throws inside
			    	 // the loop, which leaves the map holding only the rows read before it.
			    	 map.put(c.getString(0).toString(), c.getString(1).toString());
			    }while(c.moveToNext());
			  }
  		     c.close();
         } catch (Exception e) {
		 }
         
		  dbOpen.close();
		  
         
         return map;
    	
    }

    
    
    /**
     * 获取按条件获取视频
     * @param context
     * @param lang
     * @param e_pt
     * @return
     */
    public static HashMap<String, Object> getVideoByType(Context context,String lang,int e_pt){
    	 StringBuilder sb = new StringBuilder();
    	 
         sb.append(" select e_id,e_language,e_name,e_func,e_proced,e_note,");
         sb.append(" e_comment,e_createdTime,e_category,e_videoUrl,e_exerciseImage,");
         sb.append(" e_isEnabled,e_isFinished,e_percent,e_completeSize,e_fileSize ");
         sb.append(" from sb_exercise ");
         // The offset e_pt selects one finished video counted from the newest: 0 gives the newest,
         // 2 gives the third newest.
         sb.append(" where e_language="+lang+" and e_isFinished = 1 order by e_createdTime desc limit "+e_pt+",1 ");
         
         final String sqlStr = sb.toString();
         HashMap<String, Object> map = new HashMap<String, Object>();
         dbOpen = comFunction.dbOpen(context);
         try {
        	 Log.i("", "tag sss=sss="+sqlStr);
        	
        	 Cursor c = dbOpen.rawQuery(sqlStr, null);
        	 Log.i("", "tag sss=sss="+c.getCount());
  		     if (c.moveToFirst()) {
  		    	map.put("e_id", c.getString(0).toString());
		    	map.put("e_name", c.getString(2).toString());
		    	map.put("e_createdTime", c.getString(7).toString());
		    	// The local path is app_tmp_path + id + "." + the suffix of the stored URL in
		    	// column 9, the same name DownloaderAsync writes the file to.
		    	map.put("e_videoUrl", context.getString(R.string.app_tmp_path)+c.getString(0).toString()+"."+comFunction.getSuffix(c.getString(9).toString()));
			 }else{
				 // Null means no finished video exists at that offset. An exception instead leaves
				 // a non-null map, which may be empty or partly filled.
				 map = null; 
			 }
  		     c.close();
         } catch (Exception e) {
		 }

		 dbOpen.close();
		 
         
         return map;
    	
    }
    
    
    /**
     * 获取通知
     * @param context
     * @param sql
     * @param list
     * @param type
     * @param lang
     * @return
     */
    public static List<HashMap<String, Object>> getNotifiByType(Context context,String sql,List<HashMap<String, Object>> list,int type,String lang){
    	
    	  // Runs the caller's SQL, which must return id, content, time and read flag as columns 0
    	  // to 3. Each row is appended to the given list, and that same list is returned.
    	  dbOpen = comFunction.dbOpen(context);
    	  try {
    		  Cursor c = dbOpen.rawQuery(sql, null);
    		  if (c.moveToFirst()) {
    		     do{
    			     HashMap<String, Object> map=new HashMap<String, Object>();
    			     // Every item starts unselected.
    			     map.put("n_isselect", "0");
    			     map.put("n_isread",  c.getString(3).toString());
    		    	 // For types below 3, the read flag from column 3 is replaced, so those items
    		    	 // always show as read.
    		    	 if(type<3) map.put("n_isread",  "1");
    			     map.put("n_id", c.getString(0).toString());
    			     map.put("n_content",  c.getString(1).toString());
    			     Log.i("", "tag sss=ss12 3636="+c.getString(2).toString());
    			     map.put("n_time", comFunction.getTime(context,c.getString(2).toString(),lang));
    			     list.add(map);
    		     }while(c.moveToNext());
    	      }
    	      c.close();
          } catch (Exception e) {
		  }
   		  dbOpen.close();
          return  list;
    	
    }
  
    /**
     * 获取通知的数量
     * @param context
     * @param lang
     * @param type
     * @param n_isuid
     * @return
     */
    public static int getNotifiCountByType(Context context,String lang,int type,String n_isuid){
    	  // Counts notifications of one type, language and uid that are not soft-deleted,
    	  // returning 0 when there is no row or an error.
    	  int n_count = 0;
          StringBuilder sb = new StringBuilder();
          dbOpen = comFunction.dbOpen(context);
          try {
	          sb.append("select count(notifiId) as cnt from sb_notifi ");
	          sb.append(" ").append(" where notifiType = "+type+" and notifiIsdel =0  and notifiLang=? and notifiIsUid =?");
	          
	          final String sqlStr = sb.toString();
	    	  Cursor c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(lang), String.valueOf(n_isuid)});
			  if (c.moveToFirst()) {
				  n_count = c.getInt(0);
			  }
			  c.close();
          } catch (Exception e) {
        	  n_count=0 ;
		  } 
   		  dbOpen.close();
          return  n_count;
    }
    
    
    
    
    /**
     * Marks one notification as read. getNotifiCount counts only rows where notifiIsReaded is 0,
     * so marked rows drop out of it.
     */
    public static void updateNotifi(Context context,String n_id){
		StringBuilder sb = new StringBuilder();
		sb.append( " update sb_notifi set notifiIsReaded = 1");
		sb.append(" ").append(" where notifiId=? ");
		execSql(context, sb.toString(), new Object[]{String.valueOf(n_id)});
	}
    
    /**
     * Returns the number of unread, non-deleted type-3 notifications as a string, with "0" on
     * failure.
     */
    public static String  getNotifiCount(Context context,String n_lang,String n_isuid){
    	 String n_count = "0";
    	 StringBuilder sb = new StringBuilder();
         dbOpen = comFunction.dbOpen(context);
         try {
	          sb.append("select count(notifiId) as cnt from sb_notifi ");
	          sb.append(" ").append(" where notifiType = 3 and notifiIsdel =0 and notifiIsReaded=0 and notifiLang=? and notifiIsUid =?");
	          final String sqlStr = sb.toString();
	    	  Cursor c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(n_lang), String.valueOf(n_isuid)});
			  if (c.moveToFirst()) {
				  n_count = c.getString(0).toString();
			  }
			  c.close();
         } catch (Exception e) {
        	  n_count="0" ;
		 } 
  		 dbOpen.close();
         return  n_count;
    }
    
    
    /**
     * Soft delete: the row is kept with notifiIsdel = 1, and both count queries filter it out.
     */
    public static void deleteNotifi(Context context,String n_id){
		StringBuilder sb = new StringBuilder();
		sb.append( " update sb_notifi set notifiIsdel = 1");
		sb.append(" ").append(" where notifiId=? ");
		execSql(context, sb.toString(), new Object[]{String.valueOf(n_id)});
	}
    
    
	/**
	 * Resets the finished flag, percent and saved byte count to 0 but leaves e_fileSize and
	 * e_isEnabled as they were.
	 */
	public static void clearExeerciseVideo(Context context,String e_id){
			StringBuilder sb = new StringBuilder();
			sb.append( " update sb_exercise set ");
			sb.append(" e_isFinished = 0");
			sb.append(" ,e_percent=0");
			sb.append(" ,e_completeSize=0");
			sb.append(" ").append(" where e_id=? ");
			execSql(context, sb.toString(), new Object[]{String.valueOf(e_id)});
	}
	
	
    /**
     * 获取视频信息
     * @param context
     * @param e_id
     * @return
     */
    public static HashMap<String, Object> getVideoInfo(Context context,String e_id){
    	 // Only finished rows match, so null here means the video is absent or not yet fully
    	 // downloaded.
    	 StringBuilder sb = new StringBuilder();
    	 
         sb.append(" select e_id,e_language,e_name,e_func,e_proced,e_note,");
         sb.append(" e_comment,e_createdTime,e_category,e_videoUrl,e_exerciseImage,");
         sb.append(" e_isEnabled,e_isFinished,e_percent,e_completeSize,e_fileSize ");
         sb.append(" from sb_exercise ");
         sb.append(" where  e_isFinished = 1 and  e_id=? ");
         
         final String sqlStr = sb.toString();
         dbOpen = comFunction.dbOpen(context);
         // Declared outside the try block so the cursor can still be closed after an exception
         // thrown once the query has run.
         Cursor c=null;
         HashMap<String, Object> map = new HashMap<String, Object>();
         try {
        	 c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(e_id)});
  		     if (c.moveToFirst()) {
			    	map.put("e_proced", c.getString(4).toString());
			    	map.put("e_videoUrl", context.getString(R.string.app_tmp_path)+c.getString(0).toString()+"."+comFunction.getSuffix(c.getString(9).toString()));
			}else{
				map=null;
			}
         } catch (Exception e) {
		 }
		 if (c != null) c.close();
  		 dbOpen.close();
         return map;
    }
    
	
    /**
     * 获取视频信息
     * @param context
     * @param e_id
     * @return
     */
    public static HashMap<String, Object> getVideoInfo2(Context context,String e_id){
    	 // Unlike getVideoInfo, this matches a row in any state and also returns e_isFinished,
    	 // letting the caller tell partial downloads apart.
    	 StringBuilder sb = new StringBuilder();
    	 
         sb.append(" select e_id,e_language,e_name,e_func,e_proced,e_note,");
         sb.append(" e_comment,e_createdTime,e_category,e_videoUrl,e_exerciseImage,");
         sb.append(" e_isEnabled,e_isFinished,e_percent,e_completeSize,e_fileSize ");
         sb.append(" from sb_exercise ");
         sb.append(" where  e_id=? ");
         
         final String sqlStr = sb.toString();
         dbOpen = comFunction.dbOpen(context);
         Cursor c=null;
         HashMap<String, Object> map = new HashMap<String, Object>();
         try {
        	 c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(e_id)});
        	 if (c.moveToFirst()) {
			    	map.put("e_isFinished", c.getString(12).toString());
			    	map.put("e_proced", c.getString(4).toString());
			    	map.put("e_videoUrl", context.getString(R.string.app_tmp_path)+c.getString(0).toString()+"."+comFunction.getSuffix(c.getString(9).toString()));
			}else{
				map=null;
			}
         } catch (Exception e) {
		 }
		 if (c != null) c.close();
  		 dbOpen.close();
         return map;
    }

      /**
       * Removes temporary exercise rows whose e_adddate is below the value
       * comFunction.getTodayTime3() returns.
       */
      public static void deleteTmpE(Context context){

		StringBuilder sb = new StringBuilder();
		sb.append( " delete  from sb_tmp_exercise where  e_adddate < "+comFunction.getTodayTime3()+"  ");
		execSql(context, sb.toString());
	}
	
	/**
	 * Returns the e_sort of the not-yet-done row with the lowest e_sort for this language and add
	 * date. Repeated calls interleaved with updateDoPostion step through the rows in e_sort order
	 * until none is left.
	 */
	public static int getDoPostion(Context context,int lang){
			StringBuilder sb = new StringBuilder();
         sb.append(" select e_id,e_sort  from sb_tmp_exercise ");
		sb.append(" ");
		sb.append(" where  e_language= "+lang+" and e_adddate= "+comFunction.getTodayTime3()+" and e_isdone = 0  ");
		sb.append(" order by e_sort asc limit 0,1   ");
		final String sqlStr = sb.toString();
         dbOpen = comFunction.dbOpen(context);
         // 888888 表示没有找到记录
         int postion = 888888;
         Cursor c=null;
         try {
        	 c = dbOpen.rawQuery(sqlStr, null);
        	 if (c.moveToFirst()) {
				// The value returned is the row's e_sort, not a cursor or list index.
				postion = c.getInt(1);
			}else{
				postion=888888;
			}
         } catch (Exception e) {
		 }
		 if (c != null) c.close();
  		 dbOpen.close();
         return postion;
	}
	
	/**
	 * Looks the row up by id alone, ignoring the done flag and the add date.
	 */
	public static int getDoPostion2(Context context,String e_id){
			StringBuilder sb = new StringBuilder();
         sb.append(" select e_id,e_sort  from sb_tmp_exercise ");
		sb.append(" ");
		sb.append(" where e_id=?  ");
		final String sqlStr = sb.toString();
         dbOpen = comFunction.dbOpen(context);
         // 888888 表示没有找到记录
         int postion = 888888;
         Cursor c=null;
         try {
        	 c = dbOpen.rawQuery(sqlStr, new String[]{String.valueOf(e_id)});
        	 if (c.moveToFirst()) {
				postion = c.getInt(1);
			}else{
				postion=888888;
			}
         } catch (Exception e) {
		 }
		 if (c != null) c.close();
  		 dbOpen.close();
         return postion;
	}
	

	/**
	 * Marks one row done so the next getDoPostion call moves on to the following e_sort.
	 */
	public static void updateDoPostion(Context context,String e_id){
		StringBuilder sb = new StringBuilder();
		sb.append( " update sb_tmp_exercise set ");
		sb.append(" ").append(" e_isdone = 1 where e_id=? ");
		execSql(context, sb.toString(), new Object[]{String.valueOf(e_id)});
	}

	/**
	 * Clears the done flag on this language's rows for the current add date, so getDoPostion
	 * starts again from the lowest e_sort.
	 */
	public static void clearDoPostion(Context context,int lang){
		StringBuilder sb = new StringBuilder();
		sb.append( " update sb_tmp_exercise set ");
		sb.append(" ").append(" e_isdone = 0 where  e_language= "+lang+" and e_adddate= "+comFunction.getTodayTime3()+"  and  e_isdone =1 ");
		execSql(context, sb.toString());
	}
}
