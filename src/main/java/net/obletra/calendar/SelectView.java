/*
 * Routes to one of the calendar views and finishes itself. The view index comes from
 * MainActivity.nextBackAction when one is pending, otherwise from MainActivity.defaultView. The
 * link, business, share and date extras are forwarded to the chosen view. If the caller's source
 * index already equals the chosen view, the activity finishes without starting anything.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SelectView extends Activity {
	String share = "";
	String link = "0";
	boolean business = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		if(MainActivity.killMe) {
			 MainActivity.killMe = false;
			 finish();
			 return;
    	}
		
		MainActivity.killMe = false;
		int source = 0;
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			share = b.getString("share");
			link = b.getString("link");
			if(link == null)
				link = "0";
			business = b.getBoolean("business");
			source = b.getInt("source", -1);
		}
		int loadViewIndex = MainActivity.defaultView;
		// source stays 0 without extras and is -1 when the extras lack it. A pending back action
		// that points at the caller's own view (source 3 with nextBackAction 2, for example) is
		// cleared, so defaultView is used instead.
		if(source-1 == MainActivity.nextBackAction && source >= 0)
			MainActivity.nextBackAction = -1;
		if(MainActivity.nextBackAction >= 0) {
			loadViewIndex = MainActivity.nextBackAction+1;
			MainActivity.nextBackAction= -1;
		}

		Intent mainIntent;

		//Only allow weekly,yearly,monthly based on default view.
		//Also, make sure this is not our current view
		//Daily is 4
		if(source == loadViewIndex)
			finish();
		else {
		// Index mapping: 1 is yearly, 3 is weekly, 4 is daily, and any other value, including 2,
		// is monthly.
		if(loadViewIndex == 3) {
			//weekly
			mainIntent = new Intent(this, WeeklyActivity.class);
		} else if(loadViewIndex == 4) {
			//daily
			mainIntent = new Intent(this, DailyActivity.class);
		} else if(loadViewIndex == 1) {
			//yearly
			mainIntent = new Intent(this, YearlyActivity.class);
		} else {
			//monthly
			mainIntent = new Intent(this, MainActivity.class);
		}
		mainIntent.putExtra("link", link);
		mainIntent.putExtra("business", business);
		mainIntent.putExtra("share", share);
		mainIntent.putExtra("year", b != null ? b.getInt("year", 0) : 0);
		mainIntent.putExtra("month", b != null ? b.getInt("month", 0) : 0);
		mainIntent.putExtra("day", b != null ? b.getInt("day", 0) : 0);
		finish();
		startActivity(mainIntent);
		}
	}

}
