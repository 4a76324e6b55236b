/*
 * Creates or edits a profile group in a dialog-sized window with a name field and three rights
 * checkboxes. onCreate reads the GroupID extra, and when it is non-zero it finds the matching
 * group for the current section and fills the form from it. done encodes the checkboxes into a
 * rights string, updates the found group or appends a new one, and sends the result with
 * SIMPBackgroundService.alterGroup. The shared authorizedResume flag is cleared when the user
 * leaves through the home key and set again on back, done or cancel.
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

public class EditGroup extends Activity {

	long existingID = 0;
	
	private CheckBox right_im, right_call, right_urgent;
    private EditText name;
	ProfileGroup existingGroup = null;
    
	/**
	 * Set by done just before finish, so the leave hint that follows does not clear
	 * authorizedResume.
	 */
	public boolean skipHint = false;
	
	@Override
	public void onUserLeaveHint()
	{
	    super.onUserLeaveHint();
	
	    if (skipHint)
	    	return;
	    
        SIMPBackgroundService.authorizedResume=false;
    }
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    SIMPBackgroundService.authorizedResume=true;
	}

	@Override
	public void onResume() {
	    skipHint = false;
	    super.onResume();
	}
	
	/**
	 * Finishes this window whenever the app broadcasts SIMPScreenOff.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent i) {
            try {
        		finish();
            }
            catch (Exception ex2) 
            {
            	SIMPBackgroundService.sendBugReport(c, ex2);	
            }
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

       super.onCreate(savedInstanceState);
       registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
       setContentView(R.layout.add_group);
       
       
       right_im = (CheckBox)findViewById(R.id.group_right_im);
   	   right_call = (CheckBox)findViewById(R.id.group_right_call);
   	   right_urgent = (CheckBox)findViewById(R.id.group_right_urgent);
       name = (EditText)findViewById(R.id.group_name);
       
       WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
       Display display = getWindowManager().getDefaultDisplay(); 
       // The window is 40 pixels narrower than the display and centered.
       attrs.width = display.getWidth()-40;
       attrs.gravity = Gravity.CENTER;
       getWindow().setAttributes(attrs); 
       
       Bundle extras = getIntent().getExtras();
	   existingID = (extras != null) ? extras.getLong("GroupID",0) : 0;
	   
	   if (existingID!=0)
	   {
		  int isBusiness = 0;
		   
		  // Only section 1 counts as business; any other inSection value matches groups whose
		  // business is 0.
		  if (SIMPBackgroundService.currentSIMPUser.inSection==1)
			  isBusiness = 1;
		  
		  for (int y=0; y<SIMPBackgroundService.currentSIMPUser.profileGroups.size(); y++)
		  {
			  ProfileGroup pt = SIMPBackgroundService.currentSIMPUser.profileGroups.get(y);
			  
			  // There is no break, so if several groups match, the last one fills the form and
			  // becomes existingGroup.
			  if (pt.id==existingID && pt.business==isBusiness)
			  {
				  name.setText(pt.name);
				  
				  // rights holds one digit per right in the order IM, call, urgent, for example
				  // "101". It needs at least three digit characters, or substring or parseInt
				  // throws.
				  int rightIM = Integer.parseInt(pt.rights.substring(0,1));
				  int rightCA = Integer.parseInt(pt.rights.substring(1,2));
				  int rightUr = Integer.parseInt(pt.rights.substring(2,3));
				  
				  if (rightIM==1)
					  right_im.setChecked(true);
				  else
					  right_im.setChecked(false);
				  
				  if (rightCA==1)
					  right_call.setChecked(true);
				  else
					  right_call.setChecked(false);
				  
				  if (rightUr==1)
					  right_urgent.setChecked(true);
				  else
					  right_urgent.setChecked(false);
				  
				  existingGroup = pt;
			  }
		  }
		  
	   }
    }
    
    public void done(View target)
    {
    	String grName = name.getText().toString();
    	String power = "";
    	
    	// Builds the string in the same order: IM and urgent checked with call unchecked gives
    	// "101".
    	if (right_im.isChecked())
    		power = "1";
    	else
    		power = "0";
    	
    	if (right_call.isChecked())
    		power = power + "1";
    	else
    		power = power + "0";
    	
    	if (right_urgent.isChecked())
    		power = power + "1";
    	else
    		power = power + "0";
    	
    	// A new group's id is the current time in milliseconds.
    	long ngid = new Date().getTime();
    	
    	if (existingID!=0)
    	{
    		ngid = existingID;
    		// Editing writes into the object found in onCreate, so existingGroup must have been
    		// set there.
    		existingGroup.name = grName;
    		existingGroup.rights = power;
    	}
    	else
    	{
    		ProfileGroup pn = new ProfileGroup(grName, ngid, SIMPBackgroundService.currentSIMPUser.inSection, power);
    		SIMPBackgroundService.currentSIMPUser.profileGroups.add(pn);
    	}
    	
    	SIMPBackgroundService.alterGroup(ngid, grName, power, SIMPBackgroundService.currentSIMPUser.inSection);
    	
	    SIMPBackgroundService.authorizedResume=true;
    	skipHint = true;
    	
        finish();
    }
    
    public void cancel(View target)
    {
	    SIMPBackgroundService.authorizedResume=true;
        finish();
    }

}
