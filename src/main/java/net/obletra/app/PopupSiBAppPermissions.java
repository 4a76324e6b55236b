/*
 * Dialog-styled screen that checks three prerequisites for background scanning: Bluetooth enabled,
 * fine location permission granted, and a location provider turned on. Each prerequisite is shown
 * as a switch. onResume recomputes all three from system state every time the screen returns, so
 * the system screens it opens (enable-Bluetooth prompt, permission prompt, location settings
 * dialog) are followed up by simply re-running the checks. A met prerequisite locks its switch on;
 * an unmet one starts the matching request when switched on. Once all three hold, it shows a toast
 * and calls finishMe, which raises SIMPBackgroundService flags and stores
 * sibBackgroundScanning=true in the current user's preferences file before finishing.
 */
package net.obletra.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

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
 * SIMPBackgroundService.authorizedResume to true after calling the framework method, and the
 * permission and finish paths set it as well.
 */
public class PopupSiBAppPermissions extends Activity {
	/**
	 * Set to this activity in onCreate; listeners use it as the Context and, cast, as the Activity
	 * that owns the permission request.
	 */
	Context ct;
	Switch switchBT, switchLocationPermission, switchLocationServices;
	/**
	 * Same value as the fine location permission request code, so the enable-Bluetooth intent, the
	 * settings dialog and the permission prompt all use 100; any change made in those screens is
	 * picked up by the next onResume.
	 */
	final int REQUEST_CHECK_SETTINGS = 100;
	public static boolean wantsReset=false;
	
	/**
	 * Reached for the fine location request made from the permission switch; grantResults is not
	 * read, because this instance finishes and a fresh one is started whose onResume checks the
	 * real permission state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 100) {
			//Handle the callback from ActivityCompat.requestPermissions
			SIMPBackgroundService.authorizedResume = true;
			finishMe();
			ct.startActivity(new Intent(ct, PopupSiBAppPermissions.class));
		}
    }

	
	@Override
    public void onPause() {
		// Raised on every pause, including when a system prompt covers this screen, not only when
		// it closes.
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
    	 * Asks Play services whether a high-accuracy location request can be served and, if the
    	 * problem is fixable, shows the system dialog that turns location on; the user's choice
    	 * takes effect through the next onResume.
    	 */
    	private void displayLocationSettingsRequest(Context context) {
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API).build();
		googleApiClient.connect();

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Interval 10 s and fastest 5 s only shape the settings check; this method requests no
		// location updates.
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				// Disconnecting first is fine because startResolutionForResult needs only the
				// Status and this activity.
				googleApiClient.disconnect();
				final Status status = result.getStatus();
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
                                status.startResolutionForResult(PopupSiBAppPermissions.this, REQUEST_CHECK_SETTINGS);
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
     * Counts met prerequisites in steps and rebinds every switch listener; a count of 3 closes the
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        switchBT = (Switch) findViewById(R.id.switchBT);
		switchLocationPermission = (Switch) findViewById(R.id.switchLocationPermit);
		switchLocationServices = (Switch) findViewById(R.id.switchLocationServices);
		
		// Listeners are cleared first so the resets and setChecked calls below cannot fire old
		// listeners, which would relaunch requests or snap switches back.
		switchBT.setOnCheckedChangeListener(null);
		switchLocationPermission.setOnCheckedChangeListener(null);
		switchLocationServices.setOnCheckedChangeListener(null);

		switchBT.setChecked(false);
		switchLocationPermission.setChecked(false);
		switchLocationServices.setChecked(false);
		
