/*
 * Sends the shared CallHelper.currentMessage as a UDP datagram to a fixed host and port every
 * SEND_DELAY milliseconds, re-reading it on each pass so other code can change it while sending
 * runs. It stops on interrupt, or right after sending the acknowledgement message, which also sets
 * CallHelper.stopSending.
 */
package com.pelvara.awaaz;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SenderThread implements Runnable
{

	private DatagramSocket socket;

	private String ipAddress;

	private int port;

	private Handler handler;

	public static final int SEND_DELAY = 100;

	Context context = null;

	public SenderThread(DatagramSocket socket, String ipAddress, int port,
		Handler handler, Context context)
	{
		this.socket = socket;
		this.ipAddress = ipAddress;
		this.port = port;
		this.handler = handler;
		this.context = context;
	}

	public void run()
	{
		// Errors other than interruption are only logged, and this outer loop then starts sending
		// again.
		while (true)
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					InetAddress netAddress = InetAddress
						.getByName(this.ipAddress);
					if (!this.socket.isConnected())
						this.socket.connect(netAddress, this.port);
					// getBytes uses the platform default charset.
					byte[] sendData = CallHelper.currentMessage.getBytes();
					DatagramPacket packet = new DatagramPacket(sendData,
						sendData.length, netAddress, this.port);
					this.socket.send(packet);
					Log.d("Zip Phone", "Sent: " + CallHelper.currentMessage);
					if (CallHelper.currentMessage == Utils.COMM_UDP_ACK)
					{
						CallHelper.stopSending = true;
						return;
					}
					Thread.sleep(SEND_DELAY);
				}
				return;
			} catch (InterruptedException e)
			{
				break;
			} catch (Exception e)
			{
				Log.d("Zip Phone", "UDP send exception");
			}

		}
	}
}
