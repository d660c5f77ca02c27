/*
 * Runs the app under Robolectric, with Phone standing in for Android and the radio, and talks to
 * the modem over TCP through Client. It covers the AT queries and their replies, range checks on
 * settings, and log lines after replies. It also covers the toggle stopping and starting the
 * server, a new client replacing the old one, line splitting, port changes, a port already taken,
 * and starting on boot. Each test begins with a fresh Phone whose main screen starts the server on
 * port 10001, and stops every service afterwards.
 */
package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.gsmmodememulator.services.SmsReceivedService;
import com.daldetia.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/** The modem on its TCP port, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ModemTest {
    private Phone phone;
    private ActivityController<MainActivity> main;

    @Before
    public void startApp() throws Exception {
        // The replies below come from the state set here: operator 20408 named Operator, and a
        // battery at 45 of 50.
        phone = new Phone().setState();
        main = phone.openMainScreen();
    }

    @After
    public void stopApp() {
        // Destroys each service Phone started, so none carries into the next test.
        phone.stopAll();
    }

    private void toggle() throws Exception {
        phone.toggle(main.get());
    }

    private String screen(int id) {
        return Phone.shown(main.get(), id);
    }

    @Test
    public void answersTheQueries() throws Exception {
        try (Client client = new Client(phone, 10001)) {
            // The reset and echo commands and AT+CMEE only answer OK.
            assertEquals("OK\r\n", client.command("AT"));
            assertEquals("OK\r\n", client.command("ATZ"));
            assertEquals("OK\r\n", client.command("AT&F"));
            assertEquals("OK\r\n", client.command("ATE0"));
            assertEquals("OK\r\n", client.command("AT+CMEE=1"));
            assertEquals("Daldetia communication software\r\nOK\r\n", client.command("AT+CGMI"));
            assertEquals(ModemEmulator.getDeviceName() + "\r\nOK\r\n", client.command("AT+CGMM"));
            assertEquals("gsm_unknown_1.0\r\nOK\r\n", client.command("AT+CGMR"));
            assertEquals("\r\nOK\r\n", client.command("AT+CGSN"));
            assertEquals("+CNUM: \"Voice\",\"\",145\r\nOK\r\n", client.command("AT+CNUM"));
            assertEquals("+CSCA: \"\",145\r\nOK\r\n", client.command("AT+CSCA?"));
            // The long name comes first. AT+COPS=3,2 switches the format to numeric, giving 20408,
            // and 3,0 switches it back.
            assertEquals("+COPS: 0,0,\"Operator\",2\r\nOK\r\n", client.command("AT+COPS?"));
            assertEquals("OK\r\n", client.command("AT+COPS=3,2"));
            assertEquals("+COPS: 0,2,\"20408\",2\r\nOK\r\n", client.command("AT+COPS?"));
            assertEquals("OK\r\n", client.command("AT+COPS=3,0"));
            assertEquals("+CSQ: 99,99\r\nOK\r\n", client.command("AT+CSQ"));
            // 90 is level 45 of scale 50 as a percentage.
            assertEquals("+CBC: 1,90\r\nOK\r\n", client.command("AT+CBC"));
            assertEquals("+CREG: 0,1\r\nOK\r\n", client.command("AT+CREG?"));
            assertEquals("+CPIN: READY\r\nOK\r\n", client.command("AT+CPIN?"));
            // Only PDU mode is offered: 0 is accepted and 1 is refused.
            assertEquals("+CMGF: (0)\r\nOK\r\n", client.command("AT+CMGF=?"));
            assertEquals("OK\r\n", client.command("AT+CMGF=0"));
            assertEquals("ERROR\r\n", client.command("AT+CMGF=1"));
            // The main screen shows the connection while the client is open.
            assertEquals("Yes", screen(R.id.main_status_client_connected_textview));
        }
    }

    @Test
    public void levelsOutOfRangeAreRefusedAndLogLinesFollowReplies() throws Exception {
        try (Client client = new Client(phone, 10001)) {
            // The alert level starts at 1. 2 is refused and leaves it unchanged, while 0 is taken.
            assertEquals("^ALERTLEVEL: 1\r\nOK\r\n", client.command("AT^ALERTLEVEL?"));
            assertEquals("ERROR\r\n", client.command("AT^ALERTLEVEL=2"));
            assertEquals("^ALERTLEVEL: 1\r\nOK\r\n", client.command("AT^ALERTLEVEL?"));
            assertEquals("OK\r\n", client.command("AT^ALERTLEVEL=0"));
            assertEquals("^ALERTLEVEL: 0\r\nOK\r\n", client.command("AT^ALERTLEVEL?"));
            // A log level of 4 or a non-number is refused, and the level starts at 0.
            assertEquals("ERROR\r\n", client.command("AT^LOGLEVEL=4"));
            assertEquals("ERROR\r\n", client.command("AT^LOGLEVEL=x"));
            assertEquals("^LOGLEVEL: 0\r\nOK\r\n", client.command("AT^LOGLEVEL?"));
            // Empties the log so that only lines written from here on show up.
            Logger.getAndRemoveLogList();
            assertEquals("OK\r\n", client.command("AT^LOGLEVEL=1"));
            // A start of the SMS store without "pdus" is an error that the next reply carries.
            phone.app.startService(new Intent(phone.app, SmsReceivedService.class).putExtra("format", "3gpp"));
            phone.runServices();
            client.send("AT\r\n");
            // The error goes out as a ^LOG line after the OK of the next reply, not on its own.
            assertTrue(client.readUntil("(?s)OK\r\n\\^LOG: Error SmsReceivedService\\.onStartCommand .*\r\n").startsWith("OK\r\n^LOG"));
            // Returns to level 0, the level read at the start, under which the earlier replies
            // carried no log lines.
            assertEquals("OK\r\n", client.command("AT^LOGLEVEL=0"));
        }
    }

    @Test
    public void theToggleStopsAndStartsTheServer() throws Exception {
        Client client = new Client(phone, 10001);
        // A second start leaves the running server and its client in place.
        phone.app.startService(new Intent(phone.app, IPServerService.class));
        phone.runServices();
        // The client still gets its reply after the second start.
        assertEquals("OK\r\n", client.command("AT"));
        // Turning the server off closes both the client's connection and the listening port, and
        // the screen shows no client.
        toggle();
        assertFalse(IPServerService.isRunning);
        assertEquals("No", screen(R.id.main_status_client_connected_textview));
        assertTrue(client.isClosedByModem());
        try {
            new Socket("127.0.0.1", 10001).close();
            throw new AssertionError("port 10001 still open");
        } catch (ConnectException expected) {
        }
        // Turning it back on listens on the same port again.
        toggle();
        assertTrue(IPServerService.isRunning);
        try (Client again = new Client(phone, 10001)) {
            assertEquals("OK\r\n", again.command("AT"));
        }
    }

    @Test
    public void aNewClientReplacesTheOldOne() throws Exception {
        try (Client first = new Client(phone, 10001)) {
            assertEquals("OK\r\n", first.command("AT"));
            try (Client second = new Client(phone, 10001)) {
                assertEquals("OK\r\n", second.command("AT"));
                // Gives the modem time to close the first connection before it is checked.
                Thread.sleep(200);
                assertTrue(first.isClosedByModem());
                // The second connection keeps working after the first has closed.
                assertEquals("OK\r\n", second.command("ATZ"));
            }
        }
    }

    @Test
    public void linesSplitAcrossReadsAndAnyLineEndReachTheModemWhole() throws Exception {
        try (Client client = new Client(phone, 10001)) {
            // The pause makes the command arrive in two reads, which the modem has to join into
            // one line.
            client.send("AT+C");
            Thread.sleep(200);
            client.send("SQ\r");
            assertEquals("+CSQ: 99,99\r\nOK\r\n", client.readFinal());
            // A lone CR, a lone LF, CRLF and LFCR each end a line. The empty lines they leave get
            // no reply, since each command draws exactly one OK.
            assertEquals("OK\r\n", client.command("\nATZ\r"));
            client.send("AT\n");
            assertEquals("OK\r\n", client.readFinal());
            client.send("\r\nAT+CMGF=0\n\r");
            assertEquals("OK\r\n", client.readFinal());
        }
    }

    @Test
    public void aNewPortMovesTheServer() throws Exception {
        // Changing the port preference alone moves the server. Client keeps retrying its connect
        // for about five seconds, which covers the move.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("pref_key_server_port", 10002).commit();
        try (Client client = new Client(phone, 10002)) {
            assertEquals("OK\r\n", client.command("AT"));
            assertEquals("10002", screen(R.id.main_status_server_port_textview));
        }
        try {
            // The old port no longer accepts connections.
            new Socket("127.0.0.1", 10001).close();
            throw new AssertionError("port 10001 still open");
        } catch (ConnectException expected) {
        } finally {
            // Sets the port back to 10001, where the other tests connect.
            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("pref_key_server_port", 10001).commit();
        }
    }

    @Test
    public void aPortInUseStopsTheServerUntilItIsFree() throws Exception {
        // Error level with the log emptied, so the bind failure is the line to look for.
        Logger.setLogLevel(Logger.LogLevel.Error);
        Logger.getAndRemoveLogList();
        // Holding 10003 makes the server's bind fail once the preference points there.
        try (ServerSocket taken = new ServerSocket(10003)) {
            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("pref_key_server_port", 10003).commit();
            // Waits up to about five seconds, running services meanwhile, for the server to give
            // up.
            for (int tries = 0; IPServerService.isRunning && tries < 100; tries++) {
                Thread.sleep(50);
                phone.runServices();
            }
            assertFalse(IPServerService.isRunning);
            // With no server running, the port field is empty.
            assertEquals("", screen(R.id.main_status_server_port_textview));
            assertTrue(Logger.getAndRemoveLogList().stream().anyMatch(line -> line.startsWith("Error IPServerService.IpServerThread.run")));
        }
        // The port is free again once taken is closed, so the toggle starts the server on 10003.
        toggle();
        try (Client client = new Client(phone, 10003)) {
            assertEquals("OK\r\n", client.command("AT"));
        } finally {
            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("pref_key_server_port", 10001).commit();
        }
    }

    @Test
    public void bootStartsTheServerOnlyWhenStartAfterBootIsOn() {
        // With start after boot off, the boot broadcast starts no service. The services started
        // with the screen were already taken by runServices, so the queue is empty.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(phone.app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_key_start_after_boot", true).commit();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the preference is on, the same broadcast starts IPServerService.
        assertEquals(IPServerService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }
}
