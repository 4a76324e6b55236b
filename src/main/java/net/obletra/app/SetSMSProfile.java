/*
 * Lets the user pick which of their numbers handles SMS and how: none (smsType 3), exclusive (2)
 * or shared (1). onCreate lists each user's number as a radio button, preselects the stored number
 * and mode, and calls done at once when a mode is set and messages wait in pendingSMS. done
 * requests missing permissions and returns, to be called again from onRequestPermissionsResult
 * once they are granted. It then stores the choice with the SIM's subscriber ID, asks Android to
 * make this app the default SMS app in exclusive mode, and for exclusive or shared mode moves each
 * waiting message into a local chat of the chosen user.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Date;

public class SetSMSProfile extends Activity
{
	LinearLayout items;
	Context ct;
	/**
	 * Set before opening another screen, such as a permission dialog or the default-SMS prompt, so
	 * that the next onUserLeaveHint is not counted as leaving the app.
	 */
	boolean skipHint = false;
	
	RadioGroup gr;
	
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// A skipped hint resets skipHint, so any later leave still closes the screen on resume.
		if (!skipHint) SIMPBackgroundService.authorizedResume = false;
		else skipHint = false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
		// Backing out drops the waiting messages, as later does.
		SIMPBackgroundService.pendingSMS.clear();
	}
	
	/**
	 * Postpones the choice: waiting messages are discarded and nothing is saved.
	 */
	public void later(View v)
	{
		SIMPBackgroundService.pendingSMS.clear();
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	public void onResume()
	{
		super.onResume();
		if (!SIMPBackgroundService.authorizedResume) finish();
	}
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}

	/**
	 * Closes the screen on the app's "SIMPScreenOff" broadcast; onDestroy unregisters it.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		public void onReceive(Context ctxt, Intent intent)
		{
			try
			{
				finish();
			} catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		
		try
		{
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.setsmsprofile);
			
			items = (LinearLayout)findViewById(R.id.chatwindow);
			
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			Display display = getWindowManager().getDefaultDisplay();
			params.width = display.getWidth() - 40;
			params.gravity = Gravity.CENTER;

			this.getWindow().setAttributes(params);
			
			// Built in code because the numbers come from simpUsers; the button holding the stored
			// smsNumber starts checked.
			gr = new RadioGroup(this);
			for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++)
			{
				RadioButton cx = new RadioButton(this);
				cx.setText(SIMPBackgroundService.simpUsers.get(i).number);
				gr.addView(cx);
				if (SIMPBackgroundService.simpUsers.get(i).number.equals(SIMPBackgroundService.smsNumber)) cx.setChecked(true);
			}
			items.addView(gr);
			
			RadioButton bnone = ((RadioButton)findViewById(R.id.smsOptNone));
			RadioButton bexc = ((RadioButton)findViewById(R.id.smsOptExclusive));
			RadioButton bshared = ((RadioButton)findViewById(R.id.smsOptShared));
			
			// Preselects the stored mode; with smsType 0, none of the three options is checked.
			if (!bnone.isChecked() && SIMPBackgroundService.smsType == 3) bnone.setChecked(true);
			if (SIMPBackgroundService.smsType == 2) bexc.setChecked(true);
			if (SIMPBackgroundService.smsType == 1) bshared.setChecked(true);
			
			// With a mode already chosen and messages waiting, done processes them with no user
			// input and finishes the activity.
			if (SIMPBackgroundService.smsType > 0 && SIMPBackgroundService.pendingSMS.size () > 0) done(items);
		} catch (Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// Both flags are set so that returning from the dialog neither closes the screen on resume
		// nor on the next leave hint.
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		if (requestCode == 104)
		{
			// A grant runs done again, which now passes this permission check and moves on to the
			// next one or to saving; a denial leaves the screen open.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				done(items);
			}
		}
		else if (requestCode == 106)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				done(items);
			}
		}
	}
	
	public void done(View v)
	{
		try
		{
			RadioButton bnone = ((RadioButton)findViewById(R.id.smsOptNone));
			RadioButton bexc = ((RadioButton)findViewById(R.id.smsOptExclusive));
			RadioButton bshared = ((RadioButton)findViewById(R.id.smsOptShared));
			
			if (!bnone.isChecked() && !bexc.isChecked() && !bshared.isChecked())
			{
				SIMPBackgroundService.MessageBoxSimple("Please select an action above!", ct);
				return;
			}
			
			// Permission 104 is needed only for exclusive or shared mode, while permission 106
			// below is needed in every mode.
			if (bexc.isChecked() || bshared.isChecked())
			{
				if (!ActivityGetPermissions.havePermission(ct, 104))
				{
					skipHint = true;
					SIMPBackgroundService.authorizedResume = true;
					ActivityGetPermissions.askPermission(ct, 104);
					return;
				}
				
			}
			
			if (!ActivityGetPermissions.havePermission(ct, 106))
			{
				skipHint = true;
				SIMPBackgroundService.authorizedResume = true;
				ActivityGetPermissions.askPermission(ct, 106);
				return;
			}
			
			String num = "";
			
			// The last checked button wins, and num stays empty when none is checked.
			for (int i = 0; i < gr.getChildCount(); i++)
			{
				RadioButton radio=(RadioButton)gr.getChildAt(i);
				if(radio.isChecked()) 
				{
					num =  radio.getText().toString();
				}
			}
			
			// A number is required unless the mode is none, in which case an empty number is
			// saved.
			if (num.equals("") && !bnone.isChecked())
			{
				SIMPBackgroundService.MessageBoxSimple("Please select your mobile number to proceed!", ct);
				return;
			}
			
			if (bnone.isChecked()) SIMPBackgroundService.smsType = 3;
			if (bexc.isChecked()) SIMPBackgroundService.smsType = 2;
			if (bshared.isChecked()) SIMPBackgroundService.smsType = 1;
			
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = manager.getSubscriberId();
			
			SIMPBackgroundService.smsNumber = num;
			SIMPBackgroundService.smsIMSI = imsi;
			SIMPBackgroundService.lastReminder = new Date().getTime();
			// Counts this answer as one more reminder and stamps it with the current time.
			SIMPBackgroundService.reminderCount++;
			
			SIMPBackgroundService.setNativeIMSI(imsi, num, SIMPBackgroundService.smsType);
			
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
			SIMPBackgroundService.authorizedResume = true;
			
			// Exclusive mode asks the system, on KitKat and later, to make this package the
			// default SMS app; older versions get no prompt.
			if (SIMPBackgroundService.smsType == 2)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					Telephony.Sms.getDefaultSmsPackage(ct);

					Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ct.getPackageName());
					SIMPBackgroundService.authorizedResume = true;
					skipHint = true;
					startActivity(intent);
				}
			}
			
			// finish only schedules the close, so the pending messages below are still moved.
			finish();
			
			if (SIMPBackgroundService.smsType == 1 || SIMPBackgroundService.smsType == 2)
			{
				String mPhoneNumber = SIMPBackgroundService.smsNumber;
				String mCountry = SIMPBackgroundService.settings_country;

				// The country of the user owning the chosen number, falling back to the general
				// setting, is used to normalise each sender.
				for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++)
				{
					if (SIMPBackgroundService.simpUsers.get(i).number.equals(mPhoneNumber))
					{
						mCountry = SIMPBackgroundService.simpUsers.get(i).country;
					}
				}
				
				boolean isLive = true;
				
				ArrayList<ObjectChat> myChats = null;
				SIMPUser us = null;
				
				for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++)
				{
					if (SIMPBackgroundService.simpUsers.get(i).number.equals(mPhoneNumber))
					{
						myChats = SIMPBackgroundService.simpUsers.get(i).chats;
						us = SIMPBackgroundService.simpUsers.get(i);
					}
				}
				
				for (int i = 0; i < SIMPBackgroundService.pendingSMS.size(); i++)
				{
					String msgFrom = SIMPBackgroundService.pendingSMS.get(i).number;
					String msgBody = SIMPBackgroundService.pendingSMS.get(i).message;
						
					// An exception here ends processing through the outer catch and leaves the
					// remaining messages in pendingSMS.
					msgFrom = CountryManager.fixNumber(msgFrom, mCountry);

					ObjectChat ch = null;
					
					for (int j = 0; j < myChats.size(); j++)
					{
						ObjectChat chat = myChats.get(j);
						// Only local chats (server ID starting with "-") are matched, and chats
						// with no contacts are skipped before the first contact is read.
						if (chat.serverID.startsWith("-"))
						{
							if (chat.contacts.size() == 0) continue;
							if (chat.contacts.get(0).equals(msgFrom))
							{
								ch = chat;
								break;
							}
						}
					}
					
					// isLive is always true, so an existing chat is loaded before new messages are
					// added.
					if (isLive)
					{
						if (ch != null)
						{
							if (!ch.isLoaded) ch.loadFull(us);
						}
					}
					if (ch == null)
					{
						ch = new ObjectChat();
						ch.archived = false;
						ch.business = false;
						ch.contacts.add(msgFrom);
						// A new chat starts at the current time, while chats created by the import
						// start at 0 and take the latest message date.
						ch.last_time = new Date().getTime();
						ch.left = false;
						ch.locked = false;
						ch.newMessages = 0;
						ch.serverID = "-" + msgFrom;
						ch.subject = "";
						myChats.add(ch);
					}
					
					// The ID is the current time in seconds, the form that PopupImportSMS also
					// checks for duplicates; the next waiting messages take the next seconds.
					int mid = (int)((new Date().getTime()) / 1000) + i;

					// The chat stores the current time in milliseconds; addSMS below gets the same
					// moment in seconds.
					ch.addMessage(us, msgFrom, msgBody, 1, Integer.toString(mid), 0, new Date().getTime(), "0", "", 0, "");

					long stamp = new Date().getTime();
					stamp /= 1000;

					SIMPBackgroundService.addSMS(msgFrom, mPhoneNumber, msgBody, 0, ch.serverID, Integer.toString(mid), mPhoneNumber, stamp, 0);
					
					// Saved after each message, under the chosen user rather than the current one.
					SIMPBackgroundService.saveData(us, SIMPBackgroundService.DataType.CONVO, ch.serverID);
				}
				// Cleared only after every waiting message was stored.
				SIMPBackgroundService.pendingSMS.clear();
			}
		} catch (Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
}
