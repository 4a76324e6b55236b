/*
 * Shows a business invitation with the business name and accept and decline buttons, and closes on
 * the "SIMPScreenOff" broadcast. Accept hides the buttons and starts two threads. One runs
 * SIMPBackgroundService.acceptBusiness, then opens ActivityBusinessSecurity and finishes. The
 * other sends "ttmobileprogress" every 50 ms until the first clears visible. While resumed, this
 * activity receives those broadcasts itself and advances the progress bar through redraw.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityBusinessInvitation extends Activity {

    Context ct;

    private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            try {
                ActivityBusinessInvitation.this.finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

            setContentView(R.layout.business_invite);
            TextView tv = (TextView) findViewById(R.id.business_business_name);
            tv.setText(SIMPBackgroundService.currentSIMPUser.settings_business_name);

            ProgressBar spinner = (ProgressBar) findViewById(R.id.invite_wheel);
            // The progress bar stays hidden until accept.
            spinner.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void tabSocial(View v) {
        Intent s = new Intent(this, ActivityViewConvoList.class);
        startActivity(s);
    }

    public void tabWork (View v)
    {
        Intent s = new Intent (this, ActivityBusiness.class);
        startActivity(s);
    }

    public void tabRetail(View v) {
        Intent s = new Intent(this, ActivityRetail.class);
        startActivity(s);
    }

    public void decline(View v)
    {
        finish();
    }

    public void accept(View v) {
        try {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.invite_wheel);
            spinner.setVisibility(View.VISIBLE);
            // A maximum of 100 matches the wrap-around in redraw.
            spinner.setMax(100);
            Button declineButton = (Button) findViewById(R.id.btnBusDecline);
            Button acceptButton = (Button) findViewById(R.id.btnBusAccept);
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    doAuth();
                }
            });
            th.start();

            Thread thAnimate = new Thread(new Runnable() {
                @Override
                public void run() {
                    doAnimation();
                }
            });
            thAnimate.start();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Progress counter, changed only by redraw.
     */
    public int step = 0;

    public void redraw()
    {
        try {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.invite_wheel);
            // Pre-increment, then wrap: the bar shows 1 to 100, the value 101 is clamped to the
            // maximum, and step then resets to 0, so the next call shows 1.
            spinner.setProgress(++step);
            if (step > 100) step = 0;
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
    /**
     * Loop flag shared by the two threads started in accept; doAuth clears it once acceptBusiness
     * returns.
     */
    public Boolean visible = true;

    public void doAnimation()
    {
        try {
            while (visible) {
                try {
                    Thread.sleep(50);
                } catch (java.lang.InterruptedException e) {
                }
                // Checked again after sleeping, so no broadcast is sent once doAuth has cleared
                // the flag.
                if (visible == false) return;
                sendBroadcast(new Intent("ttmobileprogress"));
            }
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Runs on the thread started by accept. After acceptBusiness returns, it stops the animation
     * and opens ActivityBusinessSecurity; finish runs even if any of that throws, after the bug
     * report is sent.
     */
    public void doAuth()
    {
        try {
            SIMPBackgroundService.acceptBusiness();
            visible = false;
            Intent s = new Intent(this, ActivityBusinessSecurity.class);
            startActivity(s);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The progress receiver is registered only between onResume and onPause, so broadcasts
        // sent while paused do not move the bar.
        unregisterReceiver(onBroadcast);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        registerReceiver(onBroadcast, new IntentFilter("ttmobileprogress"));
    }
    private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            redraw();
        }
    };
}
