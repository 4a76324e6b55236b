/*
 * Registration step that takes a numeric code, either typed in or read from a "ttsmsverify"
 * broadcast that is registered only while the activity is resumed. A broadcast message containing
 * "SIMP" has its digits copied into the code field and is submitted at once. onNextClick reduces
 * the input to digits and checks it on a background thread with getRegisterCode, posting the
 * result back to the UI. A zero result or code shows the invalid-code message and restores the
 * button; otherwise it opens PopupRegisterPassword and finishes.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PopupRegisterMobile extends Activity {
    
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so messages are only handled while this screen
		// is in front.
		unregisterReceiver(this.onBroadcast);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("ttsmsverify");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(this.onBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(this.onBroadcast, filter);
	}
	
	private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "msg" extra is used without a null check.
			String msg = intent.getStringExtra("msg");
			
			TextView txtCode = (TextView)findViewById(R.id.register_code);
			
			if (msg.contains("SIMP")) {
				// Everything but digits is dropped, e.g. "SIMP code 48-21" becomes "4821", and the
				// same path as the Next button runs with a null view.
				txtCode.setText(msg.replaceAll("[^0-9]", ""));
				onNextClick(null);
			}
		}
	};
	
    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = true;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
	    SIMPBackgroundService.authorizedResume = true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ct = this;
		try
		{
	        setContentView(R.layout.register);
	        
	        // link up controls
	        btnNext = (ImageView)findViewById(R.id.btnFINext);
	        
	        // progress bar
	        pleasewait = (ProgressBar)findViewById(R.id.fi_pleasewait);
	        pleasewait.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct,ex);
		}
    }
    
    public void onNextClick(View v) {
    	try
    	{
    		EditText txtCode = (EditText)findViewById(R.id.register_code);

    		int code = 0;
    		
    		// "12 34" becomes 1234, and empty input leaves code 0, which is rejected below; a
    		// digit string beyond int range throws here, before the spinner shows, and goes to
    		// sendBugReport.
    		String digits = txtCode.getText().toString().replaceAll("[^0-9]", "");
    		if (!digits.equals(""))
    			code = Integer.parseInt(digits);

    		// The button stays hidden while the check runs, so a second submission cannot start
    		// until a result is posted.
    		pleasewait.setVisibility(View.VISIBLE);
    		btnNext.setVisibility(View.GONE);
    		
    		// A final copy is needed for the anonymous thread to read the code.
    		final int xcode = code;
    		
    		Thread t = new Thread() {
    		    @Override
    		    public void run() {
    	    		// getRegisterCode is called even for code 0, and either a 0 result or a 0 code
    	    		// counts as invalid.
    	    		if ((SIMPBackgroundService.getRegisterCode(xcode) == 0) || (xcode == 0)) {
    		    		// The check runs off the UI thread, so view changes and the message box
    		    		// are posted through the progress bar.
    		    		pleasewait.post(new Runnable() {
    		       		     public void run() {
    		       		    	 try
    		       		    	 {
    		       		    		SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidcode), ct);
    		            		    pleasewait.setVisibility(View.GONE);
    		            	    	btnNext.setVisibility(View.VISIBLE);
    		       		    	 }
    		       		    	 catch(Exception ex)
	       		    			{}
		       		    	 }
		   		    	});

    		    	}
    		    	else
    		    	{
	    		    		pleasewait.post(new Runnable() {
	   		       		     public void run() {
	   		       		    	 
	   		       		    	pleasewait.setVisibility(View.GONE);
	       		    	    	btnNext.setVisibility(View.VISIBLE);

	       	    		    	// good to go.. launch final prompt
	        	    		    SIMPBackgroundService.authorizedResume = true;
	    	            	    // authorizedResume is set before the password step opens, then
	    	            	    // this popup finishes.
	    	            	    startActivity(new Intent(ct, PopupRegisterPassword.class));
	    	            		
	    	            		// finish
	    						finishMe();
	       		    	 
	       		    	 }
   		    	});

    		    		
    		    	}
    		    }
    		  };

    		  t.start();
    		

    	}
		catch(Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct,ex);
		}
    }
 
    // wrapper
    public void finishMe() {
    	// Lets the posted Runnable close the activity after starting the next step.
    	finish();
    }
    
    // Controls
    public ImageView btnNext;
    public ProgressBar pleasewait;
    
    //Context
    Context ct;
}
