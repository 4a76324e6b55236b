/*
 * Replaces the three lock passwords of the current section. If slot 1 of that section is set, the
 * entered current password must match one of its non-empty slots. All three new passwords are then
 * required, stored on currentSIMPUser, passed to setLock and saved. Leaving the app always clears
 * authorizedResume, so returning closes the popup, and a SIMPScreenOff broadcast closes it too.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PopupHideLockSelectPassword extends Activity {		
	Context ct;
	
	@Override
	public void onUserLeaveHint()
	{
	     super.onUserLeaveHint();
	     // There is no skipHint here; this activity starts no other activity.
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
		
		if (!SIMPBackgroundService.authorizedResume)
    	{
			finish();
    	}
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
	
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){  //Receiver object for Screen OFF events
        public void onReceive(Context c, Intent i){
	        try {
	        	 finish();
	        }
	        catch (Exception ex)
	        {
	        	SIMPBackgroundService.sendBugReport(ct, ex);
	        }
        	
        }
	 };
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	ct=this;
    	try
    	{
    		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
    		
	    	setContentView(R.layout.hidelock_selpass);
	    	
	    	TextView tlbl=(TextView)findViewById(R.id.hidelock_curpass_lbl);
    		EditText txt=(EditText)findViewById(R.id.hidelock_curpass);
    		// Visibility follows slot 1 of the current section.
    		if ((SIMPBackgroundService.currentSIMPUser.inSection==1 ? SIMPBackgroundService.currentSIMPUser.bus_lock_password1 : SIMPBackgroundService.currentSIMPUser.lock_password1).equals(""))
    		{
    			tlbl.setVisibility(View.GONE);
    			txt.setVisibility(View.GONE);
    		}
	    	
        } catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
	
    public void ok(View v) {
    	try
    	{
    		EditText txt=(EditText)findViewById(R.id.hidelock_curpass);
    		String tmp=txt.getText().toString();
    		// inSection 1 works on the bus_lock slots, any other value on the lock slots. The
    		// entry is accepted if it equals any non-empty slot; a mismatch shows a message and
    		// changes nothing.
    		if (SIMPBackgroundService.currentSIMPUser.inSection==1)
    		{
    			if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password1.equals(""))
    			{
        			boolean isValid=false;
    	    		if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password1.equals(""))
    	    		{
    	    			if (tmp.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password1))
    	    				isValid=true;
    	    		}
    	    		if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password2.equals(""))
    	    				if (tmp.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password2))
    	    					isValid=true;
    	    		if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password3.equals(""))
    	    				if (tmp.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password3))
    	    					isValid=true;
    	    		if (!isValid) { SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpassword), this); return; }
    			}
    		}
    		else
    		{
    			if (!SIMPBackgroundService.currentSIMPUser.lock_password1.equals(""))
    			{
        			boolean isValid=false;
    	    		if (!SIMPBackgroundService.currentSIMPUser.lock_password1.equals(""))
    	    		{
    	    			if (tmp.equals(SIMPBackgroundService.currentSIMPUser.lock_password1))
    	    				isValid=true;
    	    		}
    	    		if (!SIMPBackgroundService.currentSIMPUser.lock_password2.equals(""))
    	    				if (tmp.equals(SIMPBackgroundService.currentSIMPUser.lock_password2))
    	    					isValid=true;
    	    		if (!SIMPBackgroundService.currentSIMPUser.lock_password3.equals(""))
    	    				if (tmp.equals(SIMPBackgroundService.currentSIMPUser.lock_password3))
    	    					isValid=true;
    	    		if (!isValid) { SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpassword), this); return; }
    			}
    		}
    		
    		String pass1=((EditText)findViewById(R.id.hidelock_newpass)).getText().toString();
    		String pass2=((EditText)findViewById(R.id.hidelock_newpass2)).getText().toString();
    		String pass3=((EditText)findViewById(R.id.hidelock_newpass3)).getText().toString();
    		
    		// All three new fields must be filled; any empty one aborts with a message before
    		// anything is stored.
    		if ((pass1.equals("")) || (pass2.equals("")) || (pass3.equals("")))
    		{
    			SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustenterapasswordtocontinue), this);
    			return;
    		}
    		
    		if (pass1.equals(""))
    		{
    			pass1=pass2;
    			pass2=pass3;
    			pass3="";
    		}
    		if (pass1.equals(""))
    		{
    			pass1=pass2;
    			pass2=pass3;
    			pass3="";
    		}
    		if (pass2.equals(""))
    		{
    			pass2=pass3;
    			pass3="";
    		}
    		
    		// Each slot is written to the user object and passed to setLock with its own ID: "-1"
    		// to "-3" for lock_password1 to 3, "-4" to "-6" for bus_lock_password1 to 3, always
    		// with "-1" as the second argument.
    		if (SIMPBackgroundService.currentSIMPUser.inSection==1)
    		{
    			SIMPBackgroundService.currentSIMPUser.bus_lock_password1=pass1;
    			SIMPBackgroundService.setLock ("-4", "-1",pass1);
    			SIMPBackgroundService.currentSIMPUser.bus_lock_password2=pass2;
    			SIMPBackgroundService.setLock ("-5", "-1",pass2);
    			SIMPBackgroundService.currentSIMPUser.bus_lock_password3=pass3;
    			SIMPBackgroundService.setLock ("-6", "-1",pass3);
    		}
    		else
    		{
    			SIMPBackgroundService.currentSIMPUser.lock_password1=pass1;
    			SIMPBackgroundService.setLock ("-1", "-1",pass1);
    			SIMPBackgroundService.currentSIMPUser.lock_password2=pass2;
    			SIMPBackgroundService.setLock ("-2", "-1",pass2);
    			SIMPBackgroundService.currentSIMPUser.lock_password3=pass3;
    			SIMPBackgroundService.setLock ("-3", "-1",pass3);
    		}
    		
    		// Runs after all six fields are set, so the save sees the complete new set.
    		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
    		
    		// Turned off so locked items stay hidden until a password is entered again.
    		SIMPBackgroundService.showLocked=false;
    		SIMPBackgroundService.authorizedResume=true;
    		finish();
    	} catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
    /**
     * Leaves the passwords untouched; authorizedResume is set so the screen below can resume.
     */
    public void cancel(View v) {
    	SIMPBackgroundService.authorizedResume=true;
    	finish();
    }
      
    
}
