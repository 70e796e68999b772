/*
 * Robolectric shadow that answers every isSdkSandboxActivityIntent check with false, so no intent
 * is treated as a sandbox activity and the framework lookup never runs.
 */
package com.solroro.host;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part, not the app's: under SDK 35 LocalActivityManager.startActivity (mainActivity is an
 * ActivityGroup) asks the SDK sandbox whether the intent is one of its activities, which fails under
 * Robolectric; no intent of this app is.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
