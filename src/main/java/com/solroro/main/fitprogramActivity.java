/*
 * Lists the training programs for the strength id passed in the intent, ten per page, and opens
 * programDesActivity for a tapped row. pspage is the page to request: ProgramsTask reads it in
 * onPreExecute, stores the server's "pagecount" in pspagecount, and onPostExecute appends that
 * page's rows to programslist. Once the last page has arrived, onPostExecute turns off pulling. A
 * pull-up advances pspage and calls getPrograms, which starts at most one task at a time and
 * reports whether it did. onResume clears the list and reloads from page 1, unless the "act_to"
 * preference is "calendar", in which case it closes the screen.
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
import android.widget.SimpleAdapter;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class fitprogramActivity extends Activity implements View.OnClickListener {
	private sPreferences isPreferences;
	private PullToRefreshListView lv_programs;
	private Button btn_back;

	private ProgramsTask iProgramsTask;
	/**
	 * Read from the "e_strength_id" extra in onCreate; it becomes the exerciseStrength parameter
	 * of every page request.
	 */
	private String strength_id;

	private List<HashMap<String, Object>> programslist;
	private SimpleAdapter mProgramSimpleAdapter;

	/**
	 * One-based number of the page last asked for; reset to 1 by onResume and stepped back when a
	 * request fails or cannot start.
	 */
	private int pspage = 1;
	/**
	 * Total page count from the last parsed response; compared with pspage to decide whether more
	 * pages remain.
	 */
	private int pspagecount = 1;

	/**
	 * Set to 1 when a pull-up begins a load and back to 0 when a task finishes.
	 */
	private int isLoadMore = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Init
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitprogram);

		isPreferences = new sPreferences(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		Intent i = getIntent();
		strength_id = i.getExtras().getString("e_strength_id");

		programslist = new ArrayList<HashMap<String, Object>>();

		lv_programs = (PullToRefreshListView) findViewById(R.id.lv_programs);
		// Only pull-up from the end is enabled, which is why onPullDownToRefresh has an empty
		// body.
		lv_programs.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lv_programs
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isLoadMore = 1;
						// The page advances for the request. When none starts (offline, or while
						// a task is running, which then ends the pull) it is taken back.
						pspage = pspage + 1;
						if (!getPrograms()) {
							pspage = pspage - 1;
						}

					}

				});

		// Listener for ListView(Data List)
		lv_programs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The position is shifted down by one before indexing programslist, so position 1
				// opens the program at index 0; "p_flag" is always "1" or "".
				startActivity(new Intent(fitprogramActivity.this,
						programDesActivity.class)
						.putExtra("p_id",
								programslist.get(arg2 - 1).get("p_id")
										.toString())
						.putExtra(
								"p_flag",
								programslist.get(arg2 - 1).get("p_flag")
										.toString()));
			}

		});

		// Init SimpleAdapter
		mProgramSimpleAdapter = new SimpleAdapter(this,programslist
		,R.layout.program_list_item2,new String[] {
		"p_name", "p_weeks", "p_exerciseStrength", "e_gender", "p_status"
		},new int[] {
		R.id.tv_name,R.id.tv_weeks,R.id.tv_strength,R.id.tv_sex,R.id.tv_state });

		// Setting Adapter to the View
		lv_programs.setAdapter(mProgramSimpleAdapter);

		// get data from server,with parameters
		getPrograms();

	}

	/** Returns true when a request was started. */
	public boolean getPrograms() {
		// check network
		if (comFunction.isWiFi_3G(this)) {

			// Prevent duplicate requests; iProgramsTask is reset to null
			// in onPostExecute.
			if (iProgramsTask == null) {
				// excute ProgramsTask
				iProgramsTask = new ProgramsTask();
				iProgramsTask.execute();
				return true;
			}
		} else {
			// prompt users to set the network when they have not completed
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
			// no request starts, so a pull ends here
			lv_programs.onRefreshComplete();
		}
		return false;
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
		if (isPreferences.getSp().getString("act_to", "").equals("calendar")) {
			this.finish();
		} else {
			// Clearing first makes the reload start again from page 1 instead of appending the
			// same pages a second time.
			programslist.clear();
			mProgramSimpleAdapter.notifyDataSetChanged();

			pspage = 1;

			// get data from server,with parameters
			getPrograms();
		}
		super.onResume();
	}

	private class ProgramsTask extends AsyncTask<String, Void, String> {
		HashMap<String, Object> map;
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
		String errorString;

		String act;

		@Override
		protected void onPreExecute() {
			errorString = null;
			// Both branches below overwrite this value. For example, m_id "42", pspage 3,
			// strength_id "5" and language "zh" give
			// "program?type=-1&pagesize=10&traineeId=42&languages=1&pagenumber=3&exerciseStrength=5".
			act = "program?type=-1&pagesize=10&traineeId="
					+ isPreferences.getSp().getString("m_id", "")
					+ "&languages=1&pagenumber=1&"+"exerciseStrength=1";
			if (isPreferences.getSp().getString("defaultLanguage", "zh")
					.equals("zh")) {
				act = "program?type=-1&pagesize=10&traineeId="
						+ isPreferences.getSp().getString("m_id", "")
						+ "&languages=1&pagenumber=" + pspage + "&"+"exerciseStrength="+strength_id;
			} else {
				act = "program?type=-1&pagesize=10&traineeId="
						+ isPreferences.getSp().getString("m_id", "")
						+ "&languages=2&pagenumber=" + pspage + "&"+"exerciseStrength="+strength_id;
			}

			// Json for upload
			js_input = new JSONObject();

		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_G(
					fitprogramActivity.this, act, js_input,
					isPreferences.getSp().getString("m_loginid", ""),
					isPreferences.getSp().getString("m_password", ""), "2");

			Log.i("", "tag sssssddd=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// parse json
				try {
					jobj = new JSONObject(requery[2]);
					// If the body does not parse, jobj stays null and pspagecount keeps its old
					// value; getJSONArray below then throws, and that catch records the
					// exception's message.
					pspagecount = jobj.getInt("pagecount");
				} catch (Exception e) {

				}

				try {
					// Each program needs "programId", "Name", "trainerId", "Weeks",
					// "exerciseStrengthId", "gender", "exerciseStrength" and "flag". A missing key
					// throws and ends the loop, but the rows parsed before it are still appended
					// in onPostExecute.
					jArray = jobj.getJSONArray("program");
					int len = jArray.length();
					for (int i = 0; i < len; i++) {
						map = new HashMap<String, Object>();
						map.put("p_id", jArray.getJSONObject(i)
								.getString("programId").toString());
						map.put("p_name", jArray.getJSONObject(i)
								.getString("Name").toString());
						map.put("p_trainerId", jArray.getJSONObject(i)
								.getString("trainerId").toString());
						map.put(
								"p_weeks",
								getString(R.string.tv_weeks)
										+ jArray.getJSONObject(i)
												.getString("Weeks").toString());
						map.put("p_exerciseStrengthId", jArray.getJSONObject(i)
								.getString("exerciseStrengthId").toString());

						// An empty "gender" selects the both-sexes label, "0" the male label and
						// "1" the female label; any other value leaves "e_gender" unset for that
						// row.
						if (jArray.getJSONObject(i).getString("gender")
								.toString().equals(""))
							map.put(
									"e_gender",
									getString(R.string.tv_sex)
											+ getString(R.string.tv_sex_mw)
									);

						if (jArray.getJSONObject(i).getString("gender")
								.toString().equals("0"))
							map.put(
									"e_gender",
									getString(R.string.tv_sex)
											+ getString(R.string.tv_sex_m)
									);
						if (jArray.getJSONObject(i).getString("gender")
								.toString().equals("1"))
							map.put(
									"e_gender",
									getString(R.string.tv_sex)
											+ getString(R.string.tv_sex_w)
									);
						map.put(
								"p_exerciseStrength",
								getString(R.string.tv_strength)
										+ jArray.getJSONObject(i)
												.getString("exerciseStrength")
												.toString());
						// Only "flag" equal to "1" marks the program as in progress; otherwise
						// both keys get "", so the item click can always call toString on
						// "p_flag".
						if (jArray.getJSONObject(i).getString("flag")
								.toString().equals("1")) {
							map.put("p_status",
									getString(R.string.tv_doing));
							map.put("p_flag", "1");
						} else {
							map.put("p_status", "");
							map.put("p_flag", "");
						}

						rows.add(map);
					}

				} catch (Exception e) {
					errorString = e.getMessage();

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Releasing the task lets the next pull-up or resume start a request.
			iProgramsTask = null;
			programslist.addAll(rows);

			if (isLoadMore == 1) {
				isLoadMore = 0;
			}

			// Call onRefreshComplete when the list has been refreshed.
			lv_programs.onRefreshComplete();

			try {
				if (errorString == null) {
					mProgramSimpleAdapter.notifyDataSetChanged();

					// The mode is restored first and then disabled on the last page. With
					// pagecount 3, pages 1 and 2 keep pull-up and page 3 turns it off; a count of
					// 0 or 1 turns it off at once.
					lv_programs.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

					if (pspagecount == pspage) {
						lv_programs.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					if (pspagecount == 0) {
						lv_programs.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					if (pspagecount == 1) {
						lv_programs.setMode(PullToRefreshBase.Mode.DISABLED);
					}

				} else {
					// prompt error
					comFunction.toastMsg(errorString, fitprogramActivity.this);
					errorString = null;
					// the failed page is asked for again by the next pull-up
					if (pspage > 1) {
						pspage -= 1;
					}

				}
			} catch (Exception e) {

			}
		}
	}

}
