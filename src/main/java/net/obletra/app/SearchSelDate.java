/*
 * An activity that lets the user pick a start day and an end day for a search and returns both as
 * millisecond values. The pickers are prefilled from the "dstart" and "dend" extras. On OK the
 * values go back on the launching intent with result 1, and cancel returns result 0. It shares the
 * static SIMPBackgroundService.authorizedResume flag: leaving through a user leave hint clears it,
 * back and both buttons set it, and onResume finishes the activity when it is false. A
 * "SIMPScreenOff" broadcast also finishes it, through a receiver registered in onCreate and
 * unregistered in onDestroy.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Date;

public class SearchSelDate extends Activity {
	/**
	 * The from-date picker; ok reads it together with end to build the returned range.
	 */
	DatePicker start; 
	DatePicker end; 
	Context ct;
	LinearLayout llrot;
	
	@Override 
	public void onUserLeaveHint()
	{
	     super.onUserLeaveHint() ;
	     // Clearing the flag makes the next onResume finish this screen, so coming back to the app
	     // after leaving it does not reopen the picker.
	     SIMPBackgroundService.authorizedResume = false ;
	}
	
	@Override 
	public void onBackPressed()
	{
	     super.onBackPressed() ;
	     // Back counts as an in-app move, so a screen that checks the flag in onResume, as this
	     // one does, is not closed by it.
	     SIMPBackgroundService.authorizedResume = true ;
	}
	
	  @Override
	 public void onPause() { 
	super.onPause() ;  
	  
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        if(SIMPBackgroundService.authorizedResume == false) 
	        	finish() ;
	    }
	 
	 private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	try 
				{
				  // Finishing from the receiver closes the picker as soon as the app's screen-off
				  // broadcast arrives.
				  SearchSelDate.this.finish() ;
				} 
				catch (Exception e) 
				{
					SIMPBackgroundService.sendBugReport(ct, e);
			    }
	        }
	    };
    		
	public void onDestroy()
	{
		super.onDestroy() ;
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(onScreenOff) ;
	};
	
	public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        ct = this ;
        try { 
        registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
        setContentView(R.layout.search_sel_date);
        
        // A missing extra defaults to the current time, and the checks below also turn an explicit
        // 0 into now.
        long dstart = getIntent().getLongExtra("dstart", new Date().getTime()) ;
        long dend = getIntent().getLongExtra("dend", new Date().getTime()) ;
        if(dstart == 0)
        	dstart = new Date().getTime() ;
        if(dend == 0)
        	dend = new Date().getTime() ;
        
	  start = (DatePicker) findViewById(R.id.seldate_from);
	  end= (DatePicker) findViewById(R.id.seldate_to);
	  
		Date st = new Date(dstart) ;
		Date e = new Date(dend) ;
		  // Date.getYear counts from 1900, so 1900 is added back. Date and DatePicker both number
		  // months from 0, so getMonth passes through unchanged.
		  start.init(st.getYear() + 1900, st.getMonth() , st.getDate(), null);
		  end.init(e.getYear() + 1900, e.getMonth() , e.getDate(), null);
	  
	  llrot = (LinearLayout) findViewById(R.id.llrotator);
	  
	  Display d = getWindowManager().getDefaultDisplay();
	    // A landscape display lays the two pickers side by side; otherwise they are stacked.
	    if(d.getWidth() > d.getHeight())
	    	llrot.setOrientation(LinearLayout.HORIZONTAL);
	    else 
	    	llrot.setOrientation(LinearLayout.VERTICAL);
	        
	    WindowManager.LayoutParams wlp = getWindow().getAttributes();
	    // The window spans the display width less 40 pixels, centred, so a small margin shows on
	    // each side.
	    wlp.width = getWindowManager().getDefaultDisplay().getWidth() - 40 ;
	    wlp.gravity = Gravity.CENTER;
	    getWindow().setAttributes(wlp);

	    
	  
	  
        } 
        catch (Exception e) 
		{
        	// Any setup failure is reported, and the activity stays open in whatever state it
        	// reached.
        	SIMPBackgroundService.sendBugReport(ct, e);
        } 
        
    }
	
	
	
	public void ok(View e)
	{
		
		SIMPBackgroundService.authorizedResume = true ;
		// Each date starts from now, so the returned millisecond value keeps the current time of
		// day rather than midnight.
		Date st = new Date();	
		// start from the 1st so changing year/month cannot roll over into the next month
		st.setDate(1);
		st.setYear(start.getYear() - 1900);
		st.setMonth(start.getMonth());
		st.setDate(start.getDayOfMonth());
		long longstart = st.getTime() ;
		
		Date ed = new Date();	
		ed.setDate(1);
		ed.setYear(end.getYear() - 1900);
		ed.setMonth(end.getMonth());
		ed.setDate(end.getDayOfMonth());
		long longend = ed.getTime() ;
		
		// Only an end strictly before the start is rejected; picking the same day for both gives
		// equal values and passes.
		if(longend < longstart)
		{
			try {
				// A failure while showing the message is ignored, and the activity stays open for
				// another choice.
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.startdatemustbeearlier), ct);
			} catch (Exception e1) {
			}
			return ;
		}
		
		// The result replaces the extras on the intent that launched this screen, so the caller
		// reads "dstart" and "dend" back under the same keys.
		getIntent().putExtra("dstart", longstart);
		getIntent().putExtra("dend", longend);
		setResult(1, getIntent());
		finish() ;
	}
	
	public void cancel(View e)
	{
		SIMPBackgroundService.authorizedResume = true ;
		
		// Result 0 returns the launching intent with its extras as they came in.
		setResult(0, getIntent());
		finish() ;
	}
	
	

}
