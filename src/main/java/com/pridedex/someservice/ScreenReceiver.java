package com.pridedex.someservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenReceiver extends BroadcastReceiver
{
	final ChangeOrientationService service;
	
	ScreenReceiver(ChangeOrientationService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action))
		{
			service.screenState = 20;
			service.screenTimer.schedule(new StatusPollTask(service), 0L);
			return;
		}
		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			service.screenState = 21;
			service.screenTimer.schedule(new StatusPollTask(service), 0L);
			return;
		}
		if (Intent.ACTION_USER_PRESENT.equals(action))
		{
			return;
		}
	}
}
