/*
 * Shows a yes/no dialog for the CalendarEvent passed in the intent. Choosing yes hands the event
 * to Utility.EventDeleted, and either choice then closes the activity.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.FileNotFoundException;

/**
 * Asks to confirm, then deletes the event passed under "eventobj" and tells the people it was
 * shared with.
 */
public class DeleteActivity extends Activity {
	CalendarEvent obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obj = (CalendarEvent) getIntent().getSerializableExtra("eventobj");

	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	try {
	            		// A FileNotFoundException from the delete is only printed, and the
	            		// activity still finishes below.
	            		Utility.EventDeleted(obj, DeleteActivity.this);
	            	} catch (FileNotFoundException e) {
	            		e.printStackTrace();
	            	}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	            finish();
	        }
	    };
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so back cannot dismiss it; the user must pick, and either button ends
	    // the activity.
	    builder.setMessage("Are you sure you want to delete " + obj.getEventname() + "?").setPositiveButton("Yes", dialogClickListener)
	        .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
	}
}
