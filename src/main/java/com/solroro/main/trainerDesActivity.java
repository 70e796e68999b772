/*
 * Shows one trainer's profile and program list and lets the signed-in trainee apply to that
 * trainer, cancel a pending application, or give the trainer up. onCreate reads the trainer id and
 * state from the Intent extras, sets the action label, and starts DataTask. DataTask fetches the
 * profile and program list in the background, then fills the views and starts a reverse geocode
 * whose answer arrives in onGetReverseGeoCodeResult. The action label opens a confirm dialog or
 * runs directly, and each action runs through its own AsyncTask, which posts to the same
 * "trainee-trainer" endpoint.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable view it owns and as the GeoCoder callback, so
 * both interfaces dispatch on view ids or result type here.
 */
public class trainerDesActivity extends Activity implements
		OnClickListener, OnGetGeoCoderResultListener {
	private sPreferences isPreferences;
	private TextView tv_name ,tv_plan_tab, tv_about,tv_tel,tv_address;
	private LinearLayout ll_plist;
	/**
	 * t_state drives the action label and the click branch, and the tasks rewrite it. p_tel,
	 * p_name and coordinate are written by DataTask on its worker thread and read later on the UI
	 * thread.
	 */
	private String t_state,t_id,p_tel,p_name,coordinate,mServerUrl,mapSavePath;
	private ListView lv_plist;
	private RelativeLayout  rl_tel,rl_address;
	private ImageView iv_giveup,iv_apply,iv_avatar;
	/**
	 * Filled by DataTask with one map per program (p_id, p_name). The visible program rows are
	 * built from the JSON array instead.
	 */
	private List<HashMap<String, Object>> plist = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter iSimpleAdapter;
	private Button btn_back;
	/**
	 * Each task field doubles as a busy flag: it is set when a task starts and reset to null in
	 * that task's onPostExecute, so repeated taps cannot start a second copy.
	 */
	private DataTask iDataTask;
	private GiveUPTask iGiveUPTask;
	private ApplyTask iApplyTask;
	private CancelApplTask iCancelApplTask;
	private String operate="1";
	/**
	 * Set only when the profile has a non-empty coordinate. onPostExecute geocodes it only when it
	 * is non-null.
	 */
	LatLng ptCenter;
	GeoCoder mSearch = null;
	private TextView tv_applay;
	private ImageView iv_trainer_head;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // The Baidu map SDK is initialized before the layout is inflated and before
		 // GeoCoder.newInstance is called below.
		 SDKInitializer.initialize(getApplicationContext());
		this.setContentView(R.layout.trainer_detail);
		// Starting both as empty strings keeps the equals and isNullorSpace checks in onClick from
		// meeting null if the rows are tapped before DataTask finishes.
		coordinate="";p_tel="";
		isPreferences=new sPreferences(this);
		mapSavePath=this.getString(R.string.app_img_path);
		// Base URL of the server; the avatar path from the profile is appended to it when no
		// cached copy exists.
		mServerUrl=isPreferences.getSp().getString("defaultServerUrl", "");
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		Intent i= getIntent();
		Bundle b=i.getExtras();
    	t_id=b.getString("t_id");
    	t_state=b.getString("t_state");
    	Log.i("", "tag sss=ss="+t_state);
    	iv_avatar=(ImageView)findViewById(R.id.iv_avatar);
    	tv_applay=(TextView)findViewById(R.id.tv_applay);
    	tv_applay.setOnClickListener(this);
    	tv_applay.setVisibility(View.INVISIBLE);
    	// The label shows only for states "1", "2" and "0", each with its own text. Any other
    	// value leaves it invisible, so taps cannot reach it.
    	if(t_state.equals("1")){
    		tv_applay.setVisibility(View.VISIBLE);
    		tv_applay.setText(getString(R.string.tv_unapply));
    	}
    	if(t_state.equals("2")){
    		tv_applay.setVisibility(View.VISIBLE);
    		tv_applay.setText(getString(R.string.tv_apply2));
    	}
    	if(t_state.equals("0")){
    		tv_applay.setVisibility(View.VISIBLE);
    		tv_applay.setText(getString(R.string.tv_cancelapply));
    	}
    	tv_name=(TextView)findViewById(R.id.tv_name);
    	tv_plan_tab=(TextView)findViewById(R.id.tv_plan_tab);
    	tv_about=(TextView)findViewById(R.id.tv_about);
    	tv_tel=(TextView)findViewById(R.id.tv_tel);
    	tv_address=(TextView)findViewById(R.id.tv_address);
    	rl_address=(RelativeLayout)findViewById(R.id.rl_address);
    	rl_tel=(RelativeLayout)findViewById(R.id.rl_tel);
    	rl_address.setOnClickListener(this);
    	rl_tel.setOnClickListener(this);
    	ll_plist=(LinearLayout)findViewById(R.id.ll_plist);
    	// Results come back asynchronously through onGetReverseGeoCodeResult, which writes the
    	// address text.
    	mSearch = GeoCoder.newInstance(); 
    	mSearch.setOnGetGeoCodeResultListener(this);
    	getData();
	}
	public void getData()
	{
		// Bails out with a toast when there is no network, so no task starts and the views keep
		// their layout defaults.
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this);
			return;			
		}
    	// Ignored while a DataTask is still running.
    	if(iDataTask==null){
    		iDataTask=new DataTask();
    		iDataTask.execute();
    	}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.tv_applay:
			// The same state values chosen in onCreate pick the action: "0" asks to cancel, "1"
			// asks to give up, and "2" applies without a dialog.
			if(t_state.equals("0")){showCancelDialog();}
			if(t_state.equals("1")){showDialog();}
			if(t_state.equals("2")){setApply();}
			break;
		case R.id.rl_tel:
			if(!comFunction.isNullorSpace(p_tel)){
				// ACTION_DIAL only opens the dialer with the number filled in, so nothing is
				// called until the user confirms there.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+p_tel));  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.rl_address:
			// The map screen opens only after DataTask has stored a non-empty coordinate.
			if(!coordinate.equals("")){this.startActivity(new Intent(this, trainerMapActivity.class).putExtra("coordinate", coordinate).putExtra("p_name", p_name));}
			break;	
		}
	}
	private void showCancelDialog()
	{
		View mView = LayoutInflater.from(this).inflate(R.layout.trainer_cancelapply_dialog, null);
		TextView tv_cancel=(TextView)mView.findViewById(R.id.tv_cancel);
		TextView tv_yes=(TextView)mView.findViewById(R.id.tv_yes);
		// The dialog is screen width less 20dp, e.g. 1080px at density 3.0 gives 1080 - 60 =
		// 1020px.
		int sdwidth=this.getResources().getDisplayMetrics().widthPixels-(int)(20*this.getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(this, R.style.iDialog2);
		mDialog.addContentView(mView, new LayoutParams(sdwidth,
				LayoutParams.WRAP_CONTENT));
		mDialog.show();
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {mDialog.dismiss();}});
			
		tv_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The dialog is dismissed before the cancel request starts, so its own progress
				// dialog is the only one on screen.
				cancelApply();
				}});
	}
	private void showDialog()
	{
		View mView = LayoutInflater.from(this).inflate(R.layout.trainer_giveup_dialog, null);
		TextView tv_cancel=(TextView)mView.findViewById(R.id.tv_cancel);
		TextView tv_yes=(TextView)mView.findViewById(R.id.tv_yes);
		int sdwidth=this.getResources().getDisplayMetrics().widthPixels-(int)(20*this.getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(this, R.style.iDialog2);
		mDialog.addContentView(mView, new LayoutParams(sdwidth,
				LayoutParams.WRAP_CONTENT));
		mDialog.show();
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {mDialog.dismiss();}});
			
		tv_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				setGiveUP();
				}});
	}
	/**
	 * setGiveUP, setApply and cancelApply share one pattern: check the network, then start their
	 * task only if none of that kind is already running.
	 */
	public void setGiveUP()
	{
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this);
			return;			}
    	if(iGiveUPTask==null){
    		iGiveUPTask=new GiveUPTask();
    		iGiveUPTask.execute();}
	}
	public void setApply()
	{
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this);
			return;			}
    	if(iApplyTask==null){
    		iApplyTask=new ApplyTask();
    		iApplyTask.execute();}
	}
	public void cancelApply()
	{
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this);
			return;			}
    	if(iCancelApplTask==null){
    		iCancelApplTask=new CancelApplTask();
    		iCancelApplTask.execute();}
	}
	/**
	 * Loads the member profile first, then the trainer's programs. Every failure is reduced to
	 * errorString, which onPostExecute shows as a toast instead of filling the views.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {
		private HashMap<String, Object> map;
		private JSONObject jobj = null;
		private JSONObject js_input = null;
		String errorString,act1,act2;
		String p_address="",p_comments;
		String pheadPhoto="";
		JSONArray jArray = null;
		protected void onPreExecute() {
			errorString = null;
			// act1 is the profile path, built from the trainer id and the stored login id. act2
			// lists programs for this trainer and trainee.
			act1="member/"+t_id+"/"+isPreferences.getSp().getString("m_loginid", "");
			act2="trainer-program?trainerId="+t_id+"&languages=1";
			// The "zh" language setting (also the default) sends languages=1, and anything else
			// sends languages=2.
			if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
				 act2="trainer-program?trainerId="+t_id+"&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1";
			}else{
				act2="trainer-program?trainerId="+t_id+"&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=2";
			}
			Log.i("", "tag sssss1212="+act1);
			js_input = new JSONObject();}
		@Override
		protected String doInBackground(String... args) {
			// requery[0] equal to "0" means failure with its message in requery[1]. Any other
			// value means requery[2] holds the JSON body.
			String[] requery=comFunction.getDataFromServer_G(trainerDesActivity.this,act1, js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss121="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {errorString = requery[1];}
			} else {
				try {
					jobj = new JSONObject(requery[2]);
					 // getString throws when a key is missing, and the catch records the message.
					 // The program request below still runs, though, and can overwrite
					 // errorString.
					 p_tel=jobj.getString("Telephone");
					 p_comments=jobj.getString("comments");
					 p_name=jobj.getString("name");
					 p_address="";
					 pheadPhoto=jobj.getString("headPhoto");
			    	 // The coordinate field is read as "lat,lng"; e.g. "31.23,121.47" gives
			    	 // LatLng(31.23, 121.47). A missing second part or non-numeric text throws,
			    	 // and the catch turns that into errorString. An empty value, or one that
			    	 // throws, leaves coordinate empty and ptCenter null, so the address row does
			    	 // nothing and no reverse geocode runs.
			    	 if(!jobj.getString("coordinate").equals("")){
			    		 String[] cds=jobj.getString("coordinate").split(",");
			    		 ptCenter = new LatLng(Double.parseDouble(cds[0]), Double.parseDouble(cds[1]));
			    		coordinate=jobj.getString("coordinate");}
				} 
				catch (Exception e)
				{errorString = e.getMessage();}
				// Reached only when the profile request did not report failure, even if parsing it
				// threw, so a failed profile request skips the program list entirely.
				requery=comFunction.getDataFromServer_G(trainerDesActivity.this,act2, js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""),"2");
				if (requery[0].equals("0")) {
					if (requery[1] != null) {errorString = requery[1];}
				}
				else
				{
					try {
						jobj = new JSONObject(requery[2]);
						jArray = jobj.getJSONArray("programs");
						int len=jArray.length();
						// Each program becomes a map with its id and name. A missing key stops the
						// loop partway, so plist keeps the programs read before it.
						for(int j=0;j<len;j++){
							map= new HashMap<String, Object>();
		    				map.put("p_id", jArray.getJSONObject(j).getString("programId").toString());
		    	    	    map.put("p_name", jArray.getJSONObject(j).getString("Name").toString());
		    				plist.add(map);	
							}
					}catch(Exception e){
						errorString = e.getMessage();}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Cleared first so a later getData call can start a new task even if the code below
			// throws.
			iDataTask=null;
			try {
				if (errorString != null) {
					comFunction.toastMsg(errorString,trainerDesActivity.this);
					errorString = null;
				} else {			
			    	// With no head photo a bundled placeholder is shown. Otherwise the tag is the
			    	// cached file under mapSavePath when it exists, else the server URL, and that
			    	// tag is what ImageLoaderTask is handed along with the view.
			    	if(pheadPhoto.equals("")){
			    		iv_avatar.setImageResource(R.drawable.icon_tmp_head);
			    	}else{
			    		ImageLoaderTask iImageLoaderTask=new ImageLoaderTask();
				    	if(comFunction.isFileExist(mapSavePath+ comFunction.getImgName(pheadPhoto))){
				    		iv_avatar.setTag(mapSavePath+ comFunction.getImgName(pheadPhoto));
				    	}else{
				    		iv_avatar.setTag(mServerUrl+ pheadPhoto);}
				    	iImageLoaderTask.loadBitmap(iv_avatar, mapSavePath, null,0);
			    	}
					tv_plan_tab.setText(p_name+getString(R.string.tv_trainer_plan));
					tv_name.setText(getString(R.string.tv_trainer_name)+p_name);
					tv_about.setText(getString(R.string.tv_trainer_about)+p_comments);
					tv_tel.setText(p_tel);
				try {
	 				// Runs only on the no-error path and only when a coordinate was parsed. Any
	 				// exception from the geocoder is swallowed, leaving the address text as laid
	 				// out.
	 				if(ptCenter != null){
		 				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
			    	}}catch(Exception e){}
				try{
					final LayoutInflater mflater= LayoutInflater.from(trainerDesActivity.this);
			    	TextView view =  (TextView) mflater.inflate(R.layout.tp_list_item, null).findViewById(R.id.tv_name);
			    	// Rows are inflated from the raw JSON array, one per program. Each row's click
			    	// opens programDesActivity with that program's id and flag captured in final
			    	// locals.
			    	final int len=jArray.length();
					for(int i=0;i<len;i++){
						final String pid=jArray.getJSONObject(i).getString("programId").toString();
						final String flag=jArray.getJSONObject(i).getString("flag").toString();
						View mView =mflater.inflate(R.layout.tp_list_item, null);
						mView.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								trainerDesActivity.this.startActivity(new Intent(trainerDesActivity.this,programDesActivity.class).putExtra("p_id",pid).putExtra("p_flag", flag));}});
						TextView tv_name=(TextView)mView.findViewById(R.id.tv_name);
						tv_name.setText(jArray.getJSONObject(i).getString("Name").toString());
						ll_plist.addView(mView);}
				}catch(Exception e){Log.i("", "tag sssss1212="+e.getMessage());}
			}
			} catch (Exception e) {}
		}
	}
	/**
	 * Sends operate "0" for this trainer and trainee while a cancelable progress dialog shows,
	 * then closes this screen whether or not the request succeeded.
	 */
	private class GiveUPTask extends AsyncTask<String, Void, String> {
		String errorString;
		final ProgressDialog pd = new ProgressDialog(trainerDesActivity.this);
		private JSONObject jobj = null;
		private JSONObject js_input = null;
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(trainerDesActivity.this.getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			js_input = new JSONObject();
			try {
				// The body carries the stored member id as traineeId, this screen's trainer id,
				// and the operate code. The JSON put exceptions are swallowed.
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("trainerId", t_id);
				js_input.put("operate", "0");}
			catch (Exception e) {}
		}
		@Override
		protected String doInBackground(String... args) {
			String[] requery=  comFunction.getDataFromServer_P(trainerDesActivity.this,"trainee-trainer", js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss1213="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {errorString = requery[1];}
			}
			else{ try {
				// The parsed reply is stored in jobj but not read. Only a failure reported in
				// requery[0] produces an error.
				jobj = new JSONObject(requery[2]);}
				catch (Exception e) { }}		
			return null;}
		@Override
		protected void onPostExecute(String result) {
			iGiveUPTask=null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				// On failure the screen closes and the message is toasted with the activity as
				// context.
				if (errorString != null) {
					trainerDesActivity.this.finish();
					comFunction.toastMsg(errorString,trainerDesActivity.this);
					errorString = null;
				} else {
					// On success it sets the "tdes_ischange" preference to true before finishing.
					// ApplyTask and CancelApplTask set the same flag.
					isPreferences.updateSp("tdes_ischange", true);
					trainerDesActivity.this.finish();
				}
			} catch (Exception e) {}
		}
	}
	/**
	 * Sends operate "1". On success it keeps the screen open and switches it to state "0", so the
	 * next tap offers the cancel dialog.
	 */
	private class ApplyTask extends AsyncTask<String, Void, String> {
		String errorString;
		final ProgressDialog pd = new ProgressDialog(trainerDesActivity.this);
		private JSONObject jobj = null;
		private JSONObject js_input = null;
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(trainerDesActivity.this.getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			js_input = new JSONObject();
			try {
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("trainerId", t_id);
				js_input.put("operate", "1");}
			catch (Exception e) {}
		}
		@Override
		protected String doInBackground(String... args) {
			String[] requery=  comFunction.getDataFromServer_P(trainerDesActivity.this,"trainee-trainer", js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss1213="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {errorString = requery[1];}
			}
			else{ 
				try {
				jobj = new JSONObject(requery[2]);}
				catch (Exception e) { }}	
			return null;}
		@Override
		protected void onPostExecute(String result) {
			iApplyTask=null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				if (errorString == null) {
					// State and label change only after the server reports success. On failure the
					// old state stays and the message is toasted.
					t_state="0";
					tv_applay.setVisibility(View.VISIBLE);
					tv_applay.setText(getString(R.string.tv_cancelapply));
					isPreferences.updateSp("tdes_ischange", true);} 
				else {
					comFunction.toastMsg(errorString,trainerDesActivity.this);
					errorString = null;}
			} catch (Exception e) {}
		}
	}
	/**
	 * Posts the same body as GiveUPTask (operate "0"). It differs only in what happens after: on
	 * success the screen stays open and moves to state "2", so the next tap applies again.
	 */
	private class CancelApplTask extends AsyncTask<String, Void, String> {
		String errorString;
		final ProgressDialog pd = new ProgressDialog(trainerDesActivity.this);
		private JSONObject jobj = null;
		private JSONObject js_input = null;
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(trainerDesActivity.this.getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			js_input = new JSONObject();
			try {
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("trainerId", t_id);
				js_input.put("operate", "0");}
			catch (Exception e) {}
		}
		@Override
		protected String doInBackground(String... args) {
			String[] requery=  comFunction.getDataFromServer_P(trainerDesActivity.this,"trainee-trainer", js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss1213="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {errorString = requery[1];}
			}
			else{
				try {
				jobj = new JSONObject(requery[2]);}
				catch (Exception e) { }}	
			return null;}
		@Override
		protected void onPostExecute(String result) {
			iCancelApplTask=null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				if (errorString == null) {
					// State "2" routes the next label tap straight to setApply, with no confirm
					// dialog.
					t_state="2";
					tv_applay.setVisibility(View.VISIBLE);
					tv_applay.setText(getString(R.string.tv_apply2));
					isPreferences.updateSp("tdes_ischange", true);} 
				else {
					comFunction.toastMsg(errorString,trainerDesActivity.this);
					errorString = null;}
			} catch (Exception e) {}
		}
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		try {
			Log.i("", result.getAddress());
			tv_address.setText(result.getAddress());
		} catch (Exception e) {}
	}
}
