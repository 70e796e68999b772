/*
 * Settings screen that sends taps on five rows either to other screens or to an exit dialog
 * anchored at the bottom of the window. Confirming exit while a network check passes starts one
 * background logout request. On success it blanks saved account fields in preferences and returns
 * to the launcher. The task field works as a guard, so only one logout runs at a time.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import org.json.JSONObject;

public class settingActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_language, rl_server, rl_password, rl_about, rl_exit, rl_weight;

	private sPreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so whatever it changes is in place when the layout is
		// inflated.
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.setting);
		this.isPreferences = new sPreferences(settingActivity.this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		initMain();
	}

	private void initMain(){
		this.rl_language = (RelativeLayout)findViewById(R.id.rl_language);
		this.rl_server = (RelativeLayout)findViewById(R.id.rl_server);
		this.rl_password = (RelativeLayout)findViewById(R.id.rl_password);
		this.rl_about = (RelativeLayout)findViewById(R.id.rl_about);
		this.rl_exit = (RelativeLayout)findViewById(R.id.rl_exit);
		
		this.rl_language.setOnClickListener(this);
		this.rl_server.setOnClickListener(this);
		this.rl_password.setOnClickListener(this);
		this.rl_about.setOnClickListener(this);
		this.rl_exit.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		// Ids without a matching case reach default and are ignored.
		switch(v.getId()){
		case R.id.rl_language:
			startActivity(new Intent(settingActivity.this, languageActivity.class));
			break;
		case R.id.rl_server:
			startActivity(new Intent(settingActivity.this, serverActivity.class));
			break;
		case R.id.rl_password:
			startActivity(new Intent(settingActivity.this, passwordActivity.class));
			break;
		case R.id.rl_about:
			startActivity(new Intent(settingActivity.this, aboutActivity.class));
			break;
		case R.id.rl_exit:
			exitAlertDialog();
			break;
		default:
			break;
		}
	}
	

	private void exitAlertDialog() {
		View  view = LayoutInflater.from(settingActivity.this).inflate(R.layout.exit_dialog, null);
		TextView tv_cancel = (TextView)view.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView)view.findViewById(R.id.tv_yes);

		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		// The dialog content is sized to the full display width with wrapped height; together with
		// bottom gravity this spans the screen's lower edge.
		int dWidth = d.getWidth();
		final Dialog mDialog = new Dialog(settingActivity.this,R.style.iFullScreenDialog);
		mDialog.addContentView(view, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		Window mWindow = mDialog.getWindow();
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setWindowAnimations(R.style.iDialogStyle);
		mDialog.show();

		tv_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}});
		tv_yes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog closes whether or not the network check passes.
				mDialog.dismiss();
				if (comFunction.isWiFi_3G(settingActivity.this)) {
					// While a logout is running the field is non-null, so repeated confirms are
					// ignored until onPostExecute clears it.
					if (iLogoutTask == null) {
						iLogoutTask = new LogoutTask();
						iLogoutTask.execute();
					}
				} else {
					comFunction.toastMsg(getString(R.string.err_not_netlink), settingActivity.this);
				}
			}});
	}

	private LogoutTask iLogoutTask = null;
	
	private class LogoutTask extends AsyncTask<String,Void,String>{

		final ProgressDialog pd = new ProgressDialog(settingActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		String errorString;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			// Cancelling the progress dialog only hides it; the task keeps running and the guard
			// stays set until onPostExecute.
			pd.setCancelable(true);
			pd.show();
			errorString = null;

			js_input = new JSONObject();
			try {
				// If put throws, the request is still sent with an empty object.
				js_input.put("Id", isPreferences.getSp().getString("m_id", ""));
			} catch (Exception e) {}
		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_P(
					settingActivity.this, "logout", js_input,
					isPreferences.getSp().getString("m_loginid", ""),
					isPreferences.getSp().getString("m_password", ""), "2");

			// A first element of "0" marks failure; if its message is null, errorString stays null
			// and onPostExecute treats the result as success.
			if(requery[0].equals("0")){
				if (requery[1] != null)
					errorString = requery[1];
			}else{
				try{
					jobj = new JSONObject(requery[2]);
				}catch(Exception e) { }
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so a later logout can start even if a step below throws.
			iLogoutTask = null;
			try {
				if (pd.isShowing()) pd.dismiss();

				// A null errorString means success: head photo, openId, platform, id and name are
				// all reset to empty strings.
				if (errorString == null) {
					isPreferences.updateSp("m_l_headPhoto", "");
					isPreferences.updateSp("openId", "");
					isPreferences.updateSp("platform","");
					//清除账号数据
					isPreferences.updateSp("m_id", "");
					isPreferences.updateSp("m_name","");

					// CLEAR_TOP removes any activities above an existing launcher instance in the
					// task.
					startActivity(new Intent(settingActivity.this,launcherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					comFunction.toastMsg(errorString, settingActivity.this);
					// Reset so a reused instance would not carry the old message.
					errorString = null;
				}
			} catch (Exception e) { }
		}		
	}
}
