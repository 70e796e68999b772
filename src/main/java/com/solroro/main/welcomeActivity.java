/*
 * Starts the app: it applies the stored language, copies bundled splash and background images from
 * the assets to their file paths when absent, then opens mainActivity if comFunction reports a
 * login, else launcherActivity. Reached again through a CLEAR_TOP intent, it finishes at once
 * unless isLanguageChange is set; then it clears the flag and polls every 100 ms until app_exit
 * reads true before moving on. toNext runs through mHandler and is removed in onDestroy, so no
 * pending run outlives the screen.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher entry. It stays at the bottom of the task, so the double-back "exit" of
 * launcherActivity/mainActivity (started with CLEAR_TOP) lands here and ends the app, except after
 * a language change, where it starts the app again in the new language.
 */
public class welcomeActivity extends Activity {

	private sPreferences isPreferences;
	private Handler mHandler = new Handler();
	/**
	 * Set only on the language-change path; it is what makes toNext wait for app_exit.
	 */
	private boolean isRestart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPreferences = new sPreferences(getApplicationContext());

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			if (!isPreferences.getSp().getBoolean("isLanguageChange", false)) {
				finish();
				return;
			}
			// Clearing the flag first means the next exit through this screen ends the app again
			// instead of restarting it.
			isPreferences.updateSp("isLanguageChange", false);
			isRestart = true;
		}
		isPreferences.setLocalLanguage();
		initImgs();
		toNext.run();
	}

	// waits for the old mainActivity's onDestroy (app_exit true) so it can't stop the new one's services
	private Runnable toNext = new Runnable() {
		@Override
		public void run() {
			// app_exit defaults to true, so when the key was never written the wait ends
			// immediately.
			if (isRestart && !isPreferences.getSp().getBoolean("app_exit", true)) {
				mHandler.postDelayed(toNext, 100);
			} else if (comFunction.isLogining(welcomeActivity.this)) {
				startActivity(new Intent(welcomeActivity.this, mainActivity.class));
			} else {
				startActivity(new Intent(welcomeActivity.this, launcherActivity.class));
			}
		}
	};

	// the images the screens read by path: copied from the assets when missing
	private void initImgs() {
		try {
			for (String name : getAssets().list("")) {
				// Splash images go to a per-language folder chosen by the "splash_zh_" or
				// "splash_en_" prefix; backgrounds go to app_img_path.
				String path = getString(name.startsWith("splash_zh_") ? R.string.app_img_zh_path
						: name.startsWith("splash_en_") ? R.string.app_img_en_path : R.string.app_img_path) + name;
				// Only names like splash_zh_1.png or bg_home.jpg qualify (one digit only, so
				// splash_zh_12.png is skipped), and an existing file is never overwritten.
				if (!name.matches("(splash_(zh|en)_\\d\\.png)|(bg_\\w+\\.jpg)") || comFunction.isFileExist(path)) continue;
				// The target folders may not exist on first start, so the parents are created
				// before writing.
				new File(path).getParentFile().mkdirs();
				InputStream in = getAssets().open(name);
				OutputStream out = new FileOutputStream(path);
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				in.close();
				out.close();
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(toNext);
		super.onDestroy();
	}
}
