/*
 * Lets the user pick which contacts a calendar event is shared with and which chat it is linked
 * to, then writes the choice into ShareActivity's static contacts and convoID and closes. onCreate
 * reads the launch extras and, unless skipcontacts is set, calls redraw, which fills statProfiles
 * and runs populateEm to add one checkable row per profile, pre-checked when its number is already
 * in ShareActivity.contacts. doStart gathers the checked numbers and either asks for a chat,
 * confirms adding new members to the linked chat, or calls doFinal directly. doFinal removes the
 * event from dropped contacts before storing the new list.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.obletra.calendar.ShareActivity;

public class CalConnectShare extends Activity {
	  /**
	   * Filled only by redraw, and only while empty, so later redraws reuse the same sorted list;
	   * populateEm reads it from its background thread.
	   */
	  public ArrayList<ObjectProfile> statProfiles = new ArrayList<ObjectProfile>();
	  /**
	   * Closes the screen when a "SIMPScreenOff" broadcast arrives; registered in onCreate and
	   * unregistered in onDestroy.
	   */
	  private final BroadcastReceiver onScreenOff = new BroadcastReceiver() { 
		    public void onReceive(Context context, Intent intent) { 
		    	try {
		    	  CalConnectShare.this.finish();
		    	} catch (Exception e) {
					SIMPBackgroundService.sendBugReport(appContext,e);
		    	} 
		    }}; 
	  /**
	   * Set to this activity in onCreate; used as the context for dialogs, rows and bug reports.
	   */
	  Context appContext;
	  /**
	   * 0 or 1 from the launch extras; doNewConvoPrompt offers only chats whose business flag
	   * equals (business == 1), and it is passed to the delete and add-contact server calls.
	   */
	  int business = 0;
	  /**
	   * "0" means no chat is linked to the event; doStart also treats "" as no chat.
	   */
	  String convoID = "0";
	  long eventID = 0;
	  /**
	   * When true the contact list is never drawn and onResume goes straight to the chat prompt;
	   * convoPromptShown keeps that prompt from reopening on every later resume.
	   */
	  boolean skipcontacts = false;
	  boolean convoPromptShown = false;
	  LinearLayout contactList;
	  TextView txtSearch;
		@Override
		public void onDestroy() {
		  super.onDestroy();
		  // Pairs with the registerReceiver call that opens onCreate.
		  this.unregisterReceiver(this.onScreenOff);
		}
		
	  Button btnDone;
	  /**
	   * Changed only by toggleCheck, so rows pre-checked by onProgressUpdate are not counted here.
	   */
	  int checkCount = 0;
	  public View.OnClickListener triggerCheck = new View.OnClickListener() {
	    	public void onClick(View view) {
	      	toggleCheck(view);
	      }
	  };
	  
	  /**
	   * The cast holds because triggerCheck is attached only to ViewContactItem rows in
	   * onProgressUpdate; each tap flips the checkbox and moves checkCount by one.
	   */
	  public void toggleCheck(View view) {
	    	ViewContactItem vci = (ViewContactItem)view;
	    	if (vci.select.isChecked()) {
	    		checkCount--;
	    		vci.select.setChecked(false);
	    	} else {
	    		checkCount++;
	    		vci.select.setChecked(true);
	    	}
	  }
	  
	  @Override
	  public void onResume() {
		  super.onResume();
		  if (skipcontacts && !convoPromptShown) {
			  convoPromptShown = true;
			  // With an empty list the prompt can offer only existing chats that have no contacts,
			  // since the match needs equal contact counts.
			  ArrayList<String> selectedContacts = new ArrayList<String>();
			  doNewConvoPrompt(selectedContacts);
		  }
	  }
	  
	  
	  @Override
	  public void onUserLeaveHint() {
	      super.onUserLeaveHint();
	  }
	  
	  @Override
	  public void onBackPressed() {
	      super.onBackPressed();
	  }
	  
	  /**
	   * True from redraw until populateEm's onPostExecute, i.e. while rows are still being added.
	   */
	  public boolean inRedraw = false;
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        try {
    		// Registered before anything that can throw, so onDestroy always has a registration to
    		// undo.
    		registerReceiver(this.onScreenOff, new IntentFilter("SIMPScreenOff"));
        
        	// If the launch intent has no extras this throws; the catch below reports it and the
        	// rest of setup, including the layout, is skipped.
        	convoID = getIntent().getExtras().getString("convoID");
            if (convoID == null) {
            	convoID = "0";
            }
        	eventID = getIntent().getExtras().getLong("eventID", 0);
    		business = getIntent().getExtras().getInt("business", 0);
        	skipcontacts = getIntent().getExtras().getBoolean("skipcontacts", false);
        	
        	SIMPBackgroundService.inForward = false;
            setContentView(R.layout.calconnectshare);
            // Stretches the window to the full display size, centred.
            android.view.WindowManager.LayoutParams params = getWindow()
                    .getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = getWindowManager().getDefaultDisplay().getWidth();
            params.height = getWindowManager().getDefaultDisplay().getHeight();
            this.getWindow().setAttributes(params);
	        btnDone = (Button)findViewById(R.id.convo_btnStart);  
	        txtSearch = (EditText)findViewById(R.id.contact_txtNumber);  
			contactList = (LinearLayout)findViewById(R.id.contactlist);
			txtSearch.addTextChangedListener(new TextWatcher() {
		    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	}
		    	public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	}
		    	// Every row is first made visible, then, for a non-empty query, rows are hidden
		    	// from the end backwards; the comparison is lowercase on both sides, so "ANN"
		    	// keeps a row whose company is "Annex".
		    	public void afterTextChanged(Editable editable) {
		 		  try {
		    		    String searchQuery = txtSearch.getText().toString().toLowerCase();
		    		    
					    for (int a=0;a<contactList.getChildCount();a++) {
				    		contactList.getChildAt(a).setVisibility(View.VISIBLE);
					    }
				    	if (searchQuery.compareTo("") != 0) {
						    for (int a=contactList.getChildCount()-1;a>=0;a--) {
						    	// The exact class test skips the progress bar that populateEm
						    	// places at index 0 while loading.
						    	if (contactList.getChildAt(a).getClass() == ViewContactItem.class) {
							    	ViewContactItem vci = (ViewContactItem)contactList.getChildAt(a);
							    	if (vci != null) {
								    	Boolean show = false;		    	
								    	// A row stays visible if the query occurs in its number,
								    	// full name, display name, occupation or company; the
								    	// checks stop at the first hit.
								    	if (vci.mp.number.toLowerCase().contains(searchQuery)) {
								    		show = true;
								    	}
								    	if (!show) {
								    		if (vci.mp.getFullName().toLowerCase().contains(searchQuery)) {
									    		show = true;
								    		}
								    	}
								    	if (!show) {
								    		if (vci.mp.display.toLowerCase().contains(searchQuery)) {
									    		show = true;
								    		}
								    	}
								    	if (!show) {
								    		if (vci.mp.getOccupation().toLowerCase().contains(searchQuery)) {
									    		show = true;
								    		}
								    	}
								    	if (!show) {
								    		if (vci.mp.getCompany().toLowerCase().contains(searchQuery)) {
									    		show = true;
								    		}
								    	}
								    	// Checked rows are never hidden, so a filter cannot
								    	// conceal part of the current selection.
								    	if ((!show) && (!vci.select.isChecked())) {
								    		vci.setVisibility(View.GONE);
								    	}	
							    	}
						    	}
						    }
				    	}
		 		  } catch (Exception e) {
						SIMPBackgroundService.sendBugReport(appContext,e);
		 			  
		 		  }
		    	}

			});
			
	        // In skipcontacts mode the list stays empty and onResume shows the chat prompt
	        // instead.
	        if (! skipcontacts) {
	        	redraw();
	        }

        } catch (Exception e) {
			SIMPBackgroundService.sendBugReport(appContext,e);
        }
  }

    /**
     * Linear scan with equals over ShareActivity.contacts; used to pre-check rows for people the
     * event is already shared with.
     */
    public boolean isInCalendarShare(String number) {
    	for (int a=0; a<ShareActivity.contacts.size();a++) {
    		if (ShareActivity.contacts.get(a).equals(number)) {
    			return true;
    		}
    	}
    	return false;
    }
    public void redraw() {
    	// Profile sections come from the user's inSection, not from the business extra: 0 gives
    	// social profiles, any other value gives business followed by directory profiles, then
    	// ComparatorProfile sorts them.
    	if (statProfiles.size() == 0) {
	        if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
				for (int a=0; a<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); a++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(a));
				}
	        } else {
				for (int a=0; a<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); a++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(a));
				}
				for (int a=0; a<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); a++) {
					statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(a));
				}
	        }
			Collections.sort(statProfiles,new ComparatorProfile());
    	}
		inRedraw = true;
		new populateEm().execute();
    }
    
    public void onCancel(View view) {
    	finish();
    }
    
    /**
     * Lists existing chats that could carry the event: same business flag, not locked, meta not
     * "APP", serverID not starting with "voicelog", same contact count, and every chat member
     * found in contacts. With selection [A,B], a chat [B,A] gives p = 2 and matches, while [A,C]
     * gives p = 1 and is skipped.
     */
    public void doNewConvoPrompt(final ArrayList<String> contacts) {
    	final ArrayList<ObjectChat> chatList = new ArrayList<ObjectChat>();
    	boolean b = false;
    	if (business == 1) {
    		b = true;
    	}
    	for (int a=0; a<SIMPBackgroundService.currentSIMPUser.chats.size(); a++) {
    		if ((SIMPBackgroundService.currentSIMPUser.chats.get(a).business == b) &&
    			(SIMPBackgroundService.currentSIMPUser.chats.get(a).contacts.size() == contacts.size()) && 
    			(!SIMPBackgroundService.currentSIMPUser.chats.get(a).locked) && 
    			(!(SIMPBackgroundService.currentSIMPUser.chats.get(a).meta.equals("APP"))) &&
    			(!(SIMPBackgroundService.currentSIMPUser.chats.get(a).serverID.startsWith("voicelog")))) {
        		int p = 0;
        		for (int b1=0;b1<SIMPBackgroundService.currentSIMPUser.chats.get(a).contacts.size();b1++) {
        			String aContact = SIMPBackgroundService.currentSIMPUser.chats.get(a).contacts.get(b1);
        			for (int b3=0;b3<contacts.size();b3++) {
        				if (contacts.get(b3).equals(aContact)) {
        					p++;
        					break;
        				}
        			}
        		}
        		if (p == contacts.size()) {
        			chatList.add(SIMPBackgroundService.currentSIMPUser.chats.get(a));
        		}
    		}
    	}
    	
    	// Index 0 is "no chat", 1 is "new chat", and 2 onward are the matched chats, so the click
    	// handler maps which back to chatList with which - 2.
    	CharSequence[] items = new CharSequence[chatList.size()+2];
    	items[0] = "Do not create a chat";
    	items[1] = "Create a new chat";
    	for (int a=2; a < chatList.size()+2;a++) {
    		String subject = "";
    		subject = chatList.get(a-2).subject;
    		// Chats without a subject are labelled by their last message, cut to 20 characters; a
    		// body starting "CALEVENT{" shows as "Calendar Event" and one starting "POLL{" as
    		// "Poll".
    		if (subject.equals("")) {
    			subject = "No Subject";
    			int mcount = chatList.get(a-2).messages.size();
    			if (mcount == 0) {
    				subject += ".\nLast Message: No messages";
    			} else {
	    			String lastMsg = chatList.get(a-2).messages.get(mcount-1).Message;
	    			int len = lastMsg.length();
	    			if (len > 20) {
	    				lastMsg = lastMsg.substring(0,20);
	    			}
	    			if (len > 9) {
	    				if (lastMsg.substring(0,9).equals("CALEVENT{")) {
	    					lastMsg = "Calendar Event";
	    				}
	    			}
	    			if (len > 5) {
	    				if (lastMsg.substring(0,5).equals("POLL{")) {
	    					lastMsg = "Poll";
	    				}
	    			}
	    			subject += ".\nLast Message: " + lastMsg;
    			}
    		}
    		items[a] = "Use existing: " + subject;
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        // Only in skipcontacts mode, where no contact list sits behind the dialog, does cancelling
        // close the activity.
        if (skipcontacts) {
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			    	finish();
			    }
	        });
        }
        
        builder.setTitle("Sort:")
               .setItems(items,new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int which) {
        	    	// Choosing "Do not create a chat" clears the link by setting convoID to "0"
        	    	// before saving.
        	    	if (which == 0) {
        	    		convoID = "0";
        	    		doFinal(contacts);
        	    	} else if (which == 1) {
        	    		// An empty subject falls back to the hint, e.g. "Event: " followed by
        	    		// ShareActivity.title.
        	    		final EditText txtUrl = new EditText(appContext);
        	    		final String hint = "Event: " + ShareActivity.title; 
        	    		txtUrl.setHint(hint);
        	    		AlertDialog.Builder p = new AlertDialog.Builder(appContext);
        	    		p.setTitle("Select a Subject")
        	    		.setMessage("Enter a subject line for this conversation:")
        	    		.setView(txtUrl)
        	    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	    			public void onClick(DialogInterface dialog, int whichButton) {
        	    				String subject = txtUrl.getText().toString();
        	    				ObjectChat newConvo = new ObjectChat();
        	    				for (int a=0;a<contacts.size();a++) {
        	    					newConvo.contacts.add(contacts.get(a));
        	    				}
        	    				newConvo.convo_type = 1L;
        	    				newConvo.meta = "";
        	    				if (subject.equals("")) {
        	    					subject = hint;
        	    				}
        	    				newConvo.subject = subject;
        	    				boolean b1 = false;
        	    				// The new chat's business flag comes from the user's inSection,
        	    				// not from the business extra.
        	    				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
        	    					b1 = true;
        	    				}
        	    				newConvo.business = b1;
        	    				// The id returned by serverCreateChat becomes both the local
        	    				// chat's serverID and the event's convoID; the chat is added to
        	    				// the user's list and saved before doFinal runs.
        	    				newConvo.serverID = SIMPBackgroundService.serverCreateChat(b1, newConvo.contacts, newConvo.subject, newConvo.meta, newConvo.convo_type);
    	    					SIMPBackgroundService.currentSIMPUser.chats.add(newConvo);
    	    					SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, newConvo.serverID);
        	    				convoID = newConvo.serverID;
        	    				doFinal(contacts);
        	    			}
        	    		})
        	    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	    			// In skipcontacts mode cancelling the subject dialog reopens the chat
        	    			// prompt with the same contacts; otherwise the user is back on the
        	    			// contact list.
        	    			public void onClick(DialogInterface dialog, int whichButton) {
        	    				if (skipcontacts) {
        	    					doNewConvoPrompt(contacts);
        	    				}
        	    			}
        	    		}).show();

        	    	} else {
	    				convoID = chatList.get(which-2).serverID;
       				    doFinal(contacts);
        	    	}
        	    }
        });
        builder.show();
    }
    
    /**
     * Each number in ShareActivity.contacts that is missing from contacts gets a
     * deleteCalendarEvent call with this device's number as organizer and sender. Previous [A,B,C]
     * and new [A,C] deletes the event for B only, then the new list and convoID replace the shared
     * values.
     */
    public void doFinal(ArrayList<String> contacts) {
    	for (int a=0 ; a<ShareActivity.contacts.size(); a++) {
    		boolean found = false;
    		for (int b=0 ; b<contacts.size(); b++) {
    			if (contacts.get(b).equals(ShareActivity.contacts.get(a))) {
    				found = true;
    				break;
    			}
    		}
    		if (!found) {
        		SIMPBackgroundService.deleteCalendarEvent(SIMPBackgroundService.mobile, SIMPBackgroundService.mobile, ShareActivity.contacts.get(a), business, eventID);
    		}
    	}
    	ShareActivity.contacts = contacts;
    	ShareActivity.convoID = convoID;
    	finish();
    }
    
    /**
     * Collects the checked rows' numbers, leaving out the user's own mobile number.
     */
    public void doStart(View view) {
      try {
    	final ArrayList<String> selectedContacts = new ArrayList<String>();
	    for(int a=0; a<contactList.getChildCount();a++) {
	    	if (contactList.getChildAt(a).getClass() == ViewContactItem.class) {
		    	ViewContactItem vci = (ViewContactItem)contactList.getChildAt(a);
		    	if (vci.select.isChecked()) {
		    		if (! vci.mp.number.equals(SIMPBackgroundService.mobile)) {
		    			selectedContacts.add(vci.mp.number);
		    		}
		    	}
	    	}
	    }
	    
	    // Nothing selected goes straight to doFinal, which removes the event from everyone it was
	    // shared with and keeps the current convoID.
	    if (selectedContacts.size() == 0) {
    	    doFinal(selectedContacts);
	    	return;
	    }
	    
	    ObjectChat convo = null;
	    // Looks up the linked chat among the user's chats by serverID; an id with no match counts
	    // as unlinked.
	    if ((! convoID.equals("")) && (! convoID.equals("0"))) {
		    for(int a=0; a<SIMPBackgroundService.currentSIMPUser.chats.size();a++) {
		    	if (SIMPBackgroundService.currentSIMPUser.chats.get(a).serverID.equals(convoID)) {
		    		convo = SIMPBackgroundService.currentSIMPUser.chats.get(a);
		    		break;
		    	}
		    }
	    }
	    
	    if (convo == null) {
	    	//This means that the event doesn't have a linked conversation
    		doNewConvoPrompt(selectedContacts);
	    } else {
	    	// Counts selected numbers that are not yet members of the linked chat.
	    	int unshared = 0;
	    	for (int a=0;a<selectedContacts.size(); a++) {
	    		boolean found = false;
	    		for (int b=0;b<convo.contacts.size(); b++) {
	    			if (convo.contacts.get(b).equals(selectedContacts.get(a))) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
	    			unshared++;
	    		}
	    	}
	    	// Members are added only after the user confirms the prompt; declining leaves the
	    	// activity open with nothing changed.
	    	if (unshared > 0) {
	    		final ObjectChat linkedChat = convo;
	    		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int which) {

		    	    	for (int a=0;a<selectedContacts.size(); a++) {
		    	    		boolean found = false;
		    	    		for (int b=0;b<linkedChat.contacts.size(); b++) {
		    	    			if (linkedChat.contacts.get(b).equals(selectedContacts.get(a))) {
		    	    				found = true;
		    	    				break;
		    	    			}
		    	    		}
		    	    		if (!found) {
		    	    	    	SIMPBackgroundService.addContactToChat(business, convoID, selectedContacts.get(a));
		    	    		}
		    	    	}
		    	    	
	    	    	    doFinal(selectedContacts);
	    		    }
	    		};
	    		SIMPBackgroundService.Prompt("One or more of the selected contactsa are not currently in the chat linked to this event.  If you proceed, these users will be added to the existing chat, entitled: " + convo.subject + ".  Are you sure you want to proceed?", appContext, o, "forceinvite");
	    	} else {
	    	    doFinal(selectedContacts);
	    	}
	    }
      } catch (Exception e) {
		SIMPBackgroundService.sendBugReport(appContext,e);
      }
    }
    
    /**
     * A View click handler, not the lifecycle onStart; it only wraps doStart with a second
     * bug-report catch.
     */
    public void onStart(View view) {
    	try {
			doStart(view);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(appContext,e);
		}
  }

