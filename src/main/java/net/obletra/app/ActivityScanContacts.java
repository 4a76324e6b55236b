/*
 * Lets the current profile start a phonebook scan. It picks a country for the scan, can clear
 * previously imported contacts, asks the background service to scan, then runs a timed progress
 * bar and closes itself. Lifecycle state lives in the static
 * SIMPBackgroundService.authorizedResume flag. onUserLeaveHint clears it, so coming back from
 * outside closes the screen. The permission flow and the back key set it, so those returns resume
 * normally. A "SIMPScreenOff" broadcast also closes the screen.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

public class ActivityScanContacts extends Activity {

	Context ct;
	CheckBox chkReImport;	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The flag is set before the request code is checked, so any permission result counts as
		// an authorized return and onResume does not close the screen after the system dialog.
		SIMPBackgroundService.authorizedResume = true;
		if (requestCode == 105) {
			// An empty results array means the dialog was cancelled, which is treated like a
			// denial. A grant needs no further action here.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
			} else {
				finish();
	        }
			return;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onUserLeaveHint clears the flag when the user leaves with Home, so coming back from
		// outside ends the activity instead of resuming it.
		if(SIMPBackgroundService.authorizedResume == false) {
			finish();
			return;
		}
		if (ActivityGetPermissions.havePermission(ct, 105) == false) {
			// The flag is set before asking, because the system dialog pauses and resumes this
			// activity and that resume must pass the check above.
			SIMPBackgroundService.authorizedResume = true;
			ActivityGetPermissions.askPermission(ct, 105);
		}
	}
	
	@Override
    public void onUserLeaveHint(){
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back is an in-app exit, so the flag is left true for the next resume.
		SIMPBackgroundService.authorizedResume = true;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. Any "SIMPScreenOff" broadcast closes
	 * the screen. A failure is reported instead of thrown.
	 */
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			setContentView(R.layout.scan_contacts);
			chkReImport = (CheckBox) findViewById(R.id.chkReImport);
			// With no previous contacts there is nothing to re-import, so the box is unchecked and
			// hidden, and scan() then never clears anything.
			if (SIMPBackgroundService.currentSIMPUser.scanBookPreviousContacts.size() == 0) {
				chkReImport.setChecked(false);
				chkReImport.setVisibility(View.GONE);
			}
			
			final Spinner countrySel = (Spinner)findViewById(R.id.scan_country);
			// Posted to the spinner with a 100 ms delay so the layout appears before
			// CountryManager.init runs. The runnable still runs on the UI thread.
			countrySel.postDelayed(new Runnable(){
	    		@Override
	    		public void run() {
	    			try{
	    				CountryManager.init();
	    				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(countrySel.getContext(), R.layout.spinner_item, CountryManager.nameArray);

			    		// Fallback order: the SIM's ISO code mapped through getISOCountry, and
			    		// when that mapping gives "" the stored settings country.
			    		String guessCountry = SIMPBackgroundService.settings_country;
			    		TelephonyManager tm = null;
			    		// Guess the country from the SIM card
	          tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);      	
	          if (tm != null) {
	              String simCountry = tm.getSimCountryIso();
	              guessCountry = CountryManager.getISOCountry(simCountry);
	              if (guessCountry.equals("")) {
	              	guessCountry = SIMPBackgroundService.settings_country;	        		
	              }
	          }
	          // Index 0 stays selected when the guess matches no name in nameArray. The first
	          // match wins when names repeat.
	          int guessSelected = 0;
	          for(int i = 0; i < CountryManager.nameArray.length; i++) {
	          	if (CountryManager.nameArray[i].equals(guessCountry)) {
	          		guessSelected = i;
	          		break;
	          	}
	          }
				    			   		
			    		countrySel.setAdapter(dataAdapter);
			    		countrySel.setSelection(guessSelected);
					}
	    			catch(Exception ex) {
	    				SIMPBackgroundService.sendBugReport(ct, ex);
	    			}
	    		}
				},100);
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	
	/**
	 * Called on a worker thread from scan(). 100 steps of 20 ms take about 2 s, and the 1 s pause
	 * after them makes about 3 s before the activity finishes, whatever the scan does.
	 */
	public void anim() {
		try {
			ProgressBar proBar = (ProgressBar) findViewById(R.id.scancontacts_progress);
			proBar.setMax(100);
			for(int i = 0; i < 100; i++) {
				Thread.sleep(20);
				proBar.setProgress(i);
			}
			Thread.sleep(1000);
			finish();		
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	
	public void scan(View v) {
		try {
			// The previous list is cleared only when the visible box is checked. The size test
			// also covers the case where the box was hidden in onCreate.
			if (SIMPBackgroundService.currentSIMPUser.scanBookPreviousContacts.size() > 0 && chkReImport.isChecked()) {
				SIMPBackgroundService.currentSIMPUser.scanBookPreviousContacts.clear();
			}
			
			// The animation starts before the scan request, so the screen closes on its timer even
			// if the rest of this method throws.
			Thread theAnim = new Thread(new Runnable() { @Override public void run() { anim(); } });
			theAnim.start();
			
			Spinner selCountrySpinner = (Spinner) findViewById(R.id.scan_country);
			String countryValue = selCountrySpinner.getSelectedItem().toString();
			
			SIMPBackgroundService.currentSIMPUser.scanCountry = countryValue;
			// Both contact counters are reset, whichever branch below runs.
			SIMPBackgroundService.currentSIMPUser.lastContactsCount = 0;
			SIMPBackgroundService.currentSIMPUser.b_lastContactsCount = 0;
			
			// Sections other than 0 and 4 use scan mode 1 and mark b_shared_phonebook. For
			// example, inSection 2 calls sendScan(this, 1), while inSection 4 calls sendScan(this,
			// 0) and marks shared_phonebook.
			if (SIMPBackgroundService.currentSIMPUser.inSection != 0 && SIMPBackgroundService.currentSIMPUser.inSection != 4) {
				SIMPBackgroundService.sendScan(this, 1); 
				SIMPBackgroundService.currentSIMPUser.b_shared_phonebook = 1;
			} else {
				SIMPBackgroundService.sendScan(this, 0);
				SIMPBackgroundService.currentSIMPUser.shared_phonebook = 1;
			}
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
	
			// Hiding the button stops a second scan from being started while the bar runs.
			Button b = (Button)findViewById(R.id.btnFINext);
			b.setVisibility(View.GONE);
			
			ProgressBar bar = (ProgressBar)findViewById(R.id.scancontacts_progress);
			bar.setVisibility(View.VISIBLE);
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	
	public void cancel(View v) {
		finish();
	}
}
