/*
 * A registration step that picks a birthday, stores it in the r_birthday preference and opens
 * regThreeActivity; back clears the preference and closes the screen.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solroro.pref.sPreferences;

public class regTwoActivity extends Activity implements View.OnClickListener{

	private sPreferences isPreferences;
	private Button btn_back;
	private DatePicker dp_birthday;
	private TextView tv_next;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reg_two);
		isPreferences=new sPreferences(this);
		initMain();
	}
	private void initMain(){
		btn_back=(Button)this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_next=(TextView)this.findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		dp_birthday=(DatePicker)this.findViewById(R.id.dp_birthday);
		// Capping the picker at now prevents choosing a future birthday.
		dp_birthday.setMaxDate(System.currentTimeMillis());
		// The picker opens on 1 January 1990; DatePicker months are zero-based, so 0 means
		// January.
		dp_birthday.updateDate(1990, 0, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	// Backing out clears any birthday stored by an earlier press of Next.
        	isPreferences.updateSp("r_birthday", "");
        	finish();
            break;
        case R.id.tv_next:
        	// ddMMyyyy, as memberActivity reads birthDate
        	isPreferences.updateSp("r_birthday", String.format("%02d%02d%d", dp_birthday.getDayOfMonth(), dp_birthday.getMonth()+1, dp_birthday.getYear()));
        	startActivity(new Intent(this, regThreeActivity.class));
        	break;
		}
	}
}
