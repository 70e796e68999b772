/*
 * Shows five swipeable splash images, from the Chinese or English set depending on
 * "defaultLanguage", with a page indicator that follows the selected page. The last page uses a
 * second layout whose join and login links open registration and login. Images come from
 * AsyncImageLoaderByPath, either straight away or through mImageCallback. Back must be pressed
 * twice within two seconds to leave for welcomeActivity.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solroro.map.AsyncImageLoaderByPath;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class launcherActivity extends Activity{
	
	private sPreferences isPreferences;
	
	private PageIndicatorView  pv_main_map_list;
	
	private ViewPager viewPager;
	private List<ImageView> imageViews;
	private List<View> listViews;
	private AsyncImageLoaderByPath iAsyncImageLoaderByPath;
	
	/**
	 * Points at launchers_zh or launchers_en; index i is the image for page i.
	 */
	private String[] launchers;
	
	private String[] launchers_zh;
	private String[] launchers_en;
	
	private TextView tv_join;
	private TextView tv_login;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		
		isPreferences = new sPreferences(this);
		
		iAsyncImageLoaderByPath = new AsyncImageLoaderByPath(this);
		// Exactly five paths per language, matching the five pages built below and the indicator's
		// total.
		launchers_zh = new String[]{
		  getString(R.string.app_img_zh_path)+"splash_zh_1.png", 
		  getString(R.string.app_img_zh_path)+"splash_zh_2.png",  
		  getString(R.string.app_img_zh_path)+"splash_zh_3.png",  
		  getString(R.string.app_img_zh_path)+"splash_zh_4.png",  
		  getString(R.string.app_img_zh_path)+"splash_zh_5.png",  };
		
		launchers_en = new String[]{
				  getString(R.string.app_img_en_path)+"splash_en_1.png", 
				  getString(R.string.app_img_en_path)+"splash_en_2.png",  
				  getString(R.string.app_img_en_path)+"splash_en_3.png",  
				  getString(R.string.app_img_en_path)+"splash_en_4.png",  
				  getString(R.string.app_img_en_path)+"splash_en_5.png",  };
		
		if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh"))
			launchers = launchers_zh;
		else
			launchers = launchers_en;
		
        /**
		 * 界面出入动画
		 * enterAnim        弹入画面的动画资源ID
		 * exitAnim         弹出画面的动画资源ID
		 */
		overridePendingTransition(R.anim.push_in,R.anim.push_out);
        
		viewPager = (ViewPager) findViewById(R.id.vp_main);
		
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();

		View v = mInflater.inflate(R.layout.img_view, null);
		initImgView(v, launchers[0]);
		listViews.add(v);
		
		v = mInflater.inflate(R.layout.img_view, null);
		initImgView(v, launchers[1]);
		listViews.add(v);
		
		v = mInflater.inflate(R.layout.img_view, null);
		initImgView(v, launchers[2]);
		listViews.add(v); 
		
		v = mInflater.inflate(R.layout.img_view, null);
		initImgView(v, launchers[3]);
		listViews.add(v); 
			
		// The fifth page uses img_view2, which adds the join and login links read just below.
		v = mInflater.inflate(R.layout.img_view2, null);
		initImgView(v, launchers[4]);

		tv_join = (TextView) v.findViewById(R.id.tv_join);
		tv_login = (TextView) v.findViewById(R.id.tv_login);

		tv_join.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
				startActivity(new Intent(launcherActivity.this,regOneActivity.class));
			}
	    } );
		
		tv_login.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
				startActivity(new Intent(launcherActivity.this,loginActivity.class));
			}
	    } );

		listViews.add(v); 

        // The pager shares listViews with the adapter, so the view order here is the page order.
        viewPager.setAdapter(new MyPagerAdapter(listViews));
//      可以通过如下方法直接设置ViewPager当前条目：
        viewPager.setCurrentItem(0);
        
        pv_main_map_list = (PageIndicatorView) findViewById(R.id.pv_main_map_list);
        // Hard-coded to match the five views in listViews; changing the page count means changing
        // both.
        pv_main_map_list.setTotalPage(5);
        pv_main_map_list.setCurrentPage(0);
        
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
    }
    
    /**
     * Sets the image only for a non-null bitmap, so a failed load keeps whatever the ImageView
     * already shows.
     */
    private AsyncImageLoaderByPath.ImageCallback mImageCallback = new AsyncImageLoaderByPath.ImageCallback() {
		public void imageLoaded(Bitmap imageBitmap, ImageView imageView, String imagePath) {
			if (imageBitmap != null){ 
				imageView.setImageBitmap(imageBitmap);
			}	
		}
	};
	
	/**
	 * A bitmap returned at once is shown right away; otherwise the image is left to
	 * mImageCallback.
	 */
	private void initImgView(View v, String launcher){
	    ImageView iv_view = (ImageView) v.findViewById(R.id.iv_view);   
	    
	    Bitmap iBitmap = iAsyncImageLoaderByPath.loadBitmapByPath(launcher,iv_view,mImageCallback);
        if (iBitmap != null){
        	iv_view.setImageBitmap(iBitmap);
        } 
	}
    
    
    /**
     * Serves prebuilt views from a fixed list instead of inflating per page.
     */
    public class MyPagerAdapter extends PagerAdapter {    
        public List<View> mListViews;
        
        public MyPagerAdapter(List<View> mListViews) {    
            this.mListViews = mListViews;    
        }    

        /**
         * Only detaches the view from the pager; it stays in mListViews and is added again by
         * instantiateItem.
         */
        @Override     
        public void destroyItem(View container, int position, Object object) {    
            ((ViewPager)container).removeView(mListViews.get(position));    
        }    

        @Override     
        public void finishUpdate(View container) {    
            
        }    
     
        @Override    
        public int getCount() {               
            return mListViews.size();    
        }    
           
        /**
         * getCount is 5, so every position 0–4 passes the check, adds its view at child index 0
         * and returns that same view as the page key.
         */
        @Override    
        public Object instantiateItem(View container, int position) {

        	if (position < 5)
        		((ViewPager)container).addView(mListViews.get(position % 5), 0); 
        	
            return mListViews.get(position % 5);//返回该View 
        }    

        /**
         * Pages are keyed by the view itself, so identity is the match.
         */
        @Override     
        public boolean isViewFromObject(View view, Object object) {     
            return view==object;    
        }    
        
        @Override    
        public void restoreState(Parcelable state, ClassLoader loader) {   
            
        }    

        /**
         * No pager state is saved, so a recreated pager starts from the adapter's current list.
         */
        @Override    
        public Parcelable saveState() {    
            return null;    
        }    
       
        @Override   
        public void startUpdate(View container) {   
            
        }          
    }
    
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
            
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        /**
         * Keeps the indicator in step with swipes; the 0-based position matches setCurrentPage(0)
         * in onCreate.
         */
        public void onPageSelected(int position) {

        	pv_main_map_list.setCurrentPage(position);
        }
    }

    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press
     * always show it.
     */
    long exitTime = 0;

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: press at t shows the toast and stores t; a second press at t+1500 is within
		// 2000 ms and opens welcomeActivity, while one at t+2500 shows the toast again.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			// 判断2次点击事件时间
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getString(R.string.app_exit),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
			    // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing welcomeActivity
			    // in the task.
			    startActivity(new Intent(launcherActivity.this,
			    		welcomeActivity.class)
				  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// The back key is always consumed, so this activity never finishes through the default
			// back handling.
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}

	}
}
