/*
 * Checks the main shell against the stub server and the app's SQLite database: the menu header's
 * name and avatar, what the start-up sync stores, the update prompt and its download, the About
 * screen, notification fetching, push registration and location saving. count opens the database
 * through comFunction.dbOpen and closes it on every call, so it holds no connection across the
 * app's own writes. serverApk edits the seeded resources in place, so each change lasts for the
 * rest of the test and every later start sees it.
 */
package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.solroro.function.comFunction;
import com.solroro.sql.SqlHelper;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main shell's menu header, the start-up sync, About, notifications, push binding, location. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTestBase {
	/**
	 * Reads column 0 of the first row, so the query must return at least one row.
	 */
	private int count(String sql) {
		SQLiteDatabase db = comFunction.dbOpen(c);
		Cursor k = db.rawQuery(sql, null);
		k.moveToFirst();
		int n = k.getInt(0);
		k.close();
		db.close();
		return n;
	}

	private void serverApk(String versionNo) throws Exception {
		JSONArray r = server.api.seed.getJSONArray("resources");
		// Every resource of type 3 gets the version; other entries are left as they are.
		for (int i = 0; i < r.length(); i++) if (r.getJSONObject(i).getString("type").equals("3")) r.getJSONObject(i).put("versionNo", versionNo);
	}

	/** The text of the update prompt, if it is the dialog shown last. */
	private static String prompt() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the last one has no update text, which tells the update
		// prompt apart from other dialogs.
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.tv_v_d_content);
		return t == null ? null : t.getText().toString();
	}

	private static Bitmap bitmap(ImageView v) {
		// Null for any drawable that is not a bitmap, so waitFor can poll until a photo is set.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void menuShowsTheMemberAndTheSavedProfile() throws Exception {
		keptAccount("tess@example.com", "secret1");
		// A 40 by 30 bitmap is uploaded as a data URI. Its width later tells it apart from the
		// 100-pixel photo chosen on the member page.
		String photo = "data:image/jpeg;base64," + comFunction.bitmapToBase64(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		String[] r = comFunction.getDataFromServer_P(c, "modifyUserInfo", new JSONObject().put("headPhoto", photo), "tess@example.com", "secret1", "2");
		sp.updateSp("m_l_headPhoto", new JSONObject(r[2]).getString("headPhoto"));   // as login keeps it
		// With the local file deleted, the app must fetch the photo at start, and it then saves it
		// under the name in m_headPhoto.
		new File(c.getString(R.string.app_img_path) + sp.getSp().getString("m_l_headPhoto", "")).delete();
		mainActivity main = (mainActivity) next(startApp());
		assertEquals("Tess", text(main, R.id.tv_m_name));
		ImageView avatar = (ImageView) main.findViewById(R.id.iv_avatar);
		waitFor(() -> bitmap(avatar) != null && bitmap(avatar).getWidth() == 40);
		assertTrue(new File(c.getString(R.string.app_img_path) + sp.getSp().getString("m_headPhoto", "")).exists());

		Activity member = page(main, R.id.ll_member);
		waitFor(() -> !text(member, R.id.tv_m_email).isEmpty());
		((EditText) member.findViewById(R.id.et_m_nickname)).setText("Nina");
		// Request code 2 with a bitmap in the data extra hands the member page a picked photo.
		shadowOf(member).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		click(member, R.id.btn_comp);
		// m_ischangge is raised once the profile save succeeds. Toggling the menu clears it and
		// refreshes the name and the avatar.
		waitFor(() -> sp.getSp().getBoolean("m_ischangge", false));
		main.toggleMenu(null);
		assertEquals("Nina", text(main, R.id.tv_m_name));
		assertEquals(100, bitmap(avatar).getWidth());
		assertFalse(sp.getSp().getBoolean("m_ischangge", true));
		ImageView again = (ImageView) next(startApp()).findViewById(R.id.iv_avatar);   // the next start shows the new photo too
		waitFor(() -> bitmap(again) != null && bitmap(again).getWidth() == 100);
	}

	@Test
	public void startUpSyncKeepsVersionsAreasLinksAndDownloadsTheNewApp() throws Exception {
		keptAccount("tess@example.com", "secret1");
		// With app version 1.1 on the server, start-up offers an update, and the saved package is
		// named after that version.
		serverApk("1.1");
		File apk = new File(c.getString(R.string.app_tmp_path) + "solroro_1_1.apk");
		apk.delete();
		mainActivity main = (mainActivity) next(startApp());
		waitFor(() -> count("select count(*) from sb_county") > 0 && prompt() != null);
		// Every resource and every exercise gets a version row, so both counts equal this sum.
		int resources = server.api.seed.getJSONArray("resources").length() + server.api.seed.getJSONArray("exercises").length();
		assertEquals(resources, count("select count(*) from sb_resource_version"));
		assertEquals(resources, SqlHelper.getResourceCount(c));
		assertEquals(1, count("select count(*) from sb_resource_version where resourceId='apk' and versionNo='1.1'"));
		assertTrue(count("select count(*) from sb_city where city_level='districts'") > 0);
		assertTrue(sp.getSp().getString("buylinkurl", "").endsWith("/buy.html"));
		assertTrue(sp.getSp().getString("help_en_url", "").endsWith("/help_en.html"));

		assertTrue(prompt().contains("1.1"));
		// Yes downloads the package and then starts an install intent. The saved file has the same
		// size as the stub server's package.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.length(), new File("stubs/server/media/apk/solroro.apk").length());

		// the kept versions go out at the next start: the dictionary is downloaded again only once it changed
		SQLiteDatabase db = comFunction.dbOpen(c);
		// A marker row with code xx survives a start that keeps the dictionary and is gone after
		// one that downloads it again.
		db.execSQL("insert into sb_county (c_code,c_name,c_type) values ('xx','stale','lang_en')");
		db.close();
		for (String area : new String[] { "1", "2" }) {
			server.api.seed.getJSONArray("resources").getJSONObject(0).put("versionNo", area);
			// buylinkurl is cleared, so its return marks that this start's sync has run.
			sp.updateSp("buylinkurl", "");
			next(startApp());
			waitFor(() -> !sp.getSp().getString("buylinkurl", "").isEmpty());
			// Gives an unwanted download time to show before the marker is checked.
			idle(300);
			// With version 1 the marker stays, so that version counts as unchanged. With version 2
			// the dictionary is downloaded again and the marker goes.
			int stale = area.equals("1") ? 1 : 0;
			waitFor(() -> count("select count(*) from sb_county") > 1 && count("select count(*) from sb_county where c_code='xx'") == stale);
		}
	}

	@Test
	public void aboutChecksTheVersionOpensHelpAndSendsFeedback() throws Exception {
		String id = keptAccount("tess@example.com", "secret1");
		sp.updateSp("defaultLanguage", "en");
		mainActivity main = (mainActivity) next(startApp());
		waitFor(() -> !sp.getSp().getString("help_en_url", "").isEmpty());
		// After the first start, versionNo is stored as an empty string, not left missing.
		assertEquals("", sp.getSp().getString("versionNo", "x"));
		Object apk = server.api.seed.getJSONArray("resources").remove(1);   // no app resource: neither the start nor About offers an update
		sp.updateSp("help_en_url", "");
		main = (mainActivity) next(startApp());
		waitFor(() -> !sp.getSp().getString("help_en_url", "").isEmpty());
		assertNull(prompt());
		click(page(main, R.id.ll_setting), R.id.rl_about);
		Activity about = next();
		click(about, R.id.rl_version);
		// Waits until the last dialog is hidden or a prompt appears; with no app resource no
		// prompt comes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || prompt() != null);
		assertNull(prompt());
		// The app resource goes back at the end of the array, and serverApk then sets it to 1.2.
		server.api.seed.getJSONArray("resources").put(apk);
		serverApk("1.2");
		click(about, R.id.rl_version);
		waitFor(() -> prompt() != null);
		assertTrue(prompt().contains("1.2"));
		assertTrue(text(about, R.id.tv_version_num).endsWith("1.2"));
		// About keeps the server's version under versionNo and shows it.
		assertEquals("1.2", sp.getSp().getString("versionNo", ""));

		click(about, R.id.rl_help);
		Activity help = next();
		assertTrue(help instanceof helpActivity);
		// defaultLanguage is en, so help loads the English help URL saved by the sync.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl().endsWith("/help_en.html"));

		click(about, R.id.rl_feedback);
		Activity fb = next();
		((EditText) fb.findViewById(R.id.et_feedback)).setText("More rounds please");
		click(fb, R.id.btn_send);
		waitFor(fb::isFinishing);
		assertEquals(1, server.api.suggestions.size());
		assertEquals("More rounds please", server.api.suggestions.get(0).getString("suggestion"));
		// The suggestion carries the account id as user; the toast is checked by its exact text.
		assertEquals(id, server.api.suggestions.get(0).getString("user"));
		assertEquals("感谢您的反馈", toast());
	}

	@Test
	public void openingTheMenuFetchesEachTypeOfNotification() throws Exception {
		String id = keptAccount("tess@example.com", "secret1");
		for (int i = 0; i < 12; i++) {   // 12 scores, the last two a second later (the kept time is to the second)
			if (i == 10) Thread.sleep(1100);
			server.api.note(id, "1", "练习得分 80", "Exercise score 80");
		}
		server.api.note(id, "2", "教练已通过", "Trainer accepted");
		mainActivity main = (mainActivity) next(startApp());
		TextView badge = (TextView) main.findViewById(R.id.tv_notificount);
		main.toggleMenu(null);
		// After the first menu open, type 1 holds one page of 10 of the 12 scores, and the badge
		// shows the kept no_thr_c_ count.
		waitFor(() -> sp.getSp().getInt("no_thr_c_" + id, 0) == 2);
		for (int t = 1; t <= 3; t++) assertEquals(t == 1 ? 10 : t == 3 ? 2 : 1, count("select count(*) from sb_notifi where notifiType=" + t + " and notifiIsUid='" + id + "'"));
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		main.toggleMenu(null);   // again: what is newer than the kept ones, the page after the first
		// The second open adds the two later scores, making type 1 12 and the table 15, which is
		// 12 + 1 + 2.
		waitFor(() -> count("select count(*) from sb_notifi where notifiType=1") == 12);
		idle(500);
		assertEquals(15, count("select count(*) from sb_notifi"));
		// The second fetch leaves the kept count unchanged.
		assertEquals(2, sp.getSp().getInt("no_thr_c_" + id, 0));
	}

	@Test
	public void pushBindingRegistersTheDevice() throws Exception {
		String id = keptAccount("tess@example.com", "secret1");
		next(startApp());
		waitFor(() -> server.api.pushes.size() == 1);
		JSONObject p = server.api.pushes.get(0);
		assertEquals(id, p.getString("user"));
		assertEquals(id, p.getString("partyId"));
		// The binding sends deviceType 3 and a non-empty channelId, with the account id as both
		// user and partyId.
		assertEquals("3", p.getString("deviceType"));
		assertFalse(p.getString("channelId").isEmpty());
	}

	@Test
	public void locationServiceKeepsTheMembersCoordinates() throws Exception {
		keptAccount("tess@example.com", "secret1");
		next(startApp());
		idle(100);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.23);
		l.setLongitude(121.47);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to listeners registered with the shadow LocationManager.
		// The app keeps latitude and longitude as strings.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		waitFor(() -> sp.getSp().getString("m_Latitude", "").equals("31.23"));
		assertEquals("121.47", sp.getSp().getString("m_Longitude", ""));
	}
}
