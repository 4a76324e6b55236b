/*
 * Runs one ping per start: it logs, calls SIMPBackgroundService.effectPings, logs again, then
 * passes the intent to the WakefullIntentService base.
 */
package net.obletra.app;

import android.content.Intent;

public class KeepAliveService extends WakefullIntentService {
	
	public KeepAliveService() {
        super("KeepAliveService");
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
		
		SIMPBackgroundService.simpLog(0,"KA","Ping start");
		SIMPBackgroundService.effectPings();
		SIMPBackgroundService.simpLog(0,"KA","Ping end");
		
		super.onHandleIntent(intent);
	}
}
