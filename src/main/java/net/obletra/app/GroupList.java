/*
 * Lists the current user's profile groups for the current section as GroupItem rows in a
 * dialog-sized window, with buttons to add a group or close. redraw empties the container and
 * rebuilds it from profileGroups. It runs from onCreate and again on every onResume, so groups
 * added, edited or deleted elsewhere appear on return. authorizedResume is cleared when the user
 * leaves through the home key, unless done or groupAdd set skipHint.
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
import android.widget.LinearLayout;

public class GroupList extends Activity {

	LinearLayout items;
	Context ct; 
	long gid = 0;
	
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
	    // On first display redraw runs twice, from onCreate and then onResume; removeAllViews
	    // keeps the rows from doubling.
	    redraw();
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
       setContentView(R.layout.group_list);
       items = (LinearLayout)findViewById(R.id.chatwindow);
               
       WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
       Display display = getWindowManager().getDefaultDisplay();
       attrs.width = display.getWidth()-40;
       attrs.gravity = Gravity.CENTER;
       getWindow().setAttributes(attrs);
       
       redraw();
    }
    
    public void done(View target)
    {
    	SIMPBackgroundService.authorizedResume=true;
    	skipHint = true;
        finish();
    }
    
    public void groupAdd(View target)
    {
    	SIMPBackgroundService.authorizedResume=true; 
    	// Stops the leave hint caused by opening AddGroup from clearing authorizedResume; onResume
    	// resets skipHint.
    	skipHint = true;
     	startActivity(new Intent(ct, AddGroup.class));
    }
    
    public void redraw()
    {
	 try
	 {	
	  items.removeAllViews();
	  
	  for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.profileGroups.size(); i++)
	  {  
		ProfileGroup pt = SIMPBackgroundService.currentSIMPUser.profileGroups.get(i);
	    
		// business is compared directly with inSection, so inSection 1 shows only groups whose
		// business is 1.
		if (pt.business==SIMPBackgroundService.currentSIMPUser.inSection)
		{
	     GroupItem gi = new GroupItem(this);
	     gi.setVisibility(View.VISIBLE);
	     gi.initialize(pt.name, pt.id);
	     items.addView(gi);
		}
	   }
	 }
	 catch (Exception ex2) 
     {
     	SIMPBackgroundService.sendBugReport(ct, ex2);	
     }
    }
}
