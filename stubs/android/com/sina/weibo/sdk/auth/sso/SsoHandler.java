// Stand-in for the Weibo SDK's SsoHandler: there is no Weibo app or service, so a sign-in hands back the
// open id set in openId (a test or a try sets it) as the uid, or reports a cancel when none is set.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	public static String openId;

	public SsoHandler(Activity activity, AuthInfo authInfo) {}

	public void authorize(WeiboAuthListener listener) {
		if (openId == null) {
			listener.onCancel();
			return;
		}
		Bundle b = new Bundle();
		b.putString("uid", openId);
		b.putString("access_token", "token-" + openId);
		listener.onComplete(b);
	}

	/**
	 * There is nothing to forward, because authorize has already answered before returning.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
