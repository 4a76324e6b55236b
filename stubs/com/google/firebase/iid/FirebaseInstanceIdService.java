// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a service whose
// onTokenRefresh runs, off the main thread as in Firebase, when it is started with the action
// "com.google.firebase.INSTANCE_ID_EVENT".
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread() {
            public void run() {
                onTokenRefresh();
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
