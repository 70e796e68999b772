/*
 * Builds welcomeActivity directly, steers its route through preferences written with sPreferences,
 * and reads from its shadow which activity it starts. One test walks the cases in an order that
 * matters. A first start goes to the launcher, and a kept m_id goes to the main shell. A CLEAR_TOP
 * start finishes at once. A language change waits for app_exit and then restarts the main shell in
 * English.
 */
package com.solroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.solroro.pref.sPreferences;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start routes by the kept account, the double-back exit ends at it, a language change restarts. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private final sPreferences sp = new sPreferences(c);

	private Activity start(Intent i) {
		// Only create() runs, so the routing in onCreate is checked without start or resume.
		return Robolectric.buildActivity(welcomeActivity.class, i).create().get();
	}

	private String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// The short class name is relative to the package, so the expected values begin with a
		// dot.
		return i == null ? null : i.getComponent().getShortClassName();
	}

	@Test
	public void startRoutesExitsAndRestartsAfterALanguageChange() {
		Activity w = start(new Intent(c, welcomeActivity.class));
		assertEquals(".launcherActivity", next(w));
		// The first start copies the bundled images into the app's image folders.
		assertTrue(new File(c.getString(R.string.app_img_path) + "bg_four.jpg").exists());
		assertTrue(new File(c.getString(R.string.app_img_en_path) + "splash_en_5.png").exists());
		sp.updateSp("m_id", "7");
		assertEquals(".mainActivity", next(start(new Intent(c, welcomeActivity.class))));

		Intent exit = new Intent(c, welcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		w = start(exit);
		// A CLEAR_TOP start is the exit path: it finishes without starting anything.
		assertTrue(w.isFinishing());
		assertNull(next(w));

		// languageActivity set the flag; the old mainActivity is still being destroyed (app_exit false)
		sp.updateSp("isLanguageChange", true);
		sp.updateSp("defaultLanguage", "en");
		sp.updateSp("app_exit", false);
		w = start(exit);
		// While app_exit is false, the welcome screen neither finishes nor starts anything, yet it
		// clears isLanguageChange.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(w.isFinishing());
		assertNull(next(w));
		assertFalse(sp.getSp().getBoolean("isLanguageChange", true));
		sp.updateSp("app_exit", true);
		// Once app_exit is true, the check on the main looper starts the main shell under the
		// English locale.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(".mainActivity", next(w));
		assertEquals("en", w.getResources().getConfiguration().locale.getLanguage());
	}
}
