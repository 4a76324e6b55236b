/*
 * Puts one contact, given by the number extra, into a single group of the current section. redraw
 * builds one checkbox per matching group and makes them act like radio buttons, keeping the chosen
 * id in path, where 0 means none. done writes path into group_id of each profile with that number,
 * in the business list for section 1 or the social list for section 0. It then saves the profile
 * data and sends the change with assignGroup; with path 0 it just closes. Here any leave hint
 * clears authorizedResume, and onResume closes the window when that flag is false.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class GroupSelect extends Activity {

	LinearLayout items;
	Context ct; 
	/**
	 * Selected group id, or 0 when no box is checked.
	 */
	public long path = 0;
	public String number = "";
	
	
	@Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    
        SIMPBackgroundService.authorizedResume=false;
    }
    
    @Override
	public void onBackPressed() {
	    super.onBackPressed();
	    SIMPBackgroundService.authorizedResume=true;
	}
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Closes the selection if the app was left in a way that did not set authorizedResume.
		if (!SIMPBackgroundService.authorizedResume)
			finish();
	}
    
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent i) {
            try {
        		finish();
            }
            catch (Exception ex2) 
            {
            	SIMPBackgroundService.sendBugReport(ct, ex2);	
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
       ct = this;
       registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
       setContentView(R.layout.group_select);
       items = (LinearLayout)findViewById(R.id.chatwindow);
               
       WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
       Display display = getWindowManager().getDefaultDisplay(); 
       attrs.width = display.getWidth()-40;
       attrs.gravity = Gravity.CENTER;
       getWindow().setAttributes(attrs); 
       Bundle extras = getIntent().getExtras();
       // Requires the caller to pass a number extra.
       number =extras.getString("number");
       redraw();
    }
    
    public void done(View target)
    {
    	if (path==0)
    	{
    		// None Selected
    		SIMPBackgroundService.authorizedResume=true;
    		finish();
    		return;
    	}
    	
    	// Add to user account!
    	
    	if (SIMPBackgroundService.currentSIMPUser.inSection==1)
    	{
	    	for (int t=0; t<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); t++)
	    	{
	    	 if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(t).number.equals(number))
	    	  SIMPBackgroundService.currentSIMPUser.businessProfiles.get(t).group_id=path;
	    	}
    	}
    	
    	if (SIMPBackgroundService.currentSIMPUser.inSection==0)
    	{
    	 for (int t=0; t<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); t++)
    	 {
    	  if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(t).number.equals(number))
    	    SIMPBackgroundService.currentSIMPUser.socialProfiles.get(t).group_id=path;
    	 }
    	}
    	
    	 SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
    	 SIMPBackgroundService.assignGroup(path, number, SIMPBackgroundService.currentSIMPUser.inSection);
	    
    	 SIMPBackgroundService.authorizedResume=true;
    	 finish();
    }
    
    public void cancel(View target)
    {
	    SIMPBackgroundService.authorizedResume=true;
        finish();
    }
    
    public void redraw()
    {
		 try
		 {	
		  items.removeAllViews();
		  
		  for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.profileGroups.size(); i++)
		  {  
			ProfileGroup pt = SIMPBackgroundService.currentSIMPUser.profileGroups.get(i);
			// Only the groups of the section in use are offered.
			if (pt.business != SIMPBackgroundService.currentSIMPUser.inSection) continue;
		    
		    CheckBox ch = new CheckBox(this);
		    ch.setVisibility(View.VISIBLE);
		    ch.setText(pt.name);
		    // The group id is kept in the tag as a string so the listener can tell the boxes
		    // apart.
		    ch.setTag(String.valueOf(pt.id));
		    
		    ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked)
					{
						long gid = Long.parseLong(buttonView.getTag().toString());
						
						// Uncheck others
						
						for (int i=0; i<items.getChildCount(); i++)
						{
							// Every child is a CheckBox, because redraw adds nothing else.
							CheckBox ch = (CheckBox)items.getChildAt(i);
							long gid_2 = Long.parseLong(ch.getTag().toString());
							
							// Unchecking another box fires its listener with false, which sets
							// path to 0. path is therefore assigned only after this loop, so the
							// new id wins.
							if (gid_2!=gid)
								ch.setChecked(false);
						}
						
						path = gid;
					}
					else
						path = 0;
				}
			});
		    
		    // i indexes the whole profileGroups list, so a box starts checked only when the first
		    // group overall belongs to this section. For example, with groups [social id 5,
		    // business id 7] in section 1, id 7 shows unchecked and path stays 0.
		    if (i==0)
		    	ch.setChecked(true);
		    
		    items.addView(ch);
		   }
		 }
		 catch (Exception ex2) 
	     {
	     	SIMPBackgroundService.sendBugReport(ct, ex2);	
	     }
    }
}
