/*
 * Launch screen that decides where the app goes next. onCreate sends the user to the permission
 * screen when needed. Otherwise it shows a progress bar and, after 50 ms, logs whether a push
 * token exists, uploads any native crash file, starts SIMPBackgroundService and starts
 * performStartup. performStartup waits for the service, tests connectivity, and on the UI thread
 * through han opens account selection, the call screen, the conversation list, or the setup flow
 * in loadCountrySel. loadCountrySel retries loading countries and opens either the first-identity
 * screen or an internet warning.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ActivityStartup extends Activity 
{
	public Handler han = new Handler();
	public ProgressBar bar;
	Context ct;
	public TextView warnStartup;

	public void finishMe() {
		this.finish();
	}
	
	/**
	 * Reads the whole file in 2048-byte chunks, turning each chunk into a String and appending it,
	 * then sends the text as a bug report.
	 */
	public void sendJNICrashFile() {
		// Send in any jni crash file
		File crashFile = new File(SIMPBackgroundService.main_path + "crash");
		if (crashFile.exists()) {
			try {
	      FileInputStream fstreamin = new FileInputStream(crashFile);
	      StringBuffer buffer = new StringBuffer("");
	      byte[] contents = new byte[2048];              
	      
	      int bytesRead = 0;              
	      String strFileContents;

	      try {
					while( (bytesRead = fstreamin.read(contents)) != -1){
					  strFileContents = new String(contents, 0, bytesRead);
						buffer.append(strFileContents);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}              
	      fstreamin.close();
	      
	      SIMPBackgroundService.sendBugReportStr(ct, buffer.toString());
	      // The file is deleted only after the report call returns. An IOException from opening or
	      // closing skips both the report and the delete.
	      crashFile.delete();
      } catch (IOException e) {
      	// Skip
      }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try 
		{
			// Installed first, so exceptions that escape on any thread from here on go to
			// TopExceptionHandler.
			Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
			super.onCreate(savedInstanceState);
			ct = this;
			
			if(ActivityGetPermissions.needsPermissions(this)) {				
				// The startup screen is finished before the permission screen starts, so it does
				// not stay on the back stack.
				finish();				
				Intent intent = new Intent(ct, ActivityGetPermissions.class);
				startActivity(intent);
				return;
			}
			
			this.setContentView(R.layout.startup);
			
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
		  // The dialog window is 40 pixels narrower than the display and centered.
		  params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
		  params.gravity = Gravity.CENTER;
	    this.getWindow().setAttributes(params);		
		  
			SIMPBackgroundService.showLocked = false;
			bar = (ProgressBar) findViewById(R.id.startup_progress);
			warnStartup = (TextView)findViewById(R.id.warn_startup);
			warnStartup.setVisibility(View.GONE);
			
			bar.postDelayed(new Runnable()
			{
	      @Override      
	      public void run()
	      {
	        try 
	        {
						// Only whether the token is null gets logged, never its value.
						String refreshedToken = FirebaseInstanceId.getInstance().getToken(); 
						if(refreshedToken != null)
						  Log.e("FIRE TOKEN STARTUP","Got this token on startup");
						else
						  Log.e("FIRE TOKEN ON STARTUP","Is null too");						
						
            sendJNICrashFile();
            
            // Start ttmobilechat service
				    Intent myservice = new Intent(ct, SIMPBackgroundService.class);
				    myservice.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    myservice.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    startService(myservice);
				    // Started after the service start request, because it waits for the service's
				    // isRunning flag.
				    performStartup.start(); 
	        } 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        	
	        	SIMPBackgroundService.sendBugReport(ct,e);
	        }
	      }
	    }, 50);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			SIMPBackgroundService.sendBugReport(ct,e);
		}		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		SIMPBackgroundService.setFireOn(0);
	}
	
	Thread performStartup = new Thread() 
	{

		@Override
		public void run() 
		{
			// Wait for service, then check
			while(SIMPBackgroundService.isRunning == false) 
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			final boolean xsuccess = SIMPBackgroundService.testOnline();
			// Used by the profile selection
			ActivitySelectAccount.isOnline = xsuccess;
			
			// Posted to han, which was created on the UI thread as a field, because this part
			// starts activities and changes views.
			han.post(new Runnable() { public void run() {
				try {
					// Always verify password before access
					if (SIMPBackgroundService.simpUsers.size() > 1
							|| (SIMPBackgroundService.currentSIMPUser != null && SIMPBackgroundService.currentSIMPUser.singlePassword)
							|| (SIMPBackgroundService.currentSIMPUser != null && SIMPBackgroundService.currentSIMPUser.offlinePassword && xsuccess == false)) {
						finishMe();
						// Redirect to Identity Selection page, optional auto ahead
						Intent s = new Intent(ActivityStartup.this.ct, ActivitySelectAccount.class);
						startActivity(s);
					}
					else {
						// An identity counts as set up when mobile is non-empty and ttid is
						// nonzero.
						if (SIMPBackgroundService.mobile != null && SIMPBackgroundService.mobile.equals("") == false && SIMPBackgroundService.ttid != 0) {
							// Identity already setup, run application
							if (SIMPBackgroundService.simpUsers.size() > 1 || SIMPBackgroundService.currentSIMPUser.singlePassword) {
								finishMe();
								// Redirect to Identity Selection page, optional auto ahead
								Intent s = new Intent(ActivityStartup.this.ct, ActivitySelectAccount.class);
								startActivity(s);
							}
							else {
		            // For single profile accounts, skip login
								// Or launch Call if applicable
	              SharedPreferences p = ActivityStartup.this.ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, Context.MODE_PRIVATE);
	              boolean phoneFirst = (p.getBoolean("settingPhoneFirst", false));
								finishMe();
								if (phoneFirst == true) {
									Intent s = new Intent(ActivityStartup.this.ct, ActivityCall.class);
									startActivity(s);
								}
								else {
									Intent s = new Intent(ActivityStartup.this.ct, ActivityViewConvoList.class);
									startActivity(s);
								}
							
							}
						}
						else {
							if (SIMPBackgroundService.lastUser > 0) {
								// A saved last user with no loaded identity shows the startup
								// warning. The warning stays visible if the setup flow below
								// starts.
								warnStartup.setVisibility(View.VISIBLE);
							}
							
							if (SIMPBackgroundService.ttid != 0) {
								SIMPBackgroundService.authorizedResume = true;
								// Skip to main application
								boolean phoneFirst = (PreferenceManager.getDefaultSharedPreferences(ActivityStartup.this.ct).getBoolean("settingPhoneFirst", false));
								finishMe();
								if (phoneFirst) {
									Intent s = new Intent(ActivityStartup.this.ct, ActivityCall.class);
									startActivity(s);
								}
								else {
									Intent s = new Intent(ActivityStartup.this.ct, ActivityViewConvoList.class);
									startActivity(s);
								}
							}
							else {
								warnStartup.setVisibility(View.GONE);
								// Run flow to configure account
								loadCountrySel.start();
							}
						}
					}
					
				} catch (Exception e) { e.printStackTrace(); SIMPBackgroundService.sendBugReport(ct,e); }
			}});
		}
	};
	
	Thread loadCountrySel = new Thread() 
	{
		@Override
		public void run() 
		{
			boolean xsuccess = false;
			// Get countries repeatedly, waiting one second between attempts
			int attempts = 2;
		  	try {
		  		while(true) {
						xsuccess = CountryManager.init();
						if (xsuccess == false) {
							attempts--;
							if (attempts < 0)
								break;
							Thread.sleep(1000);
						}
						else
							break;
					}
				}
				catch (Exception ex) 
		  		{ 	// Intentional skip
				}
			// Only a successful call counts. An exception ends the loop and counts as a failure.
			final boolean success = xsuccess;
			
			
			han.post(new Runnable() 
			{ 
				public void run() 
				{
					try {
						// On failure the warning popup opens and this screen stays open. On
						// success the screen finishes and the first-identity flow starts.
						if (success == false) {
							Intent s = new Intent(ActivityStartup.this.ct, PopupFirstInternetWarning.class);
							startActivity(s);
						}
						else 
						{
	            finishMe();
							Intent s = new Intent(ActivityStartup.this.ct, ActivityFirstIdentity.class);
							startActivity(s);
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
						SIMPBackgroundService.sendBugReport(ct,e);
					}
				}
			});
		}
	};
	
}
