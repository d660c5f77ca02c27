/*
 * Turns an intent carrying received SMS PDUs into hex PDU records in the app's Database and
 * updates the received and stored part counters in GlobalParameters. onStartCommand passes each
 * intent with extras to handleReceivedMessage. Messages are stored only while
 * "pref_key_store_received_sms" is on (default true) or the IP server is running. On CDMA phones
 * each raw PDU is decoded with SmsMessage and re-encoded as GSM SMS-DELIVER PDUs; other phones
 * store the raw bytes as hex. An "isDefaultSmsPackage" flag also posts a notification.
 */
package com.daldetia.gsmmodememulator.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsm.SmsPduEncoder;
import com.daldetia.gsmmodememulator.Database;
import com.daldetia.gsmmodememulator.GlobalParameters;
import com.daldetia.gsmmodememulator.R;
import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SmsReceivedService extends Service {
    private final IBinder mBinder = new LocalBinder();
    
    public class LocalBinder extends Binder {
    	SmsReceivedService getService() {
            return SmsReceivedService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try {
    		Logger.i("SmsReceivedService.onStartCommand", "entered");
    		// A sticky restart can deliver a null intent, and an intent without extras carries no
    		// PDUs, so both are skipped.
    		if (intent != null) {
    			if (intent.getExtras() != null) {			
    				this.handleReceivedMessage(getApplicationContext(), intent);
    			}
    		}
    	} catch (Exception ex) {
    		Logger.e("SmsReceivedService.onStartCommand", ex.getMessage());
    	}
       
        // Let it continue running until it is stopped.  
        return Service.START_STICKY;
    }
    
    @Override
    public void onDestroy() {    	
    	super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	private void handleReceivedMessage(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		if (b != null) {
			// A missing key reads as false, so no notification is posted.
			boolean defaultSmsPackage = b.getBoolean("isDefaultSmsPackage");
	   		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences.getBoolean("pref_key_store_received_sms", true) || IPServerService.isRunning) {
				Database database = Database.getDatabaseInstance(getApplicationContext());
				// With no database instance the message is not stored.
				if (database != null) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (defaultSmsPackage) {
						showNotification(R.integer.received_notification_id);
					}
					// Each element is one raw PDU held as a byte array.
					Object[] pdus = (Object[]) b.get("pdus");
					for (int i = 0; i < pdus.length; i++) {
						if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
							// CDMA PDUs are converted to a list of GSM SMS-DELIVER PDUs
							ArrayList<String> pduList = convertToGsmDeliverPduList((byte[])pdus[i]);
							for (String pdu : pduList) {
								// Each GSM PDU produced counts as one received part, and whatever
								// storeReceivedPdu returns is passed to setStoredMessageParts.
								GlobalParameters.addReceivedMessageParts(context, 1);
								GlobalParameters.setStoredMessageParts(context, database.storeReceivedPdu(pdu));
							}
						} else {
							GlobalParameters.addReceivedMessageParts(context, 1);
							GlobalParameters.setStoredMessageParts(context, 
									database.storeReceivedPdu(SmsPdu.convertByteArrayToHexString((byte[])pdus[i])));
							
						}
					}					
				}
			}
		}
	}
	
	/**
	 * A new GregorianCalendar holds the current time, which is kept when the message timestamp is
	 * 0; null body and addresses become empty strings, and one raw PDU may come back as several
	 * GSM PDUs.
	 */
	private ArrayList<String> convertToGsmDeliverPduList(byte[] rawPdu) {
		Calendar c = new GregorianCalendar();

		SmsMessage msg = SmsMessage.createFromPdu(rawPdu);
  		if (msg.getTimestampMillis() != 0) {
  			c.setTimeInMillis(msg.getTimestampMillis());
  		}

  		return SmsPduEncoder.EncodeSmsDeliverPduList(
  				msg.getMessageBody() != null ? msg.getMessageBody() : "",
  				msg.getOriginatingAddress() != null ? msg.getOriginatingAddress() : "",
  						msg.getServiceCenterAddress() != null ? msg.getServiceCenterAddress() : "",
  								c, 0);
	}
	
	/**
	 * Tapping the notification opens MainActivity; setOngoing keeps it from being swiped away, and
	 * posting again with the same id replaces it.
	 */
	public void showNotification(int notificationId) {		
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
											.setContentTitle("GSM Modem Emulator")
											.setContentText("SMS message stored")
											.setSmallIcon(R.drawable.stat_notify_sms)
											.setOngoing(true)
											.setContentIntent(pendingIntent);
	
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}
}
