package com.daldetia.gsmmodememulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.daldetia.gsmmodememulator.activities.MainActivity;
import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.gsmmodememulator.services.SmsSendResultService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the phone under Robolectric, shared by the launcher and the tests: it runs
 * the services that the app starts and stops (Robolectric only records them), plays the radio for
 * the SMS that SmsManager records, and sets the phone's state.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Each SMS that the radio sent, as "destination:text". */
    public final List<String> sentMessages = new ArrayList<>();
    /** The intents that started another package's service. */
    public final List<Intent> otherServices = new ArrayList<>();
    private int startId = 0;

    public Phone() {
        // SmsManager.divideMessage needs an "isms" service; the radio's work is done below.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? ServiceManager.getService("isms")
                        : method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** The phone's state: another default SMS app, Wi-Fi on 127.0.0.1, a battery and the network. */
    public Phone setState() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setNetworkOperator("20408");
        shadowOf(telephonyManager).setNetworkOperatorName("Operator");
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephonyManager).setServiceState(serviceState);
        return this;
    }

    /**
     * Opens the main screen as the launcher does, which starts the server on the first start of
     * the process; on later ones its button does. The button then follows the server.
     */
    public ActivityController<MainActivity> openMainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        if (!IPServerService.isRunning) {
            toggle(main.get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main;
    }

    /** Taps the server button once the screen has refreshed, as a person would. */
    public void toggle(MainActivity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        main.findViewById(R.id.togglebutton1).performClick();
        runServices();
    }

    /** A field of the main screen after its next refresh. */
    public static String shown(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Runs each service stop and start that the app asked for, one instance a service, and ends
     * each service that stopped itself, as Android does.
     */
    public void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // An SMS sender package's service: it sends and hands its result back.
                otherServices.add(intent);
                String[] references = intent.getStringExtra("MessageReferenceList").split(",");
                app.startService(new Intent(app, SmsSendResultService.class)
                        .putExtra("messageReference", references[references.length - 1])
                        .putExtra("resultCode", Activity.RESULT_OK));
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        running.values().removeIf(controller -> {
            boolean selfStopped = shadowOf(controller.get()).isStoppedBySelf();
            if (selfStopped) {
                controller.destroy();
            }
            return selfStopped;
        });
    }

    /** Stops every running service, as when the process ends. */
    public void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /**
     * The radio: for each SMS that SmsManager recorded, fires its sent PendingIntents with
     * sentResult and its delivery ones with the status report PDU, when one is given. Returns the
     * number of messages handled.
     */
    public int radio(int sentResult, byte[] statusReportPdu) throws Exception {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        List<PendingIntent> sent = new ArrayList<>();
        List<PendingIntent> delivered = new ArrayList<>();
        int messages = 0;
        ShadowSmsManager.TextSmsParams text = smsManager.getLastSentTextMessageParams();
        if (text != null) {
            smsManager.clearLastSentTextMessageParams();
            sentMessages.add(text.getDestinationAddress() + ":" + text.getText());
            sent.add(text.getSentIntent());
            delivered.add(text.getDeliveryIntent());
            messages++;
        }
        ShadowSmsManager.TextMultipartParams multipart = smsManager.getLastSentMultipartTextMessageParams();
        if (multipart != null) {
            smsManager.clearLastSentMultipartTextMessageParams();
            sentMessages.add(multipart.getDestinationAddress() + ":" + String.join("", multipart.getParts()));
            sent.addAll(multipart.getSentIntents());
            if (multipart.getDeliveryIntents() != null) {
                delivered.addAll(multipart.getDeliveryIntents());
            }
            messages++;
        }
        for (PendingIntent intent : sent) {
            intent.send(app, sentResult, null);
        }
        for (PendingIntent intent : delivered) {
            if (intent != null) {
                Intent report = new Intent();
                if (statusReportPdu != null) {
                    report.putExtra("pdu", statusReportPdu).putExtra("format", "3gpp");
                }
                intent.send(app, Activity.RESULT_OK, report);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    /** A received SMS, as the radio broadcasts it. */
    public void receive(byte[] pdu) {
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
