/*
 * Shows the nointernet layout as a plain screen whose onBackClick handler only closes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class PopupFirstInternetWarning extends Activity {
	Context ct;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try
        {
        setContentView(R.layout.nointernet);
  }catch(Exception ex)
  {
	  // Errors while inflating the layout are reported rather than thrown.
	  SIMPBackgroundService.sendBugReport(ct, ex);
  }
    }
    
    public void onBackClick(View v)
    {
    	finish();
    } 
}
