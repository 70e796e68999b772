/*
 * Downloads one exercise video in the background, resuming from the bytes already saved, and
 * reports progress both to a handler and to sb_exercise. doInBackground fills eid, done and total,
 * which onProgressUpdate and onPostExecute then read on the UI thread. pause() sets a volatile
 * flag that the copy loop checks between reads. A paused run therefore ends early with false and
 * keeps the partial file on disk for the next resume.
 */
package com.solroro.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.pref.sPreferences;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * appDownloadService's task. params: e_id, video url, bytes already saved, row index. Resumes with
 * an HTTP Range into app_tmp_path + e_id + "." + suffix, sends the handler what=1 (progress) and
 * what=101 (the end) with obj = row index, arg1 = bytes done, arg2 = total, and records progress
 * and completion in sb_exercise (on the UI thread, as BeanHelper's other users).
 */
public class ServerDownloadAsync extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private Handler mHandler;
	private volatile boolean paused = false;
	private String eid, row;
	private long done, total;

	public ServerDownloadAsync(Context context, Handler mHandler) {
		this.context = context;
		this.mHandler = mHandler;
	}

	public void pause() {
		paused = true;
	}

	/**
	 * This is the integer percent of done over total, and it is 0 while total is unknown (-1) or
	 * zero. For example, 3,000,000 of 12,000,000 bytes gives 25.
	 */
	private int percent() {
		return total > 0 ? (int) (done * 100 / total) : 0;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		eid = params[0];
		done = Long.parseLong(params[2]);
		row = params[3];
		// An address without a scheme is treated as a path on the server and is prefixed with the
		// defaultServerUrl preference.
		String url = params[1].startsWith("http") ? params[1] : new sPreferences(context).getSp().getString("defaultServerUrl", "") + params[1];
		File file = new File(context.getString(R.string.app_tmp_path) + eid + "." + comFunction.getSuffix(params[1]));
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);
			conn.setReadTimeout(Conf.NET_TIMEOUT_CONNECT);
			conn.setRequestProperty("Range", "bytes=" + done + "-");
			int code = conn.getResponseCode();
			if (code == 416 && done > 0) { // nothing left past what is saved
				total = done;
				return true;
			}
			if (code == HttpURLConnection.HTTP_OK) done = 0; // the whole file came: start over
			else if (code != HttpURLConnection.HTTP_PARTIAL) return false;
			long len = conn.getContentLengthLong();
			// A 206 reply's Content-Length counts only the remaining bytes, so the saved count is
			// added to it: 4,000,000 saved plus 6,000,000 remaining gives 10,000,000. An unknown
			// length keeps total at -1 until the stream ends.
			total = len < 0 ? -1 : done + len;
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			// Truncating to done drops any bytes past the resume point. After a 200 has reset done
			// to 0, it empties the file before the rewrite.
			out.setLength(done);
			out.seek(done);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n, last = -1;
			while (!paused && !isCancelled() && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// Progress is published only when the whole percent changes, so the database and
				// handler get at most about 101 updates rather than one per 8 KB buffer.
				if (percent() != last) publishProgress(last = percent());
			}
			out.close();
			in.close();
			// When the length was unknown, reaching the end of the stream sets total to the bytes
			// received, so the run counts as complete.
			if (total < 0) total = done;
			return !paused && !isCancelled() && done >= total;
		} catch (Exception e) {
			return false;
		}
	}

	private void send(int what) {
		Message msg = Message.obtain(mHandler, what, row);
		// The long sizes are cast to int for the message fields, so they carry the true value only
		// below 2^31 bytes.
		msg.arg1 = (int) done;
		msg.arg2 = (int) total;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		BeanHelper.update(context, eid, 1, 0, values[0], done, total);
		send(1);
	}

	@Override
	protected void onPostExecute(Boolean finished) {
		if (finished) {
			BeanHelper.update(context, eid, 1, 1, 100, done, total);
		} else {
			// A failed or paused run still stores its percent and byte counts, so the record
			// matches the partial file left on disk.
			BeanHelper.update(context, eid, 1, 0, percent(), done, total);
		}
		// 101 is sent for success and failure alike; the message carries no outcome beyond arg1
		// and arg2.
		send(101);
	}
}
