/*
 * Routes both overloads to Log.d only when the static debug switch is on; it is false here, so
 * nothing is logged.
 */
package com.pridedex.someservice;

import android.util.Log;

public class DebugLog {
	
	private static boolean debug = false;
	public static void log(String log){
		if(debug)
		Log.d("ChangeOrientation", log);
	}
	public static void log(String tag,String log){
		if(debug)
		Log.d(tag, log);
	}
}
