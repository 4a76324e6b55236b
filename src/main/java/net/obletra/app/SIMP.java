package net.obletra.app;

import android.app.Application;
import android.widget.TextView;

public class SIMP extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed at application start, so uncaught exceptions on any thread reach
        // handleAppCrash.
        Thread.setDefaultUncaughtExceptionHandler(SIMPBackgroundService.handleAppCrash);
        // The crash file is written and read under main_path before the service starts.
        SIMPBackgroundService.main_path = getFilesDir().getParent() + "/";
        // Icons are sized once: a small one two text lines high, a large one a third of the
        // screen's width.
        try {
            ImageCache.mainLineHeight = new TextView(this).getLineHeight();
            SIMPBackgroundService.iCache.setSmallSize(ImageCache.mainLineHeight * 2, this);
            SIMPBackgroundService.iCache.setLargeSize(getResources().getDisplayMetrics().widthPixels / 3, this);
        } catch (Exception e) { SIMPBackgroundService.sendBugReport(this, e); }

    }

}
