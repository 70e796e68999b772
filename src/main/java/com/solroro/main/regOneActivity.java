/*
 * First registration step: the user picks a sex with two image buttons, stored in preferences as
 * r_sex (0 for the man icon, 1 for the woman icon); regFiveActivity later sends it as Sex. Each
 * tap writes the choice immediately, so Next just opens regTwoActivity. Leaving through either
 * back path sets from_act to "reg_login".
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solroro.pref.sPreferences;

public class regOneActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private ImageView iv_sex_m,iv_sex_w;
	private TextView tv_next;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reg_one);
		isPreferences=new sPreferences(this);
		initMain();
	}
	private void initMain(){
		
		btn_back=(Button)this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
		
		iv_sex_w=(ImageView)this.findViewById(R.id.iv_sex_w);
		iv_sex_w.setOnClickListener(this);
		iv_sex_m=(ImageView)this.findViewById(R.id.iv_sex_m);
		iv_sex_m.setOnClickListener(this);
		
		tv_next=(TextView)this.findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	// The on-screen back button also resets the sex to 0. The hardware back key below only
        	// sets from_act.
        	isPreferences.updateSp("from_act", "reg_login");
        	isPreferences.updateSp("r_sex", 0);
        	finish();
            break;
        case R.id.tv_next:
        	startActivity(new Intent(this, regTwoActivity.class));
        	break;
        case R.id.iv_sex_w:
        	// Acts only when the stored value is 0, so tapping the icon that is already chosen
        	// neither swaps images nor writes preferences.
        	if (isPreferences.getSp().getInt("r_sex", 0) == 0)
        	{
        		iv_sex_w.setImageResource(R.drawable.icon_woman_sel);
        		iv_sex_m.setImageResource(R.drawable.icon_man_unsel);
        		isPreferences.updateSp("r_sex", 1);
        	}
        	break;
        case R.id.iv_sex_m:
        	// Switches back to 0 only when the stored value is 1.
        	if (isPreferences.getSp().getInt("r_sex", 0) == 1)
        	{
        		iv_sex_w.setImageResource(R.drawable.icon_woman_unsel);
        		iv_sex_m.setImageResource(R.drawable.icon_man_sel);
        		isPreferences.updateSp("r_sex", 0);
        	}
        	break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN){
        	isPreferences.updateSp("from_act", "reg_login");
        	finish();
        	// The back press is handled here by finishing directly. False is returned instead of
        	// passing the event to the superclass.
        	return false;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }
	
	
}
