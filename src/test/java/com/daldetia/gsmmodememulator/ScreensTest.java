package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.daldetia.gsmmodememulator.activities.ComposeSmsActivity;
import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.gsmmodememulator.activities.SettingsActivity;
import com.daldetia.gsmmodememulator.services.IPServerService;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** The main and compose screens. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // theMainScreen... is the process's first start
public class ScreensTest {
    private Phone phone;

    @After
    public void stopApp() {
        phone.stopAll();
    }

    @Test
    public void theMainScreenStartsTheServerAndShowsItsStatus() throws Exception {
        phone = new Phone().setState();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.runServices();
        assertTrue(IPServerService.isRunning);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains("android.permission.SEND_SMS"));
        assertEquals(ModemEmulator.getDeviceName(), Phone.shown(main, R.id.main_emulator_name_textview));
        assertEquals("127.0.0.1", Phone.shown(main, R.id.main_status_server_ip_textview));
        assertEquals("10001", Phone.shown(main, R.id.main_status_server_port_textview));
        assertEquals("No", Phone.shown(main, R.id.main_status_client_connected_textview));
        assertEquals("0", Phone.shown(main, R.id.main_statistics_sent_textview));
        assertEquals("0", Phone.shown(main, R.id.main_statistics_received_textview));
        assertEquals("0", Phone.shown(main, R.id.main_statistics_stored_textview));

        shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals("No Wi-Fi connection", Phone.shown(main, R.id.main_status_server_ip_textview));

        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("pref_key_modem_emulator", "Bench modem").commit();
        assertEquals("Bench modem", Phone.shown(main, R.id.main_emulator_name_textview));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void theMenuOpensSettingsAndClearsTheStatistics() throws Exception {
        phone = new Phone().setState();
        MainActivity main = phone.openMainScreen().get();
        GlobalParameters.addSentMessageParts(phone.app, 3);
        GlobalParameters.addReceivedMessageParts(phone.app, 2);
        GlobalParameters.setStoredMessageParts(phone.app, 1);
        assertEquals("3", Phone.shown(main, R.id.main_statistics_sent_textview));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_clear_statistics);
        assertEquals("0", Phone.shown(main, R.id.main_statistics_sent_textview));
        assertEquals("0", Phone.shown(main, R.id.main_statistics_received_textview));
        assertEquals("1", Phone.shown(main, R.id.main_statistics_stored_textview));
    }

    @Test
    public void theComposeScreenShowsItsAlert() {
        phone = new Phone();
        ComposeSmsActivity compose = Robolectric.buildActivity(ComposeSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0612345678"))).setup().get();
        TextView alert = compose.findViewById(R.id.compose_sms_textview);
        assertEquals(compose.getString(R.string.compose_sms_alert), alert.getText().toString());
    }
}
