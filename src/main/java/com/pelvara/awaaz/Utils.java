/*
 * Holds the shared static helpers and settings of a VoIP calling app. They cover local address
 * lookup, phone-number normalisation, HTTP and UDP exchanges with the app's servers, contacts and
 * call-log access, audio playback, notifications and invitations. The preference flags are filled
 * by loadPreferences and kept current by its change listener, so code that reads them must run
 * after that call. HTTP replies come through readURL, whose "-2" failure marker callers detect
 * with isNumeric before they parse the Jackson JSON; sendMessageToServer pushes a JSON datagram
 * from a background thread instead. getPhoneNumber supplies the device's own number to most
 * requests and caches the number it first finds in SharedPreferences.
 */
package com.pelvara.awaaz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvara.awaaz.customclasses.ListViewContact;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {
	
	public static enum CallResponse {
		RESPONSE_ACCEPT, RESPONSE_DECLINE, RESPONSE_BUSY, RESPONSE_NO_ANSWER, RESPONSE_WAITING, RESPONSE_RINGER_RINGING
	}
	
	/**
	 * Status classes used to tag phone numbers in DbHelper; getContactsFromServer deletes and
	 * re-inserts the ONLINE and OFFLINE sets.
	 */
	public static enum ContactsStatus {
		OFFLINE, ONLINE, ALL
	}
	
	public static enum AwaazNotifications {
		SERVER_NOTIFICATION, RINGER_NOTIFICATION, USER_SIGNED_UP_NOTIFICATION, CONTACTS_SYNC_NOTIFICATION, INVITE_USER_NOTIFICATION, ACTIVE_CALL_NOTIFICATION
	}
	
	/**
	 * The device's own normalised number, set by loadPreferences from getPhoneNumber and not
	 * refreshed by its listener.
	 */
	public static String phoneNumber;
	public static final String LOG_TAG = "Zip Phone";
	static final String INCOMING_CALL = "Incoming cellular call";
	static final String SERVER_NAME = "voip.example";
	static final String SHORT_SERVER_NAME = "short.example";
	static final String EMAIL_SERVER_NAME = "mail.site.example";
	static final String SERVER_REGISTRATION_URL = "http://voip.example/register.php";
	static final String CALL_TO_CONFIRM_URL = "http://voip.example/callUser.php?";
	static final String SERVER_EMAIL_SUBMISSION_URL = "http://mail.site.example/insert.php";
	public static final String SERVER_PHONENOS_SUBMISSION_URL = "http://voip.example/phonenumbers.php";
	static final String TERMS_AND_CONDITIONS_URL = "http://www.site.example/legal.php";
	static final String SMS_TO_CONFIRM_URL = "http://voip.example/sms/sendsms.php?";
	static final String MISSED_CALL_OTP_INITIATE_URL = "http://voip.example/motp/initiate.php?";
	static final String MISSED_CALL_OTP_CONFIRM_URL = "http://voip.example/motp/confirm.php?";
	static final String SERVER_CHECK_URL = "http://voip.example/check.php?";
	static final String WHOS_ONLINE_URL = "http://voip.example/whosonlinev2.php?";
	static final String WELCOME_EMAIL_URL = "http://www.site.example/mail/welcome.php?";
	static final String SHORT_LINK_URL = "http://short.example/insert.php?";
	static final String INVITE_EMAIL_URL = "http://www.site.example/mail/invite.php?";
	public static final String CHECK_CURRENT_USERS_URL = "http://voip.example/checkCurrentUsers.php?";
	static final String APP_WEBSITE = "http://www.site.example";
	static final String EXTRA_MESSAGE = "message";
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String AWAAZ_PLAY_STORE_LINK = "http://goo.gl/gBzuWV";
	static final int SERVER_PORT = 29229;
	static final int SERVER_RELAY_PORT = 29230;
	
	/**
	 * Filled by loadPreferences and rewritten by its listener on every preference change; they
	 * stay false (the Java default) until loadPreferences has run.
	 */
	static boolean prefAEC, prefAGC, prefNS, prefEncryption, prefOutgoingEnabled, pref3gIncoming, pref3gOutgoing;
	public static boolean prefDebug, prefDisableProximity, prefDisableInvites;
	static MediaPlayer mediaPlayer;
	static AudioManager audioManager;
	static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	/**
	 * DEFAULT_BITRATE is the fallback loadPreferences parses when "pref_bitrate" is absent.
	 */
	static final int MINIMUM_BITRATE = 3000;
	static final int DEFAULT_BITRATE = 32000;
	static final int MAXIMUM_BITRATE = 64000;
	static int prefSampleRateRecording;
	/**
	 * Unlike the recording rate, this one is not read from preferences by loadPreferences.
	 */
	static int prefSampleRatePlayback = 48000;
	static int prefBitrate;
	static final int HEARTBEAT_INTERVAL = 1000; // ms
	/**
	 * Seven heartbeat intervals, so 7 * 1000 = 7000 ms.
	 */
	static final int HEARTBEAT_TIMEOUT = HEARTBEAT_INTERVAL * 7;
	static final int PACKET_WINDOW_SIZE = 128;
	static final int PACKETLOSS_THRESHOLD = 5; // percentage
	static final int CALL_ANSWER_TIMEOUT = 30000;
	static final int CHECKIN_CHECK_TIMEOUT = 3; // maximum time (in seconds) to
												// spend to
												// check server for user status
	static final String COMM_UDP_SYNACK = "synack";
	static final String COMM_UDP_ACK = "ack";
	static final String COMM_UDP_SYN = "syn";
	/**
	 * Repeat period of the alarm that toggleServerUpdates schedules for ServerUpdate.
	 */
	static final long SERVER_UPDATE_REPEAT_TIME = AlarmManager.INTERVAL_HALF_HOUR;
	
	/**
	 * Returns the local IPv4 address, or null if none can be found.
	 * 
	 * @param applicationContext
	 * @return
	 */
	public static String getLocalIpAddress(Context applicationContext) {
		String result = null;
		// On Wi-Fi the address comes from WifiManager as an int; otherwise the first non-loopback
		// IPv4 address among all interfaces is used.
		if (Utils.isWifiConnected(applicationContext)) { // if wifi is used, we
															// need to get IP
															// address from wifi
															// manager
			WifiManager wifiMgr = (WifiManager) applicationContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			// getIpAddress packs the first octet in the lowest byte, so on little-endian hosts the
			// bytes are reversed to put it in the high byte before the big-endian conversion
			// below.
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				ip = Integer.reverseBytes(ip);
			}
			// toByteArray yields the big-endian bytes that getByAddress turns into an address; if
			// it rejects them, null is returned.
			byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
			try {
				InetAddress address = InetAddress.getByAddress(ipByteArray);
				result = address.getHostAddress();
			} catch (UnknownHostException e) {
				Log.e("WIFIIP", "Unable to get host address.");
				result = null;
			}
		}
		else { // if 3G is used, we need the IP address from mobile LTE/3G.
			try {
				// Interfaces and their addresses are walked in enumeration order, and the first
				// match returns at once.
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& inetAddress instanceof Inet4Address) {
							result = inetAddress.getHostAddress();
							return result;
						}
					}
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns whether WiFi is connected, otherwise considered to be using
	 * cellular data
	 * 
	 * @return Boolean
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Only the Wi-Fi network is checked; any other state, including no network at all, is
		// treated by callers as cellular data.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
		
	}
	
	/**
	 * Returns phone number without any + symbol or leading zeros.
	 * 
	 * @param context
	 * @return string
	 */
	public static String getPhoneNumber(Context context) {
		// A number already cached in preferences is not written back, even when it is empty and a
		// number is found by the later sources.
		boolean storeNumber = true;
		// first check pref
		String mPhoneNumber = getPreference(context, "phonenumber");
		if (mPhoneNumber != null) {
			storeNumber = false;
		}
		
		// can't find pref, try with account manager now
		if (mPhoneNumber == null || mPhoneNumber.isEmpty()) {
			if (context != null) {
				AccountManager am = AccountManager.get(context);
				Account[] accounts = am.getAccounts();
				for (Account ac : accounts) {
					if (ac.type.equals("com.whatsapp")) {
						if (PhoneNumberUtils.isGlobalPhoneNumber(ac.name)) {
							mPhoneNumber = ac.name;
							break;
						}
					}
				}
			}
		}
		
		// else let's try SIM info and then device info
		if (mPhoneNumber == null || mPhoneNumber.isEmpty()) {
			if (context != null) {
				TelephonyManager tMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// May still be null or empty, and in that case it is returned as is without being
				// stored.
				mPhoneNumber = tMgr.getLine1Number();
			} 
		}
		
		if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
			// remove any + symbol and leading zeros
			mPhoneNumber =  mPhoneNumber.replace("+", "").replaceAll("^0+", "");
			// Only numbers found by the account or SIM lookups are stored, so later calls hit the
			// cached preference first.
			if (storeNumber)
				setPreference(context, "phonenumber", mPhoneNumber);
		}
		return mPhoneNumber;
		
	}
	
	/**
	 * Sends the given operation to server on given socket with this device's
	 * phone number, local IP and the phone number being called. Thread runs
	 * only if datagram socket is available.
	 * 
	 * 
	 * @param socket
	 * @param context
	 * @param messagePhoneNumber
	 * @param operation
	 */
	public static void sendMessageToServer(final DatagramSocket socket,
			final Context context, final String messagePhoneNumber,
			final String operation) {
		// With a null socket nothing is sent and no thread starts.
		if (socket != null) {
			Thread messageToServer = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Number and address are looked up on the new thread because
						// getPhoneNumber may query accounts and telephony.
						String phoneNumber = getPhoneNumber(context);
						String ipAddress = getLocalIpAddress(context);
						InetAddress host = InetAddress.getByName(SERVER_NAME);
						// Without a known own number the message is silently dropped.
						if (phoneNumber != null && !phoneNumber.isEmpty()) {
							// A socket that is already closed makes connect throw SocketException,
							// which is only logged below.
							if (!socket.isConnected() || socket.isClosed()) {
								socket.connect(host, SERVER_PORT);
							}
							// Create the set of key-value pairs
							Map<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("internalIP", ipAddress);
							hashMap.put("internalPort", Integer.toString(socket
									.getLocalPort()));
							hashMap.put("phoneNumber", phoneNumber);
							hashMap.put("operation", operation);
							hashMap.put("phonecallto", messagePhoneNumber);
							hashMap.put("version", getVersionName(context));
							
							// use Jackson to convert key-value pairs to JSON
							// and then output back as String
							OutputStream out = new ByteArrayOutputStream();
							ObjectMapper mapper = new ObjectMapper();
							mapper.writeValue(out, hashMap);
							// The JSON text is encoded with the platform default charset and sent
							// in one datagram to SERVER_PORT.
							byte[] data = (out.toString()).getBytes();
							DatagramPacket packet = new DatagramPacket(data,
									data.length, host, SERVER_PORT);
							socket.send(packet);
							Log.d(Utils.LOG_TAG, "Sent message: " + operation);
						}
						
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						Log.d(Utils.LOG_TAG,
								"sendMessageToServer (IllegalArgumentException): "
										+ e.toString());
					} catch (SocketException e) {
						e.printStackTrace();
						Log.d(Utils.LOG_TAG,
								"sendMessageToServer (SocketException): "
										+ e.toString());
					} catch (UnknownHostException e) { // thrown by
														// getByName
						Log.d(Utils.LOG_TAG,
								"UnknownHostException (UnknownHostException): "
										+ e.toString());
					} catch (JsonGenerationException e) {
						Log.d(Utils.LOG_TAG,
								"JsonGenerationException (JsonGenerationException): "
										+ e.toString());
					} catch (JsonMappingException e) {
						Log.d(Utils.LOG_TAG,
								"JsonMappingException (JsonMappingException): "
										+ e.toString());
					} catch (IOException e) {
						Log.d(Utils.LOG_TAG, "IOException (IOException): "
								+ e.toString());
					}
				}
			});
			messageToServer.start();
		}
	}
	
	/**
	 * Returns Zip Phone version
	 * 
	 * @param c
	 * @return String
	 */
	public static String getVersionName(Context c) {
		// Stays null if the package manager cannot find this app's own package.
		String versionName = null;
		try {
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * This method is used to get debug messages to UI Thread. Internally, it is
	 * done via a handler. Called from other than UI thread.
	 * 
	 * @param handler
	 * @param context
	 * @param message
	 */
	public static void showDebugMessage(Handler handler, Context context, String message) {
		// The message is logged even when no handler is given or the message is null.
		Log.d(Utils.LOG_TAG, "Debug message: " + message);
		if (handler == null || message == null)
			return;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		
		// Receivers find the text under EXTRA_MESSAGE; a newline is appended so successive
		// messages can be concatenated in a display.
		bundle.putString(EXTRA_MESSAGE, message + "\n");
		msg.setData(bundle);
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Sends the given handler a string
	 * 
	 * @param handler
	 * @param command
	 */
	public static void sendHandlerCommand(Handler handler, String command) {
		if (handler == null)
			return;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		
		// Receivers tell commands apart from debug messages by the "command" key instead of
		// EXTRA_MESSAGE.
		bundle.putString("command", command);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Returns content from URL as string, or "-2" on failure
	 * 
	 * @param urlToRead
	 * @param timeoutInSeconds
	 * @return Strings
	 */
	public static String readURL(String urlToRead, int timeoutInSeconds) {
		URL url;
		HttpURLConnection huc = null;
		String output = "";
		try {
			// fails early if the server name cannot be resolved
			InetAddress.getByName(SERVER_NAME);
			url = new URL(urlToRead);
			huc = (HttpURLConnection) url.openConnection();
			// This static setter changes redirect handling for every HttpURLConnection made
			// afterwards.
			HttpURLConnection.setFollowRedirects(false);
			// The timeout applies separately to connect and to each read, so a 5 passed in gives
			// 5000 ms for each.
			huc.setConnectTimeout(timeoutInSeconds * 1000);
			huc.setReadTimeout(timeoutInSeconds * 1000);
			huc.setRequestMethod("GET");
			huc.connect();
			InputStream input = huc.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			
			String inputLine;
			// Lines are joined without separators, so a body "a\nb" becomes "ab".
			while ((inputLine = in.readLine()) != null) {
				output = output + inputLine;
			}
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			output = "-2";
		} catch (ProtocolException e) {
			e.printStackTrace();
			output = "-2";
		} catch (IOException e) {
			e.printStackTrace();
			output = "-2";
		} finally {
			if (huc != null)
				huc.disconnect();
		}
		return output;
	}
	/**
	 * Returns last check time as a server response string.
	 *
	 * @param phoneNumber
	 * @param context
	 * @param timeoutInSeconds
	 * @return java.lang.String
	 */
	public static String getTimeSinceLastUpdate(String phoneNumber, Context context,
			int timeoutInSeconds) {
		// Query values are appended as given, so both numbers are expected to contain only digits.
		String textFromURL = readURL(Utils.SERVER_CHECK_URL + "to=" + phoneNumber + "&from="
				+ getPhoneNumber(context), timeoutInSeconds);
		return textFromURL;
	}
	
	/**
	 * Returns properly formatted and cleaned phone number. User must
	 * double-check number as this method simply change 0 to local country
	 * code.
	 * 
	 * @param context
	 * @param phonenumber
	 * @return
	 */
	public static String getCleanPhoneNumber(Context context, String phonenumber) {
		if (phonenumber == null) {
			return null;
		}
		// Keeps only digits and '+': "(020) 7946-0000" becomes "02079460000".
		String cleaned_phone = phonenumber.replaceAll("[^0-9\\+]", "");
		// Without a "00" or '+' prefix the number is taken as local: "02079460000" loses its
		// leading zero and, with a code of "44" from GetCountryDialingCode, becomes
		// "442079460000".
		if (!cleaned_phone.startsWith("00") && !cleaned_phone.contains("+")) {
			// attempting local call, assume phone number doesn't have country
			// code.
			cleaned_phone = cleaned_phone.replaceAll("^0+", "");
			cleaned_phone = Utils.GetCountryDialingCode(context) + cleaned_phone;
		}
		else { // it does have 00 or +, remove + and any 00
			// Both "+44..." and "0044..." end up as "44...".
			cleaned_phone = cleaned_phone.replace("+", "");
			cleaned_phone = cleaned_phone.replaceAll("^0+", "");
		}
		
		// remove any ( ) and -
		cleaned_phone = cleaned_phone.replaceAll("[()-]", "");
		// final to remove any white spaces
		cleaned_phone = cleaned_phone.replaceAll("\\s+", "");
		
		return cleaned_phone;
		
	}
	// For brazilian numbers
	private static String handleBrazilPhoneNumbers(String phone){
		// Example: "5511912345678" (13 characters) has the two characters at index 2 removed,
		// giving "55912345678"; numbers of 11 characters or fewer are returned unchanged.
		if(phone.startsWith("55") && phone.length()>11){  // it's a Brazilian number, delete the two digits after the country code
			 StringBuilder sb = new StringBuilder(phone);
		     sb.deleteCharAt(2); //pos 2 is right after the country code
		     sb.deleteCharAt(2); 
		     return sb.toString(); 
			}
		return phone;
		   
	}
	
	/**
	 * Pings the server. This should always be called from a non-UI thread.
	 * 
	 * @param context
	 */
	public static void pingServer(Context context) {
		// Starts the ServerUpdate service once; toggleServerUpdates schedules the repeating
		// version of the same intent.
		Intent i = new Intent(context, ServerUpdate.class);
		context.startService(i);
	}
	
	/**
	 * Starts server updates. This method can be called from UI thread.
	 * 
	 * @param context
	 * @param active
	 */
	public static void toggleServerUpdates(Context context, boolean active) {
		// FLAG_NO_CREATE returns null unless a PendingIntent with the same request code 0 and a
		// matching intent already exists, which is used here as the marker of a scheduled alarm.
		boolean alarmUp = (PendingIntent.getService(
				context,
				0,
				new Intent(context, ServerUpdate.class),
				PendingIntent.FLAG_NO_CREATE) != null);
		if (alarmUp && active) {
			Log.d(Utils.LOG_TAG, "Alarm already active.");
			return;
		}
		Intent intent = new Intent(context, ServerUpdate.class);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so cancel below removes the same
		// alarm that setRepeating created.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Start service every half hour
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		// RTC_WAKEUP with the current time fires the first run immediately, then every
		// SERVER_UPDATE_REPEAT_TIME, waking the device if needed.
		if (active)
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					SERVER_UPDATE_REPEAT_TIME, pIntent);
		else
			alarm.cancel(pIntent);
	}
	
	/**
	 * Returns display name of contact for the given phone number. If there is
	 * no contact, returns null string.
	 * 
	 * @param number
	 * @param c
	 * @return String
	 */
	public static String getContactDisplayNameByNumber(String number, Context c) {
		// PhoneLookup matches the number loosely against stored numbers, so formatting differences
		// such as a missing '+' can still match.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = null;
		
		ContentResolver contentResolver = c.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		
		try {
			// Only the first matching contact is used when several share the number.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		
		return name;
	}
	
	/**
	 * Sets user's name as per address book. User is required to have phone
	 * number set. This should be called after setting the
	 * phoneNumber from the user.
	 * 
	 * @param u
	 * @param c
	 */
	public static void setUserNameFromPhoneNumber(final User u, final Context c) {
		// The name is set asynchronously, so code that reads u's name right after this call may
		// still see the previous value, and it may become null when no contact matches.
		Thread retrieveName = new Thread(new Runnable() {
			
			@Override
			public void run() {
				u.setName(Utils.getContactDisplayNameByNumber(u.getPhoneNumber(), c));
			}
		});
		retrieveName.start();
	}
	
	/**
	 * Acquires audio focus. Always wrap it with try/catch block. It doesn't
	 * necessarily mean that you will get it.
	 * 
	 * @param c
	 */
	@SuppressWarnings("deprecation")
	public static void getAudioFocus(Context c) {
		// The AudioManager is cached in a static field on first use and shared with
		// releaseAudioFocus.
		if (audioManager == null)
			audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// A null listener is used both here and in releaseAudioFocus, so the abandon call matches
		// this request.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_RING,
				AudioManager.AUDIOFOCUS_GAIN);
	}
	
	/**
	 * Releases audio focus, if the audio manager has been obtained.
	 */
	@SuppressWarnings("deprecation")
	public static void releaseAudioFocus() {
		if (audioManager != null) {
			audioManager.abandonAudioFocus(null);
		}
	}
	
	
	// SharedPreferences holds its listeners weakly; this keeps loadPreferences' listener alive.
	private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	
	/**
	 * Over-rides default preferences with user prefs and adds preference
	 * listener
	 * 
	 * @param c
	 */
	public static void loadPreferences(Context c) {
		// With readAgain false, XML defaults are written only the first time, so values the user
		// has changed are kept.
		PreferenceManager.setDefaultValues(c, R.xml.preferences, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		
		prefOutgoingEnabled = preferences.getBoolean("pref_outgoing_enabled", true);
		// Sample rate and bitrate are stored as strings, so a non-numeric stored value makes
		// parseInt throw NumberFormatException.
		prefSampleRateRecording = Integer.parseInt(preferences.getString(
				"pref_recordingSampleRate", "48000"));
		prefBitrate = Integer
				.parseInt(preferences.getString("pref_bitrate", Integer.toString(DEFAULT_BITRATE)));
		prefEncryption = preferences.getBoolean("pref_encryption", true);
		
		// Audio Settings
		prefAEC = preferences.getBoolean("pref_aec", true);
		prefAGC = preferences.getBoolean("pref_agc", false);
		prefNS = preferences.getBoolean("pref_ns", false);
		pref3gIncoming = preferences.getBoolean("pref_3gincoming", true);
		pref3gOutgoing = preferences.getBoolean("pref_3goutgoing", true);
		prefDebug = preferences.getBoolean("pref_debug", false);
		prefDisableProximity = preferences.getBoolean("pref_disable_proximity", false);
		prefDisableInvites = preferences.getBoolean("pref_disable_invites", false);
		// Reading the number here also caches it in preferences on first discovery.
		phoneNumber = Utils.getPhoneNumber(c);
		
		// Any key change reloads every flag, not just the one that changed.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.d(Utils.LOG_TAG, "Pref changed. ");
				// update shared configuration when preferences change
				prefOutgoingEnabled = sharedPreferences.getBoolean("pref_outgoing_enabled", true);
				prefBitrate = Integer.parseInt(sharedPreferences.getString("pref_bitrate",
						Integer.toString(DEFAULT_BITRATE)));
				prefSampleRateRecording = Integer.parseInt(sharedPreferences.getString(
						"pref_recordingSampleRate", "48000"));
				prefEncryption = sharedPreferences.getBoolean("pref_encryption", true);
				prefAEC = sharedPreferences.getBoolean("pref_aec", true);
				prefAGC = sharedPreferences.getBoolean("pref_agc", false);
				prefNS = sharedPreferences.getBoolean("pref_ns", false);
				pref3gIncoming = sharedPreferences.getBoolean("pref_3gincoming", true);
				pref3gOutgoing = sharedPreferences.getBoolean("pref_3goutgoing", true);
				prefDebug = sharedPreferences.getBoolean("pref_debug", false);
				prefDisableProximity = sharedPreferences.getBoolean("pref_disable_proximity", false);
				prefDisableInvites = sharedPreferences.getBoolean("pref_disable_invites", false);
			}
			
		};
		// A new listener replaces the static reference on each call.
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	/**
	 * Inserts placeholder call in call log, almost always to show missed calls.
	 * 
	 * @param contentResolver
	 * @param number
	 * @param callType
	 * @param timeOfCall
	 * @param duration
	 */
	public static void insertPlaceholderCall(final ContentResolver contentResolver,
			final String number, final int callType, final long timeOfCall, final int duration) {
		// The insert runs on an AsyncTask worker so the content-provider write stays off the
		// calling thread.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				ContentValues values = new ContentValues();
				
				values.put(CallLog.Calls.NUMBER, number);
				values.put(CallLog.Calls.DATE, timeOfCall);
				values.put(CallLog.Calls.DURATION, duration);
				values.put(CallLog.Calls.TYPE, callType);
				// NEW set to 1 marks the entry as not yet seen, and the cached name and label
				// fields start blank.
				values.put(CallLog.Calls.NEW, 1);
				values.put(CallLog.Calls.CACHED_NAME, "");
				values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
				contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
				return null;
			}
		};
		asyncTask.execute(null, null, null);
		
	}
	
	/**
	 * Gets country dialing code from preferences, otherwise from SIM card.
	 * 
	 * @param c
	 * @return String (country code)
	 */
	public static String GetCountryDialingCode(Context c) {
		// A stored "countrycode" preference always wins; the SIM lookup result is not saved back.
		String countryDialingCode = getPreference(c, "countrycode");
		if (countryDialingCode != null && !countryDialingCode.isEmpty()) {
			return countryDialingCode;
		}
		TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String CountryID = manager.getSimCountryIso().toUpperCase(Locale.getDefault());
		
		// Each entry is read as "code,ISO": an entry "44,GB" matches a SIM ISO of "gb" after
		// upper-casing, and "44" is returned.
		String[] rl = c.getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(CountryID.trim())) {
				countryDialingCode = g[0];
				break;
			}
		}
		// No code found: an empty one, so callers that prepend it don't add "null".
		return countryDialingCode != null ? countryDialingCode : "";
	}
	
	/**
	 * Plays default Android tones
	 */
	public static void playTone(int tone, int duration, int volume) {
		// The generator plays on the voice-call stream at the given volume, 0 to 100.
		final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
		tg.startTone(tone, duration);
		// Released once the tone is over.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				tg.release();
			}
		}, duration);
	}
	
	/**
	 * Sets preferences to the given string value
	 */
	public static void setPreference(Context c, String preference, String val) {
		if (c == null)
			return;
		// apply writes asynchronously, while removePreference below uses commit, which blocks
		// until the write is done.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preference, val);
		editor.apply();
	}
	
	/**
	 * Returns string value for preference
	 * 
	 * @param c
	 * @param preference
	 * @return String
	 */
	public static String getPreference(Context c, String preference) {
		String retVal = null;
		if (c == null)
			return null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		// Null for a missing key as well as for a null context.
		retVal = preferences.getString(preference, null);
		return retVal;
		
	}
	
	/**
	 * Removes the given preference
	 * 
	 * @param c
	 * @param preference
	 */
	public static void removePreference(Context c, String preference) {
		if (c == null)
			return;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(preference);
		edit.commit();
	}
	
	
	/**
	 * Returns whether cellular data call can be made or not. Provide whether the
	 * cellular data call is incoming or not
	 * 
	 * @param c
	 * @param incoming
	 * @return
	 */
	public static boolean canMakeCellularDataCall(Context c, boolean incoming) {
		// Depends only on the flags set by loadPreferences.
		return ((incoming && pref3gIncoming) || (!incoming && pref3gOutgoing));
	}
	
	
	/**
	 * This method returns photoURI in format:
	 * content://com.android.contacts/contacts/1/photo for the given contact id,
	 * or null if the contact has no photo
	 * 
	 * @param c
	 * @param contactID
	 * @return
	 */
	public static Uri getPhotoUri(Context c, String contactID) {
		
		try {
			// Data rows of the photo MIME type for this contact are queried only to check that a
			// photo row exists.
			Cursor cur = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { contactID,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
					null);
			
			// if cursor has contact but the contact has no image, it returns
			// null
			if (cur == null) {
				return null;
			}
			// No photo row means no photo URI; the cursor is closed on both paths before the URI
			// is built.
			if (!cur.moveToFirst()) {
				cur.close();
				return null;
			}
			else {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri photoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactID)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		
		return photoUri;
	}
	
	/**
	 * Computes MD5 hash for the given string
	 * 
	 * @param data
	 * @return
	 */
	public static String getHash(String data) {
		MessageDigest digest;
		String hash = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			// The string is encoded with the platform default charset before hashing, so the same
			// text can hash differently on devices with another default.
			digest.update(data.getBytes());
			byte[] hashBytes = digest.digest();
			
			// The 16 digest bytes become a 32-character lowercase hex string.
			hash = bytesToHexString(hashBytes);
		} catch (NoSuchAlgorithmException e) { // for MessageDigest
			Log.d(Utils.LOG_TAG, "getHash (NoSuchAlgorithmException): " + e.toString());
		}
		
		return hash;
	}
	
	/**
	 * Converts the given bytes to a lowercase hex string. Used by getHash().
	 * 
	 * @param bytes
	 * @return
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a signed byte such as -1 into 255 ("ff"), and single digits
			// are padded, so 0x0A becomes "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				// could use a for loop, but we're only dealing with a single
				// byte
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
		
	}
	
	/**
	 * Dials the given number
	 * 
	 * @param phone
	 */
	public static void dialCellular(Context context, String phone) {
		if (phone == null || phone.isEmpty()) {
			return;
		}
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// A '+' is always prepended, so phone is expected to carry its country code without one;
		// callFromCellular passes the number unchanged instead.
		callIntent.setData(Uri.parse("tel:+" + phone));
		// The shared DialerReceiver flag is set before the call activity starts.
		DialerReceiver.bypass = true;
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(callIntent);
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Example: manufacturer "acme" and model "acme X1" give "Acme X1"; model "X1" alone gives
		// "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Upper-cases the first letter of the given string; returns "" for null or
	 * empty input.
	 * 
	 * @param s
	 * @return
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		}
		else {
			// Only the first character changes, so "aBC" becomes "ABC".
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Divides the given array into chunks with given chunk size.
	 * 
	 * @param source
	 * @param chunksize
	 * @return
	 */
	public static byte[][] divideArray(byte[] source, int chunksize) {
		
		// Every row has chunksize bytes; for 10 bytes in chunks of 4 there are ceil(2.5) = 3 rows,
		// and the third gets 2 copied bytes plus 2 zero bytes. An empty source gives no rows.
		byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];
		
		int start = 0;
		
		for (int i = 0; i < ret.length; i++) {
			// The last, partial chunk copies only what is left, so the remainder of that row stays
			// zero.
			if (start + chunksize > source.length) {
				System.arraycopy(source, start, ret[i], 0, source.length - start);
			}
			else {
				System.arraycopy(source, start, ret[i], 0, chunksize);
			}
			start += chunksize;
		}
		
		return ret;
	}
	
	/**
	 * Returns the contact (id, name, phone number) for the given phone number.
	 * If there is no contact, returns null.
	 * 
	 * @param c
	 * @param number
	 * @return ListViewContact
	 */
	public static ListViewContact getContactByNumber(Context c, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		
		ListViewContact contact = null;
		ContentResolver contentResolver = c.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		try {
			// The first matching contact is used; id comes from the _ID column of the lookup.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				contact = new ListViewContact(null, null, null, null);
				contact.id = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data._ID));
				contact.name = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				// The stored number always gets a '+' when it has none: "4412345" becomes
				// "+4412345".
				if (number.contains("+")) {
					contact.phoneNumber = number;
				}
				else {
					contact.phoneNumber = "+" + number;
				}
				contact.email = null;
			}
		} catch (Exception e) {
			Log.d(Utils.LOG_TAG, "Exception: " + e.toString());
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		
		return contact;
	}
	
	/**
	 * Returns email for the given contact id
	 * 
	 * @param c
	 * @param id
	 * @return
	 */
	public static String getEmailFromContactId(Context c, String id) {
		String email = null;
		ContentResolver cr = c.getContentResolver();
		Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
		while (cur1.moveToNext()) {
			// if the contact has several emails, the last one is returned
			email = cur1.getString(cur1
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			Log.d(Utils.LOG_TAG, "option: " + email);
		}
		cur1.close();
		return email;
	}
	
	public static boolean isNumeric(String str) {
		// "-2" (the readURL failure value) and "3.5" match, while "", "1e5" and "+3" do not.
		return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional
												// '-' and decimal.
	}
	
	/**
	 * Returns whether current user is in call
	 * 
	 * @return boolean
	 */
	public static boolean inCall() {
		// Call state is taken from whether MainActivity currently holds a call helper.
		return (MainActivity.callHelper != null);
	}
	
	/**
	 * Gets the status of contacts and inserts them in the database
	 * 
	 * @param c
	 */
	public static void getContactsFromServer(Context c) {
		
		String myPhoneNumber = Utils.getPhoneNumber(c);
		DbHelper db = new DbHelper(c);
		// The GCM registration ID is sent along with the own number in the query.
		final String regId = GCMRegistrar.getRegistrationId(c);
		final String url = Utils.WHOS_ONLINE_URL + "myphonenumber=" + myPhoneNumber + "&gcmid="
				+ regId;
		
		Log.d(LOG_TAG, "Retrieving from server.. ");
		final String jsonOnlinePhones = Utils.readURL(url, 10);
		// A numeric reply, such as readURL's "-2", counts as failure and leaves the stored
		// statuses untouched.
		if (Utils.isNumeric(jsonOnlinePhones)) {
			db.close();
			return;
		}
		// Remove earlier statuses of other users so we will have accurate
		// statuses
		db.deleteAll(ContactsStatus.ONLINE);
		db.deleteAll(ContactsStatus.OFFLINE);
		JsonNode arrNode = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			
			arrNode = mapper.readTree(jsonOnlinePhones).get("online");
			String phone;
			if (arrNode != null && arrNode.isArray()) {
				for (final JsonNode objNode : arrNode) {
					// toString gives the JSON text with its quotes, so "\"4412345\"" becomes
					// "4412345" once they are removed.
					phone = objNode.toString();
					// remove the double quotes
					phone = phone.replace("\"", "");
					db.insertNumber(phone, ContactsStatus.ONLINE);
				}
			}
			// The reply is parsed a second time to read the "offline" array, which is handled the
			// same way as "online".
			arrNode = mapper.readTree(jsonOnlinePhones).get("offline");
			if (arrNode != null && arrNode.isArray()) {
				for (final JsonNode objNode : arrNode) {
					phone = objNode.toString();
					// remove the double quotes
					phone = phone.replace("\"", "");
					db.insertNumber(phone, ContactsStatus.OFFLINE);
				}
			}
		} catch (JsonProcessingException e) {
			db.close();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			db.close();
			return;
		}
		db.close();
		
	}
	
	/**
	 * Plays the requested audio from ID of the audio under /res/raw
	 * 
	 * @param c
	 * @param id
	 */
	public static void playAudio(Context c, int id, boolean repeating) {
		AssetFileDescriptor afd = c.getResources().openRawResourceFd(id);
		
		try {
			// One static player is reused, and reset returns it to the idle state so a new data
			// source can be set.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			// Offset and length select this resource inside the packaged file; the descriptor is
			// closed in finally once the data source is set.
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			if (repeating) {
				mediaPlayer.setLooping(true);
			}
			// Playback is started from the prepared listener, not right after prepare().
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d(Utils.LOG_TAG, "Media prepared.");
					mp.start();
				}
			});
			mediaPlayer.prepare();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { afd.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Stops media player; a non-looping sound is stopped once it completes.
	 */
	public static void stopMediaPlayer() {
		if (mediaPlayer != null) {
			// A looping sound would never complete, so it is stopped and released at once and the
			// field is cleared.
			if (mediaPlayer.isLooping()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			else {
				// A one-shot sound finishes first; until then the field stays set and playAudio
				// would reuse and reset that player.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				});
			}
		}
	}
	
	/**
	 * Sends notification to user via status bar
	 * 
	 * @param context
	 * @param callerName
	 * @param callerPhoneNumber
	 */
	public static void missedCallNotification(Context context, String callerName,
			String callerPhoneNumber) {
		
		final Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// The content intent opens the call log list, and auto-cancel removes the notification
		// when it is tapped.
		myIntent.setType("vnd.android.cursor.dir/calls");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		Notification myNotification = builder.setContentTitle(callerName)
				.setContentText("+" + callerPhoneNumber + " - missed call")
				.setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendingIntent)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
		
		// The tag combines the package name and caller number with id 0, so each caller has one
		// notification, and a later missed call from the same number replaces it.
		notificationManager.notify("com.pelvara.awaaz" + callerPhoneNumber, 0,
				myNotification);
	}
	
	/**
	 * Gets name of contacts owner, typically yours
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getOwnerName(Context context) {
		String name = "";
		// The profile is read only on API 14 and later; otherwise, or with a null context, "" is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && context != null) {
			// check if there is a name field first
			Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				// The display name of the first profile row is taken, if there is one.
				name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			c.close();
		}
		return name;
	}
	
	/**
	 * Sends an SMS invitation with a short link to each of the given contacts
	 * in a background thread
	 * 
	 * @param c
	 *            (context)
	 */
	public static void sendInvitationSMS(final Context c, final String smsText,
			final ArrayList<ListViewContact> contacts) {
		Thread sendInvites = new Thread(new Runnable() {
			
			@Override
			public void run() {
				SmsManager sms = SmsManager.getDefault();
				ObjectMapper mapper = new ObjectMapper();
				String ownerName = Utils.getOwnerName(c);
				String ownerPhoneNumber = Utils.getPhoneNumber(c);
				// Every contact makes its own short-link request; failures for one contact are
				// logged and the loop moves on.
				for (ListViewContact contact : contacts) {
					try {
						// The address book is searched by number to find a contact ID and from it
						// an email, which is sent along in the request.
						ListViewContact addressBookContact = Utils.getContactByNumber(c, contact.phoneNumber);
						String email = "", contactId = addressBookContact != null ? addressBookContact.id : null;
						if (contactId != null && !contactId.isEmpty()) {
							email = Utils.getEmailFromContactId(c, contactId);
						}
						Log.d(Utils.LOG_TAG, contact.name + " has id:" + contactId + ", email: "
								+ email);
						if (email == null) {
							email = "";
						}
						if (ownerName == null) {
							ownerName = "";
						}
						// Each value is URL-encoded in UTF-8; UnsupportedEncodingException is an
						// IOException, so the catch below handles it.
						String url = Utils.SHORT_LINK_URL + "from_name="
								+ URLEncoder.encode(ownerName, "UTF-8");
						url += "&from_number=" + URLEncoder.encode(ownerPhoneNumber, "UTF-8");
						url += "&to_name=" + URLEncoder.encode(contact.name, "UTF-8");
						url += "&to_number=" + URLEncoder.encode(contact.phoneNumber, "UTF-8");
						url += "&to_email=" + URLEncoder.encode(email, "UTF-8");
						url += "&source=1"; // 1 = sms
						final String json = Utils.readURL(url, 5);
						
						// A numeric reply (readURL's "-2") skips this contact without sending an
						// SMS.
						if (Utils.isNumeric(json))
							continue;
						JsonNode nodeLink = mapper.readTree(json).get("link");
						JsonNode nodeText = mapper.readTree(json).get("text");
						if (nodeLink != null && nodeText != null) {
							String texttosend = "";
							String shortURL = nodeLink.toString();
							// remove the double quotes
							shortURL = shortURL.replace("\"", "");
							String text = nodeText.toString();
							text = text.replace("\"", "");
							if (smsText != null) {
								// use the given text
								texttosend = smsText + " link: http://" + SHORT_SERVER_NAME + "/"
										+ shortURL;
							}
							else { // use text from server
								texttosend = text + " link: http://" + SHORT_SERVER_NAME + "/"
										+ shortURL;
							}
							
							Log.d(Utils.LOG_TAG, "Sending invite to: " + contact.phoneNumber);
							// The SMS is sent straight through SmsManager without delivery or sent
							// intents, so the result is not reported back.
							if (sms != null && contact != null && contact.phoneNumber != null)
								sms.sendTextMessage(contact.phoneNumber, null, texttosend, null, null);
						}
					} catch (JsonProcessingException e) {
						Log.e(Utils.LOG_TAG, "JsonProcessingException: " + e.toString());
					} catch (IOException e) {
						Log.e(Utils.LOG_TAG, "IOException: " + e.toString());
					}
				}
			}
		});
		sendInvites.start();
	}

	/**
	 * Sends invitation to all given contacts with an email in background thread
	 * 
	 * @param c
	 *            (context)
	 */
	public static void sendInvitationEmail(final Context c,
			final ArrayList<ListViewContact> contacts) {
		Thread sendInvites = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String ownerName = Utils.getOwnerName(c);
				String ownerPhoneNumber = Utils.getPhoneNumber(c);
				for (ListViewContact contact : contacts) {
					try {
						if (ownerName == null) {
							ownerName = "";
						}
						// A null phoneNumber is replaced with "" on the caller's own contact
						// object.
						if (contact.phoneNumber == null) {
							contact.phoneNumber = "";
						}
						// Contacts without an email are skipped, so only those with one trigger a
						// server request.
						if (contact.email == null || contact.email.isEmpty()) {
							continue;
						}
						String url = Utils.INVITE_EMAIL_URL + "from_name="
								+ URLEncoder.encode(ownerName, "UTF-8");
						url += "&from_phone=" + URLEncoder.encode(ownerPhoneNumber, "UTF-8");
						url += "&name=" + URLEncoder.encode(contact.name, "UTF-8");
						url += "&to_number=" + URLEncoder.encode(contact.phoneNumber, "UTF-8");
						url += "&email=" + URLEncoder.encode(contact.email, "UTF-8");
						url += "&source=3"; // 3 = email
						// The server reply is ignored, so the result of each invitation is not
						// checked.
						Utils.readURL(url, 5);
						
					} catch (IOException e) {
						Log.e(Utils.LOG_TAG, "IOException: " + e.toString());
					}
				}
			}
		});
		sendInvites.start();
	}
	
	public static String getOwnerEmail(Context c) {
		String email = "";
		AccountManager am = AccountManager.get(c);
		// Uses the first account of a fixed type and returns "" when there is none.
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length > 0) {
			Account account = accounts[0];
			email = account.name;
		}
		return email;
	}
	
	public static void callFromZP(Context context, String phoneNumber) {
		// open zp for the user to call
		Intent intentMainActivity = new Intent();
		// MainActivity reads the "notification" value "call" and the number from the extras to
		// start the call.
		intentMainActivity.setClassName(context, "com.pelvara.awaaz.MainActivity");
		intentMainActivity.putExtra("notification", "call");
		intentMainActivity.putExtra("phonenumber", phoneNumber);
		intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intentMainActivity);
		
	}
	
	public static void callFromCellular(Context context, String phoneNumber) {
		// simply forward the call to cellular network
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// The number is used exactly as given, with no '+' added, unlike dialCellular.
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Sets the same DialerReceiver flag as dialCellular before the call activity starts.
		DialerReceiver.bypass = true;
		context.startActivity(callIntent);
	}
	
	public static String getCellularCarrierName(Context c) {
		TelephonyManager telephonyManager = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The name of the network the phone is registered on, which can differ from the SIM's
		// operator while roaming.
		return telephonyManager.getNetworkOperatorName();
	}
	
	/**
	 * Opens a chooser to send the given SMS text to the given number
	 * @param context
	 * @param number
	 * @param smsMessage
	 */
	public static void sendSMSIntent(Context context, String number, String smsMessage) {
		Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
		sharingIntent.setData(Uri.parse("smsto:"));
		sharingIntent.setType("vnd.android-dir/mms-sms");
		// Body and recipient are passed as the "sms_body" and "address" extras, and the user picks
		// the app from a chooser.
		sharingIntent.putExtra("sms_body", smsMessage);
		sharingIntent.putExtra("address", number);
		context.startActivity(Intent.createChooser(sharingIntent, "Send invitation via.."));
	}
	
	
}
