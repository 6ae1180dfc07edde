/*
 * Runs the setup and teardown of a peer-to-peer voice call over UDP. callPhone sends a call or
 * callreturn request to the server and reads a JSON reply with the peer's addresses and this
 * device's external address. It then hands off to establishConnection, which runs tryPortVariant
 * in the background. tryPortVariant rebinds the same local port, runs sender and receiver threads
 * against the peer, and falls back to Relay if no direct link forms. It then builds a Streamer and
 * either starts ringback (caller) or opens RingerActivity (receiver). Most call state is static
 * and shared between instances: streamer, the two users, connectionEstablished and stopSending.
 * resetVars and endCall clear that state, and stopSending tells pending background steps to give
 * up.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.pelvara.awaaz.analytics.MixPanel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class CallHelper {

	public Context context;
	Activity activity;
	/**
	 * Static, so this is shared with every CallHelper instance. endCall reads it for the cancel
	 * message, the missed-call log and the cellular-call offer.
	 */
	static User remoteUser;
	static User myuser;
	/**
	 * Set true at the end of tryPortVariant, whether the link is direct or relayed. The
	 * onPostExecute of establishConnection reads it to decide between success and endCall.
	 */
	static boolean connectionEstablished = false;
	/**
	 * This is true after resetVars and endCall. It is checked in callPhone's onPostExecute, at the
	 * start of establishConnection, in the wait loop and before the relay fallback.
	 */
	static boolean stopSending = false;
	static Streamer streamer = null;

	/**
	 * Set when callPhone starts. It becomes the timestamp of the missed-call log entry written by
	 * endCall.
	 */
	static long timeOfCall;

	private DatagramSocket socket = null;
	public Handler handler = null;
	/**
	 * True when this side is answering (reply). That suppresses the caller-only audio prompts and
	 * cellular offer, and routes a connected call to RingerActivity.
	 */
	private boolean receiver = false;

	static String currentMessage;
	
	public MixPanel mixPanel;

	/* Constructor */
	public CallHelper(final Context context, Handler handler, Activity activity) {
		this.activity = activity;
		this.context = context;
		// resetVars leaves stopSending true, which is why it is set back to false below.
		resetVars();
		this.handler = handler;
		myuser = new User();

		stopSending = false;

		// The local IP lookup runs off the calling thread. myuser's internal IP stays unset until
		// this thread finishes.
		new Thread(new Runnable() {
			public void run() {
				myuser.setInternalIP(Utils.getLocalIpAddress(context));
			}

		}).start();
	}

	public void resetVars() {
		connectionEstablished = false;
		// Besides clearing the link state, this leaves stopSending true, so background steps still
		// pending see the call as over.
		currentMessage = Utils.COMM_UDP_SYN;
		socket = null;
		streamer = null;
		stopSending = true;
	}

	public void callPhone(final User remoteUser) throws Exception {
		callPhone(remoteUser, false);
	}

	/**
	 * Each step here is asynchronous. The server exchange runs in a background task, and its
	 * onPostExecute either ends the call or calls establishConnection. reply selects the
	 * callreturn message and marks this side as the receiver.
	 */
	public void callPhone(final User remoteUser, final boolean reply)
			throws Exception {

		timeOfCall = System.currentTimeMillis();

		WakeLocker.acquire(context);

		Utils.getAudioFocus(context);

		mixPanel = new MixPanel(context);
		mixPanel.track("call_start_is_caller", !reply);

		// An open socket is reused, for example one left by rejectCall. The 20000 ms timeout
		// limits the receive below, so a silent server raises SocketTimeoutException after 20 s.
		if (socket == null || socket.isClosed()) {
			socket = new DatagramSocket(); // create UDP socket
			socket.setSoTimeout(20000);
		}

		// This records the port the server sees. tryPortVariant later binds a new socket to this
		// same port number.
		myuser.setInternalPort(socket.getLocalPort());

		this.receiver = reply;

		CallHelper.remoteUser = remoteUser;
		Utils.setUserNameFromPhoneNumber(remoteUser, context);

		AsyncTask<Void, Void, Void> callRequestTask = new AsyncTask<Void, Void, Void>() {

			User user = remoteUser;
			// Stays null if any step before the reply is read fails. onPostExecute treats null as
			// "unable to contact server".
			String serverResponse;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// Connected here, before receive() below holds the socket, so the message
					// thread can send at once.
					socket.connect(InetAddress.getByName(Utils.SERVER_NAME), Utils.SERVER_PORT);
					/* Send call/callreturn message to server */
					if (reply) {
						Utils.sendMessageToServer(socket, context,
								user.getPhoneNumber(), "callreturn");
					} else {
						Utils.sendMessageToServer(socket, context,
								user.getPhoneNumber(), "call");
					}

					/* Receive server response */
					byte[] receiveData = new byte[10240]; // create a buffer
					// A reply longer than 10240 bytes is cut off at the buffer length.
					DatagramPacket packet = new DatagramPacket(receiveData,
							receiveData.length);
					socket.receive(packet); // store the received data in the
											// packet

					serverResponse = new String(packet.getData(), 0,
							packet.getLength()); // extract data from the packet

					ObjectMapper objectMapper = new ObjectMapper();
					// With Jackson, path() on an absent field gives a missing node. asText() then
					// returns an empty string and asInt() returns 0, so a reply without
					// clientExternalPort fails the port check in onPostExecute.
					JsonNode root = objectMapper.readTree(serverResponse);

					// Only the caller copies the peer's addresses from the reply. When answering,
					// user keeps whatever addresses it was given.
					if (!reply) {
						user.setExternalIP(root.path("clientExternalIP")
								.asText());
						user.setExternalPort(root.path("clientExternalPort")
								.asInt());
						user.setInternalIP(root.path("clientInternalIP")
								.asText());
						user.setInternalPort(root.path("clientInternalPort")
								.asInt());
					}
					// Both sides record their own external address. establishConnection compares
					// it with the peer's to choose internal or external addresses.
					myuser.setExternalIP(root.path("yourExternalIP").asText());
					myuser.setExternalPort(root.path("yourExternalPort")
							.asInt());

				} catch (SocketTimeoutException e) {
					Utils.showDebugMessage(handler, context,
							"Timed out. Client is probably not responding.");
					Log.d("Zip Phone",
							"Timed out. Client is probably not responding.");

				} catch (Exception e) {
					Log.d("Zip Phone",
							"callPhone Exception: " + e.toString());
				}

				return null;

			}

			protected void onPostExecute(Void result) {

				// A call ended or cancelled while the request ran leaves stopSending true, so the
				// late result is ignored and analytics are not flushed.
				if (stopSending)
					return;

				if (serverResponse == null) {
					// Handle unable to contact server error
					if (!receiver) {
						Utils.playAudio(context.getApplicationContext(),
								R.raw.unable_to_contact_server, false);
					}
					endCall("Unable to contact server", true, false);
					
					mixPanel.track("unable_to_contact_server", true);

				} else if (serverResponse.toLowerCase(Locale.ENGLISH)
						.contains("error")) {

					// Matching is case-insensitive under Locale.ENGLISH. For example, "Error:
					// Client is busy" reaches the busy branch below.
					Utils.showDebugMessage(handler, context, "Oops! "
							+ serverResponse);

					if (!receiver) {
						if (serverResponse.toLowerCase(Locale.ENGLISH)
								.contains("client is busy")) {
							Utils.playAudio(context.getApplicationContext(),
									R.raw.user_is_currently_busy, false);
							
							mixPanel.track("user_is_currently_busy", true);
						} else if (serverResponse.toLowerCase(Locale.ENGLISH)
								.contains("client has no data")) {
							Utils.playAudio(context.getApplicationContext(),
									R.raw.user_not_connected, false);
							
							mixPanel.track("user_not_connected", true);

						} else {
							Utils.playAudio(context.getApplicationContext(),
									R.raw.unable_to_estab_conn, false);
							
							mixPanel.track("unknown_connection_error", true);

						}
					}
					// The call ends with offerCellularCall true, though endCall shows that dialog
					// only to the caller.
					endCall(serverResponse, true, false);

				} else {
					// A connection is attempted only once the peer's external address is known;
					// otherwise the call ends.
					if (user.getExternalIP() != null
							&& user.getExternalPort() != 0) {
						Log.d("Zip Phone",
								"Calling " + user.getPhoneNumber());

						if (socket != null) {
							// Closing the server socket frees its local port so tryPortVariant can
							// bind a new socket to the same port number.
							socket.close();
						}

						try {
							// establishConnection starts its own background task and returns. The
							// call's result is handled in that task's onPostExecute.
							establishConnection(user);
						} catch (SocketException e) {
							Utils.showDebugMessage(handler, context,
									"Connection could not be established: SocketException");
							Log.d("Zip Phone",
									"Connection could not be established: SocketException");
						} catch (UnknownHostException e) {
							Log.d("Zip Phone",
									"Connection could not be established: UnknownHostException");
						} catch (InterruptedException e) {
							Log.d("Zip Phone",
									"Connection could not be established: InterruptedException");
						}
					} else {
						// A reply without the peer's address, or one that did not parse, ends the call.
						endCall("Connection could not be established.", true, false);
					}
				}
				
				mixPanel.flush();

			}
		};
		callRequestTask.execute(null, null, null);

	}

	/**
	 * Sends message to the server with no phone number. It reuses the current socket if it is
	 * open, or opens a new one with the same 20 s timeout.
	 */
	public void rejectCall(final String message) {
		Utils.showDebugMessage(handler, context, "Rejecting call because: "
				+ message);

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			String serverMessage = message;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (socket == null || socket.isClosed()) {
						socket = new DatagramSocket(); // create UDP socket
						socket.setSoTimeout(20000);
					}

					// Send message to server
					Utils.sendMessageToServer(socket, context, null,
							serverMessage);

				} catch (Exception e) {
					Log.d("Zip Phone", "rejectCall exception: " + e.toString());
				}
				return null;

			}
		};

		asyncTask.execute(null, null, null);
	}

	private void establishConnection(final User remoteUser)
			throws SocketException, UnknownHostException, InterruptedException {

		if (stopSending) {
			Utils.showDebugMessage(handler, context, "Call cancelled.");
			return;
		}

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {

					// Relay is set up before the direct attempt. tryPortVariant reads
					// Relay.remoteIP, remotePort and localPort only after the direct attempt
					// fails.
					Relay.init(remoteUser.getPhoneNumber());

					// Same external IP means both are behind the same NAT
					if (myuser.getExternalIP().equals(remoteUser.getExternalIP())) {
						// true selects the peer's internal IP and port, for example when both
						// devices share one NAT router. false selects its external pair.
						tryPortVariant(remoteUser, true);
					} else {
						tryPortVariant(remoteUser, false);
					}

				} catch (SocketException e) {
					Log.d("Zip Phone",
							"establishConnection Connection could not be established: SocketException" + e.toString());
				} catch (InterruptedException e) {
					Log.d("Zip Phone",
							"establishConnection Connection could not be established: InterruptedException" + e.toString());
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This is false only when neither a direct link nor the relay was set up, or when
				// an exception cut the attempt short. A receiver ends the call silently, while the
				// caller gets the cellular offer and an audio prompt.
				if (!connectionEstablished) {
					mixPanel.track("connection_established", false);

					if (receiver) {
						endCall("Connection could not be established.", false,
								false);
					} else {
						endCall("Connection could not be established.", true,
								false);
						Utils.playAudio(context.getApplicationContext(),
								R.raw.unable_to_estab_conn, false);
					}
				} else {
					mixPanel.track("connection_established", true);
				}
				
				mixPanel.flush();
			}
		};
		asyncTask.execute(null, null, null);

	}

	@SuppressLint("InlinedApi")
	private void tryPortVariant(User remoteUser, boolean tryInternal)
			throws SocketException, InterruptedException {
		// Binding the port recorded in callPhone reuses the local port number the server saw, so
		// the peer aims at an address this socket listens on.
		socket = new DatagramSocket(myuser.getInternalPort());
		socket.setReuseAddress(true);

		String ip;
		int port;
		if (tryInternal) {
			ip = remoteUser.getInternalIP();
			port = remoteUser.getInternalPort();
		} else {
			ip = remoteUser.getExternalIP();
			port = remoteUser.getExternalPort();
		}
		// Connected first: a later connect() waits for receive() and drops datagrams already queued.
		socket.connect(new InetSocketAddress(ip, port));

		if (Utils.prefDebug) {
			Utils.showDebugMessage(handler, context, "Remote: " + ip + ":"
					+ port);
			Utils.showDebugMessage(handler, context, "Local: "
					+ myuser.getInternalIP() + ":" + myuser.getInternalPort());
		}

		// Start sending and receiving threads
		Thread senderThread = new Thread(new SenderThread(socket, ip, port,
				handler, context));
		Thread receiverThread = new Thread(new ReceiverThread(socket, handler,
				context));

		// Both threads share the one connected socket.
		senderThread.start();
		receiverThread.start();

		// The loop sleeps 500 ms per pass and stops at i == 9, after about 4.5 s, or sooner only
		// when stopSending is set. A successful link does not shorten the wait.
		for (int i = 0; i < 10; i++) {
			// Stop on cancel, or when there is no response after the last wait
			if (stopSending || i == 9) {
				senderThread.interrupt();
				receiverThread.interrupt();
				break;
			}
			Thread.yield();
			Thread.sleep(500);
		}

		// socket is null here only if resetVars ran on another thread during the wait. In that
		// case the call counts as not connected.
		if (socket != null) {
			socket.close();
		} else {
			connectionEstablished = false;
		}

		// If connection did not get established, try relay
		if (!connectionEstablished) {

			if (Relay.remoteIP != null && Relay.remotePort != 0 && !stopSending) {
				// Server relay is needed :(
				myuser.setInternalPort(Relay.localPort);
				Utils.showDebugMessage(handler, context,
						"Using server relay. Expect significant delay!");
				
			} else {
				Utils.showDebugMessage(handler, context,
						"Could not establish a communication channel :(");
				// Returning with connectionEstablished false makes onPostExecute end the call.
				return;
			}

		}

		// ip and port are the direct pair chosen above even when relaying. The last argument is
		// true exactly when the relay is used.
		streamer = new Streamer(ip, port, myuser.getInternalPort(), this,
				receiver, !connectionEstablished);
		// Set after the Streamer exists, for both direct and relayed links, so onPostExecute
		// reports success.
		connectionEstablished = true;
		// The caller streams at once and hears ringback until voice starts. The receiver hands
		// this helper to RingerActivity through its static field. NEW_TASK is needed because
		// context need not be an Activity.
		if (!receiver) {
			Utils.showDebugMessage(handler, context, "Phone is ringing..");
			startStreaming(false);
		} else {
			RingerActivity.callHelper = this;
			Intent i = new Intent(context, RingerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("phone_number", remoteUser.getPhoneNumber());
			context.startActivity(i);
		}

	}

	/**
	 * Without a streamer there is no call to start, so it ends the call and the app.
	 */
	public void startStreaming(boolean startVoice) {
		if (streamer == null) {
			endCall("No call", false, true);
		} else {
			streamer.start();
			// Start the voice if requested, otherwise the caller hears the calling tone
			if (startVoice) {
				Utils.showDebugMessage(handler, context, "Starting call.");
				Utils.stopMediaPlayer();
				streamer.startVoice();

			} else if (!receiver && streamer != null) {
				// Playing phone ringing, using media player
				Utils.playAudio(context.getApplicationContext(),
						R.raw.phonecalling, true);
			}
		}
	}

	/**
	 * Does nothing when no streamer exists.
	 */
	public void declineCall() {
		if (streamer != null) {
			Utils.showDebugMessage(handler, context, "Declining call.");
			streamer.declineCall();
			endCall("Declining call", false, true);
		}
	}

	/**
	 * Does nothing when no streamer exists. It tells the streamer first, then ends the call and
	 * the app.
	 */
	public void missedCall() {
		if (streamer != null) {
			Utils.showDebugMessage(handler, context, "Missed call.");
			streamer.missedCall();
			endCall("Declining call", false, true);
		}
	}

	public void endCall(String message, boolean offerCellularCall,
			boolean endApplication) {

		Log.d("Zip Phone", "Endcall: " + message);

		WakeLocker.release();
		Utils.playTone(ToneGenerator.TONE_SUP_BUSY, 500, ToneGenerator.MAX_VOLUME);
		
		Utils.releaseAudioFocus();
		
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);

		// Set early so tasks still in flight and the tryPortVariant wait loop stop.
		stopSending = true;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ringer notification uses the enum's ordinal as its id.
		notificationManager.cancel(Utils.AwaazNotifications.RINGER_NOTIFICATION.ordinal());

		
		// Becomes RESPONSE_NO_ANSWER only when the ringer is still showing. Only that value
		// triggers the missed-call log and notification.
		Utils.CallResponse response = null;
		// If streamer not setup, send call_cancelled to the server.
		// Otherwise tell the streamer about an incoming cellular call if
		// needed and stop streaming
		if (streamer == null) {
			try {
				// Still in setup, so call_cancelled is sent over the server socket, but only when
				// both the socket and the peer are known.
				if (socket != null && remoteUser != null) {
					Log.d("Zip Phone", "Sending call_cancelled message");
					Utils.sendMessageToServer(socket, context,
							remoteUser.getPhoneNumber(), "call_cancelled");
					response = Utils.CallResponse.RESPONSE_DECLINE;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Utils.showDebugMessage(handler, context, message);
			// Utils.INCOMING_CALL makes the streamer report a cellular call before streaming
			// stops.
			if (message != null && message.equals(Utils.INCOMING_CALL)) {
				streamer.incomingCellularCall();
			}
			streamer.stopStreaming();
			streamer = null;
		}

		if (RingerActivity.active) {
			Log.d("Zip Phone", "Asking ringer to die.");
			// Broadcasts an intent asking an active RingerActivity to close. An unanswered ring is
			// then counted as a missed call.
			Intent intent = new Intent("com.pelvara.awaaz.killringer");
			context.sendBroadcast(intent);
			response = Utils.CallResponse.RESPONSE_NO_ANSWER;
		}

		// The cellular offer appears only for the caller and only while its activity still has a
		// task.
		if (offerCellularCall && activity != null && activity.getTaskId() > 0
				&& !receiver) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
			myAlertDialog.setTitle("Call failed!");
			myAlertDialog.setMessage("Do you want to call +"
					+ remoteUser.getPhoneNumber() + " over the cellular network?");

			myAlertDialog.setPositiveButton("Call",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Utils.dialCellular(context,
									remoteUser.getPhoneNumber());
							activity.finish();
						}
					});

			myAlertDialog.setNegativeButton("Don't Call",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});

			myAlertDialog.show();
		}

		Utils.sendHandlerCommand(handler, "screen_off");

		if (response == Utils.CallResponse.RESPONSE_NO_ANSWER) {
			// The placeholder entry is a missed call from "+" and the number, timed at timeOfCall
			// with duration 0.
			Utils.insertPlaceholderCall(context.getContentResolver(), "+"
					+ remoteUser.getPhoneNumber(), Calls.MISSED_TYPE,
					timeOfCall, 0);
			Utils.missedCallNotification(context, remoteUser.getName(),
					remoteUser.getPhoneNumber());
		}

		if (endApplication) {
			Utils.sendHandlerCommand(handler, "terminate_app");
		}

		// Runs last, so stopSending stays true and the call state is cleared for the next call.
		resetVars();
	}

	/**
	 * Returns false whenever no streamer exists, whatever Streamer.inCall says.
	 */
	public boolean inCall() {
		if (streamer == null) {
			return false;
		} else {
			return Streamer.inCall;
		}
	}
}
