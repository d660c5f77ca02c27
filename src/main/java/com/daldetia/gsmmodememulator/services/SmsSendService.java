/*
 * Sends one SMS per start request through the platform SmsManager and passes each part's sent and
 * delivery outcome on to SmsSendResultService. onCreate registers two app-only receivers under
 * class-qualified action names. onStartCommand loads limits and the last-send details from shared
 * preferences, reads the request extras and calls sendMessage. sendMessage splits the text and
 * builds one tagged sent PendingIntent per part, plus a delivery one when a status report is
 * requested. The receivers copy the fired intent's extras and result code into a start of
 * SmsSendResultService; a running count kept in preferences gives each PendingIntent its own
 * request code.
 */
package com.daldetia.gsmmodememulator.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.daldetia.logger.Logger;

import java.util.ArrayList;

public class SmsSendService extends Service {
	// Preferences names
	private static final String			LAST_SEND_TIME			= "LAST_SEND_TIME_MILLIS";
	private static final String			LAST_SEND_PARTS			= "LAST_SEND_PARTS";
	private static final String			TOTAL_MESSAGE_COUNT		= "TOTAL_MESSAGE_COUNT";
	
	private SharedPreferences			settings				= null;
	private Handler						handler					= null;
	private long						lastSendTime			= 0;
	private int							lastSendParts			= 1;
	private int							maxMessagesPerMinute	= 4;
	private int							minimumSendIntervalTime	= 15000;
	
	private String						destinationAddress		= "";
	private String						message					= "";
	private boolean						statusReportRequest		= true;
	private String[]					messageReferenceList	= {};
	
	private static String	SMS_SENT_ACTION				= "SMS_SENT";
	private static String	SMS_STATUS_REPORT_ACTION	= "SMS_STATUS_REPORT";
	
