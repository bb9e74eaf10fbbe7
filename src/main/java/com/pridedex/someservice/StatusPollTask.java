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

	private void handleResponse(Packet paramPacket)
	{
		if (8 == paramPacket.command)
		{
			ByteBuffer localByteBuffer = ByteBuffer.wrap(paramPacket.payload, 0, paramPacket.payloadLength);
			localByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			int i = localByteBuffer.getInt(0);
			int j = localByteBuffer.getInt(4);
			int k = localByteBuffer.getInt(8);
			if (k != 0)
			{
				if (3 != i)
					service.handler.sendEmptyMessage((byte) i);

				if (20 == j)
					service.handler.sendEmptyMessage(20);
			}
			else
			{
				this.failureCount = (1 + this.failureCount);
			}
		}
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			Socket localObject1 = null;
			try
			{
				localObject1 = new Socket("127.0.0.1", 4242);
				service.initialize();
				Packet packet = new Packet();
				packet.command = 7;
				packet.payload = new byte[12];
				packet.writeIntLittleEndian(packet.payload, 0, service.orientation);
				packet.writeIntLittleEndian(packet.payload, 4, service.screenState);
				packet.writeIntLittleEndian(packet.payload, 8, service.encoderType);
				packet.sendPayload((Socket) localObject1);
				Packet paramPacket = new Packet();
				paramPacket.receive((Socket) localObject1);
				handleResponse(paramPacket);
				((Socket) localObject1).close();
			}
			catch (IOException localException)
			{
				this.failureCount = (1 + this.failureCount);
				if (localObject1 != null)
				{
					try
					{
						localObject1.close();
					}
					catch (IOException localIOException)
					{
						localIOException.printStackTrace();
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
