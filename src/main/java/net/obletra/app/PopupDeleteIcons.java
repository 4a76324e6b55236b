/*
 * Lists the user's custom icons as tappable images and deletes one after the user confirms. redraw
 * rebuilds the list from currentSIMPUser.icons. It skips ids below 10000 and any icon with neither
 * a large nor a small cached bitmap, and stores each id as a string tag on its view. A confirmed
 * delete removes the icon through the service and from the user's icon list, drops its view, saves
 * icon data and calls anyRemaining. anyRemaining shows a placeholder text once the list is empty.
 * The shared flag authorizedResume and the "SIMPScreenOff" receiver control closing, as in the
 * other popups.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupDeleteIcons extends Activity 
{
	 Context ct;
	 /**
	  * The icon container is filled by redraw and shrunk one view at a time by the delete handler.
	  * anyRemaining checks it for emptiness.
	  */
	 LinearLayout ll;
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
	        SIMPBackgroundService.authorizedResume = true;	    
	  }
	  @Override
	  public void onResume()
	  {			   	
	      super.onResume();				    	
	      if (!SIMPBackgroundService.authorizedResume)
	      	this.finish();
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

	 @Override
     public void onCreate(Bundle savedInstanceState) 
     {
	      super.onCreate(savedInstanceState);
	      ct = this;
	      try
	      {
	    	  registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
	    	  setContentView(R.layout.delete_icons);
	    	  ll = (LinearLayout)findViewById(R.id.icon_list);
	    	  redraw();
	      }
	      catch (Exception e)
	      {
	    	  SIMPBackgroundService.sendBugReport(ct, e);
	      }
	      
     }
	 
	 public void redraw()
	 {
		 try
		 {
			 ll.removeAllViews();
			 
			 int hh;
			 // densityDpi divided by 160 gives the scale factor, so 30 units become 90 pixels on a
			 // 480 dpi screen.
			 float density = getResources().getDisplayMetrics().densityDpi / 160f;
			 hh = (int)(30 * density);
			 for (int i=0; i < SIMPBackgroundService.currentSIMPUser.icons.icons.size(); i++)
			 {
	    	      int id = SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).id;
	    	      // only custom icons can be deleted
	    	      if (id < 10000) continue;
	    	      ImageView i1 = new ImageView(this);
	    	      i1.setMinimumHeight(hh);
	    	      i1.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	      BitmapDrawable bmp = SIMPBackgroundService.iCache.getLarge(id, ct);
	    	      if (bmp == null) 
	    	      {
	    	    	  bmp = SIMPBackgroundService.iCache.getSmall(id, ct); // Try to fallback
	    	    	  if (bmp == null)
	    	    	  {
	    	    		  // An icon with neither bitmap is logged and left out, so it cannot be
	    	    		  // deleted from this list.
	    	    		  SIMPBackgroundService.simpLog(0,  "ICON", " NO PRESENT ");
	    	    		  continue;
	    	    	  }
	    	      }
				   i1.setVisibility(ImageView.VISIBLE);	           
				   try
	        	   {
				     // The id goes into the tag because the click handler reads it back from the
				     // view it receives, not from the loop.
				     i1.setTag(Integer.toString(id));
				     i1.setImageDrawable(bmp);
	        	   }
	        	   catch (Exception e)
	        	   {
	        		  SIMPBackgroundService.simpLog(0, "ICON", " NO PRESENT 2");
	        	   }
				   i1.setOnClickListener(new View.OnClickListener() 
				   {
					   public void onClick(final View v) 
					   {
						   try
						   {
							   // The id is made final so the confirmation listener can capture it
							   // along with the view.
							   final int id = Integer.parseInt(v.getTag().toString());
							   
							   DialogInterface.OnClickListener dc = new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which) 
								   {
									   try
									   {
										   // iot is 1 only when inSection is 1. The same value
										   // goes to both the service and the local list so both
										   // act on the same section.
										   int iot = (SIMPBackgroundService.currentSIMPUser.inSection == 1) ? 1 : 0;
										   SIMPBackgroundService.deleteIcon(id, iot);
										   SIMPBackgroundService.currentSIMPUser.icons.deleteIcon(id, iot);
										   // Only this view is removed rather than redrawing
										   // everything, and anyRemaining then adds the
										   // placeholder if this was the last icon.
										   ll.removeView(v);										   
										   SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ICON, "0");
										   anyRemaining();
									   }
									   catch (Exception e)
									   {
										   SIMPBackgroundService.sendBugReport(ct, e);
									   }
								   }
							   };
							   SIMPBackgroundService.PromptSimple(getString(R.string.confirmdeleteicon), ct, dc);
						   }
						   catch (Exception e)
						   {
							   SIMPBackgroundService.sendBugReport(ct, e);
						   }
					   }
				   });     
				   ll.addView(i1);
			 }
			 // This call runs after the loop, so a user with no drawable custom icons sees the
			 // placeholder on first display.
			 anyRemaining();
		 }
		 catch (Exception e)
		 {
			 SIMPBackgroundService.sendBugReport(ct, e);
		 }
	 }
	 public void anyRemaining()
	 {
		 // The placeholder itself counts as a child, so repeated calls add at most one
		 // placeholder.
		 if (ll.getChildCount() == 0)
		 {
			 TextView tv = new TextView(this);
			 tv.setText(getString(R.string.nocustomiconstodelete));
			 tv.setTextColor(0xFF303030);
			 ll.addView(tv);
		 }
	 }
     public void done(View view)
     {
    	SIMPBackgroundService.authorizedResume = true;
	 	finish(); 
     } 
}