	@Override
	public void onCreate() {
		try {
			super.onCreate();
			settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The action names must be set before the receivers are registered and before
			// sendMessage builds intents, because both read these static fields.
			SMS_SENT_ACTION = getClass().getName() + ":SMS_SENT";
			SMS_STATUS_REPORT_ACTION = getClass().getName() + ":SMS_STATUS_REPORT";
			registerAppReceiver(sentReceiver, SMS_SENT_ACTION);
			registerAppReceiver(statusReportReceiver, SMS_STATUS_REPORT_ACTION);
		} catch (Exception ex) {
			Logger.e("SmsSendService.onCreate", ex.getMessage());
		}
	}
	
	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
	 * app reach it; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If onCreate failed before registering, unregisterReceiver throws; the catch logs it
			// so onDestroy still completes.
			unregisterReceiver(sentReceiver);
			unregisterReceiver(statusReportReceiver);
		} catch (Exception ex) {
			Logger.e("SmsSendService.onDestroy", ex.getMessage());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Get the last send details
					lastSendTime = settings.getLong(LAST_SEND_TIME, 0);
					lastSendParts = settings.getInt(LAST_SEND_PARTS, 1);
					
					// Calculate the minimum send interval time
					maxMessagesPerMinute = settings.getInt("pref_key_sms_per_minute_limit", 4);
					if (maxMessagesPerMinute <= 0) {
						maxMessagesPerMinute = 1;
					}
					// Integer arithmetic from the per-minute limit: 4 gives 600/4=150, times 100 =
					// 15000 ms; 7 gives 600/7=85, so 8500 ms. The check above keeps a zero or
					// negative limit from dividing by zero.
					minimumSendIntervalTime = 600 / maxMessagesPerMinute * 100;
					
					// Get the send message parameters
					destinationAddress = extras.getString("DestinationAddress");
					message = extras.getString("ShortMessage");
					// If the extra is absent, getString returns null and split throws; the catch
					// below logs it and nothing is sent.
					messageReferenceList = extras.getString("MessageReferenceList").split(",");
					statusReportRequest = extras.getBoolean("StatusReportRequest");
					// The caller's LastSendTime replaces the value just read from preferences, and
					// becomes 0 when the extra is missing.
					lastSendTime = extras.getLong("LastSendTime");
					sendMessage();
				}
			} catch (Exception ex) {
				Logger.e("SmsSendService.onStartCommand", ex.getMessage());
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}
	
	private void sendMessage() {
		
		// Add the pending intents
		ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliverPendingIntents = new ArrayList<PendingIntent>();
		
		// Create an SMS manager
		SmsManager smsManager = SmsManager.getDefault();
		
		try {
			// Get the total message count
			int count = settings.getInt(TOTAL_MESSAGE_COUNT, 0);
			
			// Divide the message into smaller messages
			ArrayList<String> dividedMessage = smsManager.divideMessage(message);
			
			// If the amount of messages has been modified then modified the message reference also
			if (dividedMessage.size() != messageReferenceList.length) {
				String lastMessageReference = "";
				
				if (messageReferenceList.length > 0) {
					lastMessageReference = messageReferenceList[messageReferenceList.length - 1];
				} 
				
				messageReferenceList = new String[dividedMessage.size()];
				for (int partitionIndex = 0; partitionIndex < dividedMessage.size(); partitionIndex++) {
					messageReferenceList[partitionIndex] = (partitionIndex == (dividedMessage.size() - 1) ? lastMessageReference : "CMGS:");
				}
			}
			
			for (String msgRef : messageReferenceList) {
				// Create the sent pending intent
				Intent sentIntent = new Intent(SMS_SENT_ACTION);
				sentIntent.setPackage(getPackageName());
				sentIntent.putExtra("messageReference", msgRef);
				sentIntent.putExtra("sendTime", System.currentTimeMillis());
				// The request code is the running count, so each part gets a distinct
				// PendingIntent. Without it, intents with the same action would match an existing
				// one and carry its extras. FLAG_MUTABLE lets the sender add extras when the
				// intent fires, such as the "errorCode" the sent receiver checks.
				sentPendingIntents.add(PendingIntent.getBroadcast(getApplicationContext(), count, sentIntent, PendingIntent.FLAG_MUTABLE));
				
				if (statusReportRequest) {
					// Create the delivery pending intent
					Intent statusReportIntent = new Intent(SMS_STATUS_REPORT_ACTION);
					statusReportIntent.setPackage(getPackageName());
					statusReportIntent.putExtra("messageReference", msgRef);
					deliverPendingIntents.add(PendingIntent.getBroadcast(getApplicationContext(), count, statusReportIntent, PendingIntent.FLAG_MUTABLE));
				}
				
				count++;
			}
			
			
			// After the rebuild there is exactly one PendingIntent per part, so index 0 exists
			// here. The delivery list is only filled, and only read, when a status report is
			// requested.
			if (dividedMessage.size() == 1) {
				if (statusReportRequest) {
					smsManager.sendTextMessage(destinationAddress, null, dividedMessage.get(0), sentPendingIntents.get(0), deliverPendingIntents.get(0));
				} else {
					smsManager.sendTextMessage(destinationAddress, null, dividedMessage.get(0), sentPendingIntents.get(0), null);
				}
			} else {
				if (statusReportRequest) {
					smsManager.sendMultipartTextMessage(destinationAddress, null, dividedMessage, sentPendingIntents, deliverPendingIntents);
				} else {
					smsManager.sendMultipartTextMessage(destinationAddress, null, dividedMessage, sentPendingIntents, null);
				}
			}
			
			// Store the total message count
			settings.edit().putInt(TOTAL_MESSAGE_COUNT, count).commit();
			
			// Store the last send time
			settings.edit().putLong(LAST_SEND_TIME, System.currentTimeMillis()).commit();
			
			// Store the last send parts
			settings.edit().putInt(LAST_SEND_PARTS, dividedMessage.size()).commit();
		} catch (Exception ex) {
			Logger.e("SmsSendService.sendMessage", ex.getMessage());
		}

	}
	
	/**
	 * Runs once per sent part. It forwards the part's extras and the broadcast result code to
	 * SmsSendResultService, adding a sendAlert and an errorCode where they apply.
	 */
	BroadcastReceiver	sentReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int resultCode = this.getResultCode();
				Bundle extras = intent.getExtras();
				
				// Create a new intent to start the sms send result service
				Intent resultIntent = new Intent(context, SmsSendResultService.class);
				
				// Add the intent extras to the send result service intent
				resultIntent.putExtras(intent.getExtras());
				resultIntent.putExtra("resultCode", resultCode);
				
				// extras is dereferenced here, so an intent without extras throws and is only
				// logged, and no result is forwarded.
				if (extras.containsKey("messageReference")) {
					// Add the sendAlert if the messageReference starts with CMGS:
					if (extras.getString("messageReference").startsWith("CMGS:")) {
						resultIntent.putExtra("sendAlert", extras.getString("messageReference"));
					}
					
					// An errorCode already present in the extras is kept. Otherwise failure
					// results map to numbers: radio off and no service both give 331, and any
					// unlisted code gives 10.
					if (resultCode != Activity.RESULT_OK && !extras.containsKey("errorCode")) {
						switch (resultCode) {
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								resultIntent.putExtra("errorCode", 500);
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								resultIntent.putExtra("errorCode", 331);
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								resultIntent.putExtra("errorCode", 304);
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								resultIntent.putExtra("errorCode", 331);
								break;
							default:
								resultIntent.putExtra("errorCode", 10);
								break;
						}
					}
				}
				
				context.startService(resultIntent);
				
			} catch (Exception ex) {
				Logger.e("SmsSendService.sentReceiver", ex.getMessage());
			}
		}
	};
	
	/**
	 * Runs for each delivery report and forwards it unchanged, with the result code, flagged by
	 * isStatusReport so SmsSendResultService can tell it from a sent result.
	 */
	BroadcastReceiver	statusReportReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int resultCode = this.getResultCode();
				
				Intent resultIntent = new Intent(context, SmsSendResultService.class);
				
				// Add the intent extras to the send result service intent
				resultIntent.putExtras(intent.getExtras());
				resultIntent.putExtra("resultCode", resultCode);
				resultIntent.putExtra("isStatusReport", true);
				
				// Start the SmsSendResultService to handle the status report
				context.startService(resultIntent);
				
			} catch (Exception ex) {
				Logger.e("SmsSendService.statusReportReceiver", ex.getMessage());
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}
}
