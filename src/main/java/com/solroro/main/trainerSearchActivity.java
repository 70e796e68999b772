/*
 * Searches public trainers by name and shows them in a pull-to-refresh list of ten per page,
 * loading each page with a DataTask. Pull-down and a new search start again from page 1, and
 * pull-up asks for the next page. getData lets only one DataTask run at a time. Its onPostExecute
 * appends the page, ends the pull and turns pull-up off on the last page. The task also keeps the
 * coordinates, ids and states of the last loaded page's trainers, which the location button passes
 * to trainerMapActivity, and tapping a row opens trainerDesActivity for that trainer.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshListView;
import com.solroro.wgt.AsyncImageLoader;
import com.solroro.wgt.TrainerListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class trainerSearchActivity extends Activity implements View.OnClickListener{
	
	private Button btn_back,btn_tr_location,btn_tr_search;
	
	private PullToRefreshListView lv_trainerlist;
	
	/**
	 * This is the running load, or null. getData starts a new one only while it is null, and
	 * onPostExecute or a new search sets it back to null.
	 */
	private DataTask  iDataTask;
	
	private List<HashMap<String, Object>> trainerlist;
	
	private TrainerListAdapter iTrainerListAdapter;
	
	/**
	 * listpage is the page being asked for, starting at 1. listpagecount is the page count the
	 * server gave in the last successful parse.
	 */
	private int listpage=1,listpagecount=0;
	
	/**
	 * Each is set to 1 by the pull that started a load and cleared when the load ends. isLoadMore
	 * tells onPostExecute to take back listpage on failure.
	 */
	private int isRefresh=0, isLoadMore=0;
	
	private AsyncImageLoader mAsyncImageLoader;
	
	private sPreferences isPreferences;
	
	private String mapSavePath,mServerUrl;
	
	/**
	 * Holds the "lat,lng" coordinates of the last loaded page's trainers joined by "-". tids and
	 * tstates hold the id and status of each, in the same order.
	 */
	private String trainerLoc="";
	
	private String[] tids;
	
	private String[] tstates;
	
	private EditText et_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainer_search);
		
		isPreferences=new sPreferences(trainerSearchActivity.this);
		
		mapSavePath=getString(R.string.app_img_path);
		mServerUrl=isPreferences.getSp().getString("defaultServerWebUrl", "");
		
		mAsyncImageLoader=new AsyncImageLoader((SBApplication)this.getApplication());
		
		btn_tr_location=(Button) findViewById(R.id.btn_tr_location);
		btn_tr_search=(Button) findViewById(R.id.btn_tr_search);
		btn_tr_location.setOnClickListener(this);
		btn_tr_search.setOnClickListener(this);
		
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		trainerlist=new ArrayList<HashMap<String,Object>>();
		
		lv_trainerlist=(PullToRefreshListView) findViewById(R.id.lv_trainerlist);
		lv_trainerlist.setMode(PullToRefreshBase.Mode.BOTH);
		lv_trainerlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
				isRefresh=1;
				// The rows are removed first, so the list is empty while page 1 loads.
				trainerlist.clear();
				trainerlist.clear();
				iTrainerListAdapter.notifyDataSetChanged();
				
				listpage=1;
				// With no request started (offline, or one already running) nothing else ends the pull.
				if(!getData()){
					isRefresh=0;
					refreshView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isLoadMore=1;
				listpage++;
				// With no request started the page is taken back, so the next pull-up asks for it again.
				if(!getData()){
					isLoadMore=0;
					listpage--;
					refreshView.onRefreshComplete();
				}
			}
		});
		lv_trainerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // position counts one ahead of trainerlist, so position 1 is row 0.
              startActivity(new Intent(trainerSearchActivity.this, trainerDesActivity.class)
              .putExtra("t_id", trainerlist.get(position-1).get("t_id").toString())
              .putExtra("t_state", trainerlist.get(position-1).get("t_state").toString()));
          }
      });
		
		// Each row binds these four map keys to the four views, in the same order. t_headPhoto
		// holds either a drawable id or a path or URL string.
		iTrainerListAdapter=new TrainerListAdapter((SBApplication)this.getApplication(),this, trainerlist, R.layout.trainerlist_item2, new String[] { "t_headPhoto", "t_name","t_status","t_loaction" },
				new int[] { R.id.iv_avatar, R.id.tv_name,R.id.tv_status,R.id.tv_loaction },mapSavePath);
		lv_trainerlist.setAdapter(iTrainerListAdapter);
		
		et_search=(EditText) findViewById(R.id.et_search);
		et_search.setSingleLine(true);
		et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;  
	            // The keyboard's search key and a plain Enter key both start a search.
	            if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||  
	                ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {  
	            	trainerlist.clear();
	            	iTrainerListAdapter.notifyDataSetChanged();
					listpage=1;
					// A load still running is for the old text (or a next page of it): it is
					// dropped, its pull ended, and this search asked for instead.
					if(iDataTask!=null){
						// A cancelled AsyncTask does not run onPostExecute, so its rows never
						// reach the list and it never clears iDataTask itself.
						iDataTask.cancel(false);
						iDataTask=null;
						isLoadMore=0;
						lv_trainerlist.onRefreshComplete();
					}
					getData();
					handled = true;
	            }  
	            return handled;  
		    }

		});
	}
	
	/** Returns true when a request was started. */
	public boolean getData(){
		// Offline, a message is shown and false is returned. Online with a load already running,
		// false is returned with no message.
		if(!comFunction.isWiFi_3G(trainerSearchActivity.this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), trainerSearchActivity.this);
		}
		else{
			if(iDataTask==null){
				iDataTask = new DataTask();
				iDataTask.execute();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.btn_back:
				finish();
				break;
				
			case R.id.btn_tr_location:
				// An empty list means there is nothing to map. Otherwise the map gets trainerLoc,
				// tids and tstates as the last DataTask left them.
				if(trainerlist.size()==0){
					comFunction.toastMsg(getString(R.string.err_nodata_for_map), trainerSearchActivity.this);
				}
				else{
					startActivity(new Intent(trainerSearchActivity.this, trainerMapActivity.class)
		            .putExtra("tids", tids)
		            .putExtra("tstates",tstates)
		            .putExtra("trainerLoc", trainerLoc));
				}
				
				break;
			
			case R.id.btn_tr_search:
				// onEditorAction reaches the listener set in onCreate, so the button runs the same
				// search as the keyboard key.
				et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
				break;
			
			default:
				break;
		}
	}
	
	private class DataTask extends AsyncTask<String, Void, String> {

		/**
		 * Results are kept in these fields and read back in onPostExecute. A non-null errorString
		 * there means the load failed.
		 */
		JSONObject jobj=null,js_input=null;
        HashMap<String, Object> map;
        /** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        String errorString,act;
        JSONArray jArray=null;
        
		@Override
		protected void onPreExecute() {
			errorString=null;
			// pagesize is always 10. The language code is 1 when defaultLanguage is "zh", which is
			// also the value when it is unset, and 2 otherwise. This first string is always
			// replaced by one of the two below.
			act="trainers?type=public&languages=1&pagenumber=1&pagesize=10";
			if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
				act="trainers?type=public&orderType=1&languages=1&pagenumber="+listpage+"&pagesize=10";
			}
			else{
				act="trainers?type=public&orderType=1&languages=2&pagenumber="+listpage+"&pagesize=10";
			}
			// The text is encoded, so an "&", "#" or "+" in it stays part of the name.
			try {
				// For example, page 3 in "zh" with the text "a b" gives a query ending
				// "pagenumber=3&pagesize=10&name=a+b&traineeId=" followed by the stored m_id.
				act+="&name="+URLEncoder.encode(et_search.getText().toString().trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {}
			act+="&traineeId="+isPreferences.getSp().getString("m_id", "");
			
			js_input = new JSONObject();
			Log.i("", "tag sssss121="+act);
		}

		@Override
		protected String doInBackground(String... params) {
			// A first entry of "0" in the result means failure, with any message in the second
			// entry. Otherwise the third entry is the JSON body, holding "pagecount" and a
			// "trainers" array.
			String[] requery=comFunction.getDataFromServer_G(trainerSearchActivity.this,act, js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""), "2");
			Log.i("", "tag sssss121="+requery[2]);
			if(requery[0].equals("0")){
				if(requery[1]!=null){
					errorString=requery[1];
				}
			}
			else{
				try {
					jobj=new JSONObject(requery[2]);
					listpagecount=jobj.getInt("pagecount");
					
					jArray=jobj.getJSONArray("trainers");
					int len=jArray.length();
					Log.i("", "tag sssss121="+len);
					// The arrays are sized to this page's count. Only the first r slots are
					// filled, one per trainer with a coordinate, in the same order the coordinates
					// are added to trainerLoc, which likewise holds this page's only.
					trainerLoc="";
					tids=new String[len];
					tstates=new String[len];
					int r=0;
					for(int i=0;i<len;i++){
						map = new HashMap<String, Object>();

						map.put("t_id", jArray.getJSONObject(i).getString("trainerId").toString());
						map.put("t_name", jArray.getJSONObject(i).getString("Name").toString());
						map.put("t_sex", jArray.getJSONObject(i).getString("Sex").toString());
						map.put("t_countryName", jArray.getJSONObject(i).getString("countryName").toString());
						map.put("t_provinceName", jArray.getJSONObject(i).getString("provinceName").toString());
						map.put("t_cityName", jArray.getJSONObject(i).getString("cityName").toString());
						map.put("t_areaName", jArray.getJSONObject(i).getString("areaName").toString());
						map.put("t_state", jArray.getJSONObject(i).getString("status").toString());
						// Status "0" and status "2" each get an apply label, and any other status
						// shows no label.
						map.put("t_status", "");
						if(jArray.getJSONObject(i).getString("status").toString().equals("0")){
							map.put("t_status", getString(R.string.tv_applyimg));
						}
						if(jArray.getJSONObject(i).getString("status").toString().equals("2")){
							map.put("t_status", getString(R.string.tv_apply));
						}
						map.put("t_loaction", "");
						// A distance of "99999.9" is shown blank, the same as no distance.
						if(!jArray.getJSONObject(i).getString("distance").toString().equals("99999.9")){
							map.put("t_loaction", jArray.getJSONObject(i).getString("distance").toString());
						}
						// A missing or "null" photo uses the bundled avatar id. Otherwise a copy
						// saved under mapSavePath by image name is preferred to the server URL
						// built from mServerUrl.
						if (jArray.getJSONObject(i).getString("headPhoto").toString().replace("null", "").trim().equals("")) {
							map.put("t_headPhoto",R.drawable.detail_avatar);
			            } 
			            else {
			            	if(comFunction.isFileExist(mapSavePath+comFunction.getImgName(jArray.getJSONObject(i).getString("headPhoto").toString()))){
			            		map.put("t_headPhoto", mapSavePath+comFunction.getImgName(jArray.getJSONObject(i).getString("headPhoto").toString()));
			            	}
			            	else{
			            		map.put("t_headPhoto", mServerUrl+jArray.getJSONObject(i).getString("headPhoto").toString());
			            	}
			            }
						
						// Rows are collected here off the UI thread. They reach the list, and the
						// adapter is notified, only in onPostExecute.
						rows.add(map);
						
						if(!jArray.getJSONObject(i).getString("coordinate").toString().equals("")){
							if(!trainerLoc.equals("")){
								// The "-" goes only between entries. For example, "31.2,121.4"
								// followed by "31.3,121.5" gives "31.2,121.4-31.3,121.5", which
								// trainerMapActivity splits back on a "-" that follows a digit.
								trainerLoc=trainerLoc+"-";
							}
							trainerLoc=trainerLoc+jArray.getJSONObject(i).getString("coordinate").toString();
							tids[r]=jArray.getJSONObject(i).getString("trainerId").toString();
							tstates[r]=jArray.getJSONObject(i).getString("status").toString();
							r++;
						}
					}
					return null;
				} catch (Exception e) {
					// A parse failure keeps the rows built before it, and onPostExecute still adds
					// them while showing this message.
					errorString=e.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// This is cleared first, so the next pull or search can start a load even if the rest
			// of this method fails.
			iDataTask=null;
			// Rows are added on success and on failure alike. After a failure only the rows parsed
			// before the error are here.
			trainerlist.addAll(rows);
			try {
				if(errorString==null){
					Log.i("", "tag sssss121=gg");
					iTrainerListAdapter.notifyDataSetChanged();
					lv_trainerlist.setMode(PullToRefreshBase.Mode.BOTH);
					// Pull-up stays on only while pages remain. With a pagecount of 3, page 3
					// turns it off, and so does a count of 0 or 1.
					if(listpagecount==listpage){
						lv_trainerlist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if(listpagecount==0){
						lv_trainerlist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if(listpagecount==1){
						lv_trainerlist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}
				else{
					comFunction.toastMsg(errorString, trainerSearchActivity.this);
					errorString=null;
					// A page that failed to load is asked for again by the next pull-up.
					if(isLoadMore==1) listpage--;
				}

				// Both flags are cleared and the pull animation is ended whatever the outcome, so
				// the list is never left stuck in a pull.
				if(isRefresh==1){
					isRefresh=0;
				}
				if(isLoadMore==1){
					isLoadMore=0;
				}
				lv_trainerlist.onRefreshComplete();
			} catch (Exception e) {
			}
			
		}
	}

}
