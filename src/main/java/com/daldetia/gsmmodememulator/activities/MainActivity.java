/*
 * Main screen that starts and stops IPServerService and shows its address, port, client connection
 * and message counts. onCreate loads preferences, replaces the default emulator name with the
 * device name, requests runtime permissions once and may auto-start the service. While the
 * activity is resumed, a Handler repeatedly runs setActivityStatus, which reads the static state
 * of IPServerService and the counters in GlobalParameters and writes them into the text views. The
 * toggle button and the options menu act on the same service and counters, and a preference
 * listener keeps the shown emulator name current.
 */
package com.daldetia.gsmmodememulator.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.daldetia.gsmmodememulator.GlobalParameters;
import com.daldetia.gsmmodememulator.ModemEmulator;
import com.daldetia.gsmmodememulator.R;
import com.daldetia.gsmmodememulator.services.IPServerService;
import com.daldetia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences preferences;
    /**
     * Created at the end of onCreate. If onCreate throws before that, it stays null, and onResume,
     * onPause and onDestroy only log the resulting exception.
     */
    private Handler handler = null;
    private boolean enabledOnStart = true;
    /**
     * Polling loop that refreshes the status and then reschedules itself 500 ms later, so the
     * screen updates about twice a second until onPause or onDestroy removes it. The reschedule
     * sits outside the try, so one failed refresh does not end the loop.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                MainActivity.this.setActivityStatus();
            } catch (Exception e) {
                Logger.e("MainActivity.runnable", e.getMessage());
            }
            MainActivity.this.handler.postDelayed(this, 500L);
        }
    };
    /**
     * Last client address shown. "-" is a marker that makes the next comparison in
     * setActivityStatus see a change (unless GlobalParameters itself returns "-"), so the
     * connected label gets rewritten.
     */
    private String clientIpAddress = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Passes true only when the FLAG_DEBUGGABLE bit is set in the application flags.
            Logger.setDebuggable((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            setContentView(R.layout.activity_main);
            // Runs only on a fresh create, because on recreation the fragment manager restores the
            // fragment and adding it again would duplicate it.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.layout_bottom, new PlaceholderFragment()).commit();
            }
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
            this.preferences.registerOnSharedPreferenceChangeListener(this);
            String modemEmulatorName = this.preferences.getString("pref_key_modem_emulator", getString(R.string.pref_default_emulator_name));
            // A stored name equal to the default string, or no stored name (which yields the
            // default), is replaced with ModemEmulator.getDeviceName(). The listener is already
            // registered, so this write also reaches onSharedPreferenceChanged.
            if (modemEmulatorName.equals(getString(R.string.pref_default_emulator_name))) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString("pref_key_modem_emulator", ModemEmulator.getDeviceName());
                editor.apply();
            }
            // The flag is written right after the request, whatever the user answers, so the
            // request is made only while this preference has not yet been set.
            if (!this.preferences.getBoolean("pref_key_permissions-requested", false)) {
                List<String> permissions = new ArrayList<>();
                permissions.add("android.permission.SEND_SMS");
                permissions.add("android.permission.READ_SMS");
                permissions.add("android.permission.RECEIVE_BOOT_COMPLETED");
                permissions.add("android.permission.INTERNET");
                permissions.add("android.permission.WAKE_LOCK");
                permissions.add("android.permission.ACCESS_NETWORK_STATE");
                permissions.add("android.permission.ACCESS_WIFI_STATE");
                permissions.add("android.permission.READ_PHONE_STATE");
                permissions.add("android.permission.SEND_SMS");
                permissions.add("android.permission.RECEIVE_SMS");
                // Permissions that exist only from a given API level are added only on devices at
                // that level or above: READ_PHONE_NUMBERS from O, FOREGROUND_SERVICE from P and
                // POST_NOTIFICATIONS from Tiramisu.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    permissions.add("android.permission.READ_PHONE_NUMBERS");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    permissions.add("android.permission.FOREGROUND_SERVICE");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putBoolean("pref_key_permissions-requested", true);
                editor.apply();
            }
            this.enabledOnStart = this.preferences.getBoolean("pref_key_enabled_on_start", true);
            // Auto-start needs all three conditions: GlobalParameters reports a first startup, the
            // service's static flag says it is not running, and the enabled-on-start preference
            // (default true) is on.
            if (GlobalParameters.isFirstStartup() && !IPServerService.isRunning && this.enabledOnStart) {
                Intent serviceIntent = new Intent(getApplicationContext(), IPServerService.class);
                getApplicationContext().startService(serviceIntent);
            }
            // This must exist before onResume posts the runnable.
            this.handler = new Handler();
        } catch (Exception e) {
            Logger.e("MainActivity.onCreate", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the polling loop and the preference listener, so neither touches this activity
            // after it is destroyed.
            this.handler.removeCallbacks(this.runnable);
            this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Logger.e("MainActivity.onDestroy", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Shows the stored name and blanks the status fields. The first poll, posted 100 ms
            // after onResume, fills them again.
            String modemEmulatorName = this.preferences.getString("pref_key_modem_emulator", getString(R.string.pref_default_emulator_name));
            final TextView textViewEmulatorName = findViewById(R.id.main_emulator_name_textview);
            textViewEmulatorName.setText(modemEmulatorName);
            clearActivityStatus();
        } catch (Exception e) {
            Logger.e("MainActivity.onStart", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Polling runs only while the activity is in the foreground, and onResume restarts it.
            this.handler.removeCallbacks(this.runnable);
        } catch (Exception e) {
            Logger.e("MainActivity.onPause", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The first refresh comes after 100 ms, and the runnable then repeats every 500 ms.
            this.handler.postDelayed(this.runnable, 100L);
        } catch (Exception e) {
            Logger.e("MainActivity.onResume", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.main, menu);
        } catch (Exception e) {
            Logger.e("MainActivity.onCreateOptionsMenu", e.getMessage());
        }
        // Returns true so the menu is shown even if inflating it failed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_settings) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            // Resets the sent and received counters but leaves the stored count as it is. Any
            // other item falls through to the superclass.
            if (itemId == R.id.menu_clear_statistics) {
                GlobalParameters.clearSentMessageParts(getApplicationContext());
                GlobalParameters.clearReceivedMessageParts(getApplicationContext());
                return true;
            }
        } catch (Exception e) {
            Logger.e("MainActivity.onOptionsItemSelected", e.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the emulator name is updated live. It is read from this.preferences, the same
            // default preference file the listener was registered on.
            if (key.equals("pref_key_modem_emulator")) {
                String modemEmulatorName = this.preferences.getString("pref_key_modem_emulator", getString(R.string.pref_default_emulator_name));
                final TextView textViewEmulatorName = findViewById(R.id.main_emulator_name_textview);
                textViewEmulatorName.setText(modemEmulatorName);
            }
        } catch (Exception e) {
            Logger.e("MainActivity.onSharedPreferenceChanged", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onToggleClicked(View view) {
        try {
            // The button's new checked state chooses between start and stop. The status is then
            // refreshed at once instead of waiting for the next poll.
            boolean on = ((ToggleButton) view).isChecked();
            if (on) {
                Context context = getApplicationContext();
                Intent serviceIntent = new Intent(context, IPServerService.class);
                context.startService(serviceIntent);
            } else {
                Context context = getApplicationContext();
                Intent serviceIntent = new Intent(context, IPServerService.class);
                context.stopService(serviceIntent);
            }
            setActivityStatus();
        } catch (Exception e) {
            Logger.e("MainActivity.onToggleClicked", e.getMessage());
        }
    }

    /**
     * Blanks the server and statistics fields and resets clientIpAddress to "-". The
     * client-connected label is not cleared here, but the next poll rewrites it whether or not the
     * service runs.
     */
    private void clearActivityStatus() {
        try {
            this.clientIpAddress = "-";
            TextView textViewServerIp = findViewById(R.id.main_status_server_ip_textview);
            textViewServerIp.setText("");
            TextView textViewServerPort = findViewById(R.id.main_status_server_port_textview);
            textViewServerPort.setText("");
            TextView textViewSent = findViewById(R.id.main_statistics_sent_textview);
            textViewSent.setText("");
            TextView textViewReceived = findViewById(R.id.main_statistics_received_textview);
            textViewReceived.setText("");
            TextView textViewStored = findViewById(R.id.main_statistics_stored_textview);
            textViewStored.setText("");
        } catch (Exception e) {
            Logger.e("MainActivity.clearActivityStatus", e.getMessage());
        }
    }

    private void setActivityStatus() {
        try {
            // Keeps the toggle in line with IPServerService.isRunning, so a service started or
            // stopped elsewhere shows the right state.
            ToggleButton togglebutton = findViewById(R.id.togglebutton1);
            boolean on = togglebutton.isChecked();
            if (on != IPServerService.isRunning) {
                togglebutton.setChecked(IPServerService.isRunning);
            }
            if (IPServerService.isRunning) {
                // A null Wi-Fi address still shows the port, with the no-Wi-Fi text in place of
                // the IP.
                String wifiIpAddress = IPServerService.wifiIpAddress(getApplicationContext());
                if (wifiIpAddress != null) {
                    TextView textViewServerIp = findViewById(R.id.main_status_server_ip_textview);
                    textViewServerIp.setText(wifiIpAddress);
                    TextView textViewServerPort = findViewById(R.id.main_status_server_port_textview);
                    textViewServerPort.setText(Integer.toString(IPServerService.ipServerPort));
                } else {
                    TextView textViewServerIp = findViewById(R.id.main_status_server_ip_textview);
                    textViewServerIp.setText(getString(R.string.main_status_no_wifi));
                    TextView textViewServerPort = findViewById(R.id.main_status_server_port_textview);
                    textViewServerPort.setText(Integer.toString(IPServerService.ipServerPort));
                }
                // The connected label is rewritten only when the client address changes, and an
                // empty address means no client. Example: after clearActivityStatus the field
                // holds "-" and a server with no client returns "". The two differ, so the label
                // becomes the "no" string.
                if (!this.clientIpAddress.equals(GlobalParameters.getClientIpAddress())) {
                    this.clientIpAddress = GlobalParameters.getClientIpAddress();
                    if (this.clientIpAddress.equals("")) {
                        TextView textViewClientConnected = findViewById(R.id.main_status_client_connected_textview);
                        textViewClientConnected.setText(getString(R.string.no));
                    } else {
                        TextView textViewClientConnected = findViewById(R.id.main_status_client_connected_textview);
                        textViewClientConnected.setText(getString(R.string.yes));
                    }
                }
            } else {
                // When the service is stopped, the address and port are blanked, the client is
                // shown as not connected, and the marker is reset so a restart refreshes the
                // label.
                TextView textViewServerIp = findViewById(R.id.main_status_server_ip_textview);
                textViewServerIp.setText("");
                TextView textViewServerPort = findViewById(R.id.main_status_server_port_textview);
                textViewServerPort.setText("");
                TextView textViewClientConnected = findViewById(R.id.main_status_client_connected_textview);
                textViewClientConnected.setText(getString(R.string.no));
                this.clientIpAddress = "-";
            }
            // Counters are read on every poll whether or not the service runs, so changes such as
            // the clear-statistics menu show within one cycle.
            TextView textViewSent = findViewById(R.id.main_statistics_sent_textview);
            textViewSent.setText(Integer.toString(GlobalParameters.getSentMessageParts(getApplicationContext())));
            TextView textViewReceived = findViewById(R.id.main_statistics_received_textview);
            textViewReceived.setText(Integer.toString(GlobalParameters.getReceivedMessageParts(getApplicationContext())));
            TextView textViewStored = findViewById(R.id.main_statistics_stored_textview);
            textViewStored.setText(Integer.toString(GlobalParameters.getStoredMessageParts(getApplicationContext())));
        } catch (Exception e) {
            Logger.e("MainActivity.setActivityStatus", e.getMessage());
        }
    }

    /**
     * Inflates fragment_main into the layout_bottom container it was added to in onCreate.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }
}
