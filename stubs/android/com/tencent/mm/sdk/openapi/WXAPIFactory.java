// Stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat app. The open id set in openId (a test or
// a try sets it) stands for the user's WeChat account: with one, WeChat counts as installed, and an auth
// request opens the app's <package>.wxapi.WXEntryActivity, as the WeChat app does, whose handleIntent then
// hands its handler an auth response (OK, the request's state, the open id). With none, WeChat isn't installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static String openId;

	/**
	 * appId and checkSignature are ignored.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() { return openId != null; }

			public boolean registerApp(String id) { return openId != null; }

			public boolean sendReq(BaseReq req) {
				// Any request other than a sign-in, such as a share, gets false here, whereas
				// WeChat would take it.
				if (openId == null || !(req instanceof SendAuth.Req)) return false;
				context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
						.putExtra("auth_state", ((SendAuth.Req) req).state).putExtra("auth_openid", openId)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("auth_state")) return false;
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.state = intent.getStringExtra("auth_state");
				resp.openId = intent.getStringExtra("auth_openid");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
