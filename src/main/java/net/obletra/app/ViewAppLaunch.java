/*
 * Launch button for an app that a chat message refers to. setup parses the message's "KEY=value"
 * lines for MID and ID, then looks the app up among the current user's apps or asks the service
 * about it. It labels the button, or disables it if the reply is too short. A click re-resolves
 * the app and its chat, then opens either the app viewer or the app search screen.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ViewAppLaunch extends LinearLayout
{
	Context ct;

	public Button btnLaunch;
	/**
	 * Server ID of the chat whose meta is "APP" and whose first contact is this app's ID.
	 */
	public String cid = "";
	public String mid = "";
	public String id = "";
	public String name = "";
	public ObjectApp app = null;

	public ViewAppLaunch(Context context)
	{
		super(context);
		this.ct = context;

		try
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.view_app_launch, this);
			loadViews();
		}
		catch (Exception ex) {  SIMPBackgroundService.sendBugReport(this.ct, ex); }
	}

	public ViewAppLaunch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.ct = context;

		try
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.view_app_launch, this);
			loadViews();
		}
		catch (Exception ex) {  SIMPBackgroundService.sendBugReport(this.ct, ex); }
	}

	/**
	 * Re-reads the app and chat at click time, since the user's lists may have changed since
	 * setup.
	 */
	public void clickAction()
	{
		app = null;
		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++)
        {
        	ObjectApp app = SIMPBackgroundService.currentSIMPUser.apps.get(i);
		if (app.id.equals(id))
			{ 
			this.app = app; 
			name = app.title;
			break;
    		} 
		}

        boolean isApp = false;
        // No break, so the last matching chat wins. An "APP" chat with no contacts throws
        // IndexOutOfBoundsException, and nothing here catches it.
        for (int c = 0; c < SIMPBackgroundService.currentSIMPUser.chats.size(); c++)
        {
            if (SIMPBackgroundService.currentSIMPUser.chats.get(c).meta.equals("APP") && SIMPBackgroundService.currentSIMPUser.chats.get(c).contacts.get(0).equals(id))
            { cid = SIMPBackgroundService.currentSIMPUser.chats.get(c).serverID; isApp = true; }
        }

		// Falls back to search if the app or chat is missing, or if the app is not enabled for the
		// current section: section 0 needs inSocial, section 1 needs inWork.
		if ((app == null) || (cid.equals("")) || (!isApp) || ((SIMPBackgroundService.currentSIMPUser.inSection == 0) && !app.inSocial) || ((SIMPBackgroundService.currentSIMPUser.inSection == 1) && !app.inWork))
		{
			ActivityViewConvo.skipHint = true;
			ActivityViewConvo.lastDrawn = 0l;
			SIMPBackgroundService.authorizedResume = true;
			Intent i = new Intent(ct, ActivityAppSearch.class);
			// Passes the app ID so the search screen can start from this app.
			i.putExtra("pre", id);
			ct.startActivity(i);
		}
		else
		{
			ActivityViewConvo.skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			Intent i = new Intent(ct, ActivityAppViewer.class);
			i.putExtra("cid", cid);
			i.putExtra("mid", mid);
			ct.startActivity(i);
		}
	}

	/**
	 * Example: "MID=42\nID=abc" gives mid "42" and id "abc". A line such as "a=b=c" splits into
	 * three parts and is skipped.
	 */
	public void setup(String msg)
    {
	btnLaunch = (Button) findViewById(R.id.btnAppLaunch);

	String[] appParts = msg.split("\n");
	for (String ap : appParts)
	{
	   	String[] mp = ap.split("=");
	   	if (mp.length == 2)
	    { 
			if (mp[0].equals("MID")) { mid = mp[1]; }
			if (mp[0].equals("ID")) { id = mp[1]; }
	    }
	}

	for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++)
        {
        	ObjectApp app = SIMPBackgroundService.currentSIMPUser.apps.get(i);
		if (app.id.equals(id))
			{ 
			this.app = app; 
			name = app.title;
			break;
    		} 
		}

    	// Not among the user's apps, so the app's details come from a service query instead.
    	if (this.app == null)
	{
	        String result = SIMPBackgroundService.appQuery(id);

	        // The reply is split on '|': part 0 is a response count, part 1 a payload size, part 3
	        // the app fields. Fewer than 4 parts disables the button.
	        String[] parts = result.split("\\|");

	        if (parts.length < 4)
	        {
    		   btnLaunch.setText(ct.getString(R.string.thisrequiresanappnotinstalled));
		   btnLaunch.setEnabled(false);
	           return;
	        }

		   // Non-numeric parts throw NumberFormatException, and nothing in setup catches it.
		   Integer totalResponses = Integer.parseInt(parts[0]);
		   Long totalPayload = Long.parseLong(parts[1]);

		   // The regex "\\\\" matches one backslash, which separates the app fields.
		   String[] appFields = parts[3].split("\\\\");

		   app = new ObjectApp();
		   app.id = id;
      	   		    for (String ap : appFields)
	    		{
		    	   String[] mp = ap.split("=");
		    	   if (mp.length == 2)
			    { 
				if (mp[0].equals("Title")) { app.title = mp[1]; }
			   	// Min and Max must be integers or parsing throws.
			   	if (mp[0].equals("Min")) { app.minContacts = Integer.parseInt(mp[1]); }
				if (mp[0].equals("Max")) { app.maxContacts = Integer.parseInt(mp[1]); }
				if (mp[0].equals("Author")) { app.author = mp[1]; }
				if (mp[0].equals("Description")) { app.description = mp[1]; }
			    }
				}
		// A reply with no Title field leaves app.title unset in this label.
		btnLaunch.setText(ct.getString(R.string.launch) + " " + app.title);

	        btnLaunch.setOnClickListener(new OnClickListener()
            {
            public void onClick(View view)
	        {
		clickAction();
        }});
	}
	else
	{
	btnLaunch.setText(ct.getString(R.string.launch) + " " + name);

	// As in clickAction, the last matching "APP" chat sets cid.
	for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
        {
            if (SIMPBackgroundService.currentSIMPUser.chats.get(i).meta.equals("APP") && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(app.id))
		    {
                cid = SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID;
		    }
        }
	

	        btnLaunch.setOnClickListener(new OnClickListener()
                {
                public void onClick(View view)
	        {
		clickAction();
        }});

	}

	}

	private void loadViews()
	{

	}
	
}
