/*
 * Lets the user choose a presence status and a text tag, stored together as one "<code>|<text>"
 * string on the current profile. onCreate splits the stored string and checks the matching radio
 * button; setStatus rebuilds the string, saves the profile and sends it through sendNewStatus. The
 * skipHint and authorizedResume flags decide whether the dialog survives the user leaving: leaving
 * by Home clears authorization, and onResume then finishes the dialog.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

public class StatusDialog extends Activity {
    EditText txStatus;
    RadioButton bOnline;
    RadioButton bAway;
    RadioButton bDND;
    RadioButton bBusy;
    RadioButton bStealth;
    RadioButton bStealthDND;
    /**
     * Set by setStatus just before finishing so that exit is not treated as the user leaving;
     * cleared on every resume.
     */
    boolean skipHint = false;

    Context ct;

    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                StatusDialog.this.finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }

        }
    };

    /**
     * Leaving other than through setStatus, for example by Home, clears authorizedResume so the
     * dialog finishes when it next resumes.
     */
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!skipHint)
            SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        skipHint = false;
        if (!SIMPBackgroundService.authorizedResume) {
            finish();
        }
    }

    /**
     * Codes are online 0, away 1, busy 2, do-not-disturb 3, stealth 4 and stealth do-not-disturb
     * 5, matching the switch in onCreate; later checks override earlier ones. Busy with the tag
     * "lunch" gives "2|lunch".
     */
    public void setStatus(View view) {
        int newstatus = 0;
        if (bAway.isChecked())
            newstatus = 1;
        if (bBusy.isChecked())
            newstatus = 2;
        if (bDND.isChecked())
            newstatus = 3;
        if (bStealth.isChecked())
            newstatus = 4;
        if (bStealthDND.isChecked())
            newstatus = 5;
        String newstatusfull = Integer.toString(newstatus) + "|" + txStatus.getText().toString();
        SIMPBackgroundService.currentSIMPUser.myProfile.newstatus = newstatusfull;
        // The profile is saved under "0" before the new status is sent, so the stored and sent
        // strings are the same.
        SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
        SIMPBackgroundService.sendNewStatus(SIMPBackgroundService.currentSIMPUser.number, 1, SIMPBackgroundService.currentSIMPUser.myProfile.newstatus, 0, "");
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            setContentView(R.layout.status_dialog);

            txStatus = (EditText) findViewById(R.id.status_tag);
            bOnline = (RadioButton) findViewById(R.id.radioButton_online);
            bAway = (RadioButton) findViewById(R.id.radioButton_away);
            bBusy = (RadioButton) findViewById(R.id.radioButton_busy);
            bDND = (RadioButton) findViewById(R.id.radioButton_dnd);
            bStealth = (RadioButton) findViewById(R.id.radioButton_stealth);
            bStealthDND = (RadioButton) findViewById(R.id.radioButton_stealthdnd);

            // stored status has the form "<code>|<text>"
            String tokens[] = SIMPBackgroundService.currentSIMPUser.myProfile.newstatus.split("\\|", 2);
            // The split limit of 2 keeps any later "|" inside the text, so "1|at work|back soon"
            // gives code 1 and text "at work|back soon". A non-numeric code leaves 0, and in the
            // two-part case it also drops the text because parseInt throws first.
            String token2 = "";
            int token1 = 0;
            if (tokens.length == 2) {
                try {
                    token1 = Integer.parseInt(tokens[0]);
                    token2 = tokens[1];
                } catch (Exception e) {
                }
            } else if (tokens.length == 1) {
                try {
                    token1 = Integer.parseInt(tokens[0]);
                } catch (Exception e) {
                }
            }
            txStatus.setText(token2);
            // Codes outside 0 to 5 fall back to Online, the same as code 0.
            switch (token1) {
                case 0: {
                    bOnline.setChecked(true);
                    break;
                }
                case 1: {
                    bAway.setChecked(true);
                    break;
                }
                case 2: {
                    bBusy.setChecked(true);
                    break;
                }
                case 3: {
                    bDND.setChecked(true);
                    break;
                }
                case 4: {
                    bStealth.setChecked(true);
                    break;
                }
                case 5: {
                    bStealthDND.setChecked(true);
                    break;
                }
                default: {
                    bOnline.setChecked(true);
                }
            }
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }
}
