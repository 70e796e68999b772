/*
 * Downloads one file over HTTP on a background thread, resuming at a byte offset and writing into
 * a local file named from the id and the URL suffix under app_tmp_path. doInBackground reads
 * 2048-byte blocks, records percent and sizes in the DownloaderUtils lists at this task's
 * position, and posts progress messages. Other threads steer the loop by calling pause(),
 * continued() and deleted(), which set flags the loop checks. onPostExecute then runs on the UI
 * thread, saves the final state through BeanHelper.update and posts the closing message, unless
 * the task was cancelled.
 */
package com.solroro.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solroro.function.comFunction;
import com.solroro.main.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * params are the id, the URL and the byte count already saved. Messages sent: 1 for progress, 100
 * for done, 101 for a failed download, 102 for deleted.
 */
public class DownloaderAsync extends AsyncTask<String, Integer, String> {

	private Context context;
	private Handler mHandler;
	private long fileSize;
	/**
	 * Inclusive last byte index, fileSize - 1, used as the end of the Range header.
	 */
	private long endSize;
	/**
	 * Bytes already in the file. It is both the seek offset and the start of the range, and it
	 * grows by each block written.
	 */
	private long compSize;
	private String eid;
	private String eurl;
	private volatile boolean loading = true;
	private boolean iscancel = false;
	private boolean isdel = false;
	private volatile boolean paused = false;
	private boolean failed = false;
	/**
	 * Index into the DownloaderUtils lists, looked up again from eid for every block, since the
	 * task's slot can change.
	 */
	private int position = 0;


	public DownloaderAsync(Context context, Handler mHandler) {
		this.context = context;
		this.mHandler = mHandler;
	}

	 

