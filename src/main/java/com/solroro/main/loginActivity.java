/*
 * Signs the user in either with email and password or through QQ, WeChat or Weibo, then opens
 * mainActivity or, for an unknown third-party account, regOneActivity. The password path runs
 * infoCheck and then DataTask, which posts the form to the server's "login" call and writes the
 * returned profile into preferences. Each third-party button clears openid, sets Platform and
 * starts that SDK's sign-in; its callback supplies openid and starts ThirdLoginTask, which posts
 * openid and Platform instead. WeChat has no callback here: onResume starts ThirdLoginTask from
 * the "wx_uid" preference while Platform is 2.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class loginActivity extends Activity implements View.OnClickListener{
	
    /**
     * Preference wrapper used both to refill the form and to store every value a successful login
     * returns.
     */
    private sPreferences 		isPreferences;
    private Oauth2AccessToken 	mAccessToken;
    private AuthInfo 			mAuthInfo;
    private SsoHandler 			mSsoHandler;
    private IWXAPI 				mWeixinAPI;
    private Tencent 			mTencent;
    private EditText 			et_email,et_password;
    private TextView 			tv_login,tv_weixin,tv_weibo,tv_qq,tv_forgotpwd;
    private DataTask 			iDataTask;
    /**
     * Shared by the click handlers, the SDK listeners, onResume and ThirdLoginTask; Platform is 0
     * for password login, 1 QQ, 2 WeChat and 3 Weibo, and is sent to the server as a string.
     */
    private String              openid="";
    private int                 Platform=0;
    /**
     * Sent as the state of the WeChat request and also saved under "wx_state".
     */
    private String              WEIXIN_STATE="";
    private Button 				btn_back;
    
    /*三方开发key*/
    private static final String QQ_APP_ID="YOUR_QQ_APP_ID";               
    public static final String WEIXIN_APP_ID="YOUR_WEIXIN_APP_ID";
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * Comma-separated Weibo permission list handed to AuthInfo together with the key and redirect
	 * URL.
	 */
	private static final String SCOPE = 
			"email," +
			"direct_messages_read," +
			"direct_messages_write," +
			"friendships_groups_read," +
			"friendships_groups_write," +
			"statuses_to_me_read," +
			"follow_app_official_microblog," + "invitation_write";
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		isPreferences=new sPreferences(this);
		
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
	  	et_email             	= (EditText)findViewById(R.id.et_email);
	  	et_password    	        = (EditText)findViewById(R.id.et_password);
	    tv_login               	= (TextView)findViewById(R.id.tv_login); 
	    tv_login.setOnClickListener(this);  
	    
	    tv_forgotpwd            = (TextView)findViewById(R.id.tv_forgotpwd); 
	    tv_forgotpwd.setOnClickListener(this);
	    
	    
	    tv_qq                   = (TextView)findViewById(R.id.tv_qq); 
	    tv_qq.setOnClickListener(this);
	    
	    tv_weixin               = (TextView)findViewById(R.id.tv_weixin); 
	    tv_weixin.setOnClickListener(this);
	    
	    tv_weibo                = (TextView)findViewById(R.id.tv_weibo); 
	    tv_weibo.setOnClickListener(this);
	       
	    // The QQ and Weibo clients are built once here; a new SsoHandler is created on each Weibo
	    // click.
	    mTencent=Tencent.createInstance(QQ_APP_ID,this.getApplicationContext());
	    mAuthInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE);
	    
	  //回填密码
		if(!isPreferences.getSp().getString("m_password","").equals("")){
			et_email.setText(isPreferences.getSp().getString("m_loginid", ""));
			et_password.setText(isPreferences.getSp().getString("m_password", ""));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_back:
			isPreferences.updateSp("from_act", "reg_login");
			finish();
			break;
			
		case R.id.tv_login:
			// Clears the third-party state so values from an earlier QQ, WeChat or Weibo attempt
			// do not follow this password login.
			openid = "";
			Platform=0;
			isPreferences.updateSp("reg_openid", "");
			isPreferences.updateSp("reg_platform", "");
			if(infoCheck()){
				if(comFunction.isWiFi_3G(this)){
					// iDataTask is non-null while a request runs, so repeated taps start only one
					// task; onPostExecute sets it back to null.
					if(iDataTask==null){
					  	iDataTask= new DataTask();
					  	iDataTask.execute();
				    }
		    	}else{
		    		comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		    	}
			}
			break;
			
		case R.id.tv_weixin:
			isPreferences.updateSp("reg_openid", "");
			isPreferences.updateSp("reg_platform", "");
			openid = "";
			// Must be set before login_weixin, since onResume starts the WeChat login only while
			// Platform is 2.
			Platform=2;
			login_weixin();
		  break;
		
		case R.id.tv_qq:
			openid = "";
			Platform=1;
			isPreferences.updateSp("reg_openid", "");
			isPreferences.updateSp("reg_platform", "");
			mTencent.login(this, "all", new BaseIUiListerner());
		  break;
		
		case R.id.tv_weibo:
			openid = "";
			Platform=3;
			isPreferences.updateSp("reg_openid", "");
			isPreferences.updateSp("reg_platform", "");
			// Kept in a field because onActivityResult must pass the SSO result back to this same
			// handler.
			mSsoHandler = new SsoHandler(this, mAuthInfo);
			mSsoHandler.authorize(new AuthListener());
		break;
		
		case R.id.tv_forgotpwd:
			startActivity(new Intent(this,forgotpwdActivity.class));	
		   break;
		
		default:
			break;
		}
	}

    /**
     * Creates the WeChat API lazily; if the app is missing it shows a message and resets Platform
     * to 0 so onResume does not start a login, otherwise it registers, saves the state and sends
     * an auth request with scope snsapi_userinfo.
     */
    private void login_weixin() {
		if(mWeixinAPI==null){
			mWeixinAPI = WXAPIFactory.createWXAPI(this,WEIXIN_APP_ID, true);
		}
		if(!mWeixinAPI.isWXAppInstalled()){
			comFunction.toastMsg(getString(R.string.err_weixin_installed), this);
			Platform=0;
		} else{
			mWeixinAPI.registerApp(WEIXIN_APP_ID);
			Log.i("","tag ssssjimkakakaka3");
			WEIXIN_STATE="solroro_login_state";
			isPreferences.updateSp("wx_state",WEIXIN_STATE);
				
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
		    req.state = WEIXIN_STATE;
			mWeixinAPI.sendReq(req);
            Log.i("","tag ssssjimkakakaka1");
 		}
    }
	
    /**
     * QQ callback: on success the "openid" field starts ThirdLoginTask; any exception while
     * reading it is swallowed, so nothing further happens, and a cancel is ignored too.
     */
    private class BaseIUiListerner implements IUiListener {
		@Override
		public void onCancel() {
			
		}
		@Override
		public void onError(UiError error) {
			comFunction.toastMsg(error.errorDetail, loginActivity.this);
		}

		@Override
		public void onComplete(JSONObject response) {
			try{
				openid=response.getString("openid").toString();
				new ThirdLoginTask().execute();
			}catch(Exception e){}
		}
    }
    
    /**
     * Weibo callback: a valid parsed token supplies its uid as openid; otherwise the bundle's
     * "code" value is shown as a message.
     */
    private class AuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			// Do nothing
		}

		@Override
		public void onComplete(Bundle values) {
			
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			if (mAccessToken.isSessionValid()) {
				openid = mAccessToken.getUid();
				new ThirdLoginTask().execute();
			} else {
				comFunction.toastMsg(values.get("code").toString(), loginActivity.this);
		
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			comFunction.toastMsg(e.getMessage(), loginActivity.this);
		}
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mSsoHandler is null until Weibo has been tapped, so other results are not passed to it.
        if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
    }
	
	/**
	 * Checks in order and stops at the first failure with its own message; for example "abc" is
	 * non-empty but not an email, so only err_type_email appears and the password is not checked.
	 */
	public boolean infoCheck(){
		boolean isValid=false;
		if(comFunction.isNullorSpace(et_email.getText().toString().trim())){
			comFunction.toastMsg(getString(R.string.err_empty_email), this);
		}else if(!comFunction.isEmail(et_email.getText().toString().trim())){
        	comFunction.toastMsg(getString(R.string.err_type_email), this);
        }else if(comFunction.isNullorSpace(et_password.getText().toString().trim())){                                                  
        	comFunction.toastMsg(getString(R.string.err_empty_password), this);
        }else{
        	isValid=true;
        }
		return isValid;
	}
	
	/**
	 * Runs the password login; onPreExecute reads the form on the UI thread, and the network call
	 * runs off it.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd=new ProgressDialog(loginActivity.this);
		String errorString;
		JSONObject jobj=null;
		JSONObject js_input= null;	
		
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			
			js_input = new JSONObject();
			try {
				js_input.put("email", et_email.getText().toString().trim());
				js_input.put("password", et_password.getText().toString().trim());
				js_input.put("role", "2");
			} catch (Exception e) {	}
		}

		@Override
		protected String doInBackground(String... param) {
			// The returned array holds a status in [0]: "0" means failure with the message in [1],
			// any other value means the JSON body is in [2].
			String [] requery = comFunction.getDataFromServer_P(loginActivity.this, "login", js_input);
		    if(requery[0].equals("0")){
		    	if(requery[1]!=null){
		    		errorString =requery[1];
		    	}
		    }else{
		    	try {
		    		jobj = new JSONObject(requery[2]);
				} catch (Exception e) {
					errorString = e.getMessage();
				}
		    }
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared first so a new login can start even if the code below throws.
			iDataTask=null;
		    try{
			    if (pd.isShowing()){
			    	pd.dismiss();
			    }
			    if(errorString ==null){
				   	isPreferences.updateSp("m_l_headPhoto", jobj.getString("headPhoto").toString());
				   	isPreferences.updateSp("m_id", jobj.getString("userId").toString());
				   	isPreferences.updateSp("m_name",jobj.getString("nickName").toString());
				   	isPreferences.updateSp("m_loginid",et_email.getText().toString().trim());
				   	isPreferences.updateSp("m_password",et_password.getText().toString().trim());
				   	// An empty weight is skipped; otherwise the integer part is stored, e.g.
				   	// "65.5" splits to "65" and saves 65 under "init_sbweight".
				   	if(!jobj.getString("solroroWeight").toString().equals("")){
					   isPreferences.updateSp("init_sbweight", Integer.parseInt(jobj.getString("solroroWeight").toString().split("\\.")[0]));
				   	}
				   	// This screen is closed and mainActivity opened, so going back does not return
				   	// to the login form.
				   	finish();
				   	startActivity(new Intent(loginActivity.this,mainActivity.class));
			    }else{
			        comFunction.toastMsg(errorString, loginActivity.this);  
			    	errorString =null;
			    }
		    }catch(Exception e){}
		}
	}

	/**
	 * Runs the third-party login; the server's "success" field picks the outcome: "0" shows the
	 * "Comment" text as an error, "1" signs in an existing account, "2" sends the user to
	 * registration.
	 */
	private class ThirdLoginTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd=new ProgressDialog(loginActivity.this);
		String errorString;
		String success;
		JSONObject jobj=null;
		JSONObject js_input= null;	
		
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			
			js_input = new JSONObject();
			try {
				js_input.put("openId", openid);
				js_input.put("platform", Platform+"");
				js_input.put("role", "2");
			} catch (Exception e) {	}
		}

		@Override
		protected String doInBackground(String... param) {
			String [] requery = comFunction.getDataFromServer_P(loginActivity.this, "login", js_input);
		    if(requery[0].equals("0")){
		    	if(requery[1]!=null){
		    		errorString =requery[1];
		    	}
		    }else{
		    	try {
		    		jobj = new JSONObject(requery[2]);
		    		success=jobj.getString("success").toString();
		    		if(success.equals("0")){
		    			errorString=jobj.getString("Comment").toString();
		    		}
				} catch (Exception e) {
					errorString = e.getMessage();
				}
		    }
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
		     try{
			    if (pd.isShowing()){
			    	pd.dismiss();
			    }
			    if(errorString ==null){
			    	if(success.equals("1")){
					   	isPreferences.updateSp("m_l_headPhoto", jobj.getString("headPhoto").toString());
					   	isPreferences.updateSp("m_id", jobj.getString("userId").toString());
					   	isPreferences.updateSp("m_name",jobj.getString("nickName").toString());
					   	isPreferences.updateSp("m_loginid", jobj.getString("userLoginId").toString());
					   	// Clears the saved password so onCreate does not refill the form with a
					   	// password login.
					   	isPreferences.updateSp("m_password","");
					   	
						if(!jobj.getString("solroroWeight").toString().equals("")){
					          isPreferences.updateSp("init_sbweight", Integer.parseInt(jobj.getString("solroroWeight").toString().split("\\.")[0]));
					   	}
						isPreferences.updateSp("openId", openid);
				    	isPreferences.updateSp("platform", Platform+"");
					    finish();
					    startActivity(new Intent(loginActivity.this,mainActivity.class));
					}
			    	
			    	// For an unregistered openid the pending id and platform are saved under the
			    	// "reg_" keys before opening regOneActivity.
			    	if(success.equals("2")){
			        	isPreferences.updateSp("reg_openid", openid);
			        	isPreferences.updateSp("reg_platform", Platform+"");
					    finish();
					    startActivity(new Intent(loginActivity.this,regOneActivity.class));
			    	}
			    }else{
			        comFunction.toastMsg(errorString, loginActivity.this);  
			    	errorString =null;
			    }
		    }catch(Exception e){
		    	comFunction.toastMsg(e.getMessage(), loginActivity.this); 
		    }
		    // Reset after every outcome, including errors, so a later onResume does not start the
		    // WeChat login again.
		    Platform=0;
		}
	}


	/**
	 * The back key closes the screen directly and reports the event as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
			finish();
			result=false;
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * The WeChat result is picked up here: while Platform is 2, every resume reads "wx_uid" and
	 * runs ThirdLoginTask, which sets Platform back to 0.
	 */
	@Override
	protected void onResume() {
		if(Platform==2){
			  openid = isPreferences.getSp().getString("wx_uid", "");
			  new ThirdLoginTask().execute();
		}
		super.onResume();
	}
}
