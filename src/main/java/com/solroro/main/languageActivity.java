/*
 * Lets the user pick Chinese or English and saves the choice only when OK is pressed. onCreate
 * marks the stored language; row taps change only the tick icons and the pending clang; OK
 * compares clang with the stored "defaultLanguage". If it differs, OK writes the new value, sets
 * "isLanguageChange" true and calls setLocalLanguage; otherwise the flag is set false. Back leaves
 * the stored preferences untouched.
 */
package com.solroro.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solroro.pref.sPreferences;

public class languageActivity extends Activity implements View.OnClickListener{

	private Button btn_back;
	
	private Button btn_ok;
	private ImageView iv_lang_cn;
	private ImageView iv_lang_en;
	private RelativeLayout rl_lang_cn;
	private RelativeLayout rl_lang_en;
	
    private sPreferences isPreferences;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language);
		
		isPreferences = new sPreferences(this);
		
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        rl_lang_cn = (RelativeLayout)findViewById(R.id.rl_lang_cn);
        rl_lang_cn.setOnClickListener(this);
        rl_lang_en = (RelativeLayout)findViewById(R.id.rl_lang_en);
        rl_lang_en.setOnClickListener(this);
        
        iv_lang_cn = (ImageView)findViewById(R.id.iv_lang_cn);
        iv_lang_en = (ImageView)findViewById(R.id.iv_lang_en);
        // Any stored value other than "zh" is treated as English, for both the tick and clang.
        if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
        	iv_lang_cn.setVisibility(View.VISIBLE);
        	iv_lang_en.setVisibility(View.GONE);
        	clang = "zh";
        }else{
        	iv_lang_cn.setVisibility(View.GONE);
        	iv_lang_en.setVisibility(View.VISIBLE);
        	clang = "en";
        }
	}
	
	/**
	 * Field initialisers run at construction, before onCreate, so this default is always
	 * overwritten by the stored language above.
	 */
	private String clang = "zh";  //默认为中文

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			// Nothing is written to preferences on this path, so the pending selection is dropped.
			clang = "zh";
			this.finish();
			break;
		case R.id.rl_lang_cn:
        	iv_lang_cn.setVisibility(View.VISIBLE);
        	iv_lang_en.setVisibility(View.GONE);
        	clang = "zh";
			break;
		case R.id.rl_lang_en:
        	iv_lang_cn.setVisibility(View.GONE);
        	iv_lang_en.setVisibility(View.VISIBLE);
        	clang = "en";
			break;
		case R.id.btn_ok:
			// only a changed selection is saved and flagged
			if (!isPreferences.getSp().getString("defaultLanguage", "zh").toString().equals(clang)){
				isPreferences.updateSp("defaultLanguage", clang);
				isPreferences.updateSp("isLanguageChange", true);
				// Called only after both preference writes, and only when the language really
				// changed.
				isPreferences.setLocalLanguage();
			} else{
				// Resetting the flag means it always describes the latest OK press: stored "zh"
				// with clang "zh" gives false, while picking "en" gives true.
				isPreferences.updateSp("isLanguageChange", false);
			}
			this.finish();
			break;
		}
	}
}
