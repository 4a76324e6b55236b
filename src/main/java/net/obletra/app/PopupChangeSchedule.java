/*
 * Lets the user pick a new date and time for the scheduled message held in
 * SIMPBackgroundService.convo_schedule_change_item. onCreate seeds the date and time pickers from
 * that item's stored millisecond time and sizes the window. ok builds a Date from the pickers,
 * rejects times before now, then stores the new time on the item and passes it to changeScheduled
 * with the conversation id from the intent. The shared static flag authorizedResume controls
 * closing: onUserLeaveHint clears it so the next onResume finishes the popup, while ok, cancel and
 * back set it. The "SIMPScreenOff" broadcast also closes the popup; onCreate registers its
 * receiver and onDestroy unregisters it.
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
import android.widget.TimePicker;

import java.util.Date;

public class PopupChangeSchedule extends Activity 
{
	Context ct;
	public DatePicker datePick;
	public TimePicker timePick;
	/**
	 * Holds "0" only until onCreate replaces it with the "convoID" intent extra.
	 */
	public String convoID = "0";
	 @Override
	 public void onResume()
	  {			   	
	      super.onResume();				    	
	      // A cleared flag means the user left through home or a similar route, so the popup
	      // closes itself rather than reappear.
	      if (!SIMPBackgroundService.authorizedResume)
	      	this.finish();
	  }
	  @Override
	  public void onUserLeaveHint() 
	  {  
		    super.onUserLeaveHint();
	        SIMPBackgroundService.authorizedResume = false;	        
	  }
	  @Override
      public void onBackPressed() 
      {  
          super.onBackPressed();
          // The flag is shared by all the popups, so setting it here lets whichever screen resumes
          // next pass its own onResume check.
          SIMPBackgroundService.authorizedResume = true;	
      }
	  public void ok(View view)
	  {
		  try
		  {
			  Date d = new Date();
			  // The day is set to 1 first so that later setters cannot roll over. For example, if
			  // today is the 31st and June is picked, setMonth(5) would turn June 31 into July 1.
			  d.setDate(1);
			  // Date.setYear takes years since 1900, so a picked year of 2030 is stored as 130.
			  d.setYear(datePick.getYear() - 1900);
			  d.setMonth(datePick.getMonth());
			  d.setDate(datePick.getDayOfMonth());
			  d.setHours(timePick.getCurrentHour());
			  d.setMinutes(timePick.getCurrentMinute());
			  d.setSeconds(0);
			  Date n = new Date();
			  // Only the minute is chosen, so picking the current minute fails. At 10:15:30, a
			  // pick of 10:15 gives 10:15:00, which is earlier than now, and the user gets the
			  // past-date message.
			  if (n.getTime() > d.getTime())
			  {
				  SIMPBackgroundService.MessageBoxSimple(getString(R.string.nodateinpast), this);				  
			  }
			  else
			  {
				  SIMPBackgroundService.convo_schedule_change_item.date = d.getTime();
				  SIMPBackgroundService.changeScheduled(SIMPBackgroundService.convo_schedule_change_item.messageID, convoID, d.getTime());
				  SIMPBackgroundService.authorizedResume = true;
				  finish();				  
			  }
		  }
		  catch (Exception e)
		  {
		      // When an error occurs, it is reported and the popup stays open.
		      SIMPBackgroundService.sendBugReport(ct, e);
		  }		 
	  }
	  public void cancel(View view)
	  {
		  SIMPBackgroundService.authorizedResume = true;
		  finish();		  
	  }
	  private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
      {
          @Override
          public void onReceive(Context context, Intent intent) 
          {
        	  try
        	  {
        		  finish();
        	  }
        	  catch (Exception e)
        	  {
        		  SIMPBackgroundService.sendBugReport(ct, e);
        	  }
          }
      };
      @Override
      public void onDestroy()
      {
    	  super.onDestroy();
    	  unregisterReceiver(onScreenOff);   	  
      }
	 
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
      ct = this;
      try
      {
    	  // The receiver is registered first in the try, so the unregisterReceiver call in
    	  // onDestroy has a registration to remove even if a later step throws.
    	  registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));   
	      setContentView(R.layout.schedule_sms);
	      Bundle extras = getIntent().getExtras();
	      convoID = extras.getString("convoID");	  
	      LinearLayout ll = (LinearLayout)findViewById(R.id.sched_orient);
	      Display display = getWindowManager().getDefaultDisplay();
	      // In landscape the pickers go side by side; otherwise they are stacked.
	      if (display.getWidth() > display.getHeight())
	      {
	    	  ll.setOrientation(LinearLayout.HORIZONTAL);
	      }
	      else
	      {
	    	  ll.setOrientation(LinearLayout.VERTICAL);
	      }
	      WindowManager.LayoutParams params = getWindow().getAttributes();
	      // The window is the display width minus 40 pixels, so a 1080-pixel display gives 1040.
	      params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	      params.gravity = Gravity.CENTER;
	      getWindow().setAttributes(params);
	      datePick = (DatePicker)findViewById(R.id.sched_date);
	      timePick = (TimePicker)findViewById(R.id.sched_time);
	      Date d = new Date(SIMPBackgroundService.convo_schedule_change_item.date);
	      // getYear counts years since 1900, so 1900 is added back. The zero-based month already
	      // matches what DatePicker expects.
	      int year = d.getYear() + 1900;
	      int month = d.getMonth();
	      int day = d.getDate();
  		  int hour = d.getHours();
  		  int minute = d.getMinutes();
  		  // The listener is null because the picker values are read only when ok is pressed.
  		  datePick.init(year, month, day, null);
  		  timePick.setCurrentHour(hour);
		  timePick.setCurrentMinute(minute);
      }
      catch (Exception e)
      { 
    	  SIMPBackgroundService.sendBugReport(ct, e); 
      }
	}	
}
