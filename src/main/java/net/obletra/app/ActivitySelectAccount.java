/*
 * Lists every stored profile and makes the chosen one the active identity in
 * SIMPBackgroundService. redraw builds one tappable row per SIMPUser. A tap calls setProfile,
 * which either opens PopupEnterPassword and continues in onActivityResult, or goes straight on.
 * Choosing the profile that was active when the screen opened only records it and calls finishMe.
 * Any other profile runs the changeProfile task, which swaps the service's static identity fields
 * under datalock, reloads preferences, file paths and call routes, and then calls finishMe.
 * finishMe opens the call screen or the conversation list, depending on the active profile's
 * settingPhoneFirst preference.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obletra.calendar.MainActivity;
import net.obletra.calendar.Utility;

public class ActivitySelectAccount extends Activity {
	
	Context ct;
	LinearLayout ll;
	Ringtone r = null;

	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context arg0, Intent arg1) { try { finish(); } catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); } }
	};

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so "ttmobilechat" broadcasts rebuild the
		// list only while the screen is in front.
		registerReceiver(onBroadcast, new IntentFilter("ttmobilechat"));
		if (r != null) {
			r.play();
		}
		// Start thread for check online
		new Thread(new Runnable() { public void run() { isOnline = SIMPBackgroundService.testOnline(); } }).start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(onBroadcast);
		if (r != null) {
			r.stop();
		}
	}
	
	/**
	 * Static, so the value survives between instances. setProfile reads it to decide whether an
	 * offline password applies.
	 */
	public static boolean isOnline = false;
	public int autoProfID = 0;
	boolean skipHint = true;
	/**
	 * The service's ttid when the screen opened. A chosen profile with the same ttid needs no full
	 * switch.
	 */
	int oldAccount = 0;
	
    private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	    	redraw();
	    }
	};
	
	public void redraw() {
		try {
			// The list is rebuilt from scratch on each call, so repeated broadcasts do not
			// duplicate rows.
			ll.removeAllViews();
			
			for(int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
				SIMPUser u = SIMPBackgroundService.simpUsers.get(i);
							
				ViewIdentityItem vi = new ViewIdentityItem(this);
				vi.setTag(u.ttid);                        
				vi.setVisibility(View.VISIBLE);
				// Copied into a final local so each row's listener captures its own number, not
				// the loop's last one.
				final String unum = u.number;
				vi.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivitySelectAccount.this.setProfile(unum);
					}
				});

				vi.setup(u.ttid, u.number);
				ll.addView(vi);
				vi.setBackgroundResource(R.drawable.shape_popup_dialog);

				// Add spacer
				TextView space = new TextView(ct);
				// A tiny text view serves as a spacer between rows.
				space.setText(" ");
				space.setTextSize(0.3f);
				ll.addView(space);
			}
		}
		catch(Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			ct = this;
			SIMPBackgroundService.showLocked = false;
			// Captured before any switch can change the service's ttid.
			oldAccount = SIMPBackgroundService.ttid;
	
			setContentView(R.layout.activity_select_account);

			WindowManager.LayoutParams params = this.getWindow().getAttributes();
		    // The dialog window is 40 pixels narrower than the display and centered.
		    params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
		    params.gravity = Gravity.CENTER;
		    this.getWindow().setAttributes(params);		

			ll = (LinearLayout) findViewById(R.id.listProfiles);
			autoProfID = getIntent().getIntExtra("profileID", 0);
			

			redraw();
		}
		catch(Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
	
	public void finishMe() {
		try {
			// finish is requested first, and the remaining steps still run in this call.
			finish();
			MainActivity.author = SIMPBackgroundService.mobile;
			Utility.loadPreparedEvents(ct);
			Intent intent;
			// Bring user to main screen
			// If phone first flag is set, skip to call page
			SharedPreferences p = ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid , Context.MODE_PRIVATE);
			if (p.getBoolean("settingPhoneFirst", false) == true) {
				intent = new Intent(this, ActivityCall.class);
			}
			else {
	      intent = new Intent(this, ActivityViewConvoList.class);
			}
			// CLEAR_TOP removes activities above an existing instance of the target from the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		catch(Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void setProfile(String number) {
		try {
			// Profiles are matched by number. The return after the first match means a duplicate
			// number later in the list is never reached.
			for(int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
				if (SIMPBackgroundService.simpUsers.get(i).number.equals(number)) {
					// Check if prompt for password is required
					SIMPUser user = SIMPBackgroundService.simpUsers.get(i);
					// A prompt is needed when the profile has a password, or when it is offline
					// and offlinePassword is set. For example, nopassword true with
					// offlinePassword true prompts only while isOnline is false.
					if (user.nopassword == false || (isOnline == false && user.offlinePassword == true)) {
						
						// When the lockout manager returns true, the prompt is skipped and nothing
						// else happens.
						if (PasswordLockOutManager.prePasswordPrompt(ct, user)) {
							return;
						}
						
						Intent popupP = new Intent(this, PopupEnterPassword.class);
						popupP.putExtra("accountNumber", number);
						// Request code 1 is the one onActivityResult handles, and the popup gets
						// the account number back to return it.
						startActivityForResult(popupP, 1); 
					}
					else {						
						// Set the new user as the active window (password already entered)
						if (oldAccount == user.ttid) {
							SIMPBackgroundService.lastUser = user.ttid;
							SIMPBackgroundService.saveUsers();
							SIMPBackgroundService.authorizedResume = true;
							finishMe();
						}
						else
						{
							// Change profile
							changeProfile task = new changeProfile(ct,this);	    
							task.execute(number);
						}
						
					}
					return;
				}	
			}
		}
		catch(Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == 1) {
	        // Only result code 1 counts as an entered password. Any other code leaves this screen
	        // open and unchanged.
	        if(resultCode == 1) {
	        	try {
		            String password = data.getStringExtra("password");
		            String accountNumber = data.getStringExtra("accountNumber");
		            for(int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
		            	if (SIMPBackgroundService.simpUsers.get(i).number.equals(accountNumber)) {
		            		SIMPUser u = SIMPBackgroundService.simpUsers.get(i);
		            		
		            		// The duress check runs before the normal comparison. When it returns
		            		// true, finishMe runs at once, with no profile switch and no normal
		            		// password check.
		            		if (PasswordLockOutManager.verifyDuressPassword(ct, u, password)) {
		            			finishMe();
		            			return;
		            		}
		            		
		            		
		            		if (u.password.equals(password)) {
		            			// A correct password is reported to the lockout manager before the
		            			// switch starts.
		            			PasswordLockOutManager.validPassword(ct, u);
		            			// Set the new user as the active window
		        				if (oldAccount == u.ttid) {
		        					SIMPBackgroundService.lastUser = u.ttid;
		        					SIMPBackgroundService.saveUsers();
		        					SIMPBackgroundService.authorizedResume = true;
		        					finishMe();
		        				}
		        				else
		        				{
		        					// Change profile
		        					changeProfile task = new changeProfile(ct,this);	    
		        					task.execute(accountNumber);
		        				}
		            		}
		            		else {
		            			SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpassword), this);
		            			// Trigger invalid password event in the password lockout manager.
		            			if (PasswordLockOutManager.triggerInvalidPassword(ct, u)) {
		            				finish();
		            			}
		            		}
		            		return;
		            	}
		            }
	        	}
	        	catch(Exception ex) {
	        		SIMPBackgroundService.sendBugReport(ct, ex);
	        	}
	        }
	    }
	}
	
	/**
	 * Static nested task that holds its context and activity explicitly. onPreExecute takes a wake
	 * lock and shows a dialog, doInBackground performs the switch, onProgressUpdate relabels the
	 * dialog, and onPostExecute releases both and calls finishMe.
	 */
	static public class changeProfile extends AsyncTask<String, Integer, String> {

		private ProgressDialog pgd;
		Context ct;
		public WakeLock wl;
		ActivitySelectAccount activity;
		
		public changeProfile(Context ct, ActivitySelectAccount activity) {
			this.ct = ct;
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				
				SIMPBackgroundService.preloadSIB = "";
				String newUser = arg0[0];
				SIMPUser selectedUser = null;
				
				// No break, so the last profile with a matching number is used. With no match,
				// selectedUser stays null and the first field assignment under the lock throws,
				// which is caught and reported while the finally still unlocks.
				for(int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
					if (SIMPBackgroundService.simpUsers.get(i).number.equals(newUser)) {
						selectedUser = SIMPBackgroundService.simpUsers.get(i);
					}
				}
				
				this.publishProgress(1);
				
				// Save current data
				SIMPBackgroundService.saveDataTrue();
				
				// Held while the static identity fields change. The finally releases it even when
				// a step inside fails.
				SIMPBackgroundService.datalock.lock();
				try {
					
					SIMPBackgroundService.needSave = false;
					// ttid reads 0 from here until the new value is set a few steps later.
					SIMPBackgroundService.ttid = 0;
					// Set the new user as the active window
					SIMPBackgroundService.currentSIMPUser = selectedUser;
					SIMPBackgroundService.password = selectedUser.password;
					SIMPBackgroundService.mobile = selectedUser.number;
			  	SIMPBackgroundService.settings_country = selectedUser.country;
			  	SIMPBackgroundService.settings_number = selectedUser.number;
			  	SIMPBackgroundService.settings_deviceID = selectedUser.ttid;
			  	SIMPBackgroundService.ttid = selectedUser.ttid;
					
					// Save the last active window and all users
					SIMPBackgroundService.lastUser = selectedUser.ttid;
					SIMPBackgroundService.saveUsers();
					
					// Load the (to this user) specific preferences now
					this.publishProgress(2);
					SIMPBackgroundService.loadPreferences(ct, selectedUser);
				}
				catch(Exception ex) {
					SIMPBackgroundService.sendBugReport(ct, ex);
				}
				finally {
					SIMPBackgroundService.datalock.unlock();
				}
				
				
				
				// Run callRouteSelect
				CallRouteSelect.last_update = 0;

				SIMPBackgroundService.authorizedResume = true;
				
				// Update currentSIMPUser with last known section for the user
				SIMPBackgroundService.currentSIMPUser.getLastSection();

				// Set the active pushchannel to the active window
				SIMPBackgroundService.setActiveSession(selectedUser.number);
				SIMPBackgroundService.setFilePaths(selectedUser);
				
				PopupFileLocation.updateLocations();
				// Update the calendar sources for the new file paths
				PopupCalendarSources.updateSources();

				CallRouteSelect.resetCallRoutes();
				CallRouteSelect.updateCallRoutes(this.ct);
			}
			catch(Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
			// The number is returned even when a step failed, so onPostExecute always continues to
			// finishMe.
			return arg0[0]; 
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				// Progress 1 shows the saving label, 2 the preferences label, and any other value
				// an empty label.
				String label = "";
				if (progress[0] == 1)
					label = SIMPBackgroundService.myct.getString(R.string.savingdata);
				if (progress[0] == 2)
					label = SIMPBackgroundService.myct.getString(R.string.loadingpreferences);
				
				pgd.setMessage(label);
			}
			catch(Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		}

	  @Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {			
				pgd.setMessage(SIMPBackgroundService.myct.getString(R.string.pleasewait));
				// Releases the wake lock taken in onPreExecute before the dialog is cancelled and
				// the next screen opens.
				wl.release();
				pgd.cancel();
				
				activity.finishMe();
			}
			catch(Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				PowerManager mgr = (PowerManager) ct.getSystemService(Context.POWER_SERVICE);
			  // A screen-dim wake lock keeps the device awake while data is saved and reloaded.
			  wl = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SIMP.ImportSMS");
			  wl.acquire();
			
			  super.onPreExecute();
				pgd = new ProgressDialog(ct);
				pgd.setMessage(SIMPBackgroundService.myct.getString(R.string.pleasewait));
				pgd.setIndeterminate(true);
				pgd.show();
			}
			catch(Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		}
	}
}
