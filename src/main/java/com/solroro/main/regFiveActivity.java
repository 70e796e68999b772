/*
 * Final registration step: it checks the email, password, confirmation and nickname typed here,
 * then posts them to the "registration" request together with the sex, weight, height and birth
 * date that earlier steps saved in preferences. The nickname field filters each insertion as it is
 * typed. The submit button runs infoCheck and, if the device is online, starts one DataTask at a
 * time. DataTask builds the JSON on the UI thread and calls the server in the background. On
 * success it stores the returned user identity in preferences and replaces this screen with
 * mainActivity.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import org.json.JSONObject;

public class regFiveActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private EditText et_email,et_password,et_repassword,et_nickname;
	private TextView tv_submit;
	
	/**
	 * Holds the running submission, or null. It is cleared in onPostExecute, so a second tap while
	 * a request is pending starts nothing.
	 */
	private DataTask iDataTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reg_five);
		isPreferences=new sPreferences(this);

		initMain();
	}
	private void initMain(){
		
		btn_back=(Button)this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
		
		et_email=(EditText)this.findViewById(R.id.et_email);
		et_password=(EditText)this.findViewById(R.id.et_password);
		et_repassword=(EditText)this.findViewById(R.id.et_repassword);
		et_nickname=(EditText)this.findViewById(R.id.et_nickname);
		
		// Reject characters other than digits, letters and Chinese, and input beyond the nickname length limit
		et_nickname.addTextChangedListener(new TextWatcher() {  
            // Only insertions are checked (count > 0). By now s already holds the new text, so the
            // inserted part is s[start, start+count). Rejected input is cut out by rebuilding the
            // text around that range and putting the cursor back at start. That setText fires this
            // callback again, with the whole remaining text as the insertion.
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
            	if (count > 0) {
            		String tmps=s.subSequence(start, start + count).toString();
                if (comFunction.isNumAbcChinese(tmps,count))
                {
                	// Here the characters passed, but isOutCNum rejected the string up to the end
                	// of the insertion, so the length message is shown and the insertion is
                	// removed.
                	if (!comFunction.isOutCNum(s.toString(),start + count))
                	{
                		comFunction.toastMsg(getString(R.string.err_lenght_nickname), regFiveActivity.this);
                		et_nickname.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
                        et_nickname.setSelection(start);
                	}
                } else 
                {
                	// Characters outside the allowed set are dropped silently, with no toast.
                	et_nickname.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
                    et_nickname.setSelection(start);
                }
            	}
            }  
  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
            }  
  
            public void afterTextChanged(Editable s) {  
            }  
        });
		
		tv_submit=(TextView)this.findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		
	}
	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	finish();
            break;
        case R.id.tv_submit:
        	if (infoCheck())
        	{
        		if (comFunction.isWiFi_3G(this))
    	    	{
    	    		// A task already in flight makes this tap do nothing.
    	    		if (iDataTask == null) {
    	    			iDataTask = new DataTask();
    	    			iDataTask.execute();
    	    		}
    	    	} else
    	    	{
    	    		comFunction.toastMsg(getString(R.string.err_not_netlink), this);
    	    	}
        	}
        	break;
		}
	}
	
	/**
	 * Checks run in field order and stop at the first failure, which shows that field's message
	 * and returns false. All values are trimmed first, so the password and confirmation only need
	 * to match after trimming. The nickname is only checked for being non-empty, because its
	 * characters and length are enforced while typing.
	 */
	public boolean infoCheck()
    {
    	if (comFunction.isNullorSpace(et_email.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_empty_email), this);
    		return false;
    	}
    	if (!comFunction.isEmail(et_email.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_type_email), this);
    		return false;
    	}
    	if (comFunction.isNullorSpace(et_password.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_empty_password), this);
    		return false;
    	}
    	if (!comFunction.isNumAndABC(et_password.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_lenght_password), this);
    		return false;
    	}
    	if (comFunction.isNullorSpace(et_repassword.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_empty_repassword), this);
    		return false;
    	}
    	if (!et_password.getText().toString().trim().equals(et_repassword.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_not_password), this);
    		return false;
    	}
    	if (comFunction.isNullorSpace(et_nickname.getText().toString().trim()))
    	{
    		comFunction.toastMsg(getString(R.string.err_empty_nickname), this);
    		return false;
    	}
    	return true;
    }
	
	private class DataTask extends AsyncTask<String, Void, String>
	{
		
		String errorString;
		/**
		 * Each task creates its own dialog. Being cancelable lets the user dismiss it, but the
		 * request keeps running.
		 */
		final ProgressDialog pd = new ProgressDialog(regFiveActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		
		@Override
		protected void onPreExecute() 
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The JSON is built here on the UI thread, where reading the EditTexts is allowed. Any
			// exception is ignored, leaving the object with whatever keys were put before it.
			js_input = new JSONObject();
			try {
				// Sex is stored as an int (0 or 1, from regOneActivity) and sent as a string.
				// Weight and height default to "0", and birth date to "", when nothing was saved.
				js_input.put("Sex", isPreferences.getSp().getInt("r_sex", 0)+"");
				js_input.put("email", et_email.getText().toString().trim());
				js_input.put("password", et_password.getText().toString().trim());
				js_input.put("role", "2");
				js_input.put("nickName", et_nickname.getText().toString().trim());
				js_input.put("weight", isPreferences.getSp().getString("r_kg", "0"));
				js_input.put("birthDate", isPreferences.getSp().getString("r_birthday", ""));
				js_input.put("height", isPreferences.getSp().getString("r_m", "0"));
				// openId and platform are sent only when reg_openid holds a non-empty value.
				if (!isPreferences.getSp().getString("reg_openid", "").equals(""))
				{
					js_input.put("openId", isPreferences.getSp().getString("reg_openid", ""));
			        js_input.put("platform", isPreferences.getSp().getString("reg_platform", ""));
				}
			} catch (Exception e) {}
		}
		@Override
		protected String doInBackground(String... params)
		{
			// requery[0] equal to "0" marks a failed request, with its message (if any) in
			// requery[1]. Otherwise requery[2] holds the response body. A body whose success field
			// is "0" is a rejection, and its Comment becomes the error text.
			String[] requery = comFunction.getDataFromServer_P(regFiveActivity.this, "registration", js_input);
			if (requery[0].equals("0")) 
			{
				if (requery[1] != null) errorString = requery[1];
			} else 
			{
				try {
					jobj = new JSONObject(requery[2]);
					if (jobj.getString("success").toString().equals("0"))
					{
						errorString = jobj.getString("Comment").toString();
					} 
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			// Cleared first, so the user can submit again whether this attempt succeeded or
			// failed.
			iDataTask = null;
			try{
				if (pd.isShowing()) {pd.dismiss();}
				if (errorString == null) 
				{
					// The returned ids, the nickname and the typed password become the logged-in
					// user. reportActivity later reads m_id, m_loginid and m_password for its
					// request.
					isPreferences.updateSp("m_id", jobj.getString("userId").toString());
					isPreferences.updateSp("m_name", jobj.getString("nickName").toString());
					isPreferences.updateSp("m_loginid", jobj.getString("userLoginId").toString());
					isPreferences.updateSp("m_password", et_password.getText().toString().trim());
					// The open id and platform move from the reg_ keys to the permanent keys. The
					// reg_ keys are then emptied so a later registration does not reuse them.
					if (!isPreferences.getSp().getString("reg_openid", "").equals(""))
					{
						isPreferences.updateSp("openId", isPreferences.getSp().getString("reg_openid", ""));
						isPreferences.updateSp("platform", isPreferences.getSp().getString("reg_platform", ""));
					}
					isPreferences.updateSp("reg_openid", "");
					isPreferences.updateSp("reg_platform", "");
					regFiveActivity.this.finish();
					startActivity(new Intent(regFiveActivity.this, mainActivity.class));
				} else
				{
					comFunction.toastMsg(errorString, regFiveActivity.this);
					errorString=null;
				}
			} catch (Exception e) {
				comFunction.toastMsg(e.getMessage(), regFiveActivity.this);
			}
		}
		
	}
	
}
