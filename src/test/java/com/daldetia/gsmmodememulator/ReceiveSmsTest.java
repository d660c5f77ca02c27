package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsmmodememulator.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;


/** Received SMS in the emulated SIM store, read over AT, and their counts on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {
    /** SMS-DELIVER from +31641600986 through SMSC +31624000000: "How are you?". */
    private static final String DELIVER = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private Phone phone;
    private ActivityController<MainActivity> main;
    private Client client;

    @Before
    public void startApp() throws Exception {
        phone = new Phone().setState();
        main = phone.openMainScreen();
        Database.getDatabaseInstance(phone.app).clearReceivedPdus();
        client = new Client(phone, 10001);
    }

    @After
    public void stopApp() throws Exception {
        client.close();
        phone.stopAll();
    }

    private String screen(int id) {
        return Phone.shown(main.get(), id);
    }

    private NotificationManager notifications() {
        return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aReceivedSmsIsStoredListedAndDeleted() throws Exception {
        phone.receive(SmsPdu.convertHexStringToByteArray(DELIVER));
        phone.runServices();
        assertEquals("1", screen(R.id.main_statistics_received_textview));
        assertEquals("1", screen(R.id.main_statistics_stored_textview));

        assertEquals("+CPMS: \"SM\",1,20,\"SM\",1,20,\"SM\",1,20\r\nOK\r\n", client.command("AT+CPMS?"));
        assertEquals("+CMGL: 1,0,," + DELIVER.length() + "\r\n" + DELIVER + "\r\nOK\r\n", client.command("AT+CMGL=4"));
        assertEquals("OK\r\n", client.command("AT+CMGD=1"));
        assertEquals("0", screen(R.id.main_statistics_stored_textview));
        assertEquals("OK\r\n", client.command("AT+CMGL=4"));
        assertEquals("+CMS ERROR: 321\r\n", client.command("AT+CMGD=1"));
    }

    @Test
    public void asTheDefaultSmsAppTheDeliverBroadcastStoresAndNotifies() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.app.getPackageName());
        byte[] pdu = SmsPdu.convertHexStringToByteArray(DELIVER);
        phone.receive(pdu);
        phone.runServices();
        assertEquals(0, Database.getDatabaseInstance(phone.app).getSimMemoryCount());

        phone.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        phone.runServices();
        assertEquals(1, Database.getDatabaseInstance(phone.app).getSimMemoryCount());
        assertNotNull(shadowOf(notifications()).getNotification(R.integer.received_notification_id));

        assertEquals("OK\r\n", client.command("AT+CMGD=1"));
        assertNull(shadowOf(notifications()).getNotification(R.integer.received_notification_id));
    }

    @Test
    public void hidingOrConfirmedRemovalAbortsTheBroadcastWhileTheServerRuns() {
        boolean[] reachedOthers = {false};
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(-1);
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedOthers[0] = true;
            }
        }, filter);
        byte[] pdu = SmsPdu.convertHexStringToByteArray(DELIVER);

        phone.receive(pdu);
        assertTrue(reachedOthers[0]);

        reachedOthers[0] = false;
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_key_hide_received_sms", true).commit();
        phone.receive(pdu);
        assertFalse(reachedOthers[0]);

        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_key_hide_received_sms", false)
                .putBoolean("pref_key_remove_sms_confirmed", true).commit();
        phone.receive(pdu);
        assertFalse(reachedOthers[0]);
    }

    @Test
    public void onACdmaPhoneTheMessageIsStoredAsAGsmDeliverPdu() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.receive(SmsPdu.convertHexStringToByteArray(DELIVER));
        phone.runServices();
        String listed = client.command("AT+CMGL=4");
        assertTrue(listed, listed.matches("\\+CMGL: 1,0,,76\r\n07911326040000F0000B911346610089F60000"
                + "[0-9]{14}0CC8F71D14969741F977FD07\r\nOK\r\n"));
    }
}
