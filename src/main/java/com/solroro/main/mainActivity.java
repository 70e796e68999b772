/*
 * Runs the app's main screen: a sliding side menu whose entries each load a child activity,
 * through the local activity manager, into the ll_main container. Server data is synced in the
 * background as the screen opens. onCreate starts the location and push services, builds the menu,
 * shows the home child and launches UPDataTask. That task compares local resource versions (rdata)
 * with the server, stores the results, may offer an app update through showNewApp and
 * DownloadTask, and chains into AreaDataTask to rebuild the region tables. Opening the menu starts
 * NotificationTask, which stores three notification feeds and updates the unread badge from shared
 * preferences. Each task field doubles as a running flag: a starter runs a task only while its
 * field is null, and that task's onPostExecute clears it.
 */
package com.solroro.main;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.sql.SqlHelper;
import com.solroro.wgt.CircularImage;
import com.solroro.wgt.ImageLoaderTask;
import com.solroro.wgt.MenuHorizontalScrollView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class mainActivity  extends ActivityGroup implements OnClickListener{
    public static List<HashMap<String, String>> nameList = new ArrayList<>();
    private SlidingMenu menu;
    private MenuHorizontalScrollView scrollView;
    private LinearLayout ll_member;
    private LinearLayout ll_home;
    private LinearLayout ll_trainer;
    private LinearLayout ll_exercise;
    private LinearLayout ll_program;
    private LinearLayout ll_calendar;
    private LinearLayout ll_report;
    private LinearLayout ll_notification;  
    private LinearLayout ll_setting;
    private LinearLayout ll_main;   
    private TextView tv_m_name,tv_notificount;  
    private CircularImage iv_avatar;
    private sPreferences isPreferences;
	/**
	 * View id of the last menu entry clicked; onClick uses it as a string key for the child
	 * activity to destroy and to detect leaving the exercise page.
	 */
	private int act_position = 0;
	/**
	 * Time in milliseconds of the back press that last showed the exit toast; onKeyDown compares
	 * the next press against it.
	 */
	private long exitTime = 0;
    
	/**
	 * Each task field is non-null only while its task runs, so the starter methods never launch a
	 * second copy; onPostExecute resets it.
	 */
	private UPDataTask iUPDataTask;	
	private DownloadTask iDownloadTask;
	private AreaDataTask iAreaDataTask;
	private NotificationTask mNotificationTask;
	
    /**
     * Local resource records read in onCreate and placed in UPDataTask's request body; an empty
     * value makes a successful sync always reload area data.
     */
    private String rdata = "";
    /**
     * Installed package version name, filled by getVsion and compared with the server's type "3"
     * versionNo.
     */
    private String versionName = "";
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isPreferences = new sPreferences(getApplicationContext());
        // Marks the app as running; onDestroy sets this flag back to true.
        isPreferences.updateSp("app_exit", false);        
        
        if (comFunction.isLogining(getApplicationContext())) {                   		
	        //启动位置服务
        	stopService(new Intent().setAction("com.solroro.service.appLocationService"));
            startService(new Intent().setAction("com.solroro.service.appLocationService"));               
        }    
        
        // The device link flag is reset on every launch, so no earlier connection state carries
        // over.
        isPreferences.updateSp("sb_device_islinking", false);
        
        PushManager.startWork(getApplicationContext(), 
                0, 
                "YOUR_BAIDU_PUSH_API_KEY");
        
        // The layout must be set before findViewById and before the sliding menu attaches to this
        // activity.
        setContentView(R.layout.main);  
        ll_main = (LinearLayout)findViewById(R.id.ll_main);
        
        menu = new SlidingMenu(this);
        // With TOUCHMODE_NONE the menu never opens by swiping; it moves only through toggle calls
        // in toggleMenu and onClick.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // The menu layout has to be set before initMenuList, which finds its views through
        // menu.findViewById.
        menu.setMenu(R.layout.left_menu);   
        
        initMenuList();        
        // Home is the first child shown, keyed by the string form of R.id.ll_home.
        onAddView(R.id.ll_home,homeActivity.class);
        
        // versionName and rdata must be filled before getUPData, because UPDataTask reads rdata in
        // onPreExecute and compares versionName in onPostExecute.
        getVsion();                
        rdata = SqlHelper.getResourceData(getApplicationContext());
        getUPData();  
        
    }
    
    /**
     * Takes a View so it can serve as a layout click handler; it hides the keyboard, refreshes the
     * menu header if the profile changed, fetches notifications and then opens or closes the menu.
     */
    public void toggleMenu(View view) {    	
    	//隐藏键盘
        View mView = getWindow().peekDecorView();
        if (mView != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(mView.getWindowToken() ,InputMethodManager.HIDE_NOT_ALWAYS);
        }     
        
        // m_ischangge marks a pending profile change; the header is refreshed from preferences
        // once and the flag is cleared, so later toggles skip this step.
        if(isPreferences.getSp().getBoolean("m_ischangge", false)){
        	tv_m_name .setText(isPreferences.getSp().getString("m_name", ""));
        	// The avatar is replaced only when a stored photo string exists; otherwise the current
        	// image stays.
        	if(!isPreferences.getSp().getString("m_headPhotoString", "").equals("")){
        		iv_avatar.setImageBitmap(comFunction.getBitmap(isPreferences.getSp().getString("m_headPhotoString", "")));
        	}     	        	
        	isPreferences.updateSp("m_ischangge", false);
        }
       
        getNotification();
        
    	menu.toggle();
    }
    
    /**
     * Without a network connection the user gets a toast and no sync runs; otherwise a task starts
     * only if none is running.
     */
    public void getUPData() {
        if (!comFunction.isWiFi_3G(getApplicationContext())) {
                comFunction.toastMsg(getString(R.string.err_not_netlink),getApplicationContext());
        } else {
                if (iUPDataTask == null) {
                        iUPDataTask = new UPDataTask();
                        iUPDataTask.execute();
                }
        }
    }  
    
	/**
	 * Reads the versionName of this app's own package into the versionName field.
	 */
	private void getVsion(){
		PackageManager packageManager = getPackageManager();	
		PackageInfo packInfo = null;
		
	    try {	    	
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);	    
		} catch (PackageManager.NameNotFoundException e) {}
		versionName = packInfo.versionName;
		}
	
	private void showNewApp(final String versionNo,final String apk_path){			
	     View mView = LayoutInflater.from(mainActivity.this).inflate(R.layout.version_dialog, null);
	     TextView  tv_v_d_title = (TextView)mView.findViewById(R.id.tv_v_d_title);
	     TextView  tv_v_d_content = (TextView)mView.findViewById(R.id.tv_v_d_content);
	     
	     // replace swaps the literal %1$s token in the string resources, so no format arguments
	     // are needed; the title shows the installed version and the body the offered one.
	     tv_v_d_title.setText(getString(R.string.tv_version_updata).replace("%1$s",versionName ));
	     tv_v_d_content.setText(getString(R.string.tv_version_updata_question).replace("%1$s",versionNo ));
	     TextView tv_cancel = (TextView)mView.findViewById(R.id.tv_cancel);
	     TextView tv_yes = (TextView)mView.findViewById(R.id.tv_yes);
	    
	     final Dialog mDialog = new Dialog(mainActivity.this,R.style.iDialog);	
	     mDialog.setContentView(mView);
	     mDialog.show();         
	      tv_cancel.setOnClickListener(new OnClickListener(){					
			@Override
			public void onClick(View v) {				
				mDialog.dismiss();				
			}});
	      
	      tv_yes.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					
					if (iDownloadTask == null) {
						iDownloadTask = new DownloadTask();
						// Dots in the version become underscores, so "2.1.0" gives the suffix
						// "2_1_0" and the file solroro_2_1_0.apk; a second confirm while a
						// download runs is ignored.
						iDownloadTask.execute(apk_path,versionNo.replace(".", "_"));
				}					
					
				}});		
	     
	}
	
    /**
     * Downloads the offered APK into app_tmp_path, then opens it with ACTION_VIEW and the
     * package-archive MIME type so the system installer takes over; params are the URL and the
     * version suffix.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(mainActivity.this);
		String  errorString;	
		String apk_path;String versionNo;
		
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_vsion_updataing));
			pd.setCancelable(true);			
			pd.show();	
			errorString = null;
		}

		@Override
		protected String doInBackground(String... params) {								
			try {				
			    // Both values are kept in fields because onPostExecute must rebuild the same file
			    // path.
			    apk_path = params[0];
			    versionNo = params[1];
				
				comFunction.downloadFile(apk_path, getString(R.string.app_tmp_path)+"solroro_"+versionNo+".apk");					
			} catch (Exception e) {
				// Any failure leaves its message here; a null errorString after the download means
				// success.
				errorString = e.getMessage();	        		
			}
    		return null;    
		}

		@Override
		protected void onPostExecute(String result) {
			// The flag is cleared first, so a new download can be requested even if the steps
			// below throw.
			iDownloadTask = null;	
			  try {
					if (pd.isShowing()) {
						pd.dismiss();
					}
					if(errorString==null){					
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// This path must match the one written in doInBackground: app_tmp_path,
						// then "solroro_", the version suffix and ".apk".
						intent.setDataAndType(Uri.fromFile(new File(getString(R.string.app_tmp_path)+"solroro_"+versionNo+".apk")), "application/vnd.android.package-archive"); 
						startActivity(intent);
					}else{
						comFunction.toastMsg(errorString,mainActivity.this);
					}		
			  }catch(Exception e){}
		}		
	}
    
    private void getAreaData() {
        if (!comFunction.isWiFi_3G(this)) {
                comFunction.toastMsg(getString(R.string.err_not_netlink),this);
        } else {
                if (iAreaDataTask == null) {
                		iAreaDataTask = new AreaDataTask();
                		iAreaDataTask.execute();
                }
        }
    }
    
    /**
     * Fetches the region dictionary; on success it empties the city and county tables and refills
     * them from the lang_cn and lang_en arrays, tagging each row with its language.
     */
    private class AreaDataTask  extends AsyncTask<String, Void, String>{
		final ProgressDialog pd = new ProgressDialog(mainActivity.this);
		JSONObject jobj = null,js_input = null;
		JSONArray jArray = null;
		String errorString;
		
		@Override
		protected void onPreExecute() {	
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();			
			errorString = null;						
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params) {
			// The result array reports failure as "0" at index 0 with a message at index 1;
			// otherwise index 2 holds the JSON body.
			String[] requery = comFunction.getDataFromServer_G2(mainActivity.this,"areaDataDicDownload",js_input,
	        		isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
				Log.i("", "tag sssss5689="+requery[2]);
	        if (requery[0].equals("0")) {
	        	// A failure without a message ends the task silently, with no toast.
	        	if(requery[1]==null){
	        		return null;
	        	}
	            errorString = requery[1];                          
	        } else { 	        		
	        		try {
	        			// Both tables are emptied before either language is inserted, so both sets
	        			// are rebuilt together; if the city table is left empty, a later
	        			// UPDataTask run calls getAreaData again.
	        			SqlHelper.deleteCity(mainActivity.this);
	        			SqlHelper.deleteCounty(mainActivity.this);
	        			
		        		jobj = new JSONObject(requery[2]);		        		
		        		jArray = jobj.getJSONArray("lang_cn");	
		        		setAreaData(jArray,"lang_cn");
		        		
		        		jArray = jobj.getJSONArray("lang_en");	
		        		setAreaData(jArray,"lang_en");		        		
	        		} catch (Exception e) {
	        			 Log.i("", "tag sssss5689="+e.getMessage());	        		
	        			 errorString = e.getMessage();
	        		}	                	                        
	        }        	        			
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {			
			iAreaDataTask = null;			
		     try {
		         if (pd.isShowing()) {pd.dismiss();}
		         if(errorString!=null){ 
		        	 comFunction.toastMsg(errorString,mainActivity.this);
		        	 errorString = null;
		 				
		         }    	        	 	
		     } catch(Exception e){}
		}
		
    }	
    
    /**
     * Turns a tree of top-level entries, provinces, cities and districts into INSERT ... SELECT
     * statements joined by UNION ALL, with values quoted by sqlEscapeString. Districts of a city
     * are written right after that city's loop, a province's cities after theirs, and an entry's
     * provinces after theirs, so children are inserted before their parents. Missing JSON keys
     * throw to the caller.
     */
    public void setAreaData(JSONArray jArray,String lang) throws Exception {
    	String cysql = " insert into sb_county (c_code,c_name,c_type) select ";
    	String csql = "",psql="",dsql="";
    	// In sb_city each row stores its parent's code, a literal level ('provinces', 'cities' or
    	// 'districts') and the top-level entry's code in city_c_code; city_type holds the
    	// language.
    	String ctsql = " insert into sb_city (city_code,city_name,city_type,city_parent_code,city_level,city_c_code) select ";
    	int len = jArray.length(),plen=0,clen=0,alen=0 ;    	
    	
		for (int i = 0; i < len; i++) {
			// psql is reset for each top-level entry, as are csql for each province and dsql for
			// each city, so each statement holds one parent's children only.
			psql = "";
			// cysql is never reset, so it collects every top-level row; with entries A and B it
			// ends as "... select 'A','nameA','lang_cn' union all select 'B',...".
			if(i!=0)cysql += " union all select ";
			cysql += " "+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("code").toString())	+","+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("name").toString())	+ ","+DatabaseUtils.sqlEscapeString(lang)+"  " ;					
					
			JSONArray provinces = jArray.getJSONObject(i).getJSONArray("provinces");				
			plen = provinces.length();
			
    		for (int  p=0; p < plen; p++) {
    			csql = "";
    			if(!psql.equals(""))psql += " union all select ";
    			psql += " "+ DatabaseUtils.sqlEscapeString(provinces.getJSONObject(p).getString("code").toString())	+","+ DatabaseUtils.sqlEscapeString(provinces.getJSONObject(p).getString("name").toString())	+ ","+DatabaseUtils.sqlEscapeString(lang)+" ," +  DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("code").toString()) + ",'provinces'," +  DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("code").toString()) + "  " ;
    			
    			JSONArray cities = provinces.getJSONObject(p).getJSONArray("cities");					
    			clen = cities.length();
    			
        		for (int  c=0; c < clen; c++) {
        			dsql = "";
        			if(!csql.equals(""))csql += " union all select ";
        			csql += " "+ DatabaseUtils.sqlEscapeString(cities.getJSONObject(c).getString("code").toString())	+","+ DatabaseUtils.sqlEscapeString(cities.getJSONObject(c).getString("name").toString())	+ ","+DatabaseUtils.sqlEscapeString(lang)+" ," +  DatabaseUtils.sqlEscapeString(provinces.getJSONObject(p).getString("code").toString()) + ",'cities'," +  DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("code").toString()) + "  " ;
        	
        			JSONArray districts = cities.getJSONObject(c).getJSONArray("districts");				
        			alen = districts.length();
        			
        			for (int  a=0; a < alen; a++) {
        				if(!dsql.equals(""))dsql += " union all select ";
        				dsql += " "+ DatabaseUtils.sqlEscapeString(districts.getJSONObject(a).getString("code").toString())	+","+ DatabaseUtils.sqlEscapeString(districts.getJSONObject(a).getString("name").toString())	+ ","+DatabaseUtils.sqlEscapeString(lang)+" ," +  DatabaseUtils.sqlEscapeString(cities.getJSONObject(c).getString("code").toString()) + ",'districts'," +  DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("code").toString()) + "  " ;
        			}
        			// An empty child array skips its statement, because INSERT ... SELECT with no
        			// select list would be invalid SQL.
        			if(!dsql.equals(""))SqlHelper.execSql(mainActivity.this,ctsql+dsql);
        		}
        		if(!csql.equals(""))SqlHelper.execSql(mainActivity.this,ctsql+csql);
    		}
    		if(!psql.equals(""))SqlHelper.execSql(mainActivity.this,ctsql+psql);	
		}
		// All top-level rows are written in one final statement; an empty array writes nothing.
		if(len!=0)SqlHelper.execSql(mainActivity.this,cysql);	
    }    


    
    /**
     * Finds the header and entry views inside the sliding menu; the avatar and every entry share
     * this activity as click listener, so onClick dispatches by view id.
     */
    private void initMenuList(){  
    	tv_notificount = (TextView)menu.findViewById(R.id.tv_notificount);
    	iv_avatar = (CircularImage)menu.findViewById(R.id.iv_avatar);                                  
    	iv_avatar.setOnClickListener(this);      	
        tv_m_name = (TextView)menu.findViewById(R.id.tv_m_name);
        
        // Must run after tv_m_name and iv_avatar are assigned, since it fills both.
        initMenuMhead();
        
        ll_member = (LinearLayout)menu.findViewById(R.id.ll_member);
        ll_home = (LinearLayout)menu.findViewById(R.id.ll_home);
        ll_trainer = (LinearLayout)menu.findViewById(R.id.ll_trainer);
        ll_exercise = (LinearLayout)menu.findViewById(R.id.ll_exercise);
        ll_program = (LinearLayout)menu.findViewById(R.id.ll_program);
        ll_calendar = (LinearLayout)menu.findViewById(R.id.ll_calendar);
        ll_report = (LinearLayout)menu.findViewById(R.id.ll_report);
        ll_notification = (LinearLayout)menu.findViewById(R.id.ll_notification);             
        ll_setting = (LinearLayout)menu.findViewById(R.id.ll_setting); 
   
        ll_member.setOnClickListener(this);
        ll_home.setOnClickListener(this);
        ll_trainer.setOnClickListener(this);
        ll_exercise.setOnClickListener(this);
        ll_program.setOnClickListener(this);
        ll_calendar.setOnClickListener(this);
        ll_report.setOnClickListener(this);
        ll_notification.setOnClickListener(this);        
        ll_setting.setOnClickListener(this);
        
    }
    
    private void initMenuMhead(){
    	tv_m_name.setText(isPreferences.getSp().getString("m_name", ""));
    	// The text "null" is stripped first, so a photo name stored as the literal "null" counts
    	// as empty.
    	if(!isPreferences.getSp().getString("m_l_headPhoto", "").replace("null", "").equals("")){
    		//个人头像更换
    		if(!isPreferences.getSp().getString("m_l_headPhoto", "").replace("null", "").equals(isPreferences.getSp().getString("m_headPhoto", ""))){
    			// When the name differs from m_headPhoto, any local file with the new name is
    			// deleted and m_headPhoto takes the new name, so the image below is fetched again
    			// rather than read from an old copy.
    			comFunction.delFile(getString(R.string.app_img_path)+isPreferences.getSp().getString("m_l_headPhoto", ""));
    			isPreferences.updateSp("m_headPhoto", isPreferences.getSp().getString("m_l_headPhoto", ""));
    		}

    		if(comFunction.isFileExist(getString(R.string.app_img_path)+isPreferences.getSp().getString("m_headPhoto", ""))){
    			iv_avatar.setImageBitmap(comFunction.createBitmapByLocal(getString(R.string.app_img_path)+isPreferences.getSp().getString("m_headPhoto", "")));	
    		}else{                                               
    			ImageLoaderTask iImageLoaderTask = new ImageLoaderTask();
    			// The view's tag is set to the server URL, defaultServerWebUrl plus the photo
    			// name, before loadBitmap2 is given the local path.
    			iv_avatar.setTag(isPreferences.getSp().getString("defaultServerWebUrl", "")+isPreferences.getSp().getString("m_headPhoto", "").replace("null", ""));
    			iImageLoaderTask.loadBitmap2(iv_avatar, getString(R.string.app_img_path)+isPreferences.getSp().getString("m_headPhoto", ""),null, 0);    
    		}
    	}else{
    		// With no photo, m_headPhoto is cleared, so the next comparison starts from empty.
    		isPreferences.updateSp("m_headPhoto","");
    	}	
    }
    
    public void getNotification() {
        if (!comFunction.isWiFi_3G(this)) {
                comFunction.toastMsg(getString(R.string.err_not_netlink),this);
        } else {
                if (mNotificationTask == null) {
                	mNotificationTask = new NotificationTask();
                	mNotificationTask.execute();
                }
        }
    }  
    
    /**
     * Sends three GET requests: type 1 and type 2 trainee feeds for m_id and a promotation feed,
     * each for page 1 with size 10. Each request has language 1 for "zh" and 2 otherwise, plus
     * lastNotifiTime when BeanHelper returns a stored time for that type. Only the third feed's
     * row count feeds the menu badge.
     */
    private class NotificationTask  extends AsyncTask<String, Void, String>{
		JSONObject jobj = null,js_input = null;
		JSONArray jArray = null;
		String errorString,actOne,actTwo,actThree,t_one_time="";
		String t_two_time = "",t_three_time="";
		int tthree_ct = 0;
		String[] requery;
		
		@Override
		protected void onPreExecute() {	
			errorString = null;													
			
			t_one_time = BeanHelper.getNotifiTime(mainActivity.this,1, isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", ""));
			t_two_time = BeanHelper.getNotifiTime(mainActivity.this,2, isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", ""));
			t_three_time = BeanHelper.getNotifiTime(mainActivity.this,3, isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", ""));
			
	   		actOne = "trainee-notification/" + isPreferences.getSp().getString("m_id", "") + "?type=1&pagenumber=1&pagesize=10";
	   		actTwo = "trainee-notification/" + isPreferences.getSp().getString("m_id", "") + "?type=2&pagenumber=1&pagesize=10";
	   		actThree = "promotation-notification?pagenumber=1&pagesize=10";
	   		
	   		if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
	   			actOne += "&language=1";
	   			actTwo += "&language=1";
	   			actThree += "&language=1";
	   		}else{
	   			actOne += "&language=2";
	   			actTwo += "&language=2";
	   			actThree += "&language=2";
	   		}
	   		
	   		 try {
	   			 // The stored time is URL-encoded so it can be placed in the query string whatever
	   			 // characters it holds.
	   			 if(!t_one_time.equals(""))	 actOne += "&lastNotifiTime="+URLEncoder.encode(t_one_time, "UTF-8");	
	   		 } catch (UnsupportedEncodingException e) {}
	   		  
	   		 try {	
	   			 if(!t_two_time.equals(""))	actTwo += "&lastNotifiTime="+URLEncoder.encode(t_two_time, "UTF-8");
	   		 } catch (UnsupportedEncodingException e) {} 
	   		
		   	 try {	
		   		if(!t_three_time.equals(""))	actThree += "&lastNotifiTime="+URLEncoder.encode(t_three_time, "UTF-8");
		   	 } catch (UnsupportedEncodingException e) {}
		   	
		   	  Log.i("", "tag sssddd2235="+actOne);
		}

		@Override
		protected String doInBackground(String... params) {
	        // js_input stays null, so all parameters travel in the path; each request is
	        // independent, and a failed or unparseable response is dropped while the next one
	        // still runs.
	        requery = comFunction.getDataFromServer_G(mainActivity.this,actOne,js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
	        Log.i("", "tag sssddd2235=" + requery[2]);
	        try {
		        if (requery[0].equals("1")) {	        	
		        		jobj = new JSONObject(requery[2]);		        		
		        		jArray = jobj.getJSONArray("Notifications");
		        		saveNotifications(1,jArray);		        		                             
		        } 
	        }catch(Exception e){}
	        
	        requery = comFunction.getDataFromServer_G(mainActivity.this,actTwo,js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
	        try {
		        if (requery[0].equals("1")) {	        	
		        		jobj = new JSONObject(requery[2]);		        		
		        		jArray = jobj.getJSONArray("Notifications");
		        		saveNotifications(2,jArray);                               
		        } 
	        }catch(Exception e){}
	        
	        requery = comFunction.getDataFromServer_G(mainActivity.this,actThree,js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
	        try {
		        if (requery[0].equals("1")) {	        	
		        		jobj = new JSONObject(requery[2]);		        		
		        		jArray = jobj.getJSONArray("Notifications");
		        		// Counts the promotation rows received, before saveNotifications runs and
		        		// whether or not the save succeeds.
		        		tthree_ct = jArray.length();
		        		saveNotifications(3,jArray);                                             
		        }            
	        }catch(Exception e){}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {			
			mNotificationTask = null;
			
		     try {
		         if(errorString==null){
		        	 // The badge total is kept per member under "no_thr_c_" plus m_id and grows by
		        	 // each fetch; a stored 3 plus 2 new rows shows 5.
		        	 isPreferences.updateSp("no_thr_c_"+isPreferences.getSp().getString("m_id", ""), isPreferences.getSp().getInt("no_thr_c_"+isPreferences.getSp().getString("m_id", ""),0)+tthree_ct);
		        	 tv_notificount.setText(isPreferences.getSp().getInt("no_thr_c_"+isPreferences.getSp().getString("m_id", ""),0)+"");
		        	 // A total of "0" hides the badge.
		        	 tv_notificount.setVisibility(tv_notificount.getText().toString().equals("0") ? View.GONE : View.VISIBLE);
		         }	
		     }catch(Exception e){}
		}
		
    }		
    
    /**
     * Writes one feed in a single INSERT ... SELECT joined by UNION ALL. Each row gets the feed
     * type, 0 for deleted and read, the current language, the member id and a sort key from
     * getStringSort on notifiTime. An empty array writes nothing, and any exception drops the
     * whole feed.
     */
    private void saveNotifications(int type,JSONArray jArray){
    	try {
    		String sql = " insert into sb_notifi (notifiId,notifiContent,notifiTime,notifiType,notifiIsdel,notifiLang,notifiIsReaded,notifiIsUid,notifiSort) select ";
			String tsql = "";
		     
	     	int len = jArray.length();
    		 for (int i = 0; i < len; i++) {
    			 if(!tsql.equals(""))tsql += " union all select ";    			 
    			 tsql += " "+DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("notifiId").toString())+","+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).get("notifiContent").toString()) +","+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).get("notifiTime").toString())+","+ type+",0,"+DatabaseUtils.sqlEscapeString(isPreferences.getSp().getString("defaultLanguage", "zh"))+",0" + ","+DatabaseUtils.sqlEscapeString(isPreferences.getSp().getString("m_id", ""))+","+comFunction.getStringSort(jArray.getJSONObject(i).get("notifiTime").toString())+" ";

    		 }
    		 if(!tsql.equals(""))BeanHelper.execSql(mainActivity.this, sql+tsql);	    		
    	}catch(Exception e){
    	};
    }

	/**
	 * Order matters: the exercise check reads the previous act_position before it is overwritten;
	 * then the menu closes, the previous child is destroyed under its string key if it is a
	 * different entry, and the new child loads under the clicked id.
	 */
	@Override
	public void onClick(View v) {
		// leaving the exercise page restarts the download service
		if(act_position==R.id.ll_exercise && v.getId()!=R.id.ll_exercise){
			startService(new Intent("sbg_download_start"));
		}		
		
		menu.toggle();
		
		if( act_position!=v.getId()){
			// The key must match the one onAddView used, the view id as a string; clicking the
			// current entry skips the destroy, and onAddView reloads it with CLEAR_TOP.
			getLocalActivityManager().destroyActivity((act_position)+"", true);
		}
		
		act_position = v.getId();	
		
		switch (v .getId()) {			
		case R.id.iv_avatar:
			// The avatar and the member entry open the same activity but under different keys, so
			// switching between them still destroys the other.
			onAddView(v.getId(),memberActivity.class);
			break;  
		case R.id.ll_member:
			onAddView(v.getId(),memberActivity.class);
			break;
		case R.id.ll_home:
			onAddView(v.getId(),homeActivity.class);
			break;	
		case R.id.ll_trainer:
			onAddView(v.getId(),trainerActivity.class);
			break;
		case R.id.ll_exercise:
			onAddView(v.getId(),exerciseMgActivity.class);
			break;
		case R.id.ll_program:
			onAddView(v.getId(),programActivity.class);
			break;
		case R.id.ll_calendar:
			onAddView(v.getId(),calendarActivity.class);
			break;
		case R.id.ll_report:
			onAddView(v.getId(),reportActivity.class);
			break;				
		case R.id.ll_notification:
			onAddView(v.getId(),notificationActivity.class);
			break;
		case R.id.ll_setting:
			onAddView(v.getId(),settingActivity.class);
			break;			
		}
	         Log.i("", "tag img count="+((SBApplication) getApplication()).getBitmapCount());
	}
	
	/**
	 * Empties the container, then starts or brings back the child registered under the id string
	 * and puts its decor view into ll_main at full size.
	 */
	private void onAddView(int id,Class<?> cls){
		ll_main.removeAllViews();
		Window w = getLocalActivityManager().startActivity((id)+"", new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	    View view = w.getDecorView();
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    ll_main.addView(view);		
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        boolean ret = true;  
        // Only a back key-down is handled here and always consumed; every other key goes to the
        // default handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN))    {
           	if(MenuHorizontalScrollView.menuOut){
           		scrollView.clickMenuBtn();
           	}else{
               	// Two presses within 2000 ms leave for welcomeActivity; a press at 10000 shows the
               	// toast, and one at 11500 (1500 ms later) triggers the exit path.
               	if((System.currentTimeMillis() - exitTime) > 2000){
            		Toast.makeText(getApplicationContext(), getString(R.string.app_exit), Toast.LENGTH_SHORT).show();                                
            		exitTime = System.currentTimeMillis();
                    }else {
                	startActivity(new Intent(this,welcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
           	}  
        }  
        else ret = super.onKeyDown(keyCode, event);  
        return ret;  
    }
	
    @Override
    protected void onDestroy() {
    	// The location service started in onCreate is stopped first; the other service calls are
    	// wrapped so a failure cannot skip marking app_exit or stopping the push service.
    	stopService(new Intent().setAction("com.solroro.service.appLocationService"));
    	try{
    		stopService(new Intent("sbg_msc_play"));
    		stopService(new Intent("sbg_download_start"));
    		// The disconnect is requested by starting the device_unconnect service before
    		// device_connect is stopped.
    		startService(new Intent("device_unconnect"));
    		stopService(new Intent("device_connect"));
    	}catch(Exception e){}
    	
		isPreferences.updateSp("app_exit", true);
    	PushManager.stopWork(this);
    	super.onDestroy();    	
    }    
    
    @Override  
    protected void onResume() {
    	Log.i("", "tag act_to="+isPreferences.getSp().getString("act_to", ""));

    	// The stored language is applied before any child is loaded below.
    	isPreferences.setLocalLanguage();  

    	// act_to is a one-shot redirect: it is cleared before the report or calendar child loads,
    	// so it acts on a single resume only.
    	if(isPreferences.getSp().getString("act_to", "").equals("report")){
    	 	isPreferences.updateSp("act_to", "");   
    		onAddView(R.id.ll_report,reportActivity.class);
    	}
    	
    	if(isPreferences.getSp().getString("act_to", "").equals("calendar")){
    	 	isPreferences.updateSp("act_to", "");   
    	 	onAddView(R.id.ll_calendar,calendarActivity.class);
    	}    	    	
    	
    	// A pending language change restarts the app at welcomeActivity with CLEAR_TOP.
    	if(isPreferences.getSp().getBoolean("isLanguageChange", false)){
    		startActivity(new Intent(this,welcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	}
    	super.onResume();
    }
    
    /**
     * Posts querySystemResourceVersion with the local resource records and reads back
     * notEqualResources. Type "1" sets areaIsQ; type "3" carries the app version and its URL. Type
     * "2" with isNotEqual "1" deletes the local file and resets its download record. Types "5",
     * "6" and "7" give the buy link and the two help URLs. Every entry becomes a row for the
     * REPLACE INTO statement, which onPostExecute runs only after a successful sync.
     */
    private class UPDataTask  extends AsyncTask<String, Void, String>{
		final ProgressDialog pd = new ProgressDialog(mainActivity.this);
		JSONObject jobj = null,js_input = null;
		JSONArray jArray = null;
		String act,errorString,sql="",tsql="",areaIsQ="0";
		String resourceId="",versionNo="",resourceUrl="",buylinkurl="",help_zh_url="",help_en_url="";
		
		@Override
		protected void onPreExecute() {	
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();			
			errorString = null;
			
			act = "querySystemResourceVersion";					
	        js_input = new JSONObject();
	        try {
	        	Log.i("", "tag sssss12122="+rdata);
	        	// rdata is wrapped as {'resources':[rdata]}, since org.json accepts single quotes;
	        	// if parsing fails, the empty object from the line above is sent.
	        	if(!rdata.equals(""))js_input = new JSONObject("{'resources':["+rdata+"]}");
	        } catch (Exception e) { 	}	        
	        
	        // REPLACE INTO overwrites any existing row that clashes on a unique key, so repeated
	        // syncs do not duplicate entries.
	        sql = " REPLACE INTO sb_resource_version (resourceId,type,versionNo) VALUES  ";
		}

		@Override
		protected String doInBackground(String... params) {
			 String[] requery = comFunction.getDataFromServer_P(mainActivity.this,act,js_input, 
				       		isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			 Log.i("", "tag sssss12122="+requery[2]);
			        if (requery[0].equals("0")) {
			        	if(requery[1]==null){
			        		return null;
			        	}
			            errorString = requery[1];                          
			        } else {
			        	 try {
			        		 jobj = new JSONObject(requery[2]);	             	
			        		 jArray = jobj.getJSONArray("notEqualResources");	
			        		 int len = jArray.length();
						     for (int i = 0; i < len; i++) {	
						    	 if(jArray.getJSONObject(i).getString("type").toString().equals("1")){
						    		 areaIsQ = jArray.getJSONObject(i).getString("isNotEqual").toString();
						    	 }
							     if(jArray.getJSONObject(i).getString("type").toString().equals("3")){
							    	 resourceId = jArray.getJSONObject(i).getString("resourceId").toString();
							    	 versionNo = jArray.getJSONObject(i).getString("versionNo").toString();
							    	 resourceUrl = jArray.getJSONObject(i).getString("resourceUrl").toString();							    	 
							     }
							     if(jArray.getJSONObject(i).getString("type").toString().equals("2") &&  jArray.getJSONObject(i).getString("isNotEqual").toString().equals("1")){
							    	 // changed resource: delete the local file and reset its record
							    	 Log.i("", "tag sssss12122="+jArray.getJSONObject(i).getString("resourceId").toString());
							    	 	// The local file name is resourceId, a dot and the suffix
							    	 	// taken from resourceUrl, for example r1 and a URL ending
							    	 	// in .mp4 give r1.mp4 under app_tmp_path.
							    	 	comFunction.delFile(getString(R.string.app_tmp_path)+jArray.getJSONObject(i).getString("resourceId").toString()+"."+comFunction.getSuffix(jArray.getJSONObject(i).getString("resourceUrl").toString()));
										SqlHelper.update(mainActivity.this, jArray.getJSONObject(i).getString("resourceId").toString(), 1, 0, 0, 0L, 0L, jArray.getJSONObject(i).getString("resourceUrl").toString());												 
							     }
							     if(jArray.getJSONObject(i).getString("type").toString().equals("5")){
							    	 buylinkurl = jArray.getJSONObject(i).getString("resourceUrl").toString();							    	 
							     }
							     if(jArray.getJSONObject(i).getString("type").toString().equals("6")){
							    	 Log.i("", "tag ssssssssssssssss=1"+help_zh_url);
							    	 help_zh_url = jArray.getJSONObject(i).getString("resourceUrl").toString();							    	 
							     }
							     if(jArray.getJSONObject(i).getString("type").toString().equals("7")){
							    	 help_en_url = jArray.getJSONObject(i).getString("resourceUrl").toString();							    	 
							     }							          								   
    			        	    // Rows are comma-joined, for example
    			        	    // "('r1','2','3'),('r2','3','1.2')", and the statement is run only
    			        	    // in onPostExecute.
    			        	    if(!tsql.equals(""))tsql +=",";                              	
    			                tsql += "(" +  DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("resourceId").toString())+ "," 
    			                		+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("type").toString())+ "," 
    			                		+ DatabaseUtils.sqlEscapeString(jArray.getJSONObject(i).getString("versionNo").toString())+ ")" ;
						     }				        		
			        	} catch(Exception e) {
			        		errorString = e.getMessage();
			        	}
			        }
					return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iUPDataTask = null;
			// The download service starts before the result is checked, so it runs even when the
			// sync fails.
			startService(new Intent("sbg_download_start"));
		     try {
		         if (pd.isShowing()) {
		             pd.dismiss();
		         }
		         if(errorString==null){
		        	 if(!tsql.equals("")){
		        		 SqlHelper.execSql(mainActivity.this, sql+tsql+";");
		        	 }		        	 
		        	 if(!rdata.equals("")){
		        		 if(areaIsQ.equals("1"))getAreaData();
		        	 }else{
		        		 getAreaData();
		        	 }	        	 
		 			 // An update is offered only when the server sent a type "3" versionNo whose
		 			 // text differs from the installed versionName; "1.3" against "1.2" prompts,
		 			 // while equal strings clear the stored versionNo and resourceUrl.
		 			 if(!versionNo.equals("") && !versionNo.equals(versionName)){
		 				isPreferences.updateSp("resourceId", resourceId);
		 				isPreferences.updateSp("versionNo", versionNo);
		 				isPreferences.updateSp("resourceUrl",resourceUrl);
		 				isPreferences.updateSp("versionName",versionName);
		 				
		 				showNewApp(versionNo,resourceUrl);
		 			 }else{
			 				isPreferences.updateSp("resourceId", resourceId);
			 				isPreferences.updateSp("versionName",versionName);		 
		 		 		isPreferences.updateSp("versionNo", "");
		 		 		isPreferences.updateSp("resourceUrl", "");  	
		 			 }
		 			 isPreferences.updateSp("buylinkurl",buylinkurl);
		 			 Log.i("", "ssssssssssssssss="+buylinkurl);
		 			 isPreferences.updateSp("help_zh_url",help_zh_url);
		 			 isPreferences.updateSp("help_en_url",help_en_url);
		 			 
		        		// rdata is cleared, so any later run of this task sends an empty resources
		        		// list and takes the always-reload branch above.
		        		rdata = "";
		 			 if(SqlHelper.getCityCount(mainActivity.this)==0)getAreaData();	 			
		         }else{ 
		        	 // On failure only the message is shown; no versions, URLs or area data are
		        	 // touched.
		        	 comFunction.toastMsg(errorString,mainActivity.this);
		        	 errorString = null;
		 				
		         }    	        	 	
		     } catch(Exception e){}
		}
		
    }	
        
}
