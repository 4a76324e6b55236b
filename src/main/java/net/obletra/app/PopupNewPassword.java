/*
 * Takes a new password entered twice and, if it is valid, sets up the account on this device. next
 * rejects an empty or mismatched entry, resets the password and reuses or creates the SIMPUser
 * whose ttid equals the device id. It then saves the users, creates the user's directory, sets a
 * blank profile, logs in and opens the conversation list. A receiver for the "SIMPScreenOff"
 * broadcast is registered in onCreate and unregistered in onDestroy, and it finishes the screen.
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

import java.io.File;

public class PopupNewPassword extends Activity {
	
	Context context;
	
	public void next(View vself) {
		try {

			TextView first = (TextView)findViewById(R.id.new_password_first);
			TextView second = (TextView)findViewById(R.id.new_password_second);
			
			String sFirst = first.getText().toString(); 
			String sSecond = second.getText().toString();
			
			// The empty check runs first, so two empty fields are rejected as missing rather than
			// accepted as a match.
			if (sFirst.equals("")) { 
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.youmustenterapasswordtocontinue), context);
				return;
			}
			
			if (sFirst.equals(sSecond) == false) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.passwordsdonotmatch), context);
				return;
			}
			
			// set the password
			SIMPBackgroundService.resetPassword(sFirst, "");
			SIMPBackgroundService.password = sFirst;
			SIMPBackgroundService.mobile = SIMPBackgroundService.settings_number;
			
			// do first time setup
			
			String sTTID;
			// make this user the current user
			boolean found = false;
			SIMPUser mu = null;
			for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
				// A user whose ttid equals the device id is reused. Otherwise a new SIMPUser is
				// filled in below and only then appended to simpUsers.
				if (SIMPBackgroundService.simpUsers.get(i).ttid 
						== SIMPBackgroundService.settings_deviceID) {
					found = true;
					mu = SIMPBackgroundService.simpUsers.get(i);
					break;
				}
			}
			
			if (found == false) { mu = new SIMPUser(); }
		
			mu.country = SIMPBackgroundService.settings_country;
			mu.number = SIMPBackgroundService.mobile;
			mu.password = SIMPBackgroundService.password;
			mu.ttid = SIMPBackgroundService.settings_deviceID;
			SIMPBackgroundService.ttid = mu.ttid;
			sTTID = String.valueOf(mu.ttid);
			SIMPBackgroundService.currentSIMPUser = mu;
			if (found == false) {
				SIMPBackgroundService.simpUsers.add(mu); } 
			
			SIMPBackgroundService.lastUser = mu.ttid;
			SIMPBackgroundService.saveUsers();

			// The per-user directory is named by the ttid under main_path and is created only when
			// it does not exist yet.
			File fNewDir = new File(SIMPBackgroundService.main_path + sTTID);
			if (!fNewDir.isDirectory()) {
				fNewDir.mkdir();
			}
			
			
			// set value we'll be saving to the server
			SIMPBackgroundService.currentSIMPUser.myProfile = new ObjectProfile 
			(true, SIMPBackgroundService.mobile, 0, "", "", "", "", "", "");
			
			// login reads the mobile and password values assigned above, so those assignments have
			// to come first.
			SIMPBackgroundService.login(SIMPBackgroundService.mobile, 
					SIMPBackgroundService.password, SIMPBackgroundService.settings_deviceID);

			startActivity(new Intent(this, ActivityViewConvoList.class));
			finish();
		} catch (Exception err) { 
			SIMPBackgroundService.sendBugReport(context, err);
		}

	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       context = this;
       try {
    	   
    	registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
    		   
       setContentView(R.layout.new_password);
       WindowManager.LayoutParams params = getWindow().getAttributes();
			params.gravity = Gravity.CENTER;
		   params.width = WindowManager.LayoutParams.FILL_PARENT;
		   getWindow().setAttributes(params);
       } catch (Exception err) { 
		   SIMPBackgroundService.sendBugReport(context, err);
	    	}

    }
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    
		 // Matches the registerReceiver call in onCreate.
		 unregisterReceiver(onScreenOff);
	    
	  }
	
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception err) { 
				SIMPBackgroundService.sendBugReport(PopupNewPassword.this.context, err);
	    	}

		}
	};
}
