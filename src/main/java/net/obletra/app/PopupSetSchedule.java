/*
 * Shows a centered popup with date and time pickers and stores the chosen moment as epoch
 * milliseconds in the shared static convo_schedule from SIMPBackgroundService. onCreate finds the
 * chat named by the "convoID" extra and fills the pickers from an existing convo_schedule, which
 * sets edit mode, or from now. It also wires both pickers to updateZones. ok accepts only a moment
 * that is not in the past, and cancel resets the value to 0 unless one existed on entry. The popup
 * closes on a "SIMPScreenOff" broadcast, or on resume when the shared authorizedResume flag is
 * false.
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

public class PopupSetSchedule extends Activity 
{
	Context ct;
	public DatePicker datePick;
	public TimePicker timePick;
	/**
	 * True only when convo_schedule was positive as onCreate ran, so cancel keeps that earlier
	 * schedule.
	 */
	boolean editMode = false;
	/**
	 * Chat matched from the "convoID" extra by serverID; it stays null without a match.
	 */
	ObjectChat ch = null;
	/**
	 * Paired with registerReceiver in onCreate and unregisterReceiver in onDestroy; finishes the
	 * popup on "SIMPScreenOff".
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			try	{finish();}catch (Exception ex){sendBugReport(ct,ex);}
		}	};
	
	public void onResume()
	{
		super.onResume();
		// Finishes when onUserLeaveHint cleared the shared flag, so the popup does not reappear
		// after the user leaves the app.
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
		authorizedResume = true;
	}
	
	public void ok(View target)
	{
		try
		{
			Date dt = new Date();
			// Day 1 is set before year and month to avoid rollover: from Mar 31, setMonth(3) alone
			// would give Apr 31, which becomes May 1.
			dt.setDate(1);
			dt.setYear(datePick.getYear() - 1900);
			dt.setMonth(datePick.getMonth());
			dt.setDate(datePick.getDayOfMonth());
			dt.setHours(timePick.getCurrentHour());
			dt.setMinutes(timePick.getCurrentMinute());
			dt.setSeconds(0);
			Date dtNow = new Date();
			// Strict comparison, so only a moment before now is refused.
			if (dtNow.getTime() > dt.getTime())MessageBoxSimple(getString(R.string.nodateinpast), this);
			else 
			{
				convo_schedule = (long)dt.getTime();
				finish();
				// Flag set after finish so the screen resuming beneath this popup stays open.
				authorizedResume = true;
			}
		}	catch (Exception ex)
		{	sendBugReport(ct, ex);	}
	}
	
	public void cancel(View target)
	{
		// In edit mode cancel keeps the stored schedule; otherwise convo_schedule returns to 0.
		if (!editMode)
		{
			convo_schedule = 0;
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
			String ourChatID = this.getIntent().getStringExtra("convoID");
			// A missing extra falls back to "0" for the serverID comparison.
			if (ourChatID == null) ourChatID = "0";
			// No break here, so the last chat with a matching serverID is kept.
			for (int i = 0; i < currentSIMPUser.chats.size(); i++)
			{
				if (currentSIMPUser.chats.get(i).serverID.equals(ourChatID))
				{
					ch = currentSIMPUser.chats.get(i);
				}
			}
			setContentView(R.layout.schedule_sms);
			datePick = (DatePicker) this.findViewById(R.id.sched_date);
			timePick = (TimePicker) this.findViewById(R.id.sched_time);
			LinearLayout orient = (LinearLayout) findViewById(R.id.sched_orient);
			Display dis = getWindowManager().getDefaultDisplay();  
			// Wider than tall places the pickers in a row; otherwise they form a column.
			if (dis.getWidth() > dis.getHeight())
			{
				orient.setOrientation(LinearLayout.HORIZONTAL);
			}
			else
			{
				orient.setOrientation(LinearLayout.VERTICAL);
			}
			android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
	        params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	        params.gravity = Gravity.CENTER;
	        getWindow().setAttributes(params);
			Date dt;
			if (convo_schedule > 0)
			{
				dt = new Date((long)convo_schedule);
				editMode = true;
			}
			else dt = new Date();
			// getYear is years since 1900, so init adds 1900 back; month stays 0-based.
			int year = dt.getYear();
			int month = dt.getMonth();
			int day = dt.getDate();
			int hour = dt.getHours();
			int min = dt.getMinutes();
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
		}	catch (Exception ex)
		{	sendBugReport(ct, ex);	}
	}
	/**
	 * Rebuilds the chosen moment, with seconds zeroed, in the device's zone, and adds one
	 * "association: date time" line for each chat contact whose non-empty timezone differs from
	 * the user's.
	 */
	public void updateZones()
	{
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
				// Section 0 searches social profiles; otherwise business profiles and then
				// directory profiles are searched.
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
					// Runs after the business search too, so a directory match replaces a business
					// match for the same number.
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
						// The Calendar only provides the TimeZone, which both formatters use to
						// show dt as that contact's local time.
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
		// With no differing zones, the moment is formatted once in the device's own zone after a
		// fixed heading.
		if (numTZContacts == 0)
		{
			java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
			java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			
			String msg = getString(R.string.allcontactswillreceive) + "\n";
			msg += df.format(dt) + " " + tf.format(dt);
		}
	}
}
