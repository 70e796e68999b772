/*
 * Lists the user's training programs. On creation, a ReportsTask requests them for the stored m_id
 * with the saved login id and password. It turns each entry of the response's programs array into
 * a map row and hands the rows to the list adapter on the UI thread. Tapping a row opens
 * reportExerciseScoreActivity with that program's begin date, thurDate and exercise dates. Each
 * resume also asks the application to recycle four share images named after the user id.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.ReportListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class reportActivity extends Activity implements View.OnClickListener {

	private sPreferences isPreferences;
	private SBApplication mSBApplication;

	private ListView lv_reports;
	private ReportListAdapter iReportListAdapter;
	private ReportsTask iReportsTask;
	/**
	 * This is the adapter's backing list. Rows are added to it only in onPostExecute, and the map
	 * keys used by the adapter and by the item click are filled in ReportsTask.
	 */
	private List<HashMap<String, Object>> reportlist;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.report);
	
		isPreferences = new sPreferences(this);

		mSBApplication = (SBApplication)this.getApplication();

		overridePendingTransition(R.anim.push_in, R.anim.push_out);

		initMain();

	}

	private void initMain() {
		reportlist = new ArrayList<HashMap<String, Object>>();

		lv_reports = (ListView)this.findViewById(R.id.lv_reports);
		lv_reports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // position indexes reportlist directly. That matches the rows shown, because the
               // adapter was built on the same list.
               reportActivity.this.startActivity(new Intent(reportActivity.this,reportExerciseScoreActivity.class).
            		   putExtra("r_beginDate",reportlist.get(position).get("r_beginDate").toString()).
            		   putExtra("r_thurDate",reportlist.get(position).get("r_thurDate").toString()).
            		   putExtra("r_exerciseDates",reportlist.get(position).get("r_exerciseDates").toString()));
            }
        });
		
		// The keys name the map fields shown in each row, paired in order with the view ids:
		// programName goes to tv_name, the formatted begin date to tv_begindate, finishPer to
		// tv_finishper, and the 0/1 r_isdoing flag to tv_isdoing.
		iReportListAdapter = new ReportListAdapter(this,reportlist,R.layout.reports_list_item,new String[]{"r_programName","r_beginDate_show","r_finishPer","r_isdoing"},new int[]{R.id.tv_name,R.id.tv_begindate,R.id.tv_finishper,R.id.tv_isdoing},null);
		lv_reports.setAdapter(iReportListAdapter);

		getReports();	
	}

	/**
	 * Without a network this only shows a toast. Otherwise it starts a ReportsTask unless one is
	 * already running, since iReportsTask is cleared only when the task finishes.
	 */
	public void getReports() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
			return;
		}

		if (iReportsTask == null) {
			iReportsTask = new ReportsTask();
			iReportsTask.execute();
		}

	}




	@Override
	protected void onResume() {
		try
		{
			// Each path is app_img_path, then a prefix, then the stored m_id, then ".jpg". Any
			// exception here is ignored, so super.onResume is always reached.
			mSBApplication.recycleBitmap(getString(R.string.app_img_path)+"share_e_s"+isPreferences.getSp().getString("m_id", "")+".jpg");
			mSBApplication.recycleBitmap(getString(R.string.app_img_path)+"share_a_s"+isPreferences.getSp().getString("m_id", "")+".jpg");
			mSBApplication.recycleBitmap(getString(R.string.app_img_path)+"share_e_a_s"+isPreferences.getSp().getString("m_id", "")+".jpg");
			mSBApplication.recycleBitmap(getString(R.string.app_img_path)+"share_e_d_s"+isPreferences.getSp().getString("m_id", "")+".jpg");
		}catch (Exception e)
		{
			
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	protected void onDestroy()
    {
    	Log.i("", "tag ondestroy=reportActivity");
    	super.onDestroy(); 
    } 
	

	private class ReportsTask extends AsyncTask<String, Void, String> {
		String act;
		String errorString;
		final ProgressDialog pd = new ProgressDialog(reportActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
		HashMap<String, Object> map;
		/** The programs' rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			act = "trainee-programprocess/"
					+ isPreferences.getSp().getString("m_id", "");
			// The language query is 1 when defaultLanguage is "zh" (also the default when unset)
			// and 2 otherwise. For example, m_id 42 gives
			// "trainee-programprocess/42/0?languages=1".
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh"))
			{
				act = "trainee-programprocess/" + isPreferences.getSp().getString("m_id", "")+"/0?languages=1";
	   		 } else
	   		 {
	   			 act = "trainee-programprocess/" + isPreferences.getSp().getString("m_id", "")+"/0?languages=2";
	   		 }
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params) {

			// The result follows the same convention as the other requests: requery[0] equal to
			// "0" means failure, with the message in requery[1]. Otherwise requery[2] is the body.
			String[] requery = comFunction.getDataFromServer_G(reportActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			Log.i("", "tag sssss="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null)
					errorString = requery[1];
			} else {
				try {
					jobj = new JSONObject(requery[2]);
					jArray = jobj.getJSONArray("programs");
					int len=jArray.length();
					for (int i=0;i<len;i++)
					{
						map = new HashMap<String, Object>();
						map.put("r_programId", jArray.getJSONObject(i).getString("programId").toString());
						map.put("r_programName", jArray.getJSONObject(i).getString("programName").toString());
						map.put("r_beginDate", jArray.getJSONObject(i).getString("beginDate").toString());
						// The display text is the tv_start_date_bar label followed by beginDate,
						// reparsed by getStringToDate and reformatted by getDateToString4.
						map.put("r_beginDate_show", getString(R.string.tv_start_date_bar)+comFunction.getDateToString4(comFunction.getStringToDate(jArray.getJSONObject(i).getString("beginDate").toString())));
						map.put("r_thurDate", jArray.getJSONObject(i).getString("thurDate").toString());
						map.put("r_finishPer", jArray.getJSONObject(i).getString("finishPer").toString());
						map.put("r_exerciseDates", jArray.getJSONObject(i).getString("exerciseDates").toString());
						// Rows default to 0; only an empty thurDate switches them to 1.
						map.put("r_isdoing", 0);
						// A program without an end date is still in progress
						if (jArray.getJSONObject(i).getString("thurDate").toString().equals(""))
						map.put("r_isdoing", 1);
						rows.add(map);
					}
				} catch (Exception e) {
					// A missing key in any program stops the loop, and its message becomes the
					// error. Rows parsed before that stay in rows.
					errorString = e.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that getReports can start a new task.
			iReportsTask = null;
			// Rows are appended, not replaced, so each finished task adds after the existing rows.
			// The adapter is notified only when no error was recorded.
			reportlist.addAll(rows);
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				if (errorString == null) {
					iReportListAdapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(errorString, reportActivity.this);
					errorString = null;
				}
			}catch (Exception e)
			{
				
			}
			
		}

	}


}
