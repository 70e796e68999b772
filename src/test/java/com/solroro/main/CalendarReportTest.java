package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The exercise calendar, a day's exercises, the sandbag weight, today's start/restart, the reports. */
@RunWith(RobolectricTestRunner.class)
public class CalendarReportTest extends AppTestBase {
	/**
	 * ISO form yyyy-MM-dd from LocalDate.toString. substring(5) later gives MM-dd.
	 */
	private final String today = LocalDate.now().toString();

	private JSONObject call(String act, JSONObject in) throws Exception {
		// Posts act with the fixed login of join's account, and element 2 of the result is parsed
		// as the JSON reply.
		return new JSONObject(comFunction.getDataFromServer_P(c, act, in, "cal@example.com", "secret1", "2")[2]);
	}

	/** A kept account that joined program 201 (two exercises every day) three days ago. */
	private void join() throws Exception {
		keptAccount("cal@example.com", "secret1");
		// A start three days back puts today inside the program and gives the day before planned
		// rows too.
		call("trainee-exerciseseting", new JSONObject().put("programId", "201").put("startDay", LocalDate.now().minusDays(3)).put("startTime", "08:00"));
	}

	/** Today's exercise k done at weight w: the start call, then hits scored frames sent as appBleService sends them. */
	private void done(int k, String w, int hits) throws Exception {
		JSONObject s = call("exercise-start", new JSONObject().put("isProgram", "1").put("exerciseDate", today).put("weight", w)
				.put("programExerciseId", "201-0-" + LocalDate.now().getDayOfWeek().getValue() % 7 + "-" + k));
		WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + (server.port + 10) + "/socket/trainee-data")) {
			public void onOpen(ServerHandshake h) {}
			public void onMessage(String m) {}
			public void onClose(int code, String r, boolean remote) {}
			public void onError(Exception e) {}
		};
		ws.connectBlocking();
		// One frame carries both ids from the start call, then one "1;" per hit. hits 6 sends six,
		// which the day view later shows as score 6.
		ws.send(s.getString("initDataId") + "|" + s.getString("scoreDataId") + "|" + "1;".repeat(hits));
		ws.closeBlocking();
	}

	/** The id of today's exercise k. */
	private String ex(int k) throws Exception {
		return new JSONObject(comFunction.getDataFromServer_G(c, "trainee-exercisesOfCurrProgramByDate/" + sp.getSp().getString("m_id", "") + "?currDate=" + today,
				new JSONObject(), "cal@example.com", "secret1", "2")[2]).getJSONArray("exercises").getJSONObject(k).getString("exerciseId");
	}

	/** Taps start, which queues the video of exercise id, and waits till it is downloaded. */
	private void fetch(Activity a, String id) {
		click(a, R.id.tv_start_exercise);
		// Polls the local video record until e_isFinished is 1. A null record means the download
		// is not queued yet.
		waitFor(() -> BeanHelper.getVideoInfo2(c, id) != null && "1".equals(BeanHelper.getVideoInfo2(c, id).get("e_isFinished")));
	}

	/** The texts a view draws. */
	private static List<String> drawn(View v) {
		List<String> t = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)) {
			// Only text calls are recorded; everything else still draws onto the 700×600 bitmap.
			public void drawText(String s, float x, float y, Paint p) { t.add(s); }
		});
		return t;
	}

	private calendarViewActivity day() {
		calendarViewActivity a = (calendarViewActivity) launch(new Intent(c, calendarViewActivity.class).putExtra("d_date", today));
		loaded(a);
		return a;
	}

	/** Waits till the day's load ended (its progress dialog closed) with two rows. */
	private void loaded(Activity a) {
		// Both checks are needed. The count may already be 2 from the previous day while a new
		// load still runs, so the dialog must be closed too.
		waitFor(() -> rows(a) == 2 && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static int rows(Activity a) { return ((ListView) a.findViewById(R.id.lv_exercises)).getAdapter().getCount(); }

	private static String score(Activity a, int row) {
		ListView lv = a.findViewById(R.id.lv_exercises);
		// getView builds a fresh row, so the score is read from the adapter without the list being
		// laid out.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_score)).getText().toString();
	}

	/** The month calendar of the side menu, once it drew mark. */
	private View calendar(String mark) {
		View cv = page(next(startApp()), R.id.ll_calendar).findViewById(R.id.cv_select);
		// mark is the text of a day cell, such as "6 20kg" for score 6 at weight 20.
		waitFor(() -> drawn(cv).contains(mark));
		return cv;
	}

	@Test
	public void monthCalendarMarksExerciseDaysAndOpensADay() throws Exception {
		join();
		done(0, "20", 6);
		View cv = calendar("6 20kg");
		assertTrue(drawn(cv).contains("0 kg"));   // a planned day without a session: score 0, no weight set yet
		// The layout is 700×600, and the touch below treats the grid as seven columns of 100 px by
		// rows of 100 px.
		cv.layout(0, 0, 700, 600);
		LocalDate d = LocalDate.now();
		// Today's grid index in Sunday-first columns, offset by the weekday of the 1st. Example: a
		// month that starts on a Wednesday (3) gives day 10 the index i = 12, so column 5, row 1,
		// touched at (550, 150).
		int i = d.getDayOfMonth() - 1 + d.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
		cv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (i % 7 + .5f) * 100, (i / 7 + .5f) * 100, 0));
		assertEquals(today, next().getIntent().getStringExtra("d_date"));
	}

	@Test
	public void dayShowsExercisesWithScoresAndStepsDayByDay() throws Exception {
		join();
		done(0, "20", 6);
		calendarViewActivity a = day();
		assertEquals("6", score(a, 0));
		assertEquals("0", score(a, 1));
		assertEquals(c.getString(R.string.tv_exercise_start), text(a, R.id.tv_start_exercise));
		// The footer with the start button shows on today and is hidden on yesterday.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_foot).getVisibility());
		click(a, R.id.iv_cal_left);
		loaded(a);
		assertEquals(comFunction.getDateToString3(c, comFunction.getBeforeDate(new Date())), text(a, R.id.tv_year_day));
		assertEquals("0", score(a, 0));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_foot).getVisibility());
		click(a, R.id.iv_cal_right);
		loaded(a);
		click(a, R.id.iv_cal_right);
		loaded(a);
		assertEquals(comFunction.getDateToString3(c, comFunction.getAfterDate(new Date())), text(a, R.id.tv_year_day));
		click(a, R.id.iv_cal_left);   // back to today, and on to yesterday while today's load runs
		click(a, R.id.iv_cal_left);
		loaded(a);
		assertEquals(comFunction.getDateToString3(c, comFunction.getBeforeDate(new Date())), text(a, R.id.tv_year_day));
		assertEquals("0", score(a, 0));   // yesterday's rows, not today's
	}

	@Test
	public void sandbagWeightReachesTheServerAndTheCalendar() throws Exception {
		join();
		calendarViewActivity a = day();
		click(a, R.id.iv_add);
		// One tap raises the weight from the default 15 to 16.
		assertEquals("16kg", text(a, R.id.tv_weight));
		click(a, R.id.tv_start_exercise);
		// The new weight is kept once the start tap has gone through.
		waitFor(() -> sp.getSp().getInt("init_sbweight", 15) == 16);
		calendar("0 16kg");
	}

	@Test
	public void todaysExerciseStartsAfterTheLinkOrTheSkip() throws Exception {
		join();
		done(0, "20", 6);
		calendarViewActivity a = day();
		ShadowActivity s = shadowOf(a);
		// Row 0 is already done at score 6, so exercise 1 is the one fetched.
		fetch(a, ex(1));   // the first not done (row 1)
		click(a, R.id.tv_start_exercise);
		Intent link = s.getNextStartedActivityForResult().intent;
		assertEquals(0, sp.getSp().getInt("xl_e_pt", -1));   // its place among the finished videos, which the video's next/prev step through
		Activity dev = launch(link);
		sp.updateSp("sb_device_islinking", true);   // appBleService's part when the sensor connects
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("com.solroro.bluetooth.ACTION_GATT_CONNECTED"));
		waitFor(dev::isFinishing);
		s.receiveResult(link, Activity.RESULT_CANCELED, null);   // the link screen sets no result
		// The link path starts the video with e_iseplay 1, while the skip below gives 0.
		assertEquals(1, s.getNextStartedActivity().getIntExtra("e_iseplay", -1));

		sp.updateSp("sb_device_islinking", false);
		click(a, R.id.tv_start_exercise);
		// With the sensor marked unlinked, the start tap opens the link screen again, this time
		// left through btn_skip.
		dev = launch(s.getNextStartedActivityForResult().intent);
		click(dev, R.id.btn_skip);
		Activity v = launch(shadowOf(dev).getNextStartedActivity());
		assertEquals(0, v.getIntent().getIntExtra("e_iseplay", -1));
		assertEquals("5", text(v, R.id.tv_e_start_time));   // the countdown's first number
		click(v, R.id.rl_pre);
		assertEquals(c.getString(R.string.tv_no_pre_video), toast());   // the only finished video: nothing before it
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(v);   // its countdown ends with it
	}

	@Test
	public void restartGoesToTheFirstNotDoneAgain() throws Exception {
		join();
		done(0, "20", 6);
		done(1, "20", 4);
		// Marked linked up front, so each start tap goes straight to videoActivity without the
		// link screen.
		sp.updateSp("sb_device_islinking", true);
		calendarViewActivity a = day();
		assertEquals(c.getString(R.string.tv_exercise_restart), text(a, R.id.tv_start_exercise));
		// With both exercises done, restart walks 0, then 1, then wraps back to 0. Each round
		// checks the id kept in xl_e_id.
		for (int k : new int[] { 0, 1, 0 }) {
			String id = ex(k);
			// A video is downloaded only the first time its id comes up; the third round reuses
			// exercise 0's.
			if (BeanHelper.getVideoInfo2(c, id) == null) fetch(a, id);
			click(a, R.id.tv_start_exercise);
			assertEquals(videoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertEquals(id, sp.getSp().getString("xl_e_id", ""));
			BeanHelper.updateDoPostion(c, id);   // the video's completion
			click(a, R.id.iv_cal_left);   // a look at yesterday on the way changes nothing
			loaded(a);
			click(a, R.id.iv_cal_right);
			// Resumed by hand, as on return from the video. The reload that follows decides the
			// next round's exercise.
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
			loaded(a);
		}
	}

	@Test
	public void reportListShowsProgressAndARowOpensItsCharts() throws Exception {
		join();
		done(0, "20", 6);
		// Joining program 202 today gives two report rows: row 0 is marked in progress, and row 1
		// holds 201's finished exercise.
		call("trainee-exerciseseting", new JSONObject().put("programId", "202").put("startDay", today).put("startTime", "08:00"));
		Activity r = page(next(startApp()), R.id.ll_report);
		ListView lv = r.findViewById(R.id.lv_reports);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		// One of 14 done: 100 / 14 = 7.14, shown as 7.
		assertEquals("7", ((TextView) row.findViewById(R.id.tv_finishper)).getText().toString());   // 1 of 14
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_isdoing).getVisibility());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_isdoing).getVisibility());
		// Opens the charts of row 1, program 201.
		lv.performItemClick(row, 1, 1);
		Activity rs = next();
		assertTrue(rs instanceof reportExerciseScoreActivity);
		// Today's MM-dd, the label the score chart draws for the day's session.
		String md = today.substring(5);
		waitFor(() -> drawn(rs.findViewById(R.id.cv_score)).contains(md));
		assertTrue(drawn(rs.findViewById(R.id.cv_score)).contains("6"));
		assertTrue(drawn(rs.findViewById(R.id.cv_weight)).contains("20kg"));
		assertTrue(drawn(rs.findViewById(R.id.cv_week)).contains("6"));
	}
}
