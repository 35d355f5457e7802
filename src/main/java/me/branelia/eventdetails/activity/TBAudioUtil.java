package me.branelia.eventdetails.activity;

import android.widget.Button;

import java.io.File;

/**
 * The topic's voice clip: recorded to the one file that TBTokenSoundAction uploads, and played back
 * from it. The sound button is selected while the clip plays.
 */
public class TBAudioUtil extends TBSoundUtil {
	public static final String FILE = "/sdcard/branelia/audio/branelia.amr";
	private Button mButton;

	public TBAudioUtil(Button button) {
		mButton = button;
	}

	public void onRecord(boolean start) {
		if (start) {
			new File(FILE).getParentFile().mkdirs();
			startRecording(FILE, null);
		} else {
			stopRecording();
		}
	}

	public void onPlay() {
		// stopPlaying (also run when the clip ends) clears the selection again
		mButton.setSelected(play(FILE, null));
	}

	@Override
	public void stopPlaying() {
		super.stopPlaying();
		mButton.setSelected(false);
	}
}
