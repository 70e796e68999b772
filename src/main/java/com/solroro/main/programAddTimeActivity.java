package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.CalendarView;
import com.solroro.wheelview.TosGallery;
import com.solroro.wheelview.Utils;
import com.solroro.wheelview.WheelView2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class programAddTimeActivity extends Activity implements View.OnClickListener {
	private Button btn_back;
	private ImageView iv_cal_left, iv_cal_right;
	private TextView tv_year_day;
	private WheelView2 wv_hour, wv_min;
	ArrayList<TextInfo> mHours = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mMins = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mNooms = new ArrayList<TextInfo>();
	int mHour = 0;
	int mMin = 0;
	int mNoom = 0;
	private CalendarView cv_select;
	private String[] monthText;
	private sPreferences isPreferences;
	private AddTimeTask iAddTimeTask;
	int checkCurrProgram = 1;
	String startTime = "";
	String startDay = "";
	String dateDialog = "";
	String fsql = "";
	private String p_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_addtime);

		isPreferences = new sPreferences(this);
		monthText = getResources().getStringArray(R.array.month_name2);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		iv_cal_left = (ImageView) findViewById(R.id.iv_cal_left);
		iv_cal_left.setOnClickListener(this);

		iv_cal_right = (ImageView) findViewById(R.id.iv_cal_right);
		iv_cal_right.setOnClickListener(this);

		tv_year_day = (TextView) findViewById(R.id.tv_year_day);

		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		p_id = b.getString("p_id");
		fsql = b.getString("p_sql");

		cv_select = (CalendarView) findViewById(R.id.cv_select);
		cv_select.setOnItemClickListener(new CalendarView.OnItemClickListener() {

			@Override
			public void OnItemClick(Date date, boolean isSelected) {
				if (isSelected) {
					if (comFunction.isInDateAreaL(date, new Date())) {
						startDay = comFunction.getDateToString(date);
						if (isPreferences.getSp()
								.getString("defaultLanguage", "zh")
								.equals("zh")) {
							dateDialog = comFunction.getDateToString_zh(date);
						} else {
							dateDialog = comFunction.getDateToString_en(date);
						}
						showDialog();
					}
				}
			}
		});

		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = Calendar.getInstance().get(Calendar.MONTH);
		tv_year_day.setText(monthText[month] + "\uff0c" + year
				+ getResources().getString(R.string.year));
	}

	private void showProgramAddSuccessDialog() {
		View mView = LayoutInflater.from(this).inflate(
				R.layout.program_add_success_dialog, null);
		TextView tv_program_add_c = (TextView) mView
				.findViewById(R.id.tv_program_add_c);
		tv_program_add_c.setText(getString(R.string.tv_program_add_c).replace(
				"%d$s", dateDialog));
		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);

		final Dialog mDialog = new Dialog(this, R.style.iDialog);
		mDialog.setContentView(mView);
		mDialog.show();

		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent result = new Intent();
				programAddTimeActivity.this.setResult(RESULT_OK, result);
				programAddTimeActivity.this.finish();
			}
		});

		tv_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				isPreferences.updateSp("act_to", "calendar");
				Intent result = new Intent();
				programAddTimeActivity.this.setResult(RESULT_OK, result);
				programAddTimeActivity.this.finish();
			}
		});
	}

	private void showDLoadsDialog() {
		View mView = LayoutInflater.from(this).inflate(
				R.layout.download_dialog2, null);
		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);

		final Dialog mDialog = new Dialog(this, R.style.iDialog);
		mDialog.setContentView(mView);
		mDialog.show();

		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				showProgramAddSuccessDialog();
			}
		});

		tv_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				addToDL();
			}
		});
	}

	private void addToDL() {
		Log.i("", "tag fsql=" + fsql);
		if (!comFunction.isNullorSpace(fsql)) {
			BeanHelper.execSql(programAddTimeActivity.this, fsql);
			startService(new Intent("sbg_download_start"));
			showNextDialog();
		} else {
			showProgramAddSuccessDialog();
		}
	}

	private void showNextDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.next_dialog,
				null);
		TextView tv_next = (TextView) mView.findViewById(R.id.tv_next);

		final Dialog mDialog = new Dialog(this, R.style.iDialog);
		mDialog.setContentView(mView);
		mDialog.show();

		tv_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				showProgramAddSuccessDialog();
			}
		});
	}

	private void showDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.timeset_dialog,
				null);
		TextView tv_close = (TextView) mView.findViewById(R.id.tv_close);
		TextView tv_set = (TextView) mView.findViewById(R.id.tv_set);
		wv_hour = (WheelView2) mView.findViewById(R.id.wv_hour);
		wv_min = (WheelView2) mView.findViewById(R.id.wv_min);

		wv_hour.setOnEndFlingListener(mListener);
		wv_hour.setSoundEffectsEnabled(true);
		wv_hour.setAdapter(new WheelTextAdapter(this));

		wv_min.setOnEndFlingListener(mListener);
		wv_min.setSoundEffectsEnabled(true);
		wv_min.setAdapter(new WheelTextAdapter(this));

		prepareData();

		Display d = getWindowManager().getDefaultDisplay();
		int dWidth = d.getWidth();

		final Dialog mDialog = new Dialog(this, R.style.iFullScreenDialog);
		mDialog.addContentView(mView, new ViewGroup.LayoutParams(dWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window mWindow = mDialog.getWindow();
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setWindowAnimations(R.style.iDialogStyle);
		mDialog.show();

		tv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				cv_select.setSelect(-1);
			}
		});

		tv_set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				startTime = mHours.get(mHour).mText + ":" + mMins.get(mMin).mText+":00";
				if (comFunction.isWiFi_3G(programAddTimeActivity.this)) {
					if (iAddTimeTask == null) {
						checkCurrProgram = 1;
						iAddTimeTask = new AddTimeTask();
						iAddTimeTask.execute();
					}
				} else {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							programAddTimeActivity.this);
				}
			}
		});
	}

	private void showAddDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.padd_dialog,
				null);
		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);

		final Dialog mDialog = new Dialog(this, R.style.iDialog);
		mDialog.setContentView(mView);
		mDialog.show();

		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		tv_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				checkCurrProgram = 0;
				iAddTimeTask = new AddTimeTask();
				iAddTimeTask.execute();
			}
		});
	}

	private void prepareData() {
		// the dialog may be opened more than once; rebuild the lists from scratch
		mHours.clear();
		mMins.clear();

		for (int i = 0; i < 24; ++i) {
			mHours.add(new TextInfo(i, comFunction.getSumFoneTtwo(i), false));
		}

		for (int i = 0; i < 60; ++i) {
			mMins.add(new TextInfo(i, comFunction.getSumFoneTtwo(i), false));
		}

		((WheelTextAdapter) wv_hour.getAdapter()).setData(mHours);
		((WheelTextAdapter) wv_min.getAdapter()).setData(mMins);

		String tmp = comFunction.getTodayTime2();
		int hs = Integer.parseInt(tmp.substring(0, 2));
		int mins = Integer.parseInt(tmp.substring(2));
		mHour = hs;
		mMin = mins;
		wv_hour.setSelection(hs);
		wv_min.setSelection(mins);
	}

	private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {
		@Override
		public void onEndFling(TosGallery v) {
			int pos = v.getSelectedItemPosition();
			if (v == wv_hour) {
				TextInfo info = mHours.get(pos);
				setHour(info.mIndex);
			} else if (v == wv_min) {
				TextInfo info = mMins.get(pos);
				setMin(info.mIndex);
			}
		}
	};

	private void setHour(int hour) {
		if (hour != mHour) {
			mHour = hour;
		}
	}

	private void setMin(int min) {
		if (min != mMin) {
			mMin = min;
		}
	}

	protected class TextInfo {
		public int mIndex;
		public String mText;
		public boolean mIsSelected = false;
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
			mHeight = mHeight > 0 ? (int) Utils.pixelToDp(mContext, mHeight) : mHeight;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			if (convertView == null) {
				convertView = new TextView(mContext);
				convertView
						.setLayoutParams(new TosGallery.LayoutParams(mWidth,
								mHeight));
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.iv_cal_left:
			tv_year_day.setText(cv_select.clickLeftMonth());
			break;
		case R.id.iv_cal_right:
			tv_year_day.setText(cv_select.clickRightMonth());
			break;
		}
	}

	private class AddTimeTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(programAddTimeActivity.this);
		JSONObject jobj = null;
		JSONObject js_input = null;
		String success, Comment;
		String act;
		String errorString;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uploading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			act = "trainee-exerciseseting";
			Log.i("", "tag ssss startTime="+startTime);
			js_input = new JSONObject();
			try {
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("programId", p_id);
				js_input.put("startDay", startDay);
				js_input.put("startTime", startTime);
				js_input.put("checkCurrProgram", checkCurrProgram);

			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String aa[] = comFunction.getDataFromServer_P(programAddTimeActivity.this,act, js_input, isPreferences.getSp().getString("m_loginid",""), isPreferences.getSp().getString("m_password",""),"2");
			Log.i("", "tag sssss6666=" + aa[2]);
			if (aa[0].equals("0")) {
				if (aa[1] != null) {
					errorString = aa[1];
				}
			} else {
				try {
					jobj = new JSONObject(aa[2]);
					success = jobj.getString("success").toString();
					Comment = jobj.getString("Comment").toString();
					if (success.equals("0")) {
						errorString = Comment;
					}
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iAddTimeTask = null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				if (errorString == null) {
					if (success.equals("2")) {
						showAddDialog();
					}
					if (success.equals("1")) {
						isPreferences.updateSp("pchange_home", true);
						isPreferences.updateSp("pchange_plist", true);
						isPreferences.updateSp("pchange_calendar", true);
						if (!comFunction.isNullorSpace(fsql)) {
							showDLoadsDialog();
						} else {
							showProgramAddSuccessDialog();
						}
					}
				} else {
					comFunction.toastMsg(errorString, programAddTimeActivity.this);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
}
