package com.pridedex.someservice;

import android.util.Log;

public class Logger
{
	private static boolean enabled = false;
	
	public static void log(String message)
	{
		if (enabled)
			Log.d("ChangeOrientation", message);
	}
	
	public static void log(String tag, String message)
	{
		if (enabled)
			Log.d(tag, message);
	}
}
