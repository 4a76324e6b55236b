/*
 * Before a chat is started, lists the user's existing chats that already have the same
 * participants, so one can be reopened instead of creating a duplicate. onCreate reads the title,
 * comma-separated contacts, type and the noSMS/withMedia flags from the intent, then filters
 * currentSIMPUser.chats. It adds a button per match that opens that chat through launchConvo, and
 * calls createConvo at once if nothing matches. Navigation the activity starts itself sets
 * skipHint, so access through authorizedResume is kept. Any other leave clears it, and onResume
 * then finishes the activity; a SIMPScreenOff broadcast also closes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeDupe extends Activity {

	String title;
	String[] contacts;
	/**
	 * Chat type requested by the caller; defaults to 1 and becomes the new chat's convo_type.
	 */
	long type = 1;
	Context appContext;

	boolean noSMS = false;
	boolean withMedia = false;
	boolean skipHint = false;
	TextView cvTitle;
	
	/**
	 * Any departure not started by this activity revokes authorizedResume.
	 */
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if (!skipHint) SIMPBackgroundService.authorizedResume = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back navigation keeps access, so the previous screen can resume.
		SIMPBackgroundService.authorizedResume = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Cleared so that a later leave to another app revokes access again.
		skipHint = false;
		
		if (!SIMPBackgroundService.authorizedResume) {
			finish();
		}
	}
	
	public void launchConvo(String id) {
		Intent intent;
		intent = new Intent(this, ActivityViewConvo.class);
		ActivityViewConvoList.activeChats.add(id);
		intent.putExtra("convoID", id);
		// Both flags are set before startActivity, so leaving for the chat screen does not revoke
		// access.
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		startActivity(intent);
		finish();
	}

	/**
	 * Closes the screen when the SIMPScreenOff broadcast arrives; it is registered in onCreate and
	 * removed in onDestroy.
	 */
	private final BroadcastReceiver onScreenOff 
	= new BroadcastReceiver()	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				finish();
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(appContext, e);
			}

		}
	};

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(onScreenOff);
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		try {
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

			withMedia = getIntent().getBooleanExtra("withMedia", false);


			
			setContentView(R.layout.dedupe);

			LinearLayout cw = (LinearLayout)findViewById(R.id.chatwindow);

			cw.removeAllViews();

			Bundle bd = getIntent().getExtras();
			String t = bd.getString("title");
			String c = bd.getString("contacts");
			noSMS = bd.getBoolean("noSMS",false);
			long typ = bd.getLong("type",1);
			type = typ;

			if (t!=null) title = t;
			else title = "";

			// A missing contacts extra throws here and is reported, so no list is built and no
			// chat is created.
			contacts = c.split(",");
			cvTitle = ((TextView)findViewById(R.id.dedupe_title));
			cvTitle.setText(title);

			int y=0;

			boolean myBiz = (SIMPBackgroundService.currentSIMPUser.inSection==1);

			for (int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++) {
				ObjectChat o = SIMPBackgroundService.currentSIMPUser.chats.get(i);

				// Chats are skipped, in this order, when they are: chats whose server id starts
				// with - while withMedia or noSMS is set, APP chats, voicelog chats, or empty
				// chats. Also skipped are chats of another type (types 1 and 2 count as one),
				// chats on the other business/consumer side, chats with a different number of
				// contacts, and, when a title is given, chats with a different subject.
				if ( ((withMedia&&o.serverID.startsWith("-"))||(noSMS&&o.serverID.startsWith("-"))) ) {
					// ignore these
				} else 
					if (o.meta.equals("APP")) {
					// skipping
				} 
				else if (o.serverID.startsWith("voicelog")) {
					// skipping
				} 
				else if (o.messages.size()==0) {
					// skipping empty chats
				} else 
					
					
					if (!((typ==1||typ==2)&&(o.convo_type==1||o.convo_type==2))&&typ!=o.convo_type) {
						// skipping other chat types
					}
				
					else if (o.business!=myBiz) {
					// skipping the biz/consumer types 
				} else if (o.contacts.size()!=contacts.length) {
					// skipping it
				} else

				if (!o.subject.equals(title)&&!title.equals("")) {
					// skipping it		
				} else {

					// Counts down once for each requested contact found among the chat's contacts,
					// so 0 means every requested contact is in the chat. Example: contacts a,b
					// against a chat with b,a goes 2, 1, 0.
					int left = contacts.length;

					for (int x=0;x<contacts.length;x++) {
						for (int y1=0;y1<o.contacts.size();y1++) {
							if (contacts[x].equals(o.contacts.get(y1))) {
								left--;
								break;
							}
						}
					}

					if (left==0) {
						Button b = new Button(this);

						// build chat name
						String subject = "";

						// Button text is an optional subject line, then the last-message label and
						// a preview of the last message.
						if (!o.subject.equals("")) subject = getString(R.string.subjectfield) + " " + o.subject;
						subject += "\n";
						subject += getString(R.string.lastmessage) + " ";

						String nameStr = subject;

						b.setBackgroundResource(R.drawable.shape_button);

						b.setTextColor(0xffffffff);

						if (o.messages.size()==0) {
							nameStr += " ";
						} else {
							String lastMessage = o.messages.get(o.messages.size()-1).Message;
							if (o.messages.get(o.messages.size()-1).isfile) {
								lastMessage = getString(R.string.file);
							}

							// Previews longer than 100 characters are cut to 100 plus an ellipsis.
							// A file message shows the file label instead, and any text containing
							// POLL shows the poll label.
							if (lastMessage.length()>100) lastMessage = lastMessage.substring(0,100)+"...";

							if (lastMessage.indexOf("POLL")>=0) {
								lastMessage = getString(R.string.poll);
							}

							nameStr += lastMessage;
						}

						// Captured as final so the click listener can use it.
						final String id= o.serverID;

						b.setText(ImageCache.getSpannableString(appContext, nameStr, false, "0",null));

						b.setPadding(5,5,2,2);
						b.setVisibility(0);

						b.setOnClickListener (new View.OnClickListener() {

							public void onClick(View v) {
								// open window
								launchConvo(id);

							}
						});

						cw.addView(b);

						y++;
					}

				}
			}

			// With no matching chat there is no choice to offer, so the chat is created straight
			// away.
			if (y==0) {
				createConvo();
			}

		} catch(Exception e) {
			SIMPBackgroundService.sendBugReport(appContext,e);
		}
		
	}
	
	
	/**
	 * Needs contacts and cvTitle set by onCreate. The subject comes from the title view, and the
	 * server assigns the id used both in the local chat list and for the chat screen.
	 */
	public void createConvo() {
		ObjectChat o = new ObjectChat();
		for (int x=0;x<contacts.length;x++) {
			o.contacts.add(contacts[x]);
		}

		o.convo_type = type;
		o.meta = "";
		o.subject = cvTitle.getText().toString();

		boolean business = (SIMPBackgroundService.currentSIMPUser.inSection==1);
		o.business = business;

		o.serverID = SIMPBackgroundService.serverCreateChat(business,o.contacts,o.subject,o.meta,o.convo_type);

		SIMPBackgroundService.currentSIMPUser.chats.add(o);

		Intent intent;
		intent = new Intent(this, ActivityViewConvo.class);
		intent.putExtra("convoID", o.serverID);
		ActivityViewConvoList.activeChats.add(o.serverID);
		
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		startActivity(intent);
		finish();
	}
	
	/**
	 * Always creates a new chat, whatever matches are listed.
	 */
	public void dedupeOk(View thisButton) {
		
		createConvo();
		
	}

}
