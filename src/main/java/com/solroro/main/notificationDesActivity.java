/*
 * Shows one notification's text, taken from the "n_id" and "n_content" extras of the starting
 * intent. On opening it passes the id to BeanHelper.updateNotifi; the back button only closes the
 * screen.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.pref.sPreferences;

public class notificationDesActivity extends Activity implements View.OnClickListener {

	private Button btn_back;
	private TextView tv_content;
	private String n_id;
	private String n_content;
	private sPreferences    isPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_des);
		
		isPreferences=new sPreferences(this);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

	    tv_content = (TextView)findViewById(R.id.tv_content);
		
	    Intent in = getIntent();
	    Bundle bundle=in.getExtras();
	    // The starting intent must carry extras; with none, getExtras returns null and this line
	    // throws.
	    n_id = bundle.getString("n_id");
	    n_content = bundle.getString("n_content");
	    
	    BeanHelper.updateNotifi(this, n_id);
	    
	    tv_content.setText(n_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_back:
			finish();
			break;
		
		default:
			break;
		}
	}
}
