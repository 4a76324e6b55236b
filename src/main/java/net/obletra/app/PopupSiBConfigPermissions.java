/*
 * Dialog-styled screen that checks three prerequisites: Bluetooth usable, fine location permission
 * granted, and a location provider on. Each is shown as a switch that locks on when met and starts
 * the matching system request when switched on while unmet. On API 31 and later, Bluetooth counts
 * only when two further permissions, identified to ActivityGetPermissions as 108 and 109, are
 * held. activateBT asks for them one at a time, and btStep=1 tells the next onResume to continue
 * the chain. onResume recounts everything on each return; when all three hold, it opens
 * PopupSIBReset if the static wantsReset is set and AddSiBWelcome otherwise, then finishes.
 */
package net.obletra.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * onPause, onUserLeaveHint and onBackPressed each set the static
 * SIMPBackgroundService.authorizedResume to true after calling the framework method.
 */
public class PopupSiBConfigPermissions extends Activity {
	Context ct;
	Switch switchBT, switchLocationPermission, switchLocationServices;
	/**
	 * Same value as the location permission request code; the enable-Bluetooth and settings
	 * screens report back only through the checks that onResume repeats.
	 */
	final int REQUEST_CHECK_SETTINGS = 100;
	/**
	 * Static, so it keeps its value across instances, including the relaunch after a permission
	 * result; it is read only on the success path and never cleared in this class.
	 */
	public static boolean wantsReset = false;

	/**
	 * 1 while activateBT has a Bluetooth permission request outstanding, telling the next onResume
	 * to call activateBT again; 0 once both permissions are held.
	 */
	public int btStep = 0;

