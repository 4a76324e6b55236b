/*
 * Last registration step: checks that the two password fields are non-empty and match, then
 * creates the first SIMPUser from the stored settings number, country and device ID. The new user
 * becomes current, is added to simpUsers and saved, gets a directory and a blank profile, has its
 * data loaded and the profile saved, and is logged in. After that the conversation list opens and
 * this popup finishes. All steps run in order on the UI thread inside one try block, so any
 * exception stops the rest and is sent to sendBugReport.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

public class PopupRegisterPassword extends Activity {
 
	@Override
	public void onResume() {
		super.onResume();

	}
	 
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

		        setContentView(R.layout.register_2);
		        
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
    		EditText txtPassword1 = (EditText)findViewById(R.id.register_password1);
    		EditText txtPassword2 = (EditText)findViewById(R.id.register_password2);
    		
    		
        		// The first field is checked for emptiness before the two are compared; either
        		// failure shows a message and leaves the popup open.
        		if (txtPassword1.getText().toString().equals("")) {
        			SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustselectapassword), this);		
        			return;
        		}
        		else if (!txtPassword1.getText().toString().equals(txtPassword2.getText().toString())) {
        			SIMPBackgroundService.MessageBoxSimple(getString(R.string.passwordsdonotmatch), this);
        			return;
        		}
    		
    		// store password
    		SIMPBackgroundService.getRegisterPassword(txtPassword1.getText().toString());
    		// The account number is taken from settings_number, which the earlier registration
    		// step is expected to have set.
    		SIMPBackgroundService.password = txtPassword1.getText().toString();
    		SIMPBackgroundService.mobile = SIMPBackgroundService.settings_number;
    		
    		// create first user
    		SIMPUser usernew = new SIMPUser();
    		usernew.country = SIMPBackgroundService.settings_country;
    		usernew.number = SIMPBackgroundService.mobile;
    		usernew.password = SIMPBackgroundService.password;
    		// The device ID doubles as the user's ttid, which names the user directory and is
    		// recorded as lastUser.
    		usernew.ttid = SIMPBackgroundService.settings_deviceID;
    		
    		// set current user to this
    		SIMPBackgroundService.currentSIMPUser = usernew;
    		SIMPBackgroundService.ttid = usernew.ttid;

    		// add to user list
    		SIMPBackgroundService.simpUsers.add(usernew);
    		SIMPBackgroundService.lastUser = usernew.ttid;
    		// Saved right after the add, so the list on disk includes the new user before anything
    		// further can fail.
    		SIMPBackgroundService.saveUsers();
    		
    		// create user directory
    		File userdir = new File(SIMPBackgroundService.main_path + usernew.ttid);
    		// The path is main_path and ttid joined with no separator, so main_path must end with
    		// one for the directory to sit inside it; mkdir creates only that last level.
    		if (!userdir.isDirectory())
    			userdir.mkdir();
    		
    		// create profile
    		SIMPBackgroundService.currentSIMPUser.myProfile = new ObjectProfile(true, SIMPBackgroundService.mobile, 0, "", "", "", "", "", "");
    		
    		// load user data
    		SIMPBackgroundService.loadDataX(SIMPBackgroundService.currentSIMPUser, this);
    		// The profile built above is in memory before loadDataX runs and is written out as
    		// PROFILE data after it.
    		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
	    	
	    	SIMPBackgroundService.authorizedResume = true;
	    	
	    	// Logs in with the same number, password and device ID that were just stored on the
	    	// new user.
	    	SIMPBackgroundService.login(SIMPBackgroundService.settings_number, SIMPBackgroundService.password, SIMPBackgroundService.settings_deviceID);
    		
	    	// go to main activity
	    	startActivity(new Intent(this, ActivityViewConvoList.class));

	    	// Closes this popup so the back key from the conversation list does not return to
	    	// registration.
	    	finish();
    	}
		catch(Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct,ex);
		}
    }


    
    // Controls
    public ImageView btnNext;
    public ProgressBar pleasewait;
    
    //Context
    Context ct;
}
