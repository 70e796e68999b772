/*
 * Shows a home screen with a background chosen by time of day, a fan-out menu of three shortcut
 * buttons, and the list of exercises for the current date, fetched from a server. onCreate sets up
 * helpers and calls initMain, which binds views, wires the click listeners and starts one
 * ExercisesTask through getExercises. The task builds rows off the UI thread; onPostExecute
 * appends them to exerciseslist, the list the SimpleAdapter reads, and then shows either the plan
 * view or the no-plan image. isBtnShowing is shared by toggleComposerButtons, the click handler
 * and the click animation, and onResume repaints the background and refetches when either of two
 * preference flags is set.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.AsyncImageLoader;
import com.solroro.wgt.InOutImageButton;
import com.solroro.wgt.animation.ComposerButtonAnimation;
import com.solroro.wgt.animation.ComposerButtonGrowAnimationIn;
import com.solroro.wgt.animation.ComposerButtonGrowAnimationOut;
import com.solroro.wgt.animation.ComposerButtonShrinkAnimationOut;
import com.solroro.wgt.animation.InOutAnimation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class homeActivity  extends Activity implements View.OnClickListener
{
	private LinearLayout ll_body;
	  
     
	private ImageView iv_today_plan_finish_line,iv_noplan;
	private TextView tv_day,tv_today_plan,tv_today_plan_finish,tv_news,tv_about,tv_shop;
	private ProgressBar pb_finishper;
	private AsyncImageLoader mAsyncImageLoader;
	private ListView lv_exercises;
	/**
	 * Backing list of iSimpleAdapter. Each map holds e_id, e_name and e_gtimes, and only the last
	 * two are bound to views.
	 */
	private List<HashMap<String, Object>> exerciseslist;
	private SimpleAdapter iSimpleAdapter;
	/**
	 * Non-null while a fetch is running. getExercises starts a task only when this is null and
	 * onPostExecute resets it, so overlapping calls never send a second request.
	 */
	private ExercisesTask iExercisesTask; 
	private LinearLayout ll_today_plan;
	
	/**
	 * Captured once in onCreate and sent as currDate on every fetch, so reloads triggered in
	 * onResume still use the date from when the activity was created.
	 */
	private String currDate;
	
	/* preferences */
	private sPreferences isPreferences;
	
	private InOutImageButton iv_more_about,iv_more_news,iv_more_shop;
	
	private View rl_more;
	  
	/**
	 * True while the menu buttons are expanded. toggleComposerButtons flips it and
	 * startComposerButtonClickedAnimations forces it to false.
	 */
	private boolean isBtnShowing;
	
	private ViewGroup composerButtonsWrapper;
	   
    private View iv_more;
    
    private Animation rotateStoryAddButtonIn,rotateStoryAddButtonOut;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.home);
		
		isPreferences = new sPreferences(this);
		mAsyncImageLoader = new AsyncImageLoader((SBApplication)getApplication());
		currDate = comFunction.getDateToString(new Date());
		
		overridePendingTransition(R.anim.push_in, R.anim.push_out);		
		
		initMain();
	}

	private void initMain()
	{
		ll_body = (LinearLayout) findViewById(R.id.ll_body);
	  
		ll_today_plan = (LinearLayout)findViewById(R.id.ll_today_plan);
		// The plan area stays hidden until the first fetch finishes; onPostExecute makes it
		// visible on every outcome, errors included.
		ll_today_plan.setVisibility(View.GONE);
		  
		// setBodyBg reads ll_body and mAsyncImageLoader, so it must run after ll_body is found
		// here and after onCreate has built the loader.
		setBodyBg();
		
		pb_finishper = (ProgressBar)findViewById(R.id.pb_finishper);
		tv_today_plan = (TextView)findViewById(R.id.tv_today_plan);
		tv_today_plan_finish = (TextView)findViewById(R.id.tv_today_plan_finish);
		iv_today_plan_finish_line = (ImageView)findViewById(R.id.iv_today_plan_finish_line);
		iv_noplan = (ImageView)findViewById(R.id.iv_noplan);
		
		tv_day = (TextView)findViewById(R.id.tv_day);
		tv_news = (TextView)findViewById(R.id.tv_news);
		tv_about = (TextView)findViewById(R.id.tv_about);
		tv_shop = (TextView)findViewById(R.id.tv_shop);
		tv_news.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		tv_shop.setOnClickListener(this);
		
		iv_more_news = (InOutImageButton)findViewById(R.id.iv_more_news);
		iv_more_about = (InOutImageButton)findViewById(R.id.iv_more_about);
		iv_more_shop = (InOutImageButton)findViewById(R.id.iv_more_shop);
		iv_more_news.setOnClickListener(this);
		iv_more_about.setOnClickListener(this);
		iv_more_shop.setOnClickListener(this);
		 
		composerButtonsWrapper = (ViewGroup) findViewById(R.id.composer_buttons_wrapper);
		rl_more = findViewById(R.id.rl_more);
		iv_more = findViewById(R.id.iv_more);
		
		rotateStoryAddButtonIn = AnimationUtils.loadAnimation(homeActivity.this, R.anim.rotate_story_add_button_in);
		rotateStoryAddButtonOut = AnimationUtils.loadAnimation(homeActivity.this, R.anim.rotate_story_add_button_out);
		
		iv_more.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{   
				toggleComposerButtons();
			}
		}); 			 		 
	 		
		rl_more.startAnimation(new ComposerButtonGrowAnimationIn(200)); 
		tv_day.setText(comFunction.getDateToString6(this, new Date())) ;
		
		exerciseslist = new ArrayList<HashMap<String, Object>>();
		lv_exercises = (ListView)findViewById(R.id.lv_exercises);
		// The adapter keeps a reference to exerciseslist, so later changes must be made to this
		// same list object and followed by notifyDataSetChanged.
		iSimpleAdapter = new SimpleAdapter(this, exerciseslist, R.layout.home_exs_list_item, new String[]{
				"e_name", "e_gtimes" }, 
				new int[]{ R.id.tv_ename, R.id.tv_egtimes });
		lv_exercises.setAdapter(iSimpleAdapter);
		
		getExercises();
	}

   /**
    * Replays the container's grow-in animation using an overshoot interpolator with tension 2.
    */
   private void reshowComposer()
   {   
      Animation scaleAnim = new ComposerButtonGrowAnimationIn(300);
      scaleAnim.setInterpolator(new OvershootInterpolator(2));
      rl_more.startAnimation(scaleAnim);
   }
	
	/**
	 * Opening tints the wrapper, shows the three text labels, animates the buttons in and rotates
	 * iv_more; closing reverses each of these steps. The flag flips last, so successive calls
	 * alternate: from closed, two calls open the menu and then close it.
	 */
	private void toggleComposerButtons()
	{
		if (!this.isBtnShowing)
		{
			composerButtonsWrapper.setBackgroundColor(this.getResources().getColor(R.color.e_transparent2));

			tv_news.setVisibility(View.VISIBLE);
			tv_about.setVisibility(View.VISIBLE);
			tv_shop.setVisibility(View.VISIBLE);
			
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,InOutAnimation.Direction.IN);
			iv_more.startAnimation(rotateStoryAddButtonIn);
		}
		else
		{
			composerButtonsWrapper.setBackgroundColor(this.getResources().getColor(R.color.transparent));

			tv_news.setVisibility(View.GONE);
			tv_about.setVisibility(View.GONE);
			tv_shop.setVisibility(View.GONE);
			
			ComposerButtonAnimation.startAnimations(composerButtonsWrapper,InOutAnimation.Direction.OUT);
			iv_more.startAnimation(rotateStoryAddButtonOut);
		}
		this.isBtnShowing = !this.isBtnShowing;
	}
	
	/**
	 * Passes the clicked view and its Runnable to startComposerButtonClickedAnimations.
	 */
	private class ComposerLauncher implements View.OnClickListener
	{
		private final Class<? extends Activity> cls;
		private final Runnable runnable;
		
		private ComposerLauncher(Class<? extends Activity> c, Runnable runnable) {
			this.cls = c;
			this.runnable = runnable;
		}
		
		@Override
		public void onClick(View v) {
			startComposerButtonClickedAnimations(v, this.runnable);
		}
	}
	
	/**
	 * Marks the menu closed, then plays an anticipating shrink-out on iv_more. The Runnable runs
	 * only from onAnimationEnd, so any action it starts waits for the shrink to finish.
	 */
	private void startComposerButtonClickedAnimations(View clickedView,final Runnable runnable) {
	      this.isBtnShowing = false;
	      
	      Animation shrinkOut1 = new ComposerButtonShrinkAnimationOut(300);
	      Animation shrinkOut2 = new ComposerButtonShrinkAnimationOut(300);
	      Animation growOut = new ComposerButtonGrowAnimationOut(300);
	      shrinkOut1.setInterpolator(new AnticipateInterpolator(2));
	      shrinkOut1.setAnimationListener(new Animation.AnimationListener()
	      {
	         @Override
	         public void onAnimationEnd(Animation animation)
	         {
	            iv_more.clearAnimation();
	            	            
	            if (runnable!=null)
	            	runnable.run();
	         }

	         @Override
	         public void onAnimationRepeat(Animation animation)
	         {                     
	         }

	         @Override
	         public void onAnimationStart(Animation animation)
	         {                     
	         }
	      });
	      
	      iv_more.startAnimation(shrinkOut1);
	   } 
	
	public void getExercises()
	{ 	
		if (!comFunction.isWiFi_3G(this))
		{
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		}
		else
		{
			if (iExercisesTask == null)
			{
				iExercisesTask = new ExercisesTask();
				iExercisesTask.execute();
			}
		}
	}
	
	/**
	 * onPreExecute shows a cancelable progress dialog and builds the request path, doInBackground
	 * calls the server and parses the reply into rows, and onPostExecute merges the rows and
	 * updates the views. Fields written in the background are read only in onPostExecute, after
	 * doInBackground has returned.
	 */
	private class ExercisesTask extends AsyncTask<String, Void, String>
	{
		final ProgressDialog pd = new ProgressDialog(homeActivity.this);
		String act,errorString;
		JSONObject jobj = null,js_input = null;
		/**
		 * Kept as text and parsed as a float in onPostExecute; it stays "0" unless a reply with a
		 * plan is parsed.
		 */
		String finishPer = "0";
		JSONArray jArray = null;
		HashMap<String, Object> map;
		/** Today's rows, handed to the list on the UI thread (onResume may clear it meanwhile). */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		/**
		 * Status from the reply: 2 means there is no plan and parsing is skipped. The initial 1 is
		 * kept when the request fails.
		 */
		int success = 1;
		
		@Override
        protected void onPreExecute()
		{
            // NOTE: You can call UI Element here.
			
            // Start Progress Dialog (Message) 
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null; 
			
			js_input = new JSONObject();
			  
			// The language code is 1 when the stored defaultLanguage is "zh" or missing, and 2 for
			// any other value. For example, m_id "7" with the default gives
			// "trainee-exercisesOfCurrProgramByDate/7?currDate=<date>&languages=1".
			if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh"))
			{
			    act = "trainee-exercisesOfCurrProgramByDate/"+isPreferences.getSp().getString("m_id", "")+"?currDate="+currDate+"&languages=1" ;
			}
			else
			{
				act =  "trainee-exercisesOfCurrProgramByDate/"+isPreferences.getSp().getString("m_id", "")+"?currDate="+currDate+"&languages=2" ;
			}
		}

		@Override
		protected String doInBackground(String... args)
		{
			// The result is read by index: element 0 equal to "0" marks a failure, with element 1
			// as the error text; otherwise element 2 is parsed as the JSON body.
			String requery[] = comFunction.getDataFromServer_G(homeActivity.this,act,js_input,isPreferences.getSp().getString("m_loginid",""),isPreferences.getSp().getString("m_password",""),"2");
			Log.i("","tag sssss56="+requery[2])	;  
			if (requery[0].equals("0"))
			{
				
				// A failure with a null message leaves errorString null, so onPostExecute takes
				// the success path with success 1 and no rows, which shows the no-plan view.
				if (requery[1]!=null)
				{
					errorString = requery[1];
				}
			}else
			{
				try
				{
					jobj = new JSONObject(requery[2]);
					success = jobj.getInt("success");
					Log.i("","tag sssss56=3==="+success)	;
					if (success!=2)
					{
					finishPer = jobj.getString("finishPer").toString();
					jArray = jobj.getJSONArray("exercises");
					
					int len = jArray.length();
					for (int i=0;i<len;i++)
					{
						map = new HashMap<String, Object>();	 
						map.put("e_id", jArray.getJSONObject(i).getString("exerciseId").toString());
						map.put("e_name", jArray.getJSONObject(i).getString("Name").toString());					 
						// The group value is followed by tv_ex_g_times with its "%d$s" token
						// replaced by times. For example, group "3", times "12" and a string
						// "x%d$s" give "3x12".
						map.put("e_gtimes", jArray.getJSONObject(i).getString("group").toString()+getString(R.string.tv_ex_g_times).replace("%d$s",jArray.getJSONObject(i).getString("times").toString()));  
					    rows.add(map);
					}  
					}
				}catch(Exception ex)
				{
					// Any parse failure, such as a missing key, becomes errorString. Rows added
					// before the failure stay in rows and are still appended in onPostExecute.
					errorString = ex.getMessage();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{   
			  
			// Cleared first so that a later getExercises call can start a new task.
			iExercisesTask = null;
			// Appended before the outcome is checked, whatever that outcome is.
			exerciseslist.addAll(rows);
			try
			{
				// Dismiss Progress Dialog  
				if (pd.isShowing()) pd.dismiss();
				
				if (errorString == null)
				{
					if (success==2)
					{
						tv_today_plan.setText(getString(R.string.tv_today_noplan));
						tv_today_plan_finish.setVisibility(View.GONE);
						iv_today_plan_finish_line.setVisibility(View.GONE);
						pb_finishper.setVisibility(View.GONE);
						lv_exercises.setVisibility(View.GONE);
						iv_noplan.setVisibility(View.VISIBLE);
					}else
					{
						// The task's rows were added above; the adapter learns of them only here.
						iSimpleAdapter.notifyDataSetChanged();
						// An empty list with a status other than 2 is shown the same way as having
						// no plan.
						if (exerciseslist.size()==0)
						{	
							tv_today_plan.setText(getString(R.string.tv_today_noplan));
							tv_today_plan_finish.setVisibility(View.GONE);
							iv_today_plan_finish_line.setVisibility(View.GONE);
							pb_finishper.setVisibility(View.GONE);
							lv_exercises.setVisibility(View.GONE);
							iv_noplan.setVisibility(View.VISIBLE); 
						}else
						{
							tv_today_plan.setText(getString(R.string.tv_today_plan));
							tv_today_plan_finish.setVisibility(View.VISIBLE);
							iv_today_plan_finish_line.setVisibility(View.VISIBLE);
							pb_finishper.setVisibility(View.VISIBLE);
							lv_exercises.setVisibility(View.VISIBLE);
							iv_noplan.setVisibility(View.GONE);
						}
						// The percentage is truncated toward zero, so "66.7" sets progress 66. A
						// non-numeric value throws, and the catch below drops it after the
						// visibility changes above have already been applied.
						pb_finishper.setProgress((int)Float.parseFloat(finishPer));
					}
				}
				else
				{
					comFunction.toastMsg(errorString,homeActivity.this);
					errorString = null;
				} 
			}
			catch (Exception e) {}
			ll_today_plan.setVisibility(View.VISIBLE);
        }
	}
	
	/* Picks the background image for the current time of day */
    private void setBodyBg()
    {
    	// The ranges treat the value as hours times 100 plus minutes. For example, 1405 falls in
    	// the 800–1600 block, so bg_two is loaded and bg_one is recycled.
    	int nt = Integer.parseInt(comFunction.getTodayTime2());
    	// Stays empty in the 600–800 block, so nothing is recycled then. A value outside every
    	// range keeps bg_one.
    	String rpmppath = "";
    	String mppath = getString(R.string.app_img_path)+"bg_one.jpg" ;
    	/* 6:00~8:00 */
    	if (nt>=600 && nt<800) 
    		  	mppath = getString(R.string.app_img_path)+"bg_one.jpg" ;
    	/* 8:00~16:00 */ 
    	if (nt>=800 && nt<1600)
    	{
    		rpmppath = getString(R.string.app_img_path)+"bg_one.jpg" ;
    		mppath = getString(R.string.app_img_path)+"bg_two.jpg" ;	
    	}
    	/* 16:00~18:00  */
    	if (nt>=1600 && nt<1800)
    	{
    		rpmppath = getString(R.string.app_img_path)+"bg_two.jpg" ;
    		mppath = getString(R.string.app_img_path)+"bg_three.jpg" ;
    	}
    	/* 18:00~24:00 */
    	if (nt>=1800 && nt<=2359)
    	{
    		rpmppath = getString(R.string.app_img_path)+"bg_three.jpg" ;
    		mppath = getString(R.string.app_img_path)+"bg_four.jpg" ;  
    	}
    	/* 0:00~6:00 */
    	if (nt>=0 && nt<600)
    	{   
    		rpmppath = getString(R.string.app_img_path)+"bg_three.jpg" ;
    		mppath = getString(R.string.app_img_path)+"bg_four.jpg" ;  
    	}  
    	    	   
    	mAsyncImageLoader.loadBitmap(ll_body,mppath);
    	// Only the image of the preceding time block is recycled. The 0–600 and 1800–2359 blocks
    	// both load bg_four and recycle bg_three.
    	if (!rpmppath.equals(""))
		mAsyncImageLoader.recycleBitmap(rpmppath);
    }
    
    @Override
    protected void onResume()
    {     
    	// ll_body is null only before initMain has run. Repainting here lets the background follow
    	// the time block when the user returns to the screen.
    	if (ll_body!=null)
    		setBodyBg();
    	
    	if (isPreferences.getSp().getBoolean("pchange_home", false))
    	{   
    		  Log.i("","tag sssdodod===");
    		// The flag is cleared before refetching so the reload happens once. The list is
    		// cleared first so new rows replace the old ones instead of appending, and the
    		// adapter is told at once.
    		isPreferences.updateSp("pchange_home", false);
    		exerciseslist.clear();
    		iSimpleAdapter.notifyDataSetChanged();
			getExercises();
    	}else
		if (isPreferences.getSp().getBoolean("echange_home", false))
		{
			isPreferences.updateSp("echange_home", false);
			exerciseslist.clear();
			iSimpleAdapter.notifyDataSetChanged();
			getExercises();
		} 
		
    	super.onResume();
    }

	@Override
	public void onClick(View v) {
		 // Each text label and its matching image button open the same screen, after a toggle that
		 // closes the menu if it was open. News opens homeNewsListActivity; about and shop open
		 // homeNewsActivity with ntype 4 and 6.
		 switch(v.getId())
		 {
		   case R.id.tv_news:
			   toggleComposerButtons();
			   startActivity(new Intent(this, homeNewsListActivity.class));
			   break;
		   case R.id.iv_more_news:
			   toggleComposerButtons();
			   startActivity(new Intent(this, homeNewsListActivity.class));
			   break;	   
		   case R.id.tv_about:
			   toggleComposerButtons();
			   startActivity(new Intent(this, homeNewsActivity.class).putExtra("ntype", 4));
			   break;
		   case R.id.iv_more_about:
			   toggleComposerButtons();
			   startActivity(new Intent(this, homeNewsActivity.class).putExtra("ntype", 4));
			   break;
		   case R.id.tv_shop:
			   toggleComposerButtons();
		       startActivity(new Intent(this, homeNewsActivity.class).putExtra("ntype", 6));
			   break;
		   case R.id.iv_more_shop:
			   toggleComposerButtons();
		       startActivity(new Intent(this, homeNewsActivity.class).putExtra("ntype", 6));
			   break;
		 }	
	}
	@Override
    protected void onDestroy()
    {
    	Log.i("","tag ondestroy=homeActivity");
    	super.onDestroy();
    }
}
