/*
 * Shows the signed-in user's call log one month at a time, as an activity. onCreate sorts the
 * shared call log and fills year and month spinners. Each spinner selection updates
 * viewYear/viewMonth and calls drawItems, which rebuilds the list: recordings get Play and Forward
 * buttons, and other calls get a text row with a context menu. The menu reads the remote number
 * from the tapped row's tag into workingWithNum for onContextItemSelected. Before this screen
 * starts one of the app's own screens, it sets SIMPBackgroundService.authorizedResume and
 * skipHint, because onUserLeaveHint and onResume use them to decide whether the activity may stay
 * open.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ViewCallLog extends Activity {
	/**
	 * Holds the activity itself, so the anonymous listeners and receiver can pass it to intents
	 * and bug reports.
	 */
	Context ct;
	/**
	 * Set just before this screen starts one of the app's own activities, so the user-leave hint
	 * that follows does not clear authorizedResume; onResume sets it back to false.
	 */
	boolean skipHint = false;
	
    /**
     * Closes the screen when the app broadcasts "SIMPScreenOff". It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent inIntent){ try {
        	finish();
        } catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
        }};
        
    @Override
    public void onUserLeaveHint() {
    	super.onUserLeaveHint();
	// Leaving by any route other than an in-app launch (skipHint false) clears authorizedResume,
	// so the next onResume finishes the activity.
	if (!skipHint)
    		SIMPBackgroundService.authorizedResume = false;	
    }
    	
    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
    	// Going back with the Back button counts as allowed, so the screen returned to is not
    	// closed when it resumes.
    	SIMPBackgroundService.authorizedResume = true;
    }        	
	@Override
	public void onPause() {
		super.onPause();
	}	
	@Override
	public void onResume() {
		super.onResume();
		skipHint = false;	
		// Closes the screen unless authorizedResume is still true, for example after the user left
		// through Home.
		if (!SIMPBackgroundService.authorizedResume)
			finish();
	}
	
	/**
	 * Formats stamp (epoch milliseconds) as the device's date format, a space, then its time
	 * format. Only stamp affects the result.
	 */
	public String fmtTime(long elapsed, long stamp) {
		java.text.DateFormat timefmt;
		Date callDate;
		callDate = new Date();
		callDate.setTime(stamp);
		// Create the formatters for the date and time strings.
		timefmt = DateFormat.getTimeFormat(this); 
        java.text.DateFormat datefmt = DateFormat.getDateFormat(this);
        return (datefmt.format(callDate) + " " + timefmt.format(callDate));
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(onScreenOff);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ct = this;
		try {
			setContentView(R.layout.call_log);		
			// Must run before onDestroy, which unregisters this receiver unconditionally.
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff")); 

			// Sorts the shared list in place with CallLogComparator. Because this runs first,
			// firstYear below comes from whichever entry the comparator puts at index 0.
			Collections.sort(SIMPBackgroundService.currentSIMPUser.callLog, new CallLogComparator());
			
			Date cur = new Date();  // and determine min year for spinner
			int firstYear;
			// An empty log gives a spinner with only the current year.
			if (SIMPBackgroundService.currentSIMPUser.callLog.size() > 0) 
				firstYear = (new Date(SIMPBackgroundService.currentSIMPUser.callLog.get(0).time).getYear() + 1900);
			else
				firstYear = cur.getYear() + 1900;
			int thisYear = cur.getYear() + 1900;
			
			final Spinner spinMonth, spinYear;
			spinMonth = (Spinner) findViewById(R.id.log_month);
			spinYear = (Spinner) findViewById(R.id.log_year);

			// now setup spinner for year
		      List<String> list = new ArrayList<String>();
		      // One entry per year from firstYear through thisYear inclusive, so the spinner
		      // position maps to the year as firstYear + position.
		      for (int ii = firstYear; ii <= thisYear; ii++)
		    	  list.add(Integer.toString(ii));

		      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, list);
		      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		      spinYear.setAdapter(dataAdapter);
		      
			// The order matters: position 0 is January, matching the 0-based Date.getMonth()
			// values compared in drawItems.
			List<String> list2 = new ArrayList<String>();
			list2.add(SIMPBackgroundService.myct.getString(R.string.january));
			list2.add(SIMPBackgroundService.myct.getString(R.string.february));
			list2.add(SIMPBackgroundService.myct.getString(R.string.march));
			list2.add(SIMPBackgroundService.myct.getString(R.string.april));
			list2.add(SIMPBackgroundService.myct.getString(R.string.may));
			list2.add(SIMPBackgroundService.myct.getString(R.string.june));
			list2.add(SIMPBackgroundService.myct.getString(R.string.july));
			list2.add(SIMPBackgroundService.myct.getString(R.string.august));
			list2.add(SIMPBackgroundService.myct.getString(R.string.september));
			list2.add(SIMPBackgroundService.myct.getString(R.string.october));
			list2.add(SIMPBackgroundService.myct.getString(R.string.november));
			list2.add(SIMPBackgroundService.myct.getString(R.string.december));
			
		      ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);
		      dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		      spinMonth.setAdapter(dataAdapter2);	      
			
			// The last entry is the current year, because the list ends at thisYear.
			spinYear.setSelection(spinYear.getCount()-1); // last
			spinMonth.setSelection(cur.getMonth());

			// Sets the filter to the current month before the listeners are attached. The spinner
			// callbacks then recompute these values and call drawItems.
			viewYear = cur.getYear() + 1900;
			viewMonth = cur.getMonth(); 			
			
			spinYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            // Rebuilds the year from the position. For example, with firstYear Y and the
		            // third entry chosen (position 2), viewYear becomes Y + 2.
		            viewYear = firstYear + spinYear.getSelectedItemPosition();
		            drawItems();
		        }
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			  });		
	
			spinMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            viewMonth = spinMonth.getSelectedItemPosition();
		            drawItems();
		        }
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			  });				
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	/**
	 * viewMonth is 0-based (0 = January), as given by the month spinner position.
	 */
	int viewYear = 0;
	int viewMonth = 0;
	/**
	 * The remote number of the row whose context menu was opened last. onContextItemSelected reads
	 * it.
	 */
	String workingWithNum = "";
	
	/**
	 * Clears the container and adds one view per log entry in the chosen month and section,
	 * followed by a blank spacer. Each call rebuilds everything from the shared list.
	 */
	public void drawItems() { try {
		final LinearLayout frame = (LinearLayout) findViewById(R.id.call_logitems);		
		frame.removeAllViews();

		for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.callLog.size(); ii++) {							
			final TextView base = new TextView(this);
			final CallLogItem itm = SIMPBackgroundService.currentSIMPUser.callLog.get(ii);										
			// Changes the shared entry in place, so later redraws and other readers see the
			// localized label instead of "0".
			if (itm.from.equals("0")) {
				itm.from = getString(R.string.anonymouslc);
			}
			if (itm.to.equals("0")) {
				itm.to = getString(R.string.anonymouslc);
			}
			// Null display numbers become empty strings, so the last-character checks below never
			// see null.
			String disp_from = itm.disp_from, disp_to = itm.disp_to;
			if (disp_from == null) 
				disp_from = "";
			if (disp_to == null)
				disp_to = "";			
			// drop a trailing s/b marker from the display numbers
			if (disp_from.length() >= 1 && (disp_from.charAt(disp_from.length()-1) == 's' || disp_from.charAt(disp_from.length()-1) == 'b'
					|| disp_from.charAt(disp_from.length()-1) == 'S' || disp_from.charAt(disp_from.length()-1) == 'B'))
				disp_from = disp_from.substring(0, disp_from.length()-1);
			if (disp_to.length() >= 1 && (disp_to.charAt(disp_to.length()-1) == 's' || disp_to.charAt(disp_to.length()-1) == 'b'
					|| disp_to.charAt(disp_to.length()-1) == 'S' || disp_to.charAt(disp_to.length()-1) == 'B'))
				disp_to = disp_to.substring(0, disp_to.length()-1);		
			// The stripped values are written back into the shared entry. This runs for every
			// entry, even those the month filter below skips.
			itm.disp_from = disp_from;
			itm.disp_to = disp_to;
			
			
			Date tmp = new Date(itm.time);
			// Skips entries outside the chosen month and year. Date.getYear() counts from 1900,
			// hence the offset.
			if (!((tmp.getMonth() == viewMonth) && (tmp.getYear() + 1900) == viewYear))
				continue; 
			
			if (itm.recording) {
				// Entries forced to section 1 appear only while the user is in section 1. Entries
				// forced to section 2 appear in any section except 1.
				if (itm.forceSection == 1 && SIMPBackgroundService.currentSIMPUser.inSection != 1)
					continue;  // not one of our section, 1 = business
				if (itm.forceSection == 2 && SIMPBackgroundService.currentSIMPUser.inSection == 1)
					continue;  // not one of our section, 2 = personal 
				LinearLayout phonelayout = new LinearLayout(this);
				phonelayout.setOrientation(LinearLayout.HORIZONTAL);
				phonelayout.setVisibility(View.VISIBLE);	
				LinearLayout phonelayout2 = new LinearLayout(this);
				phonelayout2.setOrientation(LinearLayout.VERTICAL);
				phonelayout2.setVisibility(View.VISIBLE);						                     			            	

				// Built from disp_from and disp_to, which were cleaned above.
				String name = " - " + String.format(SIMPBackgroundService.myct.getString(R.string.recordfrom), itm.disp_from, itm.disp_to);
				String timeinfo = fmtTime(new Date().getTime() - itm.time, itm.time);
				// Duration is stored in milliseconds and passed here in whole seconds (truncated).
				final String fwStr = String.format(SIMPBackgroundService.myct.getString(R.string.callrecordingfrom), itm.disp_from, itm.disp_to,
						timeinfo, ((int) itm.duration / 1000));

				base.setBackgroundColor(0xffa00050);
				base.setText(name);
				base.setVisibility(View.VISIBLE);		
				final Button playButton = new Button(this);
				playButton.setText(SIMPBackgroundService.myct.getString(R.string.play));
				playButton.setVisibility(View.VISIBLE);
				playButton.setOnClickListener(new View.OnClickListener() {
					// Copies the path when the listener is created, so each button keeps its own
					// entry's file.
					final String path = itm.path;
					@Override
					public void onClick(View v) {
						SIMPBackgroundService.authorizedResume = true;
						skipHint=true;
						// PhoneRecPlayer reads the path from this static field, so it must be set
						// before the activity starts.
						PhoneRecPlayer.pathToVSMS = path;
						startActivity(new Intent(ct, PhoneRecPlayer.class));
					}});         	
				phonelayout2.addView(playButton);					
				final Button forwardButton = new Button(this);
				forwardButton.setText(SIMPBackgroundService.myct.getString(R.string.forward));
				forwardButton.setVisibility(View.VISIBLE);			
				forwardButton.setOnClickListener(new View.OnClickListener() {
					final String path = itm.path;
					@Override
					public void onClick(View v) {
						SIMPBackgroundService.authorizedResume = true;
						skipHint=true;					
						// Publishes the forward text and recording path in static fields for
						// PopupForward to read.
						SIMPBackgroundService.inForward = true;
						SIMPBackgroundService.forwardCallString = fwStr;
						SIMPBackgroundService.forwardCallVSMS = path;
						startActivity(new Intent(ct, PopupForward.class));
					}});	
				phonelayout2.addView(forwardButton);	
				phonelayout.addView(phonelayout2);
				// Buttons go in a vertical column on the left, with the label to its right.
				phonelayout.addView(base);
				frame.addView(phonelayout);
			} else {
				// button is taken to be the user's own number and remote the other party. For
				// outbound calls (direction 1) they swap, so remote is always the party to call
				// back.
				String button = itm.to;
				String remote = itm.from;
				String baseTxt;
				if (itm.direction == 1) {
					baseTxt = SIMPBackgroundService.myct.getString(R.string.outboundcallfield) + "\n" ;
					remote = itm.to;
					button = itm.from;	
				} else {
					baseTxt = SIMPBackgroundService.myct.getString(R.string.inboundcallfield) + "\n" ;
				}				
				// The same forced-section rules as for recordings. Checking them after baseTxt is
				// built only wastes that work.
				if (itm.forceSection == 1 && SIMPBackgroundService.currentSIMPUser.inSection != 1)
					continue;  // not one of our section, 1 = business
				if (itm.forceSection == 2 && SIMPBackgroundService.currentSIMPUser.inSection == 1)
					continue;  // not one of our section, 2 = personal				
				// Unforced entries are filtered by which of the user's numbers the call used.
				// Section 2 is treated as 0 here, so the comparison is against isBusiness 0 or 1.
				if (itm.forceSection == 0) {
					int curSection = SIMPBackgroundService.currentSIMPUser.inSection;
					if (curSection == 2)
						curSection = 0;
					boolean foundNumber = false;
					boolean dontShow = false;
					// Every match is checked, and any match whose isBusiness differs from
					// curSection hides the entry.
					for (int kk = 0; kk < SIMPBackgroundService.currentSIMPUser.didList.size(); kk++) {
						if (SIMPBackgroundService.currentSIMPUser.didList.get(kk).did.equals(button)) {
							foundNumber = true;
							if ((int) SIMPBackgroundService.currentSIMPUser.didList.get(kk).isBusiness != curSection)
								dontShow = true;
						}
					}					
					// A number not in didList is shown only outside section 1. For example, in
					// section 1 it is hidden, and in section 0 or 2 it is shown.
					if (!foundNumber) {
						if (curSection == 1)
							dontShow = true;  // is personal, dont show
					}
					if (dontShow) {
						continue;
					}
				}				
				baseTxt += "  " + SIMPBackgroundService.myct.getString(R.string.fromfield) + " " + itm.disp_from;	
				baseTxt += "  " + SIMPBackgroundService.myct.getString(R.string.tofield) + " " + itm.disp_to;
				baseTxt += "\n";
				if (itm.answered > 0)
					baseTxt += "   " + SIMPBackgroundService.myct.getString(R.string.answered) + " - ";
				else					
					baseTxt += "  " + SIMPBackgroundService.myct.getString(R.string.notanswered) + " - ";

				int duration = (int) itm.duration / 1000;
				// Splits whole seconds into h:mm:ss. For example, 3725000 ms becomes 3725 s, shown
				// as "1:02:05".
				String elapsedStatic= String.format("%d:%02d:%02d", duration/3600, duration%3600/60, duration%60);
				String elapsedLabel = SIMPBackgroundService.myct.getString(R.string.durationfield);
				baseTxt += elapsedLabel + " " + elapsedStatic;
			
				String timeinfo = fmtTime(new Date().getTime() - itm.time, itm.time);
				String name = timeinfo + " - " + baseTxt;

				base.setBackgroundColor(0xff000050);
				// The context menu reads the remote party's number back from this tag. Recording
				// rows have no tag and are not registered.
				base.setTag(remote);
				registerForContextMenu(base);
				base.setText(name);

				base.setVisibility(View.VISIBLE);				
				frame.addView(base);		
			}
			// The spacer is added only for shown entries, because each continue above skips it.
			TextView blank = new TextView(this);
			blank.setText("");
			blank.setPadding(1, 1, 1, 1);
			frame.addView(blank);						
		}

	} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Item ids: 101 call, 102 cancel, 103 add contact, 104 view profile.
			// onContextItemSelected switches on the same numbers.
			menu.clear();
			workingWithNum = v.getTag().toString();
			menu.setHeaderTitle(SIMPBackgroundService.myct.getString(R.string.optionsfield));
			menu.add(0, 101, 0, SIMPBackgroundService.myct.getString(R.string.call) + " " + workingWithNum);
			boolean knownNumber = false;	
			// Section 0 searches the social profiles. Section 1 searches business profiles, then
			// directory profiles. Any other section counts the number as known without searching.
			if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
				for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); ii++) {
					if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ii).number.equals(workingWithNum)){
						knownNumber = true; break; }
				}
			} else if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); ii++) {
					if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ii).number.equals(workingWithNum)){
						knownNumber = true; break; }	
				}
				if (!knownNumber) {
					for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); ii++) {
						if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(ii).number.equals(workingWithNum)){
							knownNumber = true; break; }
					}
				}	
			} else {
				knownNumber = true;
			}
			// The user's own mobile number always counts as known, so it offers View Profile.
			if (SIMPBackgroundService.mobile.equals(workingWithNum)) {
				knownNumber = true;
			}			
			// Offers exactly one of Add to Contacts (103) or View Profile (104).
			if (!knownNumber)
				menu.add(0, 103, 0, SIMPBackgroundService.myct.getString(R.string.addtocontacts));  // if not one of our profile's
			else
				menu.add(0, 104, 0, SIMPBackgroundService.myct.getString(R.string.viewprofile));		
			menu.add(0, 102, 0, SIMPBackgroundService.myct.getString(R.string.gen_cancel)); 	
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Every branch reads workingWithNum, which onCreateContextMenu set for the row that
			// was long-pressed.
			switch (item.getItemId()) {
				case 101: { 
					skipHint=true;
					SIMPBackgroundService.authorizedResume = true;
					SIMPBackgroundService.callNumberPopup(workingWithNum, ct);
					break;
				}
				case 103: { 
					// When verify returns "0", the method scans profiles, adds a placeholder
					// profile to the current section's list, saves, and opens the editor for that
					// number. Otherwise it checks the current section's list and either invites
					// the number and adds a placeholder or shows a toast saying the contact
					// already exists.
					if (SIMPBackgroundService.verify(workingWithNum).equals("0")) {
						SIMPBackgroundService.scanProfiles(workingWithNum + ":", SIMPBackgroundService.currentSIMPUser.inSection);			    		
			    		ObjectProfile entry = new ObjectProfile(false, workingWithNum, -4, workingWithNum, workingWithNum, "", "", "", "");
			    		if (SIMPBackgroundService.currentSIMPUser.inSection == 0) 
							SIMPBackgroundService.currentSIMPUser.socialProfiles.add(entry);
						else 
							SIMPBackgroundService.currentSIMPUser.businessProfiles.add(entry);
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
			    		skipHint=true;
						SIMPBackgroundService.authorizedResume = true;						
				    	Intent intent = new Intent(this, ActivityProfileEdit.class);
				    	intent.putExtra("number", workingWithNum);
				    	startActivity(intent);						
					} else {
						boolean knownNumber = false;
						// Only section 0 searches social profiles. Every other section searches
						// business profiles, and the directory is not checked here.
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); ii++) {
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ii).number.equals(workingWithNum)){
									knownNumber = true; break; }		
							}
						} else {
							for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); ii++) {
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ii).number.equals(workingWithNum)){
									knownNumber = true; break; }
							}
						}
						if (!knownNumber) {
		    				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) 
		    					SIMPBackgroundService.inviteBusContact(workingWithNum);
		    				else
		    					SIMPBackgroundService.inviteContact(workingWithNum);
				    		ObjectProfile entry = new ObjectProfile(false, workingWithNum, -1, workingWithNum, workingWithNum, "", "", "", "");
				    		if (SIMPBackgroundService.currentSIMPUser.inSection == 0) 
								SIMPBackgroundService.currentSIMPUser.socialProfiles.add(entry);
							else 
								SIMPBackgroundService.currentSIMPUser.businessProfiles.add(entry);		    				
		    				Toast.makeText(ct, SIMPBackgroundService.myct.getString(R.string.contactinvitationsent), Toast.LENGTH_LONG).show();
						} else 
		    				Toast.makeText(ct, SIMPBackgroundService.myct.getString(R.string.contactalreadyexists), Toast.LENGTH_LONG).show();
						// Saves in both the invited and already-existing cases.
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
					}
					break;
				}
				case 102: { 
					break;
				}
				case 104: { 
		    		// The fallback when no list holds the number: a new profile that has only the
		    		// number set.
		    		ObjectProfile viewHandle = new ObjectProfile(false, workingWithNum, 0, "", "", "", "", "", "");	
		    		boolean foundNum = false;
		    		if (SIMPBackgroundService.mobile.equals(workingWithNum)) {
		    			viewHandle = SIMPBackgroundService.currentSIMPUser.myProfile;
		    			foundNum = true;
		    		}
		    		if (!foundNum){
						for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); ii++) {
							if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ii).number.equals(workingWithNum)){
								viewHandle = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ii);
								foundNum = true; break; }			
						}
		    		}
		    		// In section 1, business and directory matches replace an earlier social
		    		// match. The directory is searched last, so its match wins.
		    		if (!foundNum || SIMPBackgroundService.currentSIMPUser.inSection == 1) {
						for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); ii++) {
							if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ii).number.equals(workingWithNum)){
								viewHandle = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ii);
								break; }
						}
		    		}
		    		if (!foundNum || SIMPBackgroundService.currentSIMPUser.inSection == 1) {
						for (int ii = 0; ii < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); ii++) {
							if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(ii).number.equals(workingWithNum)){
								viewHandle = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(ii);
								break; }
						}		    			
		    		}		    		
		    		
					// PopupViewProfile reads the chosen profile from this static field, so it must
					// be set before startActivity.
					SIMPBackgroundService.viewProfile = viewHandle;
		    		skipHint=true;
					SIMPBackgroundService.authorizedResume = true;						
					startActivity(new Intent(this, PopupViewProfile.class));
					break;
				}				
			}
		} catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }		
		// Returns true for every item, including unknown ids, so the menu selection is always
		// reported as handled.
		return true;
	}	
	
}
