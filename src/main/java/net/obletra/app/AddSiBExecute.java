/*
 * Provisions a nearby Bluetooth LE device over GATT with Wi-Fi and account settings held in
 * AddSiBWelcome's static fields, and shows progress in a dialog. onCreate turns those settings
 * into an ordered list of step codes. The first onResume calls done(), which shows the dialog and
 * starts a worker thread running runBT. runBT scans for a device named "SiB Setup", connects,
 * writes one characteristic per step while polling flags that the GATT callbacks set, then polls a
 * state characteristic for the outcome. The static running flag is shared by the worker, the
 * dialog's cancel handlers and destroyWIFI, and clearing it makes every wait loop give up.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The worker thread, the GATT callbacks and the UI thread talk to each other only through the
 * plain fields below, and the worker polls them in 100 ms sleeps.
 */
public class AddSiBExecute extends Activity {
	
	Context ct;
	
	/**
	 * Created in onResume on the UI thread. Every post from the worker thread goes through it, so
	 * it must exist before done() starts the worker.
	 */
	public Handler myHandler = null;
	/**
	 * Set to null after a dismissal or a Cancel press, so any code that touches the dialog later
	 * has to check it first.
	 */
	ProgressDialog pgd = null;
	/**
	 * Set to true in done() before the dialog shows, so a later onResume does not start a second
	 * run. runBT also waits on it before scanning.
	 */
	boolean goToConnect = false;
	
	/**
	 * Only the identity of these codes matters. The order in which steps run comes from the order
	 * onCreate appends them to steps.
	 */
	public int STEP_NAME = 1;
	public int STEP_NUMBER = 2;
	public int STEP_NUMBER_B = 3;
	public int STEP_AP = 4;
	public int STEP_AP_B = 5;
	public int STEP_PW = 6;
	public int STEP_PW_B = 7;
	public int STEP_TEST = 8;
	public int STEP_SAVEONLY = 9;
	public int STEP_OFF = 10;
	public int STEP_TZ = 11;
	public int STEP_PIN = 12;
	public int STEP_LEVEL = 13;
	public int STEP_LANG = 14;
	public int STEP_REGIONAL = 15;
	
	/**
	 * stepCount is the number of filled entries in steps. onCreate appends at most 13 codes:
	 * LEVEL, optional PIN, TZ, LANG, REGIONAL, NAME, up to two numbers, AP, PW, an optional backup
	 * pair, and one of TEST or SAVEONLY. That fits in 16 slots.
	 */
	public int stepCount=0;
	public int currentStep = 0;
	public int[] steps = new int[16];
	
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private boolean mScanning = false; 
	/**
	 * Static. The scan callback writes it on the UI thread and the worker thread polls it.
	 * Non-null means a device named "SiB Setup" was seen.
	 */
	private static BluetoothDevice foundSiBBTDevice;
	
	private BluetoothGatt mBluetoothGatt = null;
	
	
	/**
	 * runBT parses these with UUID.fromString to look up the service and its characteristics. If
	 * the service UUID is not on the connected device, runBT fails with couldnotconnect.
	 */
	public final static String UUID_SERVICE_UUID = "ed03afdf-885b-4373-0000-4d35aef2ed4a";
	public final static String UUID_CHR_VERSION = "ed03afdf-885b-4373-0001-4d35aef2ed4a";
	public final static String UUID_CHR_STATE = "ed03afdf-885b-4373-0002-4d35aef2ed4a";
	public final static String UUID_CHR_SSID = "ed03afdf-885b-4373-0003-4d35aef2ed4a";
	public final static String UUID_CHR_PW = "ed03afdf-885b-4373-0004-4d35aef2ed4a";
	public final static String UUID_CHR_NUMBER = "ed03afdf-885b-4373-0005-4d35aef2ed4a";
	public final static String UUID_CHR_NAME = "ed03afdf-885b-4373-0006-4d35aef2ed4a";
	public final static String UUID_CHR_TZ = "ed03afdf-885b-4373-0007-4d35aef2ed4a";
	public final static String UUID_CHR_SSID_COUNT = "ed03afdf-885b-4373-0008-4d35aef2ed4a";
	public final static String UUID_CHR_SSID_NAME = "ed03afdf-885b-4373-0009-4d35aef2ed4a";
	public final static String UUID_CHR_PIN = "ed03afdf-885b-4373-000A-4d35aef2ed4a";
	public final static String UUID_CHR_LEVEL = "ed03afdf-885b-4373-000B-4d35aef2ed4a";
	public final static String UUID_CHR_LANG = "ed03afdf-885b-4373-000C-4d35aef2ed4a";
	public final static String UUID_CHR_REGIONAL = "ed03afdf-885b-4373-000D-4d35aef2ed4a";
	
	
	private BluetoothGattCallback mGattCallback = null;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	
	/**
	 * The GATT callbacks set these flags and runBT resets them. btWriteReady means no write is
	 * waiting for its callback, which is why runBT starts it at true.
	 */
	public boolean btWriteReady = false;
	public boolean btServicesReady = false;
	public boolean btConnected = false;
	public boolean btReadReady = false;
	public boolean btNotfiyReady = false;
	
