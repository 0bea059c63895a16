/*
 * Static logging helpers that send messages only while DEBUG is true, prefixing each with the
 * calling file and method found on the current thread's stack; isDebuggable separately reads the
 * app's debuggable flag.
 */
package com.evvolia.rush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Dlog {
    /**
     * DEBUG is not tied to isDebuggable; it starts true and callers may set it.
     */
    public static boolean DEBUG = true;
    public static String TAG = "RushNative";
    
    public static String buildLogMsg(String message) {

		// Index 4 counts past the frames of the stack walk itself, buildLogMsg and the one-letter
		// wrapper, so it names the wrapper's caller; calling buildLogMsg directly reports one
		// frame higher.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

		StringBuilder sb = new StringBuilder();

		sb.append("[");
		
		String fileName = ste.getFileName();
		fileName = fileName.replace(".java","");
		sb.append(fileName);

		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("]");
		
		// No separator follows the bracket: file Foo.java, method bar and message hi give
		// [Foo::bar]hi.
		sb.append(message);

		return sb.toString();
	}
    
    static public final void d(String msg) {
		if (Dlog.DEBUG) {
			Log.d(Dlog.TAG, buildLogMsg(msg));
		}
	}
    
    static public final void d(String tag, String msg) {
		if (Dlog.DEBUG) {
			Log.d(tag, buildLogMsg(msg));
		}
	}
    
    static public final void e(String msg) {
		if (Dlog.DEBUG) {
			Log.e(Dlog.TAG, buildLogMsg(msg));
		}
	}
    
    static public final void i(String msg) {
		if (Dlog.DEBUG) {
			Log.i(Dlog.TAG, buildLogMsg(msg));
		}
	}
    
    static public final void v(String msg) {
		if (Dlog.DEBUG) {
			Log.v(Dlog.TAG, buildLogMsg(msg));
		}
	}
    
    static public final void w(String msg) {
		if (Dlog.DEBUG) {
			Log.w(Dlog.TAG, buildLogMsg(msg));
		}
	}
    
    public static boolean isDebuggable(Context ctx) {

		boolean debuggable = false;

		PackageManager pm = ctx.getPackageManager();
		try {

			ApplicationInfo appinfo = pm.getApplicationInfo(
					ctx.getPackageName(), 0);

			// Reads FLAG_DEBUGGABLE from the installed app's info.
			debuggable = (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
		}

		return debuggable;
	}
}
