/*
 * Holds one lazily made SoundPool with the push sound, shared by every caller through getInstance.
 */
package me.branelia.util;

import android.media.AudioManager;
import android.media.SoundPool;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;

/**
 * Keeps the push sound (res/raw/push) loaded so it plays at once.
 */
public class TBPushSoundPool {
	private static TBPushSoundPool instance;
	private SoundPool mPool;
	private int mSoundId;

	private TBPushSoundPool() {
		// A single stream, so only one copy of the sound plays at a time.
		mPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundId = mPool.load(TBApplicationContext.getInstance(), R.raw.push, 1);
	}

	public static synchronized TBPushSoundPool getInstance() {
		if (instance == null)
			instance = new TBPushSoundPool();
		return instance;
	}

	public void playSound() {
		// Full volume on both sides, priority 1, no loop, normal rate.
		mPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
	}
}
