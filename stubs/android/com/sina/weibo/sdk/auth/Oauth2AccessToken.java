// Stand-in for the Weibo SDK's Oauth2AccessToken: the uid and token of a sign-in's Bundle.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
	private String uid, token;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		t.uid = values.getString("uid");
		t.token = values.getString("access_token");
		return t;
	}

	public boolean isSessionValid() { return token != null && token.length() > 0; }

	public String getUid() { return uid; }
}
