/*
 * Shows a form for creating a profile group from a name and three rights checkboxes, all of which
 * start checked. On Done, the rights become a three-character string of 1s and 0s and the group
 * gets an ID from the current time in milliseconds. The group is then added to the current user's
 * profileGroups and passed to SIMPBackgroundService.alterGroup for the user's current section.
 * Done, Cancel and Back set authorizedResume to true, a user-leave hint without skipHint sets it
 * false, and a SIMPScreenOff broadcast closes the screen.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Date;

public class AddGroup extends Activity
{
    private CheckBox right_im;
    private CheckBox right_call;
    private CheckBox right_urgent;
    private EditText name;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired; a
     * failure while finishing goes to sendBugReport instead of being thrown.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try  {
				AddGroup.this.finish();
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(context, e);
			}
		}

	
	};
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
    
    /**
     * done() sets this before finishing, so a user-leave hint that arrives afterwards leaves
     * authorizedResume alone; every resume resets it to false.
     */
    public boolean skipHint = false;
    
    @Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!skipHint) { SIMPBackgroundService.authorizedResume = false; }
	}
    
    
	@Override
		public void onBackPressed() {
	    	super.onBackPressed();
			SIMPBackgroundService.authorizedResume = true;
		}    
	   @Override
	   public void onResume() {
		   skipHint = false;
		   super.onResume();
	   }

    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
        setContentView(R.layout.add_group);
        right_im = (CheckBox) findViewById(R.id.group_right_im);
        right_call = (CheckBox) findViewById(R.id.group_right_call);
        right_urgent = (CheckBox) findViewById(R.id.group_right_urgent);
        name = (EditText) findViewById(R.id.group_name);
        right_im.setChecked(true);
        right_call.setChecked(true);
        right_urgent.setChecked(true);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        // The window is the display width less 40 pixels and centred, e.g. a 720-pixel display
        // gives a 680-pixel window.
        params.width = display.getWidth()-40;
        params.gravity = Gravity.CENTER;

        this.getWindow().setAttributes(params);
    }
    
    
    public void done(View v)
    {
        String n = name.getText().toString();
        
        // Rights are ordered im, call, urgent; e.g. im and urgent checked with call unchecked
        // gives "101".
        String rights = (right_im.isChecked()?"1":"0");
        rights += (right_call.isChecked()?"1":"0");
        rights += (right_urgent.isChecked()?"1":"0");
        
        // Generate new ID (phone's current time)
        Date date = new Date();
        long id = date.getTime();
        
        // The local list is updated first, then alterGroup gets the same id, name, rights and
        // section, so both hold identical values.
        SIMPBackgroundService.currentSIMPUser.profileGroups.add(new ProfileGroup(n, id, SIMPBackgroundService.currentSIMPUser.inSection, rights));
        
        SIMPBackgroundService.alterGroup(id, n, rights, SIMPBackgroundService.currentSIMPUser.inSection);
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        this.finish();
    }

    
    public void cancel(View v)
    {
    	SIMPBackgroundService.authorizedResume = true;
        this.finish();
    }
    
}
