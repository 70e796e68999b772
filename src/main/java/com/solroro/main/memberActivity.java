/*
 * Lets the signed-in member view and edit a profile: nickname, phone, about text, sex, weight,
 * height, birth month and year, and avatar. On creation the wheel pickers get their item lists,
 * then DataTask loads the stored profile and writes it into the views and into the int_* fields.
 * Those int_* fields are the shared state: wheel flings update them through mListener, and
 * UPDataTask reads them back when the save button is pressed. An avatar picked from the gallery or
 * camera goes through a crop step, is saved locally and kept as base64 in str_headPhoto, which the
 * next save sends.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.net.UploadUtil;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.CircularImage;
import com.solroro.wgt.ImageLoaderTask;
import com.solroro.wheelview.TosGallery;
import com.solroro.wheelview.Utils;
import com.solroro.wheelview.WheelView2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides handling clicks, receives the UploadUtil callbacks that toUploadFile registers.
 */
public class memberActivity extends Activity implements OnClickListener,UploadUtil.OnUploadProcessListener{
	private EditText et_m_nickname,et_m_tel,et_m_about;
	private TextView btn_comp,tv_m_email,tv_about,tv_m_sex,tv_m_weight,tv_m_height,tv_m_birthdate;
	private CircularImage civ_avatar;
	private LinearLayout ll_nickname,ll_email,ll_tel,ll_sex,ll_weight,ll_height,ll_birthdate;
	private FrameLayout fl_wv_sex,fl_wv_weight,fl_wv_height,fl_wv_birthdate;
	private LinearLayout ll_m_about;

