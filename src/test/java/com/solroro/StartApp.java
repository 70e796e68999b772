/*
 * Each hop builds the named activity through create, start, resume and visible, drains the main
 * looper, prints the visible texts of its window, and takes the next intent from the shadow's
 * record of started activities. The loop ends after five hops or when no activity was started.
 */
package com.solroro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the launcher intent under Robolectric, follows the activities it starts a few
 * hops and prints what each screen shows. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solroro.main");
		if (intent == null) throw new AssertionError("the manifest names no launcher activity");
		for (int hop = 0; intent != null && hop < 5; hop++) {
			// asSubclass throws ClassCastException if the named component is not an Activity.
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.create().start().resume().visible().get();
			settle();
			System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
			print(a.getWindow().getDecorView(), "  ");
			// For an ActivityGroup, the embedded current page is printed too, unless its window
			// already lies inside the group's tree and was printed with it.
			Activity page = a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : null;
			if (page != null) {
				System.out.println("  page " + page.getClass().getName());
				if (!inside(page.getWindow().getDecorView(), a.getWindow().getDecorView())) print(page.getWindow().getDecorView(), "    ");
			}
			intent = shadowOf(a).getNextStartedActivity();
			// An implicit intent has no component, so it is resolved against the manifest before
			// the next hop loads its class.
			if (intent != null && intent.getComponent() == null) intent.setComponent(intent.resolveActivity(a.getPackageManager()));
		}
	}

	/** Lets the posted work, the timers and the background tasks of a few seconds run. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			// Ten rounds advance the main looper clock by 5 s in all, with 1 s of real sleep for
			// background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
	}

	private static boolean inside(View v, View root) {
		// A root view's parent is not a View, which ends the walk.
		for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == root) return true;
		return false;
	}

	private static void print(View v, String indent) {
		// Hidden subtrees are skipped whole; any TextView subclass, buttons included, is printed
		// when it has text.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
	}
}