	/**
	 * 初始化下载需要的参数
	 * 
	 */
	private void initData() {
		try {
			fileSize = comFunction.getUrlFileSize(eurl);
			endSize = fileSize -1;
			File mpath = new File(context.getString(R.string.app_tmp_path));
			if (!mpath.exists()) {
				// mkdir creates only the last directory level and does nothing if the parent is
				// missing.
				mpath.mkdir();
			}
			File file = new File(context.getString(R.string.app_tmp_path)+eid+"."+comFunction.getSuffix(eurl));
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {

		}
	}

 
	
	@Override
	protected String doInBackground(String... params) {
		eid = params[0];
		eurl = params[1];
		// params[2] must be a decimal number; a bad value throws here, outside the try block.
		compSize = Long.parseLong(params[2]);
		initData();
		HttpURLConnection conn = null;
		RandomAccessFile outFile = null;

		InputStream is = null;
		try {
			// Without the file's size no range or percent can be worked out, so the download
			// fails as on an I/O error.
			if (fileSize <= 0) throw new IOException("no file size");
			URL url = new URL(eurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setAllowUserInteraction(true);
			// 设置超时设置
			conn.setConnectTimeout(Conf.NET_TIMEOUT_READ);
			conn.setReadTimeout(Conf.NET_TIMEOUT_READ);
			// 设置请求类型GET
			conn.setRequestMethod("GET");

			// 设置请求属性
			conn.setRequestProperty("Range", "bytes=" + compSize + "-" + endSize);

			outFile = new RandomAccessFile(
					context.getString(R.string.app_tmp_path)+eid+"."+comFunction.getSuffix(eurl), "rw");
			// 设置开始写文件的位置从compSize开始，即断点续传
			outFile.seek(compSize);
			
		

			is = conn.getInputStream();
			byte[] buffer = new byte[2048];

			int length = -1;

			// loading is checked before each read, so after deleted() no further block is read.
			while (loading && (length = is.read(buffer)) != -1) {
				position = DownloaderUtils.getPosition(eid);
				// While paused, the loop waits in 500 ms steps, until continued() or deleted().
				while(paused && loading){  
                    Thread.sleep(500);
                }
				outFile.write(buffer, 0, length);
				compSize += length;

				// With compSize 2500 and fileSize 10000, percent is 25.
				int percent =   (int) (((double) compSize / (double) fileSize)*100);
				
				
				
				DownloaderUtils.percentList.get(position).put(eid, percent+"");
				DownloaderUtils.curSizeList.get(position).put(eid, compSize+"");
				DownloaderUtils.fileSizeList.get(position).put(eid, fileSize+"");
				
				
				// Reaching 100 leaves without a progress message; onPostExecute then sends message
				// 100.
				if (percent >= 100) {
					break;
				}
				
				
				
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = position;  
				msg.arg1 = (int) compSize;
				msg.arg2 = (int) fileSize;
				// Progress is posted only while DownloaderUtils.downTasks holds at least one task.
				if (DownloaderUtils.downTasks.size() > 0 ) {
					mHandler.sendMessage(msg);
				}
			}

			is.close();
			outFile.close();
			conn.disconnect();
		} catch (MalformedURLException e1) {
			failed = true;
			Log.i("", "tag sososos=MalformedURLException");
			System.out.println("e1");
		} catch (ProtocolException e2) {
			failed = true;
			Log.i("", "tag sososos=ProtocolException");
		} catch (IOException e3) {
			// Every failure sets the failed flag, which onPostExecute turns into message 101 and a
			// saved partial state. An interrupt comes only from cancel(true), after which
			// onCancelled runs instead of onPostExecute.
			failed = true;
			Log.i("", "tag sososos=IOException");	
		}catch (InterruptedException e) {
			Log.i("", "tag sososos=InterruptedException");
			e.printStackTrace();
		} catch (Exception e) {
			failed = true;
			Log.i("", "tag sososos=Exception");
		} finally {

			// Ends any pause wait; the streams are closed here only if the input stream was
			// opened.
			loading = false;
			if (is != null) {
				try {
					is.close();
					if (outFile != null)
						outFile.close();
					if (conn != null)
						conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		
		return null;
	}

 
	
	@SuppressLint("NewApi")
	@Override
	protected void onPostExecute(String result) {
		if (failed) {
			Message msg = Message.obtain();
			msg.what = 101;
			msg.obj = eid;
			msg.arg1 = position;
			mHandler.sendMessage(msg);

			DownloaderUtils.isloadingList.get(position).put(eid, 0+"");
			// The fileSize guard avoids dividing by zero when the size was never found.
			int percent =  fileSize > 0 ? (int) (((double) compSize / (double) fileSize)*100) : 0;
			// A failure after every byte has arrived is still saved as finished, with enabled 0;
			// otherwise the saved state keeps the enabled flag from isEnabledList.
			if (percent >= 100) {
				BeanHelper.update(context, eid, 0, 1, percent, compSize, fileSize);
			}else{
				// 数据库更新数据
				 BeanHelper.update(context, eid, Integer.parseInt(DownloaderUtils.isEnabledList.get(position).get(eid).toString()), 0, percent, compSize, fileSize);
		    }
       } else {
    	   if(!iscancel){
				Message msg = Message.obtain();
				// A deleted task reports 102 and writes nothing to the database; a normal end is
				// saved as finished at 100 percent.
				if(isdel){
					msg.what = 102;
				}else{
					// 数据库更新数据
					BeanHelper.update(context, eid , 0, 1, 100, compSize, fileSize);
					msg.what = 100;
				}
				 msg.obj = eid;
				 mHandler.sendMessage(msg);

    	   }
       } 

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	 
	
	
	public void pause() {
		paused = true; 
	}

	/**
	 * 恢复下载
	 */
	public void continued() {
		paused = false;
	}

	/**
	 * 停止下载，并标记为删除
	 */
	public void deleted() {
		// Also ends a pause wait, because that loop needs loading to stay true. The block already
		// read is still written before the read loop stops.
		loading = false;
		isdel = true;
	}

	/**
	 * 取消下载，不删除已经下载的文件
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancel(). iscancel suppresses the
		// closing message, and clearing loading stops the read loop at its next check.
		Log.d("debug", "onCancelled");
		loading = false;
		iscancel = true;
		super.onCancelled();
	}  
	
	public boolean isPaused() {
		return paused;
	}
}
