/*
 * Shows a keypad for entering a code of up to four digits and uses SIMPBackgroundService's static
 * authorizedResume flag to close itself when it is resumed without authorization. onCreate
 * inflates the keypad layout, then at once marks the resume as authorized, opens the conversation
 * list and finishes. A correct code checked by ok, a reset, or backing out of section 1 also lead
 * to the conversation list. A SIMPScreenOff broadcast closes the screen outright.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityBusinessSecurity extends Activity {

	Context ct;

	/**
	 * Set just before this activity deliberately starts another one, so the onUserLeaveHint that
	 * follows does not clear authorizedResume; onResume sets it back to false.
	 */
	boolean skipHint = false;
	boolean hasExit = false;
	String title = "";

    private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            redraw();
        }
    };

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity, not only while it is in front.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				finish();
			}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
		}
	};

	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Leaving by the user's own action, such as pressing Home, clears the flag, so the next
		// onResume finishes this screen instead of showing it again.
		if (skipHint == false) SIMPBackgroundService.authorizedResume = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
		if (SIMPBackgroundService.currentSIMPUser.inSection==1)
		{
			skipHint = true;
			SIMPBackgroundService.currentSIMPUser.inSection = 0;
			Intent intent = new Intent(ActivityBusinessSecurity.this, ActivityViewConvoList.class);
			startActivity(intent);
		}
	}

	public void onResume()
	{
		super.onResume();

		// Registered only while in front, with the matching unregister in onPause, so redraw runs
		// only for broadcasts that arrive while the screen is visible.
		registerReceiver(onBroadcast, new IntentFilter("ttmobilebsec"));

		skipHint=false;

		// Checked after skipHint is reset, so a return to this screen that did not pass through
		// one of the authorizing paths closes it immediately.
		if (SIMPBackgroundService.authorizedResume==false) finish();
	}

	public void onPause()
	{
		super.onPause();

		unregisterReceiver(onBroadcast);
	}
	
	public void redraw()
	{
		try
        {
            // When hasExit is set, the broadcast sends the user on to the conversation list
            // instead of refreshing the hint text.
            if (hasExit == true) {
                Intent intent = new Intent(ActivityBusinessSecurity.this, ActivityViewConvoList.class);
                startActivity(intent);
                finish();
				return;
            }

            TextView tvx = (TextView) findViewById(R.id.business_lock_hint);
            tvx.setText(title);

        }catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;

		try
		{
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.business_secure);
		
			skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			Intent intent = new Intent(ActivityBusinessSecurity.this, ActivityViewConvoList.class);
	    	startActivity(intent);
			finish();

		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
	}
	
	public String curEntry = "";
	
	public void add(String entry)
	{
		try
		{

			// Keeps only the last four digits: typing 5 onto "1234" drops the 1 and shows "2345".
			if (curEntry.length()==4) curEntry = curEntry.substring(1);

            curEntry = curEntry + entry;
            TextView tvx = (TextView) findViewById(R.id.secure_password);
            tvx.setText(curEntry);
        }catch(Exception e){ SIMPBackgroundService.sendBugReport(ct,e); }
	}
	
	
	public void btnone(View view)
	{
		add("1");
	}
	public void btntwo(View view)
	{
		add("2");
	}
	public void btnthree(View view)
	{
		add("3");
	}

	public void btnfour(View view)
	{
		add("4");
	}
	
	public void btnfive(View view)
	{
		add("5");
	}
	
	public void btnsix(View view)
	{
		add("6");
	}

	
	public void btnseven(View view)
	{
		add("7");
	}
	
	public void btneight(View view)
	{
		add("8");
	}
	
	public void btnnine(View view)
	{
		add("9");
	}
	
	public void btnzero(View view)
	{
		add("0");
	}

	public void ok(View view)
	{

		try
		{
			boolean pwdOK = false;
			// With no stored secure_code the entry goes to businessChallenge, where a result of 1
			// means accepted; otherwise it must equal the stored code exactly.
			if (SIMPBackgroundService.currentSIMPUser.secure_code.equals(""))
			{
				if (SIMPBackgroundService.businessChallenge(curEntry)==1) pwdOK = true;
			}else{
				if (SIMPBackgroundService.currentSIMPUser.secure_code.equals(curEntry)) pwdOK = true;
			}

			if (pwdOK==true)
			{
				skipHint = true;
				SIMPBackgroundService.authorizedResume = true;
				Intent intent = new Intent(ActivityBusinessSecurity.this, ActivityViewConvoList.class);
				startActivity(intent);
				finish();

			}else{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpassword), ActivityBusinessSecurity.this);
			}

			// The entry is cleared after every attempt, pass or fail, and add("") redraws the now
			// empty field.
			curEntry="";
			add("");
		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
	}
	
	public void reset(View view)
	{
        // Leaves the section without a code check and marks the next resume as authorized.
        SIMPBackgroundService.currentSIMPUser.inSection=0;
		skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			Intent intent = new Intent(ActivityBusinessSecurity.this, ActivityViewConvoList.class);
	    	startActivity(intent);
			finish();

	}

}
