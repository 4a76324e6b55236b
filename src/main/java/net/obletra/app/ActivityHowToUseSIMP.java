/*
 * Shows a small centered window with two ways forward: open PopupSIBConfig, or go straight to the
 * conversation list. Either choice stores the howtoskip flag in the SIMP preferences before
 * leaving, and a SIMPScreenOff broadcast closes the window.
 */
package net.obletra.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi") 
public class ActivityHowToUseSIMP extends Activity {

	Context ct;

	LinearLayout ll;
	
	Ringtone r = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it is active for the whole life of
	 * the window.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try
			{
				finish();
			}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }

		}
	};

	boolean skipHint = true;
	
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(onScreenOff);
	}
	
	public void onResume()
	{
		super.onResume();
		
		
	}
	
	public void onPause()
	{
		super.onPause();

	}

	public void redraw()
	{
		try
		{
			ll.removeAllViews();

			Button btn1 = new Button(ct);
			String val3 = getString(R.string.linkasibtosimpnow);
			btn1.setText(val3);

			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

						// Storing howtoskip first records the choice even though this window
						// finishes right after.
						ct.getSharedPreferences("SIMP", 0).edit().putBoolean("howtoskip", true).apply();
						skipHint = true;

						SIMPBackgroundService.authorizedResume = true;
						finishMe();
						Intent intent = new Intent(ct, PopupSIBConfig.class);
						startActivity(intent);
				}
				
			});
			
			// Vertical padding of 20 scaled units; with a scale of 2.0 that is 40 pixels above and
			// below.
			btn1.setPadding(5, (int)(20f * SIMPBackgroundService.scale), 5, (int)(20f * SIMPBackgroundService.scale));
			
			ll.addView(btn1);
			
			TextView tv1 = new TextView(ct);
			// An empty text view acts as a spacer between the two buttons.
			ll.addView(tv1);

			Button btn3 = new Button(ct);
			String val = getString(R.string.startmessagingwithsimp);
			btn3.setText(val);

			btn3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					ct.getSharedPreferences("SIMP", 0).edit().putBoolean("howtoskip", true).apply();

					Intent intent = new Intent(ct, ActivityViewConvoList.class);
					// CLEAR_TOP brings an existing conversation list in the task back to the front
					// and closes the activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finishMe();
					startActivity(intent);
				}

			});

			btn3.setPadding(5, (int)(20f * SIMPBackgroundService.scale), 5, (int)(20f * SIMPBackgroundService.scale));

			ll.addView(btn3);
			
		}catch(Exception e){ SIMPBackgroundService.sendBugReport(ct,e); }
	}
	
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			super.onCreate(savedInstanceState);

			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

			ct = this;

			setContentView(R.layout.activity_how_to_use_simp);

			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// The window is made 40 pixels narrower than the display and centered.
			attributes.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
			attributes.gravity = Gravity.CENTER;
			getWindow().setAttributes(attributes);

			ll = (LinearLayout) findViewById(R.id.listProfiles);

			redraw();

		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }

		
	}
	
	public void finishMe()
	{
		try
		{
			finish();
		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
	}

}
