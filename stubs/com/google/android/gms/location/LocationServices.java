// Stand-in for Google Play services' com.google.android.gms.location.LocationServices, with only
// the members the app calls. Settings checks and locations come from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {

    public static final Object API = new Object();

    public static final SettingsApi SettingsApi = new SettingsApi();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static class SettingsApi {
        /**
         * The settings are satisfied when the provider the request's priority needs (GPS for
         * high accuracy, else network) is enabled; otherwise the user must turn it on.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean ok = true;
            for (LocationRequest r : request.requests) {
                if (!lm.isProviderEnabled(FusedLocationProviderClient.providerFor(r))) ok = false;
            }
            int code = ok ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
        }
    }
}
