/*
 * Lists the current user's chats as buttons so a message or a forwarded call recording can be sent
 * into one of them. onCreate builds one button per eligible chat, tagged with its server ID. A tap
 * runs doStart, which resets the shared compose state in SIMPBackgroundService. It then lets
 * submitItems fill inForwardMessage and attachments, from forward_chat_id and forward_chat_msg or
 * from forwardCallVSMS, and only then opens ActivityViewConvo with inForward set. The static
 * authorizedResume flag, together with skipHint, decides whether the popup survives a resume.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PopupForwardSelect extends Activity {		
	Context ct;
	LinearLayout ll;
	/**
	 * Set true just before this activity starts another one itself, so onUserLeaveHint does not
	 * clear authorizedResume for that switch; onResume sets it back to false.
	 */
	boolean skipHint=false;
	boolean withMedia=false;
	/**
	 * Result of the last submitItems call; doStart opens the conversation only when it is true.
	 */
	boolean forwardReady=false;
	
	@Override
    public void onResume() {
		super.onResume();
		skipHint=false;
		// onUserLeaveHint clears authorizedResume when the user leaves on their own, so coming
		// back that way closes the popup instead of showing it again.
		if (!SIMPBackgroundService.authorizedResume)
    	{
			finish();
    	}
    }
	public void onUserLeaveHint()
	{
	     super.onUserLeaveHint();
	     
	     if (!skipHint)
	     {
	    	 SIMPBackgroundService.authorizedResume=false;
	     }
	     
	}
	@Override
 	public void onBackPressed() {
 		super.onBackPressed();
 		// Set after the back press so the activity underneath passes its own authorizedResume
 		// check.
 		SIMPBackgroundService.authorizedResume=true;
 		
 	}
	@Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }
	
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){  //Receiver object for Screen OFF events
        // Closes the popup whenever a SIMPScreenOff broadcast arrives; the matching unregister is
        // in onDestroy.
        public void onReceive(Context c, Intent i){
	        try {
	        	 finish();
	        }
	        catch (Exception ex)
	        {
	        	SIMPBackgroundService.sendBugReport(ct, ex);
	        }
        	
        }
	 };
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	ct=this;
    	try
    	{
    		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
    		// When true, chats whose server ID begins with "-" are left out of the list below.
    		withMedia=getIntent().getBooleanExtra("withMedia", false);
	    	setContentView(R.layout.forward_selconvo);
	    	WindowManager.LayoutParams params = getWindow().getAttributes();
	        params.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	        getWindow().setAttributes(params);
	        
	        ll=(LinearLayout) findViewById(R.id.contactlist);

    		boolean bbusiness=false;
    		// Only chats from the current section are listed: inSection 1 selects chats with
    		// business set, any other value those without.
    		if (SIMPBackgroundService.currentSIMPUser.inSection==1)
    			bbusiness=true;
    		
    		int cnt=SIMPBackgroundService.currentSIMPUser.chats.size();
    		for (int a=0;a<cnt;a++)
    		{
    			ObjectChat exChat=SIMPBackgroundService.currentSIMPUser.chats.get(a);
    			// A chat gets a button only if it passes every test: same section, not locked
    			// unless showLocked is on, no "-" server ID when withMedia is set, meta other than
    			// "APP", and a server ID not starting with "voicelog". Chats with no messages are
    			// skipped further down.
    			if (exChat.business==bbusiness)
    				if (( (!exChat.locked) || (SIMPBackgroundService.showLocked)) && ((withMedia==false ) || (!SIMPBackgroundService.currentSIMPUser.chats.get(a).serverID.startsWith("-"))))
    			if (!SIMPBackgroundService.currentSIMPUser.chats.get(a).meta.equals("APP"))
    				if (!exChat.serverID.startsWith("voicelog"))
    				{
    					Button tv=new Button(this);
    					String nameofconvo=new String("");
    					int numparts=exChat.contacts.size();
    					// Participants' associated names are joined with commas, e.g. contacts x
    					// and y named A and B give "A,B".
    					if (numparts>0)
    						{
    							String chatContact="";
    							for (int b=0;b<numparts;b++)
    							{
    								chatContact=exChat.contacts.get(b);
    								if (nameofconvo.equals(""))
    									nameofconvo=nameofconvo.concat(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,chatContact));
    		 							else
    		 								nameofconvo=nameofconvo.concat(",").concat(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,chatContact));
    							}
    						}
    					int newmessages=exChat.newMessages;
    					// Negative counts are clamped to zero so no "(n new)" part appears; e.g.
    					// 12 messages with 3 new yields "A,B: 12 messages (3 new)" and a newline.
    					if (newmessages<0) { newmessages=0; }
    					
    					nameofconvo=nameofconvo.concat(": ").concat(Integer.toString(exChat.messages.size())).concat(" messages ");
    					if (newmessages>0) { nameofconvo=nameofconvo.concat("(").concat(Integer.toString(newmessages)).concat(" new").concat(")"); }
    					nameofconvo=nameofconvo.concat("\n");
    					
    					if (!exChat.subject.equals(""))
    						nameofconvo=nameofconvo.concat(exChat.subject.concat("\n"));
    					
    					int numparty=exChat.messages.size();
    					if (numparty>0)
    					{
    						// last top-level message (not a reply/attachment child)
    						int lastmessage=0;
    						// Keeps the highest index whose parent_id is "0" or empty; if every
    						// message is a child, index 0 is used.
    						for (int b=0;b<numparty;b++)
    						{
    							if (exChat.messages.get(b).parent_id.equals("0") || exChat.messages.get(b).parent_id.equals("")) { lastmessage=b; }
    						}
    						
    						ObjectChatMessage lmsg=exChat.messages.get(lastmessage);
    						String msgtxt=lmsg.Message;
    						// Text starting with "POLL{" is shown as the received-poll string; the
    						// length check keeps substring within bounds.
    						if (lmsg.Message.length()>5)
    							if (lmsg.Message.substring(0, 5).toString().compareTo("POLL{")==0)
    								msgtxt=getString(R.string.receivedpoll);
    						if (lmsg.isfile)
        					{
    							// The first three characters are dropped, then everything up to
    							// the last "/" and the last "|"; e.g. "|1|/a/b/pic.jpg" becomes
    							// "pic.jpg". Names ending in ".vsms" get their own label.
    							String fwddisplay=lmsg.Message.substring(3).toString();
    							int llength=fwddisplay.lastIndexOf("/");
    							if (llength>=0)
    								fwddisplay=fwddisplay.substring(llength+1);
    							llength=fwddisplay.lastIndexOf("|");
    							if (llength>=0)
    								fwddisplay=fwddisplay.substring(llength+1);
    							msgtxt=getString(R.string.receivedfile) + " ".concat(fwddisplay);
    							if (fwddisplay.endsWith(".vsms")) { msgtxt=getString(R.string.receivedvsms); }
        					}
    						nameofconvo=nameofconvo.concat(getString(R.string.lastmessage) + " ");
    						// Order matters: a locked message hidden because showLocked is off
    						// ends as an empty preview even when also password-protected, since
    						// the later test overwrites msgtxt.
    						if (!lmsg.pass_unlocked)
    							msgtxt=getString(R.string.passwordprotectedmessage);
    						if (((lmsg.locked) && (!SIMPBackgroundService.showLocked)) )
    							msgtxt="";
    						
    						// Previews longer than 120 characters are cut to 120 and "..." is
    						// appended.
    						if (msgtxt.length()>120) { msgtxt=msgtxt.substring(0,120).concat("..."); }
    							
    						nameofconvo=nameofconvo.concat(msgtxt);

    						tv.setText(ImageCache.getSpannableString(ct, nameofconvo,false,"0",null));
    						tv.setVisibility(View.VISIBLE);
    						if (exChat.locked)
    							tv.setBackgroundColor(Color.rgb(96, 0, 48));
    						
    						tv.setPadding(5,5,2,1);
    						// doStart reads this tag back to choose the target chat.
    						tv.setTag(exChat.serverID);

    						tv.setOnClickListener(new View.OnClickListener() {
  							  public void onClick(View v) { 
  								  	doStart(v);
  								  } 
  							  });

    						ll.addView(tv);
    					}
    				}
    		}
        	} catch (Exception e) {
            	SIMPBackgroundService.sendBugReport(ct, e);
        	}
    		
    	}
	
    public void onCancel(View v) {
    	SIMPBackgroundService.authorizedResume=true;
    	finish();
    }
    
    /**
     * Click handler for a chat button; v must be the button whose tag holds a chat server ID.
     */
    public void doStart(View v) {
		try
		{
			TextView tx=(TextView) v;
			String cmd=(String)tx.getTag();
			
			// Reset first because submitItems appends to this attachments list and the next screen
			// reads these shared fields.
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
			// When submitItems fails, nothing opens and the popup stays up with the state already
			// reset.
			if (!forwardReady)
				return;
			
			SIMPBackgroundService.inForward=true;
			Intent intent = new Intent(this, ActivityViewConvo.class);
	    	
	    	intent.putExtra("convoID", cmd);
	    	ActivityViewConvoList.activeChats.add(cmd); 
	    	SIMPBackgroundService.authorizedResume=true;
	    	
	    	// Keeps the following startActivity from clearing authorizedResume in onUserLeaveHint.
	    	skipHint=true;
	    	
	    	startActivity(intent);
	    	finish();
		}
		catch (Exception ex)
    	{
    		SIMPBackgroundService.sendBugReport(ct, ex);
    	}
    }
    
    /**
     * Takes a View, so it is a click handler and not the lifecycle onStart override.
     */
    public void onStart(View v) {
    	try
    	{
    		doStart(v);
    	}
    	catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
    	}
    }
    
    /**
     * Switches to PopupForward, carrying withMedia over, and closes this popup.
     */
    public void goToConvo(View v) {
    	skipHint=true;
    	SIMPBackgroundService.authorizedResume=true;
    	Intent myIntent = new Intent(ct, PopupForward.class);
    	myIntent.putExtra("withMedia", withMedia);
    	startActivity(myIntent);
    	
        finish();
    }
    
	/**
	 * A non-empty forwardCallVSMS takes the call branch; otherwise the chat with serverID
	 * forward_chat_id and its message with messageID forward_chat_msg are looked up.
	 */
	public void submitItems() {
		try
		{
			// Cleared first so an exception before it is set again leaves the forward marked not
			// ready.
			forwardReady=false;
			ObjectChatMessage lm=null;
			ObjectChat tc=null;
			if (SIMPBackgroundService.forwardCallVSMS.equals(""))
			{
				 int t=SIMPBackgroundService.currentSIMPUser.chats.size();
				 for (int cl=0;cl<t;cl++)
				 {
					 if (SIMPBackgroundService.currentSIMPUser.chats.get(cl).serverID.equals(SIMPBackgroundService.forward_chat_id))
					 {
						 tc=SIMPBackgroundService.currentSIMPUser.chats.get(cl);
						 // Setting the index to the bound ends the loop at the first match.
						 cl=t;
					 }
				 }
				 
				 int h=tc.messages.size();
				 for (int cm=0;cm<h;cm++)
				 {
					 if (tc.messages.get(cm).messageID.equals(SIMPBackgroundService.forward_chat_msg))
					 {
						 lm=tc.messages.get(cm);
						 cm=h;
					 }
				 }
				 
				 SIMPBackgroundService.fwmeta=lm.meta;
				 forwardReady=true;
				 
				// A file message is forwarded as its single attachment with only a header line,
				// returning before the child scan. Text starting with "|" keeps what follows the
				// last "|", e.g. "|1|/a/pic.jpg" gives "/a/pic.jpg".
				if (lm.isfile)
				{
					 SIMPBackgroundService.inForwardMessage="Forward From: " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,lm.Sender) + " (" + lm.Sender + ")\n";
					 String txt=lm.Message;
					 if (txt.substring(0,1).equals("|"))
					 {
						 txt=txt.substring(txt.lastIndexOf("|")+1);
					 }
					 SIMPBackgroundService.attachments.add(txt);
					 return;
				}
				 
				 SIMPBackgroundService.inForwardMessage="Forward From: " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,lm.Sender) + " (" + lm.Sender + ")\n" + lm.Message;
				 
				 // Children whose parent_id equals the forwarded message's ID are its attachments;
				 // each whose text begins "|1|" or "|2|" adds the path after those three
				 // characters, if that file exists.
				 int x=tc.messages.size();
				 for (int cfx=0;cfx<x;cfx++)
				 {				 
					if ((!tc.messages.get(cfx).parent_id.equals("0")) && (!tc.messages.get(cfx).parent_id.equals("")))
						if (tc.messages.get(cfx).parent_id.equals(lm.messageID))
						{
							String tmpAttach="";
	 						
	 						String atchmsg=tc.messages.get(cfx).Message;
	 						if (atchmsg.startsWith("|1|") || atchmsg.startsWith("|2|"))
	 						{
	 							tmpAttach=atchmsg.substring(3).toString();
	 							if (!new File(tmpAttach).exists())
	 								tmpAttach="";
	 						}
	 						if (tmpAttach.equals(""))
	 						{
	 							// A child with neither prefix or a missing file is skipped with a
	 							// toast, and the forward still goes ahead.
	 							Toast.makeText(ct, getString(R.string.attachmentsmustdownload), Toast.LENGTH_LONG).show();
	 						}
	 						else
	 						{
	 							SIMPBackgroundService.attachments.add(tmpAttach);
	 							SIMPBackgroundService.simpLog(0, "ATT", tmpAttach);
	 						}
	 						
						}
				 }
			}
			else
			{
				// Uses forwardCallString as the text and forwardCallVSMS as the one attachment.
				SIMPBackgroundService.inForwardMessage=SIMPBackgroundService.forwardCallString;
				SIMPBackgroundService.attachments.add(SIMPBackgroundService.forwardCallVSMS);
				forwardReady=true;
			}
				
		} catch (Exception e) {
        	SIMPBackgroundService.sendBugReport(ct, e);
    	}
		
	}
      
    
}
