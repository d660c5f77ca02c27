package com.daldetia.gsmmodememulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.daldetia.gsmmodememulator.activities.SettingsActivity;
import com.daldetia.gsmmodememulator.services.IPServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SettingsActivity and what each preference does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Phone phone;
    private SharedPreferences preferences;

    /** The phone's SMS provider: two conversations, and the deletions asked of it. */
    public static class SmsProvider extends ContentProvider {
        static final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "thread_id", "address"});
            cursor.addRow(new Object[] {1, 7, "+31612345678"});
            cursor.addRow(new Object[] {2, 7, "+31612345678"});
            cursor.addRow(new Object[] {3, 9, "+31687654321"});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri.toString());
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void startApp() throws Exception {
        phone = new Phone().setState();
        preferences = PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    @After
    public void stopApp() {
        phone.stopAll();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void showsStoredValuesAsSummariesKeptOverEmptyTextAndTheVersion() {
        preferences.edit().putInt("pref_key_server_port", 10005).putString("pref_key_modem_emulator", "Bench modem").commit();
        SettingsActivity settings = settings();
        assertEquals("10005", settings.findPreference("pref_key_server_port").getSummary());
        assertEquals("Bench modem", settings.findPreference("pref_key_modem_emulator").getSummary());
        ((EditTextPreference) settings.findPreference("pref_key_server_port")).setText("");
        assertEquals(10005, preferences.getInt("pref_key_server_port", 0));
        assertEquals("10005", settings.findPreference("pref_key_server_port").getSummary());
        assertEquals("1.0", settings.findPreference("pref_key_about_version").getSummary());
        for (String key : Arrays.asList("pref_key_sms_per_minute_limit", "pref_key_enabled_on_start", "pref_key_start_after_boot",
                "pref_key_store_received_sms", "pref_key_hide_received_sms", "pref_key_remove_sms", "pref_default_sms_app")) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void aLimitAboveFourAsksAndYesSetsFour() {
        SettingsActivity settings = settings();
        EditTextPreference limit = (EditTextPreference) settings.findPreference("pref_key_sms_per_minute_limit");
        limit.setText("6");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, preferences.getInt("pref_key_sms_per_minute_limit", 0));
        assertEquals("4", limit.getSummary());

        limit.setText("7");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(7, preferences.getInt("pref_key_sms_per_minute_limit", 0));

        limit.setText("3");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void confirmedRemovalDeletesTheConversationsEveryMinuteUntilTurnedOffOrTheServerStops() throws Exception {
        Robolectric.buildContentProvider(SmsProvider.class).create("sms");
        phone.openMainScreen();
        SettingsActivity settings = settings();
        CheckBoxPreference remove = (CheckBoxPreference) settings.findPreference("pref_key_remove_sms");

        remove.setChecked(true);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(remove.isChecked());
        assertFalse(preferences.getBoolean("pref_key_remove_sms_confirmed", true));

        remove.setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean("pref_key_remove_sms_confirmed", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, SmsProvider.deleted.size());
        assertTrue(SmsProvider.deleted.containsAll(Arrays.asList("content://sms/conversations/7", "content://sms/conversations/9")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(4, SmsProvider.deleted.size());

        remove.setChecked(false);
        assertFalse(preferences.getBoolean("pref_key_remove_sms_confirmed", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(4, SmsProvider.deleted.size());

        remove.setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        phone.app.stopService(new Intent(phone.app, IPServerService.class));
        phone.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(4, SmsProvider.deleted.size());
    }

    @Test
    public void aNewEmulatorNameReachesTheModem() throws Exception {
        phone.openMainScreen();
        ((EditTextPreference) settings().findPreference("pref_key_modem_emulator")).setText("Bench modem");
        try (Client client = new Client(phone, 10001)) {
            assertEquals("Bench modem\r\nOK\r\n", client.command("AT+CGMM"));
        }
        assertEquals("Bench modem", IPServerService.emulatorName);
    }

    @Test
    public void theDefaultSmsAppEntryAsksForTheRoleOrIsGone() {
        SettingsActivity settings = settings();
        Preference entry = settings.findPreference("pref_default_sms_app");
        assertEquals(settings.getString(R.string.pref_title_default_sms_app_false), entry.getTitle());
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.app.getPackageName());
        assertNull(settings().findPreference("pref_key_category_title_sms"));
    }

    @Test
    public void theWebsiteEntryOpensTheWebsite() {
        SettingsActivity settings = settings();
        Preference website = settings.findPreference("pref_key_about_website");
        website.getOnPreferenceClickListener().onPreferenceClick(website);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(settings.getString(R.string.pref_summary_about_website_uri), opened.getDataString());
    }
}
