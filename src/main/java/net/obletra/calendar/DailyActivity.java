/*
 * Shows one day of calendar events on a vertical 24-hour grid, lists holiday names separately, and
 * has arrows to step one day back or forward. refreshdays parses the date shown in the title into
 * rawDate, resets scrollPos and starts LoadViewsInToWeekView. That task also runs on each resume
 * and on the "SIMPClearAlarm" broadcast. It reads events off the UI thread, turns each matching
 * event's start and end into pixel offsets through getWithAndHigthToButton, and puts overlapping
 * events into side-by-side columns. It then draws them and scrolls to the earliest one. The title
 * text holds the current day: navigation, saved state and callMenu all parse it back with the
 * "dd-MMMM-yyyy" pattern.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailyActivity extends Activity{

	/**
	 * Static, so it outlives each activity instance; getButtonToLayout appends one entry per event
	 * button it builds.
	 */
	public static ArrayList<Entity1> arrayListEntity = new ArrayList<Entity1>();
	/**
	 * Static; onPostExecute appends one entry holding the view id given to each event button.
	 */
	public static ArrayList<Entity1> arrayListEButtonId = new ArrayList<Entity1>();
	TextView title;
	Context context;
	/**
	 * Loads and lays out the events for rawDate: doInBackground collects and groups them into its
	 * own weekDatas list, and onPostExecute turns that list into views on the UI thread. A new
	 * instance is needed for every run, since an AsyncTask can be executed only once.
	 */
	public class LoadViewsInToWeekView extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		// Per-run results, so another run cannot change what this run's onPostExecute reads.
		ArrayList<WeekSets> weekDatas;
		/**
		 * Copied from the activity when the task is constructed; -1 means no event position has
		 * been found yet, and the loop below only moves it to an earlier start.
		 */
		int scrollPos = DailyActivity.this.scrollPos;

		@Override
		protected String doInBackground(String... params) {
			try {
				// Rebuilt on every run in this task's own list; onPostExecute publishes it.
				weekDatas = new ArrayList<WeekSets>();
				SimpleDateFormat readFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.getDefault());
				// Assigned to the activity's event field, then passed with this activity's
				// business flag to loadExtraEvents.
				event = Utility.readCalendarEvent(DailyActivity.this);
				Utility.loadExtraEvents(context, event, business);

				for (int x = 0; x < event.size(); x++) {
					// The filter compares with the static MainActivity.business, not with this
					// activity's business field.
					if (event.get(x).getBusiness() == MainActivity.business) {
						Calendar cal = Calendar.getInstance();
						// An event goes through only when details[0] == 1; indices 1 to 4 are used
						// as start hour, start minute, end hour and end minute.
						int[] details = Utility.decodeRepeat(rawDate, event.get(x));
						if (details[0] == 1) {
							cal.setTime(new Date(event.get(x).getEventDate()));

							int hid = event.get(x).getColor();
							int hrst = details[1];
							int mna = details[2];
							int hred = details[3];
							int mered = details[4];
							// Full-day events cover 0:00 to 23:59, so they span the whole grid.
							if (event.get(x).getFullDay()) {
								hred = 23;
								mered = 59;
								hrst = 0;
								mna = 0;
							}
							// Both ends become pixel offsets from the top of the grid; if
							// timeSlots[23] has a top margin of 920 px, 9:30 to 10:15 gives 364
							// and 392, so a height of 28.
							tapMargin = getWithAndHigthToButton(hrst, mna);
							int b_ottomHt = getWithAndHigthToButton(hred, mered);
							Log.e("MARING", " tap " + tapMargin + " BOT " + b_ottomHt);
							buttonHight = b_ottomHt - tapMargin;
							// Keeps very short events visible: at that scale a 10-minute event
							// would be about 6 px tall, but it is drawn 20 px tall.
							if (buttonHight <= 20) {
								buttonHight = 20;
							}
							// Remembers the earliest start so onPostExecute can scroll to it.
							if ((tapMargin < scrollPos) || (scrollPos == -1)) {
								scrollPos = tapMargin;
							}
							weekDatas.add(Utility.getWeekValues(event.get(x),
									"12",  event.get(x).getEventname(), tapMargin,
									buttonHight, event.get(x).getId(), event.get(x).getAuthor(), hid));
						}
					}
				}

				// Group overlapping events so they are laid out side by side
				for (int x = 0; x < weekDatas.size(); x++) {
					WeekSets gt = weekDatas.get(x);
					// A slotMax below 1 marks an event not yet placed in a group; events grouped
					// for an earlier x are passed over.
					if (gt.slotMax < 1) {
						ArrayList<WeekSets> arr = new ArrayList<WeekSets>();
						arr.add(gt);
						int min = gt.tapMargin;
						int max = gt.tapMargin + gt.buttonHight;
						boolean con = true;
						while (con) {
							con = false;
							for (int y = 0; y < weekDatas.size(); y++) {
								if (y != x) {
									WeekSets st = weekDatas.get(y);
									int sMin = st.tapMargin;
									int sMax = st.tapMargin + st.buttonHight;
									boolean add = false;
									// An event that only touches the range edge is not added; one
									// inside the range, edges included, is.
									if ((min < sMin) && (max > sMin)) {
										add = true;
									}
									if ((min < sMax) && (max > sMax)) {
										add = true;
									}
									// With the group range 100 to 200, an event at 150 to 250
									// joins by the first test, 50 to 150 by the second, and 50 to
									// 300 (which encloses the range) by the third, while 200 to
									// 260 meets none of them.
									if ((min >= sMin) && (max <= sMax)) {
										add = true;
									}
									if (add) {
										arr.add(st);
										// The range widens to cover each added event, so an event
										// found later in the scan can join by overlapping only
										// that newcomer.
										if (sMin < min) {
											min = sMin;
										}
										if (sMax > max) {
											max = sMax;
										}
										Log.e("OVERLAP", "Event overlap " + gt.tapMargin + " and " + st.tapMargin);
									}
								}
							}
						}
						// Members get columns in the order they joined and share slotMax as the
						// column count; three overlapping events get slots 0, 1 and 2 with slotMax
						// 3.
						for (int v = 0; v < arr.size(); v++) {
							arr.get(v).slot = v;
							arr.get(v).slotMax = arr.size();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public LoadViewsInToWeekView() {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Published only here, on the UI thread, after this run's background work is done.
				DailyActivity.this.weekDatas = weekDatas;
				LinearLayout holidayLayout = (LinearLayout)findViewById(R.id.holidays);
				holidayLayout.removeAllViews();
			
				int count = weekDatas.size();
				// Event buttons from an earlier run are removed before the new ones are added.
				dayview.removeAllViews();
				// View ids for event buttons start at 100 and rise by one per button; holiday rows
				// get none.
				int id = 100;
				if (count != 0) {
					for (int y = 0; y < weekDatas.size(); y++) {
						WeekSets st = weekDatas.get(y);
						// Events whose author is "regional" become plain text rows in the holidays
						// list rather than buttons on the grid.
						if(st.event.getAuthor().equals("regional")){
							//HOLIDAY
							TextView holidayText = new TextView(context);
							String tn = st.event.getEventname();
							String aL = st.event.getLocation();
							// The location is split on commas and at most its first two parts are
							// shown: "A,B,C" gives "Name (A, B)", while "A" or "A," gives "Name
							// (A)".
							String[] mAl = aL.split(",");
							tn = tn + " (" + mAl[0];
							if((mAl.length>1) && !mAl[1].equals("")){
								tn = tn+", "+mAl[1];
							}
							tn = tn+")";
							holidayText.setText(tn);
							holidayText.setVisibility(View.VISIBLE);
							holidayText.setTextColor(Color.rgb(0, 0, 0));
							// A final copy, since the click listener needs this event after the
							// loop moves on.
							final CalendarEvent event = st.event;
							holidayText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, ViewActivity.class);
									intent.putExtra("eventobj",event);				 				                
									context.startActivity(intent);
								}
							});
							holidayLayout.addView(holidayText);
						}else{
							// The grid's current pixel width, which getButtonToLayout divides
							// among the columns of an overlap group.
							int width =  dayview.getRight()-  dayview.getLeft();
							 dayview.addView(getButtonToLayout(st.event, st.buttonHight, st.tapMargin, st.jobRefID, st.jobID, id, st.color, st.slot, st.slotMax,width));
						arrayListEButtonId.add(getButton(0, id));
						id++;
						}
					}
				}
				// When the day has no timed event, the view scrolls to 7:00 instead.
				if (scrollPos == -1) {
					scrollPos = getWithAndHigthToButton(7, 0);
				}
				// Written back so a later task, such as one started by onResume, starts from this
				// position; refreshdays resets it to -1 for a new day.
				DailyActivity.this.scrollPos = scrollPos;
				dailyScroll.scrollTo(0, scrollPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Reloads the day when "SIMPClearAlarm" is broadcast; it is registered in onResume and
	 * unregistered in onPause, so it acts only while the screen is in the foreground.
	 */
	private final BroadcastReceiver onClearAlarm = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadViewsInToWeekView().execute("");
		}
	};
	
	/**
	 * Closes this screen on a "SIMPScreenOff" broadcast; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				finish();
			}catch(Exception e){
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	/**
	 * Builds the record stored in arrayListEntity, filling only the two job fields.
	 */
	public static Entity1 getEntity(String jobID1, String JobRefID) {
		Entity1 entityObj = new Entity1();
		entityObj.JobIDForButton = jobID1;
		entityObj.JobRefID = JobRefID;
		return entityObj;
	}

	/**
	 * Builds the record stored in arrayListEButtonId, filling only layoutView and buttonTag.
	 */
	public static Entity1 getButton(int layoutView, int buttonTag) {
		Entity1 entityObj = new Entity1();
		entityObj.layoutView = layoutView;
		entityObj.buttonTag = buttonTag;
		return entityObj;
	}
	int weekday = 0;

	/**
	 * Parses the title, adds one day through Calendar so that month and year boundaries roll over,
	 * and formats the result in the same pattern; on any failure it returns an empty string.
	 */
	public  String getDayNext(){
		String str = "";
		try {
			SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MMMM-yyyy");
		    
			 Date CurrentDate =  sdfTo.parse(title.getText().toString());
			Calendar c = Calendar.getInstance();
			c.setTime(CurrentDate);
			c.add(Calendar.DAY_OF_YEAR, 1);
			str = sdfTo.format(c.getTime());
		} catch (Exception e) {
		}
		return str;
	}
	/**
	 * Works like getDayNext but steps one day back.
	 */
	public String getDayPrev(){
		String str = "";
		try {
			 SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MMMM-yyyy");
			 Date CurrentDate = sdfTo.parse(title.getText().toString());
			Calendar c = Calendar.getInstance();
			c.setTime(CurrentDate);
			c.add(Calendar.DAY_OF_YEAR, -1);

			str = sdfTo.format(c.getTime());
		
		} catch (Exception e) {
		}
		return str;
	}
	/**
	 * Builds one event button with top margin marginTO and height hight, placed inside its column:
	 * with a width of 600, maxSlot 3 and slot 1, the button is 200 wide with left and right
	 * margins of 200.
	 */
	public Button getButtonToLayout(CalendarEvent event1,int hight, int marginTO, String renge, final String jobID1, int id,
			int color, int slot, int maxSlot, int totalLayoutWeight) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, hight);
		Button btn = new Button(getApplicationContext());
		btn.setLayoutParams(param);
		btn.setBackgroundColor(color);
		//always show icon if it is a reminder
		if(event1.getAlarm(0)>-1 || event1.getAlarm(1)>-1 || event1.getAlarm(2)>-1 || event1.getAlarm(3)>-1){
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_popup_reminder, 0, 0, 0);

		}
		btn.setText(renge);
		// Dark text goes on backgrounds with any channel above 160: pure blue (0, 0, 255) gets
		// black text, while (128, 0, 128) gets white.
		if((Color.red(color)>160) || (Color.green(color)>160) || (Color.blue(color)>160)){
			btn.setTextColor(Color.rgb(0, 0, 0));
		}else{
			btn.setTextColor(Color.rgb(255, 255, 255));
		}
		
		btn.setId(id);
		// The click listener reads the event back from this tag rather than from the method
		// arguments.
		btn.setTag(event1);
		int buttonWidth =  totalLayoutWeight/maxSlot;
		int margin = slot*buttonWidth;
		param.setMargins(margin, marginTO, totalLayoutWeight-margin-buttonWidth, 0);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarEvent event = (CalendarEvent)v.getTag();
				try{					
					Intent tune = new Intent(DailyActivity.this.context, ViewActivity.class);
					tune.putExtra("eventobj",event);   
	                context.startActivity(tune);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		// Each built button also adds one record to the static arrayListEntity.
		arrayListEntity.add(getEntity(jobID1, renge));
		return btn;
	}

	/**
	 * Views for the 24 hour rows, filled in onCreate; getWithAndHigthToButton uses the top margin
	 * of the last one as its scale.
	 */
	View timeSlots[] = new View[24];
	
	RelativeLayout dayview;
	RelativeLayout dailyLayout;
	ScrollView dailyScroll;
	int tapMargin;
	int buttonHight;
	/**
	 * Maps a time of day to a pixel offset by spreading the top margin of timeSlots[23] over the
	 * 1440 minutes of a day; with a margin of 920, 9:30 (570 minutes) maps to 364. It reads layout
	 * params, so timeSlots must be filled first.
	 */
	public int getWithAndHigthToButton(int h, int m) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)timeSlots[0].getLayoutParams();
		int top = ((RelativeLayout.LayoutParams)timeSlots[23].getLayoutParams()).topMargin;
		int totalMinute = ((h*60)+m);
		return (int) (totalMinute*(top/1440f));
	}

	/**
	 * Replaced by each load task in its onPostExecute.
	 */
	public ArrayList<WeekSets> weekDatas;
	ArrayList<CalendarEvent> event ;

	/**
	 * Taken from the "business" extra, passed to loadExtraEvents and carried on by callMenu.
	 */
	boolean business = false;
	/**
	 * Hour estimated from the last touch on the grid, sent as "eventhour" when the grid is
	 * clicked.
	 */
	int hr = 0;
	/**
	 * Divides by densityDpi / 160, the pixels per dp; at 320 dpi, 200 px becomes 100 dp.
	 */
	public float convertPixelsToDp(float px){
	    Resources resources = context.getResources();
	    float dp = px / (resources.getDisplayMetrics().densityDpi / 160f);
	    return dp;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
		context = this;
		setContentView(R.layout.activity_daily);
		Bundle extras = getIntent().getExtras();
		GregorianCalendar gc  = (GregorianCalendar)GregorianCalendar.getInstance();
	
		
		if (extras != null) {
			business = extras.getBoolean("business");			
			int year = extras.getInt("year", 0);
			int month = extras.getInt("month", 0);
			int day = extras.getInt("day", 1);
			// A year of 0 or less keeps today; month is the zero-based Calendar month, and a
			// missing day defaults to the 1st.
			if(year>0){
				gc.set(Calendar.YEAR, year);
				gc.set(Calendar.MONTH, month);
				gc.set(Calendar.DATE, day);
			}			
		}
		dailyScroll = (ScrollView)findViewById(R.id.dailyScroll);
		  
		
		// An "edate" string in the intent picks the day, but a saved "date" replaces it after a
		// restart.
		String edate = getIntent().getStringExtra("edate");
		 if(savedInstanceState != null){
//			 Get values from a bundle
		     edate = savedInstanceState.getString("date");
		 }
		
		eventIntent = new Intent(this, EVENTActivity.class);
		view = new Intent(this, ViewActivity.class);
		edit = new Intent(this, EditActivity.class);
		delete = new Intent(this, DeleteActivity.class);
		Share = new Intent(this, ShareActivity.class);
		dayview = (RelativeLayout) findViewById(R.id.relativeLayout3);

		timeSlots[0] = findViewById(R.id.day0);
		timeSlots[1] = findViewById(R.id.day1);
		timeSlots[2] = findViewById(R.id.day2);
		timeSlots[3] = findViewById(R.id.day3);
		timeSlots[4] = findViewById(R.id.day4);
		timeSlots[5] = findViewById(R.id.day5);
		timeSlots[6] = findViewById(R.id.day6);
		timeSlots[7] = findViewById(R.id.day7);
		timeSlots[8] = findViewById(R.id.day8);
		timeSlots[9] = findViewById(R.id.day9);
		timeSlots[10] = findViewById(R.id.day10);
		timeSlots[11] = findViewById(R.id.day11);
		timeSlots[12] = findViewById(R.id.day12);
		timeSlots[13] = findViewById(R.id.day13);
		timeSlots[14] = findViewById(R.id.day14);
		timeSlots[15] = findViewById(R.id.day15);
		timeSlots[16] = findViewById(R.id.day16);
		timeSlots[17] = findViewById(R.id.day17);
		timeSlots[18] = findViewById(R.id.day18);
		timeSlots[19] = findViewById(R.id.day19);
		timeSlots[20] = findViewById(R.id.day20);
		timeSlots[21] = findViewById(R.id.day21);
		timeSlots[22] = findViewById(R.id.day22);
		timeSlots[23] = findViewById(R.id.day23);
		
		
		dailyLayout = (RelativeLayout) findViewById(R.id.dailyLayout);
		dailyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventIntent.putExtra("eventdate",title.getText());
				eventIntent.putExtra("eventhour",hr);
                startActivity(eventIntent);
			}
		});
		// Runs on touch-down before the click listener and returns false so the click still fires;
		// it converts the touch's y to dp and divides by 40, so a touch at 200 dp sets hr to 5.
		dailyLayout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
				    	final int index = event.getActionIndex();
				    	float k = event.getY(index);
				    	k = convertPixelsToDp(k);
				    	hr = (int)k;
				    	hr = hr/40;
				}
				return false;
			}
		});
		title = (TextView) findViewById(R.id.daytext);

		// Without an edate the day comes from gc, which holds today or the date from the extras.
		if (edate == null) {			
			refreshdays(DateFormat.format("dd-MMMM-yyyy", gc).toString());}
		else{
			refreshdays(edate);
		}

		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
		
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshdays(getDayPrev());
			}
		});
		
		Button schedule = (Button)findViewById(R.id.ScheduleEvent);
		schedule.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                   eventIntent.putExtra("eventdate",title.getText());
                startActivity(eventIntent);
		}
		});

		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshdays(getDayNext());
			}
		});
		
		// In 24-hour mode the hour labels are rewritten as 0:00 to 23:00.
		if(DateFormat.is24HourFormat(this)){
			((TextView)findViewById(R.id.textView12am)).setText("0:00");
			((TextView)findViewById(R.id.textView1am)).setText("1:00");
			((TextView)findViewById(R.id.textView2am)).setText("2:00");
			((TextView)findViewById(R.id.textView3am)).setText("3:00");
			((TextView)findViewById(R.id.textView4am)).setText("4:00");
			((TextView)findViewById(R.id.textView5am)).setText("5:00");
			((TextView)findViewById(R.id.textView6am)).setText("6:00");
			((TextView)findViewById(R.id.textView7am)).setText("7:00");
			((TextView)findViewById(R.id.textView8am)).setText("8:00");
			((TextView)findViewById(R.id.textView9am)).setText("9:00");
			((TextView)findViewById(R.id.textView10am)).setText("10:00");
			((TextView)findViewById(R.id.textView11am)).setText("11:00");
			((TextView)findViewById(R.id.textView12pm)).setText("12:00");
			((TextView)findViewById(R.id.textView1pm)).setText("13:00");
			((TextView)findViewById(R.id.textView2pm)).setText("14:00");
			((TextView)findViewById(R.id.textView3pm)).setText("15:00");
			((TextView)findViewById(R.id.textView4pm)).setText("16:00");
			((TextView)findViewById(R.id.textView5pm)).setText("17:00");
			((TextView)findViewById(R.id.textView6pm)).setText("18:00");
			((TextView)findViewById(R.id.textView7pm)).setText("19:00");
			((TextView)findViewById(R.id.textView8pm)).setText("20:00");
			((TextView)findViewById(R.id.textView9pm)).setText("21:00");
			((TextView)findViewById(R.id.textView10pm)).setText("22:00");
			((TextView)findViewById(R.id.textView11pm)).setText("23:00");
		}
	}
	
	/**
	 * Set by refreshdays and passed to Utility.decodeRepeat by the load task for each event.
	 */
	Date rawDate;
	
	@Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
	     // Save UI state changes to the savedInstanceState.
	     // This bundle will be passed to onCreate if the process is
	     // killed and restarted.
	     savedInstanceState.putString("date", title.getText().toString());
	     super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	/**
	 * Shows date111 in the title and starts a new load; if the text does not parse, the title
	 * still changes while rawDate keeps its earlier value.
	 */
	public void refreshdays(String date111) {	
		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
		
		// A new day starts without a scroll target, so the view jumps to that day's earliest
		// event.
		scrollPos = -1;
		try {
			rawDate = sdf.parse(date111);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		title.setText(date111);
		try {
			new LoadViewsInToWeekView().execute("");
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	int scrollPos = -1;

	Intent eventIntent;
	Intent view;
	Intent edit;
	Intent delete;
	Intent Share;

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume.
		unregisterReceiver(onClearAlarm);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(onClearAlarm, new IntentFilter("SIMPClearAlarm"));
		try {
			// A pending killMe request closes this screen instead of reloading, and the flag is
			// cleared first.
			if (MainActivity.killMe) {
				MainActivity.killMe = false;
				finish();
				return;
			}
			// Runs on every resume, including the first one right after onCreate, whose
			// refreshdays call has already started a load.
			new LoadViewsInToWeekView().execute("");
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}
	/**
	 * Handles the view-switch buttons: Daily does nothing, and List opens a list for the title's
	 * day while keeping this screen. Monthly, Yearly and any other id (taken as the weekly view)
	 * finish this screen and open the target with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public void callMenu(View v){
		Intent nextIntent = null;
		int currentId = v.getId();
 
		if (currentId == R.id.Monthly) {
			MainActivity.nextBackAction = 1;
			nextIntent = new Intent(this, MainActivity.class);
			SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MMMM-yyyy",Locale.getDefault());
			Date cureent = new Date();
			try {
				cureent = (Date)sdfTo.parse(title.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Date.getYear counts from 1900 and getMonth from 0, so the extras carry the full year
			// and a zero-based month; if parsing failed, cureent is still the current date.
			nextIntent.putExtra("year", cureent.getYear()+1900);				
			nextIntent.putExtra("month",  cureent.getMonth());
			nextIntent.putExtra("day",  cureent.getDate());	
		} else if (currentId == R.id.Daily) {
			return;
		}else if (currentId == R.id.Yearly) {
			MainActivity.nextBackAction = 0;			
			nextIntent = new Intent(this, YearlyActivity.class);
		} else if(currentId == R.id.btnList){
			nextIntent = new Intent(this, ListActivity.class);			
			nextIntent.putExtra("business", business);	
			nextIntent.putExtra("mode", "day");	
			SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MMMM-yyyy",Locale.getDefault());
			
			try {
				Date CurrentDate = sdfTo.parse(title.getText().toString());			       
				nextIntent.putExtra("day", CurrentDate.getDate());				
				nextIntent.putExtra("month", CurrentDate.getMonth());
				nextIntent.putExtra("year",	CurrentDate.getYear()+1900);
				
				// The list opens only if the title parses; otherwise nothing is started.
				startActivity(nextIntent);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return;
		}else{
			//week clicked
			MainActivity.nextBackAction = 2;			
			nextIntent = new Intent(this, WeeklyActivity.class);	
					SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MMMM-yyyy",Locale.getDefault());
			Date cureent = new Date();
			try {
				cureent = (Date)sdfTo.parse(title.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			nextIntent.putExtra("year", cureent.getYear()+1900);				
			nextIntent.putExtra("month",  cureent.getMonth());
			nextIntent.putExtra("day",  cureent.getDate());	
			
		} 
		
		nextIntent.putExtra("business", business);	

		// finish the current screen and bring the target to the front
		// with FLAG_ACTIVITY_CLEAR_TOP
		this.finish();
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		this.startActivity(nextIntent);
	
	
	}
}
