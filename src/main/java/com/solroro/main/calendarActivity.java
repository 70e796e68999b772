/*
 * Shows a month calendar filled with per-day training data from the server over a background image
 * chosen by the current time. onCreate sets the language and month names, then initMain wires the
 * month arrows, fills the title, sets the date listener and starts TraineeExercisedaysTask. That
 * task builds two maps keyed by exerciseDate, average score and weight with "kg", hands them to
 * CalendarView2 and then clears the pchange_calendar and echange_calendar flags. onResume
 * refreshes the background and re-fetches only while either flag is set, so setting one elsewhere
 * forces a reload on return.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.AsyncImageLoader;
import com.solroro.wgt.CalendarView2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class calendarActivity extends Activity implements View.OnClickListener {

	private sPreferences isPreferences;				//共享记录对象
	private AsyncImageLoader mAsyncImageLoader;		//异步图片对象
	
	
	private LinearLayout ll_body;
	private CalendarView2 cv_select;
	private TextView tv_year_day;
	
	private ImageView iv_cal_left;
	private ImageView iv_cal_right;
	
	
	private String[] monthText;//月份文本数组

	private TraineeExercisedaysTask iTraineeExercisedaysTask;
	
	/**
	 * Replaced with fresh maps on each parse in doInBackground and read in onPostExecute on the UI
	 * thread; null until the first successful load.
	 */
	private HashMap<String, Object> avgScoreMap;
	private HashMap<String, Object> sbWeightMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, ahead of any layout inflation.
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.calendar);
		
		isPreferences=new sPreferences(calendarActivity.this);
		mAsyncImageLoader = new AsyncImageLoader((SBApplication)getApplication());
		
		// Indexed by Calendar.MONTH, which counts from 0, so the array needs twelve entries with
		// January first; e.g. month 0 reads monthText[0].
		monthText = getResources().getStringArray(R.array.month_name2);
		
		overridePendingTransition(R.anim.push_in, R.anim.push_out);

		initMain();
		
	}
	
	private void initMain(){
		
		
		ll_body=(LinearLayout)findViewById(R.id.ll_body);
		
		setBodyBg();
		
		iv_cal_left=(ImageView)findViewById(R.id.iv_cal_left);
		iv_cal_left.setOnClickListener(this);
		
		iv_cal_right=(ImageView)findViewById(R.id.iv_cal_right);
		iv_cal_right.setOnClickListener(this);
		
		

		
		tv_year_day=(TextView)findViewById(R.id.tv_year_day);
		int year=Calendar.getInstance().get(Calendar.YEAR);//年份
		int month=Calendar.getInstance().get(Calendar.MONTH);//月份
		
		// Initial title for the current month; the arrow handlers later replace it with the text
		// CalendarView2 returns.
		tv_year_day.setText(monthText[month]+"，"+year+getResources().getString(R.string.year));
		
		
		cv_select=(CalendarView2)findViewById(R.id.cv_select);
		cv_select.setOnItemClickListener(new CalendarView2.OnItemClickListener() {
			@Override
			public void OnItemClick(Date selectedStartDate, boolean isCurrentDateFlag) {	
				
				//如果点击的是不能点击的日期，就不做反应！
				if(isCurrentDateFlag){

					// The chosen date is passed as a string from comFunction.getDateToString under
					// the extra "d_date".
					startActivity(new Intent(calendarActivity.this, calendarViewActivity.class).putExtra("d_date", comFunction.getDateToString(selectedStartDate)));
					
				}
		
			}																
		});
		
		
		getTraineeExercisedays();
	}
	
	private void setBodyBg(){
		
		// Throws NumberFormatException if getTodayTime2 returns anything non-numeric.
		int nt=Integer.parseInt(comFunction.getTodayTime2());
		
		String rpmppath="";
		String mppath=getString(R.string.app_img_path)+"bg_one.jpg";
		
		
		// Bands are tested in order and a later match overwrites mppath; mppath is the image to
		// show and rpmppath the earlier band's image to release, e.g. nt 900 shows bg_two and
		// recycles bg_one. Values outside every band keep bg_one with nothing to recycle.
		if(nt>=600 && nt<800){
			mppath=getString(R.string.app_img_path)+"bg_one.jpg";
		}
		
		if(nt>=800 && nt<1600){
			rpmppath=getString(R.string.app_img_path)+"bg_one.jpg";
			mppath=getString(R.string.app_img_path)+"bg_two.jpg";
		}
		
		if(nt>=1600 && nt<1800){
			rpmppath=getString(R.string.app_img_path)+"bg_two.jpg";
			mppath=getString(R.string.app_img_path)+"bg_three.jpg";
		}
		
		if(nt>=1800 && nt<2359){
			rpmppath=getString(R.string.app_img_path)+"bg_three.jpg";
			mppath=getString(R.string.app_img_path)+"bg_four.jpg";
		}
		
		// Values from 0 to 599 reuse the pair chosen for the evening band.
		if(nt>=0 && nt<600){
			rpmppath=getString(R.string.app_img_path)+"bg_three.jpg";
			mppath=getString(R.string.app_img_path)+"bg_four.jpg";
		}
		
		mAsyncImageLoader.loadBitmap(ll_body, mppath);
		
		// An empty rpmppath, as in the 600 to 799 band, means no image is released.
		if(!rpmppath.equals("")){
			mAsyncImageLoader.recycleBitmap(rpmppath);
		}
		
	}
	
	
	public void getTraineeExercisedays() {
		if (!comFunction.isWiFi_3G(calendarActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					calendarActivity.this);
		} else {
			if (iTraineeExercisedaysTask == null) {
				iTraineeExercisedaysTask = new TraineeExercisedaysTask();
				iTraineeExercisedaysTask.execute();
			}
		}
	}
	

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.iv_cal_left:
		
			// CalendarView2 moves its month and returns the new title text.
			tv_year_day.setText(cv_select.clickLeftMonth());
			
			break;
		case R.id.iv_cal_right:
			tv_year_day.setText(cv_select.clickRightMonth());
			break;
		
		}
	}
	

	private class TraineeExercisedaysTask extends AsyncTask<String, Void, String> {

		JSONObject jobj = null;
		JSONObject js_input = null;
		String act;
		
		JSONArray jArray = null;
		String errorString;

		protected void onPreExecute() {

			errorString = null;

			// The path ends with the stored m_id, or with nothing when no id is stored.
			act = "trainee-exerciseday/"+isPreferences.getSp().getString("m_id", "");
			js_input = new JSONObject();

		}

		protected String doInBackground(String... params) {

			String strResult[] = comFunction.getDataFromServer_G(
					calendarActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			
			Log.i("", "tag sssss21=" + strResult[2]);
			
			if (strResult[0].equals("0")) {
				if (strResult[1] != null) {
					errorString = strResult[1];
				}
			} else {
				try {

					jobj = new JSONObject(strResult[2]);

					// Each entry needs exerciseDate, avgScore and solroroWeight; a missing key
					// throws and its message becomes errorString.
					jArray = jobj.getJSONArray("ExerciseDays");
					
					
					int len = jArray.length();
					avgScoreMap= new HashMap<String, Object>();
					sbWeightMap= new HashMap<String, Object>();
					
					for (int i = 0; i < len; i++) {

						// A repeated date overwrites the earlier entry; weight gets a "kg" suffix,
						// e.g. "60" becomes "60kg".
						avgScoreMap.put(jArray.getJSONObject(i).getString("exerciseDate").toString(), jArray.getJSONObject(i).getString("avgScore").toString());
						sbWeightMap.put(jArray.getJSONObject(i).getString("exerciseDate").toString(),jArray.getJSONObject(i).getString("solroroWeight").toString()+"kg");
						
					}
					
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}
			
			return null;
		}

		protected void onPostExecute(String result) {

			// Cleared first so onResume can start another fetch after this one ends.
			iTraineeExercisedaysTask = null;

			try {

				if (errorString == null) {
					
					// The flags are reset only after a successful load, so a failed load leaves
					// them set and the next onResume retries.
					cv_select.setDateProgram(avgScoreMap,sbWeightMap);
					
					isPreferences.updateSp("pchange_calendar",false);
					isPreferences.updateSp("echange_calendar",false);

				} else {
					
					comFunction.toastMsg(errorString,calendarActivity.this);
					errorString = null;

				}

			} catch (Exception e) {

			}

		}

	}

	@Override
	protected void onResume() {
		
		// The background is rechosen on every return because the time band may have changed while
		// the screen was away.
		if(ll_body!=null){
			setBodyBg();
		}
		
		// On the first resume the task started by initMain is usually still running, so the guard
		// in getTraineeExercisedays skips a second fetch even when a flag is set.
		if (isPreferences.getSp().getBoolean("pchange_calendar", false)) {
			getTraineeExercisedays();
		}else{
			if(isPreferences.getSp().getBoolean("echange_calendar", false)){
				getTraineeExercisedays();
			}
		}
		super.onResume();
	}
	
}
