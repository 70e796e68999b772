/*
 * Two tabs share this screen, each with its own ListView: downloaded exercises in myslist through
 * EMysListAdapter, and unfinished downloads through DownloadBaseAdapter. While the screen is
 * resumed, readDLoads reloads the download rows every second. It rereads myslist whenever the
 * download count changes, so a finished download moves between tabs with no user action. Selection
 * mode marks rows with an "e_isselect" value of "0" or "1", which the delete action reads. Every
 * tab switch and every mode change clears those marks.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.sql.SqlHelper;
import com.solroro.wgt.DownloadBaseAdapter;
import com.solroro.wgt.EMysListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The side menu's exercise page: my downloaded exercises (play, select and delete) and the
 * downloads in progress, re-read every second while shown, as appDownloadService records them.
 */
public class exerciseMgActivity extends Activity implements View.OnClickListener {

	private sPreferences isPreferences;
	private RelativeLayout rl_my_exercise, rl_dl_exercise, rl_bottom_bar;
	private TextView tv_my_exercise, tv_dl_exercise, tv_del;
	private Button btn_select, btn_cancel;
	private ListView lv_my_exercises, lv_dl_exercises;
	private List<HashMap<String, Object>> myslist = new ArrayList<HashMap<String, Object>>();
	private EMysListAdapter iEMysListAdapter;
	private DownloadBaseAdapter iDownloadBaseAdapter;
	/**
	 * intlang is 1 for Chinese and otherwise 2, and is passed to the SqlHelper queries. dlcount is
	 * the download count from the last poll, and -1 forces a reread of myslist.
	 */
	private int intlang = 2, dlcount = -1;
	private boolean isSelect = false;
	/**
	 * This Handler is created with the activity on the main thread, so the polling Runnable runs
	 * on the UI thread and can touch the adapters.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.exercise_mg);
		isPreferences = new sPreferences(this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		initMain();
	}

	private void initMain() {
		if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")) intlang = 1;
		rl_my_exercise = (RelativeLayout) findViewById(R.id.rl_my_exercise);
		rl_dl_exercise = (RelativeLayout) findViewById(R.id.rl_dl_exercise);
		rl_bottom_bar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);
		tv_my_exercise = (TextView) findViewById(R.id.tv_my_exercise);
		tv_dl_exercise = (TextView) findViewById(R.id.tv_dl_exercise);
		tv_del = (TextView) findViewById(R.id.tv_del);
		btn_select = (Button) findViewById(R.id.btn_select);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		rl_my_exercise.setOnClickListener(this);
		rl_dl_exercise.setOnClickListener(this);
		tv_del.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		lv_my_exercises = (ListView) findViewById(R.id.lv_my_exercises);
		iEMysListAdapter = new EMysListAdapter((SBApplication) getApplication(), this, myslist, R.layout.exmg_mys_list_item,
				new String[]{"e_name", "e_exerciseImage", "e_isselect"}, new int[]{R.id.tv_name, R.id.iv_avatar, R.id.tv_isselect},
				getString(R.string.app_img_path));
		lv_my_exercises.setAdapter(iEMysListAdapter);
		lv_my_exercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isSelect) {
					// Each tap flips the row between "1" and "0"; outside selection mode a tap
					// does nothing here.
					myslist.get(position).put("e_isselect", myslist.get(position).get("e_isselect").equals("1") ? "0" : "1");
					iEMysListAdapter.notifyDataSetChanged();
				}
			}
		});
		lv_dl_exercises = (ListView) findViewById(R.id.lv_dl_exercises);
		iDownloadBaseAdapter = new DownloadBaseAdapter((SBApplication) getApplication(), this,
				new ArrayList<HashMap<String, Object>>(), R.layout.exmg_dl_list_item, getString(R.string.app_img_path));
		lv_dl_exercises.setAdapter(iDownloadBaseAdapter);
		// performClick opens the my-exercises tab by the same path as a user tap, which also
		// resets selection.
		rl_my_exercise.performClick();
	}

	private void readMys() {
		myslist.clear();
		myslist.addAll(SqlHelper.getMysExercise(this, intlang));
		iEMysListAdapter.notifyDataSetChanged();
	}

	// the downloads as recorded now; one that finished moves to my exercises
	private Runnable readDLoads = new Runnable() {
		@Override
		public void run() {
			List<HashMap<String, Object>> dlslist = SqlHelper.getDLoadsExercise(exerciseMgActivity.this, intlang);
			iDownloadBaseAdapter.clearList();
			iDownloadBaseAdapter.updataList(dlslist);
			iDownloadBaseAdapter.notifyDataSetChanged();
			// myslist is reread only when the count differs from the last poll, and not during
			// selection, so the user's marks survive. A change seen during selection is still
			// stored in dlcount and is not replayed once selection ends.
			if (dlslist.size() != dlcount && !isSelect) readMys();
			dlcount = dlslist.size();
			// The Runnable reposts itself every 1000 ms. onPause removes the pending post, and
			// onResume restarts the chain by calling run directly.
			mHandler.postDelayed(readDLoads, 1000);
		}
	};

	private void setSelect(boolean b) {
		isSelect = b;
		btn_select.setVisibility(b ? View.GONE : View.VISIBLE);
		btn_cancel.setVisibility(b ? View.VISIBLE : View.GONE);
		rl_bottom_bar.setVisibility(b ? View.VISIBLE : View.GONE);
		// Entering or leaving selection clears every mark, so a cancelled selection deletes
		// nothing.
		for (HashMap<String, Object> map : myslist) map.put("e_isselect", "0");
		iEMysListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_my_exercise:
			tv_my_exercise.setTextColor(getResources().getColor(R.color.red));
			tv_dl_exercise.setTextColor(getResources().getColor(R.color.black));
			lv_my_exercises.setVisibility(View.VISIBLE);
			lv_dl_exercises.setVisibility(View.GONE);
			setSelect(false);
			break;
		case R.id.rl_dl_exercise:
			tv_my_exercise.setTextColor(getResources().getColor(R.color.black));
			tv_dl_exercise.setTextColor(getResources().getColor(R.color.red));
			lv_my_exercises.setVisibility(View.GONE);
			lv_dl_exercises.setVisibility(View.VISIBLE);
			setSelect(false);
			// The downloads tab hides Select again after setSelect has shown it, because the
			// delete bar works only on myslist.
			btn_select.setVisibility(View.GONE);
			break;
		case R.id.btn_select:
			setSelect(true);
			break;
		case R.id.btn_cancel:
			setSelect(false);
			break;
		case R.id.tv_del:
			for (HashMap<String, Object> map : myslist) {
				if (map.get("e_isselect").equals("1")) {
					// Each marked row loses its database record through BeanHelper.delete. Its
					// video file is removed from app_tmp_path under the same name that
					// ServerDownloadAsync writes: e_id, a dot, and the url's suffix.
					BeanHelper.delete(this, map.get("e_id").toString());
					comFunction.delFile(getString(R.string.app_tmp_path) + map.get("e_id").toString() + "."
							+ comFunction.getSuffix(map.get("e_videoUrl").toString()));
				}
			}
			setSelect(false);
			// setSelect hides the bar first, then readMys rebuilds the list without the deleted
			// rows.
			readMys();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// as calendarViewActivity: deviceLinkActivity reports a link through the "resultCode" pref
		if (isPreferences.getSp().getInt("resultCode", 0) == Activity.RESULT_OK) {
			// The video screen opens only when the device is reported as linked; requestCode and
			// resultCode themselves are never consulted.
			if (isPreferences.getSp().getBoolean("sb_device_islinking", false)) {
				startActivity(new Intent(this, videoActivity.class).putExtra("e_iseplay", 1));
			}
		}
	}

	@Override
	protected void onResume() {
		// Resetting dlcount makes the first poll after a resume always reread myslist, picking up
		// downloads that finished while the screen was away.
		dlcount = -1;
		readDLoads.run();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops the one-second poll so that it never runs while the screen is paused.
		mHandler.removeCallbacks(readDLoads);
		super.onPause();
	}
}
