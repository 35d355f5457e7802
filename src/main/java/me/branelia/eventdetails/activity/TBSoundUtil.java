/*
 * A single recorder and a single player are kept in fields. Starting a recording first releases
 * any current player and recorder, and play releases the current player before opening another.
 * mPlayPath remembers which clip is playing, so a second play of the same path acts as a stop.
 * Every release of the player goes through stopPlaying, so a subclass that overrides it sees every
 * stop.
 */
package me.branelia.eventdetails.activity;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

/**
 * Records AMR voice clips with MediaRecorder and plays a clip (local path or URL) with MediaPlayer.
 * Playing the clip that is already playing stops it; play returns whether a clip is now playing.
 */
public class TBSoundUtil implements MediaPlayer.OnCompletionListener {
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private String mPlayPath;
	private MediaPlayer.OnCompletionListener mListener;

	public void startRecording(String path, MediaRecorder.OnInfoListener listener) {
		stopPlaying();
		stopRecording();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			mRecorder.setOnInfoListener(listener);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A recorder that failed to set up or start is released at once and the field cleared,
			// so a later stopRecording does nothing.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stopRecording() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when nothing was recorded yet
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	public boolean play(String path, MediaPlayer.OnCompletionListener listener) {
		// This is computed before stopPlaying clears mPlayPath. For example, play("a") twice while
		// "a" still plays gives same = true, so the second call only stops.
		boolean same = mPlayer != null && path != null && path.equals(mPlayPath);
		stopPlaying();
		if (same || path == null) {
			return false;
		}
		mPlayPath = path;
		mListener = listener;
		mPlayer = new MediaPlayer();
		// Completion comes to this object rather than straight to the caller's listener, so the
		// player is already released when the listener hears of it.
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			mPlayer.setDataSource(path);
			// True means preparation has begun; the clip starts later, in onPrepared.
			mPlayer.prepareAsync();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			stopPlaying();
			return false;
		}
	}

	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			// mPlayPath is cleared together with the player, so after a clip ends, playing the
			// same path starts it afresh.
			mPlayPath = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlaying();
		if (mListener != null) {
			mListener.onCompletion(mp);
		}
	}
}
