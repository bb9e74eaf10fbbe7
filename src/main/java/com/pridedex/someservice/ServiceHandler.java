package com.pridedex.someservice;

import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler
{
	final ChangeOrientationService service;
	
	ServiceHandler(ChangeOrientationService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message message)
	{
		service.handleCommand(message.what);
	}
}
