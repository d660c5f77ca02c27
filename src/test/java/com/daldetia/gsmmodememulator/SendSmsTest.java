package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsmmodememulator.services.SmsSendResultService;
import com.daldetia.gsmmodememulator.services.SmsSendService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** AT+CMGS through the app's own services and the phone's radio. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {
    /** SMS-SUBMIT with an empty SMSC octet and a status report request: "hello" to +31612345678. */
    private static final String HELLO = "0031000B911316325476F80000AA05E8329BFD06";
    private static final String TO = "+31612345678:";

    private Phone phone;
    private Client client;

    @Before
    public void startApp() throws Exception {
        phone = new Phone().setState();
        phone.openMainScreen();
        Database.getDatabaseInstance(phone.app).clearReceivedPdus();
        client = new Client(phone, 10001);
    }

    @After
    public void stopApp() throws Exception {
        client.close();
        phone.stopAll();
    }

    private void perMinute(int limit) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("pref_key_sms_per_minute_limit", limit).commit();
    }

    private String send(String pdu) throws Exception {
        assertEquals(">", client.command("AT+CMGS=" + (pdu.length() / 2 - 1)));
        client.send(pdu + "\u001a");
        return client.readFinal();
    }

    /** A UCS2 SMS-SUBMIT part of a concatenated message (UDH IEI 00) to +31612345678. */
    private static String part(int part, int total, String text) {
        String userData = String.format("05000342%02X%02X", total, part)
                + SmsPdu.convertByteArrayToHexString(text.getBytes(StandardCharsets.UTF_16BE));
        return String.format("0071000B911316325476F80008AA%02X", userData.length() / 2) + userData;
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void sendsAMessageAndCountsIt() throws Exception {
        assertTrue(send(HELLO).matches("\\+CMGS: \\d+\r\nOK\r\n"));
        assertEquals(Arrays.asList(TO + "hello"), phone.sentMessages);
        assertEquals(1, GlobalParameters.getSentMessageParts(phone.app));
    }

    @Test
    public void aPduWithoutItsSmscOctetIsSentToo() throws Exception {
        assertTrue(send(HELLO.substring(2)).startsWith("+CMGS: "));
        assertEquals(Arrays.asList(TO + "hello"), phone.sentMessages);
    }

    @Test
    public void failedSendsGiveCmsErrors() throws Exception {
        perMinute(60);
        client.sentResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        assertEquals("+CMS ERROR: 500\r\n", send(HELLO));
        client.sentResult = SmsManager.RESULT_ERROR_NO_SERVICE;
        assertEquals("+CMS ERROR: 331\r\n", send(HELLO));
        client.sentResult = SmsManager.RESULT_ERROR_NULL_PDU;
        assertEquals("+CMS ERROR: 304\r\n", send(HELLO));
        client.sentResult = SmsManager.RESULT_ERROR_LIMIT_EXCEEDED;
        assertEquals("+CMS ERROR: 10\r\n", send(HELLO));
        assertEquals(0, GlobalParameters.getSentMessageParts(phone.app));
    }

    @Test
    public void aSendResultOutlivesARestartOfTheSendService() throws Exception {
        Robolectric.buildService(SmsSendService.class, new Intent()
                .putExtra("DestinationAddress", "+31612345678").putExtra("ShortMessage", "hello")
                .putExtra("MessageReferenceList", "7").putExtra("StatusReportRequest", false))
                .create().startCommand(0, 1).destroy();
        Robolectric.buildService(SmsSendService.class).create();
        phone.radio(Activity.RESULT_OK, null);
        Intent result = shadowOf(phone.app).getNextStartedService();
        assertEquals(SmsSendResultService.class.getName(), result.getComponent().getClassName());
        assertEquals("7", result.getStringExtra("messageReference"));
    }

    @Test
    public void anUndecodablePduGivesError95AndCommandModeAgain() throws Exception {
        assertEquals("+CMS ERROR: 95\r\n", send("00FF"));
        assertEquals("OK\r\n", client.command("AT"));
    }

    @Test
    public void concatenatedPartsAreKeptAndTheWholeTextGoesOutOnce() throws Exception {
        String first = repeat('a', 100);
        String last = repeat('b', 63);
        assertTrue(send(part(1, 2, first)).matches("\\+CMGS: \\d+\r\nOK\r\n"));
        assertTrue(phone.sentMessages.isEmpty());
        String reply = send(part(2, 2, last));
        assertTrue(reply, reply.matches("\\^CMGS:\\d+\r\n\\+CMGS: \\d+\r\nOK\r\n"));
        assertEquals(Arrays.asList(TO + first + last), phone.sentMessages);
        assertEquals(2, GlobalParameters.getSentMessageParts(phone.app));
    }

    @Test
    public void sendsArePacedByThePerMinuteLimit() throws Exception {
        perMinute(10);
        long start = System.currentTimeMillis();
        send(HELLO);
        String reply = send(HELLO);
        long took = System.currentTimeMillis() - start;
        assertTrue(reply, reply.matches("\\^WAIT:\\d+\r\n\\+CMGS: \\d+\r\nOK\r\n"));
        assertTrue("took " + took, took >= 6000 && took < 9000);
    }

    @Test
    public void aDeliveryReportStoresTheRadiosPduWithTheReferenceSwapped() throws Exception {
        String report = "0006" + "2A" + "0B911316325476F8" + "62217101000000" + "62217101000500" + "00";
        client.statusReportPdu = SmsPdu.convertHexStringToByteArray(report);
        String reference = send(HELLO).replaceAll("(?s)\\+CMGS: (\\d+).*", "$1");
        String swapped = String.format("0006%02X", Integer.parseInt(reference)) + report.substring(6);
        assertEquals("+CMGL: 1,0,," + swapped.length() + "\r\n" + swapped + "\r\nOK\r\n", client.command("AT+CMGL=4"));
    }

    @Test
    public void aDeliveryReportWithoutAGsmPduStoresAnEncodedOne() throws Exception {
        perMinute(60);
        sendAndListAnEncodedReport();

        // A CDMA phone's report is no GSM PDU.
        assertEquals("OK\r\n", client.command("AT+CMGD=1"));
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        client.statusReportPdu = new byte[] {0x00, 0x00, 0x02, 0x10, 0x02, 0x02, 0x07, 0x02};
        sendAndListAnEncodedReport();
    }

    private void sendAndListAnEncodedReport() throws Exception {
        String reference = send(HELLO).replaceAll("(?s)\\+CMGS: (\\d+).*", "$1");
        String listed = client.command("AT+CMGL=4");
        String encoded = String.format("0002%02X", Integer.parseInt(reference)) + "0B911316325476F8" + "[0-9A-F]{28}" + "00" + "00000000";
        assertTrue(listed, listed.matches("\\+CMGL: 1,0,,60\r\n" + encoded + "\r\nOK\r\n"));
    }

    @Test
    public void senderPackagesTakeMessagesInTurnSkippingPendingParts() throws Exception {
        PackageInfo sender = new PackageInfo();
        sender.packageName = "com.daldetia.smssender1";
        shadowOf(phone.app.getPackageManager()).installPackage(sender);
        perMinute(60);

        // A message of two parts goes to the app's own sender, which then sits out one turn.
        send(part(1, 2, "a"));
        send(part(2, 2, "b"));
        assertEquals(Arrays.asList(TO + "ab"), phone.sentMessages);
        assertTrue(send(HELLO).startsWith("+CMGS: "));
        assertTrue(send(HELLO).startsWith("+CMGS: "));
        assertEquals(1, phone.sentMessages.size());
        assertEquals(2, phone.otherServices.size());
        assertEquals("com.daldetia.smssender1.SmsSendService", phone.otherServices.get(0).getAction());
        assertEquals("com.daldetia.smssender1", phone.otherServices.get(0).getPackage());
        assertEquals("+31612345678", phone.otherServices.get(0).getStringExtra("DestinationAddress"));
        assertEquals("hello", phone.otherServices.get(0).getStringExtra("ShortMessage"));
        send(HELLO);
        assertEquals(2, phone.sentMessages.size());
    }
}
