/*
 * Forwards each SMS delivered to this app while it is the default SMS app to SmsReceivedService,
 * flagging that path with an extra.
 */
package com.daldetia.gsmmodememulator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldetia.gsmmodememulator.services.SmsReceivedService;
import com.daldetia.logger.Logger;

public class SmsReceivedDefaultSmsAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Intent smsReceivedServiceIntent = new Intent(context, SmsReceivedService.class);
            // The result code and flag are put on the incoming intent first, and putExtras then
            // copies all of its extras onto the service intent.
            intent.putExtra("resultCode", getResultCode());
            intent.putExtra("isDefaultSmsPackage", true);
            smsReceivedServiceIntent.putExtras(intent);
            context.startService(smsReceivedServiceIntent);
        } catch(Exception e) {
            Logger.e("SmsReceivedDefaultSmsAppReceiver.onReceive", e.getMessage());
        }
    }
}
