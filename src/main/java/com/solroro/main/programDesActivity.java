package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.sql.SqlHelper;
import com.solroro.wgt.Exadapter;
import com.solroro.wgt.ImageLoaderTask;
import com.solroro.wheelview.TosGallery;
import com.solroro.wheelview.TosGallery.OnEndFlingListener;
import com.solroro.wheelview.Utils;
import com.solroro.wheelview.WheelView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class programDesActivity extends Activity implements View.OnClickListener{
	private Button btn_back,btn_add_program,btn_more;
	
	private  LinearLayout ll_strength_bg;
	
	private TextView tv_strength_name,tv_strength_comment;
	private ImageView iv_strength_bg;
	private ExpandableListView elv_list;
	
	private ListTask iListTask;
	private AddTimeTask iAddTimeTask;
	private CancelProgramTask iCancelProgramTask;
	
	private String[] week_name,weeks;
	private String p_id,p_flag;
	
	private List<HashMap<String,Object>> mgroupList;
	private ArrayList<List<HashMap<String,Object>>> mchildList;
	private Exadapter iExAdapter;
	private sPreferences isPreferences;
	
	private static final int REQUEST_ADD=1;
	
	private WheelView2 wv_hour,wv_min;
	ArrayList<TextInfo> 
	mHours = new ArrayList<TextInfo>(),
	mMins = new ArrayList<TextInfo>(),
	mNooms = new ArrayList<TextInfo>();
	int mHour = 0;
	int mMin = 0;
	int mNoom = 0;
	
	String startTime="";
	String tosql="";
	
	private PopupWindow popupWindow;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_des);
        
        isPreferences = new sPreferences(this);
        
        ll_strength_bg=(LinearLayout)findViewById(R.id.ll_strength_bg);
        
        btn_back=(Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        
        iv_strength_bg=(ImageView)findViewById(R.id.iv_strength_bg);
        
        tv_strength_name=(TextView)findViewById(R.id.tv_strength_name);
        tv_strength_comment=(TextView)findViewById(R.id.tv_strength_comment);
        
        btn_add_program=(Button)findViewById(R.id.btn_add_program);
        btn_add_program.setOnClickListener(this);
        
        btn_more=(Button)findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        week_name=getResources().getStringArray(R.array.week_name2);
        weeks=getResources().getStringArray(R.array.weeks);
        
        Intent i =getIntent();
        Bundle b =i.getExtras();
        p_id=b.getString("p_id");
        p_flag=b.getString("p_flag");
        // A p_flag of "1" shows the more menu (give up or edit time) and hides the add button. Any
        // other value does the reverse.
        if(p_flag.equals("1")){
        	btn_add_program.setVisibility(View.GONE);
        	btn_more.setVisibility(View.VISIBLE);
        }else{
        	btn_add_program.setVisibility(View.VISIBLE);
        	btn_more.setVisibility(View.GONE);
        }
        
        mgroupList=new ArrayList<HashMap<String,Object>>();
        mchildList=new ArrayList<List<HashMap<String,Object>>>();
        elv_list =(ExpandableListView)findViewById(R.id.elv_list);
        
        iExAdapter = new Exadapter(this,
        		mgroupList,R.layout.pe_list_item,
        		new String[] {"p_iv_g","p_week"} , new int[] {R.id.iv_g,R.id.tv_g_title},
        		mchildList,
        		R.layout.pec_list_item,
        		new String[]{"p_c_title","p_e_name"}, new int[]{R.id.tv_c_title,R.id.tv_e_name}
        		);
        elv_list.setAdapter(iExAdapter);
        elv_list.setOnGroupExpandListener(new OnGroupExpandListener(){
			@Override
			public void onGroupExpand(int groupPosition) {
				// keep only one week expanded at a time
				for(int i=0;i<iExAdapter.getGroupCount();i++){
					 if(i!=groupPosition){
						 if(elv_list.isGroupExpanded(i)){
							 elv_list.collapseGroup(i);
						 }
					 }
				}
			}
        });
        
        
        elv_list.setOnChildClickListener(new OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				Log.i("", "tag cccc");
				// A null map means the exercise video is not in the local table. A map whose
				// e_isFinished is not "1" means the download is incomplete. Only a finished one is
				// played.
				HashMap<String,Object> map =SqlHelper.getVMap(programDesActivity.this,mchildList.get(groupPosition).get(childPosition).get("p_e_id").toString());
				Log.i("", "tag cccc");
				if(map==null){
					// "$s" is replaced literally with the exercise name, not through format
					// arguments.
					comFunction.toastMsg(getString(R.string.tv_video_undload).replace("$s", mchildList.get(groupPosition).get(childPosition).get("p_e_name").toString()), programDesActivity.this);
				}else{
					if(map.get("e_isFinished").toString().equals("1")){
						startActivity(
								new Intent(programDesActivity.this,videoActivity.class)
								.putExtra("e_videoUrl", getString(R.string.app_tmp_path)+map.get("e_id").toString()+"."+comFunction.getSuffix(map.get("e_videoUrl").toString()))
								.putExtra("e_name", map.get("e_name").toString())
								.putExtra("e_iseplay", 0)
								.putExtra("e_proced", map.get("e_proced").toString())
								.putExtra("e_pt", 0));
					}else{
						comFunction.toastMsg(getString(R.string.tv_video_undloadcp).replace("$s", mchildList.get(groupPosition).get(childPosition).get("p_e_name").toString()), programDesActivity.this);
					}
				}
				
				// Returning true marks the click as handled.
				return true;
			}
        });
        
        elv_list.setGroupIndicator(null);
        elv_list.setDivider(null);
 
        getelists();
    }
    
    
    
    public void getelists(){
   	  if(!comFunction.isWiFi_3G(this)){
   		  comFunction.toastMsg(getString(R.string.err_not_netlink), this);
   	  }else{
   		  // The task field doubles as a running flag. A second request while one is in flight is
   		  // dropped, and onPostExecute clears the field so a later call can start a new task.
   		  if(iListTask==null){
   			  iListTask = new ListTask();
   			  iListTask.execute();
   		  }
   	  }
     }
    
    /**
     * Tapping the more button toggles the popup. It is built once on first use and reused
     * afterwards.
     */
    private void pwDialog(){
		if(popupWindow==null){
			initPopWindow();
		}
		
		if(!popupWindow.isShowing()){
			popupWindow.showAsDropDown(btn_more,0,0);
		}else{
			popupWindow.dismiss();
		}
    }
    
	public void initPopWindow() {
		// 创建popupwindow的选项视图
		View v = LayoutInflater.from(this).inflate(R.layout.pdes_popw, null);
		TextView tv_giveup=(TextView)v.findViewById(R.id.tv_giveup);
		TextView tv_time_edit=(TextView)v.findViewById(R.id.tv_time_edit);
		
		tv_giveup.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showCancelProgramDialog();
				popupWindow.dismiss();
			}
		});
		
		tv_time_edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showTimeDialog();
			}
		});
		
		// The popup is created focusable so it takes touch and key focus while shown.
		popupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
	}
    
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_add_program:
				 startActivityForResult(new Intent(programDesActivity.this,programAddTimeActivity.class)
						 .putExtra("p_id", p_id)
						 .putExtra("p_sql",tosql)
						 ,REQUEST_ADD);
				break;
			case R.id.btn_more:
				pwDialog();
				break;
			default:
				break;
		}
	}
    
    
	//设置时间
    private void showTimeDialog(){
    	final Dialog mDialog;
    	final View mView=LayoutInflater.from(programDesActivity.this).inflate(R.layout.timeset_dialog2, null);
    	final TextView tv_set=(TextView)mView.findViewById(R.id.tv_set);
    	
    
    	
    	wv_hour = (WheelView2) mView.findViewById(R.id.wv_hour);
    	wv_min = (WheelView2) mView.findViewById(R.id.wv_min);
    	
    	wv_hour.setOnEndFlingListener(mListener);
    	wv_hour.setSoundEffectsEnabled(true);
    	wv_hour.setAdapter(new WheelTextAdapter(programDesActivity.this));
    	
    	
    	wv_min.setOnEndFlingListener(mListener);
    	wv_min.setSoundEffectsEnabled(true);
    	wv_min.setAdapter(new WheelTextAdapter(programDesActivity.this));
    	
    	// Must run after both adapters are set, since prepareData casts each wheel's adapter to
    	// WheelTextAdapter.
    	prepareData();
    	
		Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		int dWidth = d.getWidth();
		mDialog = new Dialog(programDesActivity.this, R.style.iFullScreenDialog);
		// The dialog is as wide as the display and sits at the bottom of the window.
		mDialog.addContentView(mView, new ViewGroup.LayoutParams(dWidth,LayoutParams.WRAP_CONTENT));
		Window mWindow = mDialog.getWindow();
		mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.iDialogStyle);
		mDialog.show();
		
		
		
		tv_set.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				mDialog.dismiss();
				
				// The time is hour text, a colon, minute text, then ":00" for seconds. It must be
				// set before AddTimeTask runs, because onPreExecute copies startTime into the
				// request.
				startTime=mHours.get(mHour).mText+":"+mMins.get(mMin).mText+":00";
				
				if(comFunction.isWiFi_3G(programDesActivity.this)){
					if(iAddTimeTask==null){
						iAddTimeTask = new AddTimeTask();
						iAddTimeTask.execute();
					}
				}else{
					comFunction.toastMsg(getString(R.string.err_not_netlink), programDesActivity.this);
				}
			}
		});
    }
    
    private void showCancelProgramDialog(){
    	final Dialog mDialog;
    	final View mView=LayoutInflater.from(programDesActivity.this).inflate(R.layout.cancelprogram_dialog, null);
    	final TextView tv_cancel=(TextView)mView.findViewById(R.id.tv_cancel);
    	final TextView tv_yes=(TextView)mView.findViewById(R.id.tv_yes);
    	
		mDialog = new Dialog(programDesActivity.this, R.style.iDialog2);
		mDialog.setContentView(mView);
		mDialog.show();
		
		tv_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		tv_yes.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				mDialog.dismiss();
				
				  if(!comFunction.isWiFi_3G(programDesActivity.this)){
					  comFunction.toastMsg(getString(R.string.err_not_netlink), programDesActivity.this);
				  }else{
					  if(iCancelProgramTask==null){
						  iCancelProgramTask = new CancelProgramTask();
						  iCancelProgramTask.execute();
					  }
				}
			}
		});
		
    }
    
    
    private OnEndFlingListener mListener = new OnEndFlingListener() {
		@Override
		/*
		 * 滚动结束后
		 */
		public void onEndFling(TosGallery v) {
			// pos can index mHours and mMins directly because prepareData adds items in index
			// order, so mIndex equals the position.
			int pos = v.getSelectedItemPosition();
			if (v == wv_hour) {
				TextInfo info = mHours.get(pos);
				setHour(info.mIndex);
			} else if(v == wv_min){
				TextInfo info = mMins.get(pos);
				setMin(info.mIndex);
			}
		}
	};
	
	/**
	 * Holds one wheel entry. mColor is read from resources when the entry is built, which is why
	 * this is an inner class.
	 */
	protected class TextInfo {
		public int mIndex;
		public boolean mIsSelected = false;
		public String mText;
		public int mColor = getResources().getColor(R.color.black);
		public TextInfo(int index, String text, boolean isSelected) {
			mIndex = index;
			mText = text;
			mIsSelected = isSelected;
		}
	}
    
	protected class WheelTextAdapter extends BaseAdapter {
		ArrayList<TextInfo> mData = null;
		int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		Context mContext = null;
		public WheelTextAdapter(Context context) {
			mContext = context;
			// only a real size is converted from dp; the wrap-content sentinel stays as it is
			mHeight = mHeight > 0 ? (int) Utils.pixelToDp(context, mHeight) : mHeight;
		}
		public void setData(ArrayList<TextInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}
		public void setItemSize(int width, int height) {
			mWidth = width;
			mHeight = (int) Utils.pixelToDp(mContext, height);
		}
		@Override
		public int getCount() {
			// With no data set the wheel shows zero items instead of failing.
			return mData != null ? mData.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * A new TextView is built only when there is none to reuse. Text and colour are set on
		 * every call, so a reused view never shows an old entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			if (convertView == null) {
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth, mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				textView.setTextColor(getResources().getColor(R.color.black));
			}
			if (textView == null) {
				textView = (TextView) convertView;
			}
			TextInfo info = mData.get(position);
			textView.setText(info.mText);
			textView.setTextColor(info.mColor);
			return convertView;
		}
	}
    private void prepareData() {
		mHours.clear();
		mMins.clear();
		mNooms.clear();
		// 小时
		for (int i = 0; i < 24; i++) {
			mHours.add(new TextInfo(i, comFunction.getSumFoneTtwo(i), false));
		}		
		// 分钟
		for (int i = 0; i < 60; i++) {
			mMins.add(new TextInfo(i, comFunction.getSumFoneTtwo(i), false));
		}

		// AM/PM
		mNooms.add(new TextInfo(0, "AM", false));
		mNooms.add(new TextInfo(1, "PM", false));
		
		((WheelTextAdapter) wv_hour.getAdapter()).setData(mHours);
		((WheelTextAdapter) wv_min.getAdapter()).setData(mMins);
		
		
		String tmp=comFunction.getTodayTime2();
		// The time string is read as a two-digit hour followed by minute digits. For example,
		// "0930" gives hour 9 and minute 30. A shorter or non-numeric string throws here.
		int hs=Integer.parseInt(tmp.substring(0, 2));
		int mins=Integer.parseInt(tmp.substring(2));
		
		wv_hour.setSelection(hs);
		wv_min.setSelection(mins);
		// onEndFling fires only after a user fling. Without these calls, mHour and mMin would keep
		// earlier values while the wheels show the current time.
		setHour(hs);
		setMin(mins);
		
		
    }
	// 设置小时
    private void setHour(int hour) {
		// Setting the same value again does nothing.
		if (hour == mHour) {
			return;
		}
		mHour = hour;
    }
    // 设置分钟
    private void setMin(int min) {
		if (min == mMin) {
			return;
		}
		mMin = min;
    }
    
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case REQUEST_ADD:
				// A successful add on the next screen also closes this one. Any other result
				// leaves it open.
				if(resultCode==RESULT_OK){
					finish();
				}
				break;
		}
	}
   
    
	

    
    /**
     * Cancels the program on the server for the stored trainee.
     */
    private class CancelProgramTask extends AsyncTask<String, Void, String>{
    	String act;String errorString;
    	final ProgressDialog pd = new ProgressDialog(programDesActivity.this);
    	HashMap<String,Object> map;
    	JSONObject jobj=null,js_input=null;
    	JSONArray jArray=null;
    	
    	@Override
    	protected void onPreExecute(){
    		pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			
			errorString=null;
			
			
			
			act = "traineeCancelProgram";
	    	
			js_input = new JSONObject();
			try {
				
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("programId", p_id);

			} catch (Exception e) {
			}
    		
    	}
    	@Override
    	protected String doInBackground(String... params){
    		String[] requery = comFunction.getDataFromServer_P(programDesActivity.this,act,js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
    		Log.i("", "tag sssss6="+requery[2]);
    		// Status "0" is a failure, [1] holds its message and [2] the response body. A failure
    		// without a message leaves errorString null, so onPostExecute takes the success path.
    		if(requery[0].equals("0")){
    			if(requery[1]!=null){
    				errorString=requery[1];
    			}
    		}
    		return null;
    	}
    	@Override
    	protected void onPostExecute(String result){
    		// Cleared first so a new cancel request can start even if the code below throws.
    		iCancelProgramTask = null;

    		try{
    			if(pd.isShowing()){
					pd.dismiss();
				}
    			// Only on success are the three change flags set and this screen closed. On
    			// failure the screen stays open and the message is shown.
    			if(errorString==null){
    				
    				isPreferences.updateSp("pchange_home", true);
    				isPreferences.updateSp("pchange_plist", true);
    				isPreferences.updateSp("pchange_calendar", true);
    				
    				finish();
    			}else{
    				comFunction.toastMsg(errorString, programDesActivity.this);
        			errorString=null;
    			}
    		}catch(Exception e){

    		}
    	}
    }
    
    
    /**
     * Sends the chosen start time for this program to the server.
     */
    private class AddTimeTask extends AsyncTask<String, Void, String>{
    	String act;String errorString;
    	final ProgressDialog pd = new ProgressDialog(programDesActivity.this);
    	HashMap<String,Object> map;
    	JSONObject jobj=null,js_input=null;
    	JSONArray jArray=null;
    	
    	@Override
    	protected void onPreExecute(){
    		pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			
			errorString=null;
			
			
			
			act = "modifyExerciseTime";
	    	
			js_input = new JSONObject();
			try {
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("programId", p_id);
				js_input.put("startTime", startTime);

			} catch (Exception e) {
			}
    		
    	}
    	@Override
    	protected String doInBackground(String... params){
    		String[] requery = comFunction.getDataFromServer_P(programDesActivity.this,act,js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
    		Log.i("", "tag sssss6="+requery[2]);
    		if(requery[0].equals("0")){
    			if(requery[1]!=null){
    				errorString=requery[1];
    			}
    		}
    		return null;
    	}
    	@Override
    	protected void onPostExecute(String result){
    		// Cleared first so the time can be submitted again even if the code below throws.
    		iAddTimeTask = null;

    		try{
    			if(pd.isShowing()){
					pd.dismiss();
				}
    			if(errorString!=null){
    				comFunction.toastMsg(errorString, programDesActivity.this);
        			errorString=null;
    			}
    		}catch(Exception e){

    		}
    	}
    }
    
    
    
    
    /**
     * Loads the program's weeks, days and exercises. It fills the expandable list, and it builds a
     * REPLACE INTO statement for exercises missing from the local table.
     */
    private class ListTask extends AsyncTask<String, Void, String>{
    	String act;String errorString;
    	HashMap<String,Object> map;
    	JSONObject jobj=null,js_input=null;
    	int lang=1;
    	String sql = "",tsql="";
    	JSONArray jArray=null,wArray=null,dArray=null;
    	String strengthId,strengthName,strengthComment,strengthImage="";
    	// the weeks and their exercises, handed to the lists on the UI thread (a list must not change under its adapter off it)
    	List<HashMap<String,Object>> groups=new ArrayList<HashMap<String,Object>>();
    	ArrayList<List<HashMap<String,Object>>> children=new ArrayList<List<HashMap<String,Object>>>();
    	@Override
    	protected void onPreExecute(){
			errorString=null;

			act = "program-exercise?programId="+p_id+"&languages="+1;
	    	// The language defaults to "zh" when none is stored. "zh" requests languages=1, and
	    	// anything else requests 2 and records lang 2 for the saved rows.
	    	if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
	    		act = "program-exercise?programId="+p_id+"&languages="+1;
	    	}else{
	    		act = "program-exercise?programId="+p_id+"&languages="+2;
	    		lang=2;
	    	}
	    	     	
			js_input = new JSONObject();

			// This is the statement head. Value rows are appended as tsql and joined in
			// onPostExecute.
			sql = " REPLACE INTO sb_exercise (e_id,e_language,e_name,e_func,e_proced,e_note,e_comment,e_createdTime,e_category,e_videoUrl,e_exerciseImage) VALUES  ";
    	}
    	// escapes a value for use inside a single-quoted SQL literal
    	private String sqlText(String value){
    		return value.replace("'", "''");
    	}
    	@Override
    	protected String doInBackground(String... params){

    		String[] requery = comFunction.getDataFromServer_G(programDesActivity.this,act,js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
    		Log.i("", "tag sssss4="+requery[2]);
    		if(requery[0].equals("0")){
    			if(requery[1]!=null){
    				errorString=requery[1];
    			}
    		}else{
    			try{
        			//json
        			jobj=new JSONObject(requery[2]);
        			
        			strengthImage=jobj.getString("strengthImage").toString();
        			strengthId=jobj.getString("strengthId").toString();
        			strengthName=jobj.getString("strengthName").toString();
        			strengthComment=jobj.getString("strengthComment").toString();
        			//取第一层数据

        			jArray=jobj.getJSONArray("exercises");
        			int len=jArray.length();
        			
        			HashMap<String,Object> gmap,cmap;
        			List<HashMap<String,Object>> cList;
        			String dayNo="";
        			
        			cList=new ArrayList<HashMap<String,Object>>();
        			
        			// Rows are added to groups and children in step, one week group and one
        			// child list per week once the whole week has parsed, so group i always owns
        			// children.get(i). A weekNo outside the weeks array throws, and the exception
        			// message becomes errorString.
        			for(int i=0;i<len;i++){
        				gmap=new HashMap<String, Object>();
        				
        				gmap.put("p_iv_g", "");
        				
        				// p_iv_g is left empty and p_week takes the week label. These keys feed
        				// the group layout through the adapter's key list.
        				gmap.put("p_week", weeks[Integer.parseInt(jArray.getJSONObject(i).getString("weekNo").toString())]);
        				
            			wArray=jArray.getJSONObject(i).getJSONArray("weekExercise");
            			int wlen=wArray.length();
            			
            			cList = new ArrayList<HashMap<String,Object>>();
            			
            			for(int j=0;j<wlen;j++){
            				// dayNo indexes week_name. An out-of-range dayNo throws and ends the
            				// whole parse through the catch below.
            				dayNo=week_name[Integer.parseInt(wArray.getJSONObject(j).getString("dayNo").toString())];
            				Log.i("", "tag ddd=d "+dayNo);
            				dArray=wArray.getJSONObject(j).getJSONArray("Exercises");
            				int plen=dArray.length();
                			for(int p=0;p<plen;p++){
                				// only the first exercise of a day shows the day name
                				if(p!=0)dayNo="";
                				
                				if(!SqlHelper.isInTable(programDesActivity.this, dArray.getJSONObject(p).getString("exerciseId").toString())){
                					if(!tsql.equals(""))tsql+=",";
                					// Only exercises not yet in the local table are added,
                					// comma-joined into one VALUES list. sqlText doubles quotes,
                					// so a name of Tom's becomes 'Tom''s'. lang goes in unquoted
                					// because it is always 1 or 2.
                					tsql+=("('"+sqlText(dArray.getJSONObject(p).getString("exerciseId").toString())+"',"
    	                					+lang+",'"
    	                					+sqlText(dArray.getJSONObject(p).getString("Name").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("func").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("proced").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("note").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("comment").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("createdTime").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("category").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("videoUrl").toString())+"','"
    	                					+sqlText(dArray.getJSONObject(p).getString("exerciseImage").toString())+"'"
    	                					+")");
								}
                				
                				cmap = new HashMap<String,Object>();
                				cmap.put("p_c_title", dayNo);
                				cmap.put("p_e_name", dArray.getJSONObject(p).getString("Name").toString());
                				cmap.put("p_e_url", dArray.getJSONObject(p).getString("videoUrl").toString());
                				cmap.put("p_e_id", dArray.getJSONObject(p).getString("exerciseId").toString());
                				cList.add(cmap);
                				
                			}
                			Log.i("", "tag ddd=d "+j);
            			}
            			groups.add(gmap);
            			children.add(cList);
        			}
        		}catch(Exception e){
        			errorString = e.getMessage();
        		}
    		}
    		return null;
    	}
    	@Override
    	protected void onPostExecute(String result){
    		// Cleared first, before anything else in onPostExecute.
    		iListTask = null;
    		mgroupList.addAll(groups);
    		mchildList.addAll(children);

    		try{
    			if(errorString==null){
    			// The adapter is told of the new rows only here, after a parse with no error.
    			iExAdapter.notifyDataSetChanged();
    			tv_strength_name.setText(strengthName);
    			tv_strength_comment.setText(strengthComment);
    			
    			Log.i("", "tag sssss4="+strengthImage);
    			
    			// The server path prefix is stripped to find the cached file. For example,
    			// "pictures/strengthImages/a.jpg" maps to app_img_path plus "a.jpg". When that
    			// file is missing, the loader fetches it and the view tag holds the full server
    			// URL.
    			if(comFunction.isFileExist(getString(R.string.app_img_path)+strengthImage.replace("pictures/strengthImages/", ""))){
        			iv_strength_bg.setImageBitmap(comFunction.createBitmapByLocal2(getString(R.string.app_img_path)+strengthImage.replace("pictures/strengthImages/", ""),programDesActivity.this));
        		}else{
        			ImageLoaderTask iImageLoaderTask = new ImageLoaderTask();
        			//加载图片
        			iv_strength_bg.setTag(isPreferences.getSp().getString("defaultServerUrl", "")+strengthImage);
            		iImageLoaderTask.loadBitmap4(iv_strength_bg,getString(R.string.app_img_path)+strengthImage.replace("pictures/strengthImages/", ""),programDesActivity.this);
        		}
    			
    			// tosql is set only when at least one new exercise was found. Otherwise it stays
    			// empty and is passed as p_sql to the add screen in that state.
    			if(!tsql.equals(""))tosql=sql+tsql+";";
    			
    				
    			}else{
    				comFunction.toastMsg(errorString, programDesActivity.this);
        			errorString=null;
    			}
    		}catch(Exception e){

    		}
    	}
    }
}
