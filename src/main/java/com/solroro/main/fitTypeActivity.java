/*
 * Shows the exercise-strength types fetched from the server as a list, and opens
 * fitprogramActivity for the tapped type. onCreate binds the list view to an adapter over
 * fittypelist and then calls getFittypes, which starts one FittypesTask only when the device is
 * online and no task is running. The task picks the language code in onPreExecute and fetches and
 * parses the data off the UI thread into its own rows list. onPostExecute then appends those rows
 * to fittypelist and refreshes the adapter, or toasts the error. onResume closes the screen when
 * the "act_to" preference is "calendar".
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.PBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class fitTypeActivity extends Activity implements View.OnClickListener {
	private sPreferences isPreferences;
	private ListView lv_fittypes;
	private Button btn_back;

	private FittypesTask iFittypesTask;
	/**
	 * Backing list shared with the adapter; it only grows, on the UI thread in onPostExecute, and
	 * the item click reads it by position.
	 */
	private List<HashMap<String, Object>> fittypelist;
	private PBaseAdapter mFittypeSimpleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Init
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fittype);

		isPreferences = new sPreferences(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		lv_fittypes = (ListView) findViewById(R.id.lv_fittypes);

		Log.i("", "tag sss=sss=" + lv_fittypes.getMeasuredHeight());

		fittypelist = new ArrayList<HashMap<String, Object>>();

		// Listener for ListView(Data List)
		lv_fittypes
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						// The position indexes fittypelist directly, so row n opens the type
						// stored at index n under "e_strength_id".
						startActivity(new Intent(fitTypeActivity.this,
								fitprogramActivity.class)
								.putExtra(
										"e_strength_id",
										fittypelist.get(arg2)
												.get("e_strength_id")
												.toString()));
					}

				});

		// Init adapter
		mFittypeSimpleAdapter = new PBaseAdapter(this, fittypelist,
				R.layout.fittype_list_item, new String[] { "e_strength_name",
						"e_strength_comment" }, new int[] {
						R.id.tv_strength_name, R.id.tv_comment });

		// Setting Adapter to the View
		lv_fittypes.setAdapter(mFittypeSimpleAdapter);

		// get data from server,with parameters
		getFittypes();
	}

	public void getFittypes() {
		// check network
		if (comFunction.isWiFi_3G(this)) {

			// Prevent duplicate requests; iFittypesTask is reset to null
			// in onPostExecute.
			if (iFittypesTask == null) {
				// excute FittypesTask
				iFittypesTask = new FittypesTask();
				iFittypesTask.execute();
			}
		} else {
			// prompt users to set the network when they have not completed
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();

			break;
		}
	}

	@Override
	protected void onResume() {
		// The "" default means a missing key keeps the activity open; only the exact value
		// "calendar" finishes it.
		if (isPreferences.getSp().getString("act_to", "").equals("calendar")) {
			this.finish();
		}
		super.onResume();
	}

	private class FittypesTask extends AsyncTask<String, Void, String> {
		HashMap<String, Object> map;
		/** The rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
		String errorString;

		String act;

		@Override
		protected void onPreExecute() {
			errorString = null;
			// "zh", or no stored language, gives languages=1 and any other value gives 2; for
			// example "en" yields "exerciseStrength?languages=2".
			act = "exerciseStrength?languages=1";
			if (isPreferences.getSp().getString("defaultLanguage", "zh")
					.equals("zh")) {
				act = "exerciseStrength?languages=1";
			} else {
				act = "exerciseStrength?languages=2";
			}

			// Json for upload
			js_input = new JSONObject();

		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_G(
					fitTypeActivity.this, act, js_input, isPreferences.getSp()
							.getString("m_loginid", ""), isPreferences.getSp()
							.getString("m_password", ""), "2");

			// A result whose first element is "0" counts as failure, and its second element, when
			// not null, becomes the toast text; otherwise the third element is parsed as JSON.
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// parse json
				try {
					jobj = new JSONObject(requery[2]);

					jArray = jobj.getJSONArray("ExerciseStrengthes");

					int len = jArray.length();
					// Each element needs "id", "Name" and "comment"; a missing key throws and ends
					// the loop, so rows keeps only the entries parsed before it, and errorString
					// stays null.
					for (int i = 0; i < len; i++) {
						map = new HashMap<String, Object>();
						map.put("e_strength_id", jArray.getJSONObject(i)
								.getString("id").toString());
						map.put("e_strength_name", jArray.getJSONObject(i)
								.getString("Name").toString());
						map.put("e_strength_comment", jArray.getJSONObject(i)
								.getString("comment").toString());

						rows.add(map);
					}

				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Clearing the reference lets the next getFittypes call start a new task.
			iFittypesTask = null;
			// On the failure path rows is still empty, so this adds nothing before the error is
			// toasted.
			fittypelist.addAll(rows);

			try {
				if (errorString == null) {
					mFittypeSimpleAdapter.notifyDataSetChanged();
					mFittypeSimpleAdapter.setLvHeight(lv_fittypes
							.getMeasuredHeight());

					Log.i("",
							"tag sss=sss=" + lv_fittypes.getMeasuredHeight());
					mFittypeSimpleAdapter.notifyDataSetChanged();

				} else {
					// prompt error
					comFunction.toastMsg(errorString, fitTypeActivity.this);
					errorString = null;

				}
			} catch (Exception e) {

			}
		}
	}
}
