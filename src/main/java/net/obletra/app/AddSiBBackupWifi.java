/*
 * Collects an optional backup Wi-Fi SSID and password for the SiB setup flow and hands them on
 * through AddSiBWelcome's static fields. onCreate restores a saved pair from the activity's
 * preferences and starts a thread. That thread prefills the SSID with doWifiScan and merges scan
 * results into ssids six times, one second apart, posting view changes through myHandler. onScan
 * offers a snapshot of ssids to pick from, onNext validates and optionally saves the pair, and
 * onSkip clears it; either then opens AddSiBWho or AddSiBName depending on
 * AddSiBWelcome.wantsOther.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class AddSiBBackupWifi extends Activity {

	public Context ct;
	public EditText txSSID;
	public EditText txPassword;
	public Switch tglSave;
	public Handler myHandler;
	/**
	 * True while the password field holds a value restored from preferences; the first switch to
	 * plain text blanks it and unchecks the save switch, so showing the password first removes a
	 * restored one.
	 */
	boolean unshowPassword = false;
	/**
	 * The scan thread appends to this list and onScan reads it on the UI thread; additions and
	 * onScan's copy are both made under the list's lock.
	 */
	public ArrayList<CTempWifi> ssids = new ArrayList<CTempWifi>();
	
	/**
	 * Runs on the scan thread, so text changes are posted through myHandler. The SSID is prefilled
	 * from the current connection only when the field is empty, the connection is not above
	 * 4000 MHz and its SSID is known.
	 */
	public void doWifiScan() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String currSSID = wifi.getConnectionInfo().getSSID();
		int freq = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			freq = wifi.getConnectionInfo().getFrequency();
		}
        if (txSSID.getText().toString().equals(""))
        {
        if (freq > 4000 || "<unknown ssid>".equals(currSSID)){
	        	myHandler.post(new Runnable() { public void run() {
					txSSID.setText("");
				}});
				
        		}
				else {
					final String ts = currSSID.replaceAll("\"", "");
					myHandler.post(new Runnable() { public void run() {
						if (txSSID.getText().toString().equals("")) { txSSID.setText(ts); }
					}});
	        	
	        }
        }

       // A saved SSID/password pair overrides any SSID prefilled above, because this post runs
       // after the earlier one on the same handler.
       SharedPreferences settings = getPreferences(0);
       final String saveSSID = settings.getString("SIBConfigGuideBackupSSID", "");
       final String savePW = settings.getString("SIBConfigGuideBackupPW", "");
       if (!saveSSID.equals("") && !savePW.equals("")) {
	       myHandler.post(new Runnable() { public void run() {
	           txSSID.setText(saveSSID);
	           txPassword.setText(savePW);
	           unshowPassword = true;
	           tglSave.setChecked(true);
	       }});
       }
	}
	
	/**
	 * Entries are only ever appended, so a network seen in any scan stays in the list for the life
	 * of the activity.
	 */
	public void populateWifiScan() {
		  WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		  List<ScanResult> wifiScanList = wifiManager.getScanResults();
		  for(int i = 0; i < wifiScanList.size(); i++){
			  
			  ScanResult checkThis = wifiScanList.get(i);
			  boolean doAdd = true;
			  boolean isAdded = false;
			  
			  // Make sure that there isn't more than one SSID/Frequency
			  // combination.
			  for (int j = 0; j < ssids.size(); j++) {
				  if (ssids.get(j).ssid.equals( checkThis.SSID ) && ssids.get(j).frequency == checkThis.frequency) {
					  doAdd = false;
					  isAdded = true;
					  break;
				  }
			  }
			  
			  if (doAdd && !isAdded) {
				  CTempWifi t = new CTempWifi();
				  
				  t.ssid = checkThis.SSID.replaceAll("\"", "");
				  // calculateSignalLevel with 100 levels maps the RSSI onto 0 to 99, which is the
				  // number shown in brackets in the picker.
				  t.level = WifiManager.calculateSignalLevel(checkThis.level, 100);
				  t.frequency = checkThis.frequency;
				  
				  synchronized (ssids) { ssids.add(t); }
			  }
		  }
	}
	
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// ct is the activity itself and serves as the context for message boxes, the picker
			// dialog and the intents.
			ct = this;
			try {
				ssids.clear();
				setContentView(R.layout.add_sib_backup_wifi);
				txSSID = (EditText) findViewById(R.id.txtAddSibBackupSSID);
				txPassword = (EditText) findViewById(R.id.txtAddSibBackupPassword);
				tglSave = (Switch) findViewById(R.id.btnAddSibBackupSave);
				Button nextButton = (Button) findViewById(R.id.addSibBackupNext);
				Button backButton = (Button) findViewById(R.id.addSiBBackupBack);
				
				Drawable next = getResources().getDrawable( R.drawable.provisionnext );
				// Explicit 64x64 bounds are needed because setCompoundDrawables, unlike
				// setCompoundDrawablesWithIntrinsicBounds, draws nothing without them.
				next.setBounds( 0, 0, 64, 64 );
				nextButton.setCompoundDrawables( next, null, null, null );

				Drawable back = getResources().getDrawable( R.drawable.provisionback );
				back.setBounds( 0, 0, 64, 64 );
				backButton.setCompoundDrawables( back, null, null, null );
				
				// Created on the UI thread before the scan thread starts, so runnables posted from
				// that thread run where the views may be changed.
				myHandler = new Handler();
				final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// A scan is requested before the thread starts so the first populateWifiScan may
				// already see results; the loop then requests a new scan each second for five more
				// rounds.
				wifiManager.startScan();
				Thread t = new Thread() {
					  public void run() {
						  doWifiScan();
						  populateWifiScan();			

							for (int scanCount = 0; scanCount < 5; scanCount++) {
								try {
									
									Thread.sleep(1000);
									wifiManager.startScan();
									
									populateWifiScan();			
								} catch (InterruptedException e) {
									// An interrupt only skips that round's rescan, and the loop
									// goes on.
									e.printStackTrace();
								}
								
							}					
					  }
					};
					t.start();
					

			       // The saved pair is applied here on the UI thread so it shows at once;
			       // doWifiScan applies it again later from the scan thread.
			       SharedPreferences settings = getPreferences(0);
			       String saveSSID = settings.getString("SIBConfigGuideBackupSSID", "");
			       String savePW = settings.getString("SIBConfigGuideBackupPW", "");
			       if (!saveSSID.equals("") && !savePW.equals("")) {
				       txSSID.setText(saveSSID);
				       txPassword.setText(savePW);
				       unshowPassword = true;
				       tglSave.setChecked(true);
			       }
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	}				

	/**
	 * Every exit path goes through here, so authorizedResume is set to true before the activity
	 * finishes.
	 */
	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	/**
	 * super.onBackPressed already finishes the activity; finishMe adds the authorizedResume flag.
	 */
	public void onBackPressed() {
    	super.onBackPressed();
    	finishMe();
	}

		
	public void onBack(View v) { finishMe(); }

	/**
	 * SSID is checked first, then password, and a failed check only shows a message and stays on
	 * the screen. With the save switch unchecked, any pair saved earlier stays in preferences.
	 */
	public void onNext(View v) {
		if (txSSID.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustselectssid), ct);
			} catch (Exception e) {
				
			}
		} else if (txPassword.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustenterapassword), ct);
			} catch (Exception e) {
				
			}
		} else {
			if (tglSave.isChecked()) {
				SharedPreferences settings = getPreferences(0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("SIBConfigGuideBackupSSID", txSSID.getText().toString());
			    editor.putString("SIBConfigGuideBackupPW", txPassword.getText().toString());
			    editor.commit();				
			}		
				
			AddSiBWelcome.backupPassword = txPassword.getText().toString();
			AddSiBWelcome.backupSSID = txSSID.getText().toString();
			if (AddSiBWelcome.wantsOther) {
				Intent i = new Intent(ct, AddSiBWho.class);
				ct.startActivity(i);
			} else {
				Intent i = new Intent(ct, AddSiBName.class);
				ct.startActivity(i);
			}
		}
	}
	
	/**
	 * Clears the backup pair in AddSiBWelcome without validating or saving anything, then branches
	 * on wantsOther as onNext does.
	 */
	public void onSkip(View v) {
		AddSiBWelcome.backupPassword = "";
		AddSiBWelcome.backupSSID = "";
		if (AddSiBWelcome.wantsOther) {
			Intent i = new Intent(ct, AddSiBWho.class);
			ct.startActivity(i);
			
		} else {
			Intent i = new Intent(ct, AddSiBName.class);
			ct.startActivity(i);
		}
	}

	public void onScan(View v) {
		final ArrayList<CTempWifi> ssids;
		// The copy is taken under the lock so the scan thread can keep appending while the dialog
		// is open, and the dialog's item indexes always match the copy.
		synchronized (this.ssids) { ssids = new ArrayList<CTempWifi>(this.ssids); }
		CharSequence[] networkNames = new CharSequence[ssids.size()];

		for (int i = 0; i < ssids.size(); i++) {
			if (ssids.get(i).frequency > 4000) {
				// E.g. an entry "Home" at 2412 MHz with level 70 shows as "Home (70)", and at 5180
				// MHz as "Home 5Ghz(70)".
				networkNames[i] = ssids.get(i).ssid + " 5Ghz(" + ssids.get(i).level + ")";
			} else {
				networkNames[i] = ssids.get(i).ssid + " (" + ssids.get(i).level + ")";
			}
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog));
		builder.setTitle("Choose a network:")
				.setItems(networkNames, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// Entries above 4000 MHz cannot be picked: a message naming the SSID
				    	// appears and the SSID field stays as it was.
				    	if (ssids.get(which).frequency > 4000) {
					    	try {
								SIMPBackgroundService.MessageBoxSimple(String.format(getString(R.string.apis5g), ssids.get(which).ssid), ct);
							} catch (Exception e) {
								e.printStackTrace();
							}	       				    		
				    	} else {
				    		txSSID.setText(ssids.get(which).ssid);
				    	}
				   }
				});
		builder.show();
	}

	/**
	 * Checked shows the password as plain text; unchecked restores masked password input.
	 */
	public void toggleShowPassword(View v) {
		  if (((ToggleButton)v).isChecked()) {
		        txPassword.setInputType(InputType.TYPE_CLASS_TEXT);  
		        txPassword.setTransformationMethod(null);
		        if (unshowPassword == true) {
		        	txPassword.setText("");
		        	unshowPassword = false;
		        	tglSave.setChecked(false);
		        }
		  } else {
		        txPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
		        txPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		  }
	}
	
	
	public class CTempWifi {
		String ssid;
		int level;
		int frequency;
	}
	

}
