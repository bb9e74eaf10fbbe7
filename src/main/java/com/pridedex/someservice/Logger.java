package com.pridedex.someservice;

import android.util.Log;

public class Logger
{
	private static boolean enabled = false;;
	
	public static void log(String paramString)
	{
		if (enabled)
			Log.d("ChangeOrientation", paramString);
	}
	
	public static void log(String paramString1, String paramString2)
	{
		if (enabled)
			Log.d(paramString1, paramString2);
	}
}
