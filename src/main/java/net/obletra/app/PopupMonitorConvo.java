/*
 * Popup activity that lets the user set up a monitor on one conversation: when a chosen condition
 * occurs (no activity for a number of seconds, a message containing some text, or a chosen contact
 * reading or downloading), an instant message is sent to a target conversation. onCreate finds the
 * conversation from the "convo_id" extra in the current user's chat list, binds the views and
 * shows the no-activity, run-once layout. The radio handlers only switch which inputs are visible.
 * The two selection buttons keep the chosen contact id and target conversation id in their view
 * tags, and ok reads those tags, checks the inputs and passes a newline-separated key=value text
 * to SIMPBackgroundService.message.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class PopupMonitorConvo extends Activity {
	Context ct; 
	
	Button btnSelContact;
	Button btnSelConvo;  
	RadioButton radSendMessage;
	CheckBox chkWait;  
	CheckBox chkOnlyMe; 
	RadioButton asUrgent;
	RadioButton asRegular; 
	RadioButton asSilent; 
	TextView lblContactHeader;
	
	/**
	 * Set in onCreate by matching serverID against convo_id; if nothing matches it stays null, so
	 * reading ch.subject in onCreate throws, and the catch there reports the error and closes the
	 * popup.
	 */
	ObjectChat ch; // current chat 

	RadioButton radNoActivity; 
	RadioButton radRead;
	RadioButton radDownloaded;
	
	RadioButton radContains; 
	EditText edContains; 
	TextView lblContainsHeader; 
	
	EditText edContent;
	TextView lblSecondsHeader;
	TextView lblSeconds;
	EditText edSeconds;

	RadioButton radOnce; 
	RadioButton radAlways; 
	EditText edRepeatSeconds;  
	TextView lblHeadRepeatSeconds;  
	
	/**
	 * Identifies the monitored conversation; ok also uses it as the prefix of the new message id.
	 */
	String convo_id; 
	
	@Override
    public void onDestroy() {
		super.onDestroy(); 
    	// Pairs with the registerReceiver call at the start of onCreate's try block.
    	this.unregisterReceiver(this.onScreenOff);
    	
    }
    /**
     * Closes the popup whenever the app broadcasts its custom "SIMPScreenOff" action; a failure
     * inside finish is reported rather than thrown.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
        	try { 
        		finish(); 
        	} catch(Exception e) { 
        		SIMPBackgroundService.sendBugReport(ct, e); 
        	} 
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)   {
		super.onCreate(savedInstanceState);
		ct=this; 
		try { 
			// Registered first so that onDestroy has a registration to undo even when a later step
			// in onCreate fails and calls finish.
			this.registerReceiver( this.onScreenOff, new IntentFilter("SIMPScreenOff") ); 
			setContentView(R.layout.popup_monitor_convo);
	
			// set width of popup
	        WindowManager.LayoutParams o = getWindow().getAttributes();
	        // Popup width is the display width minus 40 pixels, so a 720-pixel-wide display gives
	        // a 680-pixel popup.
	        o.width = PopupMonitorConvo.this.getWindowManager().getDefaultDisplay().getWidth()-40;
	        o.gravity = Gravity.CENTER;
	        getWindow().setAttributes(o);
		
	        Bundle objShowSettings = this.getIntent().getExtras();
	        this.convo_id = objShowSettings.getString("convo_id"); 
	        
	        // find chat object 
	        for (int i=0; i<SIMPBackgroundService.currentSIMPUser.chats.size(); i++) { 
	        	if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convo_id)) { 
	        		this.ch=SIMPBackgroundService.currentSIMPUser.chats.get(i); 
	        		// Setting i to the list size ends the loop at the first match.
	        		i=SIMPBackgroundService.currentSIMPUser.chats.size(); 
	        	} 
	        } 
		
	        btnSelConvo=(Button)findViewById(R.id.lbl_popup_monitor_convo_btn_sel_convo); 
	        btnSelContact=(Button)findViewById(R.id.lbl_popup_monitor_convo_btn_sel_contact); 
	    
	        radRead=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_read); 
	        radNoActivity=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_no_activity); 
	        radDownloaded=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_download); 
	        radSendMessage=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_sendim); 
	        radContains=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_message_contains); // contains the word 
	        radOnce=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_only_once); // only once 
	        radAlways=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_always); // every time 
	        edSeconds=(EditText)findViewById(R.id.lbl_popup_monitor_convo_txt_seconds); // the seconds 
	        edContent=(EditText)findViewById(R.id.txt_popup_monitor_convo_content); // the message 
	        edContains=(EditText)findViewById(R.id.lbl_popup_monitor_convo_contains_text); // the contained text 
	        asSilent=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_silent); // silent 
	        asUrgent=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_urgent); // alert 
	        asRegular=(RadioButton)findViewById(R.id.lbl_popup_monitor_convo_radio_regular); //regular 
	        lblSeconds=(TextView)findViewById(R.id.lbl_popup_monitor_convo_lbl_seconds); // label after second text-entry 
	        lblSecondsHeader=(TextView)findViewById(R.id.lbl_popup_monitor_convo_lbl_how_many_seconds); // #of seconds label before text-entry 
	        lblContactHeader=(TextView)findViewById(R.id.lbl_popup_monitor_convo_lbl_which_contact); // label for the contact name before button 
	        lblContainsHeader=(TextView)findViewById(R.id.lbl_popup_monitor_convo_head_contains_text); // label for the contains text before edittext 
	        chkOnlyMe=(CheckBox)findViewById(R.id.lbl_popup_monitor_convo_chk_only_me); // send only to me 
	        chkWait=(CheckBox)findViewById(R.id.lbl_popup_monitor_convo_chk_wait); // wait for user input 
	        lblHeadRepeatSeconds=(TextView)findViewById(R.id.lbl_popup_monitor_convo_lbl_repeat_seconds); // the label for repeating seconds 
	        edRepeatSeconds=(EditText)findViewById(R.id.lbl_popup_monitor_convo_txt_repeat_seconds); // the seconds to repeat anerything 
			
	        // The target conversation defaults to the monitored one, but btnSelConvo can change
	        // it.
	        btnSelConvo.setText(this.ch.subject); 
	        // An empty tag means no contact has been picked, which ok rejects for the read and
	        // downloaded monitors.
	        btnSelContact.setTag(""); 
	        btnSelConvo.setTag(this.ch.serverID); 
	        
	        // These direct calls only set which inputs are visible; they do not check any radio
	        // button.
	        radioNoActivity(radNoActivity); // activate default command 
	        radioOnce(radOnce); // defaults selected 
	        
		} catch(Exception e) { 
			SIMPBackgroundService.sendBugReport(ct, e); 
			finish(); 
		} 
	}	

	/**
	 * Every failed check shows a message box and returns early, which leaves the popup open so the
	 * user can correct the input.
	 */
	public void ok(android.view.View v) {
		try { 
		
			// first, process the entry data 
			String paramMonitor=""; 
			// param_1 depends on the monitor: seconds for noactivity, text for contains, the chosen
			// contact for read and downloaded.
			if (radNoActivity.isChecked()) { 
				paramMonitor=edSeconds.getText().toString(); 
				try { 
					int say=Integer.parseInt(paramMonitor); 
					// Accepts 5 to 86400 inclusive: "5" passes, while "4" and "86401" are
					// rejected; text that is not a number, such as "abc", reaches the catch and
					// gets the same message.
					if (say<5 || say>86400) { 
						SIMPBackgroundService.MessageBoxSimple(getString(R.string.monitorsecondsrange), ct); 
						return; 
					} 
				} catch(NumberFormatException e) { 
					SIMPBackgroundService.MessageBoxSimple(getString(R.string.monitorsecondsrange), ct); 
					return; 
				} 
			} else if (radContains.isChecked()) { 
				paramMonitor=edContains.getText().toString(); 
				if (paramMonitor.equals("")) { 
					SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustcontainemtpy), ct); 
					return; 
				} 
			} else { 
				paramMonitor=""; 
				String tmpContact=(String)btnSelContact.getTag(); 
				if ((tmpContact==null) || tmpContact.equals("")) { 
					SIMPBackgroundService.MessageBoxSimple(getString(R.string.monitoracontact), ct); 
					return; 
				} 
				paramMonitor=tmpContact; 
			} 

			if (edContent.getText().toString().equals("")) { 
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustentermessage), ct); 
				return; 
			} 
			
			// check the repeat values 
			String sAlways="0"; 
			if (radAlways.isChecked()) { sAlways="1"; } 
			String sWaitForUserInput="0"; 
			// The wait flag is written as "-1" when checked, not "1".
			if (chkWait.isChecked()) { sWaitForUserInput="-1"; } 

			// now check the repeat seconds 
			String sRepeatSeconds="0"; 
			// The repeat seconds are checked only for a repeating monitor; otherwise "0" is sent,
			// whatever the hidden field holds.
			if (sAlways.equals("1")) { 
				sRepeatSeconds=edRepeatSeconds.getText().toString(); 
				try { 
					int nRepeatSeconds=Integer.parseInt(sRepeatSeconds); 
					// Only the lower bound of 5 is enforced here. There is no upper limit, unlike
					// the no-activity seconds.
					if (nRepeatSeconds<5) { 
						SIMPBackgroundService.MessageBoxSimple(getString(R.string.monitorsecondsrange), ct); 
						return; 
					} 
				} catch(NumberFormatException e) { 
					SIMPBackgroundService.MessageBoxSimple(getString(R.string.monitorsecondsrange), ct); 
					return; 
				} 
			} 

			// construct message to save 
			String targetContact=(String)btnSelConvo.getTag(); 
			String paramOnlyMe="0"; 
			if (chkOnlyMe.isChecked()) { paramOnlyMe="1"; } 
			String paramSilent="regular"; 
			if (asUrgent.isChecked()) { paramSilent="urgent"; } 
			if (asSilent.isChecked()) { paramSilent="silent"; } 
			// Type falls back to "read" and is overridden by whichever later check matches, so
			// exactly one of the four type strings ends up in the message.
			String paramMonitorType="read"; 
			if (radDownloaded.isChecked()) { paramMonitorType="downloaded"; } 
			
			if (radNoActivity.isChecked()) { paramMonitorType="noactivity"; } 
			if (radContains.isChecked()) { paramMonitorType="contains"; } 


			// Each field goes on its own line. Real line breaks in the message body become the two
			// characters backslash and n (and backslash and r), so the body stays on its single
			// "message=" line: typing "hi" then a new line then "there" is stored as hi\nthere.
			String message="monitor=" + paramMonitorType + "\n" + "param_1="+paramMonitor + "\n" 
			+ "action=sendim\ntarget_convo_id="+targetContact + "\ntarget_param_1=" + paramOnlyMe + "\ntarget_param_2=" + paramSilent + "\n" 
			+ "repeat=" + sAlways + "\nwait_im=" + sWaitForUserInput + "\n" +
					"seconds=" + sRepeatSeconds + "\n" +
					"message=" + edContent.getText().toString().replace("\n", "\\n").replace("\r", "\\r") + "\n"; 
			
			// This local variable shadows the field. The timestamp suffix makes each new id
			// distinct, for example "c1-monitor-12345".
			String convo_id=this.convo_id + "-monitor-" + new Date().getTime(); 
			// Sent under the monitored conversation id with the new id and the ">>MONITOR>"
			// marker. The zero and empty-string arguments are passed unchanged.
			SIMPBackgroundService.message(SIMPBackgroundService.mobile, this.convo_id, convo_id, message, 0, 0, "", "", 0, ">>MONITOR>"); 

			// authorizedResume is set on both normal exits, here and in cancel, before the popup
			// closes.
			SIMPBackgroundService.authorizedResume=true; 
			finish(); 
			
		} catch(Exception e) {
			// After an exception the error is only reported, and the popup stays open.
			SIMPBackgroundService.sendBugReport(ct, e); 
 		} 
	} 
	
	public void cancel(android.view.View v) {
		SIMPBackgroundService.authorizedResume=true; 
		finish(); 
	} 

    /**
     * Hides the repeat interval input; because ok reads it only when radAlways is checked, any
     * value left in it is ignored.
     */
    public void radioOnce(android.view.View v) { 
    	lblHeadRepeatSeconds.setVisibility(View.GONE); 
    	edRepeatSeconds.setVisibility(View.GONE); 
    } 
    public void radioAlways(android.view.View v) { 
    	lblHeadRepeatSeconds.setVisibility(View.VISIBLE); 
    	edRepeatSeconds.setVisibility(View.VISIBLE); 
    } 
    
    /**
     * A no-activity monitor needs only the seconds input, so the contact and contains inputs are
     * hidden.
     */
    public void radioNoActivity(android.view.View v) { 
    	lblContactHeader.setVisibility(View.GONE); 
		btnSelContact.setVisibility(View.GONE); 

		lblSecondsHeader.setVisibility(View.VISIBLE); 
		edSeconds.setVisibility(View.VISIBLE); 
		lblSeconds.setVisibility(View.VISIBLE); 

		lblContainsHeader.setVisibility(View.GONE); 
		edContains.setVisibility(View.GONE); 
    } 
	
    /**
     * A contains monitor needs only the text input.
     */
    public void radioContains(android.view.View v) { 
    	lblContactHeader.setVisibility(View.GONE); 
		btnSelContact.setVisibility(View.GONE); 

		lblSecondsHeader.setVisibility(View.GONE); 
		edSeconds.setVisibility(View.GONE); 
		lblSeconds.setVisibility(View.GONE); 

		lblContainsHeader.setVisibility(View.VISIBLE); 
		edContains.setVisibility(View.VISIBLE); 
    } 
	
	/**
	 * Read and downloaded show the same inputs because both take a contact as their parameter.
	 */
	public void radioRead(android.view.View v) { 
		lblContactHeader.setVisibility(View.VISIBLE); 
		btnSelContact.setVisibility(View.VISIBLE); 

		lblSecondsHeader.setVisibility(View.GONE); 
		edSeconds.setVisibility(View.GONE); 
		lblSeconds.setVisibility(View.GONE); 

		lblContainsHeader.setVisibility(View.GONE); 
		edContains.setVisibility(View.GONE); 
	}
	
	public void radioDownloaded(android.view.View v) { 
		lblContactHeader.setVisibility(View.VISIBLE); 
		btnSelContact.setVisibility(View.VISIBLE); 

		lblSecondsHeader.setVisibility(View.GONE); 
		edSeconds.setVisibility(View.GONE); 
		lblSeconds.setVisibility(View.GONE); 

		lblContainsHeader.setVisibility(View.GONE); 
		edContains.setVisibility(View.GONE); 
	}
	
	public void btnSelContact(android.view.View v) {
		// Names are built in the same order as ch.contacts, so the index the dialog returns
		// selects the matching contact id.
		CharSequence[] list = new CharSequence[this.ch.contacts.size()];
		for (int i=0; i<(this.ch.contacts.size()); i++) {
			list[i]=SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, this.ch.contacts.get(i)); 
		} 

		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setTitle(getString(R.string.chooseacontactfield))
			.setItems(list, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // The 'which' argument contains the index position
		               // of the selected item
		        	   if ((which>=0) && (which<(ch.contacts.size()))) { 
		        		   String tmpContactID=ch.contacts.get(which); 
		        		   // The tag holds the contact id that ok sends as param_1, while the
		        		   // button text shows the name from getAssoc.
		        		   btnSelContact.setTag(tmpContactID); 
		        		   btnSelContact.setText(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, tmpContactID)); 
		        	   } 
		           }
		    });
		builder.show();
		
	} 
	
	
	public void btnSelConvo(android.view.View v) { 
		// get the displayable chats 
	 	ArrayList<ObjectChat> contacts=new ArrayList<ObjectChat>(); 
    	for (int i=0; i<SIMPBackgroundService.currentSIMPUser.chats.size(); i++) { 
    		// This local ch shadows the field ch, which holds the monitored conversation.
    		ObjectChat ch=SIMPBackgroundService.currentSIMPUser.chats.get(i); 
    		// Keeps only chats that are not archived and whose business flag matches the user's
    		// current section (business when inSection is 1). Chats whose id starts with "-" or
    		// "voicelog", chats with an empty subject, chats whose meta is "APP" and locked chats
    		// are skipped.
    		if (!ch.archived && (ch.business==(SIMPBackgroundService.currentSIMPUser.inSection==1 ? true : false))) { 
	    		if (!ch.serverID.startsWith("-") &&
	       					!ch.subject.equals("") &&
	       					!ch.meta.equals("APP") && 
	       					!ch.locked && 
	       					!(ch.serverID.startsWith("voicelog"))) {
	    				contacts.add(ch); 
	    		} 
	  		} 
    	} 
    	
		// The names array follows the filtered list, so dialog positions line up with entries in
		// contacts rather than with the user's full chat list.
		CharSequence[] list = new CharSequence[contacts.size()];
		for (int i=0; i<(contacts.size()); i++) {
			list[i] = contacts.get(i).subject; 
		} 

		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setTitle(getString(R.string.chooseachatfield))
			.setItems(list, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // The 'which' argument contains the index position
		               // of the selected item
		        	   if ((which>=0) && (which<(contacts.size()))) { 
		        		   String tmpContactID=contacts.get(which).serverID; 
		        		   // The tag holds the server id that ok uses as target_convo_id, while
		        		   // the button text shows the subject.
		        		   btnSelConvo.setTag(tmpContactID); 
		        		   btnSelConvo.setText(contacts.get(which).subject); 
		        	   } 
		           }
		    });
		builder.show();
	} 
}
