/*
 * Holds one lazily made SoundPool with the refresh sound; the first getInstance call builds it.
 */
package me.branelia.util;

import android.media.AudioManager;
import android.media.SoundPool;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;

/**
 * Keeps the refresh sound (res/raw/refresh) loaded so it plays at once.
 */
public class TBRefreshSoundPool {
	private static TBRefreshSoundPool instance;
	private SoundPool mPool;
	private int mSoundId;

	private TBRefreshSoundPool() {
		mPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// load decodes in the background, so a play before it ends may stay silent.
		mSoundId = mPool.load(TBApplicationContext.getInstance(), R.raw.refresh, 1);
	}

	/**
	 * Synchronized so two first calls cannot build two pools.
	 */
	public static synchronized TBRefreshSoundPool getInstance() {
		if (instance == null)
			instance = new TBRefreshSoundPool();
		return instance;
	}

	public void playSound() {
		mPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
	}
}
