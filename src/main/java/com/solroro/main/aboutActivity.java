/*
 * Shows the about screen with a version row and help and feedback entries, and checks for and
 * installs app updates. A tap on the version row runs UPDataTask, which sends the stored
 * resourceId and installed versionName to the server, takes the type "3" entry from
 * notEqualResources, and caches its versionNo and resourceUrl in shared preferences. While a
 * versionNo is cached, later taps skip the server and go straight to showNewApp. The dialog's
 * confirm button starts DownloadTask, which fetches the file and hands it to the package
 * installer. Each task field is non-null only while its task runs, so repeated taps never start a
 * second copy.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class aboutActivity extends Activity implements View.OnClickListener {

	private Button btn_back;
	private RelativeLayout rl_version;
	private RelativeLayout rl_help;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_pj_five_stars;
	private TextView tv_version_num;
	
	/**
	 * Set in getUPData and cleared first thing in onPostExecute, so it doubles as the running-task
	 * guard.
	 */
	private UPDataTask iUPDataTask;
	private DownloadTask iDownloadTask;
	
	private sPreferences isPreferences;				//共享记录对象
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		isPreferences=new sPreferences(aboutActivity.this);
		
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		
		rl_version=(RelativeLayout)findViewById(R.id.rl_version);
		rl_version.setOnClickListener(this);
		
		rl_help=(RelativeLayout)findViewById(R.id.rl_help);
		rl_help.setOnClickListener(this);
		
		rl_feedback=(RelativeLayout)findViewById(R.id.rl_feedback);
		rl_feedback.setOnClickListener(this);

		
		tv_version_num=(TextView)findViewById(R.id.tv_version_num);
		
		// A non-empty cached versionNo means an earlier check found a newer version, so it is
		// appended to the "new has" label; empty shows the plain label.
		if(!isPreferences.getSp().getString("versionNo", "").equals("")){
			tv_version_num.setText(getString(R.string.tv_vsion_new_has)+isPreferences.getSp().getString("versionNo", ""));
		}else{
			tv_version_num.setText(getString(R.string.tv_vsion_new));
		}
		
		
	}
	
	

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.rl_version:
			
			// Reuses the cached update info instead of asking the server again; only an empty
			// cached versionNo leads to a network check.
			if(!isPreferences.getSp().getString("versionNo", "").equals("")){
				showNewApp(isPreferences.getSp().getString("versionNo", ""),isPreferences.getSp().getString("resourceUrl", ""));
			}else{
				getUPData();
			}

			break;
		case R.id.rl_help:
			startActivity(new Intent(aboutActivity.this, helpActivity.class));
			break;
		case R.id.rl_feedback:
			startActivity(new Intent(aboutActivity.this, feedbackActivity.class));
			break;
		case R.id.btn_back:
			finish();
			break;

		}
	}

	public void getUPData() {
		// Without a connection only a toast is shown and no task is created.
		if (!comFunction.isWiFi_3G(aboutActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					aboutActivity.this);
		} else {
			if (iUPDataTask == null) {
				iUPDataTask = new UPDataTask();
				iUPDataTask.execute();
			}
		}
	}
	
	
	/**
	 * Builds a custom dialog whose title has %1$s replaced by the installed versionName from
	 * preferences and whose body has it replaced by the offered versionNo, using plain string
	 * replace rather than format.
	 */
	private void showNewApp(final String versionNo, final String apk_path){
		
		View mView = LayoutInflater.from(aboutActivity.this).inflate(
				R.layout.version_dialog, null); 
		
		TextView tv_v_d_title=(TextView)mView.findViewById(R.id.tv_v_d_title);
		TextView tv_v_d_content=(TextView)mView.findViewById(R.id.tv_v_d_content);
		
		tv_v_d_title.setText(getString(R.string.tv_version_updata).replace("%1$s", isPreferences.getSp().getString("versionName", "")));
		tv_v_d_content.setText(getString(R.string.tv_version_updata_question).replace("%1$s", versionNo));
		
		
		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel); 
		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes); 
		
		final Dialog mDialog = new Dialog(aboutActivity.this,R.style.iDialog); 
		
		mDialog.setContentView(mView); 
		mDialog.show(); 
		
		tv_cancel.setOnClickListener(new View.OnClickListener() { 
			
			@Override 
			public void onClick(View v) { 
				mDialog.dismiss(); 
			} 
		});
		
		tv_yes.setOnClickListener(new View.OnClickListener() { 
			
			@Override 
			public void onClick(View v) { 
			
				mDialog.dismiss(); 
				
				if(iDownloadTask == null){
					iDownloadTask = new DownloadTask();
					// Dots become underscores for the file name, e.g. "1.2.3" gives "1_2_3" and
					// the file solroro_1_2_3.apk; this same string is DownloadTask's second
					// parameter.
					iDownloadTask.execute(apk_path,versionNo.replace(".", "_"));
				}
				
			} 
			
		}); 
		
	}
	

	private class UPDataTask extends AsyncTask<String, Void, String> {

		final ProgressDialog pd = new ProgressDialog(aboutActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		String sql = "";
		String tsql = "";
		String act;
		String areaIsQ = "0";
		String resourceId="";
		String versionNo="";
		String resourceUrl="";
	
		JSONArray jArray = null;
		String errorString;

		/**
		 * Runs on the UI thread before the request: shows a cancelable spinner and builds
		 * {"resources":[{resourceId, type "3", versionNo = installed versionName}]}; if a put
		 * throws, js_input stays the empty object made just above.
		 */
		protected void onPreExecute() {

			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();

			errorString = null;

			act = "querySystemResourceVersion";
			js_input = new JSONObject();

			try {
				JSONObject resource = new JSONObject();
				resource.put("resourceId", isPreferences.getSp().getString("resourceId", ""));
				resource.put("type", "3");
				resource.put("versionNo", isPreferences.getSp().getString("versionName", ""));
				js_input = new JSONObject().put("resources", new JSONArray().put(resource));

			} catch (Exception e) {

			}

		}

		protected String doInBackground(String... params) {

			// Index 0 equal to "0" marks a failed call with its message in index 1; any other
			// value means index 2 holds the JSON reply. If the failure message is null,
			// errorString stays null and onPostExecute takes the success path with an empty
			// versionNo.
			String strResult[] = comFunction.getDataFromServer_P(
					aboutActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			Log.i("", "tag sssss12122=" + strResult[2]);
			if (strResult[0].equals("0")) {
				if (strResult[1] != null) {
					errorString = strResult[1];
				}
			} else {
				try {

					jobj = new JSONObject(strResult[2]);

					jArray = jobj.getJSONArray("notEqualResources");
					
					
					int maxResourcesSize = jArray.length();
					
					// Each type "3" entry overwrites the previous one, so the last match wins;
					// with no match versionNo stays "".
					for (int i = 0; i < maxResourcesSize; i++) {

						if(jArray.getJSONObject(i).getString("type").toString().equals("3")){
							resourceId=jArray.getJSONObject(i).getString("resourceId").toString();
							versionNo=jArray.getJSONObject(i).getString("versionNo").toString();
							resourceUrl=jArray.getJSONObject(i).getString("resourceUrl").toString();
						}

						
					}
					
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}
			
			return null;
		}

		protected void onPostExecute(String result) {

			// Cleared before anything else so that a later tap can start a new check even after an
			// error.
			iUPDataTask = null;

			try {

				if (pd.isShowing())
					pd.dismiss();

				if (errorString == null) {
					
					
					// An update counts only when the server versionNo is non-empty and differs
					// from the installed versionName; e.g. installed "1.0" and server "1.1" caches
					// and offers 1.1, while "1.0" or no entry clears the cache and restores the
					// plain label.
					if (!versionNo.equals("") && !versionNo.equals(isPreferences.getSp().getString(
							"versionName", ""))) {

						isPreferences.updateSp("versionNo", versionNo);
						isPreferences.updateSp("resourceUrl", resourceUrl);
						tv_version_num.setText(getString(R.string.tv_vsion_new_has)+isPreferences.getSp().getString("versionNo", ""));
						showNewApp(versionNo,resourceUrl);

					}else{

						isPreferences.updateSp("versionNo", "");
						isPreferences.updateSp("resourceUrl", "");
						tv_version_num.setText(getString(R.string.tv_vsion_new));
					
					}
					
				} else {

					comFunction.toastMsg(errorString,aboutActivity.this);
					errorString = null;

				}

			} catch (Exception e) {

			}

		}

	}
	
	/**
	 * Takes params[0] as the download URL and params[1] as the underscored version used in the
	 * file name.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		final ProgressDialog pd = new ProgressDialog(aboutActivity.this);
		String apk_path;
		String versionNo;
		String errorString;
		

		protected void onPreExecute() {

			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_vsion_updataing));
			pd.setCancelable(true);
			pd.show();

			errorString = null;

		}

		protected String doInBackground(String... params) {

				try {
					
					apk_path = params[0];
					versionNo = params[1];
					
					// The target path must match the one rebuilt in onPostExecute, since the
					// installer is pointed at that file.
					comFunction.downloadFile(apk_path,getString(R.string.app_tmp_path)+"solroro_"+versionNo+".apk");
					
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			
			
			return null;
		}

		protected void onPostExecute(String result) {

			// Cleared first so the confirm button can start another download after this one ends.
			iDownloadTask = null;

			try {

				if (pd.isShowing())
					pd.dismiss();

				if (errorString == null) {
					
					// ACTION_VIEW with the package-archive MIME type opens the downloaded file in
					// the system installer; it runs only when the download threw nothing.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(
									getString(R.string.app_tmp_path)+"solroro_"+versionNo+".apk")),
							"application/vnd.android.package-archive");
			   
					startActivity(intent);
					
				} else {
					comFunction.toastMsg(errorString, aboutActivity.this);
				}
				
			} catch (Exception e) {

			}

		}

	}

}
