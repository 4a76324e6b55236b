/*
 * Sets the master call-recording volume and a volume for each call route in CallRouteSelect.routes
 * through sliders in a centered popup. Every slider runs 0 to 200 and maps its position p to a
 * gain of 1.009^p - 1, so 0 gives 0, 100 about 1.45 and 200 about 5.0. A route whose ivolume is -1
 * follows the master, and the master listener copies its value onto those sliders while skipSeek
 * stops their own listener from reacting. Each change sets Call.updatevolume and saves GEN data,
 * and onPause pushes every route's volume through setRouteVolume. onResume closes the popup unless
 * authorizedResume is set.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import net.obletra.app.CallRouteSelect.C_Route;
import net.obletra.app.SIMPBackgroundService.DataType;

public class PopupRecordVolumeSlider extends Activity {
	
    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
	    SIMPBackgroundService.authorizedResume = false;
    }
    

    
	@Override
    public void onPause() {
        super.onPause();
        // Every route is pushed on each pause, whether or not its slider was moved.
        for (int i = 0; i < CallRouteSelect.routes.size(); i++) {
        	SIMPBackgroundService.setRouteVolume(CallRouteSelect.routes.get(i).path, CallRouteSelect.routes.get(i).ivolume, CallRouteSelect.routes.get(i).volume);
        }
    }
    
    
	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
	    SIMPBackgroundService.authorizedResume = true;
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (SIMPBackgroundService.authorizedResume == false)
	    	finish();
	 }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ct = this;
		try
		{
	        setContentView(R.layout.popup_record_slider);
	        WindowManager.LayoutParams params = getWindow().getAttributes();
	        
	        params.gravity = Gravity.CENTER;
	        params.width = ActivityViewConvoList.dwidth - 20;
	        getWindow().setAttributes(params);
	        
	        seekrecvolume = (SeekBar)findViewById(R.id.call_rec_volume);
	        // Same 0 to 200 range as the route sliders, so one progress value can be copied
	        // directly between them.
	        seekrecvolume.setMax(200);
	  	    seekrecvolume.setProgress(SIMPBackgroundService.Call.irecvolume);  	        
	  	  
	  	    // One TextView label and then one SeekBar are appended per route, and the master
	  	    // listener walks these children by index.
	  	    final LinearLayout ll = (LinearLayout)this.findViewById(R.id.layout_mic_list);
	  	    
	  	    for (int i = 0; i < CallRouteSelect.routes.size(); i++) {
	  	    	// add to list
	  	    	String n = CallRouteSelect.routes.get(i).name;
	  	    	TextView name = new TextView(this);
	  	    	name.setVisibility(View.VISIBLE);
	  	    	name.setText(n + ":");
	  	    	// A route is marked when its path matches Call.cob's path (compared with ==) and
	  	    	// cob.used is set; the slider below gets the same colour.
	  	    	if ((SIMPBackgroundService.Call.cob != null) && (SIMPBackgroundService.Call.cob.path == CallRouteSelect.routes.get(i).path) && (SIMPBackgroundService.Call.cob.used))
						name.setBackgroundColor(Color.rgb(100, 100, 0));
	  	    	ll.addView(name);
	  	    	
	  	    	SeekBar sb = new SeekBar(this);
	  	    	sb.setMax(200);
	  	    	// The route object rides on the slider's tag, so both listeners can find which
	  	    	// route a slider belongs to.
	  	    	sb.setTag(CallRouteSelect.routes.get(i));
	  	    	// -1 means the route follows the master, so its slider shows the master position.
	  	    	if (CallRouteSelect.routes.get(i).ivolume == -1)
	  	    		sb.setProgress(SIMPBackgroundService.Call.irecvolume);
	  	    	else
	  	    		sb.setProgress(CallRouteSelect.routes.get(i).ivolume);
	  	    	
	  	    	// highlight
					if ((SIMPBackgroundService.Call.cob != null) && (SIMPBackgroundService.Call.cob.path == CallRouteSelect.routes.get(i).path) && (SIMPBackgroundService.Call.cob.used))
						sb.setBackgroundColor(Color.rgb(100, 100, 0));
					
				  sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					      @Override
					      public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
					  	    	// Set while the code moves sliders itself, so those moves do not
					  	    	// save again or re-snap.
					  	    	if (skipSeek == true)
					  	    		return;

					  	    	C_Route r = (C_Route) seekBar.getTag();
					  	    	r.ivolume = seekBar.getProgress();
					  	    	// For example, progress 100 gives 1.009^100 - 1, about 1.45;
					  	    	// progress 0 gives volume 0.
					  	    	r.volume = (float)(Math.pow(1.009, r.ivolume) - 1);
					  	      // Dragging to 0 turns the route back into a master follower; its
					  	      // volume stays 0 until the master moves or the route is set again.
					  	      if (r.ivolume == 0)
					  	      	r.ivolume = -1;
					  	    	// signal update
					          SIMPBackgroundService.Call.updatevolume = true;
							      SIMPBackgroundService.saveData(DataType.GEN, "0");
							
							      // route follows the default volume again
							      if ((r.ivolume == -1) && (SIMPBackgroundService.Call.irecvolume > 0)) {
								    	skipSeek = true;
								    	seekBar.setProgress(SIMPBackgroundService.Call.irecvolume);
									    skipSeek = false;
							      }
					    }

					    public void onStartTrackingTouch(SeekBar seekBar) {}
					    public void onStopTrackingTouch(SeekBar seekBar) {}
				  });
			
				  ll.addView(sb);
	  	    }
	  	    
	  	    
		    // add listener
	  	    seekrecvolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			      @Override
			      public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
			    	// Reads the progress from the master slider field rather than the callback
			    	// arguments, then recomputes recvolume with the same curve.
			    	SIMPBackgroundService.Call.irecvolume = seekrecvolume.getProgress();
			    	SIMPBackgroundService.Call.recvolume = (float)(Math.pow(1.009, SIMPBackgroundService.Call.irecvolume) - 1);
				      SIMPBackgroundService.Call.updatevolume = true;
				      
				      // save settings
				      SIMPBackgroundService.saveData(DataType.GEN, "0");
				      
				      // update call routes tied to default
				      skipSeek = true;
				      // Visits every second child from index 3 and moves those with ivolume -1 to
				      // the new master value, with skipSeek set around the loop.
				      for (int i = 3; i < ll.getChildCount(); i = i + 2) {
				    	  C_Route r = (C_Route)ll.getChildAt(i).getTag();
				    	  if (r.ivolume == -1)
				    		  ((SeekBar)ll.getChildAt(i)).setProgress(SIMPBackgroundService.Call.irecvolume);
				      }
				      skipSeek = false;
			    }

				  public void onStartTrackingTouch(SeekBar seekBar) {}
				  public void onStopTrackingTouch(SeekBar seekBar) {}
			  });
	  	    
	  	    // A stored value of 200 or more is pulled down to 199; the change fires the listener
	  	    // above, which recomputes recvolume and saves again.
	  	    if (SIMPBackgroundService.Call.irecvolume >= 200)
	  	    	seekrecvolume.setProgress(199);
		}
		catch(Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct,ex);
		}
    }
 
    // Controls
    public SeekBar seekrecvolume;
    
    /**
     * Shared by both listeners; true only during the code's own setProgress calls.
     */
    boolean skipSeek = false;
    
    //Context
    Context ct;
}
