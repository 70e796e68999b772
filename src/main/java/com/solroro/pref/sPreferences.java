/*
 * Wraps the private "solroro" preferences file with typed setters that commit synchronously, seeds
 * the three server keys on construction, and applies the stored language. The shown screens and
 * services each create their own instance over the same file, so a value written through one is
 * read by the others.
 */
package com.solroro.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solroro.main.R;

import java.util.Locale;

/**
 * The app's one shared-preferences file. Until the user sets a server, the server keys read as
 * the string resource default_server_url.
 */
public class sPreferences {
	private Context context;
	private SharedPreferences sp;

	public sPreferences(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("solroro", Context.MODE_PRIVATE);
		// Runs on every construction but writes only missing keys, so a saved server address is
		// never replaced.
		for (String key : new String[] { "defaultServerUrl", "defaultServerWebUrl", "defaultServerWebUrl2" }) {
			if (!sp.contains(key)) {
				updateSp(key, context.getString(R.string.default_server_url));
			}
		}
	}

	public SharedPreferences getSp() {
		return sp;
	}

	public void updateSp(String key, String value) {
		// commit writes before returning, so a value read right after, such as app_exit polled by
		// welcomeActivity, is already current; the calling thread waits meanwhile.
		sp.edit().putString(key, value).commit();
	}

	public void updateSp(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void updateSp(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void updateSp(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	// defaultLanguage "zh" (the default) is simplified Chinese, anything else English.
	public void setLocalLanguage() {
		Locale locale = sp.getString("defaultLanguage", "zh").equals("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
		// Updating both the given context and the application context keeps strings loaded through
		// either in the chosen language.
		for (Context c : new Context[] { context, context.getApplicationContext() }) {
			Resources res = c.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}
}
