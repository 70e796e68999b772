/*
 * Shows two paged trainer lists, one for the signed-in trainee and one public, each in a
 * pull-to-refresh list filled by its own AsyncTask from the server. onCreate wires both lists and
 * loads the first private page, and the two top icons swap which list is visible while trposition
 * records the current one. The public list can be narrowed by country, province, city and district
 * codes picked in popups backed by a local SQLite table, and by a sort order; each change clears
 * the list, resets its page to 1 and fetches again. Page numbers, the refresh and load-more flags
 * and the map coordinate data are activity fields shared by the pull listeners, the click handlers
 * and the tasks, and a non-null task field blocks a second request for the same list.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshListView;
import com.solroro.wgt.TrainerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick dispatches on view id for the two swap icons,
 * the three filter bars and the location and search buttons.
 */
public class trainerActivity extends Activity implements View.OnClickListener{
	
	private ImageView iv_topublic;
	private LinearLayout ll_public,ll_country,ll_city,ll_sort_type;
	private ImageView iv_tomys;
	/**
	 * Rows of the private list, keyed t_id, t_state, t_name, t_status, t_loaction, t_headPhoto and
	 * the location names. The adapter is bound to this same list object, which is cleared and
	 * appended in place and never reassigned.
	 */
	private List<HashMap<String, Object>> myslist;
	/**
	 * Rows of the public list, with the same keys and the same in-place use as myslist.
	 */
	private List<HashMap<String, Object>> puliclist;
	private PullToRefreshListView lv_myslist,lv_puliclist;
	private TrainerListAdapter myTrainerListAdapter,pcTrainerListAdapter;
	/**
	 * Backing lists for the popups: countries, provinces, cities, districts and the two sort
	 * choices. The city and district lists start with an "all" row whose city_code is empty.
	 */
	private List<HashMap<String, Object>> cylist,plist,clist,dlist,stypelist;
	/**
	 * Each popup is built on the first tap of its bar and reused after that.
	 */
	private PopupWindow pwcountry,pwcity,pwsorttype;
	private TextView tv_country,tv_city,tv_sort_type;
	/**
	 * 0 while the private list is visible, 1 while the public one is; onResume and the location
	 * button use it to choose which list's data to act on.
	 */
	private int trposition = 0;
	private String orderType = "1";//1、默认排序；2、就近排序；
	/**
	 * Reassigned by each lookup method, which opens it and closes it before returning; no handle
	 * stays open between calls.
	 */
	private SQLiteDatabase dbOpen;
	private sPreferences isPreferences;
	//国家代码
	private String c_code = "";
	//城省代码
	private String p_code = "";
	//城市代码
	private String ct_code = "";
	//区县代码
	private String d_code = "";
	/**
	 * Names of the last chosen province and city. When the "all" row one level down is picked, the
	 * city bar shows one of these names.
	 */
	private String tpn,tpc;
	/**
	 * Non-null while a private fetch runs. getMyData starts a task only when this is null, and
	 * onPostExecute sets it back to null.
	 */
	private MYDataTask iMYDataTask;
	private PcDataTask iPcDataTask;
	/**
	 * plistpage is the 1-based page last asked for; plistpagecount is the server's pagecount from
	 * the last successful parse.
	 */
	private int plistpage = 1,plistpagecount = 0;
	/**
	 * Same paging pair for the private list, written by MYDataTask.
	 */
	private int mylistpage = 1 ,mylistpagecount = 0;
	//1:刷新，0：未刷新
	private int isRefresh = 0,isLoadMore = 0;
	/**
	 * mapSavePath is the local image folder prefix checked first for avatars; mServerUrl prefixes
	 * headPhoto when no local file exists.
	 */
	private String mapSavePath,mServerUrl;
	private Button btn_tr_search,btn_tr_location;
	/**
	 * Arrays handed to the map screen, copied from the private or public pair when the location
	 * button is tapped.
	 */
	private String[] tids,tstates;
	/**
	 * Filled by MYDataTask with the ids and statuses of trainers that have coordinates, in the
	 * same order as the coordinates in mytrainerLoc. The arrays are sized for every row on the
	 * page, so slots after the last trainer with coordinates stay null.
	 */
	private String[] mystids,mytstates;
	private String[] alltids,alltstates;
	/**
	 * Coordinate strings joined with "-". Each task rebuilds its string from only the page it just
	 * parsed, so it covers that page and not every loaded row.
	 */
	private String trainerLoc = "",mytrainerLoc = "",alltrainerLoc = "";
	
