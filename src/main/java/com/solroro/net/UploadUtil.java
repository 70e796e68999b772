/*
 * Keeps one shared instance whose listener receives upload results. uploadFile builds the
 * multipart body by hand on a new thread: one text part per params entry, then the file part named
 * fileKey with its file name and a generic binary type, streamed in 8 KB chunks, then the closing
 * boundary. The outcome is posted through a main-looper Handler, so onUploadDone runs on the UI
 * thread with the HTTP status text or the exception's message.
 */
package com.solroro.net;

import android.os.Handler;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Posts a file and form fields as multipart/form-data on a worker thread. */
public class UploadUtil {
	private static UploadUtil instance = new UploadUtil();
	/**
	 * One listener serves every upload, so whichever was set last receives all results, including
	 * those of uploads started earlier.
	 */
	private OnUploadProcessListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnUploadProcessListener {
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(int uploadSize);

		void initUpload(int fileSize);
	}

	public static UploadUtil getInstance() {
		return instance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.listener = listener;
	}

	/** Reports onUploadDone(1, reply) on HTTP 2xx, else (0, the failure), on the main thread. */
	public void uploadFile(final String filePath, final String fileKey, final String requestURL, final Map<String, String> params) {
		new Thread() {
			public void run() {
				int code = 0;
				String msg;
				try {
					// The boundary comes from the current time in milliseconds; each part opens
					// with "--" plus it, and the body ends with it followed by "--".
					String boundary = "----" + System.currentTimeMillis(), crlf = "\r\n";
					HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					// Every form field becomes its own part, written as UTF-8, before the file
					// part.
					for (Map.Entry<String, String> e : params.entrySet()) {
						out.write(("--" + boundary + crlf + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + crlf + crlf + e.getValue() + crlf).getBytes("UTF-8"));
					}
					File f = new File(filePath);
					out.write(("--" + boundary + crlf + "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + f.getName() + "\"" + crlf
							+ "Content-Type: application/octet-stream" + crlf + crlf).getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(f);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
					in.close();
					// The CRLF here ends the file's raw bytes before the closing boundary line.
					out.write((crlf + "--" + boundary + "--" + crlf).getBytes("UTF-8"));
					out.close();
					// Any 2xx status, such as 200 or 201, gives code 1; 404 or 500 gives 0 with
					// the status still in the message.
					code = conn.getResponseCode() / 100 == 2 ? 1 : 0;
					msg = "HTTP " + conn.getResponseCode();
				} catch (Exception e) {
					// String.valueOf turns a null exception message into the text "null", so the
					// listener never gets a null message.
					msg = String.valueOf(e.getMessage());
				}
				// The results are copied into finals so the posted Runnable can read them.
				final int c = code;
				final String m = msg;
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onUploadDone(c, m);
					}
				});
			}
		}.start();
	}
}