	/**
	 * Handles only the fine location request; the Bluetooth permission requests are continued
	 * through btStep in onResume instead. grantResults is ignored because the relaunched instance
	 * re-checks.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 100) {
			//Handle the callback from ActivityCompat.requestPermissions
			SIMPBackgroundService.authorizedResume = true;
			finishMe();
			ct.startActivity(new Intent(ct, PopupSiBConfigPermissions.class));
		}
    }


	@Override
    public void onPause() {
		SIMPBackgroundService.relaunchSiBBLEReceiver = true;
        super.onPause();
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

    	/**
    	 * Runs a Play services check for high-accuracy location and, if it is fixable, shows the
    	 * system dialog to enable location; the next onResume picks up the outcome.
    	 */
    	private void displayLocationSettingsRequest(Context context) {
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API).build();
		googleApiClient.connect();

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				// The status is read before disconnecting; startResolutionForResult needs only it
				// and this activity.
				final Status status = result.getStatus();
				googleApiClient.disconnect();
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						// All location settings are satisfied. The client can initialize location
						// requests here.
						Log.i("LOCATION","All location settings are satisfied.");
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied. But could be fixed by showing the user
                           // a dialog.
                           Log.i("LOCATION","Location settings are not satisfied. Show the user a dialog to " +
                                 "upgrade location settings ");
                           try {
                            	// Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult(PopupSiBConfigPermissions.this, REQUEST_CHECK_SETTINGS);
                           } catch (IntentSender.SendIntentException e) {
                        	   Log.i("LOCATION", "PendingIntent unable to execute request.");
                           }
                           break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                           // Location settings are inadequate, and cannot be fixed here. Dialog not created.
                           Log.i("LOCATION","Location settings are inadequate, and cannot be " +
                                         "fixed here. Dialog not created.");
                           break;
				}
			}

		});
	}

	/**
	 * Advances the Bluetooth chain one step per call. Example: the first call asks for 108 and
	 * sets btStep; on return, onResume calls again, finds 108 held and asks for 109; the third
	 * call clears btStep and sends the enable-Bluetooth intent if the adapter is off or absent.
	 */
	public void activateBT() {

		if (ActivityGetPermissions.havePermission(ct, 108) == false) {

			btStep = 1;
			SIMPBackgroundService.authorizedResume = true;

			ActivityGetPermissions.askPermission(ct, 108);

		} else {
			if (ActivityGetPermissions.havePermission(ct, 109) == false) {

				btStep = 1;
				SIMPBackgroundService.authorizedResume = true;

				ActivityGetPermissions.askPermission(ct, 109);

			} else {
				// Cleared before the enable intent so returning from it does not loop back into
				// activateBT.
				btStep = 0;
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				int steps2 = 0;
				if (mBluetoothAdapter != null) {
					if (mBluetoothAdapter.isEnabled()) {
						steps2++;
					}
				}

				// An already enabled adapter needs no prompt, and the call ends without effect.
				if (steps2 == 0) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_CHECK_SETTINGS);
				}
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // activateBT does not use the switches, so it can run before they are fetched below.
        if (btStep==1) {
			activateBT();
		}

        switchBT = (Switch) findViewById(R.id.switchBT);
		switchLocationPermission = (Switch) findViewById(R.id.switchLocationPermit);
		switchLocationServices = (Switch) findViewById(R.id.switchLocationServices);

		// Listeners are cleared first so the resets below cannot trigger requests or snap-backs
		// from the previous binding.
		switchBT.setOnCheckedChangeListener(null);
		switchLocationPermission.setOnCheckedChangeListener(null);
		switchLocationServices.setOnCheckedChangeListener(null);

		switchBT.setChecked(false);
		switchLocationPermission.setChecked(false);
		switchLocationServices.setChecked(false);

		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				switchBT.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
				switchLocationServices.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
				switchLocationPermission.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
			 }

		 // STEP 1: Is BT enabled?

		int steps = 0;

		// A null adapter leaves steps at 0, so the screen cannot reach 3 on such a device.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter != null) {
	    	if (mBluetoothAdapter.isEnabled()) { steps++; }
	    }

	    // Even with Bluetooth on, a missing 108 or 109 resets steps to 0, so the switch shows off
	    // and switching it on runs activateBT.
	    if (Build.VERSION.SDK_INT >= 31) { // Android 12: Bluetooth needs runtime permissions
			if (ActivityGetPermissions.havePermission(ct, 108)==false) { steps = 0; }
			if (ActivityGetPermissions.havePermission(ct, 109)==false) { steps = 0; }
		}

	    if (steps>0) {
	    	// Bluetooth is on
	    	switchBT.setChecked(true);
			switchBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking a met prerequisite re-checks at once; that nested call sees
					// isChecked true and stops.
					if (isChecked==false) { switchBT.setChecked(true); }
				}
			});
	    } else {
	    	// Bluetooth is off
	    	switchBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==false) { return; }

					 // API 31 and later go through the permission chain first; older versions ask
					 // directly to enable Bluetooth.
					 if (Build.VERSION.SDK_INT >= 31) { // Android 12

						activateBT();

		} else {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_CHECK_SETTINGS);
		}
				}
			});
	    }


	 // STEP 2: Do we have location permission?

	 if (ContextCompat.checkSelfPermission(ct,
	            android.Manifest.permission.ACCESS_FINE_LOCATION)
	            == PackageManager.PERMISSION_GRANTED) {
		 // steps continues from the Bluetooth count, so on API 31 with Bluetooth on but 109
		 // missing, the total here is at most 1.
		 steps++;
		 switchLocationPermission.setChecked(true);
		 switchLocationServices.setEnabled(true);

			switchLocationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == false) { switchLocationPermission.setChecked(true); }
				}
			});

	    } else {
	    	// The location-services switch stays disabled until the permission is granted.
	    	switchLocationServices.setEnabled(false);

	    	switchLocationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {

						// Flipped back off because the system prompt decides the grant; the
						// relaunch then shows the result.
						switchLocationPermission.setChecked(false);

						Activity ctUse = (Activity) ct;
						SIMPBackgroundService.authorizedResume = true;
						ActivityCompat.requestPermissions(ctUse,
						         new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
						         100);
					}
				}
			});
	    }

	 // STEP 3: Are location services on?

	  boolean isSupported = true;

	   // Below API 23 location services are assumed on and always count.
	   if (Build.VERSION.SDK_INT >= 23) {
		   LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		   boolean gps_enabled = false;
		   boolean network_enabled = false;


		   gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		   network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		   // One provider on is enough; only both off makes the prerequisite unmet.
		   if (gps_enabled == false && network_enabled == false) {
			   isSupported = false;
			   Log.i("Location is not on", "ACcording to locationManager");
		   }

	   }

	      if (isSupported) {
	    	  switchLocationServices.setChecked(true);
	    	  switchLocationServices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	  				if (isChecked==false) { switchLocationServices.setChecked(true); }
	  			}
	  		});
	    	  steps++;
	      } else {
	    	  // Location services need to be activated.
	    	  switchLocationServices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Switching off does nothing; each switch-on runs the settings check
						// again.
						displayLocationSettingsRequest(ct);
			    	  }
				}
		  });
	      }



	    // Logs the count, from 0 to 3.
	    Log.i("Location score", "score is "+steps);

	    // The next screen is started before finishMe closes this one, so the flow continues
	    // without returning to the caller.
	    if (steps == 3) {

	    	SIMPBackgroundService.authorizedResume=true;

	  	  	if (wantsReset) {
				ct.startActivity(new Intent(ct, PopupSIBReset.class));
			} else {
				ct.startActivity(new Intent(ct, AddSiBWelcome.class));
	  	  	}

	    	finishMe();
	    }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ct = this;

        try {

	        PopupSiBConfigPermissions.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		        setContentView(R.layout.popup_iot_config_permission);

		        // nearly full width, centered
		        WindowManager.LayoutParams params = getWindow().getAttributes();

		        Display display = getWindowManager().getDefaultDisplay();
		        params.width = display.getWidth()-40;

		        params.gravity = Gravity.CENTER;

		        this.getWindow().setAttributes(params);

		}  catch (Exception e) {
  		  	SIMPBackgroundService.sendBugReport(ct,e);
		}
    }

    /**
     * Only sets the resume flag and closes; it writes no preferences and changes no scanning
     * flags.
     */
    public void finishMe() {
 		SIMPBackgroundService.authorizedResume = true;

    	finish();
    }

    // Close without alerts
    public void cancel(View v) {
        // Bound from the layout; cancelling skips the follow-up screen.
        finishMe();
    }

}
