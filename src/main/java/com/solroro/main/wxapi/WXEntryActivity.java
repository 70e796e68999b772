/*
 * Hands the intent that WeChat opened this screen with to the WeChat API, which calls back onResp;
 * a successful sign-in answer whose state matches the stored wx_state has its open id saved as
 * wx_uid.
 */
package com.solroro.main.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.solroro.main.loginActivity;
import com.solroro.pref.sPreferences;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** WeChat opens this screen with its answer to the sign-in request; the open id it hands back is kept for loginActivity. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing this activity as the handler routes the WeChat answer into onResp below.
		WXAPIFactory.createWXAPI(this, loginActivity.WEIXIN_APP_ID, false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		sPreferences isPreferences = new sPreferences(this);
		// Matching the state ties the answer to the request this app started; any other error code
		// or response type leaves wx_uid unchanged.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp
				&& ((SendAuth.Resp) resp).state.equals(isPreferences.getSp().getString("wx_state", ""))) {
			isPreferences.updateSp("wx_uid", resp.openId);
		}
	}
}
