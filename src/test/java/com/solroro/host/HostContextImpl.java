/*
 * Robolectric shadow of the framework ContextImpl that gives started services a real lifecycle.
 * startService and stopService resolve the intent through the package manager, then post their
 * work to the main looper. There, a static map keyed by service class name holds each live
 * ServiceController. All posted work passes through one static queue, so posts made while a
 * command runs the looper wait their turn.
 */
package com.solroro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part, not the app's: Android as Robolectric lacks it. Implicit service intents are let
 * through (Android accepts them for an app that targets SDK 19), and a started service is run as Android
 * runs it: resolved through the manifest's intent filters, created once, then given each start command on
 * the main looper; stopService destroys it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
	private static Application app;
	/**
	 * Live controllers by class name. Always read through running(), so a new application starts
	 * with an empty map.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Shared by all services and never reset: the first command of a run gets 1 and the next gets
	 * 2, whichever service receives it.
	 */
	private static int startId;
	private static final ArrayDeque<Runnable> queue = new ArrayDeque<>();

	@Override
	@Implementation
	protected void validateServiceIntent(Intent intent) {}

	@Override
	@Implementation
	protected ComponentName startService(Intent intent) {
		super.startService(intent);
		ComponentName cn = resolve(intent);
		// A copy, so changes the caller makes to its intent after returning do not reach the later
		// command.
		Intent it = new Intent(intent);
		if (cn != null) post(() -> {
			ServiceController<? extends Service> c = running().get(cn.getClassName());
			// A service that called stopSelf is destroyed and built anew before it gets this
			// command.
			if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
				if (c != null) c.destroy();
				c = Robolectric.buildService(serviceClass(cn), it).create();
				running.put(cn.getClassName(), c);
			}
			c.withIntent(it).startCommand(0, ++startId);
		});
		return cn;
	}

	@Override
	@Implementation
	protected boolean stopService(Intent intent) {
		ComponentName cn = resolve(intent);
		if (cn != null) post(() -> {
			ServiceController<? extends Service> c = running().remove(cn.getClassName());
			if (c != null) c.destroy();
		});
		return super.stopService(intent);
	}

	private static ComponentName resolve(Intent intent) {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	private static Map<String, ServiceController<? extends Service>> running() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			running.clear();
		}
		return running;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(ComponentName cn) {
		try {
			return (Class<? extends Service>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs r on the main looper, after any service command in progress (creating a service runs the looper). */
	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(() -> {
			queue.add(r);
			if (queue.size() > 1) return;
			try {
				// peek runs the head while it stays queued, so a nested post sees size > 1 and
				// only appends; poll removes the head after it returns. Example: A creates a
				// service, the looper runs B's post, and B is appended and runs after A.
				for (; !queue.isEmpty(); queue.poll()) queue.peek().run();
			} finally {
				// If a runnable throws, the rest are dropped and the next post starts with an
				// empty queue.
				queue.clear();
			}
		});
	}
}
