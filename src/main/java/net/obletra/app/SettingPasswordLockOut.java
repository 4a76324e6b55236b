/*
 * Edits three lockout tiers, each made of a failed-attempt count, an action code and an alarm flag
 * stored on the shared current user. onCreate selects spinner positions by looking up each stored
 * number's text in the count and action resource arrays, and adds listeners that warn when action
 * 150 is chosen. ok maps the selected positions back to values through fresh adapters on the same
 * arrays, parses them to ints, stores and syncs all nine settings, saves the users and closes
 * through cancel. The popup also closes itself on the "SIMPScreenOff" broadcast.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingPasswordLockOut extends Activity {

    /**
     * Attempt-count spinners for tiers 1 to 3; their positions are mapped through
     * pwlockout_count_values, so each spinner must list those entries in the same order.
     */
    Spinner cnt1;
    Spinner cnt2;
    Spinner cnt3;
    /**
     * Action spinners for tiers 1 to 3, mapped through pwlockout_action_values in the same way.
     */
    Spinner act1;
    Spinner act2;
    Spinner act3;
    /**
     * Alarm flag per tier, synced as "1" when checked and "0" otherwise.
     */
    CheckBox alarm1;
    CheckBox alarm2;
    CheckBox alarm3;

    Context ct;

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so the popup closes when the
     * screen-off broadcast arrives.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SettingPasswordLockOut.this.finish();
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
            // Width is the display width less 40 pixels, centred, as in the other setting popups.
            params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            setContentView(R.layout.setting_popup_password_lock_out);
            cnt1 = (Spinner) findViewById(R.id.pwlock_count1);
            cnt2 = (Spinner) findViewById(R.id.pwlock_count2);
            cnt3 = (Spinner) findViewById(R.id.pwlock_count3);
            act1 = (Spinner) findViewById(R.id.pwlock_action1);
            act2 = (Spinner) findViewById(R.id.pwlock_action2);
            act3 = (Spinner) findViewById(R.id.pwlock_action3);
            alarm1 = (CheckBox) findViewById(R.id.pwlock_alarm1);
            alarm2 = (CheckBox) findViewById(R.id.pwlock_alarm2);
            alarm3 = (CheckBox) findViewById(R.id.pwlock_alarm3);

            // This adapter is never attached to a spinner; it only turns a stored number into a
            // position. If the stored count is 5 and "5" is the third array entry, the spinner
            // selects position 2; getPosition returns -1 for a value missing from the array.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.pwlockout_count_values, android.R.layout.simple_spinner_item);
            cnt1.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts1)));
            cnt2.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts2)));
            cnt3.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts3)));

            // The same variable is reused for the action array, so from here on adapter refers to
            // the action values.
            adapter = ArrayAdapter.createFromResource(this, R.array.pwlockout_action_values, android.R.layout.simple_spinner_item);
            act1.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action1)));
            act2.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action2)));
            act3.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action3)));

            // Copied into a final local so the three anonymous listeners below can read it.
            final ArrayAdapter actAdapter = adapter;

            // The listener parses the chosen action entry and shows the delete-files warning for
            // 150; a parse error is only printed and shows no warning.
            act1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        int tmpid = Integer.parseInt(actAdapter.getItem(position).toString());
                        if (tmpid == 150) //delete files
                            SIMPBackgroundService.MessageBoxSimple(getString(R.string.warningdeletesallfiles), ct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Tier 2 gets the same warning for action 150 as tier 1.
            act2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        int tmpid = Integer.parseInt(actAdapter.getItem(position).toString());
                        if (tmpid == 150) //delete files
                            SIMPBackgroundService.MessageBoxSimple(getString(R.string.warningdeletesallfiles), ct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Tier 3 gets the same warning for action 150 as tier 1.
            act3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        int tmpid = Integer.parseInt(actAdapter.getItem(position).toString());
                        if (tmpid == 150) //delete files
                            SIMPBackgroundService.MessageBoxSimple(getString(R.string.warningdeletesallfiles), ct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The alarm checkboxes show the stored booleans directly, with no array lookup.
            alarm1.setChecked(SIMPBackgroundService.currentSIMPUser.pwlock_alarm1);
            alarm2.setChecked(SIMPBackgroundService.currentSIMPUser.pwlock_alarm2);
            alarm3.setChecked(SIMPBackgroundService.currentSIMPUser.pwlock_alarm3);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }


    /**
     * Unlike onCreate, this method has no try/catch, so a failure while reading or parsing a
     * selection propagates to the caller.
     */
    public void ok(View view) {
        SIMPBackgroundService.currentSIMPUser.pwlock_alarm1 = alarm1.isChecked();
        SIMPBackgroundService.currentSIMPUser.pwlock_alarm2 = alarm2.isChecked();
        SIMPBackgroundService.currentSIMPUser.pwlock_alarm3 = alarm3.isChecked();

        // Fresh adapters over the same arrays convert each selected position back to its value; if
        // position 2 of the count array holds "5", parseInt stores 5.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.pwlockout_count_values, android.R.layout.simple_spinner_item);
        final ArrayAdapter actAdapter = ArrayAdapter.createFromResource(this, R.array.pwlockout_action_values, android.R.layout.simple_spinner_item);

        SIMPBackgroundService.currentSIMPUser.pwlock_attempts1 = Integer.parseInt(adapter.getItem(cnt1.getSelectedItemPosition()).toString());
        SIMPBackgroundService.currentSIMPUser.pwlock_attempts2 = Integer.parseInt(adapter.getItem(cnt2.getSelectedItemPosition()).toString());
        SIMPBackgroundService.currentSIMPUser.pwlock_attempts3 = Integer.parseInt(adapter.getItem(cnt3.getSelectedItemPosition()).toString());

        SIMPBackgroundService.currentSIMPUser.pwlock_action1 = Integer.parseInt(actAdapter.getItem(act1.getSelectedItemPosition()).toString());
        SIMPBackgroundService.currentSIMPUser.pwlock_action2 = Integer.parseInt(actAdapter.getItem(act2.getSelectedItemPosition()).toString());
        SIMPBackgroundService.currentSIMPUser.pwlock_action3 = Integer.parseInt(actAdapter.getItem(act3.getSelectedItemPosition()).toString());

        // Re-selecting from the values just stored is a round trip that returns each spinner to
        // the position it already had, since those values came from the arrays.
        cnt1.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts1)));
        cnt2.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts2)));
        cnt3.setSelection(adapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts3)));


        act1.setSelection(actAdapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action1)));
        act2.setSelection(actAdapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action2)));
        act3.setSelection(actAdapter.getPosition(Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action3)));

        // Every setting is synced as a decimal string under its own key, with alarms as "1" or
        // "0"; the "saveuser" marker and saveUsers then persist the user before cancel closes the
        // popup.
        SIMPBackgroundService.allSyncSetting("pwlock_action1", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action1));
        SIMPBackgroundService.allSyncSetting("pwlock_action2", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action2));
        SIMPBackgroundService.allSyncSetting("pwlock_action3", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_action3));
        SIMPBackgroundService.allSyncSetting("pwlock_attempts1", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts1));
        SIMPBackgroundService.allSyncSetting("pwlock_attempts2", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts2));
        SIMPBackgroundService.allSyncSetting("pwlock_attempts3", Integer.toString(SIMPBackgroundService.currentSIMPUser.pwlock_attempts3));

        SIMPBackgroundService.allSyncSetting("pwlock_alarm1", (SIMPBackgroundService.currentSIMPUser.pwlock_alarm1) ? "1" : "0");
        SIMPBackgroundService.allSyncSetting("pwlock_alarm2", (SIMPBackgroundService.currentSIMPUser.pwlock_alarm2) ? "1" : "0");
        SIMPBackgroundService.allSyncSetting("pwlock_alarm3", (SIMPBackgroundService.currentSIMPUser.pwlock_alarm3) ? "1" : "0");

        SIMPBackgroundService.allSyncSetting("saveuser", "-");
        SIMPBackgroundService.saveUsers();

        cancel(view);
    }

    /**
     * Sets authorizedResume so Settings and StatusDialog do not finish themselves when they resume
     * after this popup.
     */
    public void cancel(View view) {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


}
