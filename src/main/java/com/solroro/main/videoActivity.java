/*
 * Plays one exercise video on a SurfaceView with a countdown before it starts, play/pause,
 * previous/next navigation, and toggles for services started by intent action (sbg_msc_*,
 * sbg_jp_*, device_*). onCreate reads the video from the launching intent in free mode (e_iseplay
 * 0) or from stored preferences in plan mode (1). It then prepares a MediaPlayer asynchronously
 * and schedules a one-second timer whose task counts down and then starts playback. The flags
 * isplaying, isready, playcount and isJPplaying are shared by the click handlers, the timer task,
 * the surface callbacks and the MediaPlayer callbacks. In plan mode, starting playback posts an
 * exercise-start request whose returned ids are saved before device recording starts, and
 * link-state broadcasts pause or resume playback. After five playthroughs the session ends with a
 * dialog and, in plan mode, progress and report-visibility updates.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class videoActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private MediaPlayer mMediaPlayer;
	// 播放上下一个视频相关
	private RelativeLayout rl_con_bar, rl_play, rl_pre, rl_next,rl_report;
	private TextView tv_jiepai, tv_to_report, tv_music, tv_back, tv_e_start_time, tv_e_proced, tv_e_name,
			tv_to_report_tab,tv_time_countdown,tv_time_second;
	private ImageView iv_play, iv_jiepai, iv_jiepai_un, iv_link_un;
	private LinearLayout ll_pre_bar;
	private RelativeLayout rl_link, rl_music, rl_jiepai;
	private SurfaceView sv_play;
	private SurfaceHolder mSurfaceHolder;

	private int vWidth = 0, vHeight;
	// 传入参数
	private int e_iseplay = 0, e_pt = 0, cdtime = 5, isplaying = 0, playcount = 0, isready = 0, isJPplaying = 0;

	private Display currDisplay;

	private String e_id, e_videoUrl, e_name, e_proced;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Runs the countdown task once per second from onCreate; it is cancelled when the countdown
	 * reaches 0 and again in onDestroy.
	 */
	Timer timer = new Timer();
	private ProgressDialog mPDialog;
	/**
	 * Time in milliseconds of the last accepted link click; starting at 0 lets the first click
	 * always pass the 15-second check in linkClick.
	 */
	private long linkClickTime = 0L;
	/**
	 * Cleared by DataTask.onPostExecute once the preview request finishes.
	 */
	private DataTask iDataTask;
	/**
	 * Non-null only while an exercise-start request is pending; playStart checks it so a second
	 * request is not started alongside the first.
	 */
	private SetDataTask iSetDataTask;
	private Dialog mDialog,mUnLinkDialog;
	/**
	 * Set only after exercise-start succeeds; in plan mode onCompletion ignores finished plays
	 * until then, so playcount cannot advance without a server session.
	 */
	private boolean isInitPlay=false;
	private sPreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		// The preferences helper must exist before the language check and before initExtras, which
		// reads the plan-mode video fields from it.
		isPreferences=new sPreferences(this);
		isPreferences.setLocalLanguage();
		playcount = 0;
		
		// 初始化控件
		tv_time_countdown=(TextView)findViewById(R.id.tv_time_countdown);
		tv_time_second=(TextView)findViewById(R.id.tv_time_second);
		tv_back = (TextView) findViewById(R.id.tv_back);
		rl_report=(RelativeLayout)findViewById(R.id.rl_report);
		tv_to_report = (TextView) findViewById(R.id.tv_to_report);
		tv_to_report.setOnClickListener(this);
		tv_to_report_tab = (TextView) findViewById(R.id.tv_to_report_tab);
		// Labels follow the stored language, defaulting to zh; any other value gets the English
		// texts.
		if (isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")) {
			Log.i("", "tag sssdododo=lang=zh");
			tv_back.setText("离开");
			tv_time_countdown.setText("倒计时：");
			tv_time_second.setText("秒");
			tv_to_report_tab.setText("恭喜！您已经完成今日计划，训练质量报表已经生成。");
			tv_to_report.setText("查看报表");
		} else {
			Log.i("", "tag sssdododo=lang=en");
			tv_back.setText("Leave");
			tv_time_countdown.setText("Counting down ");
			tv_time_second.setText("Second");
			tv_to_report_tab.setText("Exercise report is ready.");
			tv_to_report.setText("View report");
		}
		// 清除InitDataId和ScoreDataId的缓存数据
		isPreferences.updateSp("initDataId", "");
		// Clears ids left from an earlier session so that only the ones SetDataTask stores later
		// are used.
		isPreferences.updateSp("scoreDataId", "");
		// 初始化进度对话框
		mPDialog = new ProgressDialog(this);
		// Shown by SetDataTask while exercise-start runs; it is not cancelable, so the user waits
		// for the request to finish.
		mPDialog.setIndeterminate(true);
		mPDialog.setMessage(getString(R.string.tv_start_init));
		mPDialog.setCancelable(false);
		// 初始化控件2
		sv_play = (SurfaceView) findViewById(R.id.sv_play);
		rl_play = (RelativeLayout) findViewById(R.id.rl_play);
		rl_play.setOnClickListener(this);
		rl_pre = (RelativeLayout) findViewById(R.id.rl_pre);
		rl_pre.setOnClickListener(this);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		rl_next.setOnClickListener(this);
		rl_con_bar = (RelativeLayout) findViewById(R.id.rl_con_bar);
		sv_play.setOnClickListener(this);
		tv_back.setOnClickListener(this);
		rl_link = (RelativeLayout) findViewById(R.id.rl_link);
		rl_link.setOnClickListener(this);
		iv_link_un = (ImageView) findViewById(R.id.iv_link_un);
		iv_link_un.setVisibility(View.GONE);
		rl_music = (RelativeLayout) findViewById(R.id.rl_music);
		rl_jiepai = (RelativeLayout) findViewById(R.id.rl_jiepai);
		rl_music.setOnClickListener(this);
		rl_jiepai.setOnClickListener(this);
		iv_jiepai_un = (ImageView) findViewById(R.id.iv_jiepai_un);
		iv_jiepai = (ImageView) findViewById(R.id.iv_jiepai);
		// 倒计时
		tv_e_start_time = (TextView) findViewById(R.id.tv_e_start_time);
		tv_e_proced = (TextView) findViewById(R.id.tv_e_proced);
		tv_e_name = (TextView) findViewById(R.id.tv_e_name);
		ll_pre_bar = (LinearLayout) findViewById(R.id.ll_pre_bar);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		
		// 获取e_iseplay
		initExtras();
		//填充工具栏数据
		tv_e_proced.setText(e_proced);
		// initExtras must run before these lines and before initMPplayer, since it fills e_proced,
		// e_name and the video URL.
		tv_e_name.setText(e_name);
		
		// NOTE:0自由训练1计划训练
		if (e_iseplay == 1) {
			// Plan mode hides previous/next so the planned exercise cannot be swapped; free mode
			// keeps them but makes the link button invisible while it still takes up layout space.
			rl_pre.setVisibility(View.GONE);
			rl_next.setVisibility(View.GONE);
		} else {
			rl_link.setVisibility(View.INVISIBLE);
		}
		// 立即隐藏rl_play
		rl_play.setVisibility(View.GONE);

		// 注册广播监听Link状态改变
		IntentFilter filter = new IntentFilter();
		// The receiver is unregistered in onDestroy, matching this registration.
		filter.addAction("device_linkStateChange");
		this.registerReceiver(mBroadcastReceiver, filter);
		// 初始化mMediaPlayer
		mSurfaceHolder = sv_play.getHolder();
		// The callback makes surfaceCreated attach the player's display once the surface exists.
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 初始化MP
		initMPplayer();
		// 计时器
		timer.schedule(task, 1000, 1000);
	}

	// 广播监听
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// Link-state handling: an error extra only shows a toast; otherwise the stored
		// sb_device_islinking flag decides whether playback resumes with the unlinked icon hidden,
		// or pauses and shows the unlink dialog.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("device_linkStateChange")) {
				boolean isLErr = intent.getExtras().getBoolean("isLinkErr");
				if (isLErr) {
					comFunction.toastMsg(getString(R.string.tv_err_device_link), videoActivity.this);
				} else {
					boolean isDeviceLinking = isPreferences.getSp().getBoolean("sb_device_islinking", false);
					if (isDeviceLinking) {
						iv_link_un.setVisibility(View.GONE);
						isplaying = 1;
						playStart();
						// Any exception from starting the service or the player is swallowed, so
						// the toolbar and icon below still switch to the playing state.
						try {
							// 开始震动
							startService(new Intent("sbg_msc_play"));
							mMediaPlayer.start();
						} catch (Exception e) {
						}
						// 底部工具栏处理
						rl_con_bar.setVisibility(View.GONE);
						iv_play.setImageResource(R.drawable.icon_play_stop);
					} else {
						// isplaying drops to 0 so a later surfaceCreated does not restart the
						// video while unlinked.
						iv_link_un.setVisibility(View.VISIBLE);
						isplaying = 0;
						startService(new Intent("sbg_msc_stop"));
						playStop();
						mMediaPlayer.pause();
						iv_play.setImageResource(R.drawable.icon_play);
						// 弹出提示框
						initUnLinkDialog();
					}
				}
			}
		}
	};
	// 关闭Activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the session the same way in both modes: playStop clears plan-mode ids and
		// stops recording, then the activity finishes; returning true consumes the key.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			playStop();
			// 自由训练：关闭并返回主页
			if (e_iseplay == 0) {
				playcount = 0;
				finish();
			}
			// 训练计划训练：关闭返回FragmentActivity
			else {
				playcount = 0;
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	// 初始化MP
	private void initMPplayer() {
		// 初始化MediaPlayer
		mMediaPlayer = new MediaPlayer();
		//设置音频流的类型
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置音频流的类型
		//设置在媒体文件已缓冲完成要调用start（）方法
		mMediaPlayer.setOnPreparedListener(this); // 设置在媒体文件已缓冲完成要调用start（）方法
		//设置在播放prepare（）的文件的末尾要调用的回调
		mMediaPlayer.setOnCompletionListener(this);// 设置在播放prepare（）的文件的末尾要调用的回调
		// Errors here are swallowed; playback then depends on prepareAsync below reaching
		// onPrepared, the only place that shows rl_play and sets isready.
		try {
			//设置MEDIA文件来播放
			mMediaPlayer.setDataSource(e_videoUrl);// 设置MEDIA文件来播放
		} catch (IllegalArgumentException e) {
			// 当媒体文件记录在一个无效状态
		} catch (IllegalStateException e) {
			// 当媒体文件记录在一个无效状态
		} catch (IOException e) {
			// 输入输出
		}
		// Preparation completes in onPrepared, which starts playback only if the countdown or a
		// click has already set isplaying to 1.
		try {
			// 异步准备
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {

		}
	}
	// 初始化Extras
	private void initExtras() {
		// 判断是自由训练还是训练计划训练
		e_iseplay = this.getIntent().getExtras().getInt("e_iseplay");
		// NOTE:0自由训练
		if (e_iseplay == 0) {
			// Free mode takes every field from the launching intent's extras; e_pt is the video's
			// position that playNext and playPre step from.
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// 传入参数
			e_videoUrl = bundle.getString("e_videoUrl");
			e_name = bundle.getString("e_name");
			e_id = bundle.getString("e_id");
			e_proced = bundle.getString("e_proced");
			e_pt = bundle.getInt("e_pt");
		}
		// NOTE:1训练计划训练
		else {
			// Plan mode reads the same fields from preferences under xl_ keys, defaulting to empty
			// strings and position 0.
			e_videoUrl = isPreferences.getSp().getString("xl_e_videoUrl", "");
			e_name = isPreferences.getSp().getString("xl_e_name", "");
			e_id = isPreferences.getSp().getString("xl_e_id", "");
			e_proced = isPreferences.getSp().getString("xl_e_proced", "");
			e_pt = isPreferences.getSp().getInt("xl_e_pt", 0);
		}
	}

	/**
	 * Dispatches clicks by view id; rl_pre and rl_next are hidden in plan mode, so navigation only
	 * comes from free mode.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.tv_back:
			startService(new Intent("sbg_jp_stop"));
			playStop();
			finish();break;
			// 上一个
		case R.id.rl_pre:
			playPre(); break;
			// 播放
		case R.id.rl_play:
			playClick(); break;
			// 下一个
		case R.id.rl_next:
			playNext();break;
			// 去报表
		case R.id.tv_to_report:
			// Only records report as the act_to preference value and finishes; this activity opens
			// nothing itself.
			isPreferences.updateSp("act_to", "report");	
			finish(); break;
		case R.id.sv_play:
			// Taps on the video toggle the control bar only after the countdown bar has been
			// hidden.
			if(ll_pre_bar.getVisibility()==View.GONE){
				if(rl_con_bar.getVisibility()==View.GONE){
					rl_con_bar.setVisibility(View.VISIBLE);	
				}else{
					rl_con_bar.setVisibility(View.GONE);
				}	
			}
			break;
		// Pauses the player and stops both sbg services before opening musicActivity.
		case R.id.rl_music:
			if(isplaying==1){
				startService(new Intent("sbg_jp_stop"));
				startService(new Intent("sbg_msc_stop"));
				mMediaPlayer.pause();
				iv_play.setImageResource(R.drawable.icon_play);	
			}
			startActivity(new Intent(this, musicActivity.class));break;
		case R.id.rl_jiepai:
			jiepaiClick();break;
		case R.id.rl_link:
			linkClick();break;	
		default:
			break;
		}
	}
	// 播放、停止点击
	private void playClick() {
		// Flips the play state: from 0 it becomes 1 and playback starts, from 1 it becomes 0 and
		// everything pauses. isJPplaying picks whether sbg_jp_play or sbg_msc_play is started, so
		// only one of the two runs.
		isplaying = isplaying == 0 ? 1 : 0;
		if (isplaying == 0) {
			startService(new Intent("sbg_jp_stop"));
			startService(new Intent("sbg_msc_stop"));
			// 停止录音
			playStop();
			mMediaPlayer.pause();
			iv_play.setImageResource(R.drawable.icon_play);
		} else {
			try {
				if (isJPplaying == 1) {
					startService(new Intent("sbg_jp_play"));
				} else {
					startService(new Intent("sbg_msc_play"));
				}
				// 开始录音
				playStart();
				mMediaPlayer.start();
			} catch (Exception e) {
			}
			rl_con_bar.setVisibility(View.GONE);
			iv_play.setImageResource(R.drawable.icon_play_stop);
		}
	}
	// 接拍点击
	private void jiepaiClick() {
		// Swaps which service runs: turning it on starts sbg_jp_play and stops sbg_msc_play,
		// turning it off does the reverse, and the two icons show the current choice.
		isJPplaying = isJPplaying == 0 ? 1 : 0;
		if (isJPplaying == 1) {
			iv_jiepai_un.setVisibility(View.INVISIBLE);
			iv_jiepai.setVisibility(View.VISIBLE);
			startService(new Intent("sbg_jp_play"));
			startService(new Intent("sbg_msc_stop"));
		} else {
			iv_jiepai_un.setVisibility(View.VISIBLE);
			iv_jiepai.setVisibility(View.INVISIBLE);
			startService(new Intent("sbg_jp_stop"));
			startService(new Intent("sbg_msc_play"));
		}
	}
	// 连接点击
	private void linkClick() {
		// Throttles connect requests to one per 15 seconds: a click 10000 ms after an accepted one
		// gives cur 10000, which is not over 15000, so only a toast is shown and linkClickTime
		// stays unchanged.
		long cur = System.currentTimeMillis() - linkClickTime;
		if (cur > 15000) {
			linkClickTime = System.currentTimeMillis();	
			// The stored link flag picks the direction: when linked, device_unconnect is sent;
			// otherwise device_connect.
			boolean isDeviceLinking = isPreferences.getSp().getBoolean("sb_device_islinking", false);
			if (isDeviceLinking) {
				startService(new Intent("device_unconnect"));
			} else {
				startService(new Intent("device_connect"));
			}
		} else {
			comFunction.toastMsg(getString(R.string.tv_err_click_linkbtn), videoActivity.this);
		}
	}
	// 时间倒计时
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Timer callbacks run on the timer's own background thread, so all view work is posted
			// to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// 每秒干的事
					if (ll_pre_bar.getVisibility() == View.VISIBLE) {
						if (cdtime == 0) {
							// A cancelled Timer cannot be rescheduled, so the countdown runs only
							// once per activity. With cdtime at 5 and a 1000 ms period, the label
							// shows 5 (from the layout), 4, 3, 2, 1, 0, and playback starts on the sixth tick, about 6
							// seconds after onCreate.
							timer.cancel();
							ll_pre_bar.setVisibility(View.GONE);
							rl_con_bar.setVisibility(View.VISIBLE);
							playcount = 0;
							// If the video is already prepared, clicking rl_play runs playClick,
							// which flips isplaying to 1 and starts the player; otherwise
							// isplaying is set to 1 so that onPrepared starts it when preparation
							// ends.
							if (isready == 1) {
								rl_play.performClick();
							} else {
								isplaying = 1;
								iv_play.setImageResource(R.drawable.icon_play_stop);
							}
							// 开始播放mps文件
							startService(new Intent("sbg_msc_initplay").putExtra("isLoop", true).putExtra("mIsPaused", false)
									.putExtra("postion", isPreferences.getSp().getInt("song_pt", 0)));
						} else {
							cdtime--;
							tv_e_start_time.setText("" + cdtime);
						}
					}

				}
			});
		}
	};
	// 下一个
	private void playNext() {
		// Language code for the lookup: 1 for zh, 2 for anything else, as in playPre.
		String lang="1";
		if(!isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
			lang="2";
		}
		// Looks up position e_pt + 1; a null map means there is no next video, so only a toast is
		// shown and the current video is left untouched.
		HashMap<String, Object> map = BeanHelper.getVideoByType(this, lang, e_pt + 1);
		if (map == null) {
			comFunction.toastMsg(getString(R.string.tv_no_next_video), videoActivity.this);
		} else {
			// Counters reset before the switch so the new video gets its full five plays, and
			// isready stays 0 until onPrepared fires for the new source.
			playcount = 0;
			isready = 0;
			e_pt++;
			e_id = map.get("e_id").toString();
			e_name = map.get("e_name").toString();
			e_videoUrl = map.get("e_videoUrl").toString();
			// MP更新播放
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			try {
				// NOTE:1更新数据源
				mMediaPlayer.setDataSource(e_videoUrl);
			} catch (IllegalArgumentException e) {
				// 当媒体文件记录在一个无效状态
			} catch (IllegalStateException e) {
				// 当媒体文件记录在一个无效状态
			} catch (IOException e) {
				// 输入输出
			}
			try {
				// 异步准备
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
			}
		}
	}
	// 上一個
	private void playPre() {
		// 语言设定
		String lang="2";
		if(isPreferences.getSp().getString("defaultLanguage", "zh").equals("zh")){
			lang="1";
		}
		// 数组越界限制
		if (e_pt == 0) {
			// At position 0 there is no previous video, so only a toast is shown.
			comFunction.toastMsg(getString(R.string.tv_no_pre_video), videoActivity.this);
		} else {
			playcount = 0;
			isready = 0;
			// The map is read before e_pt is decremented, while playNext increments first; both
			// end with e_pt matching the loaded video.
			HashMap<String, Object> map = BeanHelper.getVideoByType(this, lang, e_pt - 1);
			e_id = map.get("e_id").toString();
			e_name = map.get("e_name").toString();
			e_videoUrl = map.get("e_videoUrl").toString();
			e_pt--;
			// MP更新播放
			mMediaPlayer.stop();
			// Same reload sequence as playNext: reset, new source, async prepare, with onPrepared
			// starting playback only if isplaying is 1.
			mMediaPlayer.reset();
			try {
				// NOTE:1更新数据源
				mMediaPlayer.setDataSource(e_videoUrl);
			} catch (IllegalArgumentException e) {
				// 当媒体文件记录在一个无效状态
			} catch (IllegalStateException e) {
				// 当媒体文件记录在一个无效状态
			} catch (IOException e) {
				// 输入输出
			}
			try {
				// 异步准备
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
			}
		}
	}
	// 画面尺寸改变
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Nothing is done on size changes apart from a log line.
		Log.i("", "tag loglog one=2");
	}
	// 视频创建
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display must be set again each time the surface is created, since a destroyed
		// surface cannot be reused.
		Log.i("", "tag loglog one=1");
		// 显示画面
		mMediaPlayer.setDisplay(mSurfaceHolder);
		// Resumes only while playback is on and fewer than five plays have finished; after the
		// fifth completion playcount is 5 and the video stays stopped.
		if (mMediaPlayer != null && isplaying == 1 && playcount < 5) {
			rl_con_bar.setVisibility(View.GONE);
			iv_play.setImageResource(R.drawable.icon_play_stop);
			// 正常播放
			mMediaPlayer.start();
			if (isJPplaying == 1)
				startService(new Intent("sbg_jp_play"));
			else
				startService(new Intent("sbg_msc_play"));
		}
	}
	// 视频销毁
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Pauses when the surface goes away; surfaceCreated restarts playback when the surface
		// returns and isplaying is still 1.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	//当媒体文件已准备好播放这种方法被调用
	@Override
	public void onPrepared(MediaPlayer mp) {
		// isready tells the countdown whether it may start playback directly, and rl_play is shown
		// only now so play cannot be pressed before preparation.
		isready = 1;
		rl_play.setVisibility(View.VISIBLE);
		// If the countdown or a click already asked to play, playback starts now; in plan mode
		// playStart also begins the exercise-start request.
		if (isplaying == 1) {
			playStart();
			mp.start();
		}
	}

	// 播放结束：重复播放5次后结束训练
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished play always counts in free mode, and in plan mode only after SetDataTask
		// succeeded. Example: after the first play playcount becomes 1 and the video restarts; the
		// fifth completion makes it 5, so the session ends.
		if (e_iseplay==0|(isInitPlay&&e_iseplay==1)) {
			playcount++;
			Log.i("", "tag sss one===p=" + playcount);
			if (playcount < 5) {
				mMediaPlayer.start();
			} else {
				isplaying = 0;
				if (isJPplaying == 1)
					startService(new Intent("sbg_jp_stop"));
				else
					startService(new Intent("sbg_msc_stop"));
				Log.i("", "tag sss one===");
				// 训练结束处理
				initDialog();
				playCompletion();
			}
		} else {
			Log.i("", "tag sss one===p=no init");
		}
	}
	/**
	 * Ends a session: free mode only resets the play icon; plan mode updates the stored position,
	 * stops device recording, decides report visibility and sets the echange_home and
	 * echange_calendar flags to true.
	 */
	private void playCompletion(){
		if (e_iseplay == 0) {
			iv_play.setImageResource(R.drawable.icon_play);
			// 自由训练处理
		} else {
			// Any exception from the position update is swallowed so the steps below still run.
			try{
				BeanHelper.updateDoPostion(this, e_id);
			}catch(Exception e){}
			// 停止蓝牙录制
			startService(new Intent("device_stop_rec"));
			iv_play.setImageResource(R.drawable.icon_play);
			// 设置不跳出
			boolean isSetNRP=isPreferences.getSp().getBoolean("ex_not_rp", false);
			// With ex_not_rp set, the report row stays hidden and the music, rl_jiepai and link
			// buttons stay visible.
			if(isSetNRP){
				rl_report.setVisibility(View.GONE);
			}else{
				// 判断位置
				int dopostion=BeanHelper.getDoPostion2(this, e_id);
				int alldopostion=isPreferences.getSp().getInt("e_curday_count", 0);
				// The report appears only for the day's last exercise: with dopostion 2 and
				// e_curday_count 3, 2 + 1 equals 3, so rl_report is shown.
				if(dopostion+1==alldopostion){
					rl_report.setVisibility(View.VISIBLE);
				}else{
					rl_report.setVisibility(View.GONE);
				}
				//先hide掉两个
				rl_music.setVisibility(View.GONE);
				rl_jiepai.setVisibility(View.GONE);
				// 隐藏连接按钮
				rl_link.setVisibility(View.GONE);
			}
			// 更改calendar关键指令
			isPreferences.updateSp("echange_home", true);
			isPreferences.updateSp("echange_calendar", true);
		}
	}
	// 开始训练
	private void playStart() {
		// Only plan mode contacts the server; the null check keeps a second request from starting
		// while one is pending, and onPostExecute clears it so a later start sends a new one.
		if (e_iseplay == 1) {
			if (iSetDataTask == null) {
				iSetDataTask = new SetDataTask();
				iSetDataTask.execute();
			}
		}
	}

	// 停止训练
	private void playStop() {
		// Clearing the ids means a later playStart must get fresh ones from exercise-start before
		// recording restarts.
		if (e_iseplay == 1) {
			// 清除InitDataId和ScoreDataId的缓存数据
			isPreferences.updateSp("initDataId", "");
			isPreferences.updateSp("scoreDataId", "");
			// 终止蓝牙录制
			startService(new Intent("device_stop_rec"));
		}
	}
	/* 显示Dialog的method */
	private void initDialog() {
		// The dialog is inflated once and reused; later calls only show it again.
		if (mDialog == null) {
			View mView = LayoutInflater.from(this).inflate(R.layout.video_dialog, null);
			// 取得settingDialogView上的按钮组件,并进行设置
			TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
			// 创建整个设置页面的对话框
			mDialog = new Dialog(this, R.style.iDialog);
			// 将inflate出来的View添加到dialog中
			mDialog.setContentView(mView);

			tv_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
		mDialog.show();
	}
	// 显示UnLinkDialog
	private void initUnLinkDialog() {
		if (mUnLinkDialog == null) {
			View mView = LayoutInflater.from(this).inflate(R.layout.unlink_dialog, null);
			// 取得settingDialogView上的按钮组件,并进行设置
			TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
			// 创建整个设置页面的对话框
			mUnLinkDialog = new Dialog(this, R.style.iDialog);
			// 将inflate出来的View添加到dialog中
			mUnLinkDialog.setContentView(mView);

			tv_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mUnLinkDialog.dismiss();
				}
			});
		}
		// The isShowing check keeps repeated unlink broadcasts from showing the same dialog twice.
		if (!mUnLinkDialog.isShowing())
			mUnLinkDialog.show();
	}
	@Override
	protected void onDestroy() {
		// Stops the player if it is running, then releases and nulls it.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Cancelling stops the countdown if the activity closes before it reaches 0.
		timer.cancel();
		// 停止震动
		stopService(new Intent("sbg_msc_play"));
		// 停止接拍
		stopService(new Intent("sbg_jp_play"));
		// 关闭蓝牙
		try{
			startService(new Intent("device_stop_rec"));
		}catch(Exception e){}
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("", "tag ss2tttttttt");
		// Releases the lock acquired in onResume, so the screen may turn off while the activity is
		// not in front.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		// isplaying is left unchanged here, so surfaceCreated restarts playback on return if it is
		// still 1.
		if (mMediaPlayer != null&&mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			// 暂停图标
			iv_play.setImageResource(R.drawable.icon_play);
			//终止震动
			startService(new Intent("sbg_msc_stop"));
			//终止接拍
			startService(new Intent("sbg_jp_stop"));
		} 
		super.onPause();
	}

	@Override
	protected void onResume() {
		isPreferences.setLocalLanguage();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new screen-bright lock is made on each resume and released on each pause, keeping the
		// screen on while the video is in front; ON_AFTER_RELEASE keeps it lit a little longer
		// after release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
		mWakeLock.acquire();
		// Refreshes the unlinked icon in case the link state changed while the activity was in the
		// background; free mode leaves the icon as it is.
		checkLinkState();
		super.onResume();
	}
	// 檢查連線狀態
	private void checkLinkState() {
		if (e_iseplay == 1) {
			boolean isDeviceLinking=isPreferences.getSp().getBoolean("sb_device_islinking", false);
			if (isDeviceLinking) {
				iv_link_un.setVisibility(View.GONE);
			} else {
				iv_link_un.setVisibility(View.VISIBLE);
			}
		}
	}
	// 获取训练视频封面
	private class DataTask extends AsyncTask<String, Void, String> {
		/**
		 * Sends a GET for the exercise preview image with stored credentials behind a blocking
		 * progress dialog; a first result element of "0" is treated as an error whose message is
		 * toasted, otherwise the third element is parsed as JSON.
		 */
		private ProgressDialog pd = new ProgressDialog(videoActivity.this);
		JSONObject jobj = null;
		String errorString;
		JSONObject js_input;
		String act;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(false);
			pd.show();
			errorString = null;
			js_input = new JSONObject();
			// e_id goes into the query string, so it must be set before execute.
			act = "exercisePreviewImage?exerciseId=" + e_id;
		}

		@Override
		protected String doInBackground(String... params) {
			String[] requery = comFunction.getDataFromServer_G(videoActivity.this, act, js_input,
					isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			Log.i("tag", "tag sssddddd=" + requery[2]);
			if (requery[0].equals("0")) {
				if (requery[1] != null)
					errorString = requery[1];
			} else {
				try {
					jobj = new JSONObject(requery[2]);
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iDataTask = null;
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				if (errorString == null) {
					Log.i("tag", "tag sssddd=1");
				} else {
					comFunction.toastMsg(errorString, videoActivity.this);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}

	}
	// 根据设置开始训练
	private class SetDataTask extends AsyncTask<String, Void, String> {
		/**
		 * Posts exercise-start with trainee, exercise, date, coordinates, weight and device id; on
		 * success it saves initDataId and scoreDataId, sets isInitPlay and starts device
		 * recording, otherwise it toasts the error.
		 */
		JSONObject jobj = null;
		String errorString, initDataId, scoreDataId;
		JSONObject js_input;
		@Override
		protected void onPreExecute() {
			mPDialog.show();
			errorString = null;
			js_input = new JSONObject();
			try {
				js_input.put("traineeId", isPreferences.getSp().getString("m_id", ""));
				js_input.put("isProgram", isPreferences.getSp().getString("xl_e_isProgram", ""));
				// The isProgram preference picks the id sent: "0" or a missing value sends this
				// video's e_id as customExerciseId, anything else sends the stored
				// programExerciseId.
				if (isPreferences.getSp().getString("xl_e_isProgram", "0").equals("0"))
					js_input.put("customExerciseId", e_id);
				else
					js_input.put("programExerciseId", isPreferences.getSp().getString("xl_e_peid", ""));
				js_input.put("exerciseDate", comFunction.getDateToString(new Date()));
				// 获取经纬度格式
				js_input.put("coordinate",
						isPreferences.getSp().getString("m_Latitude", "") + "," + isPreferences.getSp().getString("m_Longitude", ""));
				// 体重
				js_input.put("weight", isPreferences.getSp().getString("xl_e_weight", ""));
				//设置默认体重
				if (isPreferences.getSp().getString("xl_e_weight", "").equals("")) {
					// An empty stored weight is replaced by init_sbweight, 15 if unset, sent as a
					// string.
					js_input.put("weight", isPreferences.getSp().getInt("init_sbweight", 15) + "");
				}
				// 设备id
				js_input.put("uid", isPreferences.getSp().getString("sb_device_name", ""));
			} catch (Exception e) {
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a background thread; the result array follows the same convention as
			// DataTask, with element 0 equal to "0" meaning failure.
			String[] requery = comFunction.getDataFromServer_P(videoActivity.this, "exercise-start", js_input,
					isPreferences.getSp().getString("m_loginid", ""), isPreferences.getSp().getString("m_password", ""), "2");
			if (requery[0].equals("0")) {
				if (requery[1] != null)
					errorString = requery[1];
			} else {
				try {
					jobj = new JSONObject(requery[2]);
					// getString throws when a key is missing, and that becomes errorString, so a
					// reply without both ids counts as a failure and recording does not start.
					initDataId = jobj.getString("initDataId");
					scoreDataId = jobj.getString("scoreDataId");
					isPreferences.updateSp("cv_reshtimes", 5);
				} catch (Exception e) {
					errorString = e.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iSetDataTask = null;
			try {
				if (mPDialog.isShowing()) {
					mPDialog.dismiss();
				}
				if (errorString == null) {
					// Marks the session as started so onCompletion counts plays, and stores the
					// ids before device_start_rec is requested.
					isInitPlay=true;
					isPreferences.updateSp("initDataId",initDataId);
					isPreferences.updateSp("scoreDataId",scoreDataId);
					startService(new Intent("device_start_rec"));
				} else {
					comFunction.toastMsg(errorString, videoActivity.this);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}

	}
}
