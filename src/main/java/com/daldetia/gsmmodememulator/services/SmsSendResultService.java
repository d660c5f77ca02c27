/*
 * Receives SMS send outcomes as intent extras and either hands them to ModemEmulator or stores
 * them as status-report PDUs. An intent with a "sendAlert" key only sets the send alert, and one
 * with "isStatusReport" true goes to handleStatusReport. Otherwise a "messageReference" becomes a
 * MessageSendResult whose errorCode and resultCode default to -1 when absent. handleStatusReport
 * stores the delivered status-report PDU with its reference replaced, or encodes its own on CDMA
 * phones or when no PDU came.
 */
package com.daldetia.gsmmodememulator.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsm.SmsPduEncoder;
import com.daldetia.gsmmodememulator.Database;
import com.daldetia.gsmmodememulator.ModemEmulator;
import com.daldetia.logger.Logger;

import java.util.GregorianCalendar;

public class SmsSendResultService extends Service {
    private final IBinder mBinder = new LocalBinder();
    
    public class LocalBinder extends Binder {
    	SmsSendResultService getService() {
            return SmsSendResultService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	try {
	    		Bundle b = intent.getExtras();
		
				if (b != null) {
					// sendAlert takes precedence; every other key in the same intent is then
					// ignored.
					if (b.containsKey("sendAlert")) {
						ModemEmulator.setSendAlert(b.getString("sendAlert"));
					}
					else {
						if (b.getBoolean("isStatusReport")) {						
							this.handleStatusReport(getApplicationContext(), intent);
						}
						else {
							if (b.containsKey("messageReference")) {
								String messageReference = b.getString("messageReference");
								// -1 marks a code the intent did not supply.
								int errorCode = -1;
								if (b.containsKey("errorCode")) {
									errorCode = b.getInt("errorCode");
								}
								int resultCode = -1;
								if (b.containsKey("resultCode")) {
									resultCode = b.getInt("resultCode");
								}
								ModemEmulator.MessageSendResult msgResult
										= new ModemEmulator.MessageSendResult();
								msgResult.messageReference = messageReference;
								msgResult.errorCode = errorCode;
								msgResult.resultCode = resultCode;
								ModemEmulator.setSendResult(msgResult);
							}
						}
					}
				}	
	    	} catch (Exception ex) {
	    		Logger.e("SmsSendResultService.onStartCommand", ex.getMessage());
	    	}
    	}
        // START_NOT_STICKY means the system does not restart the service after killing it, so an
        // undelivered result is not redelivered.
        return Service.START_NOT_STICKY;
    }
    
    /**
     * The "messageReference" extra is split on ':' into destination and reference; "5551234:17"
     * gives destination 5551234 and reference 17, and any string without exactly one colon leaves
     * both null.
     */
    private void handleStatusReport(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Bundle b = intent.getExtras();
			if (b != null) {
				String destinationAddress = null;
				String messageReference = null;
				int resultCode = 0;
				try {
					if (b.containsKey("messageReference")) {
						String[] references = b.getString("messageReference").split(":");
						if (references.length == 2) {
							destinationAddress = references[0];
							messageReference = references[1];
						}
					}
					if (b.containsKey("resultCode")) {
						resultCode = b.getInt("resultCode");
					}
				} catch (Exception ex) {
					Logger.e("SmsSendResultService.handleStatusReport", ex.getMessage());
				}

				Database database = Database.getDatabaseInstance(getApplicationContext());

				byte[] statusReportPdu = (byte[])b.get("pdu");
				// If messageReference stayed null, Integer.parseInt throws here and the outer
				// catch logs it, so nothing is stored.
				if (statusReportPdu != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { 
					// the status report PDU comes with the intent,
					// store it with the message reference swapped in
					database.storeReceivedPdu(
							SmsPduEncoder.swapMessageReference(
									SmsPdu.convertByteArrayToHexString(statusReportPdu), 
									Integer.parseInt(messageReference))
									);	
				} else {
					// Without a parsed destination and reference no status report can be built, so
					// nothing is stored.
					if (destinationAddress != null && messageReference != null) {
						GregorianCalendar deliveryTime = new GregorianCalendar();
						
						// Status "0" is encoded when resultCode equals Activity.RESULT_OK and "42"
						// otherwise; the current time fills both time fields.
						database.storeReceivedPdu(
								SmsPduEncoder.EncodeSmsStatusReportPdu(
										destinationAddress,
										"",
										messageReference,
										(resultCode == Activity.RESULT_OK ? "0" : "42"),
										deliveryTime,		
										deliveryTime 
											));
					}
				}
			}
		} catch (Exception ex) {
			Logger.e("SmsSendResultService.handleStatusReport", ex.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {    	
    	super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
}
