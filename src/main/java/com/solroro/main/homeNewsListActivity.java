/*
 * Lists the server's type-2 messages by title and a plain-text preview, and opens homeNewsActivity
 * with ntype 2 for a tapped row. NewsTask fetches on a worker thread and gathers rows privately;
 * onPostExecute then merges them into newslist, the adapter's backing list, and notifies the
 * adapter. Each row keeps the raw "content" for the detail screen and a stripped "min_content" for
 * the list. iNewsTask guards against overlapping fetches.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class homeNewsListActivity extends Activity implements View.OnClickListener{

	private Button btn_back;
	private ListView lv_news;
	
	/**
	 * The same list object is handed to iSimpleAdapter, so list positions and adapter positions
	 * stay equal; it is only changed in onPostExecute.
	 */
	private List<HashMap<String, Object>> newslist;
	private SimpleAdapter iSimpleAdapter;
	private NewsTask iNewsTask;
    private sPreferences isPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_newslist);
		
		isPreferences = new sPreferences(this);
		
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        
//        在信息列表界面点击某一条信息，进入到信息详情界面
//        读取信息标题和信息简介，填充到列表中

        newslist = new ArrayList<HashMap<String, Object>>();
        lv_news = (ListView)findViewById(R.id.lv_list);
        // Passes the raw, still-escaped content; homeNewsActivity unescapes it for type 2.
        lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				startActivity(new Intent(homeNewsListActivity.this,
   					 homeNewsActivity.class).putExtra("ntype", 2)
   					 	.putExtra("ntitle", newslist.get(position).get("title").toString())
   					 	.putExtra("ncontent", newslist.get(position).get("content").toString()));
			}
        });
        
        // Only "title" and "min_content" are bound to the row views; "content" rides along for the
        // click handler.
        iSimpleAdapter = new SimpleAdapter(this, newslist, R.layout.news_list_item,
        		new String[] {"title", "min_content"},
        		new int[] {R.id.tv_title,R.id.tv_content});

        lv_news.setAdapter(iSimpleAdapter);
        getNews();
	}
	
	/**
	 * Called once from onCreate; a call while iNewsTask is set starts nothing, and no network
	 * shows a toast instead.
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
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			this.finish();
			break;
		}
	}


	private class NewsTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(homeNewsListActivity.this);
		String errorString;		
		String act;
		HashMap<String, Object> map;		
		/** The news rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
				
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			errorString = null; 
			// Unlike the detail screen, the type is fixed at 2; languages is 1 for "zh", 2
			// otherwise.
			act = "message/?types=2&languages=";
			
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh"))
				act += "1";
			else
				act += "2";
			
			js_input = new JSONObject();		
	    }
			
		@Override
		protected String doInBackground(String... params) {			
			String[] requery = comFunction.getDataFromServer_G(homeNewsListActivity.this, 
	    			act,js_input,
	    			isPreferences.getSp().getString("m_loginid", ""),
	    			isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("","tag sssss56="+requery[2]);
			// A "0" in slot 0 means failure with the message in slot 1; otherwise slot 2 holds the
			// JSON body.
			if(requery[0].equals("0")){
				if (requery[1] != null)
					errorString = requery[1];
			}else{
				try {
					jobj=new JSONObject(requery[2]);
					jArray = jobj.getJSONArray("messages");
					int len = jArray.length();
					
					for (int i=0;i<len;i++){
						map = new HashMap<String,Object>();
						map.put("title", jArray.getJSONObject(i).getString("title").toString());
						map.put("content", jArray.getJSONObject(i).getString("content").toString());
						// Example: "&lt;b&gt;Hi&lt;/b&gt;\r\n" becomes "<b>Hi</b>", and
						// Html.fromHtml(...).toString() leaves the preview text "Hi".
						map.put("min_content", Html.fromHtml(jArray.getJSONObject(i).getString("content").toString()
								.replace("&lt;", "<")
								.replace("&gt;", ">")
								.replace("&amp;", "&")
								.replace("\r\n", ""))
							.toString());
						// Rows added before a failing entry stay in rows, since the exception only
						// ends the loop.
						rows.add(map);
					}
				} catch (Exception ex) {
					errorString = ex.getMessage();
	            } 		
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
	    	iNewsTask = null;
	    	// Runs on the UI thread, so newslist changes where the adapter reads it.
	    	newslist.addAll(rows);
	    	try {
	            if (pd.isShowing()) {
	                pd.dismiss();
	            }
	    	    if(errorString == null){	    	   	        		
	    	    	// The ListView redraws only on success; an error shows a toast and is then
	    	    	// cleared.
	    	    	iSimpleAdapter.notifyDataSetChanged();
	    	    }else {
	    	    	comFunction.toastMsg(errorString,homeNewsListActivity.this);
	    	    	errorString = null;
	    	    }
	    	}catch(Exception ex){
	    	}	
		}
	}
}