	private sPreferences isPreferences;
	private String[] wsex,MONTH_NAME;
	/**
	 * Item lists for the wheels; each TextInfo.mIndex is the value mListener reads back for the
	 * chosen position.
	 */
	ArrayList<TextInfo> mSexs = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mWeights = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mHeights = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mYears = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mMonths = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mDays = new ArrayList<TextInfo>();
	private WheelView2 wv_sex,wv_weight,wv_height,wv_year,wv_month,wv_day;
	/**
	 * Weight and height hold wheel positions, not units: int_weight is kg minus 25 and int_height
	 * is cm minus 60. int_month and int_day are zero-based, while int_year is the full year.
	 */
	private int int_sex=0,int_weight=0,int_height=0,int_year=0,int_month=0,int_day=0;
	/**
	 * The February entry is only a placeholder; prepareDayData replaces it with 28 or 29 depending
	 * on the year.
	 */
	private final static int[] DAYS_PER_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31,
        30, 31, 30, 31 };
	/**
	 * The three request codes tell onActivityResult which step of the avatar flow is returning.
	 */
	private final static int IMAGE_REQUEST_CODE = 0;
	private final static int CAMERA_REQUEST_CODE = 1;
	private final static int RESULT_REQUEST_CODE = 2;
	/**
	 * IMAGE_FILE_NAME is set in onCreate from the member id. str_headPhoto stays empty until a
	 * crop succeeds, and a non-empty value makes the save include a new photo.
	 */
	private String IMAGE_FILE_NAME="",str_headPhoto="";
	/**
	 * Set just before the camera starts, so the result and crop steps can find the same temporary
	 * file.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	/**
	 * Each task reference is non-null only while that task runs. It blocks a second start and is
	 * cleared in onPostExecute.
	 */
	private DataTask iDataTask = null;
	private UPDataTask iUPDataTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new sPreferences(this).setLocalLanguage();
		setContentView(R.layout.member);
		isPreferences = new sPreferences(memberActivity.this);
		wsex = new String[]{getString(R.string.tv_sex_m),getString(R.string.tv_sex_w)};
		// For example, an m_id of "42" gives "mlogo_42.jpg". DataTask checks the same name to find
		// a cached avatar.
		IMAGE_FILE_NAME="mlogo_"+isPreferences.getSp().getString("m_id", "")+".jpg";
		MONTH_NAME = getResources().getStringArray(R.array.month_name2);
		overridePendingTransition(R.anim.push_in,R.anim.push_out);
		initMain();
	}
	
	/**
	 * Wires the views, fills every wheel's list and adapter, and only then calls getData, so the
	 * later setSelection calls in DataTask run on wheels that already have data.
	 */
	private void initMain(){
		ll_nickname = (LinearLayout)findViewById(R.id.ll_nickname);
		ll_email = (LinearLayout)findViewById(R.id.ll_email);
		ll_tel = (LinearLayout)findViewById(R.id.ll_tel);
		ll_sex = (LinearLayout)findViewById(R.id.ll_sex);	
		ll_weight = (LinearLayout)findViewById(R.id.ll_weight);
		ll_height = (LinearLayout)findViewById(R.id.ll_height);
		ll_birthdate = (LinearLayout)findViewById(R.id.ll_birthdate);
		
		btn_comp = (TextView)findViewById(R.id.btn_comp);
		btn_comp.setOnClickListener(this);
		civ_avatar = (CircularImage)findViewById(R.id.civ_avatar);
		civ_avatar.setOnClickListener(this);

		et_m_nickname = (EditText)findViewById(R.id.et_m_nickname);
		et_m_nickname.setText(isPreferences.getSp().getString("m_name", ""));
		et_m_nickname.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(count>0){
					// Only the newly inserted characters are checked. On rejection they are taken
					// out again, and that setText fires this listener again for the kept text.
					String tmps = s.subSequence(start, start+count).toString();
					if(!comFunction.isNumAbcChinese(tmps, count)){
						et_m_nickname.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
						et_m_nickname.setSelection(start);
					}else{
						// Once the inserted characters pass, the whole text and the end of the
						// insertion are checked. On failure a length toast is shown and the
						// insertion is removed the same way.
						if(!comFunction.isOutCNum(s.toString(),start+count)){
							comFunction.toastMsg(getString(R.string.err_lenght_nickname), memberActivity.this);
							et_m_nickname.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
							et_m_nickname.setSelection(start);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		tv_m_email = (TextView)findViewById(R.id.tv_m_email);
		tv_m_email.setText(isPreferences.getSp().getString("m_loginid", ""));
		
		// The phone field gets no filter, so any text typed here is sent as entered.
		et_m_tel = (EditText)findViewById(R.id.et_m_tel);
		
		tv_about = (TextView)findViewById(R.id.tv_about);
		tv_about.setOnClickListener(this);
		tv_m_sex = (TextView)findViewById(R.id.tv_m_sex);
		tv_m_sex.setOnClickListener(this);
		tv_m_weight = (TextView)findViewById(R.id.tv_m_weight);
		tv_m_weight.setOnClickListener(this);
		tv_m_height = (TextView)findViewById(R.id.tv_m_height);
		tv_m_height.setOnClickListener(this);
		tv_m_birthdate = (TextView)findViewById(R.id.tv_m_birthdate);
		tv_m_birthdate.setOnClickListener(this);

		ll_m_about = (LinearLayout)findViewById(R.id.ll_m_about);
		fl_wv_sex = (FrameLayout)findViewById(R.id.fl_wv_sex);
		fl_wv_weight = (FrameLayout)findViewById(R.id.fl_wv_weight);
		fl_wv_height = (FrameLayout)findViewById(R.id.fl_wv_height);
		fl_wv_birthdate = (FrameLayout)findViewById(R.id.fl_wv_birthdate);
		
		// Indices 0 and 1 match the positions in wsex, so a selected position can index wsex
		// directly.
		mSexs.add(new TextInfo(0,wsex[0],false));
		mSexs.add(new TextInfo(1,wsex[1],false));
		wv_sex = (WheelView2)findViewById(R.id.wv_sex);
		wv_sex.setOnEndFlingListener(mListener);
		wv_sex.setSoundEffectsEnabled(true);
		wv_sex.setAdapter(new WheelTextAdapter(this));
		((WheelTextAdapter)wv_sex.getAdapter()).setData(mSexs);
		// Gives 180 entries, from "25 kg" at position 0 to "204 kg" at position 179; position is
		// kg minus 25.
		for (int i = 25; i < 205; i++) {
			mWeights.add(new TextInfo(i-25,i+" kg",false));
		}
		wv_weight = (WheelView2)findViewById(R.id.wv_weight);
		wv_weight.setOnEndFlingListener(mListener);
		wv_weight.setSoundEffectsEnabled(true);
		wv_weight.setAdapter(new WheelTextAdapter(this));
		((WheelTextAdapter)wv_weight.getAdapter()).setData(mWeights);
		// Gives 176 entries, from "60 cm" at position 0 to "235 cm"; position is cm minus 60.
		for (int i = 60; i < 236; i++) {
			mHeights.add(new TextInfo(i-60,i+" cm",false));
		}
		wv_height = (WheelView2)findViewById(R.id.wv_height);
		wv_height.setOnEndFlingListener(mListener);
		wv_height.setSoundEffectsEnabled(true);
		wv_height.setAdapter(new WheelTextAdapter(this));
		((WheelTextAdapter)wv_height.getAdapter()).setData(mHeights);
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		final int minYear = 1945;
        final int maxYear = year;
        // Month indices are zero-based, matching Calendar.MONTH and the int_month convention.
        for (int i = 0; i < MONTH_NAME.length; i++){
        	mMonths.add(new TextInfo(i,MONTH_NAME[i],false));
        }
        // Here mIndex is the year itself, so setYear receives a real year, while the wheel
        // position is year minus 1945.
        for (int i = minYear; i <= maxYear; ++i){
        	mYears.add(new TextInfo(i,i+"",false));
        }
		wv_year = (WheelView2)findViewById(R.id.wv_year);
		wv_year.setOnEndFlingListener(mListener);
		wv_year.setSoundEffectsEnabled(true);
		wv_year.setAdapter(new WheelTextAdapter(this));
		((WheelTextAdapter)wv_year.getAdapter()).setData(mYears);
		wv_month = (WheelView2)findViewById(R.id.wv_month);
		wv_month.setOnEndFlingListener(mListener);
		wv_month.setSoundEffectsEnabled(true);
		wv_month.setAdapter(new WheelTextAdapter(this));
		((WheelTextAdapter) wv_month.getAdapter()).setData(mMonths);

		// Defaults to the current month and year until server data arrives. The birth date label
		// is not set here.
		int_year = year;
		int_month = month;
		wv_month.setSelection(month);
		// For example, with a year of 2000 the wheel is set to position 55.
		wv_year.setSelection(year-minYear);
		getData();
	}
	
	/**
	 * Builds the day list for int_month and int_year, with mIndex running from 1 to the day count.
	 * For example, int_month 1 in a leap year gives 29 entries, and 28 otherwise.
	 */
	private void prepareDayData(){
		mDays.clear();
		int days = DAYS_PER_MONTH[int_month];
        if (1 == int_month) {
            if (comFunction.isLeapYear(int_year)) {
                days = 29;
            } else {
                days = 28;
            }
        }
        for (int i = 1; i <= days; i++) {
        	mDays.add(new TextInfo(i,i+"",false));
        }
		((WheelTextAdapter)wv_day.getAdapter()).setData(mDays);
	}

	/**
	 * With no network only a toast is shown; otherwise a load starts unless one is already
	 * running.
	 */
	public void getData() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);
		} else {
			if (iDataTask == null) {
				iDataTask = new memberActivity.DataTask();
				iDataTask.execute();
			}
		}
	}
	
	/**
	 * Stores the value exactly as received, with no label update.
	 */
	private void setDate(int date){
		if (date != int_day){
			int_day = date;
		}
	}

	/**
	 * The label is rewritten only when the month really changes; the year setter follows the same
	 * rule.
	 */
	private void setMonth(int month){
		if (month != int_month){
			int_month = month;
			tv_m_birthdate.setText(formatDate());
    	}
	}
	
	private void setYear(int year){
		if (year != int_year){
			int_year = year;
			tv_m_birthdate.setText(formatDate());
    	}
	}
	
	/**
	 * Uses year-month digits for the "zh" language setting, which is also the default. For
	 * example, 1990 and month index 4 give "1990-05". Other languages give the month_name2 entry,
	 * a dash and the year.
	 */
	private  String formatDate(){
		String tmpString = "";
		if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
			tmpString = String.format("%d-%02d", int_year,int_month+1);
		}else{
			String[] monthTmp = getResources().getStringArray(R.array.month_name2);
			tmpString = monthTmp[int_month]+"-"+int_year;
		}
		return tmpString;
	}

	/**
	 * Builds the ddMMyyyy form that DataTask parses. For example, day 6, month 2 and 1990 give
	 * "07031990".
	 */
	private  String formatBirthDate(){
		return String.format("%02d%02d%d", int_day+1,int_month+1,int_year);
	}

	/**
	 * Builds the first day of the month in ddMMyyyy form, padding the month by hand. Month index 2
	 * gives "01031990", and month index 11 gives "01121990".
	 */
	private  String formatMonthStart(){
		int tmpInt = int_month+1;
		if(tmpInt<10)
			return "010"+tmpInt+int_year;
		else
			return "01"+tmpInt+int_year;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_about:
			showAboutDialog();
		break;
		case R.id.civ_avatar:
			mLogoShow();
		break;
		case R.id.tv_m_sex:
			if(fl_wv_sex.getVisibility()==View.VISIBLE){	
				fl_wv_sex.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.VISIBLE);
				ll_m_about.setVisibility(View.VISIBLE);
			}else{
				fl_wv_sex.setVisibility(View.VISIBLE);
				fl_wv_birthdate.setVisibility(View.GONE);
				fl_wv_weight.setVisibility(View.GONE);
				fl_wv_height.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.GONE);
				ll_m_about.setVisibility(View.GONE);
			}	
		break;
		case R.id.tv_m_weight:
			if(fl_wv_weight.getVisibility()==View.VISIBLE){					
				fl_wv_weight.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.VISIBLE);
				ll_m_about.setVisibility(View.VISIBLE);
			}else{
				fl_wv_weight.setVisibility(View.VISIBLE);
				fl_wv_birthdate.setVisibility(View.GONE);
				fl_wv_sex.setVisibility(View.GONE);
				fl_wv_height.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.GONE);
				ll_m_about.setVisibility(View.GONE);
			}	
		break;
		case R.id.tv_m_height:
			if(fl_wv_height.getVisibility()==View.VISIBLE){					
				fl_wv_height.setVisibility(View.GONE);	
				civ_avatar.setVisibility(View.VISIBLE);
				ll_m_about.setVisibility(View.VISIBLE);
			}else{
				fl_wv_height.setVisibility(View.VISIBLE);
				fl_wv_birthdate.setVisibility(View.GONE);
				fl_wv_weight.setVisibility(View.GONE);
				fl_wv_sex.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.GONE);
				ll_m_about.setVisibility(View.GONE);
			}	
		break;
		case R.id.tv_m_birthdate:
			if(fl_wv_birthdate.getVisibility()==View.VISIBLE){					
				fl_wv_birthdate.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.VISIBLE);
				ll_m_about.setVisibility(View.VISIBLE);
			}else{
				fl_wv_birthdate.setVisibility(View.VISIBLE);
				fl_wv_height.setVisibility(View.GONE);
				fl_wv_weight.setVisibility(View.GONE);
				fl_wv_sex.setVisibility(View.GONE);
				civ_avatar.setVisibility(View.GONE);
				ll_m_about.setVisibility(View.GONE);
			}	
		break;
		// Saving needs a non-blank nickname, a network connection and no save already running.
		case R.id.btn_comp:
			if(infoCheck()){
				if(comFunction.isWiFi_3G(this)){
					if (iUPDataTask == null) {
						iUPDataTask = new memberActivity.UPDataTask();
						iUPDataTask.execute();
					}
				}else{
					comFunction.toastMsg(getString(R.string.err_not_netlink), this);
				}
			}		
		break;
        }
	}
	
	/**
	 * Edits a copy of the about text in a dialog that is the screen width minus 20dp wide; for
	 * example, 1080 px at density 3 gives 1020. The text is only written back when the confirm
	 * button is pressed.
	 */
	private void showAboutDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.about_edit_dialog, null);
		// This EditText comes from the dialog layout, not from the activity field of the same
		// name.
		final EditText et_m_about = (EditText)mView.findViewById(R.id.et_m_about);
		et_m_about.setText(tv_about.getText().toString());
		TextView tv_cancel = (TextView)mView.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView)mView.findViewById(R.id.tv_yes);		
		int sdwidth = getResources().getDisplayMetrics().widthPixels-(int)(20*getResources().getDisplayMetrics().density);
		
		final Dialog mDialog = new Dialog(this, R.style.iDialog2);
		mDialog.addContentView(mView, new LayoutParams(sdwidth, LayoutParams.WRAP_CONTENT));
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
				tv_about.setText(et_m_about.getText().toString());
			}   	
		});	
	}
	
	/**
	 * Item 0 opens the gallery and item 1 the camera; both results come back through
	 * onActivityResult.
	 */
	private void mLogoShow() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.tv_m_logo_set)
				.setItems(
						new String[] { getString(R.string.tv_m_getmap_from_local),
								getString(R.string.tv_m_photograph) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*"); // 设置文件类型
									intentFromGallery
											.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intentFromGallery,
											IMAGE_REQUEST_CODE);
								break;
								case 1:
									Intent intentFromCapture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);    
									// The name is stored before launch because onActivityResult
									// rebuilds the same path from it.
									TMP_IMAGE_FILE_NAME = getTempName();
									if (comFunction.hasSdcard()) {
										intentFromCapture.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(getString(R.string.app_tmp_path),TMP_IMAGE_FILE_NAME)));
									}
									startActivityForResult(intentFromCapture,CAMERA_REQUEST_CODE);
								break;
								}
							}
						})
				.setNegativeButton(getString(R.string.tip_btn_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				}).show();
	}
	
	@SuppressWarnings("deprecation")
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");	
		intent.putExtra("aspectX", 1);	
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);     
		intent.putExtra("outputY", 100);	
		intent.putExtra("return-data", true);   
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Saves the cropped bitmap under app_img_path plus IMAGE_FILE_NAME, the same path DataTask
	 * checks for a cached avatar. It then shows the image, deletes the camera temp file and keeps
	 * a base64 copy for the next save. Null extras change nothing.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		String mapSavePath=getString(R.string.app_img_path)+IMAGE_FILE_NAME;
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			comFunction.saveBitmap(photo,mapSavePath);
			civ_avatar.setImageBitmap(photo);
			comFunction.delFile(getString(R.string.app_tmp_path)+TMP_IMAGE_FILE_NAME);
			str_headPhoto = comFunction.bitmapToBase64(photo);
		}
	}
	
	/**
	 * Sends the file at mapSavePath through the shared UploadUtil instance with two fixed form
	 * fields; the result arrives in onUploadDone.
	 */
	private void toUploadFile(String mapSavePath){
		String requestURL = "http://203.0.113.10/app/index/upMLogo";
		UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("file_param", "mlogo");
        params.put("manager_code", "mm0001");
        
        uploadUtil.uploadFile( mapSavePath,"mlogo", requestURL, params);

	}
	
	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			Log.i("", "tag sss=sahngchenggong="+message);
			if(responseCode==1){
				comFunction.toastMsg("oler dijsdjfi sdjfisdjf", this);
			}
		} catch (Exception err) {
			
		} 
	}
	
	@Override
	public void onUploadProcess(int uploadSize){
	}

	@Override
	public void initUpload(int fileSize) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("", "tag sssmap1sss");
		if (resultCode != RESULT_CANCELED){
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:	
				startPhotoZoom(data.getData());
			break;
			case CAMERA_REQUEST_CODE:
				if (comFunction.hasSdcard()) {
					// Uses the path that mLogoShow gave to the camera, built from
					// TMP_IMAGE_FILE_NAME.
					startPhotoZoom(Uri.fromFile(new File(getString(R.string.app_tmp_path),TMP_IMAGE_FILE_NAME)));
				} else {
					comFunction.toastMsg(getString(R.string.err_nosdcard_for_save), this);
				}
			break;
			case RESULT_REQUEST_CODE:
				if (data != null) {
					File file = new File(getString(R.string.app_tmp_path),TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
					}
					getImageToView(data);
				}
			break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Formats the current time and strips the colons, giving fourteen digits (year, month, day,
	 * hour, minute, second) plus ".jpg". Two calls in the same second give the same name.
	 */
	public String getTempName() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		String str = formatter.format(curDate);   
		String fileNameString = str.replace(":", "");
		return fileNameString+".jpg";
	}

	/**
	 * Only the nickname is required, and it must not be blank after trimming.
	 */
	public boolean infoCheck() {
        boolean isSuccess = true;
        if (comFunction.isNullorSpace(et_m_nickname.getText().toString().trim())) {    	
            isSuccess = false;
            comFunction.toastMsg(getString(R.string.err_empty_nickname), this);
        }
        return isSuccess;
	}

	@Override
	protected void onDestroy() {
		Log.i("", "tag ondestroy=memberActivity");
		super.onDestroy();
	}

	/**
	 * Loads the member profile. The dialog and request path are set up on the UI thread, the
	 * request and JSON parsing run in the background, and the views are filled in onPostExecute.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(memberActivity.this);
		JSONObject jobj = null,js_input = null;
		/**
		 * Set in doInBackground and read in onPostExecute, so they carry the parsed profile across
		 * threads.
		 */
		String errorString,act,Sex,Telephone,height,weight,headPhoto,birthDate,comments;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The path is built from the m_id preference, which appears twice.
			act = "member/"+isPreferences.getSp().getString("m_id", "")+"/"+isPreferences.getSp().getString("m_id", "");
			js_input = new JSONObject();
			Log.i("", "tag sssss1214="+isPreferences.getSp().getString("m_loginid", ""));
		}

		@Override
		protected String doInBackground(String... params) {
			// As used here, element 0 is the status, where "0" means failure, element 1 is the
			// error text and element 2 is the response body.
			String[] requery = comFunction.getDataFromServer_G(memberActivity.this,act,js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("", "tag sssss1214="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				try{
					jobj = new JSONObject(requery[2]);				
					Sex = jobj.getString("Sex").toString();
					Telephone = jobj.getString("Telephone").toString();
					height = jobj.getString("height").toString();
					weight = jobj.getString("weight").toString();
					birthDate = jobj.getString("birthDate").toString();
					headPhoto = jobj.getString("headPhoto").toString();
					comments = jobj.getString("comments").toString();
				}catch (Exception err) {
					errorString = err.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared first so that getData can start a new load even if a later step throws.
			iDataTask = null;
			try{
				if (pd.isShowing()){pd.dismiss();}
				if (errorString == null) {
					Log.i("", "tag headPhoto="+headPhoto+"=="+isPreferences.getSp().getString("m_headPhoto", ""));
					// The text "null" is removed first, so both "null" and "" skip the avatar
					// load.
					if(!headPhoto.replace("null", "").equals("")){
						ImageLoaderTask iImageLoaderTask=new ImageLoaderTask();
						// prefer the locally cached avatar, otherwise load it from the server
						if(comFunction.isFileExist(getString(R.string.app_img_path)+"mlogo_"+isPreferences.getSp().getString("m_id", "")+".jpg")){
							civ_avatar.setTag(getString(R.string.app_img_path)+"mlogo_"+isPreferences.getSp().getString("m_id", "")+".jpg");
						}else{
							civ_avatar.setTag(isPreferences.getSp().getString("defaultServerWebUrl", "")+headPhoto.replace("null", ""));
						}
						Log.i("", "tag mmlogo=2"+civ_avatar.getTag());
						// The tag holds either the cached file path or the server URL, while the
						// call itself always gets the local cache path.
						iImageLoaderTask.loadBitmap2(civ_avatar,getString(R.string.app_img_path)+"mlogo_"+isPreferences.getSp().getString("m_id", "")+".jpg",null,0);
					}
					
					et_m_tel.setText(Telephone);
					tv_about.setText(comments);
					
					// An empty or non-numeric Sex, height, weight or birthDate leaves only that
					// field at its default; the fields after it are still filled in.
					try{
						int_sex = Integer.parseInt(Sex);
						tv_m_sex.setText(wsex[int_sex]);
						wv_sex.setSelection(int_sex);
					}catch (Exception err) {}
					
					try{
						// For example, "170" gives position 110 and the label "170 cm".
						int_height = Integer.parseInt(height)-60;
						tv_m_height.setText(height+" cm");
						wv_height.setSelection(int_height);
					}catch (Exception err) {}
					
					try{
						int_weight = Integer.parseInt(weight)-25;
						tv_m_weight.setText(weight+" kg");
						wv_weight.setSelection(int_weight);
					}catch (Exception err) {}
			
					// birthDate is ddMMyyyy; the day is kept for the save, which sends it back
					try{
						// For example, "07031990" gives year 1990, month index 2 and day index 6,
						// and the year wheel moves to position 45.
						int_year = Integer.parseInt(birthDate.substring(4));
						int_month = Integer.parseInt(birthDate.substring(2,4))-1;
						int_day = Integer.parseInt(birthDate.substring(0,2))-1;
						tv_m_birthdate.setText(formatDate());
						wv_month.setSelection(int_month);
						wv_year.setSelection(int_year-1945);
					}catch (Exception err) {}
					
					
				} else {		
					comFunction.toastMsg(errorString, memberActivity.this);
					errorString = null;
				}
			}catch (Exception err) {

			} 
		}
	}
	
	/**
	 * Saves the profile. The JSON is built in onPreExecute because it reads views on the UI
	 * thread, the request is posted in the background, and preferences are updated after success.
	 */
	private class UPDataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(memberActivity.this);
		JSONObject jobj = null,js_input;
		String errorString;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;		
			js_input = new JSONObject();
			try{
				js_input.put("id",isPreferences.getSp().getString("m_id", ""));
				js_input.put("nickName",et_m_nickname.getText().toString().trim());
				// Positions are turned back into units: height position 110 is sent as "170" and
				// weight position 0 as "25".
				js_input.put("Sex",int_sex+"");
				js_input.put("Telephone",et_m_tel.getText().toString().trim());
				js_input.put("height",(int_height+60)+"");
				js_input.put("weight",(int_weight+25)+"");
				js_input.put("comments",tv_about.getText().toString().trim());
				js_input.put("birthDate",formatBirthDate());
				// The photo is sent only when a crop succeeded since this activity started, as a
				// JPEG data URI.
				if(!str_headPhoto.equals("")){
					js_input.put("headPhoto","data:image/jpeg;base64,"+str_headPhoto);
				}				
			}catch (Exception err) {
				Log.i("tag", "tag sssccc3="+err.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_P(memberActivity.this,"modifyUserInfo",js_input,isPreferences.getSp().getString("m_loginid", ""),isPreferences.getSp().getString("m_password", ""),"2");
			Log.i("tag", "tag sssccc="+requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null) {
					errorString = requery[1];
				}
			} else {
				try {
					jobj = new JSONObject(requery[2]);	
				} catch (Exception err) {
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			iUPDataTask = null;
			try{
				if (pd.isShowing()){pd.dismiss();}	
				if (errorString == null) {
					// Marks the profile as changed and stores the new nickname. After a new photo,
					// it also stores the base64 copy and the headPhoto value from the response.
					isPreferences.updateSp("m_ischangge", true);
					isPreferences.updateSp("m_name", et_m_nickname.getText().toString().trim());
					if(!str_headPhoto.equals("")){
						isPreferences.updateSp("m_headPhotoString", str_headPhoto);
						isPreferences.updateSp("m_l_headPhoto", jobj.getString("headPhoto").toString());
					}					
					comFunction.toastMsg(getString(R.string.tv_memberinfo_save), memberActivity.this);
				} else {
					comFunction.toastMsg(errorString, memberActivity.this);
					errorString = null;
				}
			}catch (Exception err) {
					
			} 
		}
	}
	
	/**
	 * Reads the settled position of the wheel that was flung. Sex, weight and height store the
	 * position directly, while the date wheels pass TextInfo.mIndex, so setYear gets the real year
	 * and not the position.
	 */
	private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {
        public void onEndFling(TosGallery v) {
            final int pos = v.getSelectedItemPosition();
            if (v == wv_sex) {
            	int_sex = pos;
            	tv_m_sex.setText(wsex[int_sex]);
            } else if (v == wv_weight) {
            	int_weight = pos;
            	tv_m_weight.setText((int_weight+25)+" kg");
            } else if (v == wv_height) {
            	int_height = pos;
            	tv_m_height.setText((int_height+60)+" cm");
            } else if (v == wv_day) {
                TextInfo t = mDays.get(pos);
                setDate(t.mIndex);
            } else if (v == wv_month) {
                TextInfo t = mMonths.get(pos);
                setMonth(t.mIndex);
            } else if (v == wv_year) {
                TextInfo t = mYears.get(pos);
                setYear(t.mIndex);
            }
        }
	};
	
	/**
	 * Inner class because the default colour is read from the activity's resources when each item
	 * is built.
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

    /**
     * Renders each TextInfo as a centred 20dp TextView. getItem and getItemId give no data, so
     * selection is read by position instead.
     */
    protected class WheelTextAdapter extends BaseAdapter {
        ArrayList<TextInfo> mData = null;
        int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        Context mContext = null;
        public WheelTextAdapter(Context context) {
            mContext = context;
            // only a real size is converted from dp; the wrap-content sentinel stays as it is
            mHeight = mHeight > 0 ? (int)Utils.dpToPixel(context, mHeight) : mHeight;
        }

        public void setData(ArrayList<TextInfo> data) {
            mData = data;
            notifyDataSetChanged();
        }
        
        /**
         * Width is used as given, while height is converted from dp to pixels.
         */
        public void setItemSize(int width, int height) {
            mWidth = width;
            mHeight = (int)Utils.dpToPixel(mContext, height);
        }

        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // Only new views get layout and style; recycled views keep theirs and only get new
            // text and colour.
            if (convertView == null) {
                convertView = new TextView(mContext);
                convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth, mHeight));
                textView = (TextView)convertView;
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            if (textView == null) {
                textView = (TextView)convertView;
            }
            
            // mData is always set through setData first, since getCount returns 0 while it is
            // null.
            TextInfo info = mData.get(position);
            textView.setText(info.mText);
            textView.setTextColor(info.mColor);
            return convertView;
        }
    }

}
