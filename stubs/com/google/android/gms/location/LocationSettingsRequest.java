// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest:
// the location requests whose providers a settings check looks at.
package com.google.android.gms.location;

import java.util.ArrayList;

/**
 * Holds the requests whose providers a settings check tests; unlike Play services, alwaysShow
 * changes nothing here.
 */
public class LocationSettingsRequest {

    final ArrayList<LocationRequest> requests;
    final boolean alwaysShow;

    private LocationSettingsRequest(ArrayList<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    public static class Builder {
        private final ArrayList<LocationRequest> requests = new ArrayList<LocationRequest>();
        private boolean alwaysShow = false;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }
}
