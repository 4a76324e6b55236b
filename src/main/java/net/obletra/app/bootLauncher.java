/*
 * Reacts to screen-off, screen-on and boot-completed broadcasts. On screen off, if
 * "settingScreenOffToggle" (default true) is on, it broadcasts "SIMPScreenOff", updates service
 * timers and flags and records timeOff. On screen on it restores the timers, clears
 * authorizedResume after more than five seconds off, and syncs data. On boot it starts the
 * service.
 */
package net.obletra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class bootLauncher extends BroadcastReceiver {
    static public long timeOff;

    public void onReceive(Context context, Intent badge_intent) {

        if(badge_intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            // Preferences are per user: the file name is "prefs_" plus ttid.
            SharedPreferences globalPrefs = context.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0);
            boolean slockingon = globalPrefs.getBoolean("settingScreenOffToggle", true);

            // With the toggle off nothing changes and timeOff keeps its old value.
            if (slockingon == false)
                return;

            context.sendBroadcast(new Intent("SIMPScreenOff"));

            SIMPBackgroundService.showLocked = false;

            SIMPBackgroundService.setTimers(0);
            if (android.os.Build.VERSION.SDK_INT >= 23)
                SIMPBackgroundService.setFireOn(1);

            SIMPBackgroundService.screenOff = 1;

            bootLauncher.timeOff = new java.util.Date().getTime();

            SIMPBackgroundService.authorizedResume = false;


            SIMPBackgroundService.simpLog(0, "SETTIME", "time off at " + bootLauncher.timeOff);

        } else if(badge_intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            SIMPBackgroundService.setTimers(1);
            if (android.os.Build.VERSION.SDK_INT >= 23)
                SIMPBackgroundService.setFireOn(0);

            SIMPBackgroundService.screenOff = 0;

            long timeon = new java.util.Date().getTime();

            // Example: off at 1000 ms and on at 7000 ms gives 6000 > 5000, so the flag clears;
            // timeOff 0 means no screen-off was recorded.
            if ((bootLauncher.timeOff>0) && ((timeon - bootLauncher.timeOff) > 5000))
            {
                SIMPBackgroundService.authorizedResume = false;
                SIMPBackgroundService.simpLog(0, "SETTIME", "Skip auth");
            }

            SIMPBackgroundService.simpLog(0, "SETTIME", "time off and on  at " + bootLauncher.timeOff + " and " + timeon);

            // The sync runs only when a user is loaded.
            if (SIMPBackgroundService.currentSIMPUser != null)
                SIMPBackgroundService.HTTPSyncData (SIMPBackgroundService.currentSIMPUser, context, SIMPBackgroundService.currentSIMPUser.ttid);

        } else if(badge_intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            SIMPBackgroundService.startService(context);

    }

}
