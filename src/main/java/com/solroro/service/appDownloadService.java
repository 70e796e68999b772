/*
 * Runs a background service that, on a start action, reads the unfinished exercises of the current
 * language from sb_exercise and starts a ServerDownloadAsync for up to five enabled ones. On a
 * stop action it pauses those tasks, writes their progress back through BeanHelper.update, and
 * then cancels them. The static lists dlslist and downTasks are index-aligned: entry i of
 * downTasks maps row i's e_id to that row's task, or to null when no task runs for it. Tasks
 * report to the static mHandler by row index, and mHandler updates dlslist in place for saveDLData
 * to persist.
 */
package com.solroro.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solroro.download.BeanHelper;
import com.solroro.download.ServerDownloadAsync;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class appDownloadService extends Service {
	private sPreferences isPreferences;

	/**
	 * One single-key map per dlslist row, in the same order, so index i here and in dlslist always
	 * refer to the same exercise.
	 */
	public static List<HashMap<String, ServerDownloadAsync>> downTasks = new ArrayList<HashMap<String, ServerDownloadAsync>>();
	private SQLiteDatabase dbOpen;

	/**
	 * Static so the static mHandler can write progress into it; each map holds one sb_exercise row
	 * plus the e_isloading flag.
	 */
	private static List<HashMap<String, Object>> dlslist = new ArrayList<HashMap<String, Object>>();

	/**
	 * 1 when the defaultLanguage preference is "zh", which is also its default, otherwise 2; it
	 * filters e_language in the query.
	 */
	private int intlang = 2;
	

	@Override
	public IBinder onBind(Intent arg0) {
		// Only started through onStartCommand actions; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action throws inside this try and is swallowed, so the command is
		// simply ignored.
		try {
			if (intent.getAction().equals("sbg_download_start")) {
				Log.i("", "tag ssssbg_download sss");
				startDownload();
			}
			
			if (intent.getAction().equals("sbg_download_stop")) {
				Log.i("", "tag ssssbg_download ssseee");
				stopDownload();
			}
			
		} catch (Exception e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Pausing comes first so the tasks stop changing dlslist, then progress is saved while dlslist
	 * still holds it, and only then does clearData cancel and empty both lists.
	 */
	private void stopDownload() {
		stopAsync();
		saveDLData();
		clearData();
	}
	
	
	// 读取未完成的练习并启动下载（最多同时 5 个）
		private void initDownLData() {
			isPreferences = new sPreferences(this);
			if (isPreferences.getSp().getString("defaultLanguage", "zh")
					.equals("zh")) {
				intlang = 1;
			} else {
				intlang = 2;
			}
			try {
				// Emptied before reading so indices restart at 0 and stay aligned with the
				// downTasks entries added below.
				dlslist.clear();
				downTasks.clear();
				
				dbOpen = comFunction.dbOpen(this);
				try {
					int s_count = 0;
					String sql = " select e_id,e_name,e_videoUrl,e_exerciseImage,e_percent,e_completeSize,e_fileSize,e_isEnabled  from sb_exercise  where  e_isFinished = 0 and e_language="
							+ intlang + " order by e_createdTime desc   ";

					Cursor c = dbOpen.rawQuery(sql, null);
					Log.i("", "tag ssssbg_download sss c= " + c.getCount());
					if (c.moveToFirst()) { // 判断结果集的第一个对象
						do {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("e_isselect", 0);
							map.put("e_id", c.getString(0).toString());
							map.put("e_name", c.getString(1).toString());
							map.put("e_videoUrl", c.getString(2).toString());
							map.put("e_percent", c.getInt(4));
							map.put("e_completeSize", c.getLong(5));
							map.put("e_fileSize", c.getLong(6));
							map.put("e_isEnabled", c.getInt(7));
							
							// Only enabled rows count towards the limit of five. With seven
							// enabled rows, the first five in e_createdTime descending order get
							// "1" and the last two get "0", as does every disabled row.
							if (c.getInt(7)==1) {
								if(s_count<5){
									s_count+=1;
									map.put("e_isloading", "1");
								}else {
									map.put("e_isloading", "0");
								}
							}else {
								map.put("e_isloading", "0");
							}
							
							
							dlslist.add(map);
						} while (c.moveToNext());
					}
					c.close();
				} catch (Exception e) {
					Log.i("", "tag sss=sss==" + e.getMessage());
					// On any read failure no rows are kept, so no tasks start.
					dlslist = new ArrayList<HashMap<String, Object>>();
				}

				dbOpen.close();
				int len = dlslist.size();
				Log.i("", "tag ssssbg_download sss = " + len);
				for (int i = 0; i < len; i++) {
					ServerDownloadAsync mSDownAsync = null; 
					if(dlslist.get(i).get("e_isloading").toString().equals("1")){
						mSDownAsync = new ServerDownloadAsync(this, mHandler);
						// The fourth argument is the row index as a string; the task sends it back
						// in msg.obj so mHandler knows which row to update.
						mSDownAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								dlslist.get(i).get("e_id").toString(),
								dlslist.get(i).get("e_videoUrl").toString(),
								dlslist.get(i).get("e_completeSize").toString(), i + "");
					}

					// An entry is added even for rows that are not loading, holding null, so
					// downTasks keeps one entry per dlslist row.
					HashMap<String, ServerDownloadAsync> map = new HashMap<String, ServerDownloadAsync>();
					map.put(dlslist.get(i).get("e_id").toString(), mSDownAsync);
					downTasks.add(map);
				}
			} catch (Exception e) {
			}

		}

	private void startDownload() {
		// An earlier start's tasks are cancelled first (their progress is saved as it goes, and a
		// cancelled task writes nothing more over the new task's row), as the row index each
		// reports by would point into the new rows.
		clearData();
		initDownLData();
	}

	// 停止异步线程
	private void stopAsync() {
		try {
			int len = downTasks.size();
			for (int i = 0; i < len; i++) {
				// Looks up the task by the e_id of the same index in dlslist, relying on the two
				// lists staying aligned.
				ServerDownloadAsync mDownAsync = downTasks
						.get(i)
						.get(dlslist.get(i).get("e_id").toString());
				if (mDownAsync != null) {
					mDownAsync.pause();
				}
			}
		} catch (Exception e) {
		}

	}

	// 保存数据
	private void saveDLData() {
		int len = dlslist.size();
		for (int i = 0; i < len; i++) {
			int fin = 0;
			// The percent may be an Integer or a Long after mHandler writes to it, so it is parsed
			// from its string form. A row at 100 or more is stored as finished.
			int p = Integer.parseInt(dlslist.get(i).get("e_percent").toString());
			if (p >= 100) {
				fin = 1;
			}
			BeanHelper.update(this, dlslist.get(i).get("e_id").toString(),
					Integer.parseInt(dlslist.get(i).get("e_isEnabled").toString()),
					fin, 
					p,
					Long.parseLong(dlslist.get(i).get("e_completeSize").toString()),
					Long.parseLong(dlslist.get(i).get("e_fileSize").toString())
					);
		}
	}

	// 清空数据
	private void clearData() {
		try {
			int len = downTasks.size();
			for (int i = 0; i < len; i++) {
				// Cancelling with true also interrupts a running task, so a cleared task stops
				// updating the lists.
				ServerDownloadAsync mDownloaderAsync = downTasks.get(i).get(dlslist.get(i).get("e_id").toString());
				if (mDownloaderAsync != null) {
					mDownloaderAsync.cancel(true);
				}
			}
		} catch (Exception e) {
		}
		dlslist.clear();
		downTasks.clear();
	}

	/**
	 * 接收下载进度：1 为进度更新，101 为下载结束
	 */
	@SuppressLint("HandlerLeak")
	private static Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {

			// msg.obj carries the row index, arg1 the bytes done and arg2 the total size; what 1
			// is progress and 101 is completion.
			switch (msg.what) {
			case 1:
				int postion = Integer.parseInt(msg.obj.toString());
				int curSize = msg.arg1;
				int fSize = msg.arg2;
				// For example, 2500 of 10000 bytes gives 0.25 * 100, which is 25. A zero fSize
				// yields Infinity or NaN as a double, and the int cast turns these into
				// Integer.MAX_VALUE or 0.
				int percent = (int) ((double) curSize / (double) fSize * 100);

				// The index check drops messages that point past the current list, as happens when
				// the list was cleared or reloaded with fewer rows.
				if (dlslist.size() > postion) {
					dlslist.get(postion).put("e_completeSize", curSize);
					dlslist.get(postion).put("e_fileSize", fSize);
					dlslist.get(postion).put("e_percent", percent);
				}

				break;

			case 101:
				int p = Integer.parseInt(msg.obj.toString());
				int cs = msg.arg1;
				int fs = msg.arg2;
				int pt = (int) ((double) cs / (double) fs * 100);

				if (dlslist.size() > p) {
					dlslist.get(p).put("e_completeSize", cs);
					dlslist.get(p).put("e_fileSize", fs);
					dlslist.get(p).put("e_percent", pt);
					
					ServerDownloadAsync mDownl2 = downTasks
							.get(p)
							.get(dlslist.get(p)
									.get("e_id")
									.toString());
					
					// Replacing the finished task with null makes stopAsync and clearData skip it,
					// so a completed download is neither paused nor cancelled.
					if(mDownl2 != null){
						mDownl2 = null;
						downTasks.get(p).put(dlslist.get(p)
										.get("e_id")
										.toString(), mDownl2);
					}

				}
				break;
			default:
				break;
			}
		}
	};

}
