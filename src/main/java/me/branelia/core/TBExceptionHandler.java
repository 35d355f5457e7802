/*
 * Process-wide uncaught-exception handler that turns a crash into a JSON TBExceptionModel record
 * holding the stack trace, device, OS, app version, time and user id. It writes the record to the
 * file named by TBFileNameUtil.getLogFile and then kills the process. getInstance keeps one
 * handler and the first context passed in.
 */
package me.branelia.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import me.branelia.core.model.TBExceptionModel;
import me.branelia.util.TBFileNameUtil;
import me.branelia.util.TBLog;

public class TBExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static TBExceptionHandler mHandler;
	private static Context mContext;

	private TBExceptionHandler() {
		
	}
	public static synchronized TBExceptionHandler getInstance(Context context){
		if(mHandler==null){
			mHandler=new TBExceptionHandler();
			mContext=context;
		}
		return mHandler;
	}
	 
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			TBExceptionModel log=new TBExceptionModel();
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			// The trace is printed to stderr and also captured in sw for the record.
			ex.printStackTrace();
			ex.printStackTrace(pw);
			        PackageManager manager = TBApplicationContext.getInstance().getPackageManager();
										PackageInfo info = manager.getPackageInfo(
										TBApplicationContext.getInstance().getPackageName(), 0);
							String version = info.versionName;
			log.setClient("android");
			log.setDevice(Build.MODEL);
			log.setMessage(sw.toString());
			log.setOs("Android-OS"+Build.VERSION.RELEASE);
			// Seconds since epoch as text; for example, 12345678 ms gives "12345".
			log.setTime(System.currentTimeMillis()/1000+"");
			log.setUser_id(TBSqlite.getInstance().getUserId());
			log.setVersion("branelia"+version);
			File log_file=new File(TBFileNameUtil.getLogFile());
			Gson gson=new Gson();
			// Overwrites any earlier log file rather than appending to it.
			FileOutputStream fos=new FileOutputStream(log_file) ;
			fos.write(gson.toJson(log).toString().getBytes())	;
			fos.flush();
			fos.close();
			TBLog.info("程序发生了异常,但是被哥捕获了");
			// Reached only if writing succeeded; an exception above is printed, and the process is
			// not killed here.
			android.os.Process.killProcess(android.os.Process.myPid());  
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

}
