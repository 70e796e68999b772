/*
 * Shows one news article or a purchase page in a WebView, chosen by the "ntype" intent extra. With
 * 2, the title and HTML come straight from the extras (as sent by the list screen) and are
 * entity-unescaped before loading. With 4, getNews starts NewsTask, which builds the query on the
 * UI thread, fetches and parses the first message on a worker thread, and fills the title and page
 * back on the UI thread. With 6, the URL stored under the "buylinkurl" preference is loaded.
 * iNewsTask is shared state: it is non-null only while a fetch is in flight.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class homeNewsActivity extends Activity implements View.OnClickListener {
	
	private Button btn_back;
	private TextView tv_title;
    private WebView mWebView;
    /**
     * Non-null from getNews until onPostExecute, which clears it; while set, further getNews calls
     * start nothing.
     */
    private NewsTask iNewsTask;
    private sPreferences isPreferences;
    
    /**
     * Overwritten in onCreate from the extras; Bundle.getInt yields 0 for a missing key, and 0
     * matches none of the branches, so nothing is loaded and the layout's title stays.
     */
    private int ntype = 4;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_news);
		
		isPreferences = new sPreferences(this);
		
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.tv_title); 
		
		mWebView = (WebView) findViewById(R.id.web_context);

		WebSettings ws = mWebView.getSettings();
        ws.setBlockNetworkImage(false);	    //解决网页图片不显示
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setBuiltInZoomControls(false);   //support zoom 
        ws.setSupportZoom(false); //设置支持缩放/
        //设置LayoutAlgorithm 仅出现在渲染的时候  
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
         // 设置webview支持缓存 
        ws.setDefaultTextEncodingName("utf-8");
        ws.setAppCacheEnabled(true);
        //设置cache的模式，当它决定是否从它的缓存中加载。  
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setAnimationCacheEnabled(true);
        // 设置滚动条风格不占空间  
         mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  

        // Both clients are installed before any load call below, so the first page already goes
        // through them.
        mWebView.setWebViewClient(new WebViewClientDemo()); 
        mWebView.setWebChromeClient(new WebViewChromeClientDemo());

		Intent i=getIntent();
		Bundle b=i.getExtras();
		ntype = b.getInt("ntype");
		// The list screen passes the raw "content" field, so it is unescaped here; "&amp;" is
		// replaced last so that "&amp;lt;" ends as the literal text "&lt;" instead of a tag.
		if (ntype==2){
			Log.i("","tag sssss5678=");
			Log.i("","tag sssss5678="+b.getString("ncontent"));

			tv_title.setText(b.getString("ntitle"));
			
			//data:text/html
			mWebView.loadDataWithBaseURL(null, b.getString("ncontent")
					.replace("&lt;", "<")
					.replace("&gt;", ">")
					.replace("&amp;", "&")
					.replace("\r\n", ""),"text/html","utf-8",null); 
		} else {
			// Only types 4 and 6 get a title here; type 2 set its own from the extras above.
			initTitle();
			
			if (ntype==4) {
				getNews();
			}
			
			if (ntype==6){
				// An empty or absent preference leaves the WebView blank.
				if (!isPreferences.getSp().getString("buylinkurl", "").equals(""))
					mWebView.loadUrl(isPreferences.getSp().getString("buylinkurl", ""));
			}
		}
	}
	
	
    /**
     * Shows a toast when comFunction.isWiFi_3G reports no link; otherwise starts a fetch unless
     * one is already running, so repeated calls never overlap.
     */
    public void getNews(){
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),this);
		} else {	
			if(iNewsTask==null){
				iNewsTask = new NewsTask();
				iNewsTask.execute();
			}
		}	
	}  
	
	/**
	 * Any other ntype leaves tv_title with the text from the layout.
	 */
	private void initTitle(){
		switch (ntype){
		case 4:
			tv_title.setText(getString(R.string.tv_home_direction));
			break;
		case 6:
			tv_title.setText(getString(R.string.tv_home_buy_product));
			break;
		}

	}
	
	/**
	 * Alternative WebView setup: on releases whose first three characters are "4.4" it only swaps
	 * in MyWebViewClient; on all others it shows the view, turns on DOM storage and plugins (API 8
	 * and up), single-column layout and high render priority, and reinstalls the demo clients.
	 */
	private void initWeb() {
		
		String release = Build.VERSION.RELEASE.substring(0, 3);
		
		
		// Example: RELEASE "4.4.2" gives "4.4" and takes the first branch; "5.0.1" gives "5.0" and
		// takes the second.
		if ("4.4".equals(release)) {
			
			mWebView.setWebViewClient(new MyWebViewClient());  
			
		} else {
	   
			mWebView.setVisibility(View.VISIBLE);
	        WebSettings ws = mWebView.getSettings();
	        ws.setJavaScriptEnabled(true);
	        
	        ws.setAllowFileAccess(true);
	        
	        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	        ws.setDefaultTextEncodingName("utf-8");
	        
	        ws.setTextSize(WebSettings.TextSize.NORMAL);    
	        ws.setAppCacheEnabled(false);  
	        
	        ws.setDomStorageEnabled(true); //支持DOM中的Storage对象

	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	             ws.setPluginState(WebSettings.PluginState.ON);
	        }

	        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);  
	        
	        mWebView.setWebViewClient(new WebViewClientDemo());  
	        mWebView.setWebChromeClient(new WebViewChromeClientDemo());
		}		
        
	}

    	/**
    	 * Adds nothing to WebViewClient's own page-finished handling.
    	 */
    	private class MyWebViewClient extends WebViewClient {

         	@Override
         	public void onPageFinished(WebView view,String url){
              	super.onPageFinished(view, url);   
         	}
    	} 	
   
    private class WebViewClientDemo extends WebViewClient {
    	
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			view.loadUrl(url);
    			return false;	
    	}
    }
    
    /**
     * Title and progress updates are ignored; JavaScript alert, prompt and confirm all fall
     * through to WebChromeClient's default handling.
     */
    private class WebViewChromeClientDemo extends WebChromeClient {
    	@Override  
        public void onReceivedTitle(WebView view, String title) {  
          }  
    	
    	@Override  
        public void onProgressChanged(WebView view, int newProgress){  
          }  
    	
    	@Override  
        //处理JavaScript Alert事件 
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    		return super.onJsAlert(view, url, message, result);
        }  
    	
    	/**
         * 处理JavaScript Prompt事件
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        	return super.onJsPrompt(view, url, message, defaultValue, result); 
        }
        
        /**
         * 处理JavaScript Confirm事件
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
	        return super.onJsConfirm(view, url, message, result);
        }

    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			this.finish();
			break;
		}
	}
    
	/**
	 * Runs one fetch; the result travels through the fields below, not the return value, which is
	 * always null.
	 */
	private class NewsTask extends AsyncTask<String, Void, String> {
		/**
		 * Built when the task is constructed in getNews, on the UI thread, so it belongs to this
		 * activity.
		 */
		final ProgressDialog pd = new ProgressDialog(homeNewsActivity.this);
		String errorString;		
		String act;
		HashMap<String, Object> map;		
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
		String ntitle;
		String ncontent;
						
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			errorString = null; 
			// Example: ntype 4 with defaultLanguage "zh" gives "message/?types=4&languages=1"; any
			// other stored language gives languages=2.
			act = "message/?types="+ntype+"&languages=";
			
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh"))
				act += "1";
			else
				act += "2";
			
			Log.i("","tag sssss56="+act);
			// The request sends an empty JSON object; all parameters are in the act query string.
			js_input = new JSONObject();		
	    }
			
		@Override
		protected String doInBackground(String... params) {			
			String[] requery = comFunction.getDataFromServer_G(homeNewsActivity.this, 
	    			act,js_input,
	    			isPreferences.getSp().getString("m_loginid", ""),
	    			isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("","tag sssss56="+requery[2]);
			// A "0" in slot 0 marks failure, with slot 1 as the message; otherwise slot 2 holds
			// the JSON body.
			if(requery[0].equals("0")){
				if (requery[1] != null)
					errorString = requery[1];
			}else{
				try {
					jobj=new JSONObject(requery[2]);
					jArray = jobj.getJSONArray("messages");
					// Only the first entry of "messages" is shown; an empty array makes
					// getJSONObject(0) throw, and that message becomes errorString.
					ntitle = jArray.getJSONObject(0).getString("title").toString();
					ncontent = jArray.getJSONObject(0).getString("content").toString()
							.replace("&lt;", "<")
							.replace("&gt;", ">")
							.replace("&amp;", "&")
							.replace("\r\n", "");
								
				} catch (Exception ex) {
					errorString = ex.getMessage();
	                } 		
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
	    	// Cleared first so that a later getNews can start a fresh task even if the code below
	    	// throws.
	    	iNewsTask = null;
	    	try {
	            if (pd.isShowing()) {
	                pd.dismiss();
	            }
	    	    if(errorString == null){	    	   	        		
	    	    	tv_title.setText(ntitle);
	  			// ncontent was already unescaped in doInBackground, so it is loaded as-is.
	  			mWebView.loadDataWithBaseURL("",ncontent,"text/html","utf-8",null); 
	    	    }else {
	    	    	comFunction.toastMsg(errorString,homeNewsActivity.this);
	    	    	errorString = null;
	    	    }
	    	}catch(Exception ex){
	    	}	
		}
	}
	
}
