package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {
    private Phone phone;
    private Client client;

    @Before
    public void startApp() throws Exception {
        phone = new Phone().setState();
        Robolectric.buildActivity(MainActivity.class).setup();
        phone.runServices();
        client = new Client(phone, 10001);
    }

    @After
    public void stopApp() throws Exception {
        client.close();
        phone.stopAll();
    }

    @Test
    public void sendsASinglePartMessage() throws Exception {
        client.command("AT^LOGLEVEL=3");
        assertEquals(">", client.command("AT+CMGS=19"));
        client.send("0031000B911316325476F80000AA05E8329BFD06\u001a");
        String reply = "";
        try { reply = client.readFinal(); } catch (Throwable t) { System.out.println("LOG " + Logger.getLogList() + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()); throw t; }
        System.out.println(reply + Logger.getLogList());
    }
}
