/*
 * On each broadcast it receives, logs the change, asks the service whether the connection is GSM
 * or Wi-Fi and stores that type.
 */
package net.obletra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class networkMonitor extends BroadcastReceiver
{

    static public long timeOff;

    @Override

    public void onReceive(Context context, Intent intent) {

        Log.e("WIFI", "NETWORK HAS CHANGED ******");
        int inet = SIMPBackgroundService.isGSMorWifi();
        SIMPBackgroundService.setInternetType(inet);

    }

}
