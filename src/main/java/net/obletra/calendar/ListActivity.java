/*
 * Lists the calendar events of one category (the business flag) that fall in a year, month, week
 * or day range given by intent extras. onCreate reads the extras and shows a placeholder, then
 * onResume posts calendarUpdater, which filters Utility.eventDB by the range, builds ListEntry
 * records, sorts them by start time and replaces llList's children with one row per event. Tapping
 * a row opens ViewActivity for that event, and callMenu switches to another view while carrying
 * link, business and share along.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListActivity extends Activity {
	Calendar calendar = new GregorianCalendar();
	String share = "";
	String link = "0";
	public boolean business = false;
	int year = 0;
	int month = 0;
	int day = 0;
	LinearLayout llList;
	
	/**
	 * Range kind set in onCreate: 0 year, 1 month, 2 week, 3 day; calendarUpdater picks the number
	 * of days from it.
	 */
	int mode = 0;

	public Handler handler;
	/**
	 * Runs on the main thread through the Handler, so it may build and attach views directly; it
	 * reads year, month, day, mode, business and ct, which onCreate sets first.
	 */
	public Runnable calendarUpdater = new Runnable() {
		@Override
		public void run() {
			
			// Start of the range; year mode leaves month at 0 and day at 1, so it begins on
			// January 1.
			Calendar iterCalendar = new GregorianCalendar();
			iterCalendar.set(Calendar.YEAR, year);
			iterCalendar.set(Calendar.MONTH, month);
			iterCalendar.set(Calendar.DAY_OF_MONTH, day);
			iterCalendar.set(Calendar.HOUR, 0);
			iterCalendar.set(Calendar.MINUTE, 0);
			iterCalendar.set(Calendar.SECOND, 0);
			/* How many days to show? */
			int size = 1;
			
			if (mode==0) {
				if ((year%4)==0) {
					size = 366;
				} else {
					size = 365;
				}
			} else {
				size = 1;
			}
			if (mode==1) {
				size = iterCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			if (mode==2) {
				size = 7;
			}
			if (mode==3) {
				size = 1;
			}
			
			Log.e("Checking", " "+year+"-"+month+"-"+day+", "+mode+" and "+size);
			
			/* Getting the last day unique date-time for comparison */
			Calendar lastDate = (Calendar)iterCalendar.clone();
			// Inclusive upper bound size-1 days after the start; for example, week mode starting
			// on day 10 ends on day 16.
			lastDate.add(Calendar.DATE, size-1);
			lastDate.set(Calendar.HOUR, 23);
			lastDate.set(Calendar.MINUTE, 59);
			lastDate.set(Calendar.SECOND, 59);
			
			ArrayList<ListEntry> les = new ArrayList<ListEntry>();
			for (int i =  0;i<Utility.eventDB.size();i++) {
				Utility.PreparedEvent ev = Utility.eventDB.get(i);
				/* If the event is from this category */
				if (ev.event.getBusiness()==business) {
					// Event date built only to test it against the range bounds.
					Calendar et = Calendar.getInstance();
					et.set(Calendar.YEAR, ev.year);
					et.set(Calendar.MONTH, ev.month);
					et.set(Calendar.DAY_OF_MONTH, ev.day);
					
					// Both ends are inclusive, so events on the first and last day are kept.
					if ((et.getTimeInMillis()>=iterCalendar.getTimeInMillis()) &&
							(et.getTimeInMillis()<=lastDate.getTimeInMillis())) {
						CalendarEvent obj = ev.event;
						String dateinfo;
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
						Date d = new Date(et.getTimeInMillis());
						// Short weekday name shown in the coloured box at the left of the row.
						String wd = new SimpleDateFormat("EEE").format(d);
						int color = obj.getColor();
						
						// Moving d to the start time makes the formatted time and the sort key
						// le.time reflect when the event begins.
						d.setHours(ev.starthour);
						d.setMinutes(ev.startminute);
						
						/* Event start date */
						String dt = (DateFormat.getDateFormat(ct)).format(d);
						/* and Event start time */
						String dt2 = (DateFormat.getTimeFormat(ct)).format(d);
						/* Event end Day-Time */
						Date d2 = new Date(d.getTime());
						d2.setHours(ev.endhour);
						d2.setMinutes(ev.endminute);
						/* Event end time */
						String dt3 = (DateFormat.getTimeFormat(ct)).format(d2);
						
						String dt4 = " from "+dt2+" to "+dt3;
						// Full-day events show only the date, without the from/to times.
						if (obj.getFullDay()) {
							dt4 = "";
						}
						
						dateinfo = dt;
						
						String disp = obj.getEventname()+"\nDate: "+dateinfo+dt4+"\n"+obj.getEventDetails();
						
						ListEntry le = new ListEntry();
						le.disp = disp;
						le.time = d.getTime();
						le.wd = wd;
						le.obj = obj;
						les.add(le);
					}
				 }
				}
			// Ascending by start time; the comparison uses the difference in seconds.
			Collections.sort(les, new Comparator<ListEntry>() {
				@Override
				public int compare(ListEntry p1, ListEntry p2) {
					long d = p1.time - p2.time;
					return (int)(d/1000);
				}
			});
			// Removes the "Please wait..." placeholder and the rows of an earlier run, so a
			// rebuild on every resume does not duplicate entries.
			llList.removeAllViews();
			for (int i=0;i<les.size();i++) {
				ListEntry le = les.get(i);
				final CalendarEvent obj = le.obj;
				long elemDate = le.time;
				
		LinearLayout ll = new LinearLayout(ct);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setVisibility(View.VISIBLE);
		TextView tvP = new TextView(ct);
		tvP.setVisibility(View.VISIBLE);
        TextView weekDate = new TextView(ct);
        
		String dateinfo = le.wd;
		int color = obj.getColor();
		
		weekDate.setText(dateinfo);
        weekDate.setWidth(80);
        weekDate.setTextSize(16);
		// Colour counts as dark only when every channel is at most 160; for example, rgb(100, 50,
		// 200) has blue above 160, so it gets black text.
		if ((Color.red(color)<=160)&&(Color.green(color)<=160)&&(Color.blue(color)<=160)) {
			/* Make a light text on a dark background */
	        weekDate.setTextColor(Color.rgb(255, 255, 255));
		} else {
			/* Make a dark text on a light background */
	        weekDate.setTextColor(Color.rgb(0, 0, 0));
		}
        weekDate.setLayoutParams(new ViewGroup.LayoutParams(80, ViewGroup.LayoutParams.FILL_PARENT));
        weekDate.setGravity(Gravity.CENTER);
        weekDate.setBackgroundColor(obj.getColor());
        
        ll.addView(weekDate);
        
        // The bell appears when any of alarm slots 0 to 3 holds a value above -1.
        if ((obj.getAlarm(0)>-1)||
        	(obj.getAlarm(1)>-1)||
        	(obj.getAlarm(2)>-1)||
			(obj.getAlarm(3)>-1)){
        	
        	ImageView bell = new ImageView(ct);
        	bell.setVisibility(View.VISIBLE);
        	bell.setImageResource(R.drawable.ic_popup_reminder);
        	ll.addView(bell);
        }
        
        
        tvP.setText((String) le.disp);
		ll.addView(tvP);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ct, ViewActivity.class);
				// The event travels as an intent extra, so CalendarEvent must be Serializable or
				// Parcelable.
				intent.putExtra("eventobj", obj);
				ct.startActivity(intent);
			}
		});
		
		llList.addView(ll);
			}
	}};
	
	/**
	 * Row data kept until sorting: display text, start time in milliseconds as sort key, weekday
	 * label and the event itself.
	 */
	public class ListEntry {
		String disp;
		long time;
		String wd;
		CalendarEvent obj;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cal_activity_list);
		
		Bundle extras = getIntent().getExtras();
		// ct must be set here because calendarUpdater uses it for date formats, views and starting
		// ViewActivity.
		ct = this;
		if (extras != null) {
			// extract the extra data passed with the intent
			share = extras.getString("share");
			// A missing link falls back to "0", the same as the field default.
			link = extras.getString("link");
			if (link==null) {
				link = "0";
			}
			business = extras.getBoolean("business");
			// Year and month modes start on day 1, while week and day modes take the start day
			// from the extras.
			String sMode = extras.getString("mode");
			if (sMode.equals("year")) {
				mode = 0;
				year = extras.getInt("year");
				day = 1;
			}
			if (sMode.equals("month")) {
				mode = 1;
				year = extras.getInt("year");
				month = extras.getInt("month");
				day = 1;
			}
			if (sMode.equals("week")) {
				mode = 2;
				year = extras.getInt("year");
				month = extras.getInt("month");
				day = extras.getInt("day");
			}
			if (sMode.equals("day")) {
				mode = 3;
				year = extras.getInt("year");
				month = extras.getInt("month");
				day = extras.getInt("day");
			}
		}
		llList = (LinearLayout)findViewById(R.id.llList);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Window is 40 pixels narrower than the display and centred, so the list shows as a
		// floating panel.
		params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);		
		
		TextView tvP = new TextView(this);
		tvP.setVisibility(View.VISIBLE);
		tvP.setText("Please wait...");
		llList.addView(tvP);
	}

	Context ct;
	public void finishMe() {
		this.finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Posting on each resume rebuilds the list whenever the activity returns to the front, for
		// example after ViewActivity closes.
		handler = new Handler();
		handler.post(calendarUpdater);
	}
	public void callMenu(View v) {
		Intent intent;
		// Target activity is chosen by the clicked view's id; any id not matched falls through to
		// WeeklyActivity.
		if (v.getId()==R.id.Monthly) {
			intent = new Intent(this, MainActivity.class);
		} else if (v.getId()==R.id.Daily) {
			intent = new Intent(this, DailyActivity.class);
		} else if (v.getId()==R.id.Yearly) {
			intent = new Intent(this, YearlyActivity.class);
		} else if (v.getId()==R.id.btnList) {
			// the same list again, with its mode and dates
			intent = new Intent(getIntent());
		} else {
			intent = new Intent(this, WeeklyActivity.class);
		}
		// These three values are passed to every target so the chosen view keeps the same category
		// and link state.
		intent.putExtra("link", link);
		intent.putExtra("business", business);
		intent.putExtra("share", share);
		// Finishing before starting keeps this list off the back stack.
		this.finish();
		
		startActivity(intent);

		return;
	}
}
