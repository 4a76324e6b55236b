/*
 * Shows a centered popup where the user types the password for the account whose number comes in
 * the launching intent's "accountNumber" extra, and returns it to the caller as an activity
 * result. Pressing Enter or calling ok puts the typed text and the account number into the intent
 * and finishes with result code 1. A checkbox switches the field between plain and masked input.
 * The resetpassword path checks the connection and asks for confirmation, then copies the matching
 * stored user into the shared SIMPBackgroundService fields and opens PopupForgotPassword. The
 * lifecycle hooks write SIMPBackgroundService.authorizedResume, which other popups read in
 * onResume.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class PopupEnterPassword extends Activity {
    EditText txtPassword;
    CheckBox chkShowPassword;
    public AutoCompleteTextView countrySel;
    /**
     * Replaced in onCreate by the intent extra; it stays "" only if onCreate fails before reaching
     * that line.
     */
    String accountNumber = "";
    /**
     * Set first in onCreate and used as the context for bug reports and dialogs, including from
     * the anonymous listeners.
     */
    Context ct;

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through Home or a task switch clears the flag, so popups that check it in
        // onResume close themselves when the app is brought back.
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back is a deliberate exit, so the flag is set to let the screen underneath resume.
        SIMPBackgroundService.authorizedResume = true;
    }

    /**
     * Listens for the app's own "SIMPScreenOff" action, registered in onCreate, and closes the
     * popup so it does not stay open after the screen turns off.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ex) {
                SIMPBackgroundService.sendBugReport(ct, ex);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        this.unregisterReceiver(this.onScreenOff);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try
        {
        IntentFilter screenoff = new IntentFilter("SIMPScreenOff");
        this.registerReceiver(this.onScreenOff, screenoff);
        setContentView(R.layout.popup_enter_password);
         chkShowPassword= (CheckBox)findViewById(R.id.chkShowPassword);
        txtPassword= (EditText)findViewById(R.id.txtUnlockPassword);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The popup is the display width minus 40 pixels, e.g. 1080 becomes 1040, which leaves a
        // small margin on each side.
        params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        Bundle extras = getIntent().getExtras();
        // If the intent has no extras, getExtras returns null and this line throws; the catch
        // below reports it, and the listeners after this point are never attached.
        accountNumber = extras.getString("accountNumber");
        chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                 {
                    // Plain text class with no transformation method shows the real characters.
                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    txtPassword.setTransformationMethod(null);
                 }
                 else
                 {
                     // Both the input type and the transformation method are restored so the field
                     // shows dots again.
                     txtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                     txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                 }
            }
            });

        txtPassword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press submits once instead of on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        ok(v);
                        // Returning true consumes Enter, so no newline is added to the field.
                        return true;
                    }
                }
                return false;
            }
        });


        }catch(Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void ok(View v)
    {
        try
        {
            // The launching intent is reused, so the result also carries the original extras next
            // to "password" and "accoutNumber".
            Intent data = getIntent();
            data.putExtra("password", txtPassword.getText().toString());
            data.putExtra("accoutNumber", accountNumber);
            // Result code is 1, not Activity.RESULT_OK (which is -1).
            setResult(1,data);

            // Set before finish so the screen coming back to the front is allowed to resume.
            SIMPBackgroundService.authorizedResume=true;
            finish();
        }catch(Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    public void resetpassword(View v)
    {
        try {
        // When isConnected is 0 the reset is refused with a message and nothing else changes.
        if (SIMPBackgroundService.isConnected==0)
        {
            SIMPBackgroundService.MessageBoxSimple(getString(R.string.simpneedsonlineresetpassword), ct);
            return;
        }
        SIMPBackgroundService.PromptSimple(getString(R.string.confirmchangepw), ct, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Linear search for the stored user whose number equals accountNumber; with no
                    // match the dialog closes and nothing is changed.
                    for (int i=0;i<SIMPBackgroundService.simpUsers.size();i++)
                    {
                        if (SIMPBackgroundService.simpUsers.get(i).number.equals(accountNumber))
                        {
                            SIMPUser uselect = SIMPBackgroundService.simpUsers.get(i);
                            // The save runs before the active-user fields below are overwritten
                            // with the selected user's values.
                            SIMPBackgroundService.saveDataTrue();
                            SIMPBackgroundService.needSave=false;

                            // ttid is zeroed here, set to the user's id, and zeroed again at the
                            // end, so it ends at 0 while settings_deviceID and lastUser keep the
                            // id; PopupForgotPassword sees ttid 0 in onCreate and requests the
                            // reset code at once.
                            SIMPBackgroundService.ttid = 0;
                            SIMPBackgroundService.password = uselect.password;
                            SIMPBackgroundService.mobile = uselect.number;
                            SIMPBackgroundService.settings_country = uselect.country;
                            SIMPBackgroundService.settings_deviceID = uselect.ttid;
                            SIMPBackgroundService.ttid = uselect.ttid;
                            SIMPBackgroundService.currentSIMPUser = uselect;
                            SIMPBackgroundService.lastUser = uselect.ttid;
                            SIMPBackgroundService.settings_number = uselect.number;
                            SIMPBackgroundService.authorizedResume=false;
                            SIMPBackgroundService.ttid = 0;

                            startActivity(new Intent(ct, PopupForgotPassword.class));
                            // Closes this popup so only the reset screen remains.
                            finishMe();
                            // Stops after the first matching number.
                            break;
                        }
                    }
                }catch (Exception ex)
                {
                    SIMPBackgroundService.sendBugReport(ct, ex);
                }
            }});
        }catch(Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    public void  finishMe() {
        finish();
    }
}
