/*
 * Checks the notifications that the main menu's fetch writes into sb_notifi, and the notification
 * page that reads them. The page has three tabs by notifiType (score 1, check 2, shopping 3), with
 * mark read, opening one, delete and paging by fifteen. Each test makes its own account into uid,
 * and count() limits every query to that user's undeleted rows. fetched() opens a new shell,
 * toggles the menu to start the fetch, waits for the rows, then opens the page.
 */
package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.solroro.function.comFunction;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's fetch fills sb_notifi; the notification page's tabs, mark read, one notification, delete, paging. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppTestBase {
	/**
	 * Must be set before fetched() or count() runs, since both filter by it.
	 */
	String uid;

	/** A new main shell whose menu fetch has stored n live rows of type t; returns the notification page. */
	Activity fetched(int t, int n) {
		mainActivity main = (mainActivity) next(startApp());
		main.toggleMenu(null);
		// At least n, because earlier fetches in the same test may already have stored rows.
		waitFor(() -> count("notifiType=" + t) >= n);
		return page(main, R.id.ll_notification);
	}

	/**
	 * The where clause is pasted after the fixed filters; the handle is closed in finally even
	 * when the query throws.
	 */
	long count(String where) {
		SQLiteDatabase db = comFunction.dbOpen(c);
		try {
			return DatabaseUtils.longForQuery(db, "select count(*) from sb_notifi where notifiIsdel=0 and notifiIsUid=? and " + where, new String[] { uid });
		} finally {
			db.close();
		}
	}

	/** Row texts of a tab, without the pull header. */
	static String rows(ListView l) {
		StringBuilder s = new StringBuilder();
		// Position 0 is the pull header, so the loop starts at 1. Each content ends with ';', so
		// an empty tab gives "".
		for (int i = 1; i < l.getCount(); i++) s.append(((Map<?, ?>) l.getItemAtPosition(i)).get("n_content")).append(';');
		return s.toString();
	}

	@Test
	public void fetchedTabsMarkReadAndOpenOne() throws Exception {
		uid = keptAccount("nora@example.com", "secret1");
		server.api.note(uid, "1", "训练“直拳”得分 2", "Exercise \"Jab\" scored 2"); // as a scored session leaves it
		server.api.accept(uid, "101"); // type 2; the seed's two promotions are type 3

		Activity noti = fetched(3, 2);
		assertEquals("训练“直拳”得分 2;", rows(list(noti, R.id.lv_score_notics)));
		click(noti, R.id.rl_check_notic);
		assertEquals("李伟 已通过你的申请;", rows(list(noti, R.id.lv_check_notics)));
		click(noti, R.id.rl_shopping_notic);
		ListView shop = list(noti, R.id.lv_shopping_notics);
		assertEquals("新款手套上市;沙袋八折优惠;", rows(shop));
		TextView badge = (TextView) noti.findViewById(R.id.tv_shopping_notic_num);
		// The badge counts the two unread promotions.
		assertEquals("2", badge.getText().toString());

		click(noti, R.id.btn_select);
		// Position 2 is the second promotion, stored as p1; marking it read drops the badge to 1.
		shop.performItemClick(null, 2, 0);
		click(noti, R.id.tv_readed);
		assertEquals("1", badge.getText().toString());
		assertEquals(1, count("notifiIsReaded=1 and notifiId='p1'"));

		// Opening the first promotion marks it read too, so no unread type 3 rows remain.
		shop.performItemClick(null, 1, 0);
		Activity des = next();
		assertEquals("新款手套上市", ((TextView) des.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(0, count("notifiType=3 and notifiIsReaded=0"));
		click(des, R.id.btn_back);
		assertTrue(des.isFinishing());
	}

	@Test
	public void deleteOneThenSelectAll() throws Exception {
		uid = keptAccount("dora@example.com", "secret1");
		Activity noti = fetched(3, 2);
		click(noti, R.id.rl_shopping_notic);
		ListView shop = list(noti, R.id.lv_shopping_notics);
		click(noti, R.id.btn_select);
		// The first promotion is deleted, leaving the second.
		shop.performItemClick(null, 1, 0);
		click(noti, R.id.tv_del);
		assertEquals("沙袋八折优惠;", rows(shop));
		assertEquals(1, count("notifiType=3"));

		click(noti, R.id.btn_select);
		// Select-all then delete empties both the tab and the table for this type.
		click(noti, R.id.tv_all_select);
		click(noti, R.id.tv_del);
		assertEquals("", rows(shop));
		assertEquals(0, count("notifiType=3"));
	}

	@Test
	public void pullUpLoadsTheNextFifteenUntilTheLast() throws Exception {
		uid = keptAccount("pia@example.com", "secret1");
		// the fetch takes the 10 newest since the last stored time (to the second): three fetches a second apart
		Activity noti = null;
		for (int b = 1; b <= 3; b++) {
			// The real sleep puts each batch in a later second than the last stored time.
			if (b > 1) Thread.sleep(1100);
			for (int i = 0; i < 10; i++) server.api.accept(uid, "101");
			noti = fetched(2, 10 * b);
		}
		click(noti, R.id.rl_check_notic);
		idle(10);
		ViewGroup ptr = (ViewGroup) noti.findViewById(R.id.lv_check_notics);
		ListView l = (ListView) ptr.getChildAt(0);
		// 16 = the header plus the first fifteen.
		assertEquals(16, l.getCount());
		pullUp(ptr);
		// A pull-up adds the next fifteen: the header plus thirty.
		assertEquals(31, l.getCount());
		TextView footer = (TextView) ptr.getChildAt(1);
		waitFor(() -> footer.getText().length() == 0); // the load's refresh ends
		pullUp(ptr); // all 30 shown: pull-up is off, the footer stays shut
		assertEquals("", footer.getText().toString());
		assertEquals(31, l.getCount());
	}

	/** Scrolls the list to its end, then pulls up. */
	void pullUp(ViewGroup v) {
		ListView l = (ListView) v.getChildAt(0);
		// Selecting the last row puts the list at its end, where pull-up starts.
		l.setSelection(l.getCount() - 1);
		idle(10);
		long t = SystemClock.uptimeMillis();
		// The finger moves from y 800 up to 100, which is a pull-up.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 800 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}
}
