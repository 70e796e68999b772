/*
 * Loads the help page for the current language into a WebView, and the back button closes the
 * screen.
 */
package com.solroro.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solroro.pref.sPreferences;

/**
 * About → help: the help page of the language, whose address the start-up sync keeps in
 * help_zh_url / help_en_url (a path without a host is on the server).
 */
public class helpActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private WebView wv_help;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		isPreferences = new sPreferences(this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		wv_help = (WebView)findViewById(R.id.wv_help);
		// A plain WebViewClient makes links load inside this WebView instead of being handed to a
		// browser.
		wv_help.setWebViewClient(new WebViewClient());
		String url = isPreferences.getSp().getString(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh") ? "help_zh_url" : "help_en_url", "");
		// An address not starting with "http" is appended to defaultServerUrl, which falls back to
		// the default_server_url resource when unset. With no stored help url at all, the server
		// root loads.
		if (!url.startsWith("http")) url = isPreferences.getSp().getString("defaultServerUrl", getString(R.string.default_server_url)) + url;
		wv_help.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) finish();
	}
}
