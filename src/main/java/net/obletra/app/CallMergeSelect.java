/*
 * Dialog-sized activity that lets the user either start a new call to merge into the active call
 * or pick answered calls from SIMPBackgroundService.activeCalls to merge into it. onCreate shows a
 * waiting text and then posts redraw, which builds one checkbox per choice. done acts on the
 * checked boxes. The shared authorizedResume flag is cleared when the user leaves the screen and
 * set true before every deliberate exit, and onResume closes the activity when it finds the flag
 * false.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CallMergeSelect extends Activity {
	LinearLayout items;
	Button multiCancel, multiDone;
	ProgressBar multiProgress;
	Context ct;

	/**
	 * Leaving through home or a task switch clears the flag, so returning to this screen triggers
	 * the finish in onResume.
	 */
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume = false;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	public void onResume() {
		super.onResume();
		if (!SIMPBackgroundService.authorizedResume) {
			finish();
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
	        setContentView(R.layout.call_merge);
	
	        items = (LinearLayout) findViewById(R.id.chatwindow);
	
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        // Makes the window 40 pixels narrower than the display, e.g. 1040 wide on a 1080-wide
	        // screen, and centres it.
	        lp.width = getWindowManager().getDefaultDisplay().getWidth()-40;
	        lp.gravity = Gravity.CENTER;
	        getWindow().setAttributes(lp);
	
	        TextView wait_for_populate = new TextView(this);
	        wait_for_populate.setText(getString(R.string.pleasewaitpopulating));
	        items.addView(wait_for_populate);
	
			multiDone = (Button) findViewById(R.id.btnIoTDone);
			multiCancel = (Button) findViewById(R.id.btnIoTCancel);
	
			multiProgress = (ProgressBar) findViewById(R.id.multi_progress);
	
			// The buttons stay hidden until redraw has replaced the waiting TextView with
			// checkboxes, because done casts every child to CheckBox.
			multiProgress.setVisibility(View.GONE);
			multiDone.setVisibility(View.GONE);
			multiCancel.setVisibility(View.GONE);
	
	        // Delaying by 50 ms lets the waiting text appear before the call list is built.
	        items.postDelayed(new Runnable() {
				public void run() {
					redraw();
				}
	        }, 50);
        } catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		this.finish();
	}
	/**
	 * Walks the checkboxes in display order. Child 0 is the new-call box: if it is checked, done
	 * opens ActivityCall with the active call id as mergeid and returns without merging anything
	 * else.
	 */
	public void done(View v) {
		for (int i=0;i<items.getChildCount();i++) {
			CheckBox c = (CheckBox) items.getChildAt(i);
			// Each tag holds a call id; the new-call box uses "0".
			int id = Integer.parseInt(c.getTag().toString());
			if (c.isChecked()) {
				if (i == 0) {
					// New call
					SIMPBackgroundService.authorizedResume = true;
	        		Intent i2 = new Intent(ct, net.obletra.app.ActivityCall.class);
	        		i2.putExtra("mergeid",SIMPBackgroundService.active_call);
	        		i2.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(i2);
	        		finish();
	        		return;
				} else {
					SIMPBackgroundService.callMerge(SIMPBackgroundService.active_call, id);
					// After a merge, the slot holding the merged call's id is marked unused, so it
					// no longer appears as a separate call.
					for(int i2=0;i2<10;i2++) {
						if (SIMPBackgroundService.activeCalls[i2].id == id) {
							SIMPBackgroundService.activeCalls[i2].used = false;
						}
					}
				}
			}
		}
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	public void cancel(View v) {
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	/**
	 * Rebuilds the list from scratch. The new-call box comes first, checked by default, and the
	 * listeners keep it exclusive of the other boxes.
	 */
	public void redraw() {
		try {
			items.removeAllViews();
			String newStr = getString(R.string.newcall);

			CheckBox cb = new CheckBox(this);
			cb.setVisibility(View.VISIBLE);
			cb.setText(newStr);
			cb.setTag("0");
			cb.setChecked(true);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Starts at 1 so the new-call box is not unchecked by its own listener.
						for (int i=1; i<items.getChildCount(); i++) {
							CheckBox cb2 = (CheckBox) items.getChildAt(i);
							cb2.setChecked(false);
						}
					}
				}
				
			});
			items.addView(cb);

			for(int i=0;i<10;i++) {
				// Only in-use, answered calls other than the active call are offered, since the
				// active call is the merge target.
				if (SIMPBackgroundService.activeCalls[i].used == false) continue;
				if (SIMPBackgroundService.activeCalls[i].answered == false) continue;
				if (SIMPBackgroundService.activeCalls[i].id == SIMPBackgroundService.active_call) continue;
				String cnt = getString(R.string.fromfield) + " " + SIMPBackgroundService.activeCalls[i].from + ", " + getString(R.string.tofield) + " " + SIMPBackgroundService.activeCalls[i].to;

				cb = new CheckBox(this);
				cb.setVisibility(View.VISIBLE);
				cb.setText(cnt);
				cb.setTag(Integer.toString(SIMPBackgroundService.activeCalls[i].id));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Checking any existing call unchecks the new-call box at index 0.
							CheckBox cb2 = (CheckBox) items.getChildAt(0);
							cb2.setChecked(false);
						}
					}
					
				});
				items.addView(cb);
			}
			multiDone.setVisibility(View.VISIBLE);
			multiCancel.setVisibility(View.VISIBLE);
	    } catch (Exception e) {
	    	SIMPBackgroundService.sendBugReport(ct, e);
	    }
	}
}
