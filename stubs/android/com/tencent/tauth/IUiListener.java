// Stand-in for the QQ SDK's IUiListener (the old open_sdk form with onComplete(JSONObject)).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
