/*
 * A centered dialog for the conversation named by "convoID" that shows the text of its newest
 * message whose meta contains ">WARN:1>". Keep just opens the conversation. Discard clears the
 * chat's tileWarning and tileBG, saves the conversation, and clears the TileBG and TileWarning
 * tags on the server from a background thread before opening the conversation. Every button exit
 * and Back sets SIMPBackgroundService.authorizedResume to true, and leaving with Home sets it to
 * false.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.obletra.app.SIMPBackgroundService.DataType;

public class PopupTileWarning extends Activity {
	Context ct;
	
	String cid;
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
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
	        Bundle extras = getIntent().getExtras();
	        cid = extras.getString("convoID");
	        
	        setContentView(R.layout.popup_tile_warning);
	              
	        WindowManager.LayoutParams params = getWindow().getAttributes();
	        params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	        params.gravity=  Gravity.CENTER;
	        getWindow().setAttributes(params);
	        
	        TextView warning_text = (TextView) findViewById(R.id.warning_text);
	        
	        for(int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
	        {
		    		if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(cid))
		    		{
					ObjectChat currentConvo = SIMPBackgroundService.currentSIMPUser.chats.get(i);
					// Loads the full chat so the messages list is filled before it is searched.
					currentConvo.loadFull(SIMPBackgroundService.currentSIMPUser);

					// Scans backward so the newest warning message is shown. If none matches, the
					// text from the layout stays.
					for (int s = currentConvo.messages.size() - 1; s >= 0; s--) {
			    			if(currentConvo.messages.get(s).meta.contains(">WARN:1>"))
			    			{
			    				warning_text.setText(currentConvo.messages.get(s).Message);
			    				break;
			    			}
					}
		    		}
	        }
	        
        } catch (Exception ex) {
        		// Any failure, such as missing extras, is sent as a bug report and leaves the
        		// dialog showing what the layout shows.
        		SIMPBackgroundService.sendBugReport(ct, ex);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onKeep(View view)
	{
		try {
			SIMPBackgroundService.authorizedResume = true;
			// finish only schedules the close, so the startActivity call below still runs and the
			// conversation replaces this dialog.
			finish();
			
		    	Intent intent = new Intent(this, ActivityViewConvo.class);
		    	intent.putExtra("convoID", cid);
		    	startActivity(intent);
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void onDiscard(View view)
	{
		try {
			SIMPBackgroundService.authorizedResume = true;
			finish();

			for(int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
		    {
			    	if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(cid))
			    	{
					SIMPBackgroundService.currentSIMPUser.chats.get(i).loadFull(SIMPBackgroundService.currentSIMPUser);
					// Clearing these fields and then saving makes the local copy stop showing the
					// warning and background.
					SIMPBackgroundService.currentSIMPUser.chats.get(i).tileWarning = 0;
					SIMPBackgroundService.currentSIMPUser.chats.get(i).tileBG = "";
			        	SIMPBackgroundService.saveData(DataType.CONVO, cid);
		    	    		
			        	// Clear tile tags on server
			    		Thread t = new Thread() {
			    		     // The two tag requests are in separate try blocks, so a failure on
			    		     // TileBG still lets TileWarning be reset.
			    		     @Override
			    		     public void run() {
			    		    	 	try {
			    		    	 		// An empty value clears the TileBG tag.
			    		    	 		String urlStr = SIMPBackgroundService.chatTags + "/settag.cgi?v=1&profile=" + 
			    		    	 				SIMPBackgroundService.currentSIMPUser.number +
			    		    	 				"&cid=" + cid + 
			    		    	 				"&tag=TileBG" +
			    		    	 				"&value=";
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
			    		    	 	
			    		    	 	try {
			    		    	 		// Setting TileWarning to 0 on the server matches the local
			    		    	 		// tileWarning = 0.
			    		    	 		String urlStr = SIMPBackgroundService.chatTags + "/settag.cgi?v=1&profile=" + 
			    		    	 				SIMPBackgroundService.currentSIMPUser.number +
			    		    	 				"&cid=" + cid + 
			    		    	 				"&tag=TileWarning" +
			    		    	 				"&value=0";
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
			}
	
			// The conversation opens even when no chat matched cid.
			Intent intent = new Intent(this, ActivityViewConvo.class);
		    	intent.putExtra("convoID", cid);
	    		startActivity(intent);
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void onCancel(View view)
	{
		try {
			SIMPBackgroundService.authorizedResume = true;
			finish();
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	/**
	 * Closes the dialog without changing authorizedResume.
	 */
	public void finishMe()
	{
		finish();
	}
}
