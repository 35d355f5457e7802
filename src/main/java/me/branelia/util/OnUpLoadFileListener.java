package me.branelia.util;

/**
 * Called when an upload has finished; args[0] is the uploaded key.
 */
public interface OnUpLoadFileListener {
	public void upFile(Object... args);
}
