/*
 * Sends a free-text feedback message to the server for the logged-in user and closes the screen on
 * success. The send button first checks that the text is not blank and that a network is
 * available, then runs SendDataTask. The task shows a progress dialog, builds a JSON body from the
 * text and the stored m_id, and posts it with the stored login id and password. The reply is
 * reduced to errorString, which onPostExecute either shows as a toast or, when null, follows by
 * showing the server message and calling finish.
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

public class feedbackActivity extends Activity implements View.OnClickListener {
	private sPreferences isPreferences;
	private Button btn_back,btn_send;
	private EditText et_feedback;
	/**
	 * Holds the running task; while it is non-null a send is in progress and further taps start
	 * nothing until onPostExecute clears it.
	 */
	private SendDataTask iSendDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		isPreferences = new sPreferences(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		et_feedback=(EditText) findViewById(R.id.et_feedback);
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			sendData();
			break;
		}
	}

	public void sendData() {
		if (infoCheck()) {
			if (!comFunction.isWiFi_3G(this)) {
				comFunction
						.toastMsg(getString(R.string.err_not_netlink), this);
				return;
			}
			if (iSendDataTask == null) {
				iSendDataTask = new SendDataTask();
				iSendDataTask.execute();
			}
		}
	}

	/**
	 * Returns false and shows the err_feedback toast when the trimmed text is null or blank by
	 * comFunction's test.
	 */
	public boolean infoCheck() {
		boolean status = true;
		if (comFunction.isNullorSpace(et_feedback.getText().toString().trim())) {
			comFunction
					.toastMsg(getString(R.string.err_feedback), this);
			status = false;
			return status;
		} 
		return status;
	}

	private class SendDataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(feedbackActivity.this);     
		/**
		 * errorString stays null on success; jobj holds the parsed server reply, which
		 * onPostExecute reads again.
		 */
		String act, errorString; 
		JSONObject jobj = null,js_input;
		List<NameValuePair> paramsList;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			act = "userSuggestion/" + isPreferences.getSp().getString("m_id", "");
			// The body is built on the UI thread in onPreExecute, so doInBackground does not read
			// the EditText; a failing put is ignored.
			js_input = new JSONObject();
			try {		
				js_input.put("suggestion", et_feedback.getText().toString().trim());
				js_input.put("level", "2");
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
			} catch (Exception ex) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The returned array is read here as follows: a "0" in slot 0 marks a failed request
			// with an optional message in slot 1; otherwise slot 2 holds the response body.
			String[] requery = comFunction.getDataFromServer_P(
					feedbackActivity.this, "userSuggestion", js_input, isPreferences
							.getSp().getString("m_loginid", ""), isPreferences
							.getSp().getString("m_password", ""), "2");
			Log.i("tag", "tag ssscccs=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				try {
					jobj = new JSONObject(requery[2]);
					// A reply whose success is "0" turns its Comment into the error, and a parse
					// failure uses the exception message.
					if (jobj.getString("success").toString().equals("0")) {
						errorString = jobj.getString("Comment")
								.toString();
					}
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so a later tap can start a new task even if the rest of this method
			// throws.
			iSendDataTask = null;
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// With no error, the Comment is shown when success is "1" and the screen closes;
				// an exception while reading jobj is swallowed before finish, so the screen then
				// stays open.
				if (errorString == null) {
					if (jobj.getString("success").toString().equals("1")) {
						comFunction.toastMsg(jobj.getString("Comment")
								.toString(), feedbackActivity.this);
					}
					finish();
				} else {
					comFunction.toastMsg(errorString, feedbackActivity.this);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
}
