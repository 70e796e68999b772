/*
 * Started service that plays one looping raw audio track and is driven only by intent actions. A
 * play action creates the single MediaPlayer on first use and starts it, and a stop action pauses
 * it, so the next play resumes from the same point. Nothing binds to it, and the player is
 * released only when the service is destroyed.
 */
package com.solroro.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solroro.main.R;

public class JiePaiService extends Service{
	private MediaPlayer mJPMediaPlayer;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		if (intent.getAction().equals("sbg_jp_play")) {
			if (mJPMediaPlayer == null) {
				initMusic();

			}
			resumeMusic();
		}
		if (intent.getAction().equals("sbg_jp_stop")) {
			pauseMusic();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void initMusic() {
		mJPMediaPlayer = MediaPlayer.create(getApplicationContext(),
				R.raw.rhy);
		mJPMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mJPMediaPlayer.setLooping(true);

	}


	public void resumeMusic() {
		if (mJPMediaPlayer != null) {
			mJPMediaPlayer.start();
		}
	}


	public void pauseMusic() {
		if (mJPMediaPlayer != null) {
			if (mJPMediaPlayer.isPlaying()) {
				mJPMediaPlayer.pause();
			}
		}
	}

	public void onDestroy() {
		if (mJPMediaPlayer != null) {
			mJPMediaPlayer.stop();
			mJPMediaPlayer.release();
			mJPMediaPlayer = null;
		}
		super.onDestroy();
	}

}
