/*
 * Shows a centered popup with date and time pickers and stores the chosen moment as epoch
 * milliseconds in the shared static convo_expiry from SIMPBackgroundService. onCreate fills the
 * pickers from an existing convo_expiry, which turns on edit mode, or else from the current time.
 * It also finds the chat named by the "convoID" extra and wires both pickers to updateZones. ok
 * saves the value only if the moment is not in the past, and cancel clears it only when nothing
 * was set on entry. The popup closes on a "SIMPScreenOff" broadcast, or on resume when the shared
 * authorizedResume flag is false.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PopupSetExpiry extends Activity 
{
	Context ct;
	public DatePicker datePick;
	public TimePicker timePick;
	/**
	 * Becomes true only when convo_expiry was already positive as onCreate ran, so cancel then
	 * keeps that earlier value.
	 */
	boolean editMode = false;
	/**
	 * Chat whose serverID equals the "convoID" extra; it stays null when no chat matches.
	 */
	ObjectChat ch = null;

	/**
	 * Closes the popup on the app's "SIMPScreenOff" broadcast; registered in onCreate and
	 * unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			try{
				finish();
			}catch (Exception ex) {sendBugReport(ct,ex);	}
		}
	};
	
	public void onResume()
	{
		super.onResume();
		// authorizedResume is cleared by onUserLeaveHint, so returning after leaving the app
		// closes the popup instead of showing it again.
		if (!authorizedResume) this.finish();
	}
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		authorizedResume = false;
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		// Set back to true so the flag, shared through the static import, does not close the next
		// screen that checks it on resume.
		authorizedResume = true;
	}
	public void ok(View target)
	{
		try
		{
			Date dt = new Date();
			// Day 1 first stops rollover while year and month change: on Jan 31, setMonth(1) alone
			// would give Feb 31, which becomes early March.
			dt.setDate(1);
			dt.setYear(datePick.getYear() - 1900);
			dt.setMonth(datePick.getMonth());
			dt.setDate(datePick.getDayOfMonth());
			dt.setHours(timePick.getCurrentHour());
			dt.setMinutes(timePick.getCurrentMinute());
			dt.setSeconds(0);
			Date dtNow = new Date();
			// The comparison is strict, so a moment equal to now is accepted.
			if (dtNow.getTime() > dt.getTime())MessageBoxSimple(getString(R.string.nodateinpast), this);
			else 
			{
				convo_expiry = dt.getTime();
				finish();
				// Set after finish so the screen that resumes beneath this popup is not closed by
				// its own authorizedResume check.
				authorizedResume = true;
			}
		}catch (Exception ex){sendBugReport(ct, ex);	}
	}
	
	public void cancel(View target)
	{
		// In edit mode cancel leaves the earlier expiry untouched; otherwise it resets
		// convo_expiry to 0, meaning none.
		if (!editMode)
		{
			convo_expiry = 0;
		}
		finish();
		authorizedResume = true;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			setContentView(R.layout.expire_sms);
			String ourChatID = this.getIntent().getStringExtra("convoID");
			// A missing extra becomes "0", which is then matched against chat serverIDs like any
			// other ID.
			if (ourChatID == null) ourChatID = "0";
			// The loop has no break, so when several chats share the ID, the last one wins.
			for (int i = 0; i < currentSIMPUser.chats.size(); i++)
			{
				if (currentSIMPUser.chats.get(i).serverID.equals(ourChatID))
				{
					ch = currentSIMPUser.chats.get(i);
				}
			}
			datePick = (DatePicker) this.findViewById(R.id.sched_date);
			timePick = (TimePicker) this.findViewById(R.id.sched_time);
			LinearLayout orient = (LinearLayout) findViewById(R.id.sched_orient);
			Display dis = getWindowManager().getDefaultDisplay();  
			// In landscape the pickers sit side by side; otherwise they are stacked.
			if (dis.getWidth() > dis.getHeight())
			{
				orient.setOrientation(LinearLayout.HORIZONTAL);
			}
			else
			{
				orient.setOrientation(LinearLayout.VERTICAL);
			}
			android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
	        // The window is 40 pixels narrower than the display and centered.
	        params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	        params.gravity = Gravity.CENTER;
	        getWindow().setAttributes(params);
			Date dt;
			if (convo_expiry > 0)
			{
				editMode = true;
				dt = new Date(convo_expiry);
			}
			else dt = new Date();
			int year = dt.getYear();
			int month = dt.getMonth();
			int day = dt.getDate();
			int hour = dt.getHours();
			int min = dt.getMinutes();
			// Date.getYear counts from 1900, hence +1900; months are 0-based in both Date and
			// DatePicker.
			datePick.init(year + 1900, month, day, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					updateZones();
				} });
			timePick.setCurrentHour(hour);
			timePick.setCurrentMinute(min);
			timePick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
					updateZones();	
				}
			});
		}
		catch (Exception ex){sendBugReport(ct, ex);		}
	}
	
	/**
	 * Rebuilds the picked moment in the device's zone, then makes one "association: date time"
	 * line for each chat contact whose profile has a non-empty timezone different from the user's
	 * own.
	 */
	public void updateZones()
	{
		simpLog(0, "INZONE", "Zone");
		Date dt = new Date();
		dt.setYear(datePick.getYear() - 1900);
		dt.setMonth(datePick.getMonth());
		dt.setDate(datePick.getDayOfMonth());
		dt.setHours(timePick.getCurrentHour());
		dt.setMinutes(timePick.getCurrentMinute());
		dt.setSeconds(0);
		String contactInfo = "";
		
		int numTZContacts = 0;
		for (int i = 0; i < ch.contacts.size(); i++)
		{
			String lookup = ch.contacts.get(i);
			ObjectProfile findPro = null;
			if (lookup.equals(currentSIMPUser.myProfile.number))
			{
				findPro = currentSIMPUser.myProfile;
			}
			else
			{
				// Section 0 searches the social profiles; any other section searches business
				// profiles and then directory profiles.
				if (currentSIMPUser.inSection == 0)
				{
					for (int j = 0; j < currentSIMPUser.socialProfiles.size(); j++)
					{
						ObjectProfile pro = currentSIMPUser.socialProfiles.get(j);
						if (pro.number.equals(lookup))
						{
							findPro = pro;
							break;
						}
					}
				}
				else //Business
				{
					for (int j = 0; j < currentSIMPUser.businessProfiles.size(); j++)
					{
						ObjectProfile pro = currentSIMPUser.businessProfiles.get(j);
						if (pro.number.equals(lookup))
						{
							findPro = pro;
							break;
						}
					}
					// This loop runs even after a business match, so a number in both lists
					// resolves to the directory profile.
					for (int j = 0; j < currentSIMPUser.directoryProfiles.size(); j++)
					{
						ObjectProfile pro = currentSIMPUser.directoryProfiles.get(j);
						if (pro.number.equals(lookup))
						{
							findPro = pro;
							break;
						}
					}
				}
				
			}
			
			if (findPro != null)
			{
				if (!findPro.timezone.equals(currentSIMPUser.myProfile.timezone))
				{
					if (!findPro.timezone.equals(""))
					{
						// The Calendar only supplies the TimeZone; dt is formatted with the
						// device's date and time formats in that zone.
						Calendar x = Calendar.getInstance(TimeZone.getTimeZone(findPro.timezone));
						java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
						df.setTimeZone(x.getTimeZone());
						java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
						tf.setTimeZone(x.getTimeZone());
						String assoc = getAssoc(currentSIMPUser, lookup);
						contactInfo = contactInfo + assoc + ": " + df.format(dt) + " " + tf.format(dt) + "\n";
						numTZContacts++;
					}
				}
			}
		}
		// When no contact has a differing zone, the moment is formatted in the device's default
		// zone.
		if (numTZContacts == 0)
		{
			java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
			java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			getString(R.string.thismessagewillexpireon);
			String msg = df.format(dt) + " " + tf.format(dt);
		}
	}
}
