/*
 * Two checks of the entry screens, each starting the app through startApp and next. Without a kept
 * account, the launcher's five-page pager leads to registration and to login. With a kept account,
 * the main shell's side menu opens the matching page activity for each item.
 */
package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The intro carousel leads to registration and login; the side menu opens each page in the main shell. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void introCarouselLeadsToJoinAndLogin() {
		Activity launcher = next(startApp());
		assertTrue(launcher instanceof launcherActivity);
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.vp_main);
		// Five pages; the join and login buttons are used after moving to the last one, index 4.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		idle(10);
		launcher.findViewById(R.id.tv_join).performClick();
		assertTrue(next() instanceof regOneActivity);
		// The launcher stays up after starting registration, so its login button still works.
		launcher.findViewById(R.id.tv_login).performClick();
		assertTrue(next() instanceof loginActivity);
	}

	@Test
	public void sideMenuOpensEachPage() throws Exception {
		keptAccount("tess@example.com", "secret1");
		Activity main = next(startApp());
		assertTrue(main instanceof mainActivity);
		// items and pages are paired by index, so the two arrays must stay in the same order.
		int[] items = { R.id.ll_member, R.id.ll_home, R.id.ll_trainer, R.id.ll_exercise, R.id.ll_program, R.id.ll_calendar,
				R.id.ll_report, R.id.ll_notification, R.id.ll_setting };
		Class<?>[] pages = { memberActivity.class, homeActivity.class, trainerActivity.class, exerciseMgActivity.class,
				programActivity.class, calendarActivity.class, reportActivity.class, notificationActivity.class, settingActivity.class };
		for (int i = 0; i < items.length; i++)
			assertEquals(pages[i], page(main, items[i]).getClass());
	}
}
