/*
 * An activity shows a PIN field with two reset buttons and uses Bluetooth LE to send a soft or
 * hard reset to a nearby device advertising the name "SiB Setup". A button press disables both
 * buttons, shows a progress dialog and starts a worker thread that runs runBT. runBT scans,
 * connects, writes the PIN, polls a state characteristic for the result and then writes the reset
 * value, blocking on volatile flags that the GATT callback sets. The worker and the dialog's
 * cancel handlers share the static running flag, and clearing it makes the waiting loops stop
 * early. The worker sends UI updates through myHandler, which onResume creates, and finishMe
 * removes the dialog and any scan before closing the activity.
 */
package net.obletra.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

public class PopupSIBReset extends Activity {

	/***** BLE Utils*****/
	public final static String UUID_SERVICE_UUID = "ed03afdf-885b-4373-0000-4d35aef2ed4a";
	public final static String UUID_CHR_PIN  = "ed03afdf-885b-4373-2002-4d35aef2ed4a"; //0x2002
	public final static String UUID_CHR_STATE = "ed03afdf-885b-4373-2001-4d35aef2ed4a"; //0x2001

	/**
	 * Created in onResume on the main thread, so it is null until onResume runs. Worker-thread
	 * code posts every dialog and toast change through it.
	 */
	public Handler myHandler = null;
	/**
	 * Static, so it is shared by every instance. The worker sets it when it starts. The dialog's
	 * cancel paths and the success path clear it, and the wait loops in runBT, btWaitWrite and
	 * btWaitRead test it.
	 */
	public static volatile boolean running = false;
	Context ct;
	int error_r;
	ProgressDialog pgd = null;
	/**
	 * Set by bleStartProcess before the worker starts. runBT waits for it before it begins
	 * scanning.
	 */
	public boolean goToConnect = false;
	/**
	 * Records which button was pressed. It chooses the value of the final reset write in runBT.
	 */
	public boolean _withHard = false;

