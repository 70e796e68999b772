/*
 * Checks BeanHelper and SqlHelper queries against the real schema in the Robolectric application
 * database, seeding rows with plain SQL.
 */
package com.solroro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.sql.SqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download and notification rules over the schema comFunction.dbOpen makes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsDbTest {
	private final Context c = RuntimeEnvironment.getApplication();

	/** Inserts exercises as programDesActivity does: no state columns. Times 01..n, newest last. */
	private void exercises(int n) {
		for (int i = 1; i <= n; i++) {
			// REPLACE on e_id lets a row be rewritten; each video path ends in e<i>.mp4 and the
			// image is empty.
			SqlHelper.execSql(c, "REPLACE INTO sb_exercise (e_id,e_language,e_name,e_func,e_proced,e_note,e_comment,e_createdTime,e_category,e_videoUrl,e_exerciseImage) VALUES ('e" + i
					+ "',1,'n','f','p','no','c','2015-01-0" + i + "','k','video/e" + i + ".mp4','')");
		}
	}

	@Test
	public void atMostFiveDownloadsRunAtOnce() {
		exercises(8);
		BeanHelper.update(c, "e8", 0, 0, 10, 100, 1000); // stopped by the user
		BeanHelper.update(c, "e1", 1, 1, 100, 1000, 1000); // done
		// getDLoadsExercise leaves out the finished e1, so seven rows remain, newest first.
		List<HashMap<String, Object>> rows = SqlHelper.getDLoadsExercise(c, 1);
		assertEquals(7, rows.size());
		StringBuilder states = new StringBuilder();
		for (HashMap<String, Object> row : rows) states.append(row.get("e_id")).append(row.get("e_isloading")).append(' ');
		// Each entry is an id followed by its e_isloading flag: e8, stopped by the user, is 0 and
		// takes no slot, e7 to e3 fill the five slots with 1, and e2, the oldest, waits with 0.
		assertEquals("e80 e71 e61 e51 e41 e31 e20 ", states.toString());
		assertEquals(c.getString(R.string.tv_dl_stop), rows.get(0).get("e_dostate"));
		assertEquals(c.getString(R.string.tv_dl_wait), rows.get(6).get("e_dostate"));
		// A row with no image gets the default drawable, and a row never updated shows 0 percent.
		assertEquals(R.drawable.icon_e, rows.get(1).get("e_exerciseImage"));
		assertEquals(0, rows.get(1).get("e_percent"));
	}

	@Test
	public void finishedVideosAreFoundByAgeAndReset() {
		exercises(3);
		BeanHelper.update(c, "e1", 1, 1, 100, 5, 5);
		BeanHelper.update(c, "e3", 1, 1, 100, 5, 5);
		String tmp = c.getString(R.string.app_tmp_path);
		// Index k picks the k-th finished video, newest first; its URL comes back as the temp path
		// plus the file name, and past the last one the result is null.
		assertEquals(tmp + "e3.mp4", BeanHelper.getVideoByType(c, "1", 0).get("e_videoUrl"));
		assertEquals("e1", BeanHelper.getVideoByType(c, "1", 1).get("e_id"));
		assertNull(BeanHelper.getVideoByType(c, "1", 2));
		// For an untouched exercise, getVideoInfo2 still answers, with e_isFinished "0", where
		// getVideoInfo gives null.
		assertEquals("0", BeanHelper.getVideoInfo2(c, "e2").get("e_isFinished"));
		assertNull(BeanHelper.getVideoInfo(c, "e2"));
		// Clearing e3 unfinishes it, so e1 becomes the newest finished video.
		BeanHelper.clearExeerciseVideo(c, "e3");
		assertEquals("0", BeanHelper.getVideoInfo2(c, "e3").get("e_isFinished"));
		assertEquals("e1", BeanHelper.getVideoByType(c, "1", 0).get("e_id"));
	}

	@Test
	public void notificationsCountReadAndLatest() {
		String[][] rows = { { "n1", "2015-03-12 10:30:45", "3" }, { "n2", "2015-03-13 08:00:00", "3" }, { "n3", "2015-03-14 09:00:00", "1" } };
		for (String[] r : rows) {
			// As mainActivity stores them: the sort key from getStringSort, unread, not deleted.
			SqlHelper.execSql(c, "insert into sb_notifi (notifiId,notifiContent,notifiTime,notifiType,notifiIsdel,notifiLang,notifiIsReaded,notifiIsUid,notifiSort) select '" + r[0]
					+ "','text','" + r[1] + "'," + r[2] + ",0,'zh',0,'7'," + comFunction.getStringSort(r[1]));
		}
		// The latest time among type 3 rows for language zh and user 7 is n2's; with no en rows
		// the result is an empty string.
		assertEquals("2015-03-13 08:00:00", BeanHelper.getNotifiTime(c, 3, "zh", "7"));
		assertEquals("", BeanHelper.getNotifiTime(c, 3, "en", "7"));
		// The unread count drops by one when n1 is marked read, and again when n2 is deleted.
		assertEquals("2", BeanHelper.getNotifiCount(c, "zh", "7"));
		BeanHelper.updateNotifi(c, "n1");
		assertEquals("1", BeanHelper.getNotifiCount(c, "zh", "7"));
		BeanHelper.deleteNotifi(c, "n2");
		assertEquals("0", BeanHelper.getNotifiCount(c, "zh", "7"));
		assertEquals(1, BeanHelper.getNotifiCountByType(c, "zh", 3, "7"));
		// The raw query keeps type 3 and sorts by the time-digit key descending, so n2 comes
		// before n1; the en format shows the month abbreviation, the day and hours:minutes,
		// without year or seconds.
		List<HashMap<String, Object>> list = BeanHelper.getNotifiByType(c,
				"select notifiId,notifiContent,notifiTime,notifiIsReaded from sb_notifi where notifiType=3 order by notifiSort desc", new ArrayList<>(), 3, "en");
		assertEquals("n2", list.get(0).get("n_id"));
		assertEquals("1", list.get(1).get("n_isread"));
		assertEquals("Mar 12, 10:30", list.get(1).get("n_time"));
	}
}
