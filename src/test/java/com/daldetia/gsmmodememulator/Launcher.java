package com.daldetia.gsmmodememulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.daldetia.gsm.SmsPdu;
import com.daldetia.gsmmodememulator.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here, and does the phone's part until standard input
 * closes: it opens MainActivity as the launcher would, runs the services that the app starts, runs
 * the main looper in step with real time, sends each recorded SMS as the radio would (sent and
 * delivered), broadcasts each hex PDU line typed on standard input as a received SMS, and prints
 * the main screen's fields when they change. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String END = "";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().setState();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line.trim() + " ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        int[] fields = {R.id.main_emulator_name_textview, R.id.main_status_server_ip_textview,
                R.id.main_status_server_port_textview, R.id.main_status_client_connected_textview,
                R.id.main_statistics_sent_textview, R.id.main_statistics_received_textview,
                R.id.main_statistics_stored_textview};
        String screen = "";
        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                break;
            }
            if (line != null && !line.isBlank()) {
                phone.receive(SmsPdu.convertHexStringToByteArray(line.trim()));
            }
            phone.runServices();
            phone.radio(Activity.RESULT_OK, null);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;

            StringBuilder shown = new StringBuilder();
            for (int id : fields) {
                TextView view = main.get().findViewById(id);
                shown.append(main.get().getResources().getResourceEntryName(id)).append('=')
                        .append(view.getText()).append("  ");
            }
            if (!shown.toString().equals(screen)) {
                screen = shown.toString();
                System.out.println(screen);
            }
        }
        main.pause().stop().destroy();
        phone.stopAll();
    }
}
