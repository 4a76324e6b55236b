/*
 * Collects the local Wi-Fi network for SiB setup: an SSID kept in useSSID and shown on btnSSID,
 * plus a password, both passed on as AddSiBWelcome.localSSID and localPassword. onCreate restores
 * a saved pair and starts a thread. That thread prefills the SSID from the current connection if
 * none is set, then merges scan results into ssids six times, one second apart, posting view
 * changes through myHandler. onWiFiScan lists an All Networks entry, which sets useSSID to "*",
 * ahead of the scanned networks. onNext continues to AddSiBWho or AddSiBName, while onAddBackup
 * stores the same values and opens AddSiBBackupWifi.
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class AddSiBLocalWiFi extends Activity {

	public Context ct;
	/**
	 * Empty means nothing chosen and blocks onNext and onAddBackup; "*" is the All Networks
	 * choice; otherwise it holds an SSID without quotes. doWifiScan writes it on the scan thread
	 * and the picker writes it on the UI thread.
	 */
	public String useSSID = "";
	public Button btnSSID;
	public EditText txPassword;
	public Switch tglSave;
	public Handler myHandler;
	public ArrayList<CTempWifi> ssids = new ArrayList<CTempWifi>();
    /**
     * True while the password field holds a restored value; showing the password in plain text
     * first blanks it and unchecks the save switch.
     */
    boolean unshowPassword = false;
	
	public void doWifiScan() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String currSSID = wifi.getConnectionInfo().getSSID();
		int freq = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			freq = wifi.getConnectionInfo().getFrequency();
		}

        // This check runs on the scan thread after onCreate, so an SSID restored from preferences
        // is never replaced by the current connection.
        if (useSSID.equals(""))
        {
        	// A connection above 4000 MHz, or one whose SSID is unknown, is not offered. The button
        	// prompts the user to pick a router instead.
        	if (freq > 4000 || "<unknown ssid>".equals(currSSID)) {
        		useSSID = "";
        		
        		myHandler.post(new Runnable() { public void run() {
        			btnSSID.setText("-- " + getString(R.string.selectarouter));
        		}});
        	}
        	else {
        		final String ts = currSSID.replaceAll("\"", "");
        		useSSID = ts;
        		
        		myHandler.post(new Runnable() { public void run() {
					btnSSID.setText(ts);
				}});
        		
        	}
        }
	}
	
	/**
	 * Adds each scan result whose SSID and frequency pair is not yet listed, with quotes stripped
	 * and signal level mapped onto 0 to 99; nothing is ever removed, so list indexes stay stable.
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
				  t.level = WifiManager.calculateSignalLevel(checkThis.level, 100);
				  t.frequency = checkThis.frequency;
				  
				  synchronized (ssids) { ssids.add(t); }
			  }
		  }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			ssids.clear();
			setContentView(R.layout.add_sib_local_wifi);
			Button nextButton = (Button) findViewById(R.id.addSibLocalNext);
			Button backButton = (Button) findViewById(R.id.addSibLocalBottomBack);
			
			Drawable next = getResources().getDrawable( R.drawable.provisionnext );
			next.setBounds( 0, 0, 64, 64 );
			nextButton.setCompoundDrawables( next, null, null, null );

			Drawable back = getResources().getDrawable( R.drawable.provisionback );
			back.setBounds( 0, 0, 64, 64 );
			backButton.setCompoundDrawables( back, null, null, null );


			btnSSID = (Button) findViewById(R.id.btnAddSibLocalSSID);
			
			// These keys differ from the backup screen's keys, so the two saved pairs are kept
			// apart.
			SharedPreferences settings = getPreferences(0);
			String saveSSID = settings.getString("SIBConfigGuideSSID", "");
			String savePW = settings.getString("SIBConfigGuidePW", "");
			txPassword = (EditText) findViewById(R.id.editAddSibLocalPassword);
			tglSave = (Switch) findViewById(R.id.btnAddSibLocalSaveWifi);
			
			
			if (!saveSSID.equals("") && !savePW.equals("")) {
				btnSSID.setText(saveSSID);
				useSSID = saveSSID;
				txPassword.setText(savePW);
				tglSave.setChecked(true);
				unshowPassword = true;
				Log.e("Provision", "Used SSID " + useSSID);
			}
			
			
			// Must exist before the thread starts, because doWifiScan posts button text through it
			// from that thread.
			myHandler = new Handler();
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// One scan is requested up front; the loop below requests another each second for five
			// rounds, merging results after each.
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
								// An interrupt only skips that round's rescan, and the loop goes
								// on.
								e.printStackTrace();
							}
							
						}					
				  }
				};
				t.start();
				
				
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			
			
	}				

	/**
	 * Every exit path comes here, so authorizedResume is set to true before finishing.
	 */
	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	public void onBackPressed() {
    	super.onBackPressed();
    	finishMe();
	}

		
	public void onBack(View v) { finishMe(); }

	/**
	 * "*" counts as a chosen SSID. With the save switch unchecked, any pair saved earlier stays in
	 * preferences.
	 */
	public void onNext(View v) {
		if (useSSID.equals("")) {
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
			    editor.putString("SIBConfigGuideSSID", useSSID);
			    editor.putString("SIBConfigGuidePW", txPassword.getText().toString());
			    editor.commit();				
			}
						
			AddSiBWelcome.localPassword = txPassword.getText().toString();
			AddSiBWelcome.localSSID = useSSID;
			if (AddSiBWelcome.wantsOther) {
				Intent i = new Intent(ct, AddSiBWho.class);
				ct.startActivity(i);
			} else {
				Intent i = new Intent(ct, AddSiBName.class);
				ct.startActivity(i);
			}
		}
	}
	
	public void onWiFiScan(View v) {
		CharSequence[] networkNames;
		synchronized (ssids) {
			// One extra slot holds All Networks at index 0, so scanned networks are offset by one;
			// e.g. two networks give three items.
			networkNames = new CharSequence[ssids.size()+1];
			networkNames[0] = "All Networks";
		
			for (int i = 0; i < ssids.size(); i++) {
				if (ssids.get(i).frequency > 4000) {
					networkNames[i+1] = ssids.get(i).ssid + " 5Ghz(" + ssids.get(i).level + ")";
				} else {
					networkNames[i+1] = ssids.get(i).ssid + " (" + ssids.get(i).level + ")";
				}
			}
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog));
		builder.setTitle("Choose a network:")
				.setItems(networkNames, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// The click index is shifted back by one: item 0 becomes -1 and selects
				    	// all networks, and item 2 becomes 1 and reads ssids index 1. The live
				    	// list only grows, so the indexes built above still point to the same
				    	// entries.
				    	which--;
				    	if (which < 0) {
				    		useSSID = "*";
				    		btnSSID.setText(getString(R.string.allnetworks));
				    	} else if (ssids.get(which).frequency > 4000) {
					    	try {
								SIMPBackgroundService.MessageBoxSimple(String.format(getString(R.string.apis5g), ssids.get(which).ssid), ct);
							} catch (Exception e) {
								e.printStackTrace();
							}	       				    		
				    	} else {
				    		btnSSID.setText(ssids.get(which).ssid);
				    		useSSID = ssids.get(which).ssid;
				    	}
				   }
				});
		builder.show();
	}

	
	/**
	 * Uses the same checks and optional save as onNext, but always opens AddSiBBackupWifi,
	 * whatever wantsOther is.
	 */
	public void onAddBackup(View v) {
		if (useSSID.equals("")) {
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
			
			// Save WiFi.
			if (tglSave.isChecked()) {
				SharedPreferences settings = getPreferences(0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("SIBConfigGuideSSID", useSSID);
			    editor.putString("SIBConfigGuidePW", this.txPassword.getText().toString());
			    editor.commit();				
			}
			
			AddSiBWelcome.localPassword = txPassword.getText().toString();
			AddSiBWelcome.localSSID = useSSID;
			
			Intent i = new Intent(ct, AddSiBBackupWifi.class);
			ct.startActivity(i);
		}		
	}
	
	/**
	 * Checked shows the password as plain text; unchecked masks it again.
	 */
	public void toggleShowPassword(View v) {
		  if (((ToggleButton)v).isChecked()) {
		        txPassword.setInputType(InputType.TYPE_CLASS_TEXT);  
		        txPassword.setTransformationMethod(null);
		        if (unshowPassword == true) {
		        	txPassword.setText("");
		        	tglSave.setChecked(false);
		        	unshowPassword = false;
		        }
		  } else {
		        txPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
		        txPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		  }
	}

	
	public void onSaveWiFi(View v) {
		
	}
	
	/**
	 * One deduplicated scan entry: SSID without quotes, signal level on a 0 to 99 scale, and
	 * frequency in MHz.
	 */
	public class CTempWifi {
		String ssid;
		int level;
		int frequency;
	}


}