	EditText txtPin;
	Button btnSoft, btnHard;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 100: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SIMPBackgroundService.authorizedResume = true; 
				ct.startActivity(new Intent(ct, PopupSIBReset.class));
			}
			this.finishMe();
			return;
		}
		}
	}
	
	/**
	 * The change is posted to myHandler so that the dialog is touched only on the main thread. If
	 * pgd has been dismissed and cleared before the runnable runs, the update is dropped.
	 */
	public void updatePGD(final String msg, final int prog)
	{
		myHandler.post(new Runnable() {
			public void run() {
				if(pgd != null){
					pgd.setMessage(msg);
					pgd.setProgress(prog);
				}
			}
		});
	}


	@Override
	public void onPause() {
		super.onPause();
		// Clearing pgd turns later updatePGD posts into no-ops. running is not cleared here, so a
		// worker that is already running carries on.
		if(this.pgd != null){
			this.pgd.dismiss();
			this.pgd = null;
		}
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onResume() {
		super.onResume();

		// On API 26 and later, a background LE scan that the service started with a PendingIntent
		// is stopped here if it is marked as running, and its flag is cleared. finishMe sets
		// relaunchSiBBLEReceiver when the activity leaves.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BluetoothManager mBluetoothManager;
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager != null && SIMPBackgroundService.blePendingIntent != null) {
				if (SIMPBackgroundService.isSiBBLEReceiverRunning) {
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					BluetoothLeScanner leScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
					if (leScanner != null) {
						leScanner.stopScan(SIMPBackgroundService.blePendingIntent);
					}
					SIMPBackgroundService.isSiBBLEReceiverRunning = false;
				}
			}
		}

		myHandler = new Handler();
		// ct is this activity, so the cast below holds. The result of request code 100 arrives in
		// onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission( this.ct,
				android.Manifest.permission.ACCESS_COARSE_LOCATION )
				!= PackageManager.PERMISSION_GRANTED)
		{
			Activity ctx = (Activity) this.ct;
			SIMPBackgroundService.authorizedResume = true;
			Toast.makeText(this.ct, getString(R.string.locationservicesrequired), Toast.LENGTH_LONG).show();
			ActivityCompat.requestPermissions(ctx,
					new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
					100);
		}

		// On API 23 and later, if neither the GPS provider nor the network location provider is
		// on, a dialog offers the location settings screen. Cancel finishes the activity.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		{
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = false;
			boolean network_enabled = false;

			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if(!(gps_enabled || network_enabled))
			{
				// notify user
				myHandler.post(new Runnable() {
					public void run() {
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, 
									final int which) {
								Intent intent = null;
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// authorizedResume is set before leaving for the system
									// settings screen, as it is on the other exit paths.
									SIMPBackgroundService.authorizedResume = true;
									intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									ct.startActivity(intent);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									finishMe();
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog));
						String message = getString(R.string.enablelocationservicesprompt);
						builder.setMessage(message).setPositiveButton(getString(R.string.enablelocationservices), listener)
						.setNegativeButton(getString(R.string.gen_cancel), listener).show();


					}
				});
			}
			
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ct must be set before anything else, because the listeners, toasts and dialogs all use
		// it.
		ct = this;
		try{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.popup_iot_reset);

			WindowManager.LayoutParams params = getWindow().getAttributes();

			// The popup is the display width minus 40 pixels, so a display 1080 pixels wide gives
			// 1040.
			params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;

			params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			getWindow().setAttributes(params);
			txtPin = (EditText) findViewById(R.id.txtPin);
			
			btnSoft = (Button) findViewById(R.id.btnSoftReset);
			btnHard = (Button) findViewById(R.id.btnHardReset);
			btnHard.setOnClickListener(
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bleStartProcess(true);								
						}
					}
					);
			btnSoft.setOnClickListener(
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bleStartProcess(false);								
						}
					}
					);
		} catch (Exception e){
			// send a bug report
			SIMPBackgroundService.sendBugReport(ct,e);       		
		}
	}

	public void finishMe()
	{
		// finishMe can be reached from the location dialog, the permission result, the cancel view
		// and the worker's outcome. The scan is stopped only while mScanning marks one as active.
		if(pgd != null){
			pgd.dismiss();
			pgd = null;
		}
		SIMPBackgroundService.authorizedResume = true;

		if (android.os.Build.VERSION.SDK_INT >= 18) {
			if (mBluetoothAdapter != null && mScanning) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			mScanning = false;
		}
		SIMPBackgroundService.relaunchSiBBLEReceiver = true;

		finish();
	}

	public void bleStartProcess(boolean withHard)
	{
	
		// Both buttons are disabled so that a second worker cannot start. They are enabled again
		// only on the cancelled path.
		_withHard = withHard;
		txtPin.getText().toString();
		
		btnSoft.setEnabled(false);
		btnHard.setEnabled(false);
		pgd = new ProgressDialog(new ContextThemeWrapper(this, R.style.style_alertdialog));
		pgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pgd.setMax(100);
		pgd.setProgress(0);
		// Cancelling the dialog, for example with the back key, clears running the same way the
		// Cancel button does.
		pgd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				running = false;
			}
		});
		pgd.setTitle(getString(R.string.sibrecovery));
		pgd.setMessage(getString(R.string.pleasewait));
		// This goes through the handler, so it runs after show() and replaces the message set just
		// above.
		this.updatePGD(getString(R.string.presssibfor10), 0);
		// The Cancel button clears running and pgd. The worker's waits then end, and its later
		// dialog updates are dropped.
		pgd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {

				case DialogInterface.BUTTON_NEGATIVE:
					Log.e("PGD", "DISMISSING");
					running = false;
					error_r = 0;
					pgd = null;
					dialog.dismiss();
					break;

				}
			}
		});
		// Set before the thread starts, so the goToConnect wait in runBT passes at once.
		this.goToConnect = true;
		pgd.show();
		Thread t = new Thread() {
			@Override
			public void run() {
				running = true;
				// runBT blocks this worker thread for the whole exchange. It returns true only
				// through btSuccess.
				boolean ret = runBT();
				if(ret)
				{
					running = false;
					myHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(ct, getString(R.string.sibrecoverysuccess), Toast.LENGTH_LONG).show();
							if(pgd != null){
								pgd.dismiss();
								pgd = null;
							}
							// btSucceeded is set just before btSuccess returns true, so this path
							// closes the activity.
							if(btSucceeded)
							{
								finishMe();
							}
						}
					});
					
				} else
				{
					// A false result with running cleared means the user cancelled, so only the
					// reset buttons are enabled again; no dialog or finish is posted.
					if(running == false)
					{
						myHandler.post(new Runnable() {
							public void run() {
								btnSoft.setEnabled(true);
								btnHard.setEnabled(true);
							}
						});
						return;
					}
					// A false result while running is still set is an error. btError has already
					// posted its toast, so the activity only needs to close.
					myHandler.post(new Runnable() {
						public void run() {
							if(pgd != null){
								pgd.dismiss();
								pgd = null;
							}
							finishMe();
						}
					});
				}
			}
		};

		t.start();
	}

	public void cancel(View view) {
		finishMe();
	}



	/***** Bluetooth functions *******/

	public boolean btError(final String error)
	{
		// Closes the GATT connection if one was opened and shows the message as a toast. It
		// returns false so that callers can return its result directly.
		Log.e("BTError", error);
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			if (mBluetoothGatt != null)
			{
				mBluetoothGatt.close();
			}
		}
		myHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ct, error, Toast.LENGTH_LONG).show();
			}
		});
		return false;
	}

	public boolean btSuccess(final String error)
	{
		// Only called at the end of runBT after a connection exists, so mBluetoothGatt is set when
		// it is closed here.
		myHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ct, error, Toast.LENGTH_LONG).show();
			}
		});
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			mBluetoothGatt.close();
		}
		return true;
	}

	/**
	 * GATT callbacks set these flags on binder threads and the worker polls them, which is why
	 * they are volatile. btWriteReady means no write is outstanding: it is cleared before each
	 * write and set again by onCharacteristicWrite.
	 */
	public volatile boolean btWriteReady = false;
	public volatile boolean btServicesReady = false;
	public volatile boolean btConnected = false;
	public volatile boolean btReadReady = false;
	public volatile boolean btNotfiyReady = false;
	@SuppressLint("InlinedApi")
	private BluetoothAdapter mBluetoothAdapter = null;
	private boolean mScanning = false;
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Filled in by the scan callback on the main thread and read by the worker.
	 */
	private static volatile BluetoothDevice foundSiBBTDevice = null;

	/**
	 * Polls every 100 ms until the flag is set, running is cleared or about 5 s pass. It returns
	 * nothing, so callers check btWriteReady and running afterwards.
	 */
	public void btWaitWrite()
	{
		int timeout = 50; // 50*100 = 5 seconds
		while(!this.btWriteReady && timeout > 0 && PopupSIBReset.running)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			timeout--;
		}
	}


	/**
	 * Works like btWaitWrite but waits on btReadReady. The caller clears btReadReady before each
	 * read.
	 */
	public void btWaitRead()
	{
		int timeout = 50; // 50*100 = 5 seconds
		while(!this.btReadReady && timeout > 0 && PopupSIBReset.running)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			timeout--;
		}
	}

	@SuppressLint("InlinedApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	private BluetoothGattCallback mGattCallback = null;

	public boolean btSucceeded = false;
	public boolean btShowFailure = false;

	public boolean runBT()
	{
		btShowFailure = false;
		btSucceeded = false;
		// Starts as true, meaning no write is pending, so the first btWaitWrite returns at once.
		btWriteReady = true; 
		btServicesReady = false;
		btConnected = false;
		btReadReady = false;
		btNotfiyReady = false;
		mScanning = false;
		mBluetoothGatt = null;
		PopupSIBReset.foundSiBBTDevice = null;

		if (android.os.Build.VERSION.SDK_INT < 18) {
			return btError(getString(R.string.phonedoesnotsupportble));
		}

		// Each result is handled on the UI thread, and each device named "SiB Setup" is stored. A
		// later match replaces an earlier one.
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				PopupSIBReset.this.runOnUiThread(new Runnable() {
					public void run() {
						String devName = device.getName();
						if(devName == null) return;
						if(devName.equals("SiB Setup"))
						{
							// This field is static; runBT clears it at the start of each run, so
							// only a device found during the current run is used.
							PopupSIBReset.foundSiBBTDevice = device;
							Log.e("FOUND"," Set to connect");
						}
					}
				});
			}
		};

		// GATT event callbacks
		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				// A new connection starts service discovery. onServicesDiscovered then sets
				// btServicesReady only when discovery succeeds.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					btConnected = true;
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					btConnected = false;
				}
			}

			@Override
			// New services discovered
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					btServicesReady = true;
				}
			}

			@Override
			// Result of a characteristic write operation
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Set whatever the status is, so waiters learn that the write completed, not that
				// it succeeded.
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

		BluetoothManager mBluetoothManager;


		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return btError(getString(R.string.pleaseensurebton));
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();

		mScanning = false;
		if (mBluetoothAdapter == null) {
			return btError("");			
		}

		if (!mBluetoothAdapter.isEnabled()) {
			return btError("");			
		}
		this.updatePGD(getString(R.string.pressnextwhenwhite),0);

		// Waits in 100 ms steps until goToConnect is set or the run is cancelled.
		while(PopupSIBReset.running && !this.goToConnect)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
		if(PopupSIBReset.running == false)
		{
			return false;
		}
		this.btShowFailure = true;
		this.updatePGD(getString(R.string.presssibfor10),10);
		// Each round starts a scan, sleeps 2 s, then checks up to 20 times at 100 ms, about 2 s
		// more, for a match before stopping the scan. Rounds repeat until a device is found or
		// running is cleared.
		do
		{
			if(PopupSIBReset.running == false)
			{
				break;
			}
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}

			int cnt = 20;
			while(cnt > 0 && PopupSIBReset.running == true && PopupSIBReset.foundSiBBTDevice == null)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				cnt--;
			}

			if(PopupSIBReset.running == false)
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanning = false;
				return false;
			}
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		} while(PopupSIBReset.foundSiBBTDevice == null);
		// Reached without a device only when a cancel ended the loop before scanning. The caller
		// then sees running cleared and enables the buttons again.
		if(PopupSIBReset.foundSiBBTDevice == null) 
		{
			return btError("");
		}
		this.updatePGD(getString(R.string.connectingtosib),20);
		// autoConnect is false. The loop waits up to 120 × 100 ms, about 12 s, for
		// onConnectionStateChange to report a connection.
		mBluetoothGatt = PopupSIBReset.foundSiBBTDevice.connectGatt(this, false, mGattCallback);
		int cnt = 120;
		while(cnt > 0 && PopupSIBReset.running == true && this.btConnected == false)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			cnt--;
		}


		if(!this.btConnected)
		{
			return btError("");
		}

		// Waits up to another 12 s for service discovery. getService below returns null if the
		// device lacks the service.
		cnt = 120;
		while(cnt > 0 && PopupSIBReset.running == true && this.btServicesReady == false)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			cnt--;
		}

		if(!this.btConnected)
		{
			return btError("");
		}


		BluetoothGattService service = this.mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_UUID));
		if(service == null) 
		{
			return btError("");
		}

		this.updatePGD(getString(R.string.sendingrequest),30);
		BluetoothGattCharacteristic chrPin = service.getCharacteristic(UUID.fromString(UUID_CHR_PIN));
		BluetoothGattCharacteristic chrState = service.getCharacteristic(UUID.fromString(UUID_CHR_STATE));

		// Waits until no write is pending before the PIN write, then stops if the user cancelled
		// meanwhile.
		this.btWaitWrite();

		if(PopupSIBReset.running == false)
		{
			mBluetoothGatt.close();
			return false;
		}


		if(!this.btWriteReady)
		{
			return btError(getString(R.string.failedtocommviabt));
		}

		this.btWriteReady = false;

		// The PIN field's text is written exactly as typed.
		chrPin.setValue(txtPin.getText().toString());

		if (!mBluetoothGatt.writeCharacteristic(chrPin)) {
			return btError("");
		}

		this.btWaitWrite();
		if(PopupSIBReset.running == false)
		{
			mBluetoothGatt.close();
			return false;
		}
		if(!this.btWriteReady)
		{
			return btError("");
		}

		this.btWriteReady = false;

		// write 1 to char 0x2001

		chrState.setValue(0x1,BluetoothGattCharacteristic.FORMAT_UINT8,0);
		if (!mBluetoothGatt.writeCharacteristic(chrState)) {
			return btError("");
		}

		// Up to 20 polls, one second apart, so the device has about 20 s to report a state.
		int myCnt = 20;
		updatePGD(getString(R.string.waitingforresponse),40);
		int currState = 1;

		// poll the state characteristic until the device reports a result
		while(myCnt > 0){
			// Progress is 90 − 2 × myCnt: the first poll (myCnt 20) shows 50, and the last (myCnt
			// 1) shows 88.
			updatePGD(getString(R.string.waitingforresponse),40 - (myCnt * 2) + 50);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
			// Cleared before each read so that only this read's completion counts. btWaitRead
			// waits up to about 5 s.
			btReadReady = false;

			mBluetoothGatt.readCharacteristic(chrState);
			this.btWaitRead();
			if(!this.btReadReady)
			{
				return btError(getString(R.string.failedtocommwithsib));
			}
			// The first byte is read as an unsigned value, 0 to 255. Any value of 10 or more ends
			// the polling.
			currState = chrState.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			Log.e("BT VER","***** : VERSION IS : " + currState);
			if(currState >= 10)
			{
				break;
			}
			myCnt--;
		}
		Log.e("ERRROR","BT ERROR STATE IS " + currState);
		// 0x15 and a state still below 10 after all 20 polls stop the run here; any other final
		// state goes on to the reset write.
		if(currState == 0x15)
		{
			// 0x15 is 21, which is above the threshold of 10, so it ends the polling early and
			// maps to the invalid-PIN message.
			return btError(getString(R.string.invalidpintryagain));
		}
		if(currState < 10)
		{
			return btError(getString(R.string.failedtocommwithsib));
		}


		this.updatePGD(getString(R.string.pinverified),95);

		//reset
		this.btWaitWrite();

		if(PopupSIBReset.running == false)
		{
			mBluetoothGatt.close();
			return false;
		}

		if(!this.btWriteReady)
		{
			return btError("");
		}
		this.btWriteReady = false;
		// The hard button selects the first value and the soft button the second. Each is written
		// as one unsigned byte at offset 0.
		chrState.setValue(_withHard? 0x1e : 0x1f, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		if (!mBluetoothGatt.writeCharacteristic(chrState)) {
			return btError("");
		}	
		
		// Gives the reset write up to about 5 s to complete before btSuccess closes the
		// connection.
		this.btWaitWrite();
		
		this.updatePGD(getString(R.string.completed),100);
		
		
		this.btShowFailure = false;
		// Setting btSucceeded makes the worker's success runnable call finishMe.
		this.btSucceeded = true;
		boolean ret = btSuccess(getString(R.string.sibrecoverysuccess));
		return ret;
	}

}
