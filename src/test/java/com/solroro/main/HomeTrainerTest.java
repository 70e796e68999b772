/*
 * Drives the main shell's home page, the news, about and shop screens and the trainer pages
 * against the stub server, with the one account made in account(). trainers() starts the app,
 * waits for the area download and opens the public list with its four seeded trainers. The list
 * helpers rows, row and tap skip header views, so index 0 is the first data row. pull fakes the
 * pull gestures, and pullPastFailures checks that an offline pull and a refused pull leave the
 * list alone before a good pull brings its page. back() mimics leaving a screen so the shell's
 * page resumes and reloads.
 */
package com.solroro.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;
import com.baidu.mapapi.map.*;
import com.solroro.function.comFunction;
import com.solroro.sql.SqlHelper;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, news, my and public trainers, search, map, a trainer's profile and binding. */
@RunWith(RobolectricTestRunner.class)
public class HomeTrainerTest extends AppTestBase {
	/**
	 * Ids of the my-trainers and public-trainers lists.
	 */
	private static final int MY = R.id.lv_myslist, PUB = R.id.lv_puliclist;
	private String uid;
	/**
	 * Set when a test starts the app through trainers(); back() pauses and resumes it.
	 */
	private Activity main;

	@Before
	public void account() throws Exception {
		uid = keptAccount("tess@example.com", "secret1");
	}

	private Activity trainers() {
		main = next(startApp());
		waitFor(() -> SqlHelper.getCityCount(c) > 0);   // the start-up area download
		Activity t = page(main, R.id.ll_trainer);
		click(t, R.id.iv_topublic);
		// The public list starts with the four seeded trainers.
		until(() -> rows(t, PUB) == 4);
		return t;
	}

	/**
	 * getCount includes header views such as the pull header, so they are taken off to count data
	 * rows.
	 */
	private static int rows(Activity a, int id) {
		return list(a, id).getAdapter().getCount() - list(a, id).getHeaderViewsCount();
	}

	/**
	 * The "" + turns a missing key into the text "null" rather than throwing.
	 */
	private static String row(Activity a, int id, int i, String key) {
		return "" + ((Map<?, ?>) list(a, id).getAdapter().getItem(i + list(a, id).getHeaderViewsCount())).get(key);
	}

	/**
	 * The position is offset by the headers so i counts data rows.
	 */
	private static void tap(Activity a, int id, int i) {
		list(a, id).performItemClick(null, i + list(a, id).getHeaderViewsCount(), 0);
	}

	/** waitFor, then the task's onPostExecute. */
	private void until(BooleanSupplier ok) {
		// idle(100) after the condition holds lets the task's posted onPostExecute run.
		waitFor(ok);
		idle(100);
	}

	/** A pull at the list's end: down (+1) refreshes, up (-1) loads the next page. */
	private void pull(Activity a, int id, int dir) {
		// First scrolls to the end being pulled, in steps of 100 px and at most 50 of them. For
		// dir +1 it scrolls to the top, for dir -1 to the bottom.
		for (int i = 0; i < 50 && list(a, id).canScrollVertically(-dir); i++) list(a, id).scrollListBy(-dir * 100);
		idle(10);
		// The touch runs from y 500 to 500 + dir * 300: down to 800 for a refresh, up to 200 for
		// the next page.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			a.findViewById(id).onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, 500 + dir * e[1], 0));
	}

	/** A pull offline, then one the server refuses: each ends at once and counts no page; then the pull that brings n rows. */
	private void pullPastFailures(Activity a, int id, int dir, int n) {
		online(false);
		pull(a, id, dir);
		online(true);
		// A wrong stored password makes the server refuse the pull. The toast reset lets toast()
		// see only this pull's message.
		sp.updateSp("m_password", "wrong");
		ShadowToast.reset();
		pull(a, id, dir);
		until(() -> "Wrong account or password".equals(toast()));
		sp.updateSp("m_password", "secret1");
		pull(a, id, dir);
		// Only the third pull changes the list, to n data rows.
		until(() -> rows(a, id) == n);
	}

	/** Picks row i of the list id in the popup shown last. */
	private void pick(int id, int i) {
		((ListView) shadowOf((Application) c).getLatestPopupWindow().getContentView().findViewById(id)).performItemClick(null, i, i);
		// Lets the popup's pick reach the page before the next step.
		idle(10);
	}

