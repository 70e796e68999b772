// Stand-in for Baidu Cloud Push's PushManager (com.baidu.android.pushservice): binding succeeds at once.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * startWork delivers onBind (error 0, ids made here) and stopWork onUnbind to the app's receivers
 * for ACTION_RECEIVE, through FrontiaPushMessageReceiver.onReceive.
 */
public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static void startWork(Context context, int loginType, String apiKey) {
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + apiKey).getBytes()).toString();
		context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("method", "method_bind")
				.putExtra("error_msg", 0).putExtra("app_id", apiKey).putExtra("user_id", "u" + id.substring(0, 8))
				.putExtra("channel_id", "c" + id.substring(24)).putExtra("request_id", UUID.randomUUID().toString()));
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("method", "method_unbind")
				.putExtra("error_msg", 0).putExtra("request_id", UUID.randomUUID().toString()));
	}
}
