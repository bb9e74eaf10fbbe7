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
	public void onReceive(Context paramContext, Intent paramIntent)
	{
		String str = paramIntent.getAction();
		if ("android.intent.action.SCREEN_ON".equals(str))
		{
			service.screenState = 20;
			service.screenTimer.schedule(new StatusPollTask(service), 0L);
			return;
		}
		if ("android.intent.action.SCREEN_OFF".equals(str))
		{
			service.screenState = 21;
			service.screenTimer.schedule(new StatusPollTask(service), 0L);
			return;
		}
		if ("android.intent.action.USER_PRESENT".equals(str))
		{
			return;
		}
	}
}
