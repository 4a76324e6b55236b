/*
 * Second step of a password reset: asks SIMPBackgroundService to send a reset code, then checks
 * the code the user types, or the one delivered in a "ttsmsverify" broadcast, with
 * getRegisterCode. A result of 1 opens PopupNewPassword; any other result uses up one of three
 * tries. The code field holds what resetPasswordCode returned, and next refuses to verify while it
 * is 0. The screen closes on the "SIMPScreenOff" broadcast, and in onCreate when isConnected is 0.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class PopupForgotPassword extends Activity {
    Context ct;

    public void back(View v)
    {
        finish();
    }

    // Fills in the code automatically when the verification SMS arrives
    private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("msg");
            TextView txt = (TextView) findViewById(R.id.forgot_password_code);

            // Only messages containing "SIMP" are used; every non-digit is removed, e.g. "SIMP
            // code 48213" becomes "48213", and it is submitted as if the button were tapped.
            if (text.contains("SIMP")) {
                txt.setText(text.replaceAll("[^0-9]", ""));
                next(null);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so automatic filling works only while this screen
        // is in the foreground.
        unregisterReceiver(this.onBroadcast);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("ttsmsverify");
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED stops other apps from
        // delivering this action.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(onBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(onBroadcast, filter);

    }

    // 1 once the server has sent the code by SMS
    int code = 0;
    /**
     * Decremented on each rejected code; reaching 0 closes the screen, so three wrong codes end
     * the attempt.
     */
    int tries = 3;
    public void next(View v)
    {
        try {
            // Until resetPasswordCode has returned a non-zero value, any entry is rejected with
            // the pin message.
            if (code==0) {
                try {
                    SIMPBackgroundService.MessageBoxSimple(getString(R.string.entercorrectpin), ct);
                } catch (Exception ignored) {
                }
                return;
            }
            TextView txt = (TextView) findViewById(R.id.forgot_password_code);
            int res=0;
            try{
                // Non-numeric or too long input (more than about ten digits) throws and shows the
                // pin message; leading zeros are dropped, so "0042" becomes 42.
                res = Integer.parseInt(txt.getText().toString());
            }catch (Exception ex)
            {
                try {
                    SIMPBackgroundService.MessageBoxSimple(getString(R.string.entercorrectpin), ct);
                } catch (Exception ignored) {
                }
                return;
            }

        // Only a result of 1 is accepted.
        if (SIMPBackgroundService.getRegisterCode(res) == 1)
        {
            SIMPBackgroundService.authorizedResume=true;
            startActivity(new Intent(PopupForgotPassword.this, PopupNewPassword.class));
            finish();
        }else
        {
            SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidcode), ct);
            tries--;
            if (tries<=0)
                finish();
        }
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.onScreenOff);

    }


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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;

        try{
            IntentFilter screenoff = new IntentFilter("SIMPScreenOff");
            this.registerReceiver(this.onScreenOff, screenoff);

            setContentView(R.layout.forgot_password);


            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            // This popup uses full width, while the other popups use the display width minus 40.
            params.width=WindowManager.LayoutParams.FILL_PARENT;
            getWindow().setAttributes(params);

            TextView txt = (TextView) findViewById(R.id.forgot_password_code);

            // When ttid is non-zero, the save, the zeroing and the code request are posted 10 ms
            // later, after onCreate returns, so code stays 0 until then; coming from
            // PopupEnterPassword's reset path ttid is already 0, so the code is requested right
            // away.
            if (SIMPBackgroundService.ttid != 0) {
                txt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SIMPBackgroundService.saveDataTrue();
                        SIMPBackgroundService.ttid = 0;
                        code = SIMPBackgroundService.resetPasswordCode();
                    }
                }, 10);
            } else
                code = SIMPBackgroundService.resetPasswordCode();

            // The connection check comes after the code request; when isConnected is 0 it shows a
            // message and closes the screen.
            if (SIMPBackgroundService.isConnected==0) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.simpneedsonlineresetpassword), ct);
                finish();
            }
        }catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);

        }
    }
}
