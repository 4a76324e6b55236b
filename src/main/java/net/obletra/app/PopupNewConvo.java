/*
 * Builds a screen for picking contacts to start a conversation with. redraw fills the vertical
 * list ll with an "add a number" row and then lets the populateEm task add one checkable item per
 * profile. The static parallel lists statProfiles and statChecks keep each profile's checked
 * state, so a later instance of the screen can restore earlier picks. The static myChatType
 * decides the flow: type 2 allows one pick and opens a one-on-one conversation directly, while
 * other types collect the picked numbers into a comma list for DeDupe.
 * SIMPBackgroundService.authorizedResume is set before the screen's own navigations and cleared
 * when the user leaves some other way.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PopupNewConvo extends Activity {
	
	TextView txtSubject, txtSearch;
	Button btnChatType;
	ImageView btnDone;
	
	LinearLayout ll;
	/**
	 * Index j of statChecks holds the checked state of statProfiles.get(j), so every add or clear
	 * in this class is done on both lists together. Because both are static they outlive the
	 * activity, and redraw only reloads profiles when statProfiles is empty.
	 */
	public static ArrayList<ObjectProfile> statProfiles = new ArrayList<ObjectProfile>();
	public static ArrayList<Boolean> statChecks = new ArrayList<Boolean>();
	/**
	 * Values used here: 1 is the fallback when no chat type matches, 2 allows a single pick, and 3
	 * shows no contact list and enables Done at once.
	 */
	public static long myChatType = 1;
	
    Context context;
    /**
     * Set just before this screen starts another activity, so onUserLeaveHint knows the leave was
     * intended and keeps authorizedResume; onResume sets it back to false.
     */
    boolean skipHint = false;

    @Override
    public void onResume()
    {
    	super.onResume();
    	// This app is being resumed...
    	skipHint = false;
    	// Returning after the user left without authorization, for example from another app,
    	// closes the screen instead of showing it.
    	if (SIMPBackgroundService.authorizedResume == false) {
    		finish();
    	}
    }

	@Override
	public void onUserLeaveHint()
	{ super.onUserLeaveHint(); if (skipHint == false) SIMPBackgroundService.authorizedResume = false; }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so that the screen resumed next is treated as an intended return.
		SIMPBackgroundService.authorizedResume = true;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
       try {
    	   // Request code 1 is PopupAddContact; result 2 means the number was rejected, and result
    	   // 1 carries a "number" extra and an optional "name" extra.
    	   if ((requestCode == 1) && (resultCode == 2)) {
        		SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotvalid), context);
        	}
       if ((requestCode == 1) && (resultCode == 1)) {
    	   String newNumber, newName;
    	   newNumber = intent.getStringExtra("number");
    	   newName = intent.getStringExtra("name");
    	   // Without a name the number is used for both name fields, so the item still has a
    	   // label.
    	   if (newName == null) { newName = newNumber; }
    	   
			// We can only send to *simp* numbers
			if (myChatType == 1) {
				
				String verification;
				// A verification result of "0" aborts the add, but only for chat type 1; other
				// types accept any number.
				verification = SIMPBackgroundService.verify(newNumber);
				if (verification.equals("0")) { 
						SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), context);
						return;
				}
			}
    	   
    	   ObjectProfile mp = new ObjectProfile
   			(true,	// active
   					newNumber, // number	
   					0, // since
   					newName, // firstname
   					newName, // lastname
   					"",  // display
   					"",	// occupation
   					"", // company
   					""); // mood
   			// Inserted at index 0 of both lists at once, so they stay aligned by index.
   			statProfiles.add(0, mp);
   			statChecks.add(0, new Boolean(false));
				   
   			ViewContactItem vci = new ViewContactItem(this);
   			vci.setProfile(mp, false);
   			vci.setVisibility(View.VISIBLE);
   			vci.setPadding(0, 0, 1, 1);
   			vci.setCheckable(true);
   			vci.setClickable(true);
   			vci.setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   					toggleCheck(v);
   				} });	    				
   			
   			// Index 1 places the new item just below the row at index 0. The toggleCheck call then
   			// checks it, which raises checkCount and enables Done.
   			ll.addView(vci, 1);
   			toggleCheck(vci);
       }
    } catch (Exception err) { 
		SIMPBackgroundService.sendBugReport(context, err);
	}
     }
	
	/**
	 * True from the moment redraw starts populateEm until its onPostExecute runs.
	 */
	public boolean inRedraw = false;
	
	public View.OnClickListener triggerCheck = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			toggleCheck(v);
		} };
		
    public void runAddContact () {
    	skipHint = true;
    	SIMPBackgroundService.authorizedResume = true;
		startActivityForResult(new Intent(this, PopupAddContact.class), 1); }
    
    /**
     * Counts the checked items. toggleCheck and the delayed restores in populateEm keep it
     * current, and Done is enabled only while it is nonzero.
     */
    int checkCount = 0;
     
     public void toggleCheck(View v) 
     { 
			ViewContactItem tap = (ViewContactItem)v;
			// For type 2, with one item checked (count 1), checking a second item makes the count
			// 2. That clears every item in ll and resets the count to 1 before the tapped item is
			// checked.
			if (tap.select.isChecked()) {
				// uncheck
				// reduce count
				checkCount--;
				tap.select.setChecked(false);
			} else {
				checkCount++;
				  if ((myChatType == 2) && (checkCount > 1)) {
					  // a 1-on-1 chat allows a single selection: clear the others
					  for (int i = 0; i < ll.getChildCount(); i++) {
						  View vv = ll.getChildAt(i);
						  if (vv.getClass() == ViewContactItem.class) {
							  ViewContactItem xx = (ViewContactItem)vv;
							  xx.select.setChecked(false);
						   }
					   }
					  checkCount = 1;
				  }
				  
				tap.select.setChecked(true);
			}
			
			// In type 2 every saved state is cleared first, so after the loop below only the
			// tapped profile can be true.
			if ((myChatType == 2) ) { 
				for (int j = 0; j < statProfiles.size(); j++) {
					statChecks.set(j, new Boolean(false));
				}
			}
			// save status
			for (int j = 0; j < statProfiles.size(); j++) {
					// This compares references, so it matches the same ObjectProfile object that
					// was given to the view, not a profile with equal fields.
					if (statProfiles.get(j) == tap.mp) {
						// found it
						statChecks.set(j, new Boolean(tap.select.isChecked()));
					}
				}
			if (checkCount == 0) {
				btnDone.setEnabled(false);
			} else {
				btnDone.setEnabled(true);
			}
     }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Assigned before the try block so that bug reports from inside it have a context.
       context = this;
       try {
    	   SIMPBackgroundService.inForward = false;
		   setContentView(R.layout.newconvo);
		   WindowManager.LayoutParams params = getWindow().getAttributes();
		   params.gravity = Gravity.CENTER;
		   // The popup window is stretched to the display's full width and height.
		   params.width = getWindowManager().getDefaultDisplay().getWidth();
		   params.height = getWindowManager().getDefaultDisplay().getHeight();
		   getWindow().setAttributes(params);
		   txtSubject = (EditText)findViewById(R.id.newconvo_subject);
		   btnDone = (ImageView)findViewById(R.id.convo_btnStart);
		   btnDone.setEnabled(false);
		   txtSearch = (EditText)findViewById(R.id.contact_txtNumber);
		   btnChatType = (Button)findViewById(R.id.btnNewChatType);
		   ll = (LinearLayout)findViewById(R.id.contactlist);
		   txtSearch.addTextChangedListener(new TextWatcher() {
       	
       	@Override
          public void afterTextChanged(Editable s) {
       		try {
       		
       		// Each change first shows every row again. Then, for a non-empty text, each contact
       		// item from the end down to index 1 is hidden unless its number, full name, display,
       		// occupation or company contains the lowercased text. Checked items always stay
       		// visible, so a pick is never hidden. Example: typing "ann" hides an unchecked item
       		// whose five fields all lack "ann".
       		String text = txtSearch.getText().toString().toLowerCase();
					// do a search 
				// make them all visible
		        for (int i = 0; i < ll.getChildCount(); i++) {
		        	ll.getChildAt(i).setVisibility(View.VISIBLE);
		        }
				if (text.compareTo("") != 0) {
			        // The loop stops at 1, so the view at index 0 is never hidden.
			        for (int i = ll.getChildCount() - 1; i >= 1; i--) {
			        	View vv = ll.getChildAt(i);
			        	if (vv.getClass() == ViewContactItem.class) {
			        	
			        	ViewContactItem vvv = (ViewContactItem)vv;
				           	if (vvv != null) {
					           
				        		Boolean showIt = new Boolean(false);
				        		if (vvv.mp.number.toLowerCase().contains(text)) showIt = true;
		        				if (!showIt && vvv.mp.getFullName().toLowerCase().contains(text)) showIt = true;
				        		if (!showIt && vvv.mp.display.toLowerCase().contains(text)) showIt = true;
				        		if (!showIt && vvv.mp.getOccupation().toLowerCase().contains(text)) showIt = true;
				        		if (!showIt && vvv.mp.getCompany().toLowerCase().contains(text)) showIt = true;
				        		if (showIt == false) {
				        			// check checked items
				        			if (vvv.select.isChecked() == false) {
					        			// not found -- hide it
					        			vvv.setVisibility(View.GONE);
				        			}
				        		} 
				           		}
				           	}
				        }
				} 
       	} catch (Exception err) { 
    		SIMPBackgroundService.sendBugReport(context, err);
    	}
          }
          @Override
          public void beforeTextChanged(CharSequence s, int start,
                  int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start,
                  int before, int count) {
          }
			   });	
		   
		 redraw();

       } catch (Exception err) { 
    		SIMPBackgroundService.sendBugReport(context, err);
    	}

    }
    
    public void redraw () {
    	
		 // add link to add new number
		TextView tvItem;
		 
		 // Type 3 gets no "+" row, and below it gets no contact list either.
		 if (myChatType != 3) {
			 LinearLayout btn = new LinearLayout(this);
			 btn.setOrientation(LinearLayout.HORIZONTAL);
			 
			 ll.addView(btn);
			 
			 tvItem = new TextView(this);
			 tvItem.setText("+");
			 btn.addView(tvItem);
			 
			 Button tmp = new Button(this);
			 tmp.setVisibility(View.VISIBLE);
			 tmp.setText(getString(R.string.addanumber));
			 btn.addView(tmp);
			 tmp.setBackgroundResource(R.drawable.shape_button);
			 tmp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runAddContact();
					} });
		 }
		 
		 
    	// what do we call this chat?
		long found = -1; 
	   	// The button shows the label of the chat type whose id matches. If none matches, the code
	   	// falls back to type 1 and disables the button.
	   	for (int i = 0; i < SIMPBackgroundService.chatTypes.items.size(); i++) {
	   		if (SIMPBackgroundService.chatTypes.items.get(i).id == myChatType) {
	   			found = myChatType;
	   			btnChatType.setText(SIMPBackgroundService.chatTypes.items.get(i).label);
	   		}
	   	}
	   	if (found == -1) {
	   		// set to default
			btnChatType.setText("SIMP");
			btnChatType.setEnabled(false);
			myChatType = 1;
	   	}
		// subject
		if (myChatType == 2) {
			txtSubject.setVisibility(View.GONE);
		}
		
		// add all the contacts
		if (statProfiles.size() == 0) {
			if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
				for (int i= 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i));
					statChecks.add(new Boolean(false));
				}
			} else {
				// add the business profiles
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i));
					statChecks.add(new Boolean(false));
				}
				// add company directory
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); i++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i));
					statChecks.add(new Boolean(false));
				}
			} 
			Collections.sort(statProfiles, new ComparatorProfile());
		}
		
		if (myChatType != 3) {
			inRedraw = true;
			// The "+" row is already at index 0. populateEm puts its progress bar above it and
			// removes that bar when done. It counts the saved checks it restores.
			checkCount = 0;
			new populateEm().execute();
			// Done starts disabled; populateEm's delayed restores enable it again if any saved
			// state is true.
			btnDone.setEnabled(false);
		}
		if (myChatType == 3) {
			btnDone.setEnabled(true);
		}
    }
    
    public void onCancel(View vself) { 
    	SIMPBackgroundService.authorizedResume = true;
    	finish(); }
    
    public void doStart(View vself) {
    	try {
    		
    		// In type 2 at most one item can be checked, so the target is that item's number, or
    		// "" if none is checked.
    		if (myChatType == 2) {
    			// start a 1-on-1
    			// get the number checked
    			String sTarget = "";
    			for (int i = 1; i < ll.getChildCount(); i++) {
    				if (ll.getChildAt(i).getClass() == ViewContactItem.class) {
    					ViewContactItem vci = (ViewContactItem)ll.getChildAt(i);
    					if (vci.select.isChecked() == true) {
    						sTarget = vci.mp.number;
    					}
    				}
    			}
    			
    			// need to make - or get an existing 1-on-1
    			ObjectChat oc = null;
    			for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.chats.size(); k++) {
    				ObjectChat tmp = SIMPBackgroundService.currentSIMPUser.chats.get(k);
    				// The startsWith("") test holds for any string. A match therefore needs the
    				// first contact to equal the target and the serverID to begin with "-".
    				if ((tmp.serverID.startsWith("") == true) 
    						&& (tmp.contacts.size() > 0) 
    						&& (tmp.contacts.get(0).equals(sTarget) == true)
    						&& (tmp.serverID.startsWith("-") == true)) {
    					// is a single-on-one and has a -
    					oc = tmp;
    					break;
    				}
    			}
    			
    			if (oc == null) {
    				// A new one-on-one gets serverID "-" plus the number, so the number 5551234
    				// becomes "-5551234", which the search above finds next time. The chat is
    				// added to the user's chats and saved before the screen forwards to it.
    				oc = new ObjectChat();
    				oc.archived = false;
    				oc.business = false;
    				oc.contacts.add(sTarget);
    				oc.last_time = new Date().getTime();
    				oc.left = false;
    				oc.locked = false;
    				oc.newMessages = 0;
    				oc.serverID = "-" + sTarget;
    				oc.subject = "";
    				oc.convo_type = 2;
    				oc.meta = "";
    				SIMPBackgroundService.currentSIMPUser.chats.add(oc);
					// save it
					SIMPBackgroundService.saveData(
							SIMPBackgroundService.DataType.CONVO, oc.serverID);
    			}
    			// forward the oc.serverID to ActivityViewConvo
    	        SIMPBackgroundService.inForward = false;
    			Intent intent = new Intent(this, ActivityViewConvo.class);
    			intent.putExtra("convoID", oc.serverID); 
    			skipHint = true;
    	    	SIMPBackgroundService.authorizedResume = true;
		    	 startActivity(intent);
		    	 finish();
		    	 return;
    		}
    		
    		
    		// loop through the checked people
    		ArrayList<String> sIDs = new ArrayList<String>();
    		// Starts at 1 to skip row 0, and the class test skips any row that is not a contact
    		// item.
    		for (int i = 1; i < ll.getChildCount(); i++) {
    			if (ll.getChildAt(i).getClass() == ViewContactItem.class) {
    				ViewContactItem vci = (ViewContactItem)ll.getChildAt(i);
    				if (vci.select.isChecked() == true) {
    					sIDs.add(vci.mp.number);
    				}
    			}
    		}
    		
    		// do the dedupe look up
	    	Intent intent = new Intent(this, DeDupe.class);
	    	 intent.putExtra("title", txtSubject.getText().toString());
	    	
	    	 // Builds a comma list that leaves out the user's own number. Example: checked A, own
	    	 // number, B gives "A,B".
	    	 String sList = "";
	    	 for (int i = 0; i < sIDs.size(); i++) {
	    		 String sNumber = sIDs.get(i);
	    		 if (sNumber.equals(SIMPBackgroundService.settings_number) == false) {
		    		 if (sList.equals("") == false) sList = sList + ",";
		    		 sList += sNumber;
	    		 }
	    	 }
	    	 intent.putExtra("contacts", sList);
	    	 intent.putExtra("type", myChatType);
	    	 skipHint = true;
	    	SIMPBackgroundService.authorizedResume = true;
	    	 
	    	 startActivity(intent);
	    	 finish();
    	 } catch (Exception err) { 
     		SIMPBackgroundService.sendBugReport(context, err);
     	}
    }
    
    public void onStart(View vself) {
    	try {
    		doStart(vself);
       } catch (Exception err) { 
    		SIMPBackgroundService.sendBugReport(context, err);
    	}
    }
    
    public void setChatType (View v) {
    	// The menu is registered only while it opens, so btnChatType has no context menu at other
    	// times.
    	registerForContextMenu(btnChatType);
    	openContextMenu(btnChatType);
    	unregisterForContextMenu(btnChatType);
    }
    
    
    	// used to create the context menu of chat types
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        try {
	        	menu.clear();
	        	
	     	   menu.setHeaderTitle(getString(R.string.selectachattype)); 
	     	   
	     	   	for (int i = 0; i < SIMPBackgroundService.chatTypes.items.size(); i++) {
	     	   		// Chat types labelled "SMS" are left out, and each item's id is the chat
	     	   		// type's id cast to int.
	     	   		if (SIMPBackgroundService.chatTypes.items.get(i).label.equals("SMS") == false) {
	     	   			menu.add(0, (int)SIMPBackgroundService.chatTypes.items.get(i).id, 
	     	   					0, SIMPBackgroundService.chatTypes.items.get(i).label 
	     	   							+ "\n" + SIMPBackgroundService.chatTypes.items.get(i).info);
	     	   		}
	     	   	}
	        } catch (Exception err) { 
	    		SIMPBackgroundService.sendBugReport(context, err);
	    	} catch (OutOfMemoryError err) {
	    		SIMPBackgroundService.sendBugReport(context, err);
			}

	     }
	    
	    @Override
	    public boolean onContextItemSelected(MenuItem item) { 
	 		 try {  
	 			 
	 			 // Id 9999 opens ActivityAppSearch and finishes. Because 9999 is also greater than
	 			 // 0, the block below still runs.
	 			 if (item.getItemId() == 9999) {
	 		    	SIMPBackgroundService.authorizedResume = true;
	 		    	skipHint = true;
	 		    	Intent intent = new Intent(this, ActivityAppSearch.class);
		    	 startActivity(intent);
		    	 finish();
	 			 }
	 			 
	 			 // Any positive id becomes the new chat type. Both lists and all views are cleared
	 			 // so that redraw reloads the profiles and rebuilds the list for that type.
	 			 if (item.getItemId() > 0) {
	 			 myChatType = item.getItemId();
	 			statProfiles.clear();
	 			statChecks.clear();
	 			ll.removeAllViews();
	 			redraw();
	 			} 
	     	 } catch (Exception err) { 
     		SIMPBackgroundService.sendBugReport(context, err);
     	} catch (OutOfMemoryError err) {
     		SIMPBackgroundService.sendBugReport(context, err);
		}
			return true; 
	 	} 
	    
	    /**
	     * onPreExecute puts a progress bar at index 0, above the "+" row. doInBackground builds
	     * one item per profile and publishes it, onProgressUpdate appends each item to ll, and
	     * onPostExecute removes the bar again.
	     */
	    private class populateEm extends AsyncTask<Void, View, Void> {
		    @Override
		    protected Void doInBackground(Void... params) {
		    	try {
		 		for (int i = 0; i < statProfiles.size(); i++) {
		 			ObjectProfile mp = statProfiles.get(i);
		 			// Profiles with group_id -4 are skipped unless the chat type is 2.
		 			if ((mp.group_id != -4L) 
		 					|| (myChatType == 2)) {
		 			final ViewContactItem vci = new ViewContactItem(context);
		 			vci.setProfile(mp, false);
		 			vci.setVisibility(View.VISIBLE);
		 			vci.setPadding(0, 0, 1, 1);
		 			vci.setCheckable(true);
		 			vci.setOnClickListener(triggerCheck);
		 			final boolean cval = statChecks.get(i).booleanValue();
		 			// The saved state is restored through a message posted on the checkbox, a
		 			// millisecond later. Each true state adds to checkCount and enables Done,
		 			// which balances the reset to 0 in redraw.
		 			vci.select.postDelayed(new Runnable() {
		 				@Override
		 				public void run() {
		 				vci.select.setChecked(cval);
		 				if (cval) {
		 					checkCount++;
		 					btnDone.setEnabled(true);
		 				}
		 			}}, 1);
		 			publishProgress(vci);
		 			}
		 		}   
			     
		    	} catch (Exception err) { 
		    		SIMPBackgroundService.sendBugReport(context, err);
		    	}
		        return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void result) {
		    	try {
		    		inRedraw = false;

		    		// Index 0 is the progress bar added in onPreExecute, so removing it leaves the
		    		// "+" row first again.
		    		ll.removeViewAt(0);
		 		} catch (Exception err) { 
		    		SIMPBackgroundService.sendBugReport(context, err);
		    	}
		     }
		    
		    @Override
		    protected void onPreExecute() {
		    	ProgressBar pb = new ProgressBar(context);
		    	ll.addView(pb, 0);
		     }
		    
		    @Override
		    protected void onProgressUpdate(View... progress) {
				ll.addView(progress[0]);
		     }
		     
	    }
    

}
