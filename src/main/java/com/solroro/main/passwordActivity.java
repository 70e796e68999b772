/*
 * Lets the user change their password. onClick runs infoCheck, and starts DataTask only if every
 * check passes and comFunction.isWiFi_3G allows it. The task builds its JSON in onPreExecute and
 * sends the "modifyPassword" request off the UI thread. In onPostExecute it stores the new
 * password in sPreferences and closes the screen. The stored "m_password" is both the value the
 * old-password field must match and the credential sent with the request, so it is replaced only
 * after the call returns without an error.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class passwordActivity extends Activity implements View.OnClickListener {
	private Button btn_back, btn_ok;
	private EditText et_old_password, et_new_password, et_re_password;
	/**
	 * Holds the running task, or null when none runs. onClick starts a task only while this is
	 * null, and onPostExecute clears it, so extra taps on OK during a pending request start
	 * nothing.
	 */
	private DataTask iDataTask;
	private sPreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		isPreferences = new sPreferences(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_re_password = (EditText) findViewById(R.id.et_re_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_ok:
			if (infoCheck()) {
				if (comFunction.isWiFi_3G(this)) {
					if (iDataTask == null) {
						iDataTask = new DataTask();
						iDataTask.execute();
					}
				} else {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink), this);
				}
			}
			break;
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing its toast and
	 * returning false. The order is: old password present, old password equal to the stored
	 * "m_password", new password present, new password accepted by comFunction.isNumAndABC,
	 * confirmation present, and confirmation equal to the trimmed new password.
	 */
	public boolean infoCheck() {
		boolean result = false;

		if (comFunction.isNullorSpace(et_old_password.getText().toString()
				.trim())) {
			comFunction.toastMsg(getString(R.string.err_empty_oldpassword),
					this);
		} else {
			if (!(et_old_password.getText().toString()).equals(isPreferences
					.getSp().getString("m_password", ""))) {
				comFunction.toastMsg(
						getString(R.string.err_notright_oldpassword), this);
			} else {
				if (comFunction.isNullorSpace(et_new_password.getText()
						.toString().trim())) {
					comFunction.toastMsg(
							getString(R.string.err_empty_newpassword), this);
				} else {
					if (!comFunction.isNumAndABC(et_new_password.getText()
							.toString().trim())) {
						comFunction.toastMsg(
								getString(R.string.err_lenght_password), this);
					} else {
						if (comFunction.isNullorSpace(et_re_password.getText()
								.toString().trim())) {
							comFunction.toastMsg(
									getString(R.string.err_empty_repassword),
									this);
						} else {
							if (!(et_new_password.getText().toString().trim())
									.equals(et_re_password.getText().toString()
											.trim())) {
								comFunction.toastMsg(
										getString(R.string.err_not_password),
										this);
							} else {
								result = true;
							}
						}
					}
				}
			}
		}

		return result;
	}

	private class DataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(passwordActivity.this);
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONObject js_input = null;
		String errorString;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			js_input = new JSONObject();
			try {
				js_input.put("password", et_new_password.getText().toString()
						.trim());
				js_input.put("traineeId", isPreferences.getSp().getString(
						"m_id", ""));
			} catch (Exception e) {
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// Authenticates with the stored "m_password", which at this point still holds the old
			// password because it changes only in onPostExecute.
			String[] requery = comFunction.getDataFromServer_P(passwordActivity.this, "modifyPassword", js_input,
					isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp()
							.getString("m_password", ""), "2");
			Log.i("", "tag sssdddss=" + requery[2]);
			// Element 0 equal to "0" marks failure, with element 1 as the message when present;
			// otherwise element 2 is parsed as the JSON reply.
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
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
				if (pd.isShowing())
					pd.dismiss();
				// Any outcome with no error message counts as success, so the trimmed new password
				// becomes the stored credential and the screen closes.
				if (errorString == null) {
					isPreferences.updateSp("m_password", et_new_password
							.getText().toString().trim());
					passwordActivity.this.finish();
				} else {
					comFunction.toastMsg(errorString, passwordActivity.this);
					errorString = null;
				}
			} catch (Exception e) {
			}

		}

	}
}
