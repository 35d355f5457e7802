/*
 * Dialog subclass that adds only a constructor passing the given theme through to Dialog.
 */
package me.branelia.util;

import android.app.Dialog;
import android.content.Context;

public class TBDialog extends Dialog {

	public TBDialog(Context context, int theme) {
		super(context, theme);
	}
}