	/**
	 * While true, the run goes on. Cancelling the dialog, pressing its Cancel button or calling
	 * destroyWIFI clears it, and each wait loop in runBT then stops at its next check.
	 */
	public static boolean running;
	
	/**
	 * Safe to call from the worker thread because the update is posted to myHandler. It does
	 * nothing once pgd is null, for example after the user cancels.
	 */
	public void updatePGD(final String msg, final int prog) {
		myHandler.post(new Runnable() {
			public void run() {
				if (AddSiBExecute.this.pgd != null) {
					AddSiBExecute.this.pgd.setMessage(msg);
					AddSiBExecute.this.pgd.setProgress(prog);
				}
			}
		});
	}

	/**
	 * Stops an ongoing run from outside: the worker sees running false at its next poll and
	 * returns false.
	 */
	public void destroyWIFI() {
		running = false;
	}
	
    /**
     * Sets the shared SIMPBackgroundService flag whenever the activity leaves the foreground.
     * onUserLeaveHint, onBackPressed and finishMe set the same flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        SIMPBackgroundService.authorizedResume = true;
    }
    
    
    @Override
    public void onUserLeaveHint(){ 
        super.onUserLeaveHint(); 
        SIMPBackgroundService.authorizedResume = true;
    } 
    
    @Override
    public void onBackPressed() {
        SIMPBackgroundService.authorizedResume = true;
    	super.onBackPressed();
    }
    
    /**
     * The handler is rebuilt on each resume. Only the first resume, while goToConnect is still
     * false, starts provisioning through done().
     */
    @Override
    public void onResume() {
    	super.onResume();
		myHandler = new Handler();
        if (!goToConnect) {
            done();
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	/**
	 * Builds the step list from the choices stored in AddSiBWelcome. For example, with no PIN,
	 * wantsSelf only, no backup SSID and atLocation true, it gives LEVEL, TZ, LANG, REGIONAL,
	 * NAME, NUMBER, AP, PW, TEST, so stepCount is 9.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ct = this;
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			setContentView(R.layout.add_sib_execute);
			
			// LEVEL always comes first, and it can be written before the PIN step.
			steps[stepCount++] = STEP_LEVEL;
			
			if (!AddSiBWelcome.pin.equals("")) {
				steps[stepCount++] = STEP_PIN;
			}
	
			steps[stepCount++] = STEP_TZ;           // Sends "set timezone"
			steps[stepCount++] = STEP_LANG;	        // Sends "set language"
			steps[stepCount++] = STEP_REGIONAL;	    // Sends "set regional"
			
			steps[stepCount++] = STEP_NAME;
			
			// Both number steps write the same characteristic. When both are chosen, the user's
			// own number goes first and the recipient second.
			if (AddSiBWelcome.wantsSelf) {
				steps[stepCount++] = STEP_NUMBER;
			}
			
			if (AddSiBWelcome.wantsOther) {
				steps[stepCount++] = STEP_NUMBER_B;
			}
			
			steps[stepCount++] = STEP_AP;
			steps[stepCount++] = STEP_PW;
			
			// The backup SSID and password are added as a pair only when a backup SSID was
			// entered.
			if (!AddSiBWelcome.backupSSID.equals("")) {
				steps[stepCount++] = STEP_AP_B;
				steps[stepCount++] = STEP_PW_B;
			}
			
			// Exactly one final state step is added: TEST when atLocation is true, otherwise
			// SAVEONLY.
			if (AddSiBWelcome.atLocation) {
				steps[stepCount++] = STEP_TEST;
			}
			else {
				steps[stepCount++] = STEP_SAVEONLY;
			}
	
		}
		catch (Exception e) {
			// If an exception is thrown, steps may be only partly filled. The report goes through
			// SIMPBackgroundService, and the activity stays open.
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

    /**
     * Stops an active LE scan before finishing, so the scan callback does not keep firing. The
     * scan APIs exist only from API 18.
     */
    public void finishMe() {
	        SIMPBackgroundService.authorizedResume = true;
	        
	        if (Build.VERSION.SDK_INT >= 18) {
		        if (mBluetoothAdapter != null && mScanning) {
		        	mBluetoothAdapter.stopLeScan(mLeScanCallback);
		        }
		        
		        mScanning = false;
	        }
	        
	        
	        // Sets the SIMPBackgroundService flag before the activity finishes.
	        SIMPBackgroundService.relaunchSiBBLEReceiver = true;
	        finish();
    }
    
	/**
	 * Called from onResume on the UI thread. It builds the progress dialog, then runs runBT on a
	 * new thread and, on the UI thread, handles its result.
	 */
	public void done() {
 	    pgd = new ProgressDialog(new ContextThemeWrapper(this, R.style.style_alertdialog));
 	    pgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 	    pgd.setMax(100);
 	    pgd.setProgress(0);
 	    // Cancelling the dialog, for example with the back key, only clears running. The worker
 	    // then ends at its next poll and takes the failure branch.
 	    pgd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				running = false;
			}
		});
 	    pgd.setTitle(getString(R.string.sibsetup));
 	    pgd.setMessage(getString(R.string.pleasewait));
 	   
