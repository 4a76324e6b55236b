/*
 * Shows a dialog-styled contact picker for forwarding a chat message, or a pending call or SMS
 * item, to several recipients. onCreate fills the static profile list once from the current user's
 * social or business and directory profiles, then populateEm builds one checkable row per profile
 * and adds them to contactList while a progress bar sits at child 0. Check state is kept in
 * statChecks, a static list parallel to statProfiles, so it survives when the activity is
 * recreated. Pressing start runs doStart, which gathers the checked numbers and calls submitItems
 * to load the forwarded content into SIMPBackgroundService. It then hands the recipients to DeDupe
 * as a comma-separated string.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PopupForward extends Activity {
	
	/**
	 * Shared by every instance and filled only while empty, so later instances reuse the same
	 * profile objects; toggleCheck matches rows to entries by reference.
	 */
	public static ArrayList<ObjectProfile> statProfiles=new ArrayList<ObjectProfile>();
	/**
	 * Parallel to statProfiles: index x holds the saved check state of statProfiles.get(x), and
	 * each insert into one list is paired with one into the other.
	 */
	public static ArrayList<Boolean> statChecks=new ArrayList<Boolean>();
	
	Context context;
	
	TextView txtSubject;
	Button btnDone;
	TextView txtSearch;
	LinearLayout contactList;
	
	boolean withMedia=false;
	boolean forwardReady=false;
	/**
	 * Set just before this activity opens another of its own screens, so onUserLeaveHint keeps the
	 * resume authorization.
	 */
	boolean skipHint=false;
	
	/**
	 * Number of checked rows; btnDone is enabled only while it is above zero.
	 */
	int checkCount=0;
	public View.OnClickListener triggerCheck=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleCheck(v);
		}
	};
	
	public void toggleCheck(View v)
	{
		// Flips the row's checkbox and moves checkCount by one, so the count stays equal to the
		// number of checked rows as long as every check change goes through here or the restore
		// runnable in populateEm.
		ViewContactItem i=(ViewContactItem)v;
		if (i.select.isChecked())
		{
			checkCount--;
			i.select.setChecked(false);
		}
		else
		{
			checkCount++;
			i.select.setChecked(true);
		}
		// Finds the row's profile by identity rather than equality and stores the new state at the
		// same index in statChecks.
		for (int x=0; x<statProfiles.size(); x++)
			if (statProfiles.get(x)==i.mp)
				statChecks.set(x, new Boolean(i.select.isChecked()));
		
		if (checkCount==0)
			btnDone.setEnabled(false);
		else
			btnDone.setEnabled(true);
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared here so that leaving the app later revokes authorization unless a method sets it
		// again first.
		skipHint=false;
		// Resuming without authorization closes the popup; the flag is granted by this class's own
		// navigation methods and revoked by onUserLeaveHint.
		if (!SIMPBackgroundService.authorizedResume)
			finish();
	}
	
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if (!skipHint)
			SIMPBackgroundService.authorizedResume=false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume=true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try 
		{
			// Request 1 is the PopupAddContact launch in runAddContact; result 2 and a verify
			// result of "0" both show the same not-a-user message.
			if (requestCode==1 && resultCode==2)
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), context);
			if (requestCode==1 && resultCode==1)
			{
				String newNumber=data.getStringExtra("number");
				if (SIMPBackgroundService.verify(newNumber).equals("0"))
				{
					SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), context);
					return;
				}
				// A bare profile with just the entered number, placed at the front of both static
				// lists so their indexes stay paired.
				ObjectProfile mp=new ObjectProfile(true, newNumber, 0, "", "", "", "", "", "");
				
				PopupForward.statProfiles.add(0, mp);
				PopupForward.statChecks.add(0, new Boolean(false));
				
				ViewContactItem addContact=new ViewContactItem(PopupForward.this);
				
				addContact.setProfile(mp, false);
				addContact.setVisibility(View.VISIBLE);
				addContact.setPadding(0,0,1,1);
				
				addContact.setCheckable(true);
				addContact.setClickable(true);
				addContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleCheck(v);
					}
				});
				
				// Index 1 puts the new row right after child 0, which is the add-a-number row once
				// the progress bar is gone.
				contactList.addView(addContact, 1);
				// The row starts unchecked, so this toggle checks it, raises checkCount, writes
				// true into statChecks at index 0 and enables btnDone.
				toggleCheck(addContact);
			}
		} 
		catch (Exception ex) 
		{
			SIMPBackgroundService.sendBugReport(context, ex);
		}
	}
	
	public void runAddContact()
	{
		// Both flags are set before leaving so that onUserLeaveHint and onResume on return do not
		// close this popup.
		skipHint=true;
		SIMPBackgroundService.authorizedResume=true;
		Intent nc=new Intent(PopupForward.this, PopupAddContact.class);
		startActivityForResult(nc, 1);
	}
	
	private final BroadcastReceiver onScreenOff= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			try 
			{
				// Closes the popup when the app broadcasts the custom SIMPScreenOff action
				// registered in onCreate.
				PopupForward.this.finish();
			} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(context, ex);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registerReceiver call at the start of onCreate.
		unregisterReceiver(onScreenOff);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		try 
		{
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			
			withMedia=this.getIntent().getBooleanExtra("withMedia", false);
		
			setContentView(R.layout.forward);
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.gravity=Gravity.CENTER;
			getWindow().setAttributes(params);
			
			txtSubject=(EditText)findViewById(R.id.newconvo_subject);
			
			btnDone=(Button)this.findViewById(R.id.convo_btnStart);
			btnDone.setEnabled(false);
			
			txtSearch=(EditText)findViewById(R.id.contact_txtNumber);
			contactList=(LinearLayout)findViewById(R.id.contactlist);
			
			// With withMedia true, only profiles whose group_id is at least zero are listed. All
			// checks are false at this point, so sorting statProfiles afterwards leaves statChecks
			// consistent.
			if (statProfiles.size()==0)
			{
				if (SIMPBackgroundService.currentSIMPUser.inSection==0)
				{
					for (int i=0; i<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++)
					{
						if (!withMedia || SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).group_id>=0)
						{
							statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i));
							statChecks.add(new Boolean(false));
						}
					}
				}
				else
				{
					for (int i=0; i<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++)
					{
						if (!withMedia || SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).group_id>=0)
						{
							statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i));
							statChecks.add(new Boolean(false));
						}
					}
					for (int i=0; i<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); i++)
					{
						if (!withMedia || SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).group_id>=0)
						{
							statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i));
							statChecks.add(new Boolean(false));
						}
					}
				}
				
				Collections.sort(statProfiles, new ComparatorProfile());
			}
			
			
			// Add "Add a Number" view here
			if (!withMedia)
			{
				// This row is the first child of contactList; populateEm then inserts its progress
				// bar in front of it and removes it again, leaving this row at index 0.
				LinearLayout addContact=new LinearLayout(this);
				addContact.setOrientation(LinearLayout.HORIZONTAL);
				contactList.addView(addContact);
				TextView txtCommand=new TextView(this);
				txtCommand.setText("+");
				addContact.addView(txtCommand);
				Button btnAddContact=new Button(this);
				btnAddContact.setVisibility(View.VISIBLE);
				btnAddContact.setText(getString(R.string.addanumber));
				addContact.addView(btnAddContact);
				btnAddContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runAddContact();
					}
				});
			}
			else
			{
				// An empty placeholder keeps the same child layout when media is forwarded, so
				// index-based loops that skip child 0 still line up.
				LinearLayout addContact=new LinearLayout(this);
				addContact.setOrientation(LinearLayout.HORIZONTAL);
				contactList.addView(addContact);
			}
			
			// Marks the list as being rebuilt; populateEm clears it in onPostExecute.
			inRedraw=true;
			new populateEm().execute();
			
			
			txtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try 
					{
						String filterString=txtSearch.getText().toString().toLowerCase();
						// Every row is shown again first, so each keystroke filters from scratch
						// instead of narrowing the previous result.
						for (int i=0; i<contactList.getChildCount(); i++)
							contactList.getChildAt(i).setVisibility(View.VISIBLE);
						if (filterString.compareTo("")!=0)
						{
							// Walks down to index 1, skipping child 0, and touches only
							// ViewContactItem rows.
							for (int i=contactList.getChildCount()-1; i>=1; i--)
							{
								if (contactList.getChildAt(i).getClass()==ViewContactItem.class)
								{
									ViewContactItem vi=(ViewContactItem)contactList.getChildAt(i);
									if (vi!=null)
									{
										Boolean visible=false;
										
										// A row matches if the lowercase filter occurs in its
										// number, full name, display name, occupation or company;
										// for example, "ann" matches a full name "Joanne".
										if (vi.mp.number.toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterString))
											visible=true;
										if (visible==false && (vi.mp.getFullName().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterString)))
											visible=true;
										if (visible==false && vi.mp.display.toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterString))
											visible=true;
										if (visible==false && vi.mp.getOccupation().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterString))
											visible=true;
										if (visible==false && vi.mp.getCompany().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterString))
											visible=true;
										
										// Checked rows are never hidden, so a selection stays
										// visible while the user searches for more recipients.
										if (!visible && !vi.select.isChecked())
											vi.setVisibility(View.GONE);
									}
								}
							}
						}
					} catch (Exception ex) {
						SIMPBackgroundService.sendBugReport(context, ex);
					}
				}
			});
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(context, ex);
		}
	}
	
	private class populateEm extends AsyncTask<Void, View, Void>
	{
		/**
		 * Snapshots of the static lists taken in onPreExecute, so the loop indexes a fixed copy
		 * even if the static lists change meanwhile.
		 */
		private ArrayList<ObjectProfile> profiles;
		private ArrayList<Boolean> checks;
		
		@Override
		protected Void doInBackground(Void... voids) 
		{
			try
			{
				for (int i=0; i<profiles.size(); i++)
				{
					ObjectProfile mp=(ObjectProfile)profiles.get(i);
					// Profiles with group_id -4 get no row. The index still advances, so
					// checks.get(i) stays paired with profiles.get(i).
					if (mp.group_id==-4)
					{
						continue;
					}
					
					ViewContactItem addContact=new ViewContactItem(PopupForward.this.context);
					
					addContact.setProfile(mp, false);
					addContact.setVisibility(View.VISIBLE);
					addContact.setPadding(0,0,1,1);
					
					addContact.setCheckable(true);
					addContact.setWhite();
					addContact.setOnClickListener(triggerCheck);
					
					final ViewContactItem ctx=addContact;
					// Copied to a final local so the runnable posted below can read it.
					final boolean cval=checks.get(i).booleanValue();
					// restore the saved check state on the UI thread
					addContact.select.postDelayed(new Runnable() {
						@Override
						public void run() {
							ctx.select.setChecked(cval);
							if (cval)
							{
								checkCount++;
								btnDone.setEnabled(true);
							}
						}
					}, 1);
					// Hands the row to onProgressUpdate, which appends it to contactList on the UI
					// thread.
					this.publishProgress(addContact);
				}
			}
			catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(context, ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void some) 
		{
			try
			{
				inRedraw=false;
				// Removes the ProgressBar that onPreExecute inserted at index 0.
				contactList.removeViewAt(0);
			}
			catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(context, ex);
			}
		}
		
		@Override
		protected void onPreExecute() 
		{
			profiles=new ArrayList<ObjectProfile>(statProfiles);
			checks=new ArrayList<Boolean>(statChecks);
			ProgressBar pb=new ProgressBar(context);
			// Index 0 puts the spinner above the add-a-number row for the length of the load.
			contactList.addView(pb, 0);
		}
		
		@Override
	    protected void onProgressUpdate(View... views) 
		{
			contactList.addView(views[0]);
	    }
	}
	
	public boolean inRedraw=false;
	
	public void onCancel(View v)
	{
		// Authorizes the resume before finishing so the screen underneath is not closed by its own
		// onResume check.
		SIMPBackgroundService.authorizedResume=true;
		finish();
	}
	
	public void doStart(View v)
	{
		try 
		{
			ArrayList<String> membership=new ArrayList<String>();
			// Starts at 1 to skip the first child and collects numbers only from rows that are
			// checked.
			for (int i=1; i<contactList.getChildCount(); i++)
			{
				if (contactList.getChildAt(i).getClass()==ViewContactItem.class)
				{
					ViewContactItem vi=(ViewContactItem)contactList.getChildAt(i);
					if (vi.select.isChecked())
					{
						membership.add(vi.mp.number);
					}
				}
			}
			
			// Resets the shared forward options to their defaults before submitItems adds
			// attachments to the fresh list.
			SIMPBackgroundService.attachments=new ArrayList<String>();
			SIMPBackgroundService.convo_attempts=0;
			SIMPBackgroundService.convo_expiry=0;
			SIMPBackgroundService.convo_password="";
			SIMPBackgroundService.convo_schedule=0;
			SIMPBackgroundService.icon_auto=true;
			SIMPBackgroundService.icon_level=0;
			SIMPBackgroundService.fwlock=false;
			SIMPBackgroundService.fwtrack=false;
			
			submitItems();
			// When submitItems did not reach the point of marking the content ready, nothing is
			// launched and the popup stays open.
			if (!forwardReady)
				return;
			SIMPBackgroundService.inForward=true;
			
			Intent nc=new Intent(PopupForward.this, DeDupe.class);
			nc.putExtra("withMedia", withMedia);
			nc.putExtra("title", "");
			String uniqueString="";
			// Builds the recipient string, skipping the user's own number; for example, checked
			// numbers A, own number and B give "A,B".
			for (int i=0; i<membership.size(); i++)
			{
				String mx=(String)membership.get(i);
				if (mx.equals(SIMPBackgroundService.settings_number))
					continue;
				if (!uniqueString.equals(
						""))
					uniqueString+=",";
				uniqueString+=mx;
			}
			SIMPBackgroundService.authorizedResume=true;
			skipHint=true;
			nc.putExtra("contacts", uniqueString);
			startActivity(nc);
			PopupForward.this.finish();
        } catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(context, ex);
		}
	}
	
	public void onStart(View v)
	{
		try 
		{
			doStart(v);
        } catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(context, ex);
		}
	}
	
	public void goToConvo(View v)
	{
		// Same navigation guard as runAddContact, but this popup finishes once the selection
		// screen starts.
		skipHint=true;
		SIMPBackgroundService.authorizedResume=true;
		Intent nc=new Intent(PopupForward.this, PopupForwardSelect.class);
		nc.putExtra("withMedia", withMedia);
		startActivity(nc);
		PopupForward.this.finish();
	}

	public void submitItems()
	{
		try 
		{
			forwardReady=false;
			// An empty forwardCallVSMS means a chat message is being forwarded; otherwise the
			// pending call or SMS text and its attachment are used as they are.
			if (SIMPBackgroundService.forwardCallVSMS.equals(""))
			{
				ObjectChat Convo=null;
				for (int i=0; i<SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
				{
					// Finds the chat whose serverID equals forward_chat_id, then the message in it
					// whose messageID equals forward_chat_msg.
					if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(SIMPBackgroundService.forward_chat_id))
					{
						Convo=SIMPBackgroundService.currentSIMPUser.chats.get(i);
						break;
					}
				}
				
				ObjectChatMessage msg=null;
				for (int i=0; i<Convo.messages.size(); i++)
				{
					if (Convo.messages.get(i).messageID.equals(SIMPBackgroundService.forward_chat_msg))
					{
						msg=Convo.messages.get(i);
						break;
					}
				}
				
				
				SIMPBackgroundService.fwmeta=msg.meta;
				// Set before the attachments are collected, so doStart goes on even when some
				// child attachments are skipped below.
				forwardReady=true;
				
				boolean cont=true;
				if (msg.isfile)
				{
					SIMPBackgroundService.inForwardMessage=getString(R.string.fwdfrom) 
							+ ": " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, msg.Sender) + " (" + msg.Sender + ")\n"; 
					String Message=msg.Message;
					// A file message starting with "|" keeps only the text after the last "|"; for
					// example "|1|/p/a.jpg" becomes "/p/a.jpg".
					if (Message.substring(0,1).equals("|"))
						Message=Message.substring(Message.lastIndexOf("|")+1);
					SIMPBackgroundService.attachments.add(Message);
					cont=false;
				}
				else
					SIMPBackgroundService.inForwardMessage=getString(R.string.fwdfrom) 
					+ ": " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, msg.Sender) + " (" + msg.Sender + ")\n" + msg.Message; 
				
				// File messages forward only their own file; child attachments are gathered only
				// for text messages.
				if (!cont)
					return;
				
				for (int i=0; i<Convo.messages.size(); i++)
				{
					// Children are messages whose parent_id equals this message's ID; "0" and
					// empty mark messages without a parent.
					if (!Convo.messages.get(i).parent_id.equals("0") 
							&& !Convo.messages.get(i).parent_id.equals("") && Convo.messages.get(i).parent_id.equals(msg.messageID))
					{
						String tempFile="";
						String Message=Convo.messages.get(i).Message;
						// Strips the three-character "|1|" or "|2|" prefix to get a local path,
						// and clears it when that file is not on disk.
						if (Message.startsWith("|1|") || Message.startsWith("|2|"))
						{
							tempFile=Message.substring(3).toString();
							if (!new File(tempFile).exists())
								tempFile="";
						}
						// An attachment that is not yet downloaded is skipped with a toast instead
						// of stopping the forward.
						if (tempFile.equals(""))
							Toast.makeText(context, getString(R.string.attachmentsmustdownload), Toast.LENGTH_LONG).show();
						else
							SIMPBackgroundService.attachments.add(tempFile);
					}
				}
			}
			else
			{
				SIMPBackgroundService.inForwardMessage=SIMPBackgroundService.forwardCallString;
				SIMPBackgroundService.attachments.add(SIMPBackgroundService.forwardCallVSMS);
				forwardReady=true;
			}
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(context, ex);
		}
	}
}
