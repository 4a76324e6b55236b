/*
 * Hosts the preference screen and picks one of two preference layouts from the startPosition
 * extra. onCreate calls swapPreferencesForSettingsPage before reading any preference, and a
 * "settingVoicemailTimer2" value that cannot be read as a string is replaced with "40". When the
 * activity is finishing, onPause saves the preferences, reloads them into the current user and, if
 * ttid is 0, opens account selection or first-identity setup. onResume finishes the screen unless
 * authorizedResume is set.
 */
package net.obletra.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {


    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SIMPBackgroundService.swapPreferencesForSettingsPage(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getString throws ClassCastException when the key holds another type; commit writes
            // the replacement synchronously, before the layout that shows it is loaded.
            prefs.getString("settingVoicemailTimer2", "40");
        } catch (Exception ignored) {
            // stored value has the wrong type; reset it to the default
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("settingVoicemailTimer2", "40");
            editor.commit();
        }


        int startPos = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            startPos = getIntent().getExtras().getInt("startPosition", 0);
        }

        // startPosition 1 loads phone_settings; a missing extra, 0 or any other value loads the
        // general settings layout.
        if (startPos == 1) {
            addPreferencesFromResource(R.layout.phone_settings);
        } else {
            addPreferencesFromResource(R.layout.settings);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a real finish saves and reloads; a pause caused by another screen opening on top
        // does not.
        if (isFinishing()) {
            SIMPBackgroundService.savePreferences(this);
            if (SIMPBackgroundService.currentSIMPUser != null) {
                SIMPBackgroundService.loadPreferences(this, SIMPBackgroundService.currentSIMPUser);
            }


            // With ttid 0, at least one stored user leads to account selection and none leads to
            // first-identity setup; both paths set the active session to "0" first.
            if (SIMPBackgroundService.ttid == 0 && SIMPBackgroundService.simpUsers.size() >= 1)
            {
                SIMPBackgroundService.setActiveSession("0");
                startActivity(new Intent(this, ActivitySelectAccount.class));
            } else if (SIMPBackgroundService.ttid == 0) {
                SIMPBackgroundService.setActiveSession("0");
                startActivity(new Intent(this, ActivityFirstIdentity.class));
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!SIMPBackgroundService.authorizedResume) {
            finish();
        }
    }

    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

}
