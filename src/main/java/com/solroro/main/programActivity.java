/*
 * Shows training programs in three tabs (all, private, public), each a pull-to-refresh list with
 * its own row list, SimpleAdapter, page counters and AsyncTask; the tabs differ only in the type
 * sent to the server (-1, 1 or 0). Choosing a tab, pulling down or pulling up calls getAlls,
 * getPrivates or getPublics, which start at most one task per tab. Each task builds its query from
 * the tab's current page in onPreExecute, fetches and parses that page off the UI thread, and in
 * onPostExecute appends the rows, ends the pull and decides from the page count whether pull-up
 * stays on. Tapping a row opens programDesActivity with the program's id and flag. A preference
 * flag checked in onResume drops every loaded row and reloads only the visible tab.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class programActivity extends Activity implements View.OnClickListener {
	private sPreferences isPreferences;
	private int currIndex = 0;
	/**
	 * Visible tab: 0 all, 1 private, 2 public. onClick sets it and onResume reads it to choose
	 * which tab to reload.
	 */
	private int currpostion = 0;		

	/**
	 * Tab labels; onClick colors the chosen one red and the other two black.
	 */
	private TextView tv_all;
	private TextView tv_private;
	private TextView tv_public;
	
	/**
	 * Tab buttons; each click goes to onClick, which shows that tab's list and hides the other
	 * two.
	 */
	private LinearLayout ll_all;
	private LinearLayout ll_private;
	private LinearLayout ll_public;
	private Button btn_recommend;
	
	/**数据*/
	private PullToRefreshListView lv_alllist, lv_privatelist, lv_publiclist;	
	/**
	 * Row maps owned by the three adapters. They are changed only on the UI thread: by pull-down,
	 * by onResume and by each task's onPostExecute.
	 */
	private List<HashMap<String, Object>> alllist, privatelist, publiclist;
	private SimpleAdapter mAllSimpleAdapter, mPrivateSimpleAdapter, mPublicSimpleAdapter;
	/**
	 * Running load for each tab, or null. While a field is set, the matching get method starts
	 * nothing; each task sets its own field back to null in onPostExecute.
	 */
	private AllsTask iAllsTask;
	private PrivatesTask iPrivatesTask;
	private PublicsTask iPublicsTask;
		
	/**
	 * Page to request and the page count last read from the server, for each tab. The page starts
	 * at 1. It goes up by one on each pull-up, back to 1 on pull-down, on the first load of an
	 * empty tab and on an onResume reload, and down by one when a later page fails. The count
	 * stays 1 until a response sets it.
	 */
	private int allspage = 1, allspagecount = 1;
	private int privatespage = 1, privatespagecount = 1;
	private int publicspage = 1, publicspagecount = 1;
	/**
	 * Shared by all three tabs: set to 1 by a pull or an onResume reload, and reset to 0 by
	 * whichever task finishes next.
	 */
	private int isRefresh = 0;
	private int isLoadMore = 0;
	// *************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.program);
		isPreferences = new sPreferences(this);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		// initMain ends by selecting the all tab, so the first page load starts from here.
		initMain();
	}
	
	private void initMain(){
		this.btn_recommend = (Button)findViewById(R.id.btn_recommend);
		this.btn_recommend.setOnClickListener(this);
		
		this.tv_all = (TextView) findViewById(R.id.tv_all);
		this.tv_private = (TextView) findViewById(R.id.tv_private);
		this.tv_public = (TextView) findViewById(R.id.tv_public);
		
		this.ll_all = (LinearLayout) findViewById(R.id.ll_all);
		this.ll_private = (LinearLayout) findViewById(R.id.ll_private);
		this.ll_public = (LinearLayout) findViewById(R.id.ll_public);
		this.ll_all.setOnClickListener(this);
		this.ll_private.setOnClickListener(this);
		this.ll_public.setOnClickListener(this);
		alllist = new ArrayList<HashMap<String, Object>>();
        lv_alllist = (PullToRefreshListView) findViewById(R.id.lv_alllist);
        // BOTH allows pull-down (reload from page 1) and pull-up (next page); AllsTask later
        // narrows this to PULL_FROM_START once no further page exists.
        lv_alllist.setMode(PullToRefreshBase.Mode.BOTH);
        lv_alllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
				isRefresh = 1;
				// The rows are cleared and the adapter told before the reload, so the list shows
				// empty until page 1 arrives. If a load is already running, getAlls starts nothing
				// and that load's rows are the next to appear.
				alllist.clear();
				mAllSimpleAdapter.notifyDataSetChanged();
				allspage=1;
				getAlls();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isLoadMore = 1;
				// The page advances for the request and the task appends that page's rows to
				// alllist. When none starts (offline, or while a load runs, which then ends the
				// pull) the page is taken back.
				allspage += 1;
				if (!getAlls()) {
					allspage -= 1;
				}
			}
		});
        lv_alllist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats list position 1 as the first row, index 0 of alllist. p_id and
				// p_flag are not shown in the row; they travel in each map for this click.
				startActivity(new Intent(programActivity.this, programDesActivity.class)
				.putExtra("p_id", alllist.get(position-1).get("p_id").toString())
				.putExtra("p_flag", alllist.get(position-1).get("p_flag").toString()));
			}
		});
        // SimpleAdapter binds each key to the view id at the same index, e.g. p_weeks to tv_weeks.
        // p_id, p_trainerId, p_exerciseStrengthId and p_flag stay in the map without a view.
        mAllSimpleAdapter = new SimpleAdapter(this, alllist, R.layout.program_list_item,
				new String[] { "p_name", "p_trainerName", "p_weeks", "p_exerciseStrength", "e_gender", "p_status" },
				new int[] { R.id.tv_name, R.id.tv_t_name, R.id.tv_weeks, R.id.tv_strength, R.id.tv_sex, R.id.tv_state });
        lv_alllist.setAdapter(mAllSimpleAdapter);
        // ----------------------------------
        privatelist = new ArrayList<HashMap<String, Object>>();
        // Same wiring as the all tab, using privatelist, privatespage and getPrivates.
        lv_privatelist = (PullToRefreshListView) findViewById(R.id.lv_privatelist);
        lv_privatelist.setMode(PullToRefreshBase.Mode.BOTH);
        lv_privatelist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
				isRefresh = 1;
				privatelist.clear();
				mPrivateSimpleAdapter.notifyDataSetChanged();
				privatespage=1;
				getPrivates();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isLoadMore = 1;
				// As for the all tab: the page is taken back when getPrivates starts no request.
				privatespage += 1;
				if (!getPrivates()) {
					privatespage -= 1;
				}
			}
		});
        lv_privatelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(programActivity.this, programDesActivity.class)
				.putExtra("p_id", privatelist.get(position-1).get("p_id").toString())
				.putExtra("p_flag", privatelist.get(position-1).get("p_flag").toString()));
			}
		});
        mPrivateSimpleAdapter = new SimpleAdapter(this, privatelist, R.layout.program_list_item,
				new String[] { "p_name", "p_trainerName", "p_weeks", "p_exerciseStrength", "e_gender", "p_status" },
				new int[] { R.id.tv_name, R.id.tv_t_name, R.id.tv_weeks, R.id.tv_strength, R.id.tv_sex, R.id.tv_state });
        lv_privatelist.setAdapter(mPrivateSimpleAdapter);
        // ----------------------------------
        publiclist = new ArrayList<HashMap<String, Object>>();
        // Same wiring as the all tab, using publiclist, publicspage and getPublics.
        lv_publiclist = (PullToRefreshListView) findViewById(R.id.lv_publiclist);
        lv_publiclist.setMode(PullToRefreshBase.Mode.BOTH);
        lv_publiclist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
				isRefresh = 1;
				publiclist.clear();
				mPublicSimpleAdapter.notifyDataSetChanged();
				publicspage=1;
				getPublics();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isLoadMore = 1;
				// As for the all tab: the page is taken back when getPublics starts no request.
				publicspage += 1;
				if (!getPublics()) {
					publicspage -= 1;
				}
			}
		});
        lv_publiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(programActivity.this, programDesActivity.class)
				.putExtra("p_id", publiclist.get(position-1).get("p_id").toString())
				.putExtra("p_flag", publiclist.get(position-1).get("p_flag").toString()));
			}
		});
        mPublicSimpleAdapter = new SimpleAdapter(this, publiclist, R.layout.program_list_item,
				new String[] { "p_name", "p_trainerName", "p_weeks", "p_exerciseStrength", "e_gender", "p_status" },
				new int[] { R.id.tv_name, R.id.tv_t_name, R.id.tv_weeks, R.id.tv_strength, R.id.tv_sex, R.id.tv_state });
        lv_publiclist.setAdapter(mPublicSimpleAdapter);
        // Runs onClick for ll_all, which marks tab 0 and, because alllist is still empty, loads
        // page 1. It must come after all three list views are set up, since onClick sets the
        // visibility of every one of them.
        ll_all.performClick();
        // ----------------------------------
	}
	
	/** Returns true when a request was started. */
	public boolean getAlls() {
		// The network check comes first. Without a connection a toast shows, the pull ends at
		// once, and a pull-up caller takes its page step back on the false result.
		if (!comFunction.isWiFi_3G(programActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), programActivity.this);
			// No request starts, so a pull ends here.
			lv_alllist.onRefreshComplete();
			return false;
		} else {
			// At most one AllsTask runs at a time. Calls made while iAllsTask is set return
			// without starting a request.
			if (iAllsTask == null) {
				iAllsTask = new AllsTask();
				iAllsTask.execute();
				return true;
			} else {
				return false;
			}
		}
	}
	
	/** Returns true when a request was started. */
	public boolean getPrivates() {
		// Same rules as getAlls, for the private tab and iPrivatesTask.
		if (!comFunction.isWiFi_3G(programActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), programActivity.this);
			lv_privatelist.onRefreshComplete();
			return false;
		} else {
			if (iPrivatesTask == null) {
				iPrivatesTask = new PrivatesTask();
				iPrivatesTask.execute();
				return true;
			} else {
				return false;
			}
		}
	}
	
	/** Returns true when a request was started. */
	public boolean getPublics() {
		// Same rules as getAlls, for the public tab and iPublicsTask.
		if (!comFunction.isWiFi_3G(programActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), programActivity.this);
			lv_publiclist.onRefreshComplete();
			return false;
		} else {
			if (iPublicsTask == null) {
				iPublicsTask = new PublicsTask();
				iPublicsTask.execute();
				return true;
			} else {
				return false;
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// A tab loads page 1 only when its list is empty, so switching back to a tab that already
		// has rows keeps those rows and its current page.
		switch (v.getId()) {
			case R.id.ll_all:
				this.currpostion = 0;
				lv_alllist.setVisibility(View.VISIBLE);
				lv_privatelist.setVisibility(View.GONE);
				lv_publiclist.setVisibility(View.GONE);
				tv_all.setTextColor(getResources().getColor(R.color.red));
				tv_private.setTextColor(getResources().getColor(R.color.black));
				tv_public.setTextColor(getResources().getColor(R.color.black));
				if (alllist.size() == 0) {
					allspage = 1;
					getAlls();
				}
				break;
			case R.id.ll_private:
				this.currpostion = 1;
				lv_alllist.setVisibility(View.GONE);
				lv_privatelist.setVisibility(View.VISIBLE);
				lv_publiclist.setVisibility(View.GONE);
				tv_all.setTextColor(getResources().getColor(R.color.black));
				tv_private.setTextColor(getResources().getColor(R.color.red));
				tv_public.setTextColor(getResources().getColor(R.color.black));
				if (privatelist.size() == 0) {
					privatespage = 1;
					getPrivates();
				}
				break;
			case R.id.ll_public:
				this.currpostion = 2;
				lv_alllist.setVisibility(View.GONE);
				lv_privatelist.setVisibility(View.GONE);
				lv_publiclist.setVisibility(View.VISIBLE);
				tv_all.setTextColor(getResources().getColor(R.color.black));
				tv_private.setTextColor(getResources().getColor(R.color.black));
				tv_public.setTextColor(getResources().getColor(R.color.red));
				if (publiclist.size() == 0) {
					publicspage = 1;
					getPublics();
				}
				break;
			case R.id.btn_recommend:
				// The recommend button opens fitTypeActivity; no list state changes.
				startActivity(new Intent(programActivity.this, fitTypeActivity.class));
				break;
		}
	}
	
	/**
	 * 计划列表有变动时，清空列表并重新加载当前页签
	 */
	@Override
	protected void onResume() {
		// The flag clears all three lists but reloads only the visible tab. The other tabs reload
		// when next selected, because their lists are now empty. Loads still running asked before
		// the change, so they are dropped: their rows stay out of the cleared lists and the reload
		// can start.
		if(isPreferences.getSp().getBoolean("pchange_plist", false)==true){
			this.isRefresh = 1;
			// cancel(false) lets doInBackground run to its end, but AsyncTask then calls
			// onCancelled instead of onPostExecute. The dropped task therefore neither appends
			// rows nor clears its field, which is why the fields are nulled here.
			if (iAllsTask != null) iAllsTask.cancel(false);
			if (iPrivatesTask != null) iPrivatesTask.cancel(false);
			if (iPublicsTask != null) iPublicsTask.cancel(false);
			iAllsTask = null;
			iPrivatesTask = null;
			iPublicsTask = null;
			alllist.clear();
			privatelist.clear();
			publiclist.clear();
			mAllSimpleAdapter.notifyDataSetChanged();
			mPrivateSimpleAdapter.notifyDataSetChanged();
			mPublicSimpleAdapter.notifyDataSetChanged();
			// currpostion picks the single tab to reload, e.g. 1 resets privatespage to 1 and
			// loads private only.
			switch(currpostion){
				case 0:
					allspage = 1;
					getAlls();
					break;
				case 1:
					privatespage = 1;
					getPrivates();
					break;
				case 2:
					publicspage = 1;
					getPublics();
					break;
			}
		}
		// The flag is cleared on every resume, set or not, so one change causes one reload.
		isPreferences.updateSp("pchange_plist", false);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i("", "tag ondestroy=programActivity");
		super.onDestroy();
	}
	
	/**
	 * 加载数据
	 */
	private class AllsTask extends AsyncTask<String, Void, String> {
		/**
		 * Each getAlls start makes a new task object, so rows starts empty for every page and
		 * errorString is reset in onPreExecute.
		 */
		String act, errorString;
		JSONObject jobj = null;
		JSONObject js_input = null;
		JSONArray jArray = null;
		HashMap<String, Object> map;
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			errorString = null;
			act = "program?type=-1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber=1";
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")) {
				// The query asks for type -1 for the user id under m_id, with languages 1 when
				// defaultLanguage is zh (also the default when unset) and 2 otherwise, and with
				// allspage as read at this moment. E.g. page 2 with another language ends in
				// languages=2&pagenumber=2.
				act = "program?type=-1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber="+ allspage;
			} else {
				act = "program?type=-1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=2&pagenumber="+ allspage;
			}
			// An empty JSON object goes with the request as its body.
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params) {

			// Runs on the background thread with the stored login id and password. The result is
			// read as: element 0 equal to "0" means failure, with an optional message in element
			// 1; anything else means element 2 holds the JSON text.
			String[] requery = comFunction.getDataFromServer_G(programActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss56=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// success
				try {
					jobj = new JSONObject(requery[2]);
					// pagecount is written to the activity field here, off the UI thread, and read
					// in onPostExecute after this method returns. If it is missing the previous
					// count stays; if the text is not JSON, jobj stays null and the next block
					// fails.
					allspagecount = jobj.getInt("pagecount");
					
				} catch (Exception e) {
					
				}
				try {
					// Each element of the program array becomes one row map.
					jArray = jobj.getJSONArray("program");
					int len = jArray.length();
					for (int i = 0; i < len; i++) {
						map = new HashMap<String, Object>();
						map.put("p_id", jArray.getJSONObject(i).getString("programId").toString());
						map.put("p_name", jArray.getJSONObject(i).getString("Name").toString());
						map.put("p_trainerId", jArray.getJSONObject(i).getString("trainerId").toString());
						// Shown values carry a localized label prefix, e.g. the tv_weeks text
						// followed by the Weeks value.
						map.put("p_trainerName", getString(R.string.tv_trainer2)+ jArray.getJSONObject(i).getString("trainerName").toString());
						map.put("p_weeks", getString(R.string.tv_weeks)+ jArray.getJSONObject(i).getString("Weeks").toString());
						map.put("p_exerciseStrengthId", jArray.getJSONObject(i).getString("exerciseStrengthId").toString());
						
						
						// gender "", "0" and "1" choose the tv_sex_mw, tv_sex_m and tv_sex_w
						// texts. Any other value puts no e_gender key in the map.
						if(jArray.getJSONObject(i).getString("gender").toString().equals("")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_mw));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("0")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_m));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("1")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_w));
						}						
						map.put("p_exerciseStrength", getString(R.string.tv_strength)+ jArray.getJSONObject(i).getString("exerciseStrength").toString());
						
						// Only flag "1" gives the tv_doing status and p_flag "1"; every other
						// value stores empty strings, and p_flag is what the detail screen
						// receives.
						if(jArray.getJSONObject(i).getString("flag").toString().equals("1")){
							map.put("p_status", getString(R.string.tv_doing));
							map.put("p_flag", "1");
						}else{
							map.put("p_status", "");
							map.put("p_flag", "");
						}
						rows.add(map);
					}

					
				} catch (Exception e) {
					// A parse failure becomes the error message; rows built before it stay in rows
					// and are still appended in onPostExecute.
					Log.i("", "tag sssss56="+e.getMessage());
					errorString = e.getMessage();
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets the next getAlls start a new load.
			iAllsTask = null;
			// Rows join alllist only here, on the UI thread; after a pull-up they follow the rows
			// already shown.
			alllist.addAll(rows);
			if (isRefresh == 1) {
				isRefresh = 0;
			}
			if (isLoadMore == 1 ) {
				isLoadMore = 0;
			}
			// The pull ends whether the load succeeded or failed.
			lv_alllist.onRefreshComplete();
			lv_alllist.setVisibility(View.VISIBLE);
			Log.i("", "tag sssss56=1212");
			try {
				if (errorString == null) {
					Log.i("", "tag sssss56=12122");
					mAllSimpleAdapter.notifyDataSetChanged();
					// Pull-up is turned back on, then off again when nothing follows. E.g.
					// pagecount 3 with allspage 3 leaves only pull-down, while allspage 2 keeps
					// both; a count of 0 or 1 also leaves only pull-down.
					lv_alllist.setMode(PullToRefreshBase.Mode.BOTH);
					if(allspagecount == allspage) {				
						lv_alllist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(allspagecount == 0) {				
						lv_alllist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(allspagecount == 1) {				
						lv_alllist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					Log.i("", "tag sssss56=12123");
				} else {
					comFunction.toastMsg(errorString, programActivity.this);
					errorString = null;
					// A failed page is asked for again by the next pull-up.
					if (allspage > 1) {
						// E.g. a failed pull-up for page 3 sets allspage back to 2; a failed page
						// 1 stays at 1.
						allspage -= 1;
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * Same flow as AllsTask with type 1, privatespage, privatespagecount and privatelist.
	 */
	private class PrivatesTask extends AsyncTask<String, Void, String> {
		String act, errorString;
		JSONObject jobj = null;				
		JSONObject js_input = null;
		JSONArray jArray = null;
		HashMap<String, Object> map;	
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		int total = 0;
		@Override
		protected void onPreExecute() {
			errorString = null;
			// Same query as AllsTask but with type 1 and privatespage.
			act = "program?type=1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber=1";
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")) {
				act = "program?type=1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber="+ privatespage;
			} else {
				act = "program?type=1&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=2&pagenumber="+ privatespage;
			}
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params) {

			String[] requery = comFunction.getDataFromServer_G(programActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss12=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// success
				try {
					jobj = new JSONObject(requery[2]);
					// Written off the UI thread and read in onPostExecute, as in AllsTask.
					privatespagecount = jobj.getInt("pagecount");
				} catch (Exception e) {
				}
				// Unlike AllsTask, a parse failure here sets no error: errorString stays null, and
				// onPostExecute handles the rows built so far as a normal page.
				try {
					jArray = jobj.getJSONArray("program");
					int len = jArray.length();
					for (int i = 0; i < len; i++) {
						map = new HashMap<String, Object>();
						map.put("p_id", jArray.getJSONObject(i).getString("programId").toString());
						map.put("p_name", jArray.getJSONObject(i).getString("Name").toString());
						map.put("p_trainerId", jArray.getJSONObject(i).getString("trainerId").toString());
						map.put("p_trainerName", getString(R.string.tv_trainer2)+ jArray.getJSONObject(i).getString("trainerName").toString());
						map.put("p_weeks", getString(R.string.tv_weeks)+ jArray.getJSONObject(i).getString("Weeks").toString());
						map.put("p_exerciseStrengthId", jArray.getJSONObject(i).getString("exerciseStrengthId").toString());
						
						
						
						if(jArray.getJSONObject(i).getString("gender").toString().equals("")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_mw));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("0")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_m));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("1")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_w));
						}					
						
						map.put("p_exerciseStrength", getString(R.string.tv_strength)+ jArray.getJSONObject(i).getString("exerciseStrength").toString());
						
						if(jArray.getJSONObject(i).getString("flag").toString().equals("1")){
							map.put("p_status", getString(R.string.tv_doing));
							map.put("p_flag", "1");
						}else{
							map.put("p_status", "");
							map.put("p_flag", "");
						}
						rows.add(map);
					}
					
				} catch (Exception e) {
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets the next getPrivates start a new load.
			iPrivatesTask = null;
			privatelist.addAll(rows);
			if (isRefresh == 1) {
				isRefresh = 0;
			}
			if (isLoadMore == 1 ) {
				isLoadMore = 0;
			}
			lv_privatelist.onRefreshComplete();
			lv_privatelist.setVisibility(View.VISIBLE);
			try {
				if (errorString == null) {
					mPrivateSimpleAdapter.notifyDataSetChanged();
					lv_privatelist.setMode(PullToRefreshBase.Mode.BOTH);
					// Same rule as AllsTask: pull-up stays on only while privatespage is below a
					// count greater than 1.
					if(privatespagecount == privatespage) {				
						lv_privatelist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(privatespagecount == 0) {				
						lv_privatelist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(privatespagecount == 1) {				
						lv_privatelist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
				} else {
					comFunction.toastMsg(errorString, programActivity.this);
					errorString = null;
					// E.g. a failed pull-up for page 3 sets privatespage back to 2, so the next
					// pull-up asks for 3 again.
					if (privatespage > 1) {
						privatespage -= 1;
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * Same flow as AllsTask with type 0, publicspage, publicspagecount and publiclist.
	 */
	private class PublicsTask extends AsyncTask<String, Void, String> {
		String act, errorString;
		JSONObject jobj = null;				
		JSONObject js_input = null;
		JSONArray jArray = null;
		HashMap<String, Object> map;	
		/** The page's rows, handed to the list on the UI thread (a list must not change under its adapter off it). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			errorString = null;
			// Same query as AllsTask but with type 0 and publicspage.
			act = "program?type=0&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber=1";
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")) {
				act = "program?type=0&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=1&pagenumber="+ publicspage;
			} else {
				act = "program?type=0&traineeId="+isPreferences.getSp().getString("m_id", "")+"&languages=2&pagenumber="+ publicspage;
			}
			Log.i("", "tag sssss2=" + act);
			js_input = new JSONObject();
		}

		@Override
		protected String doInBackground(String... params) {

			String[] requery = comFunction.getDataFromServer_G(programActivity.this, act, js_input, isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss2=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				// success
				try {
					jobj = new JSONObject(requery[2]);
					// Written off the UI thread and read in onPostExecute, as in AllsTask.
					publicspagecount = jobj.getInt("pagecount");
				} catch (Exception e) {

				}
				// As in PrivatesTask, a parse failure sets no error, and the rows built so far are
				// handled as a normal page.
				try {

					jArray = jobj.getJSONArray("program");
					int len = jArray.length();

					for (int i = 0; i < len; i++) {
						map = new HashMap<String, Object>();
						map.put("p_id", jArray.getJSONObject(i).getString("programId").toString());
						map.put("p_name", jArray.getJSONObject(i).getString("Name").toString());
						map.put("p_trainerId", jArray.getJSONObject(i).getString("trainerId").toString());
						map.put("p_trainerName", getString(R.string.tv_trainer2)+ jArray.getJSONObject(i).getString("trainerName").toString());
						map.put("p_weeks", getString(R.string.tv_weeks)+ jArray.getJSONObject(i).getString("Weeks").toString());
						map.put("p_exerciseStrengthId", jArray.getJSONObject(i).getString("exerciseStrengthId").toString());
						
						
						if(jArray.getJSONObject(i).getString("gender").toString().equals("")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_mw));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("0")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_m));
						}
						if(jArray.getJSONObject(i).getString("gender").toString().equals("1")){
							map.put("e_gender", getString(R.string.tv_sex)+ getString(R.string.tv_sex_w));
						}						
						map.put("p_exerciseStrength", getString(R.string.tv_strength)+ jArray.getJSONObject(i).getString("exerciseStrength").toString());
						
						if(jArray.getJSONObject(i).getString("flag").toString().equals("1")){
							map.put("p_status", getString(R.string.tv_doing));
							map.put("p_flag", "1");
						}else{
							map.put("p_status", "");
							map.put("p_flag", "");
						}
						rows.add(map);
					}

				} catch (Exception e) {
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets the next getPublics start a new load.
			iPublicsTask = null;
			publiclist.addAll(rows);
			if (isRefresh == 1) {
				isRefresh = 0;
			}
			if (isLoadMore == 1 ) {
				isLoadMore = 0;
			}
			lv_publiclist.onRefreshComplete();
			lv_publiclist.setVisibility(View.VISIBLE);
			try {
				if (errorString == null) {
					mPublicSimpleAdapter.notifyDataSetChanged();
					lv_publiclist.setMode(PullToRefreshBase.Mode.BOTH);
					// Same rule as AllsTask: pull-up stays on only while publicspage is below a
					// count greater than 1.
					if(publicspagecount == publicspage) {				
						lv_publiclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(publicspagecount == 0) {				
						lv_publiclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
					if(publicspagecount == 1) {				
						lv_publiclist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);  
			        }
				} else {
					comFunction.toastMsg(errorString, programActivity.this);
					errorString = null;
					// E.g. a failed pull-up for page 3 sets publicspage back to 2, so the next
					// pull-up asks for 3 again.
					if (publicspage > 1) {
						publicspage -= 1;
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
}
