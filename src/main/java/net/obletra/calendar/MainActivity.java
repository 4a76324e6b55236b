/*
 * Shows a month grid of days with month and year spinners, arrow buttons and a swipe handler for
 * moving between months, and opens the daily view when a day is tapped. The displayed month is
 * held in the `month` calendar; the arrows, swipes and spinners change it and then call
 * refreshCalendar, which rebuilds the spinners, refreshes the CalendarAdapter and posts
 * calendarUpdater to mark days that have events in Utility.eventDB. Static fields hold state
 * shared with the other screens, such as the business flag, the user list, nextBackAction and
 * killMe. The static setAllAlarms reads every user's events, schedules one exact alarm for the
 * soonest upcoming reminder and posts a notification describing it.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * SelectView opens this view index when no back action is pending; 2 falls into its monthly
	 * branch, which starts this activity.
	 */
	public static int defaultView =  2;
	public static String mainProfile ="";
	public static boolean yearToDate  = false;
	/**
	 * When set, onResume finishes this activity and SelectView finishes at once; each of them
	 * clears the flag first.
	 */
	public static boolean killMe = false;
	public static ArrayList<PendingIntent> alarms = new ArrayList<PendingIntent>();
	/**
	 * setAllAlarms sets this to each user in turn around Utility.readCalendarEvent and then
	 * restores the previous value.
	 */
	public static String author = "";
	public static String ringTone ="";
	public static String ringToneBus = "";
	/**
	 * callMenu stores the index of the view being opened minus one; SelectView adds one to pick a
	 * view, and -1 means nothing is pending.
	 */
	public static int nextBackAction = -1;
	/**
	 * Replaced as a whole by setAllUsers; setAllAlarms reads each user's events from this list.
	 */
	static ArrayList<String> users = new ArrayList<String>();
 	/**
 	 * Read from the launch extras, forwarded to every screen opened from here, and compared by
 	 * calendarUpdater so that only events with the same business flag are marked.
 	 */
 	public static boolean business = false;
	/**
	 * Built once with the current time and used only to get the current year for the year spinner.
	 */
	Calendar calendar = new GregorianCalendar();
	Context ct;
	ArrayAdapter<CharSequence> adapter1;
	ArrayAdapter<CharSequence> adapter2;
	Spinner spinner;
	Spinner spinner2;
	ArrayList<String> date;
	ArrayList<String> desc;
	LinearLayout rLayout;
	/**
	 * Finishes the activity when a broadcast with action "SIMPScreenOff" arrives; it is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			finish();
			}catch(Exception e) {}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
		ct = this;
		setContentView(R.layout.cal_activity_main);
		killMe = false;

		// "y"/"m" are read first and "year"/"month" only when y is 0. Months are zero-based
		// because they go straight into Calendar.set. With no extras, y stays 0 and the current
		// month is shown.
		Bundle bundle = this.getIntent().getExtras();
		int y = 0;
		int m = 0;
		if(bundle!=null){
			business = bundle.getBoolean("business");
			y = bundle.getInt("y", 0);
			m = bundle.getInt("m", 0);
			if(y ==0){
				y = bundle.getInt("year", 0);
				m = bundle.getInt("month", 0);
			}
		}
		spinner = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);

		//Calendar spinner for months
		adapter1 = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item);
		// Position 0 holds the current month's name and positions 1 to 12 hold all months, so
		// onItemSelected maps position p to month p-1; for example, position 3 gives month 2.
		adapter1.add(Utility.formatMonth(calendar.get(Calendar.MONTH), Locale.getDefault()));

		for(int i=0; i<=11; i++)
			adapter1.add(Utility.formatMonth(i, Locale.getDefault()));

		// Calendar spinner for years 
		adapter2 = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item);
		// Lists eleven years, from the current year through ten years ahead.
		final int initialYear = calendar.get(Calendar.YEAR);
		for(int i=initialYear; i<=initialYear+10; i++)
			adapter2.add(Integer.toString(i));

		spinner	.setAdapter(adapter1);
		spinner2.setAdapter(adapter2);

		// month is the displayed month and moves with navigation; actualDate stays at the launch
		// moment, and callMenu compares the two to pick the day to pass on.
		month = new GregorianCalendar();
		actualDate = new GregorianCalendar();

		if(y!=0){
			month.set(y, m, 1);
		}

		// Applied after the extras, so a restored month and year override the ones the activity
		// was launched with.
		if(savedInstanceState!=null){
			int year = savedInstanceState.getInt("year");
			int _month = savedInstanceState.getInt("month");

			month.set(year, _month, 1);
		}

		items = new ArrayList<String>();
		adapter = new CalendarAdapter(this, month, Locale.getDefault());

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		// Posting defers calendarUpdater until after onCreate returns, and it then runs on the
		// main thread.
		handler = new Handler();
		handler.post(calendarUpdater); 

		spinner.setOnItemSelectedListener(this);
		spinner2.setOnItemSelectedListener(this);

		ImageView previous = (ImageView) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {			


			@Override
			public void onClick(View view) {
				setPreviousMonth();
				refreshCalendar();
			}
		});	

		// Built once and reused for every tap, so each tap overwrites its extras.
		final Intent intent = new Intent(this, DailyActivity.class);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				TextView date = (TextView) v.findViewById(R.id.date);

				// The instanceof test is also false when the view has no date child. Empty cells
				// are skipped. The tag must follow "yyyy-MM-dd": year at characters 0–3, month at
				// 5–6 and day at 8–9.
				if (date instanceof TextView && !date.getText().equals("")) {

					String day_color = date.getTag().toString();

					String _yr = day_color.substring(0, 4);
					String _mth = day_color.substring(5, 7);
					String _day = day_color.substring(8, 10);
					intent.putExtra("business", business);
					// This moves the displayed month to the tapped cell's month, which can be an
					// adjacent month's day shown in the grid.
					// Calendar months are zero-based, so a tag month of "03" becomes 2.
					month.set(Integer.parseInt(_yr), Integer.parseInt(_mth)-1, 1);

					// Built as day, full month name and year, the same order as the "dd-MMMM-yyyy"
					// pattern used elsewhere in this class.
					String eventdate = _day + "-"
							+ android.text.format.DateFormat.format("MMMM-yyyy", month);
					intent.putExtra("edate", eventdate);
					// REORDER_TO_FRONT brings an existing DailyActivity forward instead of
					// stacking a new one.
					intent.setFlags(
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);

				}
			}
		});

		ImageView next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();
			}
		});	

		LinearLayout weekDays = (LinearLayout)findViewById(R.id.weekdays);
		// The array is indexed by Calendar.SUNDAY through SATURDAY (1 to 7) and slot 0 is normally
		// empty, so start becomes 1 and the seven labels begin with Sunday.
		String[] shortWeekDays = new DateFormatSymbols().getShortWeekdays();
		int start = 0;
		if(shortWeekDays[0].equals(""))
			start = 1;
		for(int i = start; i < start+7; i++) {
			TextView dayName = new TextView(this);
			dayName.setVisibility(View.VISIBLE);
			dayName.setText(shortWeekDays[i]);
			// A weight of 1 on each label splits the row width evenly across the seven days.
			LinearLayout.LayoutParams leparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			dayName.setGravity(Gravity.CENTER);
			dayName.setTextColor(Color.rgb(0, 0, 0));
			dayName.setLayoutParams(leparams);
			weekDays.addView(dayName);
			Log.e("WEEKDAY", shortWeekDays[i] + " = " + i);
		}

	}



	public void finishMe() {
		finish();
	}

	/**
	 * At the calendar's last month it wraps to the first month of the next year. Setting day 1
	 * keeps the move from overflowing, for example from the 31st into a shorter month.
	 */
	protected void setNextMonth() {
		if (month.get(Calendar.MONTH) == month.getActualMaximum(
				Calendar.MONTH)) {
			month.set(month.get(Calendar.YEAR) + 1, month.getActualMinimum(
					Calendar.MONTH), 1);
		} else {
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, 1);
		}	
	}

	/**
	 * Mirror of setNextMonth: from the first month it wraps to the last month of the previous
	 * year, always on day 1.
	 */
	protected void setPreviousMonth() {
		if (month.get(Calendar.MONTH)== month.getActualMinimum(
				Calendar.MONTH)) {
			month.set(month.get(Calendar.YEAR)-1, month.getActualMaximum(
					Calendar.MONTH),1);
		} else {
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH)-1, 1);
		}			
	}

	protected void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}
	/**
	 * New adapters reset both spinners to position 0, which holds the displayed month's name and
	 * the displayed year. onItemSelected ignores month position 0 and a year equal to the
	 * displayed one, so resetting the adapters does not start another refresh. The year list then
	 * runs from the current year to twenty years ahead.
	 */
	public void refreshCalendar() {
		ArrayAdapter<CharSequence> monthAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item);
		monthAdapter.add(Utility.formatGregMonth(month,  Locale.getDefault()));

		for(int i=0; i<=11; i++)
			monthAdapter.add(Utility.formatMonth(i, Locale.getDefault()));
		spinner.setAdapter(monthAdapter);

		// Calendar spinner for years 
		adapter2 = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item);
		final int initialYear = calendar.get(Calendar.YEAR);
		adapter2.add(Integer.toString(month.get(Calendar.YEAR)));
		for(int i=initialYear; i<=initialYear+20; i++)
			adapter2.add(Integer.toString(i));
		spinner2.setAdapter(adapter2);

		// The grid is recomputed for `month`, and calendarUpdater is then queued to add the event
		// marks for it.
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); 
	}



	/**
	 * A month pick keeps the displayed year, and a year pick changes only YEAR and keeps the month
	 * and day 1. A refresh runs only when the pick differs from what is shown.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {			
		String year = String.valueOf(spinner2.getSelectedItem());
		int month = spinner.getSelectedItemPosition();
		if(parent.getId() ==R.id.spinner1 && position != 0 && (position-1) !=this.month.get(GregorianCalendar.MONTH)){
			this.month.set(this.month.get(GregorianCalendar.YEAR), position-1, 1);
			refreshCalendar();
		}
		if(parent.getId() ==R.id.spinner2 && Integer.parseInt(year) !=this.month.get(GregorianCalendar.YEAR)){
			this.month.set(GregorianCalendar.YEAR, Integer.parseInt(year));
			refreshCalendar();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public GregorianCalendar month,actualDate;
	/**
	 * Recognises horizontal flings. A vertical drift over 200 px is rejected; otherwise a
	 * horizontal travel over 120 px with an x velocity over 200 counts. A finger moving leftwards
	 * (start x greater than end x) goes to the previous month and a rightwards one to the next. It
	 * returns true unless the fling was off path.
	 */
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Example: start x 400 and end x 250 give diff 150, which is over 120, so with
				// enough velocity this is a left swipe.
				float diffAbs = Math.abs(e1.getY() - e2.getY());
				float diff = e1.getX() - e2.getX();

				if (diffAbs > SWIPE_MAX_OFF_PATH) {
					Log.e("SWIPE", "off path");
					return false;
				}
				Log.e("SWIPE", "diff " + diff);
				// Left swipe
				if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					MainActivity.this.onLeftSwipe();
					Log.e("SWIPE", "LEFTR");
				} 
				// Right swipe
				else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					MainActivity.this.onRightSwipe();
					Log.e("SWIPE", "RIGHT");
				}
			} catch (Exception e) {
				Log.e("YourActivity", "Error on gestures");
			}
			return true;
		}
	}
	private GestureDetector gestureDetector;
	public ArrayList<String> items;
	public Handler handler;
	public CalendarAdapter adapter;

	/**
	 * Collects a "yyyy-MM-dd" string for each prepared event in the displayed month and year whose
	 * business flag matches, then hands the list to the adapter.
	 */
	public Runnable calendarUpdater = new Runnable() {

		@Override
		public void run() {
			int m =  month.get(GregorianCalendar.MONTH);
			int y =  month.get(GregorianCalendar.YEAR);
			if( lastM != m || lastY !=y) {
				lastM = m;
				lastY = y;

			}
			// Cleared on each run so that marks from a previously shown month do not remain.
			items.clear();
			// Print Dates
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			month.getMaximum(Calendar.DAY_OF_MONTH);
			final SimpleDateFormat dy = new SimpleDateFormat("dd-MMMM-yyyy", Locale.getDefault());


			for (int i = 0; i < Utility.eventDB.size(); i++) {  
				Utility.PreparedEvent ev = Utility.eventDB.get(i);
				if(ev.month == month.get(GregorianCalendar.MONTH) && ev.year == month.get(GregorianCalendar.YEAR)
						 && ev.event.getBusiness() == business ) {
					// setDate(1) comes before setMonth so that a current day such as the 31st
					// cannot roll into the following month. setYear takes the year minus 1900, and
					// ev.month is zero-based like Calendar.MONTH.
					Date date= new Date();
					date.setDate(1);
					date.setYear(ev.year-1900);
					date.setMonth(ev.month);
					date.setDate(ev.day);
					items.add(sdf.format(date));
				}
					
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};
	private void onLeftSwipe() {
		setPreviousMonth();
		refreshCalendar();
	}
	private void onRightSwipe() {
		setNextMonth();
		refreshCalendar();
	}

	/**
	 * The Monthly button does nothing because this is already the monthly view. Daily and weekly
	 * receive the displayed month and year, plus today's day when that month is the current one,
	 * otherwise day 1. The list view opens on top without finishing this activity. Every other
	 * choice finishes this activity and starts the target with REORDER_TO_FRONT.
	 */
	public void callMenu(View v) {
		if(v.getId() == R.id.Monthly) 
			return;


		Intent int1 = null;
		if(v.getId() == R.id.Daily) {
			// SelectView turns these into view index nextBackAction+1: 3 becomes 4 (daily), 0
			// becomes 1 (yearly) and 2 becomes 3 (weekly).
			nextBackAction = 3;
			int1 = new Intent(this,  DailyActivity.class);
			int1.putExtra("month", month.get(GregorianCalendar.MONTH));
			int1.putExtra("year", month.get(GregorianCalendar.YEAR));


			if(month.get(GregorianCalendar.YEAR) == actualDate.get(GregorianCalendar.YEAR) 
					&& month.get(GregorianCalendar.MONTH) == actualDate.get(GregorianCalendar.MONTH)) {
				int1.putExtra("day", actualDate.get(GregorianCalendar.DAY_OF_MONTH));
			}
			else
				int1.putExtra("day", 1);

		} else if(v.getId() == R.id.Yearly) {
			nextBackAction = 0;
			int1 = new Intent(this,  YearlyActivity.class);
		} else if(v.getId() == R.id.btnList) {			
			int1 = new Intent(this,  ListActivity.class);
			int1.putExtra("business", business);
			int1.putExtra("mode", "month");
			int1.putExtra("month", month.get(GregorianCalendar.MONTH));
			int1.putExtra("year", month.get(GregorianCalendar.YEAR));
			this.startActivity(int1);

			return;
		} else {
			nextBackAction = 2;
			int1 = new Intent(this,  WeeklyActivity.class);
			int1.putExtra("month", month.get(GregorianCalendar.MONTH));
			int1.putExtra("year", month.get(GregorianCalendar.YEAR));


			if(month.get(GregorianCalendar.YEAR) == actualDate.get(GregorianCalendar.YEAR) 
					&& month.get(GregorianCalendar.MONTH) == actualDate.get(GregorianCalendar.MONTH)) {
				int1.putExtra("day", actualDate.get(GregorianCalendar.DAY_OF_MONTH));
			}
			else
				int1.putExtra("day", 1);

		}

		int1.putExtra("business", business);
		finish();
		int1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		MainActivity.this.startActivity(int1);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up events changed while another screen was open. It
		// also runs when killMe then finishes the activity.
		refreshCalendar();


		if(killMe) {
			killMe = false;
			finish();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Stores the values that onCreate reads back from savedInstanceState.
		state.putInt("month", month.get(GregorianCalendar.MONTH));
		state.putInt("year", month.get(GregorianCalendar.YEAR));
		super.onSaveInstanceState(state);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public int lastM = -1;
	public int lastY = -1;

	public static void setAllUsers(ArrayList<String> array) {
		users = array;
	}
	/**
	 * Cancels the previous alarm by rebuilding a matching PendingIntent (same receiver, request
	 * code 1) and clears notification -3. It then reads each user's events and finds the earliest
	 * reminder time across all of them. Past one-off events are skipped, and past repeating events
	 * are moved to their next occurrence. Finally it schedules that one reminder and posts a
	 * notification for it. An IOException is printed and the rest of the method is skipped.
	 */
	public static void setAllAlarms(Context ct) {
		try {
			AlarmManager alarmMgr = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
			if(alarmMgr == null)
				return;		
			Intent intent = new Intent(ct, MyBroadcastReceiver.class);
			PendingIntent intent2 = PendingIntent.getBroadcast(ct, 1, intent, PendingIntent.FLAG_IMMUTABLE);
			alarmMgr.cancel(intent2);
			NotificationManager notificationManger = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManger.cancel(-3);
			CalendarEvent firstEvent = null;
			long smallestDate = 0;
			// The caller's author is saved so that it can be restored after each read and again at
			// the end.
			String oldUser = author;
			String firstEventUser = "";
			for(int i=0; i<users.size(); i++) {
				author = users.get(i);
				ArrayList<CalendarEvent> list = Utility.readCalendarEvent(ct);
				Log.e("LOADCAL", "Loading calendar for " + author);
				author = oldUser;
				//SetAlarm those event, and find soonest one.
				for(int q=0; q<list.size(); q++) {
					CalendarEvent event = (CalendarEvent) list.get(q);

					//if already gone by skip it first!
					long nowd = new Date().getTime();					

					if(event.getEventTime() < nowd && event.getRepeat() == false)					
						continue;
					

					long eventTime = event.getEventTime();
					// Steps one day at a time from today, asking Utility.decodeRepeat whether the
					// event falls on that date. On a match it applies the original hour and minute
					// with second 1 and accepts the time if it is after now; otherwise it
					// continues from the next day. The loop ends only when such a day is found.
					if(event.getEventTime() < nowd) {
						Date currentDate = new Date();				

						SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy", Locale.getDefault());
						while(true) {				
							String currentFMV = sdf.format(currentDate);
							Date initialDate = new Date(event.getEventTime());
							boolean dec = Utility.decodeRepeat(currentDate, initialDate, currentFMV, sdf, event.getRepeat(), event.getFrequency());
							if(!dec)
								currentDate = new Date(currentDate.getTime() + 86400000);
							else  {


								currentDate.setHours(initialDate.getHours());
								currentDate.setMinutes(initialDate.getMinutes());
								currentDate.setSeconds(1);
								if(currentDate.getTime() > nowd) {								
									eventTime = currentDate.getTime();								
									break;	
								}
								//don't check today again, keep looking for days after.
								currentDate = new Date(currentDate.getTime() + 86400000);
							}
						}
					}

					// Checks four alarm slots, where -1 marks an unused slot. A smallestDate of 0
					// means no reminder has been chosen yet.
					for(int j = 0; j<4; j++)  {
						long minutes = event.getAlarm(j);
						if(minutes != -1) {
							// Example: a 15-minute alarm gives 900,000 ms, so an event at 10:00
							// produces a trigger at 9:45.
							long offsetMillis = minutes * 60L * 1000L;
							if(smallestDate == 0 || smallestDate > eventTime - offsetMillis) {
								smallestDate = eventTime - offsetMillis;
								firstEventUser = users.get(i);
								firstEvent = event;
							}
						}
					}

				}
			}
			//Set off alarms for first set event only
			if(!firstEventUser.equals("")) {
				Intent intent22 = new Intent(ct, MyBroadcastReceiver.class);
				intent22.putExtra("object", firstEvent);
				intent22.putExtra("user", firstEventUser);
				// Request code 1 matches the PendingIntent cancelled above, and
				// FLAG_UPDATE_CURRENT replaces its extras so the receiver gets this event and
				// user.
				PendingIntent intent23 = PendingIntent.getBroadcast(ct, 1, intent22, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
				if(intent23 != null) {
					// From KitKat on, set() may be deferred by the system, so setExact is used
					// there to fire at the computed time.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						alarmMgr.setExact(AlarmManager.RTC_WAKEUP, smallestDate, intent23);
					}
					else
						alarmMgr.set(AlarmManager.RTC_WAKEUP, smallestDate, intent23);
					notificationManger = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);

					Intent notificationIntent = new Intent(ct, ViewActivity.class);
					notificationIntent.putExtra("eventobj", firstEvent);
					notificationIntent.putExtra("user", firstEventUser);

					String text =  "Alarm " + firstEvent.getEventname() + " on "
							+ android.text.format.DateFormat.getDateFormat(ct).format(smallestDate)  + " at " +
							android.text.format.DateFormat.getTimeFormat(ct).format(smallestDate);
					long when = System.currentTimeMillis();
					final int FCM_ICON_ID = R.drawable.ic_popup_reminder;

					// The request code -3 matches the notification id used for cancel and notify.
					PendingIntent contentIntent = PendingIntent.getActivity( ct, -3, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

					// Android O and later require a notification channel; creating one with an
					// existing id does not create a duplicate.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						NotificationChannel channel = new NotificationChannel("simpcalendar", "Desk Calendar", NotificationManager.IMPORTANCE_DEFAULT);
						channel.setDescription("Desk Messaging Notification");
						notificationManger.createNotificationChannel(channel);
					}

					Notification.Builder builder = new Notification.Builder(ct);
					builder.setAutoCancel(false);
					builder.setTicker(text);
					builder.setContentTitle(text);
					builder.setContentText(text);
					builder.setSmallIcon(FCM_ICON_ID);
					builder.setContentIntent(contentIntent);
					builder.setOngoing(false);
					builder.setNumber(-3);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						builder.setChannelId("simpcalendar");
					}

					Notification notification = builder.build();
					notificationManger.notify(-3, notification);
				}
			}
			author = oldUser;
			Utility.loadPreparedEvents(ct);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * A one-off event returns its stored time even if that time has passed, and a repeating event
	 * whose stored time is still ahead returns that time. Otherwise it uses the same day-by-day
	 * search as setAllAlarms, but sets the seconds to 0 instead of 1.
	 */
	public static long getNextEventDate(CalendarEvent event) {
		if(event.getRepeat() == false)
			return event.getEventTime();
		else {
			long eventTime = event.getEventTime(); 
			long nowd = new Date().getTime();
			if(eventTime > nowd)
				return eventTime;
			Date currentDate = new Date();				

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy", Locale.getDefault());
			while(true) {				
				String currentFMV = sdf.format(currentDate);
				Date initialDate = new Date(event.getEventTime());
				boolean dec = Utility.decodeRepeat(currentDate, initialDate, currentFMV, sdf, event.getRepeat(), event.getFrequency());
				if(!dec)
					currentDate = new Date(currentDate.getTime() + 86400000);
				else  {

					currentDate.setHours(initialDate.getHours());
					currentDate.setMinutes(initialDate.getMinutes());
					currentDate.setSeconds(0);
					if(currentDate.getTime() > nowd) {								
						eventTime = currentDate.getTime();								
						break;	
					}
					//don't check today again, keep looking for days after.
					currentDate = new Date(currentDate.getTime() + 86400000);
				}
			}
			return eventTime;
		}
	}
}
