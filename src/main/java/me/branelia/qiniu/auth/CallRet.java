/*
 * Callback base for upload calls: raw-byte success or an exception.
 */
package me.branelia.qiniu.auth;

public abstract class CallRet {

	public void onSuccess() { }
	public abstract void onSuccess(byte[] bytes);
	public abstract void onFailure(Exception e);
}
