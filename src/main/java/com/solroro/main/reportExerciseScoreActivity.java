/*
 * ScoreTask fetches the member's exercise days with the stored login and keeps those whose date
 * appears in r_exerciseDates. From them it builds three date-ordered lists of maps, which
 * onPostExecute hands to the three charts. The task is started once, from onCreate, and only when
 * a network is connected.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.ChartView;
import com.solroro.wgt.ChartView2;
import com.solroro.wgt.ChartView3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A program's score report, opened from a report row: of the member's exercise days
 * (trainee-exerciseday, as the calendar reads them) those listed in r_exerciseDates, charted as the
 * day's score with the running average (ChartView), the weekly average since r_beginDate
 * (ChartView2) and the sandbag weight (ChartView3).
 */
public class reportExerciseScoreActivity extends Activity implements View.OnClickListener {

	private sPreferences isPreferences;
	private Button btn_back;
	private TextView tv_date;
	private ChartView cv_score;
	private ChartView2 cv_week;
	private ChartView3 cv_weight;
	private String r_beginDate, r_thurDate, r_exerciseDates;
	private ScoreTask iScoreTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_exercise_score);
		isPreferences = new sPreferences(this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		Bundle bundle = getIntent().getExtras();
		r_beginDate = bundle.getString("r_beginDate");
		r_thurDate = bundle.getString("r_thurDate");
		r_exerciseDates = bundle.getString("r_exerciseDates");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_date = (TextView) findViewById(R.id.tv_date);
		// An empty r_thurDate shows the scr_doing string in place of the end date.
		tv_date.setText(r_beginDate + " ~ " + (r_thurDate.equals("") ? getString(R.string.scr_doing) : r_thurDate));
		cv_score = (ChartView) findViewById(R.id.cv_score);
		cv_score.setIsCP(1);
		cv_week = (ChartView2) findViewById(R.id.cv_week);
		cv_weight = (ChartView3) findViewById(R.id.cv_weight);

		// Without a connection only a toast appears and the charts stay empty; the check runs only
		// in onCreate.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		} else if (iScoreTask == null) {
			iScoreTask = new ScoreTask();
			iScoreTask.execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) finish();
	}

	private class ScoreTask extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is cancelable, but dismissing it does not stop the task, which still fills
		 * the charts afterwards.
		 */
		final ProgressDialog pd = new ProgressDialog(reportExerciseScoreActivity.this);
		String errorString;
		List<HashMap<String, Object>> daylist = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> weeklist = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> weightlist = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_G(reportExerciseScoreActivity.this,
					"trainee-exerciseday/" + isPreferences.getSp().getString("m_id", ""), new JSONObject(),
					isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			if (requery[0].equals("0")) {
				errorString = requery[1];
				return null;
			}
			try {
				JSONArray jArray = new JSONObject(requery[2]).getJSONArray("ExerciseDays");
				// A TreeMap keyed by the date text keeps days in ascending order when all dates
				// share the yyyy-MM-dd layout; a date listed twice keeps its last object.
				TreeMap<String, JSONObject> days = new TreeMap<String, JSONObject>();
				for (int i = 0; i < jArray.length(); i++) {
					String date = jArray.getJSONObject(i).getString("exerciseDate");
					// Membership is a substring test on the raw r_exerciseDates text, not a parsed
					// list.
					if (r_exerciseDates.contains(date)) days.put(date, jArray.getJSONObject(i));
				}
				TreeMap<Long, int[]> weeks = new TreeMap<Long, int[]>();
				// If r_beginDate does not parse, getStringToDate returns null, and getTime throws
				// into the catch before any day is added.
				long begin = comFunction.getStringToDate(r_beginDate).getTime();
				int sum = 0;
				for (String date : days.keySet()) {
					// getIntScore truncates, so 87.9 counts as 87. A missing key throws
					// JSONException and stops the loop, leaving the lists as built so far.
					int score = Integer.parseInt(comFunction.getIntScore(days.get(date).getString("avgScore")));
					int weight = Integer.parseInt(comFunction.getIntScore(days.get(date).getString("solroroWeight")));
					// The chart label is MM-dd, so "2015-03-12" becomes "03-12".
					String label = date.length() >= 10 ? date.substring(5, 10) : date;
					sum += score;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("e_name", label);
					map.put("e_finish", score);
					// This is a running average by integer division: scores 80, 90, 75 give
					// averages of 80, 85 and 81 (245/3).
					map.put("e_avg", sum / (daylist.size() + 1));
					daylist.add(map);
					map = new HashMap<String, Object>();
					map.put("e_name", label);
					map.put("e_finish", weight);
					map.put("e_tname", weight + "kg");
					weightlist.add(map);
					// The week index counts whole weeks since r_beginDate: a begin of 2015-03-02
					// and a day of 2015-03-10 are 8 days apart, giving week 0+1, shown as week 2.
					Long week = (comFunction.getStringToDate(date).getTime() - begin) / (7 * 86400000L);
					if (!weeks.containsKey(week)) weeks.put(week, new int[2]);
					weeks.get(week)[0] += score;
					weeks.get(week)[1] += 1;
				}
				for (Long week : weeks.keySet()) {
					// A week key exists only once it has at least one day, so the divisor here is
					// never zero.
					int avg = weeks.get(week)[0] / weeks.get(week)[1];
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The "$s" placeholder in scr_week gets the 1-based week number. Weeks with no
					// exercise days are absent from the chart instead of showing zero.
					map.put("e_name", getString(R.string.scr_week).replace("$s", (week + 1) + ""));
					map.put("e_avg", avg);
					map.put("e_tname", avg + "");
					weeklist.add(map);
				}
			} catch (Exception e) {
				errorString = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iScoreTask = null;
			try {
				// The whole UI update is wrapped in a try, so an exception such as a dismiss after
				// the window has gone is ignored.
				if (pd.isShowing()) pd.dismiss();
				// On an error the toast is shown, but the charts still receive the lists, whether
				// partial or empty.
				if (errorString != null) comFunction.toastMsg(errorString, reportExerciseScoreActivity.this);
				cv_score.setData(daylist);
				cv_week.setData(weeklist);
				cv_weight.setData(weightlist);
			} catch (Exception e) {}
		}
	}
}
