package com.pridedex.someservice;

import android.content.Intent;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimerTask;

public class StatusPollTask extends TimerTask
{
	final ChangeOrientationService service;
	
	private int failureCount = 0;

	public StatusPollTask(ChangeOrientationService service)
	{
		super();
		this.service = service;
	}

	private void handleResponse(Packet reply)
	{
		if (8 == reply.command)
		{
			ByteBuffer buffer = ByteBuffer.wrap(reply.payload, 0, reply.payloadLength);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int command = buffer.getInt(0);
			int keepAwake = buffer.getInt(4);
			int flag = buffer.getInt(8);
			if (flag != 0)
			{
				if (3 != command)
					service.handler.sendEmptyMessage((byte) command);

				if (20 == keepAwake)
					service.handler.sendEmptyMessage(20);
			}
			else
			{
				this.failureCount++;
			}
		}
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			Socket socket = null;
			try
			{
				socket = new Socket("127.0.0.1", 4242);
				service.initialize();
				Packet packet = new Packet();
				packet.command = 7;
				packet.payload = new byte[12];
				packet.writeIntLittleEndian(packet.payload, 0, service.orientation);
				packet.writeIntLittleEndian(packet.payload, 4, service.screenState);
				packet.writeIntLittleEndian(packet.payload, 8, service.encoderType);
				packet.sendPayload(socket);
				Packet reply = new Packet();
				reply.receive(socket);
				handleResponse(reply);
				socket.close();
			}
			catch (IOException e)
			{
				this.failureCount++;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (IOException bug)
					{
						bug.printStackTrace();
					}
				}
				service.sendBroadcast(new Intent("com.p0008.paps.exit"));
			}
			if (this.failureCount > 2)
			{
				this.failureCount = 3;
				service.handler.sendEmptyMessage(100);
			}
		}
	}
}
