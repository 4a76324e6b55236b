/*
 * Shows the service's bandwidth text in a centred popup that refreshes itself, and offers a reset.
 * The first update runs 100 ms after onCreate and then reschedules itself every 1000 ms on the
 * text view. The popup closes on the "SIMPScreenOff" broadcast, or on resume after the user has
 * left the app, since onUserLeaveHint clears authorizedResume and back press sets it again.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class PopupBandwidthReport extends Activity {
	Context ct;
TextView tv;
	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume=false;
	}
	public void onBackPressed(){
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume=true;
		
	}
	public void onResume(){
		super.onResume();
			if(SIMPBackgroundService.authorizedResume ==false )
				finish();
		
	}
	/**
	 * Redraws at once, so the reset shows without waiting for the next one-second tick.
	 */
	public void resetUsage(View v){
		SIMPBackgroundService.resetUsage();
		tv.setText(SIMPBackgroundService.getBand());
	}
	
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
	    	PopupBandwidthReport.this.finish();
	    	}catch(Exception e){
	    		SIMPBackgroundService.sendBugReport(ct,e);
	    	}
	    }
	};
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct=this;
		try{
		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
		setContentView(R.layout.view_bandwidth_report);
		
		
		WindowManager.LayoutParams params = getWindow().getAttributes(); 
		params.gravity = Gravity.CENTER; 
		// The popup height is dheight from ActivityViewConvoList minus 20 pixels.
		params.height = ActivityViewConvoList.dheight-20;
		
		getWindow().setAttributes(params);
		
		tv = (TextView)findViewById(R.id.txtBandwidth);
        
		
		tv.postDelayed(new Runnable() {
			 
	        @Override
	        public void run() {
	        	updateView();
	        }
	    }, 100);
	
		}catch(Exception e){
	    	SIMPBackgroundService.sendBugReport(ct,e);
	    }
	}
	
	/**
	 * Each call posts the next one 1000 ms later on tv, forming a repeating refresh.
	 */
	public void updateView(){
		tv.setText(SIMPBackgroundService.getBand());
		tv.postDelayed(new Runnable() {
			 
			        @Override
			        public void run() {
			        	updateView();
			        }
			    }, 1000);
	}

}
