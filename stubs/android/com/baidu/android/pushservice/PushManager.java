// Stand-in for Baidu Cloud Push's PushManager (com.baidu.android.pushservice): binding succeeds at once.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * startWork delivers onBind (error 0, ids made here) and stopWork onUnbind, through
 * FrontiaPushMessageReceiver.onReceive, to the app's receivers for ACTION_RECEIVE.
 */
public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	/**
	 * loginType is ignored here, whereas the real SDK uses it to read apiKey as an API key or as
	 * an access token.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + apiKey).getBytes()).toString();
		deliver(context, new Intent(ACTION_RECEIVE).putExtra("method", "method_bind").putExtra("error_msg", 0).putExtra("app_id", apiKey)
				.putExtra("user_id", "u" + id.substring(0, 8)).putExtra("channel_id", "c" + id.substring(24)));
	}

	public static void stopWork(Context context) {
		deliver(context, new Intent(ACTION_RECEIVE).putExtra("method", "method_unbind").putExtra("error_msg", 0));
	}

	/** Like a broadcast: each receiver the manifest names for the action gets it on the main thread. */
	private static void deliver(Context context, final Intent intent) {
		final Context app = context.getApplicationContext();
		intent.setPackage(app.getPackageName()).putExtra("request_id", UUID.randomUUID().toString());
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				final BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
				new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(app, intent));
			} catch (Exception e) {
			}
		}
	}
}
