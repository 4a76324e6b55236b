/*
 * Shows sync progress while the current user's stopNotices flag is true. A runnable posted on the
 * text view redraws once a second and closes the screen when there is no user or the flag is
 * cleared. redraw derives percent, buffered events, ETA and elapsed time from
 * SIMPBackgroundService values. The timing fields are static, so the elapsed clock carries across
 * instances until endMe zeroes timeStart.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

public class PopupSyncWindow extends Activity {
	Context ct;
	ProgressBar pb;
	TextView tv;
	
	static int itemsProcessed=0;
	static int lastItemsCount=0;
	static long eta=0;
	/**
	 * 0 means not started; the first redraw stamps the current time in milliseconds.
	 */
	static long timeStart=0;
	static long timeEnd=0;
	static long elapsed;
	
    @Override
    public void onPause() {
        super.onPause();
        tv.removeCallbacks(myRun);
    }
    
    @Override
    public void onResume() {
        super.onResume();
		
        // The first scheduled redraw comes 1 s after resume; onCreate has already drawn once.
        tv.postDelayed(myRun, 1000);
    }
    
    /**
     * Reschedules itself only while stopNotices holds; onPause removes it so no redraw runs while
     * paused.
     */
    Runnable myRun = new Runnable() {
         @Override
         public void run() {
        	 if (SIMPBackgroundService.currentSIMPUser!=null) {
	        	 if (SIMPBackgroundService.currentSIMPUser.stopNotices == true) {
	        		 redraw();
	        		tv.postDelayed(myRun, 1000); 
	        	 } else {
	        		endMe();
	        	 }
        	 } else {
        		 endMe();
        	 }
         }
     };
    
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        ct = this;
        
        
        try {
        	
	        setContentView(R.layout.sync);
		
			tv = (TextView) findViewById(R.id.sync_data);
			tv.setKeepScreenOn(true);
			
			pb = (ProgressBar) findViewById(R.id.sync_progress);
			pb.setMax(100);
			
			tv.setText("");
			pb.setProgress(0);
			
			redraw();
			
        }  catch (Exception e) { 
  			SIMPBackgroundService.sendBugReport(ct,e);
  		}

    }
	
	public void endMe() {
		// Zeroing makes the next window start its elapsed clock from scratch.
		timeStart = 0;
		finish();
	}
	
	public void redraw() {
		
		try {
				if (SIMPBackgroundService.currentSIMPUser != null) {
		            if (SIMPBackgroundService.currentSIMPUser.stopNotices != true) {
		            	endMe();
		            	return;
		            }
            	} else {
            		endMe();
            		return;
            	}
		     	
		     	int eID = SIMPBackgroundService.getLastEventID();
		     	// Clamped so a negative id counts as 0 and the total is at least 1, which keeps
		     	// the division below defined.
		     	if (eID<0) { eID=0; }
		     	int eTotal = SIMPBackgroundService.getEventFinal();
		     	if (eTotal<1) { eTotal=1; }
		     	
		     	// Example: eID 10 of eTotal 40 gives 25%.
		     	int percent = (int) (((double) eID / (double) eTotal) * 100);
		     	
		     	if (percent<0) { percent=0; }
		     	if (percent>100) { percent=100; }
		     	
		     	Date simpDate = new Date(SIMPBackgroundService.syncDate);

		     	String ttl = percent + "%";
		     	
		     	int eventsCount = SIMPBackgroundService.getEventCount();
		     	if (eventsCount<=0) { eventsCount=0; }
		     	
		     	
		     	if (timeStart==0) {
		     		timeStart = new Date().getTime();
		     	}
		     	
		     	// Whole seconds since timeStart; clamped at 0 in case the clock goes backwards.
		     	long elapsedLoc = (new Date().getTime()-timeStart)/1000;
		     	if (elapsedLoc<0) { elapsedLoc=0; }
		     	elapsed = elapsedLoc;
		     	
		     	// On first second etc, we are overestimating for a bit
		     	long eta_now = (long) ((( ((double) elapsedLoc)/(double) ((eID==0) ? 1 : eID)) * ((double) eTotal)) - elapsedLoc);
		     	
		     	eta = eta_now;
		     	if (eta<0) { eta = 0; }
		     	
		     	ttl += "\n" + eventsCount + " events buffered";
		     	
		     	ttl += "\nEvent Progress: "  + eID + " of " + eTotal;
		    	// Seconds formatted as h:mm:ss, e.g. 3725 becomes 1:02:05.
		    	ttl += "\nETA: " + String.format("%d:%02d:%02d", eta / 3600, (eta % 3600) / 60, eta % 60) + " - Elapsed: " + String.format("%d:%02d:%02d", elapsed / 3600, (elapsed % 3600) / 60, elapsed % 60);
		    	
		    	ttl += "\n\nPosition: " + simpDate.toString();
		    			
		    	tv.setText(ttl);
		    	pb.setProgress(percent);
	    	
	    	
		} catch (Exception e) { 
  			SIMPBackgroundService.sendBugReport(ct,e);
		}
	}
	
}
