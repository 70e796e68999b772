/*
 * Height step of registration: a vertical ruler inside an ObservableScrollView is read as
 * centimetres from the offset reported when scrolling stops. The height is shown on screen in
 * metres. It is kept in int_value, which is saved as r_m in preferences before regFourActivity
 * opens.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.ObservableScrollView;

public class regThreeActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private ImageView iv_weight;
	private TextView weight_value;
	private TextView tv_next;
	private ObservableScrollView scrollView;
	/**
	 * int_margin is the ruler's top and bottom margin, and int_value is the chosen height in
	 * centimetres.
	 */
	private int int_margin,int_value;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reg_three);
		isPreferences=new sPreferences(this);

		initMain();
	}
	private void initMain(){
		// This is half of the screen height left after the status bar and 46dp. Used as the top
		// and bottom margin, it lets the ruler's ends scroll to the middle of that area.
		int_margin = (int) ((getResources().getDisplayMetrics().heightPixels-comFunction.getStatusHeight(this) - 46 * getResources().getDisplayMetrics().density)/2);
		int ivWidth=(int)(80 * this.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ivWidth,LinearLayout.LayoutParams.FILL_PARENT);
        lp.setMargins(0, int_margin, 0, int_margin);
        iv_weight=(ImageView)this.findViewById(R.id.iv_weight);
        iv_weight.setLayoutParams(lp);
        // 235 cm is the value that offset 0 gives in the listener below.
        int_value=235;
        
        btn_back=(Button)this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        
        tv_next=(TextView)this.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        weight_value=(TextView)this.findViewById(R.id.weight_value);
        scrollView=(ObservableScrollView)this.findViewById(R.id.weight_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {  
		            @Override  
		            public boolean onTouch(View v, MotionEvent event) {  
		            	if (event.getAction() == MotionEvent.ACTION_UP) {  
		            		// Lifting the finger starts the scroller task. int_value and the text
		            		// update only in the stop listener.
		            		scrollView.startScrollerTask();
		            	}
		            	return false;
		            }
		        });
		        // Every 14 pixels of scroll is one centimetre, counting down from 235
		        scrollView.setOnScrollStopListner(new ObservableScrollView.OnScrollStopListner() {
					
					@Override
					public void onScrollChange(int i){
						if (i == 0)
						{
							weight_value.setText("2.35");
							int_value=235;
						} else
						{
							// Height falls as the offset grows, using integer division. Offset 840
							// gives 235 - 840/14 = 175, shown as 175/100f = "1.75".
							int_value=235-(i/14);
							weight_value.setText((int_value/(float)100)+"");
						}
					}
				});
        
        // Posted to run after layout. 840 px is 60 steps below 235, so the scroll lands on the 175
        // set here.
        scrollView.post(new Runnable() {
            @Override
            public void run()
            {
            	weight_value.setText("1.75");
            	int_value=175;
            	scrollView.scrollTo(0, 840);
            }
        });
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	// Going back clears the saved height to "0".
        	isPreferences.updateSp("r_m", "0");
        	finish();
            break;
        case R.id.tv_next:
        	// The height is saved in centimetres as text, e.g. "175", not as the metre string on
        	// screen.
        	isPreferences.updateSp("r_m", int_value+"");
        	startActivity(new Intent(this, regFourActivity.class));
        	break;
		}
	}
	
}
