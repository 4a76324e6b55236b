package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Main screen. It records the display metrics the popups and image cache size themselves by.
 */
public class ActivityViewConvoList extends Activity
{
	/**
	 * Display width and height in pixels, and the display density in dpi, set when this screen
	 * starts. They stay 0 until then.
	 */
	public static int dwidth = 0;
	public static int dheight = 0;
	public static int pixels = 0;

	/**
	 * Server ids of the chats open in ActivityViewConvo.
	 */
	public static ArrayList<String> activeChats = new ArrayList<String>();

	Context ct;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			dwidth = metrics.widthPixels;
			dheight = metrics.heightPixels;
			pixels = metrics.densityDpi;

			TextView title = new TextView(this);
			title.setText(getString(R.string.app_name));
			setContentView(title);
		}
		catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
}
