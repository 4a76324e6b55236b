package net.obletra.app;

import android.app.Application;

public class SIMP extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed at application start, so uncaught exceptions on any thread reach
        // handleAppCrash.
        Thread.setDefaultUncaughtExceptionHandler(SIMPBackgroundService.handleAppCrash);
        // The crash file is written and read under main_path before the service starts.
        SIMPBackgroundService.main_path = getFilesDir().getParent() + "/";

    }

}