		 // setTrackDrawable exists only from API 16, hence the guard.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				switchBT.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
				switchLocationServices.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
				switchLocationPermission.setTrackDrawable(new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xff)));
			 }
		
		 // STEP 1: Is BT enabled?
		
		int steps = 0;
		
		// A device without a Bluetooth adapter gets null here and keeps steps at 0, so it can
		// never reach 3.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter != null) {
	    	if (mBluetoothAdapter.isEnabled()) { steps++; }
	    }
		

	    if (steps>0) {
	    	// Bluetooth is on
	    	switchBT.setChecked(true);
			// A met prerequisite cannot be switched off: unchecking re-checks at once, which
			// re-enters this listener with isChecked true and stops.
			switchBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==false) { switchBT.setChecked(true); }	
				}
			});
	    } else {
	    	// Bluetooth is off
	    	switchBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking is ignored; switching on opens the enable-Bluetooth prompt, and
					// the switch keeps the user's position until onResume resets it.
					if (isChecked==false) { return; }
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_CHECK_SETTINGS);			
				}
			});
	    }
	    
	    
	 // STEP 2: Do we have location permission?

	 if (ContextCompat.checkSelfPermission(ct,
	            android.Manifest.permission.ACCESS_FINE_LOCATION)
	            == PackageManager.PERMISSION_GRANTED) {
		 // Example: Bluetooth on (1) plus permission granted (2) with both providers off leaves
		 // steps at 2, so the screen stays open.
		 steps++;
		 switchLocationPermission.setChecked(true);
		 // The location-services switch can be used only once the permission is granted.
		 switchLocationServices.setEnabled(true);
		 
			switchLocationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == false) { switchLocationPermission.setChecked(true); }
				}
			});
		 
	    } else {
	    	switchLocationServices.setEnabled(false);
	    	
	    	switchLocationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						
						// Flipped back off immediately because the system prompt decides the
						// grant; the relaunch in onRequestPermissionsResult then shows the real
						// state.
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
	  
	   // Below API 23 location services are assumed on and always count toward steps.
	   if (Build.VERSION.SDK_INT >= 23) {
	      LocationManager locationManager = (LocationManager)this.getSystemService( Context.LOCATION_SERVICE );
	      
	      boolean gps_enabled = false;
	      boolean network_enabled = false;
	      
	      
	      gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	      network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	      
	      // One provider on is enough; only both off leaves the prerequisite unmet.
	      if (gps_enabled==false && network_enabled==false) { isSupported=false; }
	      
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
						// Switching off does nothing; the settings check runs each time the switch
						// is turned on.
						displayLocationSettingsRequest(ct);
			    	  }
				}
		  });
	      }
		    
	   
	    // Reached only when Bluetooth is enabled, the permission is granted and a provider is on
	    // (or the API is below 23).
	    if (steps == 3) {
	    	
	    	SIMPBackgroundService.authorizedResume=true;
	    	
	    	Toast t = Toast.makeText(ct, getString(R.string.allrequiredpermissionsset), Toast.LENGTH_LONG); 
	  	  	t.setGravity(Gravity.CENTER, 0, 0);
	  	  	t.show();
	    	
	    	// Closing through finishMe stores background scanning as enabled for the current user.
	    	finishMe();
	    }
	    
        
	    
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Only window setup happens here; switch state is built in onResume, which always follows
	 * onCreate.
	 */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ct = this;
        
        try {
        
	        // Keeps the screen on while this window is showing.
	        PopupSiBAppPermissions.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		        setContentView(R.layout.popup_iot_app_permission);
	
		        // nearly full width, centered
		        WindowManager.LayoutParams params = getWindow().getAttributes();
		        
		        Display display = getWindowManager().getDefaultDisplay();
		        // The window is the display width minus 40 pixels, e.g. 1080 becomes 1040, and is
		        // centered.
		        params.width = display.getWidth()-40;
		        
		        params.gravity = Gravity.CENTER;

		        this.getWindow().setAttributes(params);
		        
		}  catch (Exception e) {
  		  	// Setup exceptions are passed to the service's bug report instead of propagating.
  		  	SIMPBackgroundService.sendBugReport(ct,e);
		}
    }
    
    /**
     * Runs on success, on cancel and before the relaunch after a permission result, so every one
     * of these paths enables background scanning.
     */
    public void finishMe() {
    	SIMPBackgroundService.enableSiBBackgroundScanning = true;
  		SIMPBackgroundService.relaunchSiBBLEReceiver = true;
 		SIMPBackgroundService.authorizedResume = true;
 		
		PreferenceManager.getDefaultSharedPreferences(ct);
		// The per-user file is named "prefs_" plus the current user's ttid, so
		// SIMPBackgroundService.currentSIMPUser must be non-null here.
		SharedPreferences prefs = ct.getSharedPreferences("prefs_" + SIMPBackgroundService.currentSIMPUser.ttid, 0);
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean("sibBackgroundScanning", true);
		// commit writes synchronously, so the value is stored before finish runs.
		edit.commit();
		
    	finish();
    }
    
    // Close without alerts
    public void cancel(View v) {
        // Cancelling also goes through finishMe, so it sets the same flags and preference as
        // success.
        finishMe();
    }
    
}
