/*
 * Gate screen for the work tab. It finishes itself when resumed without
 * SIMPBackgroundService.authorizedResume set, and whenever a "SIMPScreenOff" broadcast arrives. On
 * creation, both settings branches mark the next resume as authorized, open ActivityViewConvoList
 * and finish.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class ActivityBusiness extends Activity {

    Context ct;
    /**
     * Set just before another activity is started from onCreate, so the resulting onUserLeaveHint
     * does not revoke authorization; onResume resets it.
     */
    boolean skipHint = false;

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving through a user action such as Home clears the shared flag, so returning later
        // finishes this screen in onResume.
        if(!skipHint) SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back navigation keeps the flag set, so the screen shown next may resume.
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        skipHint = false;

        if (!SIMPBackgroundService.authorizedResume)
        {
            this.finish();
        }
    }

    private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            try {
                finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    };
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration at the start of onCreate.
        unregisterReceiver(onScreenOff);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            setContentView(R.layout.business);

            if(!SIMPBackgroundService.currentSIMPUser.settings_business_accepted && !SIMPBackgroundService.currentSIMPUser.settings_business_invite)
            {
                skipHint = true;
                SIMPBackgroundService.authorizedResume = true;
                Intent s = new Intent(this, ActivityViewConvoList.class);
                startActivity(s);
                finish();
                return;
            }
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            Intent s = new Intent(this, ActivityViewConvoList.class);
            startActivity(s);
            finish();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
}
