// Stand-in for the QQ SDK's Tencent: there is no QQ app or service, so a sign-in hands back the open id
// set in openId (a test or a try sets it) as {"openid": ...}, or reports a cancel when none is set.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static String openId;

	public static Tencent createInstance(String appId, Context context) { return new Tencent(); }

	public int login(Activity activity, String scope, IUiListener listener) {
		if (openId == null) {
			listener.onCancel();
			return 0;
		}
		try {
			// The response holds only the open id, with no access token or expiry, unlike the real
			// SDK.
			listener.onComplete(new JSONObject().put("openid", openId));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return 0;
	}
}
