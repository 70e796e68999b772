/*
 * Sends a password-reset email request for the address typed into et_email. Tapping tv_sendmail
 * validates the address with infoCheck, checks the network, then runs at most one DataTask at a
 * time. The task shows a progress dialog and calls the server with the trimmed address appended to
 * the request path. On success it opens a dialog naming the address, whose back link closes both
 * the dialog and the activity; on failure it toasts the error.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class forgotpwdActivity extends Activity implements View.OnClickListener {
	private sPreferences isPreferences;
	private Button btn_back;
	private TextView tv_sendmail;
	private EditText et_email;

	private DataTask iDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Init
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd);

		isPreferences = new sPreferences(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		et_email = (EditText) findViewById(R.id.et_email);

		tv_sendmail = (TextView) findViewById(R.id.tv_sendmail);
		tv_sendmail.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:

			finish();

			break;
		case R.id.tv_sendmail:
			// infoCheck shows its own error toast, so a failed check just ends the click here.
			if (infoCheck()) {
				// check network
				if (comFunction.isWiFi_3G(this)) {

					// excute DataTask
					if (iDataTask == null) {
						// iDataTask is cleared in onPostExecute, so taps made while a request is
						// running start nothing.
						iDataTask = new DataTask();
						iDataTask.execute();
					}
				} else {
					// prompt users to set the network when they have not
					// completed
					comFunction.toastMsg(getString(R.string.err_not_netlink),
							this);
				}

			}
			break;
		}
	}

	/**
	 * The checks run in order, so an empty field reports err_empty_email rather than
	 * err_type_email. The method returns true only when both checks pass.
	 */
	public boolean infoCheck() {

		boolean flag = false;

		// email box must have a valid value, otherwise display prompt
		if (comFunction.isNullorSpace(et_email.getText().toString().trim())) {
			// prompt error
			comFunction.toastMsg(getString(R.string.err_empty_email), this);
		} else if (!comFunction.isEmail(et_email.getText().toString().trim())) {
			// prompt error
			comFunction.toastMsg(getString(R.string.err_type_email), this);
		} else {
			flag = true;
		}

		return flag;
	}

	private void showDialog() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.forgotpw_success_dialog, null);

		TextView tv_email_tab = (TextView) mView
				.findViewById(R.id.tv_email_tab);

		final TextView tv_back = (TextView) mView.findViewById(R.id.tv_back);

		// The "%d" marker in tv_hassendmail is swapped for the address by plain String.replace,
		// not by format, so no number formatting applies.
		tv_email_tab.setText(getString(R.string.tv_hassendmail).replace("%d",
				et_email.getText().toString().trim()));

		final Dialog mDialog = new Dialog(forgotpwdActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView);
		mDialog.show();

		tv_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();

				finish();
			}
		});

	}

	private class DataTask extends AsyncTask<String, Void, String> {
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(forgotpwdActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		String errorString;

		@Override
		protected void onPreExecute() {

			// prepare show progress
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			// A cancelable dialog can be dismissed by the user while the task keeps running, which
			// is why onPostExecute checks isShowing before dismissing it.
			pd.setCancelable(true);
			pd.show();

			errorString = null;

			// Json for upload
			js_input = new JSONObject();

			Log.i("",
					"tag ddd===" + et_email.getText().toString().trim());

		}

		@Override
		protected String doInBackground(String... params) {
			// This call passes no login credentials; the trimmed address is appended to
			// "send_modify_pwd_email/" as the request path.
			String[] requery = comFunction.getDataFromServer_G(
					forgotpwdActivity.this, "send_modify_pwd_email/"
							+ et_email.getText().toString().trim(), js_input);
			Log.i("", "tag sss111=" + requery[2]);

			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// The parsed body is only kept in jobj; success is decided solely by the first
				// element of the result.
				try {
					jobj = new JSONObject(requery[2]);

				} catch (Exception e) {

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			iDataTask = null;

			try {

				if (pd.isShowing()) {
					pd.dismiss();
				}

				// A null errorString means success here, including when the response body did not
				// parse as JSON.
				if (errorString == null) {
					// prompt success

					showDialog();

				} else {
					// prompt error
					comFunction.toastMsg2(errorString, forgotpwdActivity.this);
					errorString = null;
				}
			} catch (Exception e) {

			}
		}
	}

}
