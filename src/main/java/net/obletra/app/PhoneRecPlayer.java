package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Plays one call recording, the .vsms file at pathToVSMS, with the same player the chats use.
 */
public class PhoneRecPlayer extends Activity
{
	public static String pathToVSMS = "";

	Context ct;
	VSMSPlayer player;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			player = new VSMSPlayer(this);
			player.pathToVSMS = pathToVSMS;
			setContentView(player);
			player.prepareVSMS();
		}
		catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
}
