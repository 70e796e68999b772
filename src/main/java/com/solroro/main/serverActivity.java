/*
 * Lets the user edit the server address, prefilled from the stored defaultServerUrl, and on save
 * writes the cleaned address to all three server keys before closing; back closes without saving.
 * sPreferences holds the value, and comFunction checks for blank input and shows the toasts.
 */
package com.solroro.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

/**
 * Settings → server: the base of every server call (defaultServerUrl) and of the photo paths
 * (defaultServerWebUrl, defaultServerWebUrl2).
 */
public class serverActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private EditText et_server;
	private TextView tv_save;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server);
		isPreferences = new sPreferences(this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_save = (TextView)findViewById(R.id.tv_save);
		tv_save.setOnClickListener(this);
		et_server = (EditText)findViewById(R.id.et_server);
		// The sPreferences constructor has already stored the resource default under this key when
		// it was missing, so the fallback argument gives the same text.
		et_server.setText(isPreferences.getSp().getString("defaultServerUrl", getString(R.string.default_server_url)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_save:
			String url = et_server.getText().toString().trim();
			// A blank or whitespace-only entry keeps the screen open and stores nothing.
			if (comFunction.isNullorSpace(url)) {
				comFunction.toastMsg(getString(R.string.scr_server_empty), this);
				break;
			}
			// Paths are appended to this base, so one trailing slash is ensured: "host/api" is
			// stored as "host/api/", while "host/api/" is kept as typed.
			if (!url.endsWith("/")) url += "/";
			// All three keys get the same address, so server calls and photo paths always point at
			// one server after a save here.
			isPreferences.updateSp("defaultServerUrl", url);
			isPreferences.updateSp("defaultServerWebUrl", url);
			isPreferences.updateSp("defaultServerWebUrl2", url);
			comFunction.toastMsg(getString(R.string.scr_server_saved), this);
			finish();
			break;
		}
	}
}
