// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient,
// with only the members the app calls, answered from Android's LocationManager: high accuracy
// asks the GPS provider, anything else the network provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class FusedLocationProviderClient {

    private final LocationManager lm;

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static String providerFor(LocationRequest request) {
        return request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * The newest last known fix of any provider, or null when there is none. Fails when location
     * permission is missing.
     */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return Task.forResult(best);
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    /**
     * Each fix goes to the callback on the looper's thread; after the request's number of
     * updates the listener is removed.
     */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        try {
            lm.requestLocationUpdates(providerFor(request), request.interval, 0, new LocationListener() {
                int count = 0;

                @Override
                public void onLocationChanged(Location location) {
                    count++;
                    if (count >= request.numUpdates) lm.removeUpdates(this);
                    ArrayList<Location> list = new ArrayList<Location>();
                    list.add(location);
                    callback.onLocationResult(new LocationResult(list));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, looper);
            return Task.forResult(null);
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