	/**
	 * Applies the saved language setting before the layout is inflated, reads the avatar path
	 * prefixes, then builds both lists. Only the private list is fetched here; the public one is
	 * fetched the first time it is shown while empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.trainer);
		isPreferences = new sPreferences(trainerActivity.this);
		mapSavePath = getString(R.string.app_img_path);
		// Empty when the preference is unset, and then a remote avatar path is the headPhoto value
		// alone.
		mServerUrl = isPreferences.getSp().getString("defaultServerWebUrl2", "");
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		btn_tr_location = (Button)findViewById(R.id.btn_tr_location);
		btn_tr_search = (Button)findViewById(R.id.btn_tr_search);
		btn_tr_location.setOnClickListener(this);
		btn_tr_search.setOnClickListener(this);
		// The init calls create the adapters and list views that the task's onPostExecute
		// notifies, so they run before getMyData.
		initMyMain();
		initPcMain();
		getMyData();
	}
	
	/**
	 * Builds the private list: pull both ways, the header label set to the current time, and item
	 * taps opening the detail screen with that row's t_id and t_state.
	 */
	private void initMyMain(){
		iv_topublic =(ImageView)findViewById(R.id.iv_topublic);
		iv_topublic.setOnClickListener(this);
		myslist = new ArrayList<HashMap<String,Object>>();
		lv_myslist = (PullToRefreshListView)this.findViewById(R.id.lv_myslist);
		// BOTH allows pull-down refresh and pull-up for the next page; onPostExecute narrows this
		// to PULL_FROM_START once the last page is loaded.
		lv_myslist.setMode(PullToRefreshBase.Mode.BOTH);
		lv_myslist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The text from comFunction.getTodayTime becomes the header's last-updated label.
                String iLabel = comFunction.getTodayTime();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(iLabel);
                // isRefresh suppresses the modal progress dialog, since the pull header already
                // shows progress. The list is cleared here because onPostExecute appends to it.
                isRefresh = 1;
                myslist.clear();
                myTrainerListAdapter.notifyDataSetChanged();
                mylistpage = 1;
                // With no request started (offline, or one already running) nothing else ends the pull.
                if(!getMyData()){
                	isRefresh = 0;
                	refreshView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The page is advanced before the request and rows are appended. isLoadMore
            	// likewise suppresses the progress dialog. With no request started the page is
            	// taken back, so the next pull-up asks for it again.
            	isLoadMore = 1;
                mylistpage = mylistpage + 1;
                if(!getMyData()){
                	isLoadMore = 0;
                	mylistpage = mylistpage - 1;
                	refreshView.onRefreshComplete();
                }
            }
        });
		// Positions here are one more than the row index because the list has a header view at
		// position 0; the first trainer arrives as position 1 and reads myslist.get(0).
		lv_myslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				startActivity(new Intent(trainerActivity.this,trainerDesActivity.class)
					.putExtra("t_id", myslist.get(position-1).get("t_id").toString())
					.putExtra("t_state", myslist.get(position-1).get("t_state").toString()));
			}
        });
		//myslist
		myTrainerListAdapter = new TrainerListAdapter((SBApplication)getApplication(),trainerActivity.this,
				myslist,R.layout.trainerlist_item2,
        		new String[]{"t_headPhoto","t_name","t_status","t_loaction"},
        		new int[]{R.id.iv_avatar,R.id.tv_name,R.id.tv_status,R.id.tv_loaction},mapSavePath);
		// The adapter fills the avatar, name, status and distance views from t_headPhoto, t_name,
		// t_status and t_loaction, in that order; t_headPhoto holds either a drawable id or a path
		// string.
		lv_myslist.setAdapter(myTrainerListAdapter);
	}
	
	/**
	 * Wires the public list the same way as initMyMain, plus the three filter bars. getCountry
	 * fills cylist here, so the country popup already has rows the first time it opens.
	 */
	private void initPcMain(){
		ll_public = (LinearLayout)findViewById(R.id.ll_public);
		iv_tomys =(ImageView)findViewById(R.id.iv_tomys);
		iv_tomys.setOnClickListener(this);
		ll_country = (LinearLayout)findViewById(R.id.ll_country);
		ll_city = (LinearLayout)findViewById(R.id.ll_city);
		ll_sort_type = (LinearLayout)findViewById(R.id.ll_sort_type);
		ll_country.setOnClickListener(this);
		ll_city.setOnClickListener(this);
		ll_sort_type.setOnClickListener(this);
		tv_country = (TextView)findViewById(R.id.tv_country);
		tv_city = (TextView)findViewById(R.id.tv_city);
		tv_sort_type = (TextView)findViewById(R.id.tv_sort_type);
		cylist = new ArrayList<HashMap<String,Object>>();
		plist = new ArrayList<HashMap<String,Object>>();
		clist = new ArrayList<HashMap<String,Object>>();
		dlist = new ArrayList<HashMap<String,Object>>();
		stypelist = new ArrayList<HashMap<String,Object>>();
		getCountry();
		//记录列表
		puliclist = new ArrayList<HashMap<String,Object>>();
		lv_puliclist = (PullToRefreshListView)this.findViewById(R.id.lv_puliclist);
		lv_puliclist.setMode(PullToRefreshBase.Mode.BOTH);
		lv_puliclist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String iLabel = comFunction.getTodayTime();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(iLabel);
                // Same steps as the private pull-down: the flag hides the dialog, the list is
                // cleared because the task appends, and the pull is ended here if no task starts.
                isRefresh = 1;
                puliclist.clear();
                pcTrainerListAdapter.notifyDataSetChanged();
                plistpage = 1;
                if(!getPcData()){
                	isRefresh = 0;
                	refreshView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	isLoadMore = 1;
                // The page goes up before the request. For example, with page 2 shown plistpage
                // becomes 3, and it goes back to 2 if no task starts here or if the task reports
                // an error.
                plistpage = plistpage + 1;
                if(!getPcData()){
                	isLoadMore = 0;
                	plistpage = plistpage - 1;
                	refreshView.onRefreshComplete();
                }
            }
        });
		// Same one-position header offset as the private list.
		lv_puliclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				startActivity(new Intent(trainerActivity.this,trainerDesActivity.class)
					.putExtra("t_id", puliclist.get(position-1).get("t_id").toString())
					.putExtra("t_state", puliclist.get(position-1).get("t_state").toString()));
			}
        });
		//puliclist
		pcTrainerListAdapter = new TrainerListAdapter((SBApplication)getApplication(),trainerActivity.this,
				puliclist,R.layout.trainerlist_item2,
        		new String[]{"t_headPhoto","t_name","t_status","t_loaction"},
        		new int[]{R.id.iv_avatar,R.id.tv_name,R.id.tv_status,R.id.tv_loaction},mapSavePath);
		lv_puliclist.setAdapter(pcTrainerListAdapter);
	}
	//获取我的数据 (true when a request was started)
	public boolean getMyData(){
		//1.检测网络
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),trainerActivity.this);
			// A false return tells the pull listeners to end the pull and undo their page change.
			return false;
		}
		
		// The field stays set until the running task's onPostExecute, so a call made meanwhile
		// returns false instead of starting a second fetch that would also append to myslist.
		if (iMYDataTask == null){
			iMYDataTask = new MYDataTask();
			iMYDataTask.execute();
			return true;
		}
		return false;
	}
	//获取公网数据 (true when a request was started)
	public boolean getPcData(){
		//1.检测网络
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),trainerActivity.this);
			return false;
		}
		
		// Same single-task rule for the public list, guarded by iPcDataTask.
		if (iPcDataTask == null){
			iPcDataTask = new PcDataTask();
			iPcDataTask.execute();
			return true;
		}
		return false;
	}
	
	/**
	 * Reads every country for the current language into cylist. gl_type is lang_cn when the
	 * defaultLanguage preference is zh, which is also the value used when the preference is unset,
	 * and lang_en otherwise.
	 */
	public void getCountry(){
		
		// Each lookup opens its own handle here and closes it at the end, so the lookups can be
		// called in any order.
		dbOpen = comFunction.dbOpen(trainerActivity.this);
		String gl_type = "lang_en";
		if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
			gl_type = "lang_cn";
		}
		try{
			String sql = " select c_code,c_name,c_type  from sb_county  " +
		    		"where c_type = '"+gl_type+"'  ";
			Cursor c = dbOpen.rawQuery(sql, null);
			Log.i("", "tag sss=1234="+c.getCount());
			// As in the other lookups, the list is cleared only when the query returns rows, so an
			// empty result leaves the previous entries in place.
			if (c.moveToFirst()) {
				cylist.clear();
				do{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("c_code", c.getString(0).toString());
					map.put("c_name", c.getString(1).toString());
					map.put("c_type", c.getString(2).toString());
					cylist.add(map);
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){}
		dbOpen.close();
	}
	
	/**
	 * Loads the provinces of the country in c_code into plist, so c_code must be set before the
	 * call; the country popup sets it first. Unlike cities and districts, this list gets no "all"
	 * row.
	 */
	public void getProvinces(){
		
		dbOpen = comFunction.dbOpen(trainerActivity.this);
		String gl_type = "lang_en";
		if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
			gl_type = "lang_cn";
		}
		try{
			String sql = " select city_code,city_name  from sb_city  " +
		    		"where city_type = '"+gl_type+"'  and city_level ='provinces' and city_c_code ='"+c_code+"'";
			Cursor c = dbOpen.rawQuery(sql, null);
			if (c.moveToFirst()) {
				plist.clear();
				do{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("city_code", c.getString(0).toString());
					map.put("city_name", c.getString(1).toString());
					plist.add(map);
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){}
		dbOpen.close();
	}
	
	/**
	 * Loads the cities under p_code into clist after a leading "all" row with an empty city_code;
	 * the city click handler treats that empty code as the whole province.
	 */
	public void getCities(){
		
		dbOpen = comFunction.dbOpen(trainerActivity.this);
		String gl_type = "lang_en";
		if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
			gl_type = "lang_cn";
		}
		try{
			String sql = " select city_code,city_name  from sb_city  " +
		    		"where city_type = '"+gl_type+"'  and city_level ='cities' and city_parent_code ='"+p_code+"'";
			Cursor c = dbOpen.rawQuery(sql, null);
			if (c.moveToFirst()) {
				clist.clear();
				// The "all" row is added only when cities exist. A province with 3 cities gives a
				// clist of 4 entries, with the "all" row at index 0.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("city_code", "");
				map.put("city_name", getString(R.string.tv_exercise_type_all));
				clist.add(map);
				do{
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("city_code", c.getString(0).toString());
					map1.put("city_name", c.getString(1).toString());
					clist.add(map1);
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){}
		dbOpen.close();
	}
	
	/**
	 * Loads the districts under ct_code into dlist after the same kind of "all" row, whose empty
	 * code the district handler treats as the whole city.
	 */
	public void getDistricts(){
		
		dbOpen = comFunction.dbOpen(trainerActivity.this);
		String gl_type = "lang_en";
		if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
			gl_type = "lang_cn";
		}
		try{
			String sql = " select city_code,city_name  from sb_city  " +
		    		"where city_type = '"+gl_type+"'  and city_level ='districts' and city_parent_code ='"+ct_code+"'";
			Cursor c = dbOpen.rawQuery(sql, null);
			if (c.moveToFirst()) {
				dlist.clear();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("city_code", "");
				map.put("city_name", getString(R.string.tv_exercise_type_all));
				dlist.add(map);
				do{
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("city_code", c.getString(0).toString());
					map1.put("city_name", c.getString(1).toString());
					dlist.add(map1);
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){}
		dbOpen.close();
	}
	
	/**
	 * Dispatches on the id of the tapped view. The three filter bars share one toggle pattern:
	 * build the popup if needed, then open it or close it.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_topublic:
				// trainerLoc is cleared on every switch; the location button sets it again from
				// the visible list's data.
				trainerLoc = "";
				trposition = 1;
				//隐藏
				iv_topublic.setVisibility(View.GONE);
				//显示
				iv_tomys.setVisibility(View.VISIBLE);
				//控制
				lv_myslist.setVisibility(View.GONE);
				ll_public.setVisibility(View.VISIBLE);
				// The public list is fetched only when it is shown while still empty; later
				// switches keep the rows already loaded.
				if(puliclist.size() == 0){
					getPcData();
				}
				break;
			case R.id.ll_country:
				// Opening turns the label red with an up arrow, and the dismiss listener set in
				// initCountryPW puts back black text and a down arrow. A tap while the popup is
				// open closes it.
				if(pwcountry == null){
					initCountryPW();
				}
				
				if(!pwcountry.isShowing()){
					tv_country.setCompoundDrawablesWithIntrinsicBounds(null, 
							null,getResources().getDrawable(R.drawable.icon_up), null);
					tv_country.setTextColor(getResources().getColor(R.color.red));
					pwcountry.showAsDropDown(ll_country,0,5);
				}else{
					pwcountry.dismiss();
				}
				break;
			case R.id.ll_city:
				// Same lazy build and toggle as the country popup.
				if(pwcity == null){
					initCityPW();
				}
				
				if(!pwcity.isShowing()){
					tv_city.setCompoundDrawablesWithIntrinsicBounds(null, 
							null,getResources().getDrawable(R.drawable.icon_up), null);
					tv_city.setTextColor(getResources().getColor(R.color.red));
					pwcity.showAsDropDown(ll_city,0,5);
				}else{
					pwcity.dismiss();
				}
				break;
			case R.id.ll_sort_type:
				// Same lazy build and toggle as the country popup.
				if(pwsorttype == null){
					initSortTypePW();
				}
				
				if(!pwsorttype.isShowing()){
					tv_sort_type.setCompoundDrawablesWithIntrinsicBounds(null, 
							null,getResources().getDrawable(R.drawable.icon_up), null);
					tv_sort_type.setTextColor(getResources().getColor(R.color.red));
					pwsorttype.showAsDropDown(ll_sort_type,0,5);
				}else{
					pwsorttype.dismiss();
				}
				break;
			// Back to the private list. Nothing is fetched here because the private list is
			// fetched in onCreate.
			case R.id.iv_tomys:
				trainerLoc = "";
				trposition = 0;
				//显示
				iv_topublic.setVisibility(View.VISIBLE);
				//隐藏
				iv_tomys.setVisibility(View.GONE);
				//控制
				lv_myslist.setVisibility(View.VISIBLE);
				ll_public.setVisibility(View.GONE);
				break;
			case R.id.btn_tr_location:
				// Picks the coordinates and the matching id and status arrays of the list that is
				// showing. With the public list visible (trposition 1) it sends alltrainerLoc,
				// alltids and alltstates.
				trainerLoc = trposition == 0? mytrainerLoc:alltrainerLoc;
				tids = trposition == 0?mystids:alltids;
				tstates = trposition == 0?mytstates:alltstates;
				// The string is empty when the last parsed page had no trainer with coordinates,
				// or when nothing has been parsed yet; then only a toast is shown.
				if(trainerLoc .equals("")){
					comFunction.toastMsg(getString(R.string.err_nodata_for_map),trainerActivity.this);
				
				}else{
					startActivity(new Intent(trainerActivity.this,trainerMapActivity.class)
					.putExtra("tids", tids).putExtra("tstates", tstates).putExtra("trainerLoc", trainerLoc));
				}
				break;
			case R.id.btn_tr_search:
				// Opens the search screen; no state from this activity is passed to it.
				startActivity(new Intent(trainerActivity.this,trainerSearchActivity.class));
				break;
		}
	}
	
	/**
	 * Builds the sort popup with two rows, smart sort at index 0 and nearby at index 1, which map
	 * to orderType 1 and 2. It appends to stypelist, so it may run only once; onClick calls it
	 * only while pwsorttype is null.
	 */
	public void initSortTypePW(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("c_name", getString(R.string.tv_trainer_smart_sort));
		stypelist.add(map);
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("c_name", getString(R.string.tv_trainer_near));
		stypelist.add(map1);
		View v = LayoutInflater.from(trainerActivity.this).inflate(R.layout.country_popw, null);
		ListView lv_near = (ListView)v.findViewById(R.id.lv_country);
		lv_near.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					//关闭
					pwsorttype.dismiss();
					//获取状态值
					orderType = position == 0?"1":"2";
					// orderType is already 2 at this point even when the fetch is skipped for lack
					// of a city, so later public fetches still send the nearby parameters.
					if(orderType.equals("2")){
						tv_sort_type.setText(getString(R.string.tv_trainer_near));
						//如果选择就近时，判断城市是否选择
						if(!ct_code.equals("")){
							// A change of sort restarts paging: clear the rows, show the empty
							// list at once, then ask for page 1.
							puliclist.clear();
							pcTrainerListAdapter.notifyDataSetChanged();
							plistpage = 1;
							getPcData();
						}else{
							comFunction.toastMsg(getString(R.string.err_country_city),trainerActivity.this);
						}
					}else{
						tv_sort_type.setText(getString(R.string.tv_trainer_smart_sort));
						puliclist.clear();
						pcTrainerListAdapter.notifyDataSetChanged();
						plistpage = 1;
						getPcData();
					}
				}catch(Exception e){}
			}
        });
		
		SimpleAdapter iSimpleAdapter = new SimpleAdapter(trainerActivity.this,
				stypelist, R.layout.country_list_item,
				new String[]{"c_name"},
				new int[]{R.id.tv_name});
		lv_near.setAdapter(iSimpleAdapter);
		lv_near.setItemsCanFocus(false);
		// Full width and as tall as its content; the popup is focusable, so it takes input while
		// shown.
		pwsorttype = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		pwsorttype.setFocusable(true);
		pwsorttype.setOutsideTouchable(false);
		pwsorttype.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//关闭时
		pwsorttype.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			// Restores the closed look of the sort bar whenever the popup goes away, whether by a
			// row choice or by a second tap on the bar.
			@Override
			public void onDismiss() {
				tv_sort_type.setTextColor(getResources().getColor(R.color.black));
				tv_sort_type.setCompoundDrawablesWithIntrinsicBounds(null, 
						null,getResources().getDrawable(R.drawable.icon_down), null);
			}
		});
	}
	
	/**
	 * Builds the three-column province, city and district picker over plist, clist and dlist. A
	 * tap in one column refills the next column's list in place and notifies its adapter, so the
	 * adapters are created before the listeners that use them.
	 */
	public void initCityPW(){
		View v = LayoutInflater.from(trainerActivity.this).inflate(R.layout.city_popw, null);
		ListView lv_provinces = (ListView)v.findViewById(R.id.lv_provinces);
		ListView lv_cities = (ListView)v.findViewById(R.id.lv_cities);
		ListView lv_districts = (ListView)v.findViewById(R.id.lv_districts);
		
		SimpleAdapter pSimpleAdapter = new SimpleAdapter(trainerActivity.this,
				plist, R.layout.province_list_item,
				new String[]{"city_name"},
				new int[]{R.id.tv_name});
		SimpleAdapter cSimpleAdapter = new SimpleAdapter(trainerActivity.this,
				clist, R.layout.city_list_item,
				new String[]{"city_name"},
				new int[]{R.id.tv_name});
		
		SimpleAdapter dSimpleAdapter = new SimpleAdapter(trainerActivity.this,
				dlist, R.layout.district_list_item,
				new String[]{"city_name"},
				new int[]{R.id.tv_name});
		lv_provinces.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					
					// A second tap on the current province does nothing. A new province clears the
					// chosen city and district, empties the district column and reloads the
					// cities. No trainers are fetched until a city or district row is picked.
					if(!plist.get(position).get("city_code").toString().equals(p_code)){
						ct_code = "";
						d_code = "";
						dlist.clear();
						//显示城省
						tpn = plist.get(position).get("city_name").toString();
						//将当前的城省代码进行赋值
						p_code = plist.get(position).get("city_code").toString();
						getCities();
						cSimpleAdapter.notifyDataSetChanged();
						dSimpleAdapter.notifyDataSetChanged();
					}
					
					
				}catch(Exception e){}
			}
        });
		lv_cities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					// The "all" row closes the popup with the province name shown and fetches for
					// the whole province. If p_code is empty, only a toast appears.
					if (clist.get(position).get("city_code").toString().equals("")) {
						ct_code = "";
						d_code = "";
						dlist.clear();
						tv_city.setText(tpn);
						pwcity.dismiss();
						
						if(!p_code.equals("")){
							puliclist.clear();
							pcTrainerListAdapter.notifyDataSetChanged();
							plistpage = 1;
							getPcData();
						}else{
							comFunction.toastMsg(getString(R.string.err_country_city),trainerActivity.this);
						}
					} else {
						// A real city row loads its districts and keeps the popup open for a
						// district choice; a second tap on the chosen city does nothing.
						if (!clist.get(position).get("city_code").toString().equals(ct_code)) {
							//显示城市
							tpc = clist.get(position).get("city_name").toString();
							//将当前的城市代码进行赋值
							ct_code = clist.get(position).get("city_code").toString();
							getDistricts();
							dSimpleAdapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){}
			}
        });
		lv_districts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					
					// The district "all" row keeps the city as the filter and shows its name. A
					// real district becomes the filter and its name is shown. Both paths close the
					// popup and restart the public list at page 1.
					if (dlist.get(position).get("city_code").toString().equals("")) {
						//显示城市
						tv_city.setText(tpc);
						//清空区县代码
						d_code = "";
						pwcity.dismiss();
						puliclist.clear();
						pcTrainerListAdapter.notifyDataSetChanged();
						plistpage = 1;
						getPcData();
					} else {
						//将当前的区县代码进行赋值
						d_code = dlist.get(position).get("city_code").toString();
						//显示区县
						tv_city.setText(dlist.get(position).get("city_name").toString());
						pwcity.dismiss();
						puliclist.clear();
						pcTrainerListAdapter.notifyDataSetChanged();
						plistpage = 1;
						getPcData();
					}
				}catch(Exception e){}
			}
        });
		lv_provinces.setAdapter(pSimpleAdapter);
		lv_provinces.setItemsCanFocus(false);
		lv_cities.setAdapter(cSimpleAdapter);
		lv_cities.setItemsCanFocus(false);
		lv_districts.setAdapter(dSimpleAdapter);
		lv_districts.setItemsCanFocus(false);
		// Same popup settings as the sort popup.
		pwcity = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		pwcity.setFocusable(true);
		pwcity.setOutsideTouchable(false);
		pwcity.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//关闭时
		pwcity.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			// Restores the closed look of the city bar.
			@Override
			public void onDismiss() {
				tv_city.setTextColor(getResources().getColor(R.color.black));
				tv_city.setCompoundDrawablesWithIntrinsicBounds(null, 
						null,getResources().getDrawable(R.drawable.icon_down), null);
			}
		});
	}
	
	/**
	 * Country popup over cylist. Picking a country clears the province, city and district codes
	 * and the city label, then loads that country's provinces; it does not fetch trainers.
	 */
	public void initCountryPW(){
		View v = LayoutInflater.from(trainerActivity.this).inflate(R.layout.country_popw, null);
		ListView lv_country = (ListView)v.findViewById(R.id.lv_country);
		lv_country.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				try{
					//清空城市
					tv_city.setText("");
					//将当前的国家代码进行赋值
					c_code = cylist.get(position).get("c_code").toString();
					//显示国家
					tv_country.setText(cylist.get(position).get("c_name").toString());
					p_code = "";
					ct_code = "";
					d_code = "";
					tv_country.setCompoundDrawablesWithIntrinsicBounds(null, 
							null,getResources().getDrawable(R.drawable.icon_up), null);
					
					pwcountry.dismiss();
					// Runs after c_code is assigned because getProvinces reads it.
					getProvinces();
				}catch(Exception e){}
			}
        });
		
		SimpleAdapter iSimpleAdapter = new SimpleAdapter(trainerActivity.this,
				cylist, R.layout.country_list_item,
				new String[]{"c_name"},
				new int[]{R.id.tv_name});
		lv_country.setAdapter(iSimpleAdapter);
		lv_country.setItemsCanFocus(false);
		pwcountry = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		pwcountry.setFocusable(true);
		pwcountry.setOutsideTouchable(false);
		pwcountry.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//关闭时
		pwcountry.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			// Restores the closed look of the country bar.
			@Override
			public void onDismiss() {
				tv_country.setTextColor(getResources().getColor(R.color.black));
				tv_country.setCompoundDrawablesWithIntrinsicBounds(null, 
						null,getResources().getDrawable(R.drawable.icon_down), null);
			}
		});
	}
	
	/**
	 * When the tdes_ischange preference is true, reloads page 1 of whichever list is showing, then
	 * sets the flag back to false.
	 */
	@Override
	protected void onResume() {
		if(isPreferences.getSp().getBoolean("tdes_ischange", false)){
			if(trposition == 0){
				myslist.clear();
				myTrainerListAdapter.notifyDataSetChanged();
				mylistpage = 1;
				getMyData();
			}else{
				puliclist.clear();
				pcTrainerListAdapter.notifyDataSetChanged();
				plistpage = 1;
				getPcData();
			}
			
		}
		// The flag is cleared whether or not a reload started, so a reload skipped for lack of
		// network is not retried on the next resume.
		isPreferences.updateSp("tdes_ischange", false);
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		// Only logs; the tasks and popups are not touched here.
		Log.i("", "tag ondestroy=trainerActivity");
		super.onDestroy();
	}
	//个人中心我的教练
	private class MYDataTask extends AsyncTask<String, Void, String> 
	{
		
		/**
		 * Shown only for fetches not started by a pull gesture. It is cancelable, but cancelling
		 * only hides the dialog and the task keeps running.
		 */
		final ProgressDialog pd = new ProgressDialog(trainerActivity.this);

		/**
		 * Relative request path with its query string, built in onPreExecute on the UI thread,
		 * where it reads mylistpage before the background step runs.
		 */
		String act;
		JSONObject jobj = null;
		JSONObject js_input = null;
		//记录
		JSONArray jArray = null;
		String errorString;
		/**
		 * Holds the row being built; each loop pass puts a new map here before filling it.
		 */
		HashMap<String, Object> map;
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute()
		{
			//1.显示进度条
			if(isRefresh == 0 && isLoadMore == 0){
				// Pull gestures show their own indicator, so the dialog appears only for loads
				// started from onCreate, onResume or a filter change.
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.tv_data_loading));
				pd.setCancelable(true);
				pd.show();
			}
			
			//2.初始化
			errorString = null;
			//3.拼接URL
			act = "trainers?type=private&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber=1&pagesize=10";
			if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
				act = "trainers?type=private&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber="+mylistpage+"&pagesize=10";
	    	}else{
	    		act = "trainers?type=private&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=2&pagenumber="+mylistpage+"&pagesize=10";
	    	}
			//1、默认排序；2、就近排序；
			act += "&orderType=1";
			
			// Empty input object sent along with the request.
			js_input = new JSONObject();
		}

		/**
		 * Runs off the UI thread: it fetches with the stored login id and password, then parses
		 * the reply into rows and map data. A requery[0] of "0" means failure, with requery[1] as
		 * the message; otherwise requery[2] is the JSON body. The return value is null, and
		 * results travel in fields.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			//获取到数据
			String[] requery = comFunction.getDataFromServer_G(
					trainerActivity.this,
					act,
					js_input,
					isPreferences.getSp().getString("m_loginid",""),
					isPreferences.getSp().getString("m_password", ""),
					"2");
			Log.i("", "tag sssss1212="+requery[2]);
			//判断
			if(requery[0].equals("0")){
				// A failure with a null message leaves errorString null, so onPostExecute treats
				// it as a success with no rows.
				if(requery[1] != null){
					errorString = requery[1];
				}
			}else{
	    		try{
		    		jobj = new JSONObject(requery[2]);
		    		// pagecount decides in onPostExecute whether pull-up stays enabled.
		    		mylistpagecount = jobj.getInt("pagecount");
		    		jArray = jobj.getJSONArray("trainers");
	    			int len = jArray.length();
	    			int j = 0;
	    			// Reset for each page, so the map data describes only the page parsed now.
	    			mytrainerLoc = "";
	    			// j counts only the rows that have coordinates, so it can end below len.
	    			mystids = new String[len];
	    			mytstates = new String[len];
	    			for(int i = 0;i < len;i++){
	    				map = new HashMap<String,Object>();
	    				map.put("t_id", jArray.getJSONObject(i).getString("trainerId").toString());
	    				map.put("t_name", jArray.getJSONObject(i).getString("Name").toString());
	    				map.put("t_sex", jArray.getJSONObject(i).getString("Sex").toString());
	    				//国
	    				map.put("t_countryName", jArray.getJSONObject(i).getString("countryName").toString());
	    				//城省
	    				map.put("t_provinceName", jArray.getJSONObject(i).getString("provinceName").toString());
	    				//城市
	    				map.put("t_cityName", jArray.getJSONObject(i).getString("cityName").toString());
	    				//区县
	    				map.put("t_areaName", jArray.getJSONObject(i).getString("areaName").toString());
	    				//状态
	    				map.put("t_state", jArray.getJSONObject(i).getString("status").toString());
	    				
	    				map.put("t_status", "");
	    				// Only status 0 and 2 get a text label, and any other status shows blank;
	    				// the raw value stays in t_state for the detail screen.
	    				if(jArray.getJSONObject(i).getString("status").toString().equals("0")){
	    					map.put("t_status", getString(R.string.tv_applyimg));
	    				}
	    				if(jArray.getJSONObject(i).getString("status").toString().equals("2")){
	    					map.put("t_status", getString(R.string.tv_apply));
	    				}
	    				//距离
	    				map.put("t_loaction", "");
	    				// The distance is shown unless the server sends exactly the string
	    				// 99999.9, in which case it stays blank.
	    				if(!jArray.getJSONObject(i).getString("distance").toString().equals("99999.9")){
	    					map.put("t_loaction", jArray.getJSONObject(i).getString("distance").toString());
	    				}
	    				//头像地址
	    				if(jArray.getJSONObject(i).getString("headPhoto").toString().replace("null", "").trim().equals("")){
	    					// A headPhoto that is blank after every "null" substring is removed
	    					// and the rest is trimmed gets the bundled avatar drawable id.
	    					// Otherwise a file already under mapSavePath is used before the server
	    					// URL.
	    					map.put("t_headPhoto", R.drawable.detail_avatar);//未设置头像
	    				}else{
	    					// The private list looks up mapSavePath plus the full headPhoto value,
	    					// while the public task looks up only comFunction.getImgName of it.
	    					if(comFunction.isFileExist(mapSavePath+jArray.getJSONObject(i).getString("headPhoto").toString())){
	    						map.put("t_headPhoto", mapSavePath+jArray.getJSONObject(i).getString("headPhoto").toString());
	    					}else{
	    						//不存在该文件
	    						map.put("t_headPhoto", mServerUrl+jArray.getJSONObject(i).getString("headPhoto").toString());
	    					}
	    				}
	    				// Rows collect here and reach myslist only in onPostExecute, on the UI
	    				// thread.
	    				rows.add(map);
	    				//地图标识数据
	    				if(!jArray.getJSONObject(i).getString("coordinate").toString().equals("")){
	    					if(!mytrainerLoc.equals("")){
	    						mytrainerLoc+="-";
	    					}
	    					mytrainerLoc+=(jArray.getJSONObject(i).getString("coordinate").toString());
	    					mystids[j] = jArray.getJSONObject(i).getString("trainerId").toString();
	    					mytstates[j] = jArray.getJSONObject(i).getString("status").toString();
	    				
	    					j++;
	    				}
		    		}
	    		}catch(Exception e){
	    			// Any parse failure, such as a missing field, stops the loop here and its
	    			// message is shown as a toast.
	    			errorString = e.getMessage();
	    		}
			}
			
			return null;
		}

		/**
		 * Back on the UI thread. It frees the task slot first so a new fetch can start, appends
		 * the page, clears the gesture flags and ends any pull.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			iMYDataTask = null;
			// Rows are appended even when errorString is set, so rows parsed before an error still
			// appear.
			myslist.addAll(rows);
			
    		if(isRefresh == 1){
    			isRefresh = 0;	
    		}
    		
    		if(isLoadMore == 1){
    			isLoadMore = 0;
    			// A page that failed to load is asked for again by the next pull-up.
    			if(errorString != null) mylistpage = mylistpage - 1;
    		}
    		
			// Called even when no pull was active.
			lv_myslist.onRefreshComplete();
			try{
				//关闭进度条
		        if( pd.isShowing() )
		        	pd.dismiss();
				if(errorString == null)
				{
					myTrainerListAdapter.notifyDataSetChanged();
					// The mode is reset to BOTH, then narrowed to pull-down only when there is no
					// next page. For example, pagecount 3 with mylistpage 3 disables pull-up, and
					// so does a pagecount of 0 or 1.
					lv_myslist.setMode(PullToRefreshBase.Mode.BOTH);
					if(mylistpagecount == mylistpage){
						lv_myslist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if(mylistpagecount == 0)
						lv_myslist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if(mylistpagecount == 1)
						lv_myslist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}else{
					//Toast
					comFunction.toastMsg(errorString,trainerActivity.this);
					//释放资源
					errorString = null;
				}
			}catch(Exception e){}
		}
	}
	//公网
	private class PcDataTask extends AsyncTask<String, Void, String> 
	{
		
		/**
		 * Same dialog rule as the private task: shown only when no pull gesture is active.
		 */
		final ProgressDialog pd = new ProgressDialog(trainerActivity.this);

		String act;
		JSONObject jobj = null;
		JSONObject js_input = null;
		//记录
		JSONArray jArray = null;
		String errorString;
		HashMap<String, Object> map;
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute()
		{
			//1.显示进度条
			if(isRefresh == 0 && isLoadMore == 0){
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.tv_data_loading));
				pd.setCancelable(true);
				pd.show();
			}
			
			//2.初始化
			errorString = null;
			//3.拼接URL
			act = "trainers?type=public&languages=1&pagenumber=1&pagesize=10";
			if(isPreferences.getSp().getString("defaultLanguage","zh").equals("zh")){
				act = "trainers?type=public&languages=1&pagenumber="+plistpage+"&pagesize=10";
	    	}else{
	    		act = "trainers?type=public&languages=2&pagenumber="+plistpage+"&pagesize=10";
	    	}
			
			//1、默认排序；2、就近排序；
			act += "&orderType="+orderType;
			
			// For nearby (orderType 2), the country, province and city are sent even if empty, the
			// district only when set, and the trainee position as "latitude,longitude" from the
			// m_Latitude and m_Longitude preferences. For the default order, filters go only as
			// deep as the levels chosen.
			act += "&traineeId="+isPreferences.getSp().getString("m_id", "");
			//国家--城市--区县
			if(orderType.equals("2")){
				//国
				act += "&countryCode="+c_code;
				//省
				act += "&province="+p_code;
				//城市
				act += "&city="+ct_code;
				//区县
				if(!d_code.equals("")){
					act += "&district="+d_code;
				}
				
				//纬度,经度
				act += "&traineeCoord="+isPreferences.getSp().getString("m_Latitude", "")+","+isPreferences.getSp().getString("m_Longitude", "");
		    			
			}else{
				// For example, a country chosen with the city left on its "all" row sends
				// countryCode and province but no city; with no country, no location filter is
				// sent.
				if(!c_code.equals("")){
					//国
					act += "&countryCode="+c_code;
					//省
					act += "&province="+p_code;
					//城市
					if(!ct_code.equals("")){
						act += "&city="+ct_code;
						//区县
						if(!d_code.equals("")){
							act += "&district="+d_code;
						}
					}
				}
			}
			Log.i("", "tag sssss121=s="+act);
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params)
		{
			//获取到数据
			String[] requery = comFunction.getDataFromServer_G(
					trainerActivity.this,
					act,
					js_input,
					isPreferences.getSp().getString("m_loginid",""),
					isPreferences.getSp().getString("m_password", ""),
					"2");
			Log.i("", "tag sssss121="+requery[2]);
			//判断
			if(requery[0].equals("0")){
				if(requery[1] != null){
					errorString = requery[1];
				}
			}else{
	    		try{
		    		jobj = new JSONObject(requery[2]);
		    		// pagecount decides in onPostExecute whether pull-up stays enabled for the
		    		// public list.
		    		plistpagecount = jobj.getInt("pagecount");
		    		jArray = jobj.getJSONArray("trainers");
	    			int len = jArray.length();
	    			int j = 0;
	    			// Rebuilt from this page only, in the same order as alltids and alltstates.
	    			alltrainerLoc = "";
	    			alltids = new String[len];
	    			alltstates = new String[len];
	    			for(int i = 0;i < len;i++){
	    				map = new HashMap<String,Object>();
	    				map.put("t_id", jArray.getJSONObject(i).getString("trainerId").toString());
	    				map.put("t_name", jArray.getJSONObject(i).getString("Name").toString());
	    				map.put("t_sex", jArray.getJSONObject(i).getString("Sex").toString());
	    				//国
	    				map.put("t_countryName", jArray.getJSONObject(i).getString("countryName").toString());
	    				//城省
	    				map.put("t_provinceName", jArray.getJSONObject(i).getString("provinceName").toString());
	    				//城市
	    				map.put("t_cityName", jArray.getJSONObject(i).getString("cityName").toString());
	    				//区县
	    				map.put("t_areaName", jArray.getJSONObject(i).getString("areaName").toString());
	    				//状态
	    				map.put("t_state", jArray.getJSONObject(i).getString("status").toString());
	    				
	    				map.put("t_status", "");
	    				if(jArray.getJSONObject(i).getString("status").toString().equals("0")){
	    					map.put("t_status", getString(R.string.tv_applyimg));
	    				}
	    				if(jArray.getJSONObject(i).getString("status").toString().equals("2")){
	    					map.put("t_status", getString(R.string.tv_apply));
	    				}
	    				//距离
	    				map.put("t_loaction", "");
	    				if(!jArray.getJSONObject(i).getString("distance").toString().equals("99999.9")){
	    					map.put("t_loaction", jArray.getJSONObject(i).getString("distance").toString());
	    				}
	    				//头像地址
	    				if(jArray.getJSONObject(i).getString("headPhoto").toString().replace("null", "").trim().equals("")){
	    					map.put("t_headPhoto", R.drawable.detail_avatar);//未设置头像
	    				}else{
	    					// The local lookup uses comFunction.getImgName of headPhoto under
	    					// mapSavePath; the remote path uses the full headPhoto after
	    					// mServerUrl.
	    					if(comFunction.isFileExist(mapSavePath+comFunction.getImgName(jArray.getJSONObject(i).getString("headPhoto").toString()))){
	    						map.put("t_headPhoto", mapSavePath+comFunction.getImgName(jArray.getJSONObject(i).getString("headPhoto").toString()));
	    					}else{
	    						//不存在该文件
	    						Log.i("", "tag sssss=123 1="+mServerUrl+jArray.getJSONObject(i).getString("headPhoto").toString());
	    						map.put("t_headPhoto", mServerUrl+jArray.getJSONObject(i).getString("headPhoto").toString());
	    					}
	    				}
	    				// Collected for onPostExecute, which appends them to puliclist even when a
	    				// later row failed to parse.
	    				rows.add(map);
	    				//地图标识数据
	    				if(!jArray.getJSONObject(i).getString("coordinate").toString().equals("")){
	    					if(!alltrainerLoc.equals("")){
	    						alltrainerLoc+="-";
	    					}
	    					alltrainerLoc+=(jArray.getJSONObject(i).getString("coordinate").toString());
	    					alltids[j] = jArray.getJSONObject(i).getString("trainerId").toString();
	    					alltstates[j] = jArray.getJSONObject(i).getString("status").toString();
	    					
	    					j++;
	    				}
	    			}
		    		
	    		}catch(Exception e){
	    			errorString = e.getMessage();
	    		}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Frees the task slot before anything else, so a fetch started from a later tap or
			// pull can run.
			iPcDataTask = null;
			puliclist.addAll(rows);
			
    		if(isRefresh == 1){
    			isRefresh = 0;	
    		}
    		
    		if(isLoadMore == 1){
    			isLoadMore = 0;
    			// A failed load-more steps plistpage back, so the next pull-up asks for the same
    			// page.
    			if(errorString != null) plistpage = plistpage - 1;
    		}
    		
			lv_puliclist.onRefreshComplete();
			try{
				//关闭进度条
		        if( pd.isShowing() )
		        	pd.dismiss();
				if(errorString == null)
				{
					Log.i("", "tag sssss121=gg"+plistpagecount);
					pcTrainerListAdapter.notifyDataSetChanged();
					lv_puliclist.setMode(PullToRefreshBase.Mode.BOTH);
					// Pull-up is turned off on the last page: when plistpagecount equals
					// plistpage, or when the count is 0 or 1.
					if(plistpagecount == plistpage){
						lv_puliclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if(plistpagecount == 0)
						lv_puliclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					if(plistpagecount == 1)
						lv_puliclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}else{
					//Toast
					comFunction.toastMsg(errorString,trainerActivity.this);
					//释放资源
					errorString = null;
				}
			}catch(Exception e){}
		}
	}
}
