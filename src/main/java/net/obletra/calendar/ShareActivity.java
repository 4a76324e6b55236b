/*
 * Sends an event out for sharing and saves the result when the user returns. onCreate reads the
 * event from "eventobj". The first onResume broadcasts an action-4 request limited to this
 * package. A later onResume writes whatever is then held in the static contacts and convoID into
 * the event, saves it with Utility.EventEdited and finishes.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ShareActivity extends Activity {
	public static String title = "";
	public static  ArrayList<String> contacts = null;
	CalendarEvent obj;
	Context ct;
	boolean skipcontacts = false;
	boolean launched = false;
	EditText eeventcontactshare;
	public static String convoID = "0";
	@Override
	public void onResume() {
		super.onResume();
		// The launched flag separates the two phases: the first resume sends the request, and any
		// later resume commits and closes.
		if(!launched) {
			launched = true;
			Intent launch = new Intent();
			launch.setAction("net.obletra.app.CALENDAR_EVENT");
			launch.setPackage(getPackageName());
			launch.putExtra("link", obj.getLinkID());		
			launch.putExtra("id", obj.getId());
			launch.putExtra("skipcontacts", skipcontacts);
			launch.putExtra("business", obj.getBusiness());
			launch.putExtra("action", 4);
			// Reset from the event, or to an empty list when the event has none, so the later save
			// starts from the event's current share list.
			contacts = obj.getEventShare();
			if(contacts == null)
				contacts = new ArrayList<String>();

			sendBroadcast(launch);
		} else {

			obj.setEventShare(contacts);
			obj.setLinkID(convoID);
			try {
				Utility.EventEdited(obj, ct);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		obj = (CalendarEvent) intent.getSerializableExtra("eventobj");

		skipcontacts = intent.getBooleanExtra("skipcontacts", false);
		contacts =obj .getEventShare();

		convoID = obj.getLinkID();
		title = obj.getEventname();
		ct = this;
	}
}
