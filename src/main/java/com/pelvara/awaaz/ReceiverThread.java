/*
 * Listens on the given UDP socket and drives a three-way handshake by writing static CallHelper
 * state: COMM_UDP_SYN makes COMM_UDP_SYNACK the next current message, while COMM_UDP_SYNACK or
 * COMM_UDP_ACK marks the connection established and sets COMM_UDP_ACK. Received text is matched
 * whole against those constants, and anything else is only logged. The loop runs until the thread
 * is interrupted between receives or the socket is closed.
 */
package com.pelvara.awaaz;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ReceiverThread implements Runnable {
	
	/**
	 * Reused for every datagram; a payload longer than 1024 bytes is cut off, and the packet's
	 * length, not the array size, bounds the decoded text.
	 */
	byte[] receiveData = new byte[1024];
	private DatagramSocket socket;
	private Handler      handler ;
	Context context = null;
	
	
    public ReceiverThread(DatagramSocket s, Handler h, Context c) {    	
        super();
        socket = s;
        handler = h;
        context = c;
    }
	@Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {

            try {
                if (Thread.currentThread().isInterrupted()) break;

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                
                socket.receive(receivePacket);
                String message = new String(receivePacket.getData(), 0, receivePacket.getLength());
                if (message.equals(Utils.COMM_UDP_SYN))
                	CallHelper.currentMessage = Utils.COMM_UDP_SYNACK;
                if (message.equals(Utils.COMM_UDP_SYNACK))
                	{
                	CallHelper.connectionEstablished = true;
                    CallHelper.currentMessage = Utils.COMM_UDP_ACK;
                	}
                if (message.equals(Utils.COMM_UDP_ACK))
                {
                	CallHelper.connectionEstablished = true;
                CallHelper.currentMessage = Utils.COMM_UDP_ACK;
                }
                Log.d("Zip Phone", "Received: " + message);
            } catch (Exception e) {
            	Log.d("Zip Phone", "UDP receive exception: " + e.toString());
            	// A closed socket throws on every receive, so the loop ends.
            	if (socket.isClosed()) break;
            	   }
        }
    }
}
