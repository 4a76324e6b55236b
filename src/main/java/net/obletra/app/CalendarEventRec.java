/*
 * Handles calendar broadcasts, dispatching on the int extra "action": 1 saves an event, 2 deletes
 * one, 3 opens a chat, and 4 opens CalConnectShare to choose who the event is shared with. For a
 * save, missing string extras become empty strings (the link becomes "0"), and the alarm,
 * full-day, repeat and type settings are packed into a colon-separated meta string passed to
 * SIMPBackgroundService.updateCalendarEvent. Save and delete both name MainActivity.mainProfile as
 * organizer when it is non-empty, otherwise the device's mobile number.
 */
package net.obletra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.obletra.calendar.MainActivity;

public class CalendarEventRec extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.e("CALENDAR","Receiver entered");
        // A missing "action" extra reads as 0, which matches no branch, so the broadcast does
        // nothing.
        int id = intent.getIntExtra("action", 0);
        Log.e("CALENDAR","Receiver id " + id);
        if (id == 1) {
        	String from = intent.getStringExtra("from");
        	if (from == null) {
        		from = "";
        	}
        	String to = intent.getStringExtra("to");
        	if (to == null) {
        		to = "";
        	}
        	boolean b = intent.getBooleanExtra("business", false);
        	int business = 0;
        	if (b) {
        		business = 1;
        	}
        	// "0" means the event has no linked chat, the same convention CalConnectShare uses for
        	// convoID.
        	String linkedChat = intent.getStringExtra("link");
        	if (linkedChat == null) {
        		linkedChat = "0";
        	}
        	long lid = intent.getLongExtra("id", 0);
        	long color = intent.getLongExtra("color", 0);
        	String details = intent.getStringExtra("details");
        	if (details == null) {
        		details = "";
        	}
        	String title = intent.getStringExtra("title");
        	if (title == null) {
        		title = "";
        	}
        	String contact = intent.getStringExtra("contact");
        	if (contact == null) {
        		contact = "";
        	}
        	String location = intent.getStringExtra("location");
        	if (location == null) {
        		location = "";
        	}


        	long start_date = intent.getLongExtra("date", 0);
        	long start_time = intent.getLongExtra("time_start", 0);
        	long end_time = intent.getLongExtra("time_end", 0);
        	
        	String meta = intent.getStringExtra("meta");
        	
        	String alarmBefore = intent.getStringExtra("alarmbefore");
        	if (alarmBefore == null) {
        		alarmBefore = "";
        	}
        	int alarmAt = 0;
        	boolean aa = intent.getBooleanExtra("alarmat", false);
        	if (aa) {
        		alarmAt = 1;
        	}
        	// Fields are written as key:value pairs, each ending in a colon; link "c12",
        	// alarmbefore "15", alarmat true, full day, repeat every 2 and type "work" give
        	// "link:c12:alarmbefore:15:alarmat:1:fullday:1:repeat:2:type:work:".
        	meta = "link:" + linkedChat + ":alarmbefore:" + alarmBefore + ":alarmat:" + Integer.toString(alarmAt) + ":";
        	boolean rep = intent.getBooleanExtra("repeat", false);
        	int freq = intent.getIntExtra("frequency", 0);
        	boolean fd = intent.getBooleanExtra("fullday", false);
        	if (fd) {
        		meta = meta + "fullday:1:";
        	}
        	if (rep) {
        		meta = meta + "repeat:" + freq + ":";
        	}
        	String type = intent.getStringExtra("type");
        	if (type == null) {
        		type = "";
        	}
        	if (! type.equals("")) {
        		meta = meta + "type:" + type + ":";
        	}
        	
        	SIMPBackgroundService.simpLog(0,"CALTIME","Got D S E " + start_date + "," + start_time + "," + end_time);
        	
        	long alarm1 = intent.getLongExtra("alarm1", 0);
        	long alarm2 = intent.getLongExtra("alarm2", 0);
        	long alarm3 = intent.getLongExtra("alarm3", 0);
        	long alarm4 = intent.getLongExtra("alarm4", 0);
        	boolean asyncAlarm = intent.getBooleanExtra("alarmsync", false);
        	// With alarmsync set all four alarm values are appended, even when zero; otherwise
        	// they are added only if at least one is non-zero, tagged with the current user's
        	// ttid.
        	if (asyncAlarm) {
        		meta += "async:1:alarm1:" + alarm1 + ":alarm2:" + alarm2 + ":alarm3:" + alarm3 + ":alarm4:" + alarm4 + ":";
        	} else {
        		if ((alarm1 != 0) || (alarm2 != 0) || (alarm3 != 0) || (alarm4 != 0)) {
        			meta += "ttid:" + SIMPBackgroundService.currentSIMPUser.ttid + ":alarm1:" + alarm1 + ":alarm2:" + alarm2 + ":alarm3:" + alarm3 + ":alarm4:" + alarm4 + ":";
        		}        		
        	}
        	String organizer = SIMPBackgroundService.mobile;
        	if (! MainActivity.mainProfile.equals("")) {
        		organizer = MainActivity.mainProfile;
        	}
        	// The date and both times are divided by 1000 with long integer division, so 90500
        	// becomes "90".
        	SIMPBackgroundService.updateCalendarEvent(organizer, from, to, business, lid, color, title, details, contact, location, Long.toString(start_date/1000), Long.toString(start_time/1000), Long.toString(end_time/1000), meta);
    		// the event goes into its chat once: with the author's copy (withim), not each share
    		if ((! linkedChat.equals("0")) && (! linkedChat.equals("")) && intent.getBooleanExtra("withim", true)) {
    			// The chat message body is "CALEVENT{" + sender + ":" + event id + "}", which
    			// CalConnectShare's chat list shows as "Calendar Event".
    			String msg = "CALEVENT{" + from + ":" + lid + "}";
            	SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, linkedChat, ObjectChatMessage.genID(), msg, 0, 0, "0", "", 0, "");
    		}
        } else if (id == 2) {
        	// Unlike action 1, from and to are passed on as read, without empty-string defaults.
        	String from = intent.getStringExtra("from");
        	String to = intent.getStringExtra("to");
        	boolean b = intent.getBooleanExtra("business", false);
        	int business = 0;
        	if (b) {
        		business = 1;
        	}
        	long lid = intent.getLongExtra("id", 0);
        	String organizer = SIMPBackgroundService.mobile;
        	if (! MainActivity.mainProfile.equals("")) {
        		organizer = MainActivity.mainProfile;
        	}
        	SIMPBackgroundService.deleteCalendarEvent(organizer, from, to, business, lid);
        } else if (id == 3) {
        	String chat = intent.getStringExtra("link");
        	if (chat == null) {
        		chat = "0";
        	}
    		boolean ai = intent.getBooleanExtra("addimage", false);
        	Intent i = new Intent(context, ActivityViewConvo.class);
        	i.putExtra("convoID", chat);
        	i.putExtra("addimage", ai);
        	// A receiver's context is not an activity, so starting one from here needs
        	// FLAG_ACTIVITY_NEW_TASK.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	SIMPBackgroundService.authorizedResume = true;
        	context.startActivity(i);
        } else if (id == 4) {
        	String chat = intent.getStringExtra("link");
        	if (chat == null) {
        		chat = "0";
        	}
        	long eid = intent.getLongExtra("id", 0);
        	boolean b = intent.getBooleanExtra("business", false);
        	int business = 0;
        	if (b) {
        		business = 1;
        	}
    		boolean sc = intent.getBooleanExtra("skipcontacts", false);
        	// business is sent as an int 0 or 1 because CalConnectShare reads it with getInt;
        	// eventID goes as a long to match getLong.
        	Intent i = new Intent(context, CalConnectShare.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	i.putExtra("convoID", chat);
        	i.putExtra("business", business);
        	i.putExtra("eventID", eid);
        	i.putExtra("skipcontacts", sc);
        	SIMPBackgroundService.authorizedResume = true;
        	context.startActivity(i);
        }
	}
}
