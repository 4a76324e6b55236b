/*
 * Shows the debug_options screen, where cancel closes it and delassets only shows a short toast
 * without changing any data. Layout errors in onCreate are reported instead of crashing the
 * activity.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class DebugOptions extends Activity {

	Context appContext;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void cancel(View thisButton) {
		finish();
	}
	
	public void delassets(View thisButton) {
		
		Toast.makeText(appContext, "Ths does nothign", Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		try {
		
			setContentView(R.layout.debug_options);
		
		} catch(Exception e) {
			SIMPBackgroundService.sendBugReport(appContext, e);
		}
	}
}