	/** Back from a screen started over the main shell: the shell and its page resume. */
	private void back(Activity top) {
		top.finish();
		// Pausing and resuming the shell by hand runs its onResume as when the top screen closes.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
	}

	/** Taps the trainer's button, says yes if asked, waits for its next text (then, unless 0). */
	private void act(Activity d, int then) {
		click(d, R.id.tv_applay);
		View yes = ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes);
		// A confirmation dialog is answered yes when the action shows one.
		if (yes != null) yes.performClick();
		// then 0 skips the wait, for an action that closes the screen instead of relabelling it.
		if (then != 0) waitFor(() -> text(d, R.id.tv_applay).equals(d.getString(then)));
	}

	@Test
	public void homeShowsTodaysPlanOrNoneOnTheTimeOfDayBackground() throws Exception {
		JSONObject join = new JSONObject().put("traineeId", uid).put("programId", "201");
		// A copy of the join body that starts the plan today at 08:00, so home has a plan for
		// today.
		comFunction.getDataFromServer_P(c, "trainee-exerciseseting", new JSONObject(join.toString()).put("startDay", LocalDate.now().toString())
				.put("startTime", "08:00:00").put("checkCurrProgram", 1), "tess@example.com", "secret1", "2");
		// The shell is an ActivityGroup; its current local activity is the home page.
		Activity main = next(startApp()), home = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
		waitFor(() -> home.findViewById(R.id.ll_today_plan).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.tv_today_plan), text(home, R.id.tv_today_plan));
		assertEquals(2, ((ListView) home.findViewById(R.id.lv_exercises)).getAdapter().getCount());
		assertEquals(comFunction.getDateToString6(home, new Date()), text(home, R.id.tv_day));
		int h = LocalTime.now().getHour();
		// The background follows the hour: before 6 or from 18 bg_four, 6 to 7 bg_one, 8 to 15
		// bg_two, 16 to 17 bg_three. For example at 9 o'clock it is bg_two.
		String bg = h < 6 || h >= 18 ? "bg_four" : h < 8 ? "bg_one" : h < 16 ? "bg_two" : "bg_three";
		Bitmap b = ((SBApplication) c).getBitmap(c.getString(R.string.app_img_path) + bg + ".jpg");
		// assertSame: the page uses the very bitmap the application's cache returns for that path.
		assertSame(b, ((BitmapDrawable) home.findViewById(R.id.ll_body).getBackground()).getBitmap());
		assertNotNull(b);
		online(false);   // a plan change seen offline empties the list; then a tap on it
		sp.updateSp("pchange_home", true);
		new Instrumentation().callActivityOnResume(home);
		ListView lv = home.findViewById(R.id.lv_exercises);
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(200);   // the tap's check lays the list out
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// The offline reload leaves the list with no rows.
		assertEquals(0, lv.getChildCount());
		online(true);

		// Cancelling the plan on the server makes the reopened home show the no-plan state.
		comFunction.getDataFromServer_P(c, "traineeCancelProgram", join, "tess@example.com", "secret1", "2");
		Activity home2 = page(main, R.id.ll_home);
		waitFor(() -> home2.findViewById(R.id.ll_today_plan).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.tv_today_noplan), text(home2, R.id.tv_today_plan));
		assertEquals(View.VISIBLE, home2.findViewById(R.id.iv_noplan).getVisibility());
	}

	@Test
	public void homeMenuOpensNewsArticleAboutAndShop() {
		Activity home = ((ActivityGroup) next(startApp())).getLocalActivityManager().getCurrentActivity();
		click(home, R.id.iv_more);
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_news).getVisibility());
		click(home, R.id.tv_news);
		Activity news = next();
		until(() -> rows(news, R.id.lv_list) == 2);
		// The news list has two articles; the second opens in an article screen.
		assertTrue(row(news, R.id.lv_list, 0, "min_content").startsWith("连接沙袋传感器"));
		tap(news, R.id.lv_list, 1);
		Activity article = next();
		assertEquals("新计划上线", text(article, R.id.tv_title));
		// The article body is loaded as HTML data, not from a URL.
		assertTrue(shadowOf((WebView) article.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL().data.startsWith("<p>"));

		click(home, R.id.iv_more);
		click(home, R.id.tv_about);
		Activity about = next();
		assertEquals("使用说明", text(about, R.id.tv_title));
		waitFor(() -> shadowOf((WebView) about.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL() != null);   // the title is there before the load
		assertTrue(shadowOf((WebView) about.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL().data.contains("传感器"));

		// The shop link must be stored in buylinkurl before the shop entry is tapped.
		waitFor(() -> !sp.getSp().getString("buylinkurl", "").isEmpty());
		click(home, R.id.iv_more);
		click(home, R.id.tv_shop);
		assertEquals(server.baseUrl + "buy.html", shadowOf((WebView) next().findViewById(R.id.web_context)).getLastLoadedUrl());
	}

	@Test
	public void trainersPageByTenPastAPullOfflineOrRefused() throws Exception {
		// Eleven copies of trainer 104, ids 90 to 910 and named Coach a to Coach k, each accepted,
		// so all eleven are mine.
		for (int i = 0; i < 11; i++) {
			server.api.trainers.put("9" + i, new JSONObject(server.api.trainers.get("104").toString()).put("id", "9" + i).put("Name", "Coach " + (char) ('a' + i)));
			server.api.accept(uid, "9" + i);
		}
		Activity t = page(next(startApp()), R.id.ll_trainer);
		// The first page holds ten trainers.
		until(() -> rows(t, MY) == 10);
		pullPastFailures(t, MY, -1, 11);
		// Coach k, the eleventh ('a' + 10), arrives with the second page.
		assertEquals("Coach k", row(t, MY, 10, "t_name"));
		pullPastFailures(t, MY, +1, 10);
		click(t, R.id.iv_topublic);   // the four trainers and the coaches
		// Four seeded trainers plus eleven coaches make 15; the first page shows ten and the next
		// page shows all 15.
		until(() -> rows(t, PUB) == 10);
		pullPastFailures(t, PUB, -1, 15);
		pullPastFailures(t, PUB, +1, 10);
		click(t, R.id.btn_tr_search);
		Activity s = next();
		((EditText) s.findViewById(R.id.et_search)).setText("Coach");
		click(s, R.id.btn_tr_search);
		// A search for "Coach" matches the eleven coaches and pages the same way.
		until(() -> rows(s, R.id.lv_trainerlist) == 10);
		pullPastFailures(s, R.id.lv_trainerlist, -1, 11);
		pullPastFailures(s, R.id.lv_trainerlist, +1, 10);
	}

	@Test
	public void publicTrainersFilteredByAreaAndSortedByDistance() {
		Activity t = trainers();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(113.93);
		// A GPS fix is given before the sort by distance is chosen.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		click(t, R.id.ll_country);
		pick(R.id.lv_country, 0);
		assertEquals("中国", text(t, R.id.tv_country));
		click(t, R.id.ll_city);
		pick(R.id.lv_provinces, 0);
		pick(R.id.lv_cities, 0);   // all cities of Guangdong
		// Three public trainers are in the chosen province.
		until(() -> rows(t, PUB) == 3);
		assertEquals("广东省", text(t, R.id.tv_city));
		click(t, R.id.ll_city);
		pick(R.id.lv_cities, 1);   // Shenzhen
		pick(R.id.lv_districts, 1);   // Nanshan
		until(() -> rows(t, PUB) == 1);
		assertEquals("南山区", text(t, R.id.tv_city));
		click(t, R.id.ll_city);
		pick(R.id.lv_districts, 0);   // all of Shenzhen, by name
		until(() -> rows(t, PUB) == 2);
		// The two Shenzhen trainers in area order, 102 first.
		assertEquals("102", row(t, PUB, 0, "t_id"));
		click(t, R.id.ll_sort_type);
		pick(R.id.lv_country, 1);   // nearby
		waitFor(() -> rows(t, PUB) == 2 && row(t, PUB, 0, "t_id").equals("101"));
		// Sorted nearby, 101 is first at a distance of 0.7 from the fix.
		assertEquals("0.7", row(t, PUB, 0, "t_loaction"));
	}

	@Test
	public void searchByNameTwiceThenTheMapOpensTheTrainer() throws Exception {
		// The map screen places the user at these stored coordinates.
		sp.updateSp("m_Latitude", "22.54");
		sp.updateSp("m_Longitude", "113.93");
		// Two trainers whose names share "Kim &". Only one row for "Kim & Park" means the & was
		// not cut out of the query.
		for (String n : new String[] { "Kim & Lee", "Kim & Park" })
			server.api.trainers.put(n, new JSONObject(server.api.trainers.get("104").toString()).put("id", n).put("Name", n));
		click(page(next(startApp()), R.id.ll_trainer), R.id.btn_tr_search);
		Activity s = next();
		EditText et = (EditText) s.findViewById(R.id.et_search);
		et.setText("Li Wei");
		click(s, R.id.btn_tr_search);
		et.setText("Kim & Park");   // searched before Li Wei's answer: it takes the place of that one
		click(s, R.id.btn_tr_search);
		// Only the later search's answer is shown.
		until(() -> rows(s, R.id.lv_trainerlist) == 1 && row(s, R.id.lv_trainerlist, 0, "t_id").equals("Kim & Park"));
		for (String[] q : new String[][] { { "张", "102" }, { "Li Wei", "101" } }) {
			et.setText(q[0]);
			if (q[0].equals("张")) et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);   // the keyboard's search key, then the button
			else click(s, R.id.btn_tr_search);
			until(() -> rows(s, R.id.lv_trainerlist) == 1 && row(s, R.id.lv_trainerlist, 0, "t_id").equals(q[1]));
		}
		click(s, R.id.btn_tr_location);
		// The map comes from the location button of the search screen.
		BaiduMap map = ((MapView) next().findViewById(R.id.mMapView)).getMap();
		assertEquals(2, map.overlays.size());   // where I am, and Li Wei
		// Tapping the trainer's marker opens that trainer's profile.
		map.tap(map.overlays.get(1));
		assertEquals("101", next().getIntent().getStringExtra("t_id"));
	}

	@Test
	public void mapOfPublicTrainersOpensTheOneTapped() {
		sp.updateSp("m_Latitude", "22.54");
		sp.updateSp("m_Longitude", "113.93");
		click(trainers(), R.id.btn_tr_location);
		BaiduMap map = ((MapView) next().findViewById(R.id.mMapView)).getMap();
		// The user's own marker is overlay 0; the trainers follow.
		assertEquals(5, map.overlays.size());   // where I am, and the four trainers
		assertFalse(map.tap(map.overlays.get(0)));   // where I am opens nothing
		Marker m = map.overlays.get(1);   // Anna in Los Angeles: a negative longitude
		assertEquals(-118.25, m.getPosition().longitude, 1e-9);
		map.tap(m);
		assertEquals("104", next().getIntent().getStringExtra("t_id"));
	}

	@Test
	public void applyCancelAndGiveUpShowInTheLists() throws Exception {
		Activity t = trainers();
		// Row 1 of the public list is trainer 102.
		assertEquals("102", row(t, PUB, 1, "t_id"));
		tap(t, PUB, 1);
		Activity d = next();
		waitFor(() -> text(d, R.id.tv_name).endsWith("张敏"));
		// The profile lists one plan.
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.ll_plist)).getChildCount());
		assertEquals(d.getString(R.string.tv_apply2), text(d, R.id.tv_applay));
		// Applying turns the button into cancel-application.
		act(d, R.string.tv_cancelapply);
		back(d);
		// Back on the list, the row shows the applying status.
		until(() -> rows(t, PUB) == 4 && row(t, PUB, 1, "t_status").equals(t.getString(R.string.tv_applyimg)));

		tap(t, PUB, 1);
		Activity d2 = next();
		// Cancelling restores apply, and applying again restores cancel.
		act(d2, R.string.tv_apply2);
		act(d2, R.string.tv_cancelapply);
		server.api.accept(uid, "102");
		back(d2);
		// The server's acceptance shows as t_state 1 after the list reloads.
		until(() -> rows(t, PUB) == 4 && row(t, PUB, 1, "t_state").equals("1"));

		click(t, R.id.iv_tomys);
		// The my-trainers list fills only after a refresh.
		pull(t, MY, +1);
		until(() -> rows(t, MY) == 1);
		tap(t, MY, 0);
		Activity d3 = next();
		// A bound trainer's button offers to give the trainer up.
		assertEquals(d3.getString(R.string.tv_unapply), text(d3, R.id.tv_applay));
		// Giving up closes the profile, so no label is waited for.
		act(d3, 0);
		waitFor(d3::isFinishing);
		back(d3);
		// The given-up trainer leaves my list.
		until(() -> rows(t, MY) == 0);
	}
}
