/*
 * Shows the current user's on-hold music path in a centered popup and lets the user browse for an
 * .mp3, clear it, and save or discard the choice. onCreate fills the fields from the stored
 * holdMusic path if that file exists. browse opens the file list activity, and onResume picks up
 * its result from MainActivity's static selectionMade and selectionPath fields. The pending path
 * lives in selection and is written to the user and saved only by ok. A "SIMPScreenOff" broadcast
 * closes the popup, and authorizedResume is set true on back, cancel, ok and browse and false when
 * the user leaves.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import net.obletra.fileselector.ListFileListNew;
import net.obletra.fileselector.MainActivity;

public class PopupOnHoldMusic extends Activity {
	
	/**
	 * Only empties the pending choice and hides the clear button; the stored holdMusic is
	 * untouched until ok, so cancelling after a clear keeps the old music.
	 */
	public void clearHold(View v)
	{
		selection = "";
		txtCurPath.setText("");
		txtCurSelection.setText("");
		btnClearHold.setVisibility(View.GONE);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also closes the popup while the
	 * file selector is in front of it.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				finish();
			}
			catch(Exception ex)
			{	
				SIMPBackgroundService.sendBugReport(ct,ex);
			}
		}
	};
	
	@Override
	public void onUserLeaveHint()
	{
	    super.onUserLeaveHint();
	    SIMPBackgroundService.authorizedResume = false;
	}
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    SIMPBackgroundService.authorizedResume = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// When the selector reports an empty path, this returns early and leaves selectionMade
		// set.
		if (MainActivity.selectionMade == true) {
			String selectedFile = MainActivity.selectionPath;
			if (selectedFile.length() == 0)
				return;
			
			// remove trigger
			MainActivity.selectionMade = false;
			MainActivity.selectionPath = "";
			MainActivity.multiSelection = null;
			
			// Both labels come from the same File, e.g. "/sdcard/a/song.mp3" shows name "song.mp3"
			// and that full path.
			File temp = new File(selectedFile);
			
			this.txtCurSelection.setText(temp.getName());
			this.txtCurPath.setText(temp.getPath());
			this.selection = selectedFile;
			
			btnClearHold.setVisibility(View.VISIBLE);
		}	
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.onScreenOff);
	}
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ct = this;
		try {
			IntentFilter screenOffFilter = new IntentFilter("SIMPScreenOff");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(this.onScreenOff, screenOffFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(this.onScreenOff, screenOffFilter);
        
			// clear
			MainActivity.selectionMade = false;
			// Cleared before the first onResume so a path left by an earlier selector run is not
			// shown as a fresh choice.
			MainActivity.selectionPath = "";
	        
	        setContentView(R.layout.popup_on_hold_music);
	        WindowManager.LayoutParams params = getWindow().getAttributes();
	        
	        params.gravity = Gravity.CENTER;
	        // The popup height is the screen height kept in ActivityViewConvoList minus 20 pixels.
	        params.height = ActivityViewConvoList.dheight - 20;
	        getWindow().setAttributes(params);
	        
	        txtCurSelection = (TextView)this.findViewById(R.id.txtCurSelection);
	        txtCurPath = (TextView)this.findViewById(R.id.txtCurPath);
	        btnClearHold = (Button)this.findViewById(R.id.btnClearHold);
	        
	        txtCurSelection.setText("");
	        txtCurPath.setText("");
	        selection = "";
	        btnClearHold.setVisibility(View.GONE);
	    
	    
	        // A stored path whose file no longer exists leaves selection as "", so pressing ok
	        // then saves an empty holdMusic.
	        if (!SIMPBackgroundService.currentSIMPUser.holdMusic.equals("")) {
				// attempt to load file..
				File tmp = new File(SIMPBackgroundService.currentSIMPUser.holdMusic);
				if (tmp.exists()) {
					this.txtCurSelection.setText(tmp.getName());
					this.txtCurPath.setText(tmp.getPath());
					this.selection = SIMPBackgroundService.currentSIMPUser.holdMusic;
					btnClearHold.setVisibility(View.VISIBLE);
				}
	        }
		}
		catch(Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct,ex);
		}
    }
    
    public void ok(View v) {
    	// Stores whatever is pending, including "" after a clear, then saves GEN data before
    	// cancel closes the popup.
    	SIMPBackgroundService.currentSIMPUser.holdMusic = this.selection;
		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
		
		this.cancel(v);
    }
    
    public void cancel(View v) {
	    SIMPBackgroundService.authorizedResume = true;
    	finish();
    }
    
    public void browse(View v) {
	    SIMPBackgroundService.authorizedResume = true;
	    SIMPBackgroundService.authorizedResume = true;
			Intent i;
			i = new Intent(ct, ListFileListNew.class);	
			
			// limit types to .mp3
			String extensions = "|.mp3|";
			// Allowed extensions are passed as a pipe-delimited string, here only ".mp3", and
			// multi false asks for a single file.
			i.putExtra("extType", extensions);
			i.putExtra("multi", false);
			startActivity(i);
    }
    
    //Context
    Context ct;
    
    // Controls
	TextView txtCurSelection;
	TextView txtCurPath;
	Button btnClearHold;

	// variable holding on hold music path
	String selection = "";
}
