/*
 * Asks a relay server for the remote device's address. init clears remoteIP and remotePort, sends
 * a RELAY_INIT packet carrying the own and destination numbers from a fresh connected UDP socket,
 * then reads a single reply on a background thread. The fields therefore fill in later, and
 * callers must check them. A timeout, a failure or a reply that cannot be deserialized leaves them
 * at null and 0. Each init replaces the static socket.
 */
package com.pelvara.awaaz;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

//Class to communicate with the server in order to get the remote device's IP and port.

public class Relay {

	private static DatagramSocket socket;
	public static String remoteIP = null;
	public static int remotePort = 0;
	public static int localPort;

	
	
	public static void init(String destinationNumber) {
		remoteIP=null; remotePort = 0;
		AwaazDataPacket dp = new AwaazDataPacket(AwaazDataPacket.PacketType.RELAY_INIT);
		// The payload is the two numbers joined by a bar, e.g. own number 111 and destination 222
		// give "111|222".
		String dpData = Utils.phoneNumber + "|"
				+ destinationNumber;
		dp.write(dpData.getBytes());
		sendMessage(dp);
		getResponse();
		
	}

	private static void sendMessage(AwaazDataPacket dp) {
		try {
			socket = new DatagramSocket();
			InetAddress host = InetAddress
					.getByName("relay.example");
			int port = Utils.SERVER_RELAY_PORT;
			// Connected, so only the relay's own datagrams are received; the 20 s timeout bounds
			// the wait for its answer.
			socket.connect(host, port);
			socket.setSoTimeout(20000);
			byte[] serializedDP = Serializer.serialize(dp);
			DatagramPacket requestPacket = new DatagramPacket(
					serializedDP, serializedDP.length, host, port);
			socket.send(requestPacket);
			// Set only after a successful send; a failed send leaves the previous value in place.
			localPort  = socket.getLocalPort();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			socket.close();
		}
	}

	private static void getResponse() {
		// This request's socket, so a later init cannot make this thread close another one.
		final DatagramSocket socket = Relay.socket;
		Thread commThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
						byte[] data = new byte[10240];
						DatagramPacket receivePacket = new DatagramPacket(
								data, data.length);
						socket.receive(receivePacket);

						// Trimmed to the received length so the deserializer sees only this
						// datagram's bytes, not the rest of the 10240-byte buffer.
						byte[] realData = new byte[receivePacket.getLength()];

						// copying the actual data into a new array

						System.arraycopy(receivePacket.getData(), 0,
								realData, 0, receivePacket.getLength());
						AwaazDataPacket dp = (AwaazDataPacket) Serializer
								.deserialize(realData);
						remoteIP = dp.getDestinationIP();
						remotePort = dp.getDestinationPort();
						Log.d("Relay Class", "Remote IP info received: " +remoteIP + "|" + remotePort);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} finally {
					// Runs on every outcome, including the receive timeout, which arrives as an
					// IOException.
					socket.close();
				}
			}
		});
		commThread.start();
	}
}
