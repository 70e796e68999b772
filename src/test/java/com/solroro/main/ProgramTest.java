/*
 * Drives the program screens end to end under Robolectric against the stub server reached through
 * server.api. Each test starts with programs, which binds a fresh account to trainer 101, can join
 * a current program through the app's own server call, then starts the app and opens the program
 * page in the main shell. Helpers read list rows as maps past the pull-to-refresh header, click
 * rows, pull or scroll lists with synthetic touches, and turn dialog wheels. programs sets the
 * fields main and uid, which back and the server plan checks read later, so programs must run
 * first.
 */
package com.solroro.main;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.solroro.function.comFunction;
import com.solroro.wheelview.WheelView2;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Program tabs, recommended programs, a program's details and video, join, exercise time, give up. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends AppTestBase {
	/**
	 * The main shell started by programs; back pauses and resumes it to reach whichever page it
	 * currently hosts.
	 */
	Activity main;
	/**
	 * uid is the account id set by programs. today is formatted once per test instance, and the
	 * start day in the server plan is compared against it.
	 */
	String uid, today = comFunction.getDateToString(new Date());

	/** The program page of a new user bound to trainer 101 (current program cur, if any), its all tab loaded. */
	Activity programs(String cur) throws Exception {
		// The id from keptAccount is stored in uid before the server binds it to trainer 101, so
		// uid is set even when no program is joined.
		server.api.accept(uid = keptAccount("tess@example.com", "secret1"), "101");
		// The first element of the reply must be "1". Start time 06:00:00 is what the join test
		// reads back as the plan it is asked to replace.
		if (cur != null) // the current program, joined through the app's call
			assertEquals("1", comFunction.getDataFromServer_P(c, "trainee-exerciseseting", new JSONObject().put("traineeId", uid).put("programId", cur)
					.put("startDay", today).put("startTime", "06:00:00").put("checkCurrProgram", 0), "tess@example.com", "secret1", "2")[0]);
		// The app starts only after the server state is set, so the first program list already
		// reflects any joined program.
		main = next(startApp());
		Activity p = page(main, R.id.ll_program);
		// The all tab loads asynchronously, so callers wait here for rows instead of racing the
		// load.
		waitFor(() -> rows(p, R.id.lv_alllist).size() > 0);
		return p;
	}

	/** The user back in the main shell: it pauses and resumes, and so does its page. */
	Activity back() {
		// A fresh Instrumentation drives the lifecycle callbacks directly, so main's resume logic
		// runs and the page it hosts reloads.
		android.app.Instrumentation in = new android.app.Instrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
		idle(10);
		// Returns the page the ActivityGroup currently shows. After a join this is the calendar
		// page, not the program page.
		return ((android.app.ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The row maps a list shows (after the pull-to-refresh header). */
	static List<Map<?, ?>> rows(Activity a, int id) {
		ListView l = list(a, id);
		List<Map<?, ?>> r = new ArrayList<>();
		// getAdapter returns the header-wrapping adapter, whose positions include the header, so
		// items start at the header count and index 0 of the result is the first data row.
		for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++) r.add((Map<?, ?>) l.getAdapter().getItem(i));
		return r;
	}

	/**
	 * Takes one key from each row map, keeping order and nulls, so indexOf on the result gives a
	 * data-row index that open accepts.
	 */
	static List<Object> col(List<Map<?, ?>> rows, String k) {
		return rows.stream().map(m -> m.get(k)).collect(java.util.stream.Collectors.toList());
	}

	/** The activity a list row starts, launched. */
	Activity open(Activity a, int id, int row) {
		// performItemClick takes a list position, so the data row is shifted past the header; no
		// view is passed.
		list(a, id).performItemClick(null, row + list(a, id).getHeaderViewsCount(), 0);
		return next();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same instant. The event goes straight to the view, so x
		// and y are view-local.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Acts on the last dialog shown, so if the expected dialog has not appeared yet the click
	 * reaches whichever dialog came before it.
	 */
	static void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The wheels of the latest dialog turned to h:m by hand. */
	void setTime(int h, int m) {
		// The dialog is laid out first, because the row height is read from a rendered item.
		idle(10);
		for (int[] w : new int[][] { { R.id.wv_hour, h }, { R.id.wv_min, m } }) {
			WheelView2 v = (WheelView2) ShadowDialog.getLatestDialog().findViewById(w[0]);
			// ih is one item's height, taken from the first child of the wheel's first child.
			int ih = ((ViewGroup) v.getChildAt(0)).getChildAt(0).getHeight();
			// A touch down before the scroll and a touch up after it make this count as a user's
			// drag. WidgetsTest shows that a programmatic scroll alone reports nothing.
			touch(v, ACTION_DOWN, 10, 10);
			// Overshoots by a third of an item so the wheel must snap back on release. For
			// example, item 7 with ih 40 scrolls to 280 + 13 = 293 and settles on 7.
			v.scrollTo(0, w[1] * ih + ih / 3);
			touch(v, ACTION_UP, 10, 10);
			// Gives the snap-back time to finish before the next wheel is turned.
			idle(100);
		}
	}

	/** The details of the program named n in the all tab. */
	Activity des(Activity p, String n) {
		// The index of n among the p_name values is a data-row index, which open shifts past the
		// header.
		Activity d = open(p, R.id.lv_alllist, col(rows(p, R.id.lv_alllist), "p_name").indexOf(n));
		// The details load asynchronously; a filled strength name marks them ready.
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.tv_strength_name).length() > 0);
		return d;
	}

	/** Public programs P10-P19 of the first strength: the lists get a second page. */
	void tenMore() throws Exception {
		// Ids 210 to 219 and names P10 to P19, all from trainer 102, public, of strength 1, each
		// with the same weeks array naming exercise 301.
		for (int i = 10; i < 20; i++)
			server.api.addProgram(new JSONObject().put("id", "2" + i).put("Name", "P" + i).put("trainerId", "102").put("public", 1).put("gender", "1")
					.put("strengthId", "1").put("weeks", new JSONArray("[[[1,[[\"301\",1,5]]]]]")));
	}

	/** A pull of the pull-to-refresh view id: down at the list's start, or up at its end. */
	static void pull(Activity a, int id, boolean down) {
		// A down pull drags from y 100 to 300 while the list is at its top. An up pull drags from
		// 400 to 100 at its end. Each comes in two move steps before the release.
		for (int[] e : down ? new int[][] { { ACTION_DOWN, 100 }, { ACTION_MOVE, 200 }, { ACTION_MOVE, 300 }, { ACTION_UP, 300 } }
				: new int[][] { { ACTION_DOWN, 400 }, { ACTION_MOVE, 300 }, { ACTION_MOVE, 100 }, { ACTION_UP, 100 } })
			touch(a.findViewById(id), e[0], 10, e[1]);
	}

	/** A finger drawn up the list, which scrolls on to further rows. */
	static void scroll(ListView l) {
		// Drags 250 pixels upward in two moves. It is used while a reload runs, to check that the
		// list still takes touches.
		for (int[] e : new int[][] { { ACTION_DOWN, 300 }, { ACTION_MOVE, 250 }, { ACTION_MOVE, 50 }, { ACTION_UP, 50 } }) touch(l, e[0], 10, e[1]);
	}

	/**
	 * Three seeded programs plus the ten public ones make 13 rows, of which a page holds 10. The
	 * private tab holds only the private program, and the public tab never shows it.
	 */
	@Test
	public void tabsListAllPrivateAndPublicProgramsByPage() throws Exception {
		tenMore();
		Activity p = programs("202");
		List<Map<?, ?>> all = rows(p, R.id.lv_alllist);
		assertEquals(10, all.size());
		assertEquals(List.of("每日入门", "力量进阶", "私教计划"), col(all, "p_name").subList(0, 3));
		// The first row has an empty p_flag. The second row is program 202, which programs joined,
		// so it has flag 1 and the doing status.
		assertEquals(List.of("", "1", p.getString(R.string.tv_doing)), List.of(all.get(0).get("p_flag"), all.get(1).get("p_flag"), all.get(1).get("p_status")));
		// Selecting the last row puts the list at its end, which an up pull needs before it loads
		// the next page.
		list(p, R.id.lv_alllist).setSelection(9);
		idle(10);
		pull(p, R.id.lv_alllist, false); // pulled up at the list's end: page 2
		waitFor(() -> rows(p, R.id.lv_alllist).size() == 13);
		assertEquals("P19", rows(p, R.id.lv_alllist).get(12).get("p_name"));
		click(p, R.id.ll_private);
		waitFor(() -> rows(p, R.id.lv_privatelist).size() > 0);
		assertEquals(List.of("私教计划"), col(rows(p, R.id.lv_privatelist), "p_name"));
		click(p, R.id.ll_public);
		waitFor(() -> rows(p, R.id.lv_publiclist).size() > 0);
		assertEquals(10, rows(p, R.id.lv_publiclist).size());
		assertFalse(col(rows(p, R.id.lv_publiclist), "p_name").contains("私教计划"));
	}

	/** Pulls offline, pulls down and plan changes while a page loads leave the all list right, and scrollable meanwhile. */
	@Test
	public void allListPulledOfflineRefreshedAndChangedWhileLoading() throws Exception {
		tenMore();
		Activity p = programs(null);
		ListView l = list(p, R.id.lv_alllist);
		l.setSelection(9);
		idle(10);
		// With the network off the up pull fails.
		online(false);
		pull(p, R.id.lv_alllist, false); // offline: the pull ends, and the next asks for page 2
		online(true);
		// A wrong stored password makes the server refuse the request, and the app shows the
		// refusal as a toast.
		sp.updateSp("m_password", "wrong");
		pull(p, R.id.lv_alllist, false); // refused: page 2 is asked for again by the next pull
		waitFor(() -> "Wrong account or password".equals(toast()));
		sp.updateSp("m_password", "secret1");
		// Only page 2 holds the last three rows, so reaching 13 shows that neither the offline
		// pull nor the refused one moved the page number on.
		pull(p, R.id.lv_alllist, false);
		waitFor(() -> rows(p, R.id.lv_alllist).size() == 13);
		while (l.canScrollVertically(-1)) l.scrollListBy(-200); // to the top
		idle(10);
		// Pulling down at the top reloads page 1 and drops page 2, so the count falls back to 10.
		pull(p, R.id.lv_alllist, true);
		scroll(l); // while page 1 reloads
		waitFor(() -> rows(p, R.id.lv_alllist).size() == 10);
		l.setSelection(9);
		idle(10);
		pull(p, R.id.lv_alllist, false); // page 2 loading when the plan changes
		// The raised pchange_plist flag plus a resume makes the page reload from page 1 while page
		// 2 is still in flight. The checks below show the late page 2 answer is not appended.
		sp.updateSp("pchange_plist", true);
		new android.app.Instrumentation().callActivityOnResume(p);
		scroll(l);
		waitFor(() -> rows(p, R.id.lv_alllist).size() == 10);
		// Leaves time for a stale page 2 reply to arrive before the rows are checked.
		idle(300);
		assertEquals(List.of(10, "每日入门"), List.of(rows(p, R.id.lv_alllist).size(), rows(p, R.id.lv_alllist).get(0).get("p_name")));
	}

	@Test
	public void recommendedProgramsByStrengthType() throws Exception {
		tenMore();
		Activity p = programs(null);
		click(p, R.id.btn_recommend);
		Activity t = next();
		// Two strength types: the first holds at least a full page of programs, the second only
		// the one seeded program.
		waitFor(() -> rows(t, R.id.lv_fittypes).size() == 2);
		assertEquals(List.of("入门", "进阶"), col(rows(t, R.id.lv_fittypes), "e_strength_name"));
		Activity f = open(t, R.id.lv_fittypes, 1);
		waitFor(() -> rows(f, R.id.lv_programs).size() > 0);
		assertEquals(List.of("力量进阶"), col(rows(f, R.id.lv_programs), "p_name"));
		Activity d = open(f, R.id.lv_programs, 0);
		// The details screen gets the program id as the p_id extra.
		assertEquals("202", d.getIntent().getStringExtra("p_id"));
		// The type list t is still live after the second type's lists were opened, so its first
		// type can be opened from it.
		Activity f0 = open(t, R.id.lv_fittypes, 0); // a full page, left and come back to
		waitFor(() -> rows(f0, R.id.lv_programs).size() == 10);
		// Resuming reloads the list. A scroll during the reload must leave it intact, with a full
		// page of 10 again.
		new android.app.Instrumentation().callActivityOnResume(f0);
		scroll(list(f0, R.id.lv_programs)); // while it reloads
		waitFor(() -> rows(f0, R.id.lv_programs).size() == 10);
	}

	@Test
	public void detailsShowWeeksDaysExercisesAndPlayAVideo() throws Exception {
		Activity d = des(programs(null), "力量进阶");
		ExpandableListView e = (ExpandableListView) d.findViewById(R.id.elv_list);
		ExpandableListAdapter a = e.getExpandableListAdapter();
		// The title of group 1 is weeks[2], so the week titles are one index ahead of the group
		// index.
		String[] weeks = d.getResources().getStringArray(R.array.weeks), days = d.getResources().getStringArray(R.array.week_name2);
		assertEquals(weeks[2], text(a.getGroupView(1, false, null, e), R.id.tv_g_title));
		assertEquals(6, a.getChildrenCount(1));
		View c0 = a.getChildView(0, 0, false, null, e), c1 = a.getChildView(0, 1, false, null, e);
		// Only the first child of a day shows the day title; the next child hides it with GONE.
		assertEquals(List.of(days[1], "勾拳", View.GONE), List.of(text(c0, R.id.tv_c_title), text(c0, R.id.tv_e_name),
				c1.findViewById(R.id.tv_c_title).getVisibility()));
		assertEquals("进阶", text(d.getWindow().getDecorView(), R.id.tv_strength_name));
		e.expandGroup(0);
		idle(10);
		// After group 0 is expanded, flat position 1 is its first child. With no local exercise
		// row the app toasts that the video is missing, with the literal $s replaced by the
		// exercise name.
		e.performItemClick(null, 1, 0);
		assertEquals(d.getString(R.string.tv_video_undload).replace("$s", "勾拳"), toast());
		SQLiteDatabase db = comFunction.dbOpen(c);
		// Exercise 302 becomes known locally with e_isFinished 1, so the same click now starts
		// videoActivity.
		db.execSQL("insert into sb_exercise (e_id,e_language,e_name,e_proced,e_videoUrl,e_createdTime,e_isFinished) values (?,1,?,?,?,?,1)",
				new Object[] { "302", "勾拳", "转腰", "http://x/videos/punch.mp4", "2026-01-06" });
		db.close();
		e.performItemClick(null, 1, 0);
		Intent v = shadowOf((android.app.Application) c).getNextStartedActivity();
		assertEquals(videoActivity.class.getName(), v.getComponent().getClassName());
		// The video path is built from the temp path, the exercise id and .mp4, not from the
		// stored URL.
		assertEquals(d.getString(R.string.app_tmp_path) + "302.mp4", v.getStringExtra("e_videoUrl"));
		// The defaults here are -1, so 0 shows that both extras were put.
		assertEquals(List.of("勾拳", "转腰", 0, 0), List.of(v.getStringExtra("e_name"), v.getStringExtra("e_proced"),
				v.getIntExtra("e_iseplay", -1), v.getIntExtra("e_pt", -1)));
	}

	@Test
	public void joinWithDayAndTimeReplacesTheCurrentQueuesExercisesAndShowsThePlan() throws Exception {
		// Program 202 is current, so joining 201 must first ask before replacing it.
		Activity d = des(programs("202"), "每日入门");
		click(d, R.id.btn_add_program);
		Activity t = next(d);
		View cv = t.findViewById(R.id.cv_select);
		Calendar k = Calendar.getInstance();
		// Today's cell in a grid whose first column is Sunday: the day-of-month minus one plus the
		// column of the 1st, which is (DAY_OF_WEEK - DAY_OF_MONTH % 7 + 7) % 7. For example, the
		// 10th on a Wednesday (4) gives (4 - 3 + 7) % 7 = 1, so cell 9 + 1 = 10.
		int cell = k.get(Calendar.DAY_OF_MONTH) - 1 + (k.get(Calendar.DAY_OF_WEEK) - k.get(Calendar.DAY_OF_MONTH) % 7 + 7) % 7;
		// The tap lands in the centre of that cell in a 7 by 6 grid scaled to the view's size.
		float x = (cell % 7 + .5f) * cv.getWidth() / 7, y = (cell / 7 + .5f) * cv.getHeight() / 6;
		touch(cv, ACTION_DOWN, x, y);
		touch(cv, ACTION_UP, x, y);
		setTime(7, 30);
		tapDialog(R.id.tv_set);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
		// The confirm dialog comes before anything is sent: the server still holds plan 202 at
		// 06:00.
		assertEquals("202 " + today + " 06:00:00", server.api.plan(uid)); // asked first
		tapDialog(R.id.tv_yes);
		// After yes, the plan switches to 201 and another dialog with a yes button follows.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null && server.api.plan(uid).startsWith("201"));
		assertEquals("201 " + today + " 07:30:00", server.api.plan(uid));
		// A join raises the change flags of the home, program list and calendar pages; each page
		// clears its own flag when it reloads.
		for (String f : new String[] { "pchange_home", "pchange_plist", "pchange_calendar" }) assertTrue(f, sp.getSp().getBoolean(f, false));
		tapDialog(R.id.tv_yes); // download now
		SQLiteDatabase db = comFunction.dbOpen(c);
		// Joins id, finished flag and enabled flag per exercise, ordered by id. "30101" means
		// exercise 301 is unfinished and enabled.
		Cursor q = db.rawQuery("select group_concat(x) from (select e_id||e_isFinished||e_isEnabled x from sb_exercise order by e_id)", null);
		q.moveToFirst();
		assertEquals("30101,30201,30301,30401", q.getString(0));
		q.close();
		db.close();
		tapDialog(R.id.tv_next);
		tapDialog(R.id.tv_yes); // to the calendar
		assertTrue(t.isFinishing());
		// The result t set is handed to d by hand, and d finishes on it.
		shadowOf(d).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), null);
		assertTrue(d.isFinishing());
		Activity cal = back(); // act_to: the calendar page, reloaded
		// The calendar clears pchange_calendar when it reloads. After that, its mScores map has an
		// entry keyed by today.
		waitFor(() -> !sp.getSp().getBoolean("pchange_calendar", true));
		assertTrue(ReflectionHelpers.<Map<?, ?>>getField(cal.findViewById(R.id.cv_select), "mScores").containsKey(today));
		Activity h = page(main, R.id.ll_home);
		// The home page reloads with two exercises for today and shows today's plan.
		waitFor(() -> !sp.getSp().getBoolean("pchange_home", true) && rows(h, R.id.lv_exercises).size() == 2);
		assertEquals(View.VISIBLE, h.findViewById(R.id.ll_today_plan).getVisibility());
	}

	/** The more menu of the current program's details: its item id tapped. */
	Activity more(int item) throws Exception {
		// Program 201 is current, so its details hide the join button and offer the more menu
		// instead.
		Activity d = des(programs("201"), "每日入门");
		assertEquals(View.GONE, d.findViewById(R.id.btn_add_program).getVisibility());
		click(d, R.id.btn_more);
		// The menu is a PopupWindow found through the application's shadow; the item is clicked in
		// its content view.
		shadowOf((android.app.Application) c).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle(10);
		return d;
	}

	@Test
	public void changeTheExerciseTimeOfTheCurrentProgram() throws Exception {
		more(R.id.tv_time_edit);
		// The new time, 19:05, is what the server plan must end with.
		setTime(19, 5);
		tapDialog(R.id.tv_set);
		waitFor(() -> server.api.plan(uid).endsWith(" 19:05:00"));
	}

	@Test
	public void giveUpTheCurrentProgram() throws Exception {
		Activity d = more(R.id.tv_giveup);
		// Confirming give-up removes the server plan and finishes the details screen.
		tapDialog(R.id.tv_yes);
		waitFor(d::isFinishing);
		assertNull(server.api.plan(uid));
		Activity p = back();
		// The give-up raises pchange_plist, so the program page reloads. Its first program,
		// current until now, then shows an empty p_flag.
		waitFor(() -> !sp.getSp().getBoolean("pchange_plist", true) && rows(p, R.id.lv_alllist).size() > 0);
		assertEquals("", rows(p, R.id.lv_alllist).get(0).get("p_flag"));
	}
}
