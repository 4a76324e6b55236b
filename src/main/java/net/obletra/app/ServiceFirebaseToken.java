package net.obletra.app;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Runs each time the Firebase instance ID token changes.
 */
public class ServiceFirebaseToken extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated; passes the new token on to the background service.
     */

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is forwarded exactly as returned, with no check here for null or for an
        // unchanged value.
        SIMPBackgroundService.reportToken(refreshedToken);

    }
}
