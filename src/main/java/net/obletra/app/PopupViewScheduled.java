/*
 * Lists the scheduled messages of the chat whose serverID matches the "convoID" extra, one row per
 * message with its date, time and text. A long press on a row offers cancelling it after a
 * confirmation, or changing its delivery time through PopupChangeSchedule. redraw rebuilds the
 * list on every resume, so changes made on that screen appear on return, and the pop-up closes
 * once no messages remain. It follows the same shared authorizedResume rules and screen-off
 * broadcast as the other pop-ups.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class PopupViewScheduled extends Activity {
	/**
	 * actionID and vix are set when a context menu opens and read when its item is chosen.
	 */
	public String convoID;
	public String actionID = "0";
	ObjectChat myChat;
	Context ct;
	View vix;
	boolean skipHint = false;
	
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
        	try {
        		finish();
        	} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(PopupViewScheduled.this.ct, ex);
        	}
        }
    };
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!skipHint) {
			SIMPBackgroundService.authorizedResume = false;
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	/**
	 * skipHint is reset here, after the trip to PopupChangeSchedule, and the list is rebuilt from
	 * myChat.
	 */
	public void onResume() {
		super.onResume();
		skipHint = false;
		if (!SIMPBackgroundService.authorizedResume) {
			finish();
		} else {
			redraw();
		}
	}
	
	/**
	 * The row's tag holds its message ID, copied into actionID for the chosen item.
	 */
	public void onCreateContextMenu(ContextMenu menu, View viewIG, ContextMenuInfo menuInfo) {
		   super.onCreateContextMenu(menu, viewIG, menuInfo);
		   try {
			    actionID = (String) viewIG.getTag();
			    vix = viewIG;
			    menu.setHeaderTitle(getString(R.string.performaction));
			    menu.add(0, 2, 0, getString(R.string.changedeliverytime));
			    menu.add(0, 1, 0, getString(R.string.cancelthismessage));
		   } catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
		   }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == 1) {
	   	   		// Runs only after the user confirms: every scheduled entry with that ID is
	   	   		// removed, walking backwards so removals do not shift entries not yet checked,
	   	   		// then the chat is saved and the list rebuilt.
	   	   		DialogInterface.OnClickListener myCondition = new DialogInterface.OnClickListener() { 
	   				public void onClick(DialogInterface dialog, int which) {
	   					SIMPBackgroundService.cancelScheduled(actionID, convoID);
	   					vix.setVisibility(View.GONE);
	    				for (int i=myChat.scheduled.size()-1;i>=0; i--) {
	    					if (myChat.scheduled.get(i).messageID.equals(actionID)) {
	    						myChat.scheduled.remove(i);
	    					}
	    				}			
	    				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
	    				redraw();
	   				}
	   			};  	    		
				SIMPBackgroundService.Prompt(getString(R.string.areyousuremessage), PopupViewScheduled.this, myCondition, "deletescheduled");
			}	
			if (item.getItemId() == 2) {
				// The last entry with a matching ID is handed to the change screen through a
				// static field.
				for (int i=0;i<myChat.scheduled.size(); i++) {
					if (myChat.scheduled.get(i).messageID.equals(actionID)) {
						SIMPBackgroundService.convo_schedule_change_item = myChat.scheduled.get(i);
					}
				}
				// Stops the leave hint from clearing the shared flag while the change screen is
				// open.
				skipHint = true;
				Intent i = new Intent(this, PopupChangeSchedule.class);
				i.putExtra("convoID", convoID);
				startActivity(i);
			}			
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ct = this;
		try {
			setContentView(R.layout.viewsched);		
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// The window is 40 pixels narrower than the display.
			params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes((android.view.WindowManager.LayoutParams)params);
			Bundle extras = getIntent().getExtras();
			convoID = extras.getString("convoID");
			// Keeps the last chat with a matching serverID; with no match myChat stays null, and
			// redraw reports the failure.
			for (int i=0; i < SIMPBackgroundService.currentSIMPUser.chats.size();i++) {
				if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convoID)) {
					myChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
				}
			}
			redraw();		
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void redraw() {
		
				try {	
					LinearLayout viewHolder = (LinearLayout) findViewById(R.id.chatwindow);
					viewHolder.removeAllViews();
					// The row's date comes from message.date as milliseconds, in the device's date
					// and time formats.
					for (int e=0; e < myChat.scheduled.size(); e++) {
						ObjectChatMessage message = myChat.scheduled.get(e);
						Date date = new Date();
						date.setTime(message.date);
						java.text.DateFormat dateFormatLocal = android.text.format.DateFormat.getDateFormat(this);
						java.text.DateFormat timeFormatLocal = android.text.format.DateFormat.getTimeFormat(this);
						
						String renderText = dateFormatLocal.format(date) + " " + timeFormatLocal.format(date) + "\n" + message.Message;
			            TextView messageTextView = new TextView(this);
			            messageTextView.setText(renderText);
			            messageTextView.setVisibility(View.VISIBLE);
			            messageTextView.setBackgroundColor(0xFF000050);
			            messageTextView.setPadding(5, 5, 2, 1);
			            messageTextView.setTag(message.messageID);
			    		registerForContextMenu(messageTextView); 
			            viewHolder.addView(messageTextView);
					}
					// The popup closes when the chat has no scheduled messages. The resume flag is set first so the screen underneath
					// is not closed as well.
					if (viewHolder.getChildCount() == 0) {
						SIMPBackgroundService.authorizedResume = true;
						finish();
					}
				} catch (Exception ex) {
					SIMPBackgroundService.sendBugReport(ct, ex);
				}
	}
}
