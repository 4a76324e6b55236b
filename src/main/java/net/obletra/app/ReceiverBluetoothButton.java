/*
 * Reacts to media button broadcasts: when SIMPBackgroundService.Call.cob is null it brings
 * ActivityCall to the front, otherwise it takes no action.
 */
package net.obletra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class ReceiverBluetoothButton extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			final KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (SIMPBackgroundService.Call.cob == null) {
				Intent intent1 = new Intent(context, ActivityCall.class);
				// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
				// drops any activities stacked above an existing ActivityCall.
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent1);
			} else {
				if (SIMPBackgroundService.Call.cob.answered) {
					
				}
			}
			
		}
		
	}

}
