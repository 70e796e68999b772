// Stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat app, so its IWXAPI says the app isn't
// installed and sends nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() { return false; }

			public boolean registerApp(String id) { return false; }

			public boolean sendReq(BaseReq req) { return false; }
		};
	}
}
