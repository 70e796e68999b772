/*
 * Control screen for a background music service, which it drives only through startService intents
 * with "sbg_msc_…" actions. The track index is kept in postion, saved under "song_pt", and always
 * ranges from 0 to 2, matching songsnames. On creation it registers for the "sbg_msc_initState"
 * broadcast and then asks the service for that state; the reply sets the mute icon, the play icon
 * and the track.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.pref.sPreferences;

public class musicActivity extends Activity implements View.OnClickListener{
	private static final String[] songsnames= {"main remastered","bensound dance","bensound moose"};
	
	private TextView 		tv_back,tv_music_name;
	private RelativeLayout 	rl_play,rl_pre,rl_next,rl_volume;
	private ImageView 		iv_play,iv_volume_un;
	/**
	 * 0 means paused and 1 playing; it sets the play icon and the mIsPaused extra.
	 */
	private int             isplaying=0;
	private int             postion=0;
	private sPreferences    isPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);
		
		isPreferences=new sPreferences(this);
		postion=isPreferences.getSp().getInt("song_pt", 0);
		
		tv_back=(TextView)findViewById(R.id.tv_back);
		tv_music_name=(TextView)findViewById(R.id.tv_music_name);
		tv_back.setOnClickListener(this);
		
		rl_play=(RelativeLayout)findViewById(R.id.rl_play);
		rl_play.setOnClickListener(this);
		rl_pre=(RelativeLayout)findViewById(R.id.rl_pre);
		rl_pre.setOnClickListener(this);
		rl_next=(RelativeLayout)findViewById(R.id.rl_next);
		rl_next.setOnClickListener(this);
		rl_volume=(RelativeLayout)findViewById(R.id.rl_volume);
		rl_volume.setOnClickListener(this);
		
		iv_volume_un    =(ImageView)findViewById(R.id.iv_volume_un);
		iv_play         =(ImageView)findViewById(R.id.iv_play);
		
		//注册广播
    	IntentFilter filter =new IntentFilter();
		// Registered before the service is asked for its state, so the reply broadcast is not
		// missed.
		filter.addAction("sbg_msc_initState");
		registerReceiver(broadcastReceiver, filter);
		startService(new Intent("sbg_msc_initState"));
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		
		case R.id.rl_volume:
			// A visible iv_volume_un means sound is off; each tap flips it and sends the matching
			// mute or unmute action.
			if(iv_volume_un.getVisibility()==View.GONE){
				iv_volume_un.setVisibility(View.VISIBLE);
				startService(new Intent("sbg_msc_static_sound"));
			}else{
				iv_volume_un.setVisibility(View.GONE);
				startService(new Intent("sbg_msc_sound"));
			}
			break;
			
		case R.id.rl_pre:
			// Wraps backwards, so from track 0 the previous track is 2.
			if(postion==0){
				postion=2;
			}else{
				postion--;
			}
			isPreferences.updateSp("song_pt", postion);
			// mIsPaused carries the current play state, so switching tracks keeps the player
			// playing or paused.
			startService(new Intent("sbg_msc_initplay")
			       .putExtra("mIsPaused", isplaying==0?true:false)
			       .putExtra("postion", postion)
			       .putExtra("isLoop", true)
			 );
			tv_music_name.setText(songsnames[postion]);
			break;
		
		case R.id.rl_play:
			isplaying=isplaying==0?1:0;
			if(isplaying==0){
				startService(new Intent("sbg_msc_stop"));
				iv_play.setImageResource(R.drawable.icon_play_gray);
			}else{
				startService(new Intent("sbg_msc_play"));
				iv_play.setImageResource(R.drawable.icon_play_stop_gray);
			}
			break;
		
		case R.id.rl_next:
			// Wraps forwards, so after track 2 comes track 0.
			if(postion==2){
				postion=0;
			}else{
				postion++;
			}
			isPreferences.updateSp("song_pt", postion);
			startService(new Intent("sbg_msc_initplay")
			       .putExtra("mIsPaused", isplaying==0?true:false)
			       .putExtra("postion", postion)
			       .putExtra("isLoop", true)
			 );
			tv_music_name.setText(songsnames[postion]);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Syncs the screen with the service; while it plays, its postion is adopted, while paused the
	 * saved postion is kept and sent back in an initplay request.
	 */
	private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("sbg_msc_initState")){
				if(intent.getBooleanExtra("mSoundEnabled", true)){
					iv_volume_un.setVisibility(View.GONE);
				}else{
					iv_volume_un.setVisibility(View.VISIBLE);
				}
				if(!intent.getBooleanExtra("mIsPaused", true)){
					isplaying=1;
					
					iv_play.setImageResource(R.drawable.icon_play_stop_gray);
					postion=intent.getIntExtra("postion", 0);
					tv_music_name.setText(songsnames[postion]);
				}else{
					
					isplaying=0;
					iv_play.setImageResource(R.drawable.icon_play_gray);
					startService(new Intent("sbg_msc_initplay")
				       .putExtra("postion", postion)
				       .putExtra("isLoop", true)
				    );
					tv_music_name.setText(songsnames[postion]);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}
