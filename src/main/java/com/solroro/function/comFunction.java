/*
 * Static helpers that hold no state of their own beyond the sPreferences values they read. They
 * cover toasts, the connectivity check, the local SQLite schema, BLE name parsing, files, bitmaps,
 * locale-aware dates, input rules and the JSON-over-HTTP client. Every server request goes through
 * call, which prefixes defaultServerUrl, percent-encodes the action path, optionally adds Basic
 * auth and role headers, and returns a three-string array that screens test by its first element.
 * The date helpers compare days as yyyyMMdd numbers or strings, so the time of day never affects a
 * comparison.
 */
package com.solroro.function;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.solroro.download.Conf;
import com.solroro.pref.sPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared helpers: server calls, the local database, files, bitmaps, dates and input rules.
 */
public class comFunction {

	// ---------- UI, environment, database ----------

	public static void toastMsg(String msg, Context c) {
		Toast.makeText(c, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg2(String msg, Context c) {
		Toast.makeText(c, msg == null ? "" : msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * This is true for any connected network type, and false when there is no active network.
	 */
	public static boolean isWiFi_3G(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Logout clears m_id only, so m_id tells whether someone is logged in.
	public static boolean isLogining(Context c) {
		return !new sPreferences(c).getSp().getString("m_id", "").equals("");
	}

	/**
	 * The platform's status_bar_height dimension is looked up by name, and the result is 0 where
	 * that resource is missing.
	 */
	public static int getStatusHeight(Activity a) {
		int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? a.getResources().getDimensionPixelSize(id) : 0;
	}

	/** A fresh handle per call (callers close it); the tables are made on the first open. */
	public static SQLiteDatabase dbOpen(Context c) {
		// getVersion is 0 only for a newly created file, so the schema is built once and
		// setVersion(1) marks it as done. Existing databases skip this block entirely, so a table
		// added later needs its own version step.
		SQLiteDatabase db = c.openOrCreateDatabase("solroro.db", Context.MODE_PRIVATE, null);
		if (db.getVersion() == 0) {
			// e_id is the primary key, so a second insert of the same exercise conflicts instead
			// of adding a row.
			db.execSQL("create table if not exists sb_exercise (e_id text primary key, e_language integer, e_name text, e_func text, e_proced text, e_note text, e_comment text, e_createdTime text, e_category text, e_videoUrl text, e_exerciseImage text default '', e_isEnabled integer default 1, e_isFinished integer default 0, e_percent integer default 0, e_completeSize integer default 0, e_fileSize integer default 0)");
			// e_id is the key here too, so a REPLACE with the same e_id but another date or sort
			// deletes the old row along with its e_isdone. The trigger below skips only inserts
			// whose e_id, e_language, e_adddate and e_sort all match an existing row.
			db.execSQL("create table if not exists sb_tmp_exercise (e_id text primary key, e_language integer, e_adddate integer, e_sort integer, e_isdone integer default 0)");
			// calendarViewActivity's REPLACE of a day's rows on each reload keeps the done marks of rows that didn't change
			db.execSQL("create trigger if not exists sb_tmp_keep before insert on sb_tmp_exercise when exists (select 1 from sb_tmp_exercise where e_id=new.e_id and e_language=new.e_language and e_adddate=new.e_adddate and e_sort=new.e_sort) begin select raise(ignore); end");
			db.execSQL("create table if not exists sb_notifi (notifiId text, notifiContent text, notifiTime text, notifiType integer, notifiIsdel integer default 0, notifiLang text, notifiIsReaded integer default 0, notifiIsUid text, notifiSort integer)");
			db.execSQL("create table if not exists sb_resource_version (resourceId text primary key, type text, versionNo text)");
			db.execSQL("create table if not exists sb_city (city_code text, city_name text, city_type text, city_parent_code text, city_level text, city_c_code text)");
			db.execSQL("create table if not exists sb_county (c_code text, c_name text, c_type text)");
			db.setVersion(1);
		}
		return db;
	}

	/** The device name in BLE advertising data (complete name, else shortened), "" if none. */
	public static String getDName(byte[] scanRecord) {
		String name = "";
		// Advertising data is a series of structures, each one a length byte, a type byte and
		// length-1 data bytes, so i steps by length+1. A zero or negative (above 127) length byte
		// ends the walk.
		for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
			int len = scanRecord[i], type = scanRecord[i + 1];
			// Type 0x09 always overwrites, while 0x08 is taken only if no name has been found yet,
			// so the complete name wins in either order. For example, 02 01 06 05 09 61 62 63 64
			// gives "abcd", read from index 5 with length 4.
			if ((type == 0x09 || type == 0x08 && name.equals("")) && i + 1 + len <= scanRecord.length) {
				name = new String(scanRecord, i + 2, len - 1, java.nio.charset.StandardCharsets.UTF_8);
			}
		}
		return name;
	}

	// ---------- files and text ----------

	public static boolean isNullorSpace(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static boolean delFile(String path) {
		return new File(path).delete();
	}

	public static String getImgName(String path) {
		// Without a slash, lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getSuffix(String url) {
		// This takes the text after the last dot anywhere in the string, and a string with no dot
		// is returned whole.
		return url.substring(url.lastIndexOf('.') + 1);
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Uses binary units with one decimal: 1536 gives "1.5K" and 5,242,880 gives "5.0M". Locale.US
	 * keeps the decimal separator a dot.
	 */
	public static String getSize(long bytes) {
		if (bytes < 1024) return bytes + "B";
		if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fK", bytes / 1024.0);
		return String.format(Locale.US, "%.1fM", bytes / 1048576.0);
	}

	/**
	 * Only the Content-Length header is read, giving -1 when the server sends none; no read
	 * timeout is set.
	 */
	public static long getUrlFileSize(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);
		long size = conn.getContentLengthLong();
		conn.disconnect();
		return size;
	}

	/** Downloads url to dest; throws on any failure. */
	public static void downloadFile(String url, String dest) throws Exception {
		HttpURLConnection conn = open(url, Conf.NET_TIMEOUT_CONNECT);
		// A non-2xx status throws before the destination is opened, so a failed request leaves any
		// existing file at dest untouched.
		if (conn.getResponseCode() / 100 != 2) throw new Exception("HTTP " + conn.getResponseCode());
		new File(dest).getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(dest);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		out.close();
		in.close();
	}

	/** Integer part of a score or percent: "66.7" gives "66"; text without a number gives "0". */
	public static String getIntScore(String s) {
		try {
			// The cast truncates toward zero, so "-2.5" gives "-2". Null or non-numeric text falls
			// through to "0".
			return String.valueOf((int) Double.parseDouble(s));
		} catch (Exception e) {
			return "0";
		}
	}

	/** The digits of a time, as a number to sort by: "2015-03-12 10:30:45" gives 20150312103045. */
	public static String getStringSort(String time) {
		String digits = time.replaceAll("\\D", "");
		// The digit strings sort like the times only when all the times share one layout; text
		// with no digits gives "0".
		return digits.equals("") ? "0" : digits;
	}

	public static String getSumFoneTtwo(int n) {
		// Pads 0 to 9 to two digits, so 7 gives "07"; 10 and above pass through unchanged.
		return n < 10 ? "0" + n : "" + n;
	}

	// ---------- bitmaps ----------

	public static Bitmap createBitmapByUrl(String url) {
		// A non-2xx reply makes getInputStream throw, and any network failure returns null;
		// decodeStream also returns null for data that isn't an image.
		try {
			HttpURLConnection conn = open(url, Conf.NET_TIMEOUT_CONNECT);
			InputStream in = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			return bm;
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap createBitmapByLocal(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** A local image scaled to the screen's width. */
	public static Bitmap createBitmapByLocal2(String path, Activity a) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		int w = a.getResources().getDisplayMetrics().widthPixels;
		// The height scales by the same factor to keep the aspect ratio: a 400x300 image on a
		// 1080-pixel-wide screen becomes 1080x810, with integer division rounding down. A null
		// decode passes through unchanged.
		return bm == null || bm.getWidth() == 0 ? bm : Bitmap.createScaledBitmap(bm, w, bm.getHeight() * w / bm.getWidth(), true);
	}

	public static void saveBitmap(Bitmap bm, String path) {
		// A null bitmap writes nothing, and write errors are caught here without reaching the
		// caller.
		if (bm == null) return;
		try {
			new File(path).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			// The format follows the extension, checked case-insensitively: .png stays PNG and
			// every other path is JPEG at quality 90.
			bm.compress(path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
		}
	}

	public static String bitmapToBase64(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is always JPEG, so any transparency is lost; NO_WRAP keeps the text free of
		// line breaks.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap getBitmap(String base64) {
		try {
			// DEFAULT accepts line breaks, so both this class's NO_WRAP output and wrapped Base64
			// decode. Bad input throws IllegalArgumentException, which is returned here as null.
			byte[] b = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------- dates ----------

	private static String format(String pattern, Date d, Locale locale) {
		// A new SimpleDateFormat is made per call because the class is not thread-safe, and a
		// shared instance could be used from several threads.
		return new SimpleDateFormat(pattern, locale).format(d);
	}

	private static boolean zh(Context c) {
		// Any defaultLanguage other than "zh" selects the English formats, and an unset preference
		// counts as Chinese.
		return new sPreferences(c).getSp().getString("defaultLanguage", "zh").equals("zh");
	}

	public static String getTodayTime() {
		return format("yyyy-MM-dd HH:mm:ss", new Date(), Locale.US);
	}

	/** The time of day as HHmm, e.g. "0930". */
	public static String getTodayTime2() {
		return format("HHmm", new Date(), Locale.US);
	}

	/** Today as the number yyyyMMdd, which grows with the date. */
	public static int getTodayTime3() {
		// Comparing these numbers orders days correctly, for example 20150312 < 20150401.
		return Integer.parseInt(format("yyyyMMdd", new Date(), Locale.US));
	}

	/** The server's date format, yyyy-MM-dd. */
	public static String getDateToString(Date d) {
		return format("yyyy-MM-dd", d, Locale.US);
	}

	/** Parses the getDateToString format (a longer text parses by its prefix); null if it can't. */
	public static Date getStringToDate(String s) {
		try {
			// The result is midnight in the default time zone. Lenient parsing rolls an
			// out-of-range month, so "2015-13-01" gives 2016-01-01; null or non-date text returns
			// null.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDateToString3(Context c, Date d) {
		// Chinese gives "2015年3月12日" and English gives the full month name, as in "March 12,
		// 2015".
		return zh(c) ? format("yyyy年M月d日", d, Locale.CHINA) : format("MMMM d, yyyy", d, Locale.ENGLISH);
	}

	public static String getDateToString4(Date d) {
		return format("yyyy.MM.dd", d, Locale.US);
	}

	public static String getDateToString6(Context c, Date d) {
		// Adds the full weekday name, as in "3月12日 星期四" or "Thursday, March 12".
		return zh(c) ? format("M月d日 EEEE", d, Locale.CHINA) : format("EEEE, MMMM d", d, Locale.ENGLISH);
	}

	public static String getDateToString_zh(Date d) {
		return format("yyyy年M月d日", d, Locale.CHINA);
	}

	public static String getDateToString_en(Date d) {
		return format("MMM d, yyyy", d, Locale.ENGLISH);
	}

	/** 0 when d is today, -1 before, 1 after. */
	public static int outDate(Date d) {
		// Only the sign of the difference of the two yyyyMMdd numbers is kept: 20150311 against a
		// today of 20150312 gives -1.
		return Integer.signum(Integer.parseInt(format("yyyyMMdd", d, Locale.US)) - getTodayTime3());
	}

	private static Date addDays(Date d, int n) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar.add carries over month and year ends, so adding 1 to 31 December gives 1
		// January of the next year, at the same clock time.
		cal.add(Calendar.DATE, n);
		return cal.getTime();
	}

	public static Date getBeforeDate(Date d) {
		return addDays(d, -1);
	}

	public static Date getAfterDate(Date d) {
		return addDays(d, 1);
	}

	/** Whether d is today or later than now's day. */
	public static boolean isInDateAreaL(Date d, Date now) {
		// These zero-padded yyyy-MM-dd strings sort as text in date order, so the time of day on
		// either date is ignored.
		return getDateToString(d).compareTo(getDateToString(now)) >= 0;
	}

	public static boolean isLeapYear(int y) {
		// This is the Gregorian rule: 2000 and 2024 are leap years, but 1900 is not.
		return y % 4 == 0 && y % 100 != 0 || y % 400 == 0;
	}

	/** A notification's time for the list: the time of day for today's, else the date and time. */
	public static String getTime(Context c, String time, String lang) {
		try {
			// Only a full yyyy-MM-dd HH:mm:ss text parses; anything else, including null, comes
			// back exactly as given.
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
			if (outDate(d) == 0) return format("HH:mm", d, Locale.US);
			// Any lang other than "zh" gets the English form, as in "Mar 12, 10:30".
			return lang.equals("zh") ? format("M月d日 HH:mm", d, Locale.CHINA) : format("MMM d, HH:mm", d, Locale.ENGLISH);
		} catch (Exception e) {
			return time;
		}
	}

	// ---------- input rules ----------

	public static boolean isEmail(String s) {
		// At least one dot is required after the @, so user@localhost fails; a null argument
		// throws.
		return s.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/** Passwords: 6 to 16 letters or digits. */
	public static boolean isNumAndABC(String s) {
		// A password of only letters or only digits passes, because the rule does not require a
		// mix.
		return s.matches("^[A-Za-z0-9]{6,16}$");
	}

	/** Whether the inserted text holds only digits, letters and Chinese. */
	public static boolean isNumAbcChinese(String s, int count) {
		// Both conditions must hold: the length equals count, and every character is a digit, an
		// ASCII letter or in U+4E00 to U+9FA5. An empty string with a count of 0 passes.
		return s.length() == count && s.matches("^[0-9A-Za-z\u4e00-\u9fa5]*$");
	}

	/** Whether a nickname stays within 20, a Chinese character counting 2. */
	public static boolean isOutCNum(String s, int end) {
		int n = 0;
		// Only U+4E00 to U+9FA5 count double; other characters count 1 per char, including each
		// half of a surrogate pair. Eight Chinese characters plus 4 letters make 20 and pass,
		// while 10 Chinese characters plus 1 letter make 21 and fail.
		for (char ch : s.toCharArray()) n += ch >= '\u4e00' && ch <= '\u9fa5' ? 2 : 1;
		return n <= 20;
	}

	// ---------- the server ----------

	private static String serverUrl(Context c) {
		// With no stored address, the URL stays relative, new URL rejects it, and call returns a
		// failure.
		return new sPreferences(c).getSp().getString("defaultServerUrl", "");
	}

	/** Encodes spaces, non-ASCII and other unsafe characters; a valid %xx stays as it is. */
	private static String encode(String act) {
		StringBuilder sb = new StringBuilder();
		for (byte b : act.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			int ch = b & 0xff;
			// Bytes 33 to 126 pass unless they are listed here, so / ? & = stay as they are and a
			// space becomes %20. Each UTF-8 byte of a Chinese character becomes its own %XX.
			if (ch > 32 && ch < 127 && "\"<>\\^`{|}".indexOf(ch) < 0) sb.append((char) ch);
			else sb.append(String.format("%%%02X", ch));
		}
		// A % not followed by two hex digits is escaped to %25, so "a%2Fb" keeps %2F while "50%"
		// becomes "50%25".
		return sb.toString().replaceAll("%(?![0-9A-Fa-f]{2})", "%25");
	}

	/**
	 * Both timeouts are in milliseconds: the connect timeout is the shared constant, and the read
	 * timeout is given per call.
	 */
	private static HttpURLConnection open(String url, int readTimeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);
		conn.setReadTimeout(readTimeout);
		return conn;
	}

	/**
	 * base + act; {"1", "", body} on HTTP 2xx, else {"0", message, body} with the message from the
	 * body's Comment or message, else the status or the failure. loginId null sends no account.
	 */
	private static String[] call(Context c, String method, String act, JSONObject in, String loginId, String password, String role, int readTimeout) {
		// body starts as "{}" so that a failure before any reply still returns parseable JSON in
		// slot 2.
		String body = "{}";
		try {
			HttpURLConnection conn = open(serverUrl(c) + encode(act), readTimeout);
			conn.setRequestMethod(method);
			// A null loginId makes an anonymous call with none of these headers. An empty loginId
			// still sends X-Role and any OpenId headers, only without Authorization.
			if (loginId != null) {
				if (!loginId.equals("")) {
					// The Basic credential is the Base64 of loginId:password encoded in UTF-8.
					conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((loginId + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
				}
				conn.setRequestProperty("X-Role", role);
				sPreferences sp = new sPreferences(c);
				// A stored openId adds X-OpenId and X-Platform alongside whatever Authorization
				// header was set.
				if (!sp.getSp().getString("openId", "").equals("")) {
					conn.setRequestProperty("X-OpenId", sp.getSp().getString("openId", ""));
					conn.setRequestProperty("X-Platform", sp.getSp().getString("platform", ""));
				}
			}
			// Only POST writes a body, so a GET request carries its parameters only through act.
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write((in == null ? "{}" : in.toString()).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// getErrorStream can be null when the server sent no body, and body then stays "{}".
			InputStream is = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = is.read(b)) != -1;) buf.write(b, 0, n);
				is.close();
				if (buf.size() > 0) body = buf.toString("UTF-8");
			}
			if (code / 100 == 2) return new String[] { "1", "", body };
			String msg = "HTTP " + code;
			try {
				JSONObject js = new JSONObject(body);
				// Comment takes priority over message. With neither key, or a body that isn't
				// JSON, msg stays "HTTP <code>", for example "HTTP 404".
				msg = js.optString("Comment", js.optString("message", msg));
			} catch (Exception e) {
			}
			return new String[] { "0", msg, body };
		} catch (Exception e) {
			// Failures such as a timeout, a bad address or an unreachable host end up here with
			// the exception's message.
			return new String[] { "0", e.getMessage() != null ? e.getMessage() : "Network error", body };
		}
	}

	/**
	 * These no-account overloads pass a null loginId, so no auth, role or OpenId headers are sent.
	 */
	public static String[] getDataFromServer_G(Context c, String act, JSONObject in) {
		return call(c, "GET", act, in, null, null, null, Conf.NET_TIMEOUT_READ);
	}

	public static String[] getDataFromServer_G(Context c, String act, JSONObject in, String loginId, String password, String role) {
		return call(c, "GET", act, in, loginId, password, role, Conf.NET_TIMEOUT_READ);
	}

	public static String[] getDataFromServer_P(Context c, String act, JSONObject in) {
		return call(c, "POST", act, in, null, null, null, Conf.NET_TIMEOUT_READ);
	}

	public static String[] getDataFromServer_P(Context c, String act, JSONObject in, String loginId, String password, String role) {
		return call(c, "POST", act, in, loginId, password, role, Conf.NET_TIMEOUT_READ);
	}

	/** G for the large area dictionary: a longer read timeout. */
	public static String[] getDataFromServer_G2(Context c, String act, JSONObject in, String loginId, String password, String role) {
		return call(c, "GET", act, in, loginId, password, role, 12 * Conf.NET_TIMEOUT_READ);
	}
}
