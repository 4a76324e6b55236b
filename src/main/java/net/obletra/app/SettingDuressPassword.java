/*
 * Shows a centred popup where the user changes the duress password and picks a duress response. ok
 * checks the entered current duress password, requires the two new entries to match and to differ
 * from the login password and the three lock passwords, then writes both values to the shared
 * current user, syncs them and saves the users. Both ok and cancel set authorizedResume to true
 * before finishing, while a "SIMPScreenOff" broadcast closes the popup without touching that flag.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

public class SettingDuressPassword extends Activity {

    Context ct;

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; finishing on the screen-off broadcast
     * means the form is not left open after the screen turns off.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SettingDuressPassword.this.finish();
            } catch (Exception e3) {
                SIMPBackgroundService.sendBugReport(ct, e3);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The popup is the display width less 40 pixels and centred, so a 1080-pixel-wide
            // display gives a 1040-pixel popup with 20 pixels each side.
            params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            setContentView(R.layout.setting_popup_duress_password);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }


    public void ok(View view) {
        try {
            RadioButton popup_duress_1 = (RadioButton) findViewById(R.id.duress_opt_1);
            RadioButton popup_duress_2 = (RadioButton) findViewById(R.id.duress_opt_2);
            RadioButton popup_duress_3 = (RadioButton) findViewById(R.id.duress_opt_3);
            RadioButton popup_duress_4 = (RadioButton) findViewById(R.id.duress_opt_4);
            EditText edit_password_cur = (EditText) findViewById(R.id.duress_pw_cur);
            EditText edit_password_1 = (EditText) findViewById(R.id.duress_pw_1);
            EditText edit_password_2 = (EditText) findViewById(R.id.duress_pw_2);
            String xp1 = edit_password_cur.getText().toString();
            String xp2 = edit_password_1.getText().toString();
            String xp3 = edit_password_2.getText().toString();

            // Each validation step shows a message box and returns early, leaving the stored user
            // unchanged; the comparison with equals is exact and case-sensitive.
            if (!xp1.equals(SIMPBackgroundService.currentSIMPUser.pw_duress)) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.duressenterpassword), ct);
                return;
            }
            if (!xp2.equals(xp3)) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.duresspasswordsneedtomatch), ct);
                return;
            }

            // A duress password equal to any of these four passwords is refused, so one entry
            // cannot match both the duress password and a normal password.
            if (xp2.equals(SIMPBackgroundService.currentSIMPUser.password) || xp2.equals(SIMPBackgroundService.currentSIMPUser.lock_password1) || xp2.equals(SIMPBackgroundService.currentSIMPUser.lock_password2) || xp2.equals(SIMPBackgroundService.currentSIMPUser.lock_password3)) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.duresspasswordmustbedifferent), ct);
                return;
            }
            SIMPBackgroundService.currentSIMPUser.pw_duress = xp2;

            // The code stays 0 when no option is checked; otherwise the first checked button in
            // order 1 to 4 decides it.
            int selectedDuressResp = 0;
            if (popup_duress_1.isChecked()) {
                selectedDuressResp = 1;
            } else if (popup_duress_2.isChecked()) {
                selectedDuressResp = 2;
            } else if (popup_duress_3.isChecked()) {
                selectedDuressResp = 3;
            } else if (popup_duress_4.isChecked()) {
                selectedDuressResp = 4;
            }
            SIMPBackgroundService.currentSIMPUser.pw_duress_action = selectedDuressResp;

            // Each changed value is pushed under its own key, then the "saveuser" marker and
            // saveUsers persist the user before cancel closes the popup.
            SIMPBackgroundService.allSyncSetting("pw_duress", xp2);
            SIMPBackgroundService.allSyncSetting("pw_duress_action", Integer.toString(selectedDuressResp));
            SIMPBackgroundService.allSyncSetting("saveuser", "-");
            SIMPBackgroundService.saveUsers();

            cancel(view);

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Setting authorizedResume first matters because Settings and StatusDialog finish themselves
     * in onResume when it is false.
     */
    public void cancel(View view) {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


}
