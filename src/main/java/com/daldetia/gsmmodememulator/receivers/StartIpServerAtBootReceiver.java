/*
 * Starts IPServerService once the device has booted, but only when the start-after-boot preference
 * is switched on; any other broadcast, or a switched-off preference, does nothing.
 */
package com.daldetia.gsmmodememulator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.logger.Logger;

public class StartIpServerAtBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Only startup the service automatically if the preference says to do so
			if (prefs.getBoolean("pref_key_start_after_boot", false) == true) {
			    // Only startup the service automatically on boot
		        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	                final Intent ipServiceIntent = new Intent(context, IPServerService.class);
	                context.startService(ipServiceIntent);
	            }
			}
	    } catch (Exception e) {
	        Logger.e("StartIpServerAtBootReceiver.onReceive", e.getMessage());
	    }
	}
}
