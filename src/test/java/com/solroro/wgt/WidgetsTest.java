/*
 * Tests the custom widgets on a bare Activity, driving them with synthetic touch events. It covers
 * the two calendar views' month paging and day taps, WheelView2's snap to an item,
 * PullToRefreshListView's refresh callbacks and header row, two list adapters, and
 * ImageLoaderTask. Listeners append to the shared got list, and each test asserts its exact
 * contents and order, so an unwanted call shows up as an extra element.
 */
package com.solroro.wgt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.main.SBApplication;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshListView;
import com.solroro.wheelview.TosGallery;
import com.solroro.wheelview.WheelView2;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * setup() takes the activity through create, start and resume, so content set on it is laid
	 * out in a live window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Object> got = new ArrayList<>();

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tapCell(View cal, int cell) {
		// Calendars are laid out 700 by 600, so each cell is 100 pixels square and the tap lands
		// in the centre of column cell % 7, row cell / 7.
		touch(cal, MotionEvent.ACTION_DOWN, cell % 7 * 100 + 50, cell / 7 * 100 + 50);
		touch(cal, MotionEvent.ACTION_UP, cell % 7 * 100 + 50, cell / 7 * 100 + 50);
	}

	/** The grid cell of day 15 of the month that c is in. */
	private static int cellOf15(Calendar c) {
		Calendar first = (Calendar) c.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The 1st sits in column DAY_OF_WEEK minus SUNDAY. Day 15 is 14 days later, exactly two
		// rows down, so its cell is that column plus 14. For example, a month starting on a
		// Tuesday (3) puts day 15 at cell 16.
		return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 14;
	}

	/**
	 * Day 15 at midnight, the Date the calendars report for that cell.
	 */
	private static Date day15(Calendar c) {
		Calendar d = (Calendar) c.clone();
		d.set(Calendar.DAY_OF_MONTH, 15);
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d.getTime();
	}

	@Test
	public void calendarsPageByMonthAndReportTheTappedDay() {
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		String[] months = activity.getResources().getStringArray(R.array.month_name2);

		CalendarView cv = new CalendarView(activity, null);
		// 700 by 600 gives a 7 by 6 grid of 100-pixel cells, matching tapCell.
		cv.layout(0, 0, 700, 600);
		cv.setOnItemClickListener((date, isSelected) -> { got.add(date); got.add(isSelected); });
		// The title is the month name, a full-width comma, the year and the year suffix string.
		assertEquals(months[next.get(Calendar.MONTH)] + "\uff0c" + next.get(Calendar.YEAR)
				+ activity.getString(R.string.year), cv.clickRightMonth());
		tapCell(cv, cellOf15(next));
		tapCell(cv, cellOf15(next)); // a second tap clears the selection
		tapCell(cv, 41); // the last cell is always a day of the month after: not selectable
		// Only the two taps on day 15 report; the tap on cell 41 adds nothing.
		assertEquals(Arrays.asList(day15(next), true, day15(next), false), got);

		got.clear();
		Calendar prev = Calendar.getInstance();
		prev.set(Calendar.DAY_OF_MONTH, 1);
		prev.add(Calendar.MONTH, -1);
		CalendarView2 cv2 = new CalendarView2(activity, null);
		cv2.layout(0, 0, 700, 600);
		// The cast names CalendarView2.OnItemClickListener as the lambda's target type.
		cv2.setOnItemClickListener((CalendarView2.OnItemClickListener) (date, inMonth) -> { got.add(date); got.add(inMonth); });
		assertEquals(months[prev.get(Calendar.MONTH)] + "\uff0c" + prev.get(Calendar.YEAR)
				+ activity.getString(R.string.year), cv2.clickLeftMonth());
		tapCell(cv2, cellOf15(prev));
		tapCell(cv2, 41);
		// Unlike CalendarView, a tap on cell 41 does report, with a date outside the shown month
		// and inMonth false.
		assertEquals(Arrays.asList(day15(prev), true, got.get(2), false), got);
		// That date lies after day 15, in the following month.
		assertTrue(((Date) got.get(2)).after(day15(prev)));
	}

	@Test
	public void wheelSelectsTheItemItStopsOn() {
		WheelView2 wheel = new WheelView2(activity, null);
		wheel.setAdapter(new BaseAdapter() {
			// 30 items, each 40 pixels high, so item n sits at scroll n times 40.
			public int getCount() { return 30; }
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View cv, ViewGroup parent) {
				TextView t = new TextView(activity);
				t.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
				t.setText("" + p);
				return t;
			}
		});
		activity.setContentView(wheel, new ViewGroup.LayoutParams(100, 200));
		wheel.setOnEndFlingListener(v -> got.add(v.getSelectedItemPosition()));
		wheel.setSelection(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// setSelection scrolls exactly to item 5 and fires no fling listener.
		assertEquals(5 * 40, wheel.getScrollY());
		assertTrue(got.isEmpty()); // only a user's scroll reports

		touch(wheel, MotionEvent.ACTION_DOWN, 50, 100);
		// 15 pixels past item 7 is less than half an item, so on release the wheel snaps back to 7
		// and reports it once.
		wheel.scrollTo(0, 7 * 40 + 15);
		touch(wheel, MotionEvent.ACTION_UP, 50, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList(7), got);
		assertEquals(7 * 40, wheel.getScrollY());
	}

	private void drag(View v, float from, float to) {
		touch(v, MotionEvent.ACTION_DOWN, 100, from);
		// The drag goes down, a quarter of the way, then to the end point, then up, all at x 100.
		touch(v, MotionEvent.ACTION_MOVE, 100, from + (to - from) / 4);
		touch(v, MotionEvent.ACTION_MOVE, 100, to);
		touch(v, MotionEvent.ACTION_UP, 100, to);
	}

	@Test
	public void pullToRefreshCallsTheListenerForItsModeAndCountsOneHeaderRow() {
		PullToRefreshListView ptr = new PullToRefreshListView(activity, null);
		List<String> rows = Arrays.asList("a", "b", "c");
		ptr.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
		// position minus 1 skips the header row that the inner ListView counts.
		ptr.setOnItemClickListener((parent, view, position, id) -> got.add(rows.get(position - 1)));
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> v) { got.add("down"); }
			public void onPullUpToRefresh(PullToRefreshBase<ListView> v) { got.add("up"); }
		});
		activity.setContentView(ptr, new ViewGroup.LayoutParams(300, 800));
		shadowOf(Looper.getMainLooper()).idle();

		// In BOTH mode a downward drag calls onPullDownToRefresh. After onRefreshComplete, an
		// upward drag calls onPullUpToRefresh.
		ptr.setMode(PullToRefreshBase.Mode.BOTH);
		drag(ptr, 100, 600);
		drag(ptr, 100, 600); // still refreshing: no second call
		ptr.onRefreshComplete();
		drag(ptr, 600, 100);
		ptr.onRefreshComplete();
		// Each mode then gets only the drag it does not take, so neither adds a call.
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		drag(ptr, 100, 600);
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		drag(ptr, 600, 100);
		ListView lv = (ListView) ptr.getChildAt(0); // the header row is inside it
		// Position 1 is the first data row, "a", because position 0 is the header.
		lv.performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("down", "up", "a"), got);
	}

	@Test
	public void adaptersBindRowsAsTheScreensPassThem() {
		SBApplication app = (SBApplication) activity.getApplication();
		Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The bitmap is cached in the application under the path that the second row names.
		app.addBitmap("/sdcard/solroro/img/t1.png", cached);
		List<HashMap<String, Object>> list = new ArrayList<>();
		list.add(new HashMap<>(Map.of("t_headPhoto", R.drawable.icon_e, "t_name", "Li")));
		list.add(new HashMap<>(Map.of("t_headPhoto", "/sdcard/solroro/img/t1.png", "t_name", "Wu")));
		TrainerListAdapter ta = new TrainerListAdapter(app, activity, list, android.R.layout.activity_list_item,
				new String[] { "t_headPhoto", "t_name" }, new int[] { android.R.id.icon, android.R.id.text1 }, "/sdcard/solroro/img/");
		FrameLayout parent = new FrameLayout(activity);
		View row = ta.getView(0, null, parent);
		assertEquals("Li", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// An Integer t_headPhoto is shown as a drawable resource.
		assertEquals(R.drawable.icon_e, shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
		row = ta.getView(1, null, parent);
		// A String t_headPhoto is looked up in the application's bitmap cache, and the very same
		// Bitmap object is shown.
		assertSame(cached, ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap());

		list.clear();
		list.add(new HashMap<>(Map.of("n_content", "hi", "n_isread", "0")));
		NotifisListAdapter na = new NotifisListAdapter(activity, list, android.R.layout.simple_list_item_2,
				new String[] { "n_content", "n_isread" }, new int[] { android.R.id.text1, android.R.id.text2 });
		row = na.getView(0, null, parent);
		assertEquals("hi", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// n_isread "0" shows text2. Changing the same map to "1" makes it INVISIBLE on the next
		// getView.
		assertEquals(View.VISIBLE, row.findViewById(android.R.id.text2).getVisibility());
		list.get(0).put("n_isread", "1");
		assertEquals(View.INVISIBLE, na.getView(0, null, parent).findViewById(android.R.id.text2).getVisibility());
	}

	@Test
	public void imageLoaderSetsTheLoadedBackgroundAndSkipsAFailedImage() throws Exception {
		ImageLoaderTask loader = new ImageLoaderTask();
		ImageView iv = new ImageView(activity);
		// The load fails, so loadBitmap4 leaves the ImageView without a drawable.
		iv.setTag("http://127.0.0.1:9/none.png"); // nothing answers there
		loader.loadBitmap4(iv, "", activity);
		File f = new File(activity.getCacheDir(), "bg.png");
		// A 4 by 4 bitmap saved in the cache directory is the local image for the LinearLayout's
		// background.
		comFunction.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), f.getPath());
		LinearLayout ll = new LinearLayout(activity);
		ll.setTag(f.getPath());
		loader.loadBitmap3(ll, "", null); // runs after the failed load: one task at a time
		// Polls up to 250 times at 20 ms, about 5 seconds, running main-looper work each time so
		// the task's result is applied.
		for (int i = 0; i < 250 && ll.getBackground() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ll.getBackground() instanceof BitmapDrawable);
		assertNull(iv.getDrawable());
	}
}
