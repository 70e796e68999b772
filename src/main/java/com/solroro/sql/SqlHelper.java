/*
 * Provides static helpers over the app's SQLite database, each of which opens a connection through
 * comFunction.dbOpen, runs one statement and closes it before returning. They share the static
 * dbOpen field, which every call reassigns. Most read methods swallow exceptions and return an
 * empty or default result: 0, false, null, an empty list or an empty string. The two exercise list
 * readers build row maps for display, resolving each image to a drawable id, a local file path or
 * a server URL.
 */
package com.solroro.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.pref.sPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqlHelper {
	 static SQLiteDatabase dbOpen;
	 private static sPreferences isPreferences;
	 
	 /**
	  * Runs one statement with no bound arguments and no result.
	  */
	 public static void execSql(Context context,String sql){
		 dbOpen = comFunction.dbOpen(context);
		 dbOpen.execSQL(sql);
		 dbOpen.close();
	 }
	 
	 //update
	 public static void update(Context context,String guid,int e_isEnabled,int e_isFinished,int e_percent,long e_completeSize,long e_fileSize,String e_url){
		 // Numeric values are concatenated into the SQL text, while the two placeholders are bound
		 // in order, first e_url and then guid.
		 String sql = "update sb_exercise set e_isEnabled = "+e_isEnabled+",e_isFinished = "+e_isFinished+",e_percent = "+e_percent+",e_completeSize = "+e_completeSize+" ,e_fileSize = "+e_fileSize+",e_videoUrl==?  where e_id=? ";
		 dbOpen = comFunction.dbOpen(context);
		 dbOpen.execSQL(sql, new Object[]{e_url, guid});
		 dbOpen.close();
	 }
	 
	 //删除所有城市
	 public static void deleteCity(Context context){
		 // Removes every row of sb_city, as deleteCounty does for sb_county.
		 String sql = "delete from sb_city  ";
		 execSql(context, sql);
	 }
	 
	//删除所有区县
	 public static void deleteCounty(Context context){
		 String sql = "delete from sb_county  ";
		 execSql(context, sql);
	 }
	 
	//获取城市数量
		public static int getCityCount(Context context) {
			int rc = 0;
			dbOpen = comFunction.dbOpen(context);
			String sql = " select city_code,city_name from sb_city ";

			

				try {
					
					Cursor c = dbOpen.rawQuery(sql, null);
					
					// Counts the rows; stays 0 if the query fails.
					rc = c.getCount();

					c.close();
				} catch (Exception e) {
				}
				
			dbOpen.close();
			return rc;
		}

	 
	 //判断是否存在表中
	 public static boolean isInTable(Context context,String e_id){
		 int rc = 0;
		 dbOpen = comFunction.dbOpen(context);
		 String sql = " select e_id,e_name from sb_exercise where  e_id=? ";
		 
		 
			
		 try {
				
				Cursor c = dbOpen.rawQuery(sql, new String[]{e_id});
				
				rc = c.getCount();

				c.close();
			} catch (Exception e) {
			}
			
		dbOpen.close();
		// True when at least one row has this e_id; a failed query also gives false.
		return rc != 0;
	 }
	 
	 //获取练习信息
	 public static HashMap<String, Object> getVMap(Context context,String e_id){
		 HashMap<String, Object> map = null;
		 	 
		 dbOpen = comFunction.dbOpen(context);
		 String sql = " select e_id,e_name,e_proced,e_videoUrl,e_isFinished from sb_exercise where  e_id=? ";
		 
		 
			
		 try {
				
				Cursor c = dbOpen.rawQuery(sql, new String[]{e_id});
				
				// At most the first matching row is read; the map stays null when nothing matches
				// or reading fails.
				if (c.moveToFirst()) { // 判断结果集的第一个对象
					map = new HashMap<String, Object>();
					map.put("e_id", c.getString(0).toString());
					map.put("e_name", c.getString(1).toString());
					map.put("e_proced", c.getString(2).toString());
					map.put("e_videoUrl", c.getString(3).toString());
					map.put("e_isFinished", c.getInt(4));

					}

				c.close();
			} catch (Exception e) {
				map = null;
			}
			
		dbOpen.close();
		return map;
	 }
	
	//获取所有下载中的
	public static List<HashMap<String, Object>> getDLoadsExercise(Context context,int intlang){
		// Counts enabled rows marked as loading, capped at five, in the same way as the download
		// service, so the list matches the tasks the service starts.
		int s_count = 0;
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		isPreferences = new sPreferences(context);
		
		dbOpen = comFunction.dbOpen(context);
		try {
			String sql = " select e_id,e_name,e_videoUrl,e_exerciseImage,e_percent,e_completeSize,e_fileSize,e_isEnabled  from sb_exercise  where  e_isFinished = 0 and e_language="+intlang+" order by e_createdTime desc   ";

			Cursor c = dbOpen.rawQuery(sql, null);

			if (c.moveToFirst()) { // 判断结果集的第一个对象
				do {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("e_isselect", 0);
					map.put("e_id", c.getString(0).toString());
					map.put("e_name", c.getString(1).toString());
					map.put("e_videoUrl", c.getString(2).toString());
					// An empty image column falls back to the icon_e drawable id, an Integer.
					// Otherwise the local copy under app_img_path is used if it exists, or else
					// the defaultServerUrl preference is prefixed to the stored path.
					if (c.getString(3).toString().trim().equals("")) {
						map.put("e_exerciseImage", R.drawable.icon_e);	
					}else {
						if (comFunction.isFileExist(
								context.getString(R.string.app_img_path)
										+ comFunction
												.getImgName(c
														.getString(3)
														.toString()))) {
							map.put("e_exerciseImage",
									context.getString(R.string.app_img_path)
											+ comFunction
													.getImgName(c
															.getString(3)
															.toString()));
						} else {
							// 不存在
							map.put("e_exerciseImage",
									isPreferences.getSp().getString(
											"defaultServerUrl", "")
											+ c.getString(3)
													.toString());
						}
					}
					map.put("e_percent", c.getInt(4));
					map.put("e_completeSize", c.getLong(5));
					map.put("e_fileSize", c.getLong(6));
					map.put("e_isEnabled", c.getInt(7));
					map.put("e_dostate", context.getString(R.string.tv_dl_loading));
					
					// e_dostate labels each row: loading for the first five enabled rows, wait for
					// enabled rows beyond five, and stop for disabled rows.
					if (c.getInt(7)==1) {
						if(s_count<5){
							s_count+=1;
							map.put("e_isloading", "1");
							map.put("e_dostate", context.getString(R.string.tv_dl_loading));
						}else {
							map.put("e_isloading", "0");
							map.put("e_dostate", context.getString(R.string.tv_dl_wait));
						}
					}else {
						map.put("e_isloading", "0");
						map.put("e_dostate", context.getString(R.string.tv_dl_stop));
					}
					
					list.add(map);
				} while (c.moveToNext());
				
			}
			c.close();
		} catch (Exception e) {
			Log.i("", "tag sss=sss=="+e.getMessage());
			// Any failure while reading discards the rows collected so far and returns an empty
			// list.
			list = new ArrayList<HashMap<String, Object>>();
		}

		dbOpen.close();
		return list;
	}
	
	
	 public static List<HashMap<String, Object>> getMysExercise(Context context,int intlang) {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			isPreferences = new sPreferences(context);
			
			dbOpen = comFunction.dbOpen(context);
			try {
				// Same shape as getDLoadsExercise, but for finished exercises; e_isselect is
				// stored here as the string "0" instead of the integer 0.
				String sql = " select e_id,e_name,e_proced,e_videoUrl,e_exerciseImage,e_createdTime   from sb_exercise where e_language="+intlang+" and e_isFinished = 1 order by e_createdTime desc   ";

				Cursor c = dbOpen.rawQuery(sql, null);
				Log.i("", "tag ssss=ddd=="+"ss"+c.getCount());
				
				if (c.moveToFirst()) { // 判断结果集的第一个对象
					do {
					Log.i("", "tag ssss=ddd=="+"ss="+c.getString(0).toString()+"="+c.getString(1).toString());
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("e_isselect", "0");
						map.put("e_id", c.getString(0).toString());
						map.put("e_name", c.getString(1).toString());
						map.put("e_proced", c.getString(2).toString());
						map.put("e_videoUrl", c.getString(3).toString());
						// The image column here is index 4, because e_proced takes index 2.
						if (c.getString(4).toString().trim().equals("")) {
							map.put("e_exerciseImage", R.drawable.icon_e);	
						}else {
							if (comFunction.isFileExist(
									context.getString(R.string.app_img_path)
											+ comFunction
													.getImgName(c
															.getString(4)
															.toString()))) {
								map.put("e_exerciseImage",
										context.getString(R.string.app_img_path)
												+ comFunction
														.getImgName(c
																.getString(4)
																.toString()));
							} else {
								// 不存在
								map.put("e_exerciseImage",
										isPreferences.getSp().getString(
												"defaultServerUrl", "")
												+ c.getString(4)
														.toString());
							}
						}
						map.put("e_createdTime", c.getString(5).toString());
						list.add(map);
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				Log.i("", "tag ssss=ddd=="+"ss"+e.getMessage());
				list = new ArrayList<HashMap<String, Object>>();
			}

			dbOpen.close();
			return list;
		}
	 
	 //获取资源数量
		public static int getResourceCount(Context context) {
			int rc = 0;

			dbOpen = comFunction.dbOpen(context);
			Cursor c = null;
			String sql = " select resourceId,type,versionNo from sb_resource_version ";

				try {
					
					 c = dbOpen.rawQuery(sql, null);

					
				} catch (Exception e) {
				}
				
			// c stays null when the query throws, which gives 0. The count is read before the
			// database closes, as the cursor fills from it.
			if(c != null){
				// c stays null when the query throws, which gives 0. The count is read before the
				// database closes, because the cursor fills from it.
				rc = c.getCount();

				c.close();	
			}
			
			dbOpen.close();
			
			return rc;
		}
		//获得资源JSON数据
		public static String getResourceData(Context context) {
			String rdstring = "";

			dbOpen = comFunction.dbOpen(context);
			
			String sql = " select resourceId,type,versionNo from sb_resource_version ";

				try {
					
					Cursor c = dbOpen.rawQuery(sql, null);
					
					if (c.moveToFirst()) { 
						do {
							// Adds a comma before every object except the first. Two rows give
							// "{...},{...}" with single-quoted values and no surrounding brackets;
							// no rows, or a failed query, give an empty string.
							if(!rdstring.equals("")){
								rdstring+=",";
							}
							
							rdstring += "{'resourceId':'"+c.getString(0).toString()+"','type':'"+c.getString(1).toString()+"','versionNo':'"+c.getString(2).toString()+"'}";
							
						} while (c.moveToNext());
					}
					c.close();
				} catch (Exception e) {
				}
				
			dbOpen.close();
			return rdstring;
		}
	 
	 
}
