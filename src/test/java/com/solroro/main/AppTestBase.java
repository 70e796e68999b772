/*
 * Base for the Robolectric screen tests. Before each test it starts a Server and points all three
 * kept server URL keys at it, and it stops the server after the test. Subclasses drive the app
 * with launch, next and page, which build activities the way Android starts them and then let the
 * looper run. They wait for background work with waitFor, which alternates simulated looper time
 * with short real sleeps.
 */
package com.solroro.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import sbserver.Server;

/** Screen tests: the replacement server in-process on free ports, the app pointed at it, started as Android starts it. */
public abstract class AppTestBase {
	protected final Context c = RuntimeEnvironment.getApplication();
	protected sPreferences sp;
	protected Server server;

	@Before
	public void startServer() throws Exception {
		// The baseUrl of the started server is what the app is pointed at below.
		server = Server.start(0);
		sp = new sPreferences(c);
		for (String k : new String[] { "defaultServerUrl", "defaultServerWebUrl", "defaultServerWebUrl2" })
			sp.updateSp(k, server.baseUrl);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Saved by online(false) so that online(true) can restore it. Calling online(true) first
	 * restores null.
	 */
	private NetworkInfo net;

	/** Takes the network away (false), or gives back the one it had (true). */
	protected void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? net : null);
	}

	/** Runs the main looper and the background tasks until ok holds; fails after 10 s. */
	protected void waitFor(BooleanSupplier ok) {
		// The condition is checked before each idle, so one that already holds returns at once.
		// Each round gives 50 ms of looper time plus a 20 ms real sleep.
		for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(50);
		}
	}

	/** Lets the looper's timers and posted work of ms run, with a real pause for the background threads. */
	protected void idle(long ms) {
		// Looper time is simulated, while the server and background threads run in real time. The
		// sleep gives them a chance to answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A registered user whose login the app kept, as regFiveActivity keeps it; returns m_id. */
	protected String keptAccount(String email, String password) throws Exception {
		JSONObject in = new JSONObject().put("email", email).put("password", password).put("role", "2").put("nickName", "Tess")
				.put("Sex", "1").put("weight", "60").put("height", "170").put("birthDate", "01011990");
		// Registration goes straight to the server. The reply's userId and nickName are then
		// written where the app keeps a login.
		JSONObject out = new JSONObject(comFunction.getDataFromServer_P(c, "registration", in)[2]);
		sp.updateSp("m_id", out.getString("userId"));
		sp.updateSp("m_name", out.getString("nickName"));
		sp.updateSp("m_loginid", email);
		sp.updateSp("m_password", password);
		return out.getString("userId");
	}

	/** The app's start: the launcher intent as the launcher sends it. */
	protected Activity startApp() {
		return launch(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
	}

	/** Builds and shows the activity the intent names, as Android would. */
	protected Activity launch(Intent i) {
		try {
			// An intent without a component is first resolved through the package manager to the
			// activity that would handle it.
			if (i.getComponent() == null) i.setComponent(i.resolveActivity(c.getPackageManager()));
			Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, post-create, resume and visible.
			Activity a = Robolectric.buildActivity(cls, i).setup().get();
			idle(10);
			return a;
		} catch (ClassNotFoundException e) {
			// A class the intent names that cannot be loaded becomes a test failure.
			throw new AssertionError(e);
		}
	}

	/** The activity a started, launched. */
	protected Activity next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) throw new AssertionError("no activity started by " + a);
		return launch(i);
	}

	/** The activity the app started last (from any activity or page), launched; fails when none was. */
	protected Activity next() {
		// Each call consumes one started intent, so repeated calls step through the starts in
		// order.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null) throw new AssertionError("no activity started");
		return launch(i);
	}

	/** The main shell's page that the side-menu item opens. */
	protected Activity page(Activity main, int menuItem) {
		main.findViewById(menuItem).performClick();
		idle(10);
		// The current activity of the shell's LocalActivityManager is the page just opened. The
		// cast requires main to be an ActivityGroup.
		return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) throw new AssertionError("no view " + id);
		v.performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list a screen shows under id: a plain ListView, or the one inside a pull-to-refresh view. */
	protected static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// Any other view is taken to be a ViewGroup whose first child is the list.
		return v instanceof ListView ? (ListView) v : (ListView) ((ViewGroup) v).getChildAt(0);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