/**
 * onPreExecute puts a progress bar at index 0, doInBackground publishes each profile,
 * onProgressUpdate builds rows on the UI thread and appends them after the bar, and onPostExecute
 * removes index 0, which is the bar.
 */
private class populateEm extends AsyncTask<Void, ObjectProfile, Void> {
	  @Override
	  protected Void doInBackground(Void... v0) {
		  try {
			ObjectProfile p;
			for (int a=0;a<statProfiles.size();a++) {
				p = statProfiles.get(a);
				// Profiles whose group_id is -4 are not shown.
				if (p.group_id != -4) {
				    publishProgress(p);
				}
			}
		  } catch (Exception e) {
				SIMPBackgroundService.sendBugReport(appContext,e);
		  }
		  return null;
	  }
	  @Override
	  protected void onPostExecute(Void v) {
		  try {
			  inRedraw = false;
			  contactList.removeViewAt(0);
		  } catch (Exception e) {
			SIMPBackgroundService.sendBugReport(appContext,e);
		  }
	  }
	  @Override
	  protected void onPreExecute() {
	    ProgressBar p = new ProgressBar(appContext);
		contactList.addView(p, 0);
	  }
	  @Override
	  protected void onProgressUpdate(ObjectProfile... objArray) {
		  try {
		    ObjectProfile p = objArray[0];
		    ViewContactItem vci = new ViewContactItem(appContext);
		    vci.setProfile(p, false);
		    vci.setVisibility(View.VISIBLE);
		    vci.setPadding(0, 0, 1, 1);
		    vci.setCheckable(true);
		    vci.setOnClickListener(triggerCheck);
		    // Rows start checked when their number is already in ShareActivity.contacts.
		    boolean checked = isInCalendarShare(p.number);
		    vci.select.setChecked(checked);
		    contactList.addView(vci);
		  } catch (Exception e) {
			SIMPBackgroundService.sendBugReport(appContext,e);
		  }
	  }
	}
}
