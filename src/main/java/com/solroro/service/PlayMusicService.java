/*
 * Started service that plays one of three raw background tracks and is controlled by intent
 * actions, keeping its state in fields between intents. An init action picks the track by index,
 * and the play, pause and volume actions act on whichever MediaPlayer is current. mIsPaused,
 * mSoundEnabled and postion carry over between intents, and an init-state action broadcasts them
 * back so a screen can restore its controls. Nothing binds to it, and the player is released when
 * the service is destroyed.
 */
package com.solroro.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.solroro.main.R;

public class PlayMusicService extends Service {

	private MediaPlayer mBackgroundMediaPlayer;
	private boolean mIsPaused = true;
	private boolean mSoundEnabled = true;
	/**
	 * Index of the current track; initMusic reads the starting value 110 as meaning no player has
	 * been created yet, since the switch only handles 0 to 2.
	 */
	private int postion = 110;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null || intent.getAction() == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		if (intent.getAction().equals("sbg_msc_initplay")) {

			boolean mPaused = true;
			try {
				// A missing extra yields true, so an init without it treats the music as paused
				// and does not start playback.
				mPaused = intent.getBooleanExtra("mIsPaused", true);
			} catch (Exception e) {
				mPaused = mIsPaused;
			}
			mIsPaused = mPaused;
			initMusic(intent.getIntExtra("postion", 0),
					intent.getBooleanExtra("isLoop", false));
		}
		if (intent.getAction().equals("sbg_msc_play")) {
			resumeBackgroundMusic();
		}
		if (intent.getAction().equals("sbg_msc_stop")) {
			pauseBackgroundMusic();
		}
		if (intent.getAction().equals("sbg_msc_static_sound")) {
			mSoundEnabled = false;
			setBackgroundVolume(0);
		}
		if (intent.getAction().equals("sbg_msc_sound_hf")) {
			setBackgroundVolume(0.5f);
			mSoundEnabled = true;
		}
		if (intent.getAction().equals("sbg_msc_sound")) {
			setBackgroundVolume(1);
			mSoundEnabled = true;
		}
		if (intent.getAction().equals("sbg_msc_initState")) {
			sendBroadcast(new Intent("sbg_msc_initState").putExtra("mIsPaused",
					mIsPaused).putExtra("mSoundEnabled", mSoundEnabled)
					.putExtra("postion", postion));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the current player when the same index is asked for again, and releases the old player
	 * first when the index differs. For example, with track 0 current, an init for index 1 and
	 * mIsPaused false: track 0 is released, track 1 is created and muted if sound is off, and then
	 * it is rewound so it plays from the beginning.
	 */
	public void initMusic(int npostion, boolean isLoop) {
		if (postion == 110) {
			initBackgroundMusic(npostion, isLoop);
			postion = npostion;
			Log.i("", "tag sssdddid+2=do");
		} else {
			if (npostion != postion) {
				// 现在有其他音乐正在播放
				if (mBackgroundMediaPlayer != null) {
					mBackgroundMediaPlayer.release();
				}
				initBackgroundMusic(npostion, isLoop);
				if (!mSoundEnabled) {
					setBackgroundVolume(0);
				}

				postion = npostion;
				Log.i("", "tag sssdddid+2=do2");
			}
		}

		if (!mIsPaused) {
			rewindBackgroundMusic();

		}

	}

	private void initBackgroundMusic(int npostion, boolean isLoop) {
		switch (npostion) {
		case 0:
			mBackgroundMediaPlayer = MediaPlayer.create(
					getApplicationContext(), R.raw.main_remastered);
			break;

		case 1:
			mBackgroundMediaPlayer = MediaPlayer.create(
					getApplicationContext(), R.raw.bensound_dance);
			break;
		case 2:
			mBackgroundMediaPlayer = MediaPlayer.create(
					getApplicationContext(), R.raw.bensound_moose);

			break;
		default:
			break;
		}
		mBackgroundMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mBackgroundMediaPlayer.setLooping(isLoop);
	}

	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mIsPaused = false;
		}
	}

	public void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			if (mBackgroundMediaPlayer.isPlaying()) {
				mBackgroundMediaPlayer.pause();
				mIsPaused = true;
			}
		}
	}

	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			// Guarded by mIsPaused, so repeated play intents do not call start on a track that is
			// already running.
			if (mIsPaused) {
				mBackgroundMediaPlayer.start();
				mIsPaused = false;
			}
		}
	}

	public void rewindBackgroundMusic() {
		Log.i("", "tag sssdddid+2=do2d");
		if (mBackgroundMediaPlayer != null) {
			// A stopped MediaPlayer must be prepared again before it can start; if that fails, the
			// exception is dropped and mIsPaused keeps its old value.
			mBackgroundMediaPlayer.stop();

			try {
				mBackgroundMediaPlayer.prepare();
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mIsPaused = false;
			} catch (Exception e) {

			}
		}
	}

	public void setBackgroundVolume(float volume) {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(volume, volume);
		}
	}

	public void onDestroy() {

		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mBackgroundMediaPlayer.release();
			mBackgroundMediaPlayer = null;
		}

		super.onDestroy();
	}
}
