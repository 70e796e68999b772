/*
 * Shows one day's exercises from the trainee's current program and lets the user step a day back
 * or forward, set a weight, and start or replay an exercise video. Each date change or resume goes
 * through initMain or readEx, which run at most one ExercisesTask at a time. The task's rows fill
 * alllist, which CVEListAdapter displays, and for today's date their ids are also saved in
 * sb_tmp_exercise. Starting puts a row index in dopostion. doExercise then either passes that
 * exercise to the video screen through xl_ preferences or reports that its video is not ready,
 * starting the download service when the video is missing. finishPer, set by each load, decides
 * whether start continues or restarts, and a changed weight is first sent by WeightTask.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.AsyncImageLoader;
import com.solroro.wgt.CVEListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class calendarViewActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Much of the screen's state passes through these preferences: server url, login, language,
	 * saved weight, the reload countdown and the xl_ keys for the exercise about to play.
	 */
	private sPreferences isPreferences;
	private Button btn_back;
	private ImageView iv_cal_left;
	private ImageView iv_cal_right;
	private TextView tv_year_day;
	private ListView lv_exercises;
	private RelativeLayout rl_foot;
	private TextView tv_start_exercise;
	private TextView tv_weight;
	private ImageView iv_unadd;
	private ImageView iv_add;
	private TextView tv_day_tab;
	//var
	private String curStrdate;
	/**
	 * curdate and curStrdate describe the same day; the arrow handlers update both before calling
	 * initMain.
	 */
	private Date curdate;
	/**
	 * Backing list of the adapter, changed only on the UI thread: cleared before each load and
	 * filled in onPostExecute.
	 */
	private List<HashMap<String,Object>> alllist;
	private CVEListAdapter iCVEListAdapter;
	/**
	 * Written as e_adddate into every sb_tmp_exercise row.
	 */
	private int intToday;
	/**
	 * Non-null while a load runs; onPostExecute sets it back to null, so at most one load is in
	 * flight.
	 */
	private ExercisesTask iExercisesTask;
	
	/**
	 * Set by ExercisesTask from the server's finishPer and null until a load parses one; "100"
	 * makes rows clickable and turns start into restart.
	 */
	private String finishPer;
	private AsyncImageLoader mAsyncImageLoader;
	private String mServerUrl;
	private LinearLayout ll_body;
	/**
	 * Index into alllist of the exercise to play; 888888 is the value meaning no row is chosen,
	 * also compared against what BeanHelper.getDoPostion returns.
	 */
	private int dopostion=888888;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view);

		isPreferences = new sPreferences(this);
		mAsyncImageLoader=new AsyncImageLoader((SBApplication) getApplication());		
		mServerUrl=isPreferences.getSp().getString("defaultServerUrl", "");
		// Saved weight, 15 when absent; the start button compares it with intWeight to decide
		// whether WeightTask must send a change.
		intWeight=isPreferences.getSp().getInt("init_sbweight", 15);
		
		BeanHelper.deleteTmpE(this);
		
		ll_body=(LinearLayout) findViewById(R.id.ll_body);
		// Needs ll_body and mAsyncImageLoader, both assigned above.
		setBodyBg();
		
		intToday=comFunction.getTodayTime3();
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		iv_cal_left=(ImageView) findViewById(R.id.iv_cal_left);
		iv_cal_left.setOnClickListener(this);
		iv_cal_right=(ImageView) findViewById(R.id.iv_cal_right);
		iv_cal_right.setOnClickListener(this);
		tv_year_day=(TextView) findViewById(R.id.tv_year_day);
		rl_foot=(RelativeLayout) findViewById(R.id.rl_foot);
		tv_start_exercise=(TextView) findViewById(R.id.tv_start_exercise);
		tv_start_exercise.setOnClickListener(this);
		tv_day_tab=(TextView) findViewById(R.id.tv_day_tab);
		tv_weight=(TextView) findViewById(R.id.tv_weight);
		iv_unadd=(ImageView) findViewById(R.id.iv_unadd);
		iv_unadd.setOnClickListener(this);
		iv_add=(ImageView) findViewById(R.id.iv_add);
		iv_add.setOnClickListener(this);
		Intent i=this.getIntent();
		// The launching intent must carry a d_date string; it is parsed into curdate and shown in
		// the title.
		curStrdate=i.getExtras().getString("d_date");
		curdate=comFunction.getStringToDate(curStrdate);
		tv_year_day.setText(comFunction.getDateToString3(this,curdate));
		
		alllist=new ArrayList<HashMap<String,Object>>();
		lv_exercises=(ListView) findViewById(R.id.lv_exercises);
		lv_exercises.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows can be tapped only when the day is fully finished, and the tapped row is
				// replayed directly.
				if(finishPer.equals("100")){
					dopostion=position;
					doExercise();
				}
			}
		});
		// The key array and the id array pair up by position, e.g. e_exerciseImage feeds iv_avatar
		// with either a drawable id or a path or URL string.
		iCVEListAdapter=new CVEListAdapter((SBApplication) getApplication(),this, alllist,
				R.layout.es_list_item,
				new String[]{"e_name","e_exerciseImage","e_group_times","e_score"},
				new int[]{R.id.tv_name,R.id.iv_avatar,R.id.tv_group_times,R.id.tv_score},getString(R.string.app_img_path));
		lv_exercises.setAdapter(iCVEListAdapter);
		initMain();
	}
	
	/**
	 * Picks a background by comparing the integer from getTodayTime2 with fixed bands and recycles
	 * the previous band's image. For example, 1700 loads bg_three and recycles bg_two, 700 loads
	 * bg_one and recycles nothing, and 300 loads bg_four and recycles bg_three. A value outside 0
	 * to 2399 keeps the bg_one default.
	 */
	private void setBodyBg(){
		int nt=Integer.parseInt(comFunction.getTodayTime2());
		String rpmppath="";
		String mppath=getString(R.string.app_img_path)+"bg_one.jpg";
		if(nt>=600&&nt<800){
			mppath=getString(R.string.app_img_path)+"bg_one.jpg";
		}
		if(nt>=800&&nt<1600){
			rpmppath=getString(R.string.app_img_path)+"bg_one.jpg";
			mppath=getString(R.string.app_img_path)+"bg_two.jpg";
		}
		if(nt>=1600&&nt<1800){
			rpmppath=getString(R.string.app_img_path)+"bg_two.jpg";
			mppath=getString(R.string.app_img_path)+"bg_three.jpg";
		}
		if(nt>=1800&&nt<2400){
			rpmppath=getString(R.string.app_img_path)+"bg_three.jpg";
			mppath=getString(R.string.app_img_path)+"bg_four.jpg";
		}
		if(nt>=0&&nt<600){
			rpmppath=getString(R.string.app_img_path)+"bg_three.jpg";
			mppath=getString(R.string.app_img_path)+"bg_four.jpg";
		}
		// The new image is loaded before the older one is recycled.
		mAsyncImageLoader.loadBitmap(ll_body, mppath);
		if(!rpmppath.equals("")){
			mAsyncImageLoader.recycleBitmap(rpmppath);
		}

	}
	
	/**
	 * Loads the current date's rows and sets the footer for that date. With no network, only a
	 * toast is shown and the list keeps its old rows.
	 */
	private void initMain(){
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		}else{
			// Only one load runs at a time. The list is cleared just before starting, so rows from
			// the previous date are not kept; a load still running for another date reloads this
			// one when it ends.
			if(iExercisesTask==null){
				alllist.clear();
				iCVEListAdapter.notifyDataSetChanged();
				iExercisesTask=new ExercisesTask();
				iExercisesTask.execute();
			}
		}
		// When outDate gives 0, the day is treated as today: the footer and weight are shown and
		// start is enabled. Any other day hides the footer and disables start. iscurdate set here
		// is read later by onPostExecute.
		if(comFunction.outDate(curdate)==0){
			tv_day_tab.setText(getString(R.string.tv_exercise_today));
			tv_start_exercise.setTextColor(getResources().getColor(R.color.black));
			rl_foot.setVisibility(View.VISIBLE);
			tv_weight.setText(intWeight+"kg");
			tv_start_exercise.setEnabled(true);
			iscurdate=true;
		}else{
			tv_day_tab.setText(getString(R.string.tv_exercise_curday));
			tv_start_exercise.setTextColor(getResources().getColor(R.color.gray));
			rl_foot.setVisibility(View.INVISIBLE);
			tv_start_exercise.setEnabled(false);
			iscurdate=false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				finish();
				break;
			case R.id.iv_cal_left:
				curdate=comFunction.getBeforeDate(curdate);
				curStrdate=comFunction.getDateToString(curdate);
				tv_year_day.setText(comFunction.getDateToString3(this,curdate));
				initMain();
				break;
			case R.id.iv_cal_right:
				curdate=comFunction.getAfterDate(curdate);
				curStrdate=comFunction.getDateToString(curdate);
				tv_year_day.setText(comFunction.getDateToString3(this,curdate));
				initMain();
				break;
			case R.id.tv_start_exercise:
				// With an empty list the button does nothing.
				if(alllist.size()>0){
					// The weight is sent only when it differs from the saved one. WeightTask runs
					// asynchronously, and the exercise starts without waiting for it.
					if(isPreferences.getSp().getInt("init_sbweight", 15)!=intWeight){
						new WeightTask().execute();
					}
					if(finishPer.equals("100")){
						restartExercise();
					}else{
						startExercise();
					}
				}
				break;
			case R.id.iv_unadd:
				// intWeight stays within 1 to 100; pressing minus at 1 leaves 1.
				if(intWeight>1){
					intWeight--;
				}
				tv_weight.setText(intWeight+"kg");
				break;
			case R.id.iv_add:
				if(intWeight<100){
					intWeight++;
				}
				tv_weight.setText(intWeight+"kg");
				break;
		}
	}
	private void restartExercise(){
		// 1 for Chinese, 2 for any other language, the same coding that ExercisesTask sends to the
		// server.
		int lang=1;
		if(!isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
			lang=2;
		}
		dopostion=BeanHelper.getDoPostion(this,lang);
		// On the no-choice value, the stored position is cleared and read again before playing.
		if(dopostion==888888){
			BeanHelper.clearDoPostion(this,lang);
			dopostion=BeanHelper.getDoPostion(this,lang);
		}
		doExercise();
	}
	private void startExercise(){
		// Chooses the first row whose e_isFinish is not "1"; e.g. values "1","1","0" give
		// dopostion 2.
		int len=alllist.size();
		for(int i=0;i<len;i++){
			if(!alllist.get(i).get("e_isFinish").toString().equals("1")){
				dopostion=i;
				break;
			}
		}
		// Still 888888 means no row was chosen, so nothing is played.
		if(dopostion!=888888){
			doExercise();
		}
	}
	//转义SQL字符串中的单引号
	private static String sqlEsc(String s){
		// Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Neil
		// becomes O''Neil.
		return s.replace("'", "''");
	}
	private void doExercise(){
		//判断是否有离线视频
		HashMap<String,Object> map=BeanHelper.getVideoInfo2(this,alllist.get(dopostion).get("e_id").toString());
		if(map!=null){
				// "0" means the download is not complete: only a toast, with $s replaced by the
				// exercise name.
				if(map.get("e_isFinished").toString().equals("0"))
				{
					comFunction.toastMsg(getString(R.string.tv_video_undloadcp).replace("$s", alllist.get(dopostion).get("e_name").toString()), this);
				}else if(!comFunction.isFileExist(map.get("e_videoUrl").toString())){//判断文件是否存在
					// The record exists but its file is gone, so the record is cleared and the
					// download service is asked to fetch it again.
					BeanHelper.clearExeerciseVideo(this,alllist.get(dopostion).get("e_id").toString());
					comFunction.toastMsg(getString(R.string.tv_video_undload).replace("$s", alllist.get(dopostion).get("e_name").toString()), this);
					//通知下载
					startService(new Intent("sbg_download_start"));
				}else{
					// The chosen exercise is handed to the next screen through these xl_
					// preferences.
					isPreferences.updateSp("xl_e_id", alllist.get(dopostion).get("e_id").toString());
					isPreferences.updateSp("xl_e_weight", intWeight+"");
					isPreferences.updateSp("xl_e_isProgram", "1");
					// The play path lies under app_tmp_path, named by the exercise id plus the
					// suffix of the stored file.
					isPreferences.updateSp("xl_e_videoUrl", getString(R.string.app_tmp_path)+alllist.get(dopostion).get("e_id").toString()+"."+comFunction.getSuffix(map.get("e_videoUrl").toString()));
					isPreferences.updateSp("xl_e_name", alllist.get(dopostion).get("e_name").toString());
					isPreferences.updateSp("xl_e_proced", map.get("e_proced").toString());
					// next/prev in the video step through the finished videos, newest first: keep this one's place there
					int pt=0;
					// Walks getVideoByType with "1" for Chinese, else "2", by index until it
					// returns null or an entry with this e_id. pt thus ends as the match's index,
					// or as the number of entries when none matches; e.g. entries A,B,C with this
					// exercise B give pt 1.
					for(HashMap<String,Object> v; (v=BeanHelper.getVideoByType(this,isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")?"1":"2",pt))!=null && !v.get("e_id").equals(alllist.get(dopostion).get("e_id")); pt++);
					isPreferences.updateSp("xl_e_pt", pt);
					isPreferences.updateSp("xl_e_peid", alllist.get(dopostion).get("e_peid").toString());
					
					// Without a linked device, deviceLinkActivity is opened with request 1, and
					// onActivityResult continues to the video.
					if(!isPreferences.getSp().getBoolean("sb_device_islinking", false)){
						//连接外设
						Intent intent=new Intent(this,deviceLinkActivity.class);
						startActivityForResult(intent,1);
					}else{
						//跳转视频
						startActivity(new Intent(this,videoActivity.class).putExtra("e_iseplay", 1));
					}
				}
		}else{
			//插入数据至sb_exercise
			String sql=" insert into sb_exercise (e_id,e_language,e_name,e_func,e_proced,e_note,e_createdTime,e_category,e_videoUrl,e_exerciseImage) select ";
			// Builds an INSERT ... SELECT of literal values, each passed through sqlEsc. The
			// e_exerciseImage column gets e_eImageName, the bare file name, or "" when the
			// exercise has no image.
			sql+=" '"+sqlEsc(alllist.get(dopostion).get("e_id").toString())+"','"+sqlEsc(String.valueOf(alllist.get(dopostion).get("e_language")))+"','"+sqlEsc(alllist.get(dopostion).get("e_name").toString())+"','"+sqlEsc(alllist.get(dopostion).get("e_func").toString())+"','";
			sql+=sqlEsc(alllist.get(dopostion).get("e_proced").toString())+"','"+sqlEsc(alllist.get(dopostion).get("e_note").toString())+"','"+sqlEsc(alllist.get(dopostion).get("e_createdTime").toString())+"','"+sqlEsc(alllist.get(dopostion).get("e_category").toString())+"','";
			sql+=sqlEsc(alllist.get(dopostion).get("e_videoUrl").toString())+"','"+sqlEsc(alllist.get(dopostion).get("e_eImageName").toString())+"'  ";
			// If the insert throws, neither the toast nor the download start happens.
			try{
				BeanHelper.execSql(this, sql);
				comFunction.toastMsg(getString(R.string.tv_video_undload).replace("$s", alllist.get(dopostion).get("e_name").toString()), this);
				//通知下载
				startService(new Intent("sbg_download_start"));
			}catch(Exception e){}
		}
	}
	@Override
	protected void onResume() {
		isPreferences.setLocalLanguage();
		isPreferences.updateSp("ex_not_rp", false);
		// With act_to set to "report", returning here closes this screen at once.
		if(isPreferences.getSp().getString("act_to", "").equals("report")){
			finish();
		}else{
			
			
			// cv_reshtimes counts the reloads still wanted. At 0, initMain also refreshes the
			// footer; otherwise only readEx reloads the list.
			if(isPreferences.getSp().getInt("cv_reshtimes", 0)==0){
				initMain();
			}else{
				readEx();
			}
		}
		super.onResume();
	}
	/**
	 * Same load step as initMain, without touching the footer or iscurdate.
	 */
	public void readEx(){
		
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		}else{
			if(iExercisesTask==null){
				alllist.clear();
				iCVEListAdapter.notifyDataSetChanged();
				iExercisesTask=new ExercisesTask();
				iExercisesTask.execute();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parameters are not used: the outcome is read from the "resultCode" preference, and
		// the video opens only if the device is now linked.
		if(isPreferences.getSp().getInt("resultCode", 0)==Activity.RESULT_OK){
			if(isPreferences.getSp().getBoolean("sb_device_islinking", false)){
				startActivity(new Intent(this,videoActivity.class).putExtra("e_iseplay", 1));
			}
		}
	}
	
	/**
	 * Loads the exercises for curStrdate. Rows reach alllist in onPostExecute, which tells the
	 * adapter and also stores the ids in sb_tmp_exercise.
	 */
	private class ExercisesTask extends AsyncTask<String, Void, String> {
		String errorString;
		String sql;
		JSONObject jobj=null;
		String act;
		HashMap<String,Object> map;
		/** The day's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String,Object>> rows=new ArrayList<HashMap<String,Object>>();
		/** The date this load is for; the arrows may move curStrdate on meanwhile. */
		String day;
		JSONObject js_input=null;
		/**
		 * The dialog can be cancelled by the user, which only hides it; the load itself goes on.
		 */
		final ProgressDialog	pd	= new ProgressDialog(calendarViewActivity.this);
		String tsql="";
		int lang=1;
		int e_count=0;
		JSONArray jArray=null;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// Saved so that onPostExecute can tell whether the viewed date changed during the
			// load.
			day=curStrdate;
			// Both branches below replace this value, adding languages=1 for Chinese or 2
			// otherwise; lang keeps the same code for the table rows.
			act="trainee-exercisesOfCurrProgramByDate/"+isPreferences.getSp().getString("m_id", "")+"?currDate="+curStrdate;
			if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
				lang=1;
				act="trainee-exercisesOfCurrProgramByDate/"+isPreferences.getSp().getString("m_id", "")+"?currDate="+curStrdate+"&languages=1";
			}else{
				lang=2;
				act="trainee-exercisesOfCurrProgramByDate/"+isPreferences.getSp().getString("m_id", "")+"?currDate="+curStrdate+"&languages=2";
			}
			Log.i("","tag sssss2="+act);
			js_input=new JSONObject();
			// REPLACE INTO, so a row colliding with an existing key overwrites it instead of
			// failing.
			sql=" REPLACE INTO sb_tmp_exercise (e_id,e_language,e_adddate,e_sort) VALUES ";
			tsql="";
		}
		@Override
		protected String doInBackground(String... params) {
			// requery[0] of "0" means the request failed, with an optional message in [1];
			// otherwise [2] holds the JSON body.
			String [] requery = comFunction.getDataFromServer_G(calendarViewActivity.this,act, js_input,isPreferences.getSp().getString("m_loginid",""),isPreferences.getSp().getString("m_password",""),"2");
			Log.i("","tag sssss2="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1]!=null) {
					errorString=requery[1];
				}
			} else {
				try {
					jobj = new JSONObject(requery[2]);
					// success 2 means no exercises for the day: no rows, and the reload countdown
					// is set to 0.
					if(jobj.getInt("success")!=2){


						jArray =jobj.getJSONArray("exercises");
						// Written on the background thread and read later on the UI thread by the
						// button and row handlers.
						finishPer=comFunction.getIntScore(jobj.getString("finishPer"));
						int len = jArray.length();
						for (int i = 0; i < len; i++) {
							// Rows are joined into one VALUES list, e.g. two exercises give
							// "('a',1,T,0),('b',1,T,1)" with T from getTodayTime3; onPostExecute
							// stores them only when the viewed date is today. e_sort is the server order.
							if(i!=0){
								tsql+=",";
							}
							tsql+="('"+sqlEsc(jArray.getJSONObject(i).getString("exerciseId").toString())+"',"+lang+","+intToday+","+i+")";
							e_count++;
							// Once the last played exercise (xl_e_id) comes back with a nonzero
							// score, the countdown is set to 0 so no further reloads follow.
							if(isPreferences.getSp().getString("xl_e_id", "").equals(jArray.getJSONObject(i).getString("exerciseId").toString())){
								if(!jArray.getJSONObject(i).getString("score").toString().equals("0")){
									isPreferences.updateSp("cv_reshtimes", 0);
								}
							}
							map=new HashMap<String,Object>();
							map.put("e_id",jArray.getJSONObject(i).getString("exerciseId").toString());
							map.put("e_name", jArray.getJSONObject(i).getString("Name").toString());
							map.put("e_peid", jArray.getJSONObject(i).getString("programExerciseId").toString());
							// E.g. group "3" and times "12" give "3" + tv_group + "x12".
							map.put("e_group_times", jArray.getJSONObject(i).getString("group").toString()+getString(R.string.tv_group)+"x"+jArray.getJSONObject(i).getString("times").toString());
							map.put("e_language", jArray.getJSONObject(i).getString("language").toString());
							map.put("e_func", jArray.getJSONObject(i).getString("func").toString());
							map.put("e_proced", jArray.getJSONObject(i).getString("proced").toString());
							map.put("e_note", jArray.getJSONObject(i).getString("note").toString());
							map.put("e_createdTime", jArray.getJSONObject(i).getString("createdTime").toString());
							map.put("e_category", jArray.getJSONObject(i).getString("category").toString());
							map.put("e_videoUrl", jArray.getJSONObject(i).getString("videoUrl").toString());
							// Removing "null" first makes a literal "null" count as no image, so
							// the default icon is used.
							if(jArray.getJSONObject(i).getString("exerciseImage").toString().replace("null", "").trim().equals("")){
								map.put("e_exerciseImage",R.drawable.icon_e);
								map.put("e_eImageName","");
							}else{
								map.put("e_eImageName", comFunction.getImgName(jArray.getJSONObject(i).getString("exerciseImage").toString()));
								// A local copy under app_img_path is preferred; otherwise the
								// server path is prefixed with mServerUrl.
								if(comFunction.isFileExist(getString(R.string.app_img_path)+comFunction.getImgName(jArray.getJSONObject(i).getString("exerciseImage").toString())))
								{
									map.put("e_exerciseImage",getString(R.string.app_img_path)+comFunction.getImgName(jArray.getJSONObject(i).getString("exerciseImage").toString()));
								}else{
									map.put("e_exerciseImage",mServerUrl+jArray.getJSONObject(i).getString("exerciseImage").toString());
								}
							}
							map.put("e_isFinish", jArray.getJSONObject(i).getString("isFinish").toString());
							map.put("e_score", comFunction.getIntScore(jArray.getJSONObject(i).getString("score").toString()));
							
							
							rows.add(map);
						}
					}else{
						isPreferences.updateSp("cv_reshtimes", 0);
					}
					
				} catch (Exception e) {
					// Rows parsed before the failure stay in rows; the message is shown in
					// onPostExecute.
					errorString = e.getMessage();
				}	
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that the readEx calls below can start a new load.
			iExercisesTask=null;
			// Rows for a date the user has left meanwhile are dropped, and the shown date is loaded.
			if(!day.equals(curStrdate)){
				if(pd.isShowing()){
					pd.dismiss();
				}
				readEx();
				return;
			}
			// Rows are added even on error, though the adapter is then not notified.
			alllist.addAll(rows);
			try
			{
				if(pd.isShowing()){
					pd.dismiss();
				}
				if (errorString == null) {
					iCVEListAdapter.notifyDataSetChanged();
					// sb_tmp_exercise is written only for today's rows, when at least one exercise
					// arrived, and e_curday_count gets that count.
					if(!tsql.equals("") && iscurdate){
						BeanHelper.execSql(calendarViewActivity.this,sql+tsql+";");
						isPreferences.updateSp("e_curday_count", e_count);
					}
					if(iscurdate){
						// Button text and enabled state are updated only for today; a day with no
						// rows leaves start disabled.
						if(finishPer.equals("100")){
							tv_start_exercise.setText(getString(R.string.tv_exercise_restart));
						}else{
							tv_start_exercise.setText(getString(R.string.tv_exercise_start));
						}
						tv_start_exercise.setEnabled(true);
						if(alllist.size() == 0){
							tv_start_exercise.setEnabled(false);
						}
					}
				} else {
					comFunction.toastMsg(errorString, calendarViewActivity.this);
					errorString = null;
				}
			}catch(Exception x){}
			// Each finished load lowers the countdown, and another load runs while it stays above
			// 0. E.g. starting at 3 gives loads at 3, 2 and 1, then stops at 0.
			if(isPreferences.getSp().getInt("cv_reshtimes", 0)>0){
				isPreferences.updateSp("cv_reshtimes", isPreferences.getSp().getInt("cv_reshtimes", 0)-1);
				if(isPreferences.getSp().getInt("cv_reshtimes", 0)>0){
					readEx();
				}
			}
		}
	}
	/**
	 * Set by initMain; true only while the viewed date is today.
	 */
	private boolean iscurdate=false;
	/**
	 * Replaced in onCreate by the saved weight; the plus and minus buttons change it.
	 */
	private int intWeight=15;
	 /**
	  * Sends the chosen solroro weight. A success value of "0" is a failure whose Comment text is
	  * shown.
	  */
	 private class WeightTask extends AsyncTask<String, Void, String> {
		String errorString;
		JSONObject js_input=null;
		JSONObject jobj=null;
 
		@Override
		protected void onPreExecute() {
			errorString=null;
			js_input=new JSONObject();
			try {
				// The weight goes out as a string, together with the trainee id from m_id.
				js_input.put("solroroWeight",intWeight+"");
				js_input.put("traineeId",isPreferences.getSp().getString("m_id", ""));
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Uses the same result array as the exercise load: [0] "0" is a failure, [2] the body.
			String[] requery=comFunction.getDataFromServer_P(calendarViewActivity.this, "modifySolroroWeight", js_input, isPreferences.getSp().getString("m_loginid",""),isPreferences.getSp().getString("m_password",""),"2");
			Log.i("","tag sssdddss="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1]!=null) {
					errorString=requery[1];
				}
			} else {
				try
				{
					jobj = new JSONObject(requery[2]);
					if(jobj.getString("success").toString().equals("0")){
						errorString=jobj.getString("Comment").toString();
					}
				} 
				catch (Exception x) {}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try
			{
				if (errorString == null) {
					// Saving marks the weight as sent, so the next start sends again only if the
					// weight changes.
					isPreferences.updateSp("init_sbweight", intWeight);
				} else {
					comFunction.toastMsg(errorString, calendarViewActivity.this);
					errorString = null;
				}
			}catch(Exception x){
				
			}
		}
	}
}
