/*
 * Receives the alarm scheduled by MainActivity.setAllAlarms and opens ViewActivity for the event
 * in the "object" extra, passing along the user and a "wake" flag. NEW_TASK is required because a
 * receiver context has no task to start an activity in.
 */
package net.obletra.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CalendarEvent event = (CalendarEvent) intent.getExtras().getSerializable("object");
		if(event == null)
			return;
		Intent myIntent = new Intent(context, ViewActivity.class);
		myIntent.putExtra("eventobj", event);	
		Log.e("Firing ALARM", "Evnet name" + event.getEventname());
		myIntent.putExtra("wake", true);
		myIntent.putExtra("user", intent.getExtras().getString("user"));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(myIntent);
	}
}
