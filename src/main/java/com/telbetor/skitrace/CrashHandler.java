/*
 * Records crashes as JSON files in the app's private Exceptions directory. install wraps the
 * current default uncaught-exception handler; when a thread dies, uncaughtException writes a
 * report and then hands the exception to the wrapped handler. reportException also serves caught
 * exceptions. It writes a file only when stats settings exist, their version check passes for that
 * kind of exception, and fewer than 32 reports are stored; otherwise it only passes the exception
 * to Logger.
 */
package com.telbetor.skitrace;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.telbetor.skitrace.database.DatabaseManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private ContextWrapper context = null;
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	
	public CrashHandler(ContextWrapper context, Thread.UncaughtExceptionHandler defaultHandler) {
		this.context = context;
		this.defaultHandler = defaultHandler;
	}
	
	/**
	 * Makes a handler the default one, wrapping the handler that was there, unless one is already
	 * installed; a screen or service created again neither wraps it twice nor stays held by it, as
	 * the handler keeps the application context.
	 */
	public static void install(ContextWrapper application) {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(application, Thread.getDefaultUncaughtExceptionHandler()));
	}
	
	/**
	 * With create false, the path is returned whether or not the directory exists; the result of
	 * mkdir is not checked.
	 */
	public static File getExceptionDir(ContextWrapper context, boolean create) {
		File exceptionDir = new File(context.getFilesDir(), "Exceptions");
		if (create && !exceptionDir.exists()) {
			exceptionDir.mkdir();
		}
		
		return exceptionDir;
	}
	
	static void reportException(ContextWrapper context, Throwable e, boolean isUncaught) {
		UserSettings settings = DatabaseManager.getStats();
		
		File exceptionDir = getExceptionDir(context, true);

		// Store at most 32 exception files; otherwise only log the exception
		if (settings == null || !settings.isVersionSufficient(isUncaught) || exceptionDir.listFiles().length >= 32) {
			Logger.logException((isUncaught ? "Uncaught" : "Caught") + " exception is: ", e);
			return;
		}
		
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		// The full stack trace is collected as text to go into the report.
		e.printStackTrace(printWriter);
		
		try {
			final String SECRET = "yU4fPsx1ma1vNNkv6uZFE7WdgL7EyDERrWJIvFxDiHKMuYoGSarN8EZ1T0TXnWd2kKNUnjOw2eSBXYpItU9RjCGWYSUO2RoygZH5BUy3CdX1YeUVYM7S7AT2wN35BKaf";
			
			JSONObject object = new JSONObject();
			PackageInfo packageInfo = AppUtils.getPackageInfo();
			String packageName = context.getPackageName();
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			// Times are shown in UTC, with " UTC" appended, using the default locale's date-time
			// style.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			object.put("Exception", stackTrace.toString());
			object.put("Date", dateFormat.format(new Date(System.currentTimeMillis())) + " UTC");
			object.put("PackageName", packageName);
			object.put("VersionCode", String.valueOf(packageInfo.versionCode));
			object.put("VersionName", packageInfo.versionName);
			object.put("Model", Build.MODEL);
			object.put("Release", Build.VERSION.RELEASE);
			object.put("Sdk", String.valueOf(Build.VERSION.SDK_INT));
			object.put("Language", Locale.getDefault().getDisplayLanguage(Locale.US));
			object.put("Uncaught", isUncaught ? "Yes" : "No");
			
			// The file name is derived from both the report text and the constant above.
			String hash = AppUtils.hashStrings(
				object.toString(),
				SECRET);
			
			File file = new File(exceptionDir, hash + ".txt");
			AppUtils.writeFile(file, object.toString());									
			
			Logger.logException((isUncaught ? "Uncaught" : "Caught") + " exception is (" + file + "): ", e);
		} catch (Exception ee) {
			// Just give up
		}
		
		printWriter.close();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		reportException(context, ex, true);
		// The report is written first, because the wrapped handler may end the process.
		defaultHandler.uncaughtException(thread, ex);
	}  
}
