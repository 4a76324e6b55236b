/*
 * Asks for the lock password of the current section and, on a match, turns on showLocked so locked
 * chats and messages are shown. ok checks a duress password first, then the section's three
 * password slots, and reports each outcome to PasswordLockOutManager, whose prePasswordPrompt
 * result decides whether input is disabled. Like the other popups, it closes on resume once
 * authorizedResume has been cleared, and on a SIMPScreenOff broadcast.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PopupHideLockAskPassword extends Activity {		
	Context ct;
	EditText tx;
	Button btnOk,btnCancel;
	
	public boolean skipHint=false;
	
	public void onUserLeaveHint()
	{
	     super.onUserLeaveHint();
	     // skipHint is used up here: one leave after changeLock is ignored, and later leaves clear
	     // authorizedResume again.
	     if (!skipHint)
	    	 	SIMPBackgroundService.authorizedResume=false;
	     else
	     {
	    	 skipHint=false;
	     }
	     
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
    		
	    	setContentView(R.layout.hidelock_askpass);
	    	
	    	btnOk=(Button) findViewById(R.id.btnUnlockOk);
	    	btnCancel=(Button) findViewById(R.id.fi_btnNext);
	    	tx=(EditText) findViewById(R.id.hidelock_password);
			
	    	// When prePasswordPrompt returns true the field and OK button are disabled, so no
	    	// attempt can be made from this screen.
	    	if (PasswordLockOutManager.prePasswordPrompt(ct, SIMPBackgroundService.currentSIMPUser))
			{
				tx.setEnabled(false);
				btnOk.setEnabled(false);
			}
	    	
        } catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
	
    public void ok(View v) {
    	try
    	{
    		boolean isValid=false;
    		
    		String pass=tx.getText().toString();
    		
    		// Checked before the real passwords; a match closes the popup and clears
    		// authorizedResume without showing locked items.
    		if (PasswordLockOutManager.verifyDuressPassword(ct, SIMPBackgroundService.currentSIMPUser, pass))
    		{
    			finish();
    			SIMPBackgroundService.authorizedResume=false;
    			return;
    		}
    		
    		// inSection 1 compares against the bus_lock slots, any other value against the lock
    		// slots. An empty entry never matches, and slots 2 and 3 are compared only when set.
    		if (SIMPBackgroundService.currentSIMPUser.inSection==1)
    		{
    			if (!pass.equals(""))
    		    	{
    		    		if (pass.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password1))
    		    			isValid=true;
    		    		if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password2.equals(""))
    		    			if (pass.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password2))
    		    				isValid=true;
    		    		if (!SIMPBackgroundService.currentSIMPUser.bus_lock_password3.equals(""))
    		    			if (pass.equals(SIMPBackgroundService.currentSIMPUser.bus_lock_password3))
    		    				isValid=true;
    		    	}
    		}
    		else
    		{
    			if (!pass.equals(""))
    	    	{
    	    		if (pass.equals(SIMPBackgroundService.currentSIMPUser.lock_password1))
    	    			isValid=true;
    	    		if (!SIMPBackgroundService.currentSIMPUser.lock_password2.equals(""))
    	    			if (pass.equals(SIMPBackgroundService.currentSIMPUser.lock_password2))
    	    				isValid=true;
    	    		if (!SIMPBackgroundService.currentSIMPUser.lock_password3.equals(""))
    	    			if (pass.equals(SIMPBackgroundService.currentSIMPUser.lock_password3))
    	    				isValid=true;
    	    	}
    		}
    		
    		if (isValid)
    		{
    			PasswordLockOutManager.validPassword(ct, SIMPBackgroundService.currentSIMPUser);
    			
    			// PopupForwardSelect checks this flag before listing locked chats.
    			SIMPBackgroundService.showLocked=true;
	    		SIMPBackgroundService.authorizedResume=true;
	    		
	    		finish();
	    		
	    		return;
    		}
			
		    	PasswordLockOutManager.triggerInvalidPassword(ct, SIMPBackgroundService.currentSIMPUser);
		    	
	    		SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpasswordornolockeditems), this);
	    		
	    		// Re-checked after a failure so input is disabled as soon as the lock-out manager
	    		// reports it.
	    		if (PasswordLockOutManager.prePasswordPrompt(ct, SIMPBackgroundService.currentSIMPUser))
				{
					tx.setEnabled(false);
					btnOk.setEnabled(false);
				}
    		
    	} catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
    public void cancel(View v) {
    	SIMPBackgroundService.authorizedResume=true;
    	// Cancelling also hides locked items again.
    	SIMPBackgroundService.showLocked=false;
    	finish();
    }
    public void changeLock(View v) {
    	SIMPBackgroundService.authorizedResume=true;
    	// This popup stays open beneath the selection screen; skipHint stops the switch from
    	// clearing authorizedResume.
    	skipHint=true;
    	startActivity(new Intent(this, PopupHideLockSelectPassword.class));
    }
      
    
}