 		// This update is posted to the handler, so it runs after pgd.show() has returned and
 		// replaces the pleasewait message.
 		updatePGD(getString(R.string.pressyoursib),0);
 	    
 	    pgd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
 	        // Set the action to perform when this button is pressed
 	        @Override
 	        public void onClick(DialogInterface dialog, int which) {
 	        	if (which == DialogInterface.BUTTON_NEGATIVE) {
 	        		Log.e("PGD","DISMISSING");
 	        		// Clearing running stops the worker. Setting pgd to null makes updatePGD and
 	        		// the failure branch skip the dialog.
 	        		running = false;
 	        		pgd = null;
 	        		dialog.dismiss();
 	        	}
 	        }

 	    });
		goToConnect = true;
 	    pgd.show();
    	
	    new Thread() {
			public void run() {
				
				// running is set inside the new thread, just before runBT. Cancelling before this
				// line has no effect on the run.
				running = true;
				boolean result = runBT();
				// True is returned only through btSuccess, when the device reports status 10.
				if (result) {
					running=false;
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							pgd.dismiss();
							pgd = null;
							
							Intent i = new Intent(ct, ActivityViewConvoList.class);
							// NEW_TASK together with CLEAR_TASK replaces the whole task with the
							// conversation list, so back does not return to the setup screens.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							ct.startActivity(i);
							finishMe();
						}								
					});
				}
				else {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							if (pgd != null) {
								pgd.dismiss();
							}
							pgd = null;
							finishMe();
						}								
					});
				}
			}
		}.start();
	    
	}
	
    
	public void onBack(View view) {
		finishMe();
	}

	/**
	 * Logs the message, shows it as a toast on the UI thread and closes any GATT connection. It
	 * always returns false, so callers can write return btError(...) to fail the run.
	 */
	public boolean btError(final String error) {
		Log.e("BTError",error);
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ct, error, Toast.LENGTH_LONG).show();				
			}
		});
		
		if (Build.VERSION.SDK_INT >= 18) {
	        if (mBluetoothGatt != null) {
	        	mBluetoothGatt.close();
	        }
		}
		return false;
	}

	/**
	 * Shows the message as a toast, closes the connection and returns true. Its caller, the end of
	 * runBT, reaches it only after a GATT connection exists.
	 */
	public boolean btSuccess(final String error) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ct, error, Toast.LENGTH_LONG).show();				
			}
		});
		
		mBluetoothGatt.close();
		return true;
	}

	
	/**
	 * Waits up to 50 polls of 100 ms, about 5 seconds, for the write callback, or until the run is
	 * cancelled. It does not report a timeout, so callers check btWriteReady afterwards.
	 */
	public void btWaitWrite() {
		int vc = 50;
		while (!btWriteReady) {
			if (vc <= 0 || !running) {
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			vc--;
		}
	}

	/**
	 * Same 5-second poll as btWaitWrite. onCharacteristicRead sets btReadReady only on
	 * GATT_SUCCESS, so a failed read looks the same as a timeout here.
	 */
	public void btWaitRead() {
		int vc = 50;
		while (!btReadReady) {
			if (vc <= 0 || !running) {
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			vc--;
		}
	}
	
	
	/**
	 * Runs on the worker thread. It resets state, scans, connects, discovers services, reads the
	 * version, writes each step, then polls the state characteristic. It returns false on any
	 * failure or cancellation.
	 */
	public boolean runBT() {
		btWriteReady = true;
		btServicesReady = false;
		btConnected = false;
		btReadReady = false;
		btNotfiyReady = false;
		
		mScanning = false;
		mBluetoothGatt = null;
		foundSiBBTDevice = null;

		// BluetoothManager, LE scanning and GATT client calls need API 18 or later.
		if (Build.VERSION.SDK_INT < 18) {
			return btError(getString(R.string.nobtsupportusingwifi));
		}

        mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The callback hands the device to the UI thread, so foundSiBBTDevice is
                        // set there while the worker only reads it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	String foundName = device.getName();
                            	// Devices that advertise no name are ignored. Only an exact match
                            	// on "SiB Setup" is kept, and a later match replaces an earlier
                            	// one.
                            	if (foundName == null) {
                            		return;
                            	}
                            	
								Log.e("FOUND",device.getName());

								Log.e("FOUND",device.getAddress());
                            	if (foundName.equals("SiB Setup")) {
                            		foundSiBBTDevice = device;   
									Log.e("FOUND"," Set to connect");
                            	}
                            }
                        });
                    }
                };

        // Each callback only sets a flag. runBT polls these flags instead of waiting on any lock.
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                    int newState) {
                // Service discovery starts from the callback as soon as the link is up. Its result
                // arrives later in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    btConnected = true;
                    
					Log.e("GATT","Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    btConnected = false;

					Log.e("GATT","Disconnected from GATT server.");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                	btServicesReady = true;
                }
            }

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
				// This flag is set whatever the status is, so a failed write still lets the next
				// step go ahead.
				btWriteReady = true;
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
					btReadReady = true;
				}
			}
			
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				btNotfiyReady = true;
			}

		};
		
        
        
        // The adapter can be missing, or present but switched off; either case ends the run with
        // the same bluetoothisnotenabled message.
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
			return btError(getString(R.string.bluetoothisnotenabled));
        }
        
        mBluetoothAdapter = bluetoothManager.getAdapter();
        
    	mScanning = false;
        if (mBluetoothAdapter == null) {
			return btError(getString(R.string.bluetoothisnotenabled));
        }

        if (!mBluetoothAdapter.isEnabled()) {
			return btError(getString(R.string.bluetoothisnotenabled));
        }
        
        
        //
        //  Wait until ready to connect, unless cancelled
        //
        while (running && !goToConnect) {
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e1) { }
        }
        
        // A cancel during that wait ends the run quietly, with no toast. done()'s failure branch
        // then finishes the activity.
        if (!running) { 
        	return false;
        }
        
		updatePGD(getString(R.string.presssibandwait),0);


        //
        // Have PGD prompt to press connect button on SiB, then search for it
        //
        while (running) {
            // Each pass starts a fresh scan and stops it again, so the scan runs at most about 4
            // seconds per pass. It repeats until a device is found or the run is cancelled.
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            
            //
            //  Give at least 2 seconds to pick it up before stopping.
            //  Then check every 1/10th second for up to 2 more seconds,
            //  and search again if nothing was found.
            //
            
            try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) { }
            
            // 20 polls of 100 ms make up the extra 2 seconds after the first sleep, and the loop
            // ends early as soon as the callback has stored a device.
            int vc = 20;
            while (true) {
            	if (vc <= 0 || !running) {
            		break;
            	}
            	
            	if (foundSiBBTDevice != null) {
            		break;
            	}
            	
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) { }
            	vc--;
            }
            
            // A cancel during a scan pass returns without stopping the scan here; finishMe stops
            // it later if mScanning is still true.
            if (!running) {
            	return false;
            }
            
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
            
            if (foundSiBBTDevice != null) {
            	break;
            }
        }

        //
        // Was SiB found?
        //
        if (foundSiBBTDevice == null) {
			// Covers leaving the scan loop because running was cleared between the found check and
			// the loop condition.
			return btError(getString(R.string.couldnotfindsib));
        }

        //
        // Connect
        //
		updatePGD(getString(R.string.connectingtosib),20);
        
        // autoConnect is false, so this is a direct connection attempt. State changes arrive
        // through mGattCallback on a binder thread.
        mBluetoothGatt = foundSiBBTDevice.connectGatt(this, false, mGattCallback);

        //
        // Wait for connection
        //
        for (int vc = 120; vc > 0; vc--) {
        	if (!running) {
        		break;
        	}
        	
        	if (btConnected) {
        		break;
        	}
        	
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
        }

        //
        // Still connected?
        //
        if (!btConnected) {
        	return btError("");
        }

        //
        // Wait for services
        //
        for (int vc = 120; vc > 0; vc--) {
        	if (!running) {
        		break;
        	}
        	
        	if (btServicesReady) {
        		break;
        	}
        	
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
        }

        //
        // Still connected?
        //
        if (!btConnected) {
        	return btError("");
        }
        
        //
        // Send WIFI Data
        //
		BluetoothGattService mSib = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_UUID));
		// getService returns null when the service was not found, including when discovery had not
		// finished within the wait.
		if (mSib == null) { 
			return btError(getString(R.string.couldnotconnect));
		}
		
		updatePGD(getString(R.string.sendingwificonfig), 30);
		
		BluetoothGattCharacteristic mSibVersion = mSib.getCharacteristic(UUID.fromString(UUID_CHR_VERSION));
		BluetoothGattCharacteristic mSibState = mSib.getCharacteristic(UUID.fromString(UUID_CHR_STATE));
		BluetoothGattCharacteristic mSibPassword = mSib.getCharacteristic(UUID.fromString(UUID_CHR_PW));
		BluetoothGattCharacteristic mSibSSID = mSib.getCharacteristic(UUID.fromString(UUID_CHR_SSID));
		BluetoothGattCharacteristic mSibName = mSib.getCharacteristic(UUID.fromString(UUID_CHR_NAME));
		BluetoothGattCharacteristic mSibNumber = mSib.getCharacteristic(UUID.fromString(UUID_CHR_NUMBER));
		BluetoothGattCharacteristic mSibTZ = mSib.getCharacteristic(UUID.fromString(UUID_CHR_TZ));
		BluetoothGattCharacteristic mSibSSIDCount = mSib.getCharacteristic(UUID.fromString(UUID_CHR_SSID_COUNT));
		BluetoothGattCharacteristic mSibSSIDName = mSib.getCharacteristic(UUID.fromString(UUID_CHR_SSID_NAME));
	    BluetoothGattCharacteristic mSibPin = mSib.getCharacteristic(UUID.fromString(UUID_CHR_PIN));
	    BluetoothGattCharacteristic mSibLevel = mSib.getCharacteristic(UUID.fromString(UUID_CHR_LEVEL));
	    BluetoothGattCharacteristic mSibLang = mSib.getCharacteristic(UUID.fromString(UUID_CHR_LANG));
	    BluetoothGattCharacteristic mSibRegional = mSib.getCharacteristic(UUID.fromString(UUID_CHR_REGIONAL));
		
	    // The flag is cleared before each read so that only this read's successful callback can
	    // set it.
	    btReadReady = false;
		mBluetoothGatt.readCharacteristic(mSibVersion);
		btWaitRead();
		if (!btReadReady) {
			return btError(getString(R.string.failedtogetsibversion));
		}
		
		// The first byte of the version value is read as an unsigned 8-bit number and only logged.
		int mVersion = mSibVersion.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		Log.e("BT VER","***** : VERSION IS : "+mVersion);
		
		// Steps whose characteristic is missing on the device (REGIONAL, LANG, PIN, LEVEL, TZ) are
		// skipped silently, without waiting or writing.
		for (int i=0;i<stepCount;i++) {
			if (steps[i] == STEP_REGIONAL && mSibRegional == null) {
				continue;
			}
			
			if (steps[i] == STEP_LANG && mSibLang == null) {
				continue;
			}

			if (steps[i] == STEP_PIN && mSibPin == null) {
				continue;
			}

			if (steps[i] == STEP_LEVEL && mSibLevel == null) {
				continue;
			}

			if (steps[i] == STEP_TZ && mSibTZ == null) {
				continue;
			}
			
			Log.e("BLEPROVISION","Iteration " +i+" Step is " +  steps[i]+" out of "+stepCount);
			
			// Before each write, waits for the previous write's callback, so that only one GATT
			// write is outstanding at a time.
			btWaitWrite();
			
	    	if (!running) {
	    		mBluetoothGatt.close();
	    		return false;
	    	}
			
	        // A timeout here means the previous write never called back within about 5 seconds.
	        if (!btWriteReady) {
				return btError(getString(R.string.failedwithbtwifiinstead));
	        }
	        
	        // Cleared before the write so that the next btWaitWrite waits for this write's
	        // callback. Each step code matches exactly one branch below.
	        btWriteReady = false;	        
	        if (steps[i] == STEP_SAVEONLY) {
				// A one-byte unsigned value is written at offset 0 of the state characteristic.
				mSibState.setValue(0x24, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				if (!mBluetoothGatt.writeCharacteristic(mSibState)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}
			
	        if (steps[i] == STEP_NAME) {
	            mSibName.setValue(AddSiBWelcome.name);
				if (!mBluetoothGatt.writeCharacteristic(mSibName)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_NUMBER) {
	            mSibNumber.setValue(SIMPBackgroundService.currentSIMPUser.number);
				if (!mBluetoothGatt.writeCharacteristic(mSibNumber)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_NUMBER_B) {
	            mSibNumber.setValue(AddSiBWelcome.recipient);
				if (!mBluetoothGatt.writeCharacteristic(mSibNumber)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_AP) {
	        	// An SSID of "*" is sent as an empty string. Any other SSID is sent as entered.
	        	if (AddSiBWelcome.localSSID.equals("*")) {
	        		mSibSSID.setValue("");
	        	}
	        	else {
	        		mSibSSID.setValue(AddSiBWelcome.localSSID);
	        	}
				if (!mBluetoothGatt.writeCharacteristic(mSibSSID)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_AP_B) {
	            mSibSSID.setValue(AddSiBWelcome.backupSSID);
				if (!mBluetoothGatt.writeCharacteristic(mSibSSID)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_PW) {
				mSibPassword.setValue(AddSiBWelcome.localPassword);
				if (!mBluetoothGatt.writeCharacteristic(mSibPassword)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_PW_B) {
	            mSibPassword.setValue(AddSiBWelcome.backupPassword);
				if (!mBluetoothGatt.writeCharacteristic(mSibPassword)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_TEST) {
				// The same state characteristic as SAVEONLY, with a different one-byte value.
				mSibState.setValue(0x01, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				if (!mBluetoothGatt.writeCharacteristic(mSibState)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_TZ) {
	            // Sends the phone's default time-zone ID string.
	            mSibTZ.setValue(TimeZone.getDefault().getID());
				if (!mBluetoothGatt.writeCharacteristic(mSibTZ)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}

	        if (steps[i] == STEP_PIN) {
	            mSibPin.setValue(AddSiBWelcome.pin);
				if (!mBluetoothGatt.writeCharacteristic(mSibPin)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}	        

	        if (steps[i] == STEP_LEVEL) {
	            // The security level is sent as decimal text. For example, 3 becomes "3".
	            mSibLevel.setValue(Integer.toString(AddSiBWelcome.securityLevel));
				if (!mBluetoothGatt.writeCharacteristic(mSibLevel)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}	        

	        if (steps[i] == STEP_REGIONAL) {
	        	// Lowercase ISO 3166 alpha-3 code of the default locale's country. Ten listed
	        	// codes send "f" and every other country, including an empty code, sends "c".
	        	String ss = Locale.getDefault().getISO3Country().toLowerCase();
	        	Log.e("REGIONAL", "Country is "+ss);
	        	if (ss.equals("bhs") || 
	        		ss.equals("usa") || 
	        		ss.equals("plw") || 
	        		ss.equals("blz") || 
	        		ss.equals("cym") || 
	        		ss.equals("fsm") ||
	        		ss.equals("mhl") || 
	        		ss.equals("pri") || 
	        		ss.equals("vir") || 
	        		ss.equals("gum")) {
		        	
		        	ss = "f";
	        	}
	        	else {
		        	ss = "c";
	        	}
	            mSibRegional.setValue(ss);
				if (!mBluetoothGatt.writeCharacteristic(mSibRegional)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}
	        
	        if (steps[i] == STEP_LANG) {
	            // Sends the ISO 639-2 three-letter code of the default locale's language.
	            mSibLang.setValue(Locale.getDefault().getISO3Language());
				if (!mBluetoothGatt.writeCharacteristic(mSibLang)) {
					return btError(getString(R.string.errorcommtosib));
				}
			}
		}
		
		//
		// MONITOR STATUS OF SIB
		//
		int mSibStatus = 1;
		updatePGD(getString(R.string.sibestingwifi), 40);
		for (int i=20;i>0;i--) {			
			// Polls the state up to 20 times, one second apart, and moves the bar from 50 (i = 20)
			// to 88 (i = 1). The 40 shown just before is replaced almost at once.
			updatePGD(getString(R.string.sibestingwifi), 50+(((40-(i*2)))));
			try { Thread.sleep(1000); } catch (InterruptedException e1) { }

			btReadReady = false;
			mBluetoothGatt.readCharacteristic(mSibState);
			btWaitRead();
			if (!btReadReady) {
				return btError(getString(R.string.failedtogetsibversion));
			}
			
			// The status is re-read on every pass. A value of 10 or more ends polling early;
			// otherwise the value from the 20th poll is kept.
			mSibStatus = mSibState.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			Log.e("BT VER","***** : VERSION IS : "+mVersion);
			
			if (mSibStatus >= 10) {
				break;
			}
		}

		Log.e("ERRROR","BT ERROR STATE IS " + mSibStatus);
		
		updatePGD(getString(R.string.cleaningup), 95);
		// Status 10 writes 30 back to the state characteristic and any other status writes 31. For
		// example, a status still at 5 after 20 polls writes 31.
		int sibv = 31;
		if (mSibStatus == 10) {
			sibv = 30;
		}
		
		btWaitWrite();
        btWriteReady = false;	        
		mSibState.setValue(sibv, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		mBluetoothGatt.writeCharacteristic(mSibState);
		// Waiting for the write callback before closing lets the final value reach the device.
		btWaitWrite();  // Lets it set before we disconnect...
		
		updatePGD(getString(R.string.cleaningup), 100);
		
		// Status 10 is success. 21, 22 and 23 each have their own message, and any other value,
		// including a status below 10 after the polls run out, shows siberr4.
		if (mSibStatus == 10) {
			return btSuccess(getString(R.string.sibpaired));
		} else if (mSibStatus == 21) {
			return btError(getString(R.string.siberr1));
		} else if (mSibStatus == 22) {
			return btError(getString(R.string.siberr2));
		} else if (mSibStatus == 23) {
			return btError(getString(R.string.siberr3));
		} else {
			return btError(getString(R.string.siberr4));
		}
	}
}
