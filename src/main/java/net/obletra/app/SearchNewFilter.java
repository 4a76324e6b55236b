/*
 * Form that asks for a filter name and its extension text and returns them to the caller. done
 * requires both fields to be non-empty, then sends them back as the name and ext extras with
 * result code 1, the code Search treats as accepted. Cancel and back return without a result. Like
 * Search, it finishes in onResume if the user left the app, and on the SIMPScreenOff broadcast.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class SearchNewFilter extends Activity {

	Context ct;

	TextView txtName;
	TextView txtExt;


	@Override
	public void onUserLeaveHint() { 
	    super.onUserLeaveHint();
	    // There is no skip flag here, since this screen starts no child activity; leaving the app
	    // always makes onResume finish it.
	    SIMPBackgroundService.authorizedResume = false;
	}  

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onResume(){super.onResume();
		if(!SIMPBackgroundService.authorizedResume)finish();
	}

	@Override
	public void onDestroy(){super.onDestroy();
		unregisterReceiver(this.onScreenOff);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ct=this;

		try
		{
			registerReceiver(this.onScreenOff, new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.searchnewfilter);

			txtName = (TextView)findViewById(R.id.filter_name);
			txtExt = (TextView)findViewById(R.id.filter_extensions);


			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			getWindow().setAttributes(lp);
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}


	public void done(View v)
	{
		try
		{
			// Each empty field gets its own message and keeps the form open.
			if(txtName.getText().toString().equals(""))
			{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.filterneedsname), this);
				return;
			}

			if(txtExt.getText().toString().equals(""))
			{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.filterneedsext), this);
				return;
			}

			// Reuses the launching intent as the result data; result code 1, rather than
			// RESULT_OK, is what Search checks.
			Intent intent = getIntent();
	        intent.putExtra("name", txtName.getText().toString());
	        intent.putExtra("ext", txtExt.getText().toString());
	        setResult(1, intent);	
			SIMPBackgroundService.authorizedResume = true;
			finish();
		}
		catch(Exception e) {}
	}

	public void cancel(View v)
	{
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}

	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try
			{
				finish();
			}
			catch(Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		}
	};

}
