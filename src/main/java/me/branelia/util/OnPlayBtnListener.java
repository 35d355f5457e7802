/*
 * Callback pair for a view's play and stop actions.
 */
package me.branelia.util;

import android.view.View;

public interface OnPlayBtnListener {
	public void onPlay(View v);

	public void onStop(View v);
}
