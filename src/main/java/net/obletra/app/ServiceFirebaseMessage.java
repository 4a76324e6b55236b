/*
 * Handles incoming Firebase Cloud Messaging messages. It first starts the background service if it
 * is not running, then acts on a non-empty data payload. An "urgency" key plays an alert. A
 * "call_id" key passes the call fields to fireCall, and any other payload triggers an HTTP sync
 * for every stored user.
 */
package net.obletra.app;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ServiceFirebaseMessage extends FirebaseMessagingService {
    
	 private PowerManager.WakeLock screenLock = null;
    public ServiceFirebaseMessage() {
    }

    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    	
    	  Log.e("ONMESSAGE", "FIREBASE MESSAGE CALLED");
    	  
    	// The service is started first because the calls below use its static state.
    	if(SIMPBackgroundService.isRunning == false)
			SIMPBackgroundService.startService(getApplicationContext());
    	 
    	  if (remoteMessage.getData().size() > 0) {
    	  
    	  // This check is separate from the call check below, so a payload can both play the alert
    	  // and start a call or a sync.
    	  if (remoteMessage.getData().containsKey("urgency"))
			SIMPBackgroundService.playAlertNotification() ;
		
    	  if (remoteMessage.getData().containsKey("call_id"))
    	  {
    		  // Any of these keys missing from the payload gives null for that argument, because
    		  // Map.get returns null for an absent key.
    		  SIMPBackgroundService.fireCall(
				 remoteMessage.getData().get("call_id"), 
				 remoteMessage.getData().get("ip"), 
				 remoteMessage.getData().get("port"), 
				 remoteMessage.getData().get("call_from"), 
				 remoteMessage.getData().get("call_to"), 
				 remoteMessage.getData().get("call_codec"), 
				 remoteMessage.getData().get("call_path"),
				 remoteMessage.getData().get("call_d_from"),
				 remoteMessage.getData().get("call_d_to")) ;
			    
    	  }
    	  else
    	  {
    		  Context ctx = getApplicationContext() ;
    		 for(int i = 0 ; i < SIMPBackgroundService.simpUsers.size() ; i++)
	         {
	      	   
	      	   // Each stored account syncs with its own ttid value.
	      	   SIMPBackgroundService.HTTPSyncData(
							SIMPBackgroundService.simpUsers.get(i), ctx, SIMPBackgroundService.simpUsers.get(i).ttid);
	         }
    	  }
    	 }
    		 	
        remoteMessage.getNotification();
            
    }

    
}
