/*
 * Handles SMS broadcasts when this app is not the default SMS app, or on versions before KitKat.
 * While IPServerService is running and either the hide option or the confirmed removal flag is
 * set, it aborts the broadcast. The message is then passed with its extras to SmsReceivedService,
 * whether or not it was aborted.
 */
package com.daldetia.gsmmodememulator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.gsmmodememulator.services.SmsReceivedService;
import com.daldetia.logger.Logger;

public class SmsReceivedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean isDefaultApp = false;
            // If we are the default SMS application the default SMS application receiver should handle the event
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                final String myPackageName = context.getPackageName();
                isDefaultApp = myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(context));
            }

            // When this app is the default on KitKat and later, nothing is done here, so
            // SmsReceivedDefaultSmsAppReceiver is the only one that forwards the message.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT ||
                !isDefaultApp) {
                // This inner catch means a failure while reading preferences still lets the
                // message reach the service below.
                try {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (IPServerService.isRunning == true) {
                        if (prefs.getBoolean("pref_key_hide_received_sms", false) == true || 
                            prefs.getBoolean("pref_key_remove_sms_confirmed", false) == true) {
                            // abortBroadcast only takes effect on an ordered broadcast, where it
                            // stops receivers with lower priority from getting this message.
                            abortBroadcast();
                        }
                    }
                } catch(Exception e) {
                    Logger.e("SmsReceivedReceiver.onReceive", e.getMessage());
                }
                final Intent smsReceivedServiceIntent = new Intent(context, SmsReceivedService.class);
                // The result code is copied onto the incoming intent, whose extras then all go to
                // the service intent.
                intent.putExtra("resultCode", getResultCode());
                smsReceivedServiceIntent.putExtras(intent);
                context.startService(smsReceivedServiceIntent);
            }
        } catch(Exception e) {
            Logger.e("SmsReceivedReceiver.onReceive", e.getMessage());
        }
    }
}
