/*
 * Callback contract with start, progress and finish hooks taking untyped arguments.
 */
package me.branelia.core;

public interface TBCallBack {
	public void onCallBackPrograss(Object... values);
	public Object onCallBackStart(Object... args);
	public void onCallBackFinish(Object obj);
	

}
