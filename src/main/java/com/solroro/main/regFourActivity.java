/*
 * Weight step of registration: a horizontal ruler image inside an ObservableHorizontalScrollView
 * is read as kilograms from the scroll offset reported when scrolling stops. The shown value is
 * saved as r_kg in preferences when moving on to regFiveActivity.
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

import com.solroro.pref.sPreferences;
import com.solroro.wgt.ObservableHorizontalScrollView;

public class regFourActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private ImageView iv_weight;
	private TextView weight_value;
	private TextView tv_next;
	private ObservableHorizontalScrollView scrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reg_four);
		isPreferences=new sPreferences(this);

		initMain();
	}
	private void initMain(){
		
		btn_back=(Button)this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        
        // The ruler is 60dp high. Margins of half the screen width on each side let its first and
        // last marks scroll to the middle of the screen.
        int ivHeigh=(int) (60 * this.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ivHeigh);
        int ivMargin=this.getResources().getDisplayMetrics().widthPixels/2;
        lp.setMargins(ivMargin, 0, ivMargin, 0);
        
        iv_weight=(ImageView)this.findViewById(R.id.iv_weight);
        iv_weight.setLayoutParams(lp);
        
        weight_value=(TextView)this.findViewById(R.id.weight_value);
        final ObservableHorizontalScrollView scrollView=(ObservableHorizontalScrollView)this.findViewById(R.id.weight_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {  
		            @Override  
		            public boolean onTouch(View v, MotionEvent event) {  
		            	// Lifting the finger starts the view's scroller task. The shown value
		            	// changes only through the stop listener below, never during the drag.
		            	if (event.getAction() == MotionEvent.ACTION_UP) {  
		            		scrollView.startScrollerTask();
		            	}
		            	// Returning false leaves the touch to the scroll view, so it still scrolls
		            	// normally.
		            	return false;
		            }  
		        });
		        // Every 14 pixels of scroll is one kilogram, starting at 25
		        scrollView.setOnScrollStopListner(new ObservableHorizontalScrollView.OnScrollStopListner() {
					
					@Override
					public void onScrollChange(int i){
						if (i == 0)
						{
							weight_value.setText("25");
						} else
						{
							// Integer division rounds partial steps down: offset 100 gives 100/14
							// = 7, shown as 32.
							int value=(i/14)+25;
							weight_value.setText(value+"");
						}
					}
				});
        
        // Posted so the scroll runs after layout. 560 px is 560/14 = 40 steps, and 25 + 40 = 65,
        // which matches the text set just before.
        scrollView.post(new Runnable() {
            @Override
            public void run()
            {
            	weight_value.setText("65");
            	scrollView.scrollTo(560, 0);
            }
        });
        
        tv_next=(TextView)this.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	// Going back clears the saved weight to "0".
        	isPreferences.updateSp("r_kg", "0");
        	finish();
            break;
        case R.id.tv_next:
        	// The saved value is the displayed text, so it stays the 65 default until a scroll
        	// stops somewhere else.
        	isPreferences.updateSp("r_kg", weight_value.getText().toString());
        	startActivity(new Intent(this, regFiveActivity.class));
        	break;
		}
	}
	
}
