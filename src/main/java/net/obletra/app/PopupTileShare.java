/*
 * A centered dialog that shares the conversation named by the "convoID" extra with one contact
 * picked from ActivityContactList. onChoose opens the picker with request code 0, and
 * onActivityResult keeps the returned number and shows the three share-level buttons. Each share
 * button stores a ReadOnly tag value of 0, 1 or 2 on the server, adds the contact to the chat and
 * forces contact with the chat owner, and then closes the dialog. Those network calls and the tile
 * message run on background threads after finish. Every exit through a button or Back sets
 * SIMPBackgroundService.authorizedResume to true, and leaving with Home sets it to false.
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class PopupTileShare extends Activity {
	String cid;
	Context ct;
	
	/**
	 * Set to true in onChoose just before the picker starts, so that leaving for the picker does
	 * not clear authorizedResume. onResume resets it when the dialog comes back.
	 */
	boolean skipHint = false;
	
	/**
	 * The "users" value returned by the picker. An empty string means no contact is chosen.
	 */
	String selUserNumber = "";
	/**
	 * Captured on the first onChoose only, so that an empty pick can restore the button's layout
	 * label.
	 */
	String origButtonName = "";
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving for another app revokes authorizedResume unless the picker was launched from
		// here.
		if(!skipHint)
			SIMPBackgroundService.authorizedResume = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		
        try {
	        // If there are no extras this throws, and the catch sends a bug report with cid left
	        // null.
	        cid = getIntent().getExtras().getString("convoID");
			
	        setContentView(R.layout.popup_tile_share);

			WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window is 40 px narrower than the display and centered, so it shows as a popup
            // rather than full screen.
            params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity=  Gravity.CENTER;
            getWindow().setAttributes(params);
        } catch (Exception ex) {
        	SIMPBackgroundService.sendBugReport(ct, ex);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		skipHint = false;
	}
	
	public void onChoose(View view)
	{
		if(origButtonName.equals(""))
		{
			Button b = (Button) findViewById(R.id.share_sib_recipient);
			origButtonName = b.getText().toString();
	    }
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		Intent intent = new Intent(ct, ActivityContactList.class);
		intent.putExtra("single", true);
		intent.putExtra("simponly", true);
		intent.putExtra("excludesibs", true);
		intent.putExtra("tag", "");
		((Activity)ct).startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0 from onChoose with result code 1 is handled. Any other result leaves the
		// current selection and buttons as they are.
		if(requestCode == 0 && resultCode == 1)
		{
			String selUsers = data.getStringExtra("users");
			if(selUsers == null)
				selUsers = "";
			selUserNumber = selUsers;
	    		
			Button b = (Button) findViewById(R.id.share_sib_recipient);
			Button b2 = (Button) findViewById(R.id.share_sib_limited);
			Button b3 = (Button) findViewById(R.id.share_sib_full);
			Button b4 = (Button) findViewById(R.id.share_tile_only);
			
	    		// An empty pick hides every share option and restores the original label, so no
	    		// share button can act without a recipient.
	    		if(selUsers.equals(""))
	    		{
	    			selUserNumber = "";
	    			b.setText(origButtonName);
	    			b2.setVisibility(View.GONE);
	    			b3.setVisibility(View.GONE);
	    			b4.setVisibility(View.GONE);
	    		} else {
	    			b.setText(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, selUserNumber));
	    			b3.setVisibility(View.VISIBLE);
	    			b2.setVisibility(View.VISIBLE);
	    			b4.setVisibility(View.VISIBLE);

	    		}
	    	   	
		}
    }
	
	/**
	 * The chat owner is contacts.get(0) of the chat whose serverID equals cid. The loop does not
	 * break, so the last match wins, and the owner stays "" when no chat matches.
	 */
	public void addLimited(String recipient)
	{
		String owner = "";
		for (int q = 0; q < SIMPBackgroundService.currentSIMPUser.chats.size(); q++) {
			if (SIMPBackgroundService.currentSIMPUser.chats.get(q).serverID.equals(cid)) {
				owner = SIMPBackgroundService.currentSIMPUser.chats.get(q).contacts.get(0);
			}
		}
		
		// Add recipient
		SIMPBackgroundService.addContactToChat(0, cid, selUserNumber);
    		
		// Force contact between owner and recipient
		SIMPBackgroundService.forceContact(owner, selUserNumber);
		
		// Runs off the UI thread because of the one-second sleep. It looks the chat up again by
		// cid and posts the chat's tile with meta ">TILE>NODEPLOY>".
		Thread t = new Thread() {
		     @Override
		     public void run() {
		    	 	// Wait before sending the tile
		    	 	try { sleep(1000); } catch (InterruptedException e1) { e1.printStackTrace(); }
		    	 
				// Find convo
				ObjectChat currentConvo = null;
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
				{
					if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(cid)) {
						currentConvo = SIMPBackgroundService.currentSIMPUser.chats.get(i);
					}
				}
	
				// Send tile to the conversation
				String guid = cid + "-sharetile-" + new Date().getTime();
				// The guid is cid + "-sharetile-" + epoch milliseconds, for example
				// "c7-sharetile-" followed by the current time in ms.
				SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, 
	    				cid, guid, 
						currentConvo.tile,
						0, 0, "", "", 0, 
						">TILE>NODEPLOY>");
		     }
		};
		t.start();
	}
	
	/**
	 * Sends a GET to settag.cgi with tag "ReadOnly:<number>" and the given mode on a new thread.
	 * The response stream is opened but not read, and errors are only printed, so callers never
	 * learn whether it worked.
	 */
	public void setReadOnly(final String number, final int readOnlyMode)
	{
		Thread t = new Thread() {
		     @Override
		     public void run() {
		    	 	try {
		    	 		String urlStr = SIMPBackgroundService.chatTags + "/settag.cgi?v=1&profile=" + 
		    	 				SIMPBackgroundService.currentSIMPUser.number +
		    	 				"&cid=" + cid + 
		    	 				"&tag=ReadOnly:" + number +
		    	 				"&value=" + readOnlyMode;
		    	 		
				    	    	URL url = new URL(urlStr);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					    	        try {
					    	        		new BufferedInputStream(urlConnection.getInputStream());
					    	        } finally {
					    	        		urlConnection.disconnect();
					    	        }
		    	 	} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
		    	 	} catch (MalformedURLException e) {
					e.printStackTrace();
		    	 	} catch (IOException e) {
					e.printStackTrace();
				}
		     }
		};
		t.start();
	}
	
	/**
	 * Full sharing uses mode 0 and, unlike the other levels, also posts an "auth add <number>"
	 * message to the conversation.
	 */
	public void onFull(View view)
	{
		setReadOnly(selUserNumber, 0);
		addLimited(selUserNumber);
		String guid = cid + "-share-" + new Date().getTime();
		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, 
    				cid, guid, 
					"auth add " + selUserNumber,
					0, 0, "", "", 0, 
					"");
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	/**
	 * Limited sharing uses ReadOnly mode 1.
	 */
	public void onLimited(View view)
	{
		setReadOnly(selUserNumber, 1);
		addLimited(selUserNumber);
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	/**
	 * Tile-only sharing uses ReadOnly mode 2.
	 */
	public void onTileOnly(View view)
	{
		setReadOnly(selUserNumber, 2);
		addLimited(selUserNumber);
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	public void onCancel(View view)
	{
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
}
