/*
 * Builds the settings screen from several preference XML resources, keeps edit-text summaries
 * equal to their stored values, and guards two risky settings with confirmation dialogs. onCreate
 * assembles the screen and saves the SMS category group. onResume registers this activity as the
 * shared-preference listener and, on KitKat and later, shows or removes that SMS category
 * depending on whether this package is the default SMS app. onPause unregisters the listener.
 * onSharedPreferenceChanged reacts to each stored change, and its dialogs write back to the
 * default shared preferences, which can fire it again.
 */
package com.daldetia.gsmmodememulator.activities;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Telephony;

import com.daldetia.gsmmodememulator.R;
import com.daldetia.logger.Logger;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the SMS category group found in onCreate on KitKat and later, so onResume can add the
     * same instance back after it was removed from the screen; it stays null on older versions,
     * where onResume never reads it.
     */
    private PreferenceGroup defaultSmsAppPreferenceGroup = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Add the preferences defined in the XML files.
            addPreferencesFromResource(R.xml.preferences_server);
            // Sections are added in this order, so it is also the order in which they appear on
            // the screen.
            addPreferencesFromResource(R.xml.preferences_emulator);
            // Before KitKat there is no default SMS app to manage, so a different SMS section is
            // loaded and no group reference is kept.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                addPreferencesFromResource(R.xml.preferences_sms);
            } else {
                addPreferencesFromResource(R.xml.preferences_sms_default);
                defaultSmsAppPreferenceGroup = (PreferenceGroup) this
                        .findPreference("pref_key_category_title_sms");
            }
            addPreferencesFromResource(R.xml.preferences_about);

            // Set the application version
            try {
                // The version lookup has its own catch, so a failure here leaves the XML summary
                // in place and setup still goes on.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                // Set the version summary
                Preference preference = findPreference("pref_key_about_version");
                preference.setSummary(packageInfo.versionName);
            } catch (Exception e) {
            }

            // Set the summary of edit text fields
            Map<String, ?> prefs = getPreferenceScreen()
                    .getSharedPreferences().getAll();
            // getAll returns only values that have been stored, so a field with no saved value
            // keeps the summary from its XML until it is edited.
            if (prefs != null) {
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    // A stored key with no matching widget gives null, which fails the instanceof
                    // test below and is skipped.
                    Preference pref = findPreference(entry.getKey());
                    if (pref instanceof EditTextPreference) {
                        EditTextPreference editTextPref = (EditTextPreference) pref;
                        pref.setSummary(editTextPref.getText());
                    }
                }
            }

            // Open the website of the application
            findPreference("pref_key_about_website")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    try {
                                        // The address comes from a string resource; if no activity
                                        // can handle it, the exception is logged and the click
                                        // still counts as handled.
                                        Intent i = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(getResources()
                                                        .getString(
                                                                R.string.pref_summary_about_website_uri)));
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Logger.e(
                                                "SettingsActivity.onPreferenceClick",
                                                e.getMessage());
                                    }
                                    return true;
                                }
                            });
        } catch (Exception e) {
            // Any failure during setup is logged and leaves the screen with whatever was built
            // before it.
            Logger.e("SettingsActivity.onCreate", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here is paired with the unregistration in onPause, so changes are only
        // handled while the screen is in the foreground.
        try {
            // Register the listener.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);

            // Handle the default SMS app on KitKat and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                final String myPackageName = getPackageName();
                // If no default SMS package is set, getDefaultSmsPackage gives null, equals is
                // false, and this app is treated as not being the default.
                if (!myPackageName.equals(
                        Telephony.Sms.getDefaultSmsPackage(this))) {
                  // First check if the entire preferences area has been removed,
                  // reinstate it if it has been removed.
                  PreferenceGroup preferences = (PreferenceGroup) findPreference("pref_key_category_title_sms");
                  // The category is null here when an earlier onResume removed it because this app
                  // was then the default; the group saved in onCreate is put back.
                  if (preferences == null) {
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if (prefScreen != null) {
                        prefScreen.addPreference(defaultSmsAppPreferenceGroup);
                    }
                  }

                    // We aren't the default SMS app, reflect it based on preferences.
                    Preference defaultSmsAppPreferences = findPreference("pref_default_sms_app");
                    // The title and summary are set on each resume, so they always show the
                    // not-default wording while this branch applies.
                    defaultSmsAppPreferences.setTitle(getString(R.string.pref_title_default_sms_app_false));
                    defaultSmsAppPreferences.setSummary(getString(R.string.pref_summ_default_sms_app_false));
                    // The click listener is set again on each resume and captures this resume's
                    // package name.
                    defaultSmsAppPreferences
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                try {
                                    // Above Android P the SMS role is requested through
                                    // RoleManager; on older versions the system change-default
                                    // dialog is opened with this package name as the extra.
                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                                        // Get the role manager to request the SMS role
                                        RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                                        Intent roleManagerIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                                        startActivityForResult(roleManagerIntent, 12);
                                    }
                                    else {
                                        // Change the default SMS app.
                                        Intent defaultSMSIntent = new Intent(
                                            Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        defaultSMSIntent
                                            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                        startActivity(defaultSMSIntent);
                                    }
                                } catch (Exception e) {
                                    Logger.e("SettingsActivity.onPreferenceClick", e.getMessage());
                                }
                                return true;
                            }
                        });
                } else {
                    // We are the default SMS app, remove the preferences
                    // related to this functionality.
                    PreferenceGroup preferences = (PreferenceGroup) findPreference("pref_key_category_title_sms");
                    // Removing the whole category hides the default-app prompt once this app holds
                    // the role; the next resume restores it if the role is lost.
                    if (preferences != null) {
                        PreferenceScreen prefScreen = getPreferenceScreen();
                        if (prefScreen != null) {
                            prefScreen.removePreference(preferences);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("SettingsActivity.onResume", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Without this, the listener would keep receiving changes while the activity is paused.
        try {
            // Unregister the listener, it is registered again in onResume.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Logger.e("SettingsActivity.onPause", e.getMessage());
        }
    }

    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        try {
            // Keys written only in code, such as the removal confirmation, have no widget, so pref
            // is null and only the key checks below apply.
            Preference pref = findPreference(key);
            // If the preference is a EditTextPreference, set the summary
            // to be the current value.
            if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) pref;
                pref.setSummary(editTextPref.getText());
            }

            // Removing SMS messages needs confirmation from the user.
            if (key.equals("pref_key_remove_sms")) {
                // Example: ticking the box stores true and opens the dialog; choosing yes stores
                // the confirmation, choosing no writes false to both keys.
                if (sharedPreferences.getBoolean("pref_key_remove_sms", false)) {
                    // Ask the user to confirm they want to remove the SMS messages.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.pref_dialog_remove_sms_label));
                    builder.setMessage(getString(R.string.pref_dialog_remove_sms_text));
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        SharedPreferences.Editor editor = PreferenceManager
                                                .getDefaultSharedPreferences(getApplicationContext())
                                                .edit();
                                        // SmsReceivedReceiver reads this confirmation flag to
                                        // decide whether to abort incoming SMS broadcasts.
                                        editor.putBoolean("pref_key_remove_sms_confirmed", true);
                                        editor.commit();
                                    } catch (Exception e) {
                                        Logger.e("SettingsActivity.onClick.yes", e.getMessage());
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        SharedPreferences.Editor editor = PreferenceManager
                                                .getDefaultSharedPreferences(getApplicationContext())
                                                .edit();
                                        // Writing false fires this listener again, which takes the
                                        // else branch, unticks the checkbox and clears the
                                        // confirmation a second time.
                                        editor.putBoolean("pref_key_remove_sms", false);
                                        editor.putBoolean("pref_key_remove_sms_confirmed", false);
                                        editor.commit();
                                    } catch (Exception e) {
                                        Logger.e("SettingsActivity.onClick.no", e.getMessage());
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // Removal is switched off, clear the confirmation as well.
                    CheckBoxPreference checkBoxPref = (CheckBoxPreference) this
                            .findPreference("pref_key_remove_sms");
                    checkBoxPref.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("pref_key_remove_sms_confirmed", false);
                    editor.commit();
                }
            }

            // Warn the user when more than 4 SMS messages per minute are configured.
            if (key.equals("pref_key_sms_per_minute_limit")) {
                // Example: a stored limit of 6 is above 4 and opens the warning; 4 or less, or no
                // stored value, opens nothing.
                if (sharedPreferences.getInt("pref_key_sms_per_minute_limit", 4) > 4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.pref_dialog_sms_per_minute_limit_label));
                    builder.setMessage(getString(R.string.pref_dialog_sms_per_minute_limit_text));
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Reset the preference to 4.
                                        EditTextPreference pref = (EditTextPreference)findPreference("pref_key_sms_per_minute_limit");
                                        // The widget text and the stored value are both set to 4;
                                        // if this fires the listener again, 4 fails the
                                        // greater-than-4 test, so no second dialog opens.
                                        pref.setText("4");
                                        // Update the saved preferences as well.
                                        SharedPreferences.Editor editor = PreferenceManager
                                                .getDefaultSharedPreferences(getApplicationContext())
                                                .edit();
                                        editor.putInt("pref_key_sms_per_minute_limit", 4);
                                        editor.commit();
                                    } catch (Exception e) {
                                        Logger.e("SettingsActivity.onClick.yes", e.getMessage());
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                              new DialogInterface.OnClickListener() {
                                  // Choosing no keeps the value above 4 as it was stored.
                                  public void onClick(DialogInterface dialog, int id) {
                                      // Don't do anything, the user wanted to keep as it was.
                                  }
                              });
                    builder.show();
                }
            }

        } catch (Exception e) {
            // One catch covers all branches, so a failure in the summary update also skips the
            // dialog checks.
            Logger.e("SettingsActivity.onSharedPreferenceChanged", e.getMessage());
        }
    }
}
