/*
 * Shows one calendar week as seven day columns over 24 hour rows and places each event occurring
 * that week as a coloured button, whose height and vertical position come from its start and end
 * times. Events whose author is "regional" go into a separate text list above the grid. Navigation
 * keeps a week offset, weekDaysCount, which Utility.getWeek turns into the seven date strings held
 * in weekDays. refreshdays relabels the headers and starts a LoadViewsInToWeekView task: its
 * background step builds and groups the event entries, and its UI step rebuilds the columns and
 * scrolls to the earliest start. weekDays must be set by refreshdays before any load or click
 * handler reads it. Two broadcast receivers are registered and unregistered in matching lifecycle
 * callbacks.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WeeklyActivity extends Activity {
    /**
     * Offset in weeks from the current week, where 0 is this week and negative values are past
     * weeks; next and previous change it by one before Utility.getWeek is called.
     */
    public int weekDaysCount = 0;
    /**
     * Views for the hour rows 0 to 23; getWithAndHigthToButton reads the layout top margin of row
     * 23 to scale times into pixel offsets.
     */
    View timeSlots[] = new View[24];
    Context context;
    private TextView textViewSun,textViewMon,textViewTue,textViewWed,textViewThu,textViewFri,textViewSat;
    private Button Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday;
    /**
     * Replaced by the list from each finished load task; it is not built here.
     */
    public ArrayList<WeekSets> weekDatas;
    ScrollView dailyScroll;
    private RelativeLayout relativeLayoutSunday, relativeLayoutMonDay, relativeLayoutTueDay, relativeLayoutWedDay, relativeLayoutThuDay, relativeLayoutFriDay, relativeLayoutSatDay;
    public String logInID,firstDayOfWeek,lastDayOfWeek,dateFormat,dateFormate;
    Intent view;
    RelativeLayout dailyLayout;

    /**
     * Date strings of the shown week, index 0 for Sunday to 6 for Saturday, parsed as yyyy-MM-dd;
     * written only by refreshdays.
     */
    public String[] weekDays;
    public String[] NextPreWeekday;
    /**
     * Scratch values written by the load task for each entry as it is built.
     */
    int tapMargin, buttonHight;
    Intent eventIntent,edit, delete, Share;
    ArrayList<CalendarEvent> event;
    boolean business = false;

    /**
     * Hour row and day column of the last touch on the grid; written on ACTION_DOWN and read by
     * the grid click handler that follows.
     */
    public int hr = 0;
    public int wd = 0;


    /**
     * Finishes the activity when the "SIMPScreenOff" broadcast arrives; registered in onCreate and
     * unregistered in onDestroy so that it lives as long as the activity.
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
    /**
     * Reloads the week's events on a "SIMPClearAlarm" broadcast; registered in onResume and
     * unregistered in onPause, so it only fires while the activity is in the foreground.
     */
    private final BroadcastReceiver onClearAlarm = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent clearAlarmIntent) {
            new LoadViewsInToWeekView().execute("");
        }
    };

    /** Stops listening for alarm-clear broadcasts while paused. */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(onClearAlarm);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    /**
     * Divides pixels by densityDpi/160; at 320 dpi, 400 px gives 200 dp.
     */
    public float convertPixelsToDp(float px){
        float dp = px / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saturday's date is saved as year, zero-based month and day; onCreate reads these keys
        // back to rebuild the week offset. If weekDays is null or does not parse, the exception is
        // swallowed and no date is saved.
        SimpleDateFormat cal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date dat = cal.parse(weekDays[6]);
            // Date.getYear counts years from 1900, so 1900 is added back here and subtracted again
            // when the date is rebuilt.
            outState.putInt("year", dat.getYear() + 1900);
            outState.putInt("month", dat.getMonth());
            outState.putInt("day", dat.getDate());
        }catch(Exception e){

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(onScreenOff,new IntentFilter("SIMPScreenOff"));

        context = this;
        Bundle extras = getIntent().getExtras();
        // This flag is passed to Utility.loadExtraEvents and forwarded to every screen that
        // callMenu opens.
        if(extras != null)
            business = extras.getBoolean("business");
        setContentView(R.layout.activity_weekly);
        dailyScroll = (ScrollView)findViewById(R.id.dailyScroll);
        // Reused by the grid click; each click overwrites its "eventdate" and "eventhour" extras.
        eventIntent = new Intent(this, EVENTActivity.class);
        view = new Intent(this, ViewActivity.class);
        edit = new Intent(this, EditActivity.class);
        delete = new Intent(this, DeleteActivity.class);
        Share = new Intent(this, ShareActivity.class);
        textViewSun = (TextView) findViewById(R.id.textViewSun);
        textViewMon = (TextView) findViewById(R.id.textViewMon);
        textViewTue = (TextView) findViewById(R.id.textViewTue);
        textViewWed = (TextView) findViewById(R.id.textViewWed);
        textViewThu = (TextView) findViewById(R.id.textViewThu);
        textViewFri = (TextView) findViewById(R.id.textViewFri);
        textViewSat = (TextView) findViewById(R.id.textViewSat);
        relativeLayoutSunday = (RelativeLayout) findViewById(R.id.relativeLayoutSunday);
        relativeLayoutMonDay = (RelativeLayout) findViewById(R.id.relativeLayoutMonDay);
        relativeLayoutTueDay = (RelativeLayout) findViewById(R.id.relativeLayoutTueDay);
        relativeLayoutWedDay = (RelativeLayout) findViewById(R.id.relativeLayoutWedDay);
        relativeLayoutThuDay = (RelativeLayout) findViewById(R.id.relativeLayoutThuDay);
        relativeLayoutFriDay = (RelativeLayout) findViewById(R.id.relativeLayoutFriDay);
        relativeLayoutSatDay = (RelativeLayout) findViewById(R.id.relativeLayoutSatDay);




        Sunday = (Button) findViewById(R.id.ButtonSun);
        Monday = (Button) findViewById(R.id.ButtonMon);
        Tuesday = (Button) findViewById(R.id.ButtonTue);
        Wednesday = (Button) findViewById(R.id.ButtonWed);
        Thursday = (Button) findViewById(R.id.ButtonThu);
        Friday = (Button) findViewById(R.id.ButtonFri);
        Saturday = (Button) findViewById(R.id.ButtonSat);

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
        // The touch listener returns false, so the same gesture still reaches this click handler
        // after ACTION_DOWN has set hr and wd.
        dailyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[wd]));
                eventIntent.putExtra("eventhour", hr);
                startActivity(eventIntent);
            }
        });
        dailyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int pointerIndex = event.getActionIndex();
                    float y = event.getY(pointerIndex);
                    // Each hour row is taken as 40 dp tall: a touch at y = 1000 px on a 320 dpi
                    // screen is 500 dp, which gives hour 12.
                    float tmpy = convertPixelsToDp(y);
                    hr = (int) tmpy;
                    hr /= 40;

                    float x = event.getX(pointerIndex);

                    int monLeft = relativeLayoutMonDay.getLeft();
                    int tueLeft = relativeLayoutTueDay.getLeft();
                    int wedLeft = relativeLayoutWedDay.getLeft();
                    int thuLeft = relativeLayoutThuDay.getLeft();
                    int friLeft = relativeLayoutFriDay.getLeft();
                    int satLeft = relativeLayoutSatDay.getLeft();

                    // wd counts the column left edges after Sunday's at or before the touch and
                    // stays within 0..6, so weekDays[wd] in the click handler stays in range.
                    wd = 0;
                    if(x >= monLeft) wd = 1;
                    if(x >= tueLeft) wd = 2;
                    if(x >= wedLeft) wd = 3;
                    if(x >= thuLeft) wd = 4;
                    if(x >= friLeft) wd = 5;
                    if(x >= satLeft) wd = 6;
                }
                return false;
            }
        });

        // The current week is the default. A requested date in the extras replaces it, and saved
        // state, which is applied afterwards, replaces both.
        NextPreWeekday = Utility.getWeekDay();
        if(extras != null){
            int yy = extras.getInt("year", 0);
            int mm = extras.getInt("month", 0);
            int dd = extras.getInt("day", 1);
            // The default of 0 means that no date was passed, and the current week is kept.
            if(yy > 0) {
                Date today = new Date();
                Date requestDate = new Date();
                // Setting the day to 1 before changing year and month stops an overflow: starting
                // from the 31st, setting February would otherwise roll the date into March before
                // the day is set.
                requestDate.setDate(1);
                requestDate.setYear(yy - 1900);
                requestDate.setMonth(mm);
                requestDate.setDate(dd);
                // The offset counts the weeks from this week's Sunday to the requested week's
                // Sunday, e.g. 1 for any day of next week. requestDate keeps the current time of
                // day because it starts from new Date(), so the day count is whole.
                long days = Math.round((requestDate.getTime() - today.getTime()) / (double) (1000 * 60 * 60 * 24));
                // Adding today's weekday and subtracting the requested one moves both dates to
                // their Sundays, so the sum is a multiple of 7: on a Wednesday (3), next Monday
                // (1) gives 5 + 3 - 1 = 7, or 1 week. Math.round keeps a 23- or 25-hour
                // daylight-saving day whole.
                weekDaysCount = (int) ((days + today.getDay() - requestDate.getDay()) / 7);
                NextPreWeekday = Utility.getWeek(weekDaysCount);
            }
        }
        // Runs after the extras branch, so a restored week takes precedence over a requested one.
        if(savedInstanceState != null){
            int yy = savedInstanceState.getInt("year", 0);
            int mm = savedInstanceState.getInt("month", 0);
            int dd = savedInstanceState.getInt("day", 1);
            Date today = new Date();
            Date requestDate = new Date();
            requestDate.setDate(1);
            requestDate.setYear(yy - 1900);
            requestDate.setMonth(mm);
            requestDate.setDate(dd);
            long days = Math.round((requestDate.getTime() - today.getTime()) / (double) (1000*60*60*24));
            weekDaysCount = (int) ((days + today.getDay() - requestDate.getDay()) / 7);
            NextPreWeekday = Utility.getWeek(weekDaysCount);
        }
        // Sets weekDays before any click handler can read it and starts the first load; onResume
        // starts a further load when the activity comes to the front.
        refreshdays(NextPreWeekday);

        ((ImageView) findViewById(R.id.previous)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getWeekDayPrev lowers weekDaysCount first, so a later save or week change starts
                // from the new week.
                String[] Previous = getWeekDayPrev();
                refreshdays(Previous);

            }
        });


        // Kept separate from eventIntent, so a day-header click never carries the "eventhour"
        // extra left by a grid click.
        final Intent dayEventIntent = new Intent(this, EVENTActivity.class);
        Sunday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[0]));
                startActivity(dayEventIntent);
            }
        });

        Monday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[1]));
                startActivity(dayEventIntent);
            }
        });

        Tuesday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[2]));
                startActivity(dayEventIntent);
            }
        });

        Wednesday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[3]));
                startActivity(dayEventIntent);
            }
        });

        Thursday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[4]));
                startActivity(dayEventIntent);
            }
        });

        Friday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[5]));
                startActivity(dayEventIntent);
            }
        });

        Saturday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayEventIntent.putExtra("eventdate", Utility.getdayforschedule(weekDays[6]));
                startActivity(dayEventIntent);
            }
        });

        ((ImageView) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] Next = getWeekDayNext();
                refreshdays(Next);
            }
        });

        // With 24-hour time enabled the hour labels are rewritten as 0:00 to 23:00; otherwise the
        // labels from the layout stay.
        if(android.text.format.DateFormat.is24HourFormat(this)){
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

    @Override
	protected void onResume() {
		super.onResume();
		try{
            // Paired with unregisterReceiver in onPause.
            registerReceiver(onClearAlarm,new IntentFilter("SIMPClearAlarm"));
            // MainActivity.killMe is a static flag; it is cleared here so that only one resume
            // acts on it, and that resume finishes instead of loading.
            if(MainActivity.killMe){
                MainActivity.killMe = false;
                finish();
            }else
                new LoadViewsInToWeekView().execute("");
	
		}catch(Exception e){
            Log.getStackTraceString(e);
		}
	}

    /** Returns the value for next week */
    public String[] getWeekDayNext() {
        weekDaysCount ++;
        return Utility.getWeek(weekDaysCount);
    }

    /** Returns the value for previous week */
    public String[] getWeekDayPrev() {
        weekDaysCount --;
        return Utility.getWeek(weekDaysCount);
    }

    /**
     * Resetting scrollPos lets the coming load scroll to the earliest start in the new week rather
     * than in the previous one.
     */
    public void refreshdays(String[] Tempdays) {
        scrollPos = -1;
        textViewSun.setText(Utility.convertWeekDays(Tempdays[0])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.sunday));
        textViewMon.setText(Utility.convertWeekDays(Tempdays[1])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.monday));
        textViewTue.setText(Utility.convertWeekDays(Tempdays[2])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.tuesday));
        textViewWed.setText(Utility.convertWeekDays(Tempdays[3])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.wednesday));
        textViewThu.setText(Utility.convertWeekDays(Tempdays[4])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.thursday));
        textViewFri.setText(Utility.convertWeekDays(Tempdays[5])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.friday));
        textViewSat.setText(Utility.convertWeekDays(Tempdays[6])
                + "\n"
                + getApplicationContext().getResources().getString(
                R.string.saturday));
        // Assigned after the headers are labelled and before the load starts, because the task and
        // the click handlers read weekDays.
        weekDays = Tempdays;
        TextView weektitle = (TextView) findViewById(R.id.weektitle);
        SimpleDateFormat sda = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date start = new Date();
        Date end = new Date();
        try {
            start = (Date) (sda.parse(weekDays[0]));
            end = (Date) (sda.parse(weekDays[6]));
        } catch (Exception e) {
        }
        // A Sunday day-of-month greater than Saturday's means the week crosses into a new month:
        // Sunday the 29th to Saturday the 4th shows both months, for example "Mar, 2024 - Apr,
        // 2024". If either parse fails, both dates stay at now and a single month is shown.
        if(start.getDate() > end.getDate()) {
            // No locale is given, so month names follow the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM, yyyy");
            weektitle.setText(sdf.format(start) + " - " + sdf.format(end));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM, yyyy");
            String monthyear = sdf.format(start);
            weektitle.setText(monthyear);
        }
        try {
            new LoadViewsInToWeekView().execute("");

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Builds one event button for a day column. The left and right margins narrow the MATCH_PARENT
     * width to the entry's share among overlapping events, and the tag carries the event to
     * ViewActivity when clicked.
     */
    public Button getButtonToLayout(int buttonHight, int top, String jobRefID,
                                    CalendarEvent wEvent, int slot, int slotMax, int lvWidth) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, buttonHight);
        Button btn = new Button(getApplicationContext());
        btn.setLayoutParams(params);
        int color = wEvent.getColor();
        // Keeps the event colour's red, green and blue at alpha 128, so the button is half
        // transparent over the hour rows.
        btn.setBackgroundColor(Color.argb(128,Color.red(color),Color.green(color),Color.blue(color)));
        // The reminder icon appears when any of the alarm slots 0 to 3 holds a value above -1.
        if((wEvent.getAlarm(0) > -1) || (wEvent.getAlarm(1) > -1) ||
           (wEvent.getAlarm(2) > -1) || (wEvent.getAlarm(3) > -1))
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_popup_reminder, 0, 0, 0);
        btn.setText(jobRefID);
        btn.setTextSize(9);
        btn.setTag(wEvent);
        //divide the width using slot and slotMax
        int width = lvWidth / slotMax;
        // With lvWidth 300, slotMax 3 and slot 1: width 100, left margin 100, right margin 300 -
        // 100 - 100 = 100, so the button fills the middle third. The grouping pass gives every
        // entry it reaches a slotMax of at least 1.
        int ml = (slot * width);
        int mr = (lvWidth - ml - width);
        params.setMargins(ml, top, mr, 0);
        Log.e("Setting margings", "ml: " + ml + " and " + top + " and " + mr);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewActivity.class);
                intent.putExtra("eventobj", (CalendarEvent)v.getTag());
                context.startActivity(intent);
            }
        });
        return btn;
    }


    /**
     * Slot and slotMax start at 0; the grouping pass treats slotMax below 1 as not yet grouped.
     */
    public static WeekSets getWeekValues(CalendarEvent event, String day, String jobID, String jobRefID, int tapMargin, int buttonHight, long id, String author, int color) {
        WeekSets wsets = new WeekSets();
        wsets.event = event;
        wsets.day = day;
        wsets.jobID = jobID;
        wsets.jobRefID = jobRefID;
        wsets.tapMargin = tapMargin;
        wsets.buttonHight = buttonHight;
        wsets.id = id;
        wsets.author = author;
        wsets.color = color;
        wsets.slot = 0;
        wsets.slotMax = 0;
        return wsets;
    }

    //When menu item select (Sub menu item)
    public void callMenu(View v) {
        Intent i1;

        switch(v.getId()) {
            case R.id.Monthly:
                MainActivity.nextBackAction = 1;
                i1 = new Intent(this,MainActivity.class);
                SimpleDateFormat cal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    Date dat = cal.parse(weekDays[6]);
                    i1.putExtra("day", dat.getDate());
                    i1.putExtra("month", dat.getMonth());
                    i1.putExtra("year", dat.getYear() + 1900);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.Daily:
                MainActivity.nextBackAction = 3;
                i1 = new Intent(this,DailyActivity.class);
                cal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    Date dat = cal.parse(weekDays[6]);
                    i1.putExtra("day", dat.getDate());
                    i1.putExtra("month", dat.getMonth());
                    i1.putExtra("year", dat.getYear() + 1900);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.Yearly:
                MainActivity.nextBackAction = 0;

                i1 = new Intent(this,YearlyActivity.class);
                break;
            // The list screen is opened on top of this activity, which stays open; the other cases
            // finish this activity below.
            case R.id.btnList:
                i1 = new Intent(this,ListActivity.class);
                i1.putExtra("business", business);
                i1.putExtra("mode","week");
                cal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    Date dat = cal.parse(weekDays[0]);
                    i1.putExtra("day", dat.getDate());
                    i1.putExtra("month", dat.getMonth());
                    i1.putExtra("year", dat.getYear() + 1900);
                    startActivity(i1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return ;
            default:
                return ;
        }
        i1.putExtra("business", business);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity to the
        // front instead of creating another.
        i1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        finish();
        startActivity(i1);
    }

    /** Converts a time of day into a vertical offset within a day column,
     * scaled by the position of the last hour slot.
     */

    public int getWithAndHigthToButton(int hour, int minute){
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)timeSlots[0].getLayoutParams();
        RelativeLayout.LayoutParams e = (RelativeLayout.LayoutParams)timeSlots[23].getLayoutParams();
        Log.e("DIMS", "end Got et " + (e.topMargin));
        // The top margin of the 23:00 row sets the scale: the 1380 minutes up to 23:00 map onto
        // 0..len. With len 1380 each minute is one pixel, and 7:30 maps to 450.
        int len = e.topMargin + 0;
        float delta = len/(23 * 60f);
        int min = (60 * hour) + minute;
        // Minutes after 23:00 extend past len at the same rate, so 23:59 maps to 1439 when len is
        // 1380.
        int value = (int)(min * delta);


        Log.e("RETURN", " Final value: " + value + " and values were " + len + "len, delta : " + delta + " and minutes : " + min);
        return value;
    }
    /**
     * Smallest top offset of any placed event, or -1 when none has been placed yet; lowered by the
     * load task and used in onPostExecute.
     */
    int scrollPos = -1;
    /**
     * Builds the week's entries in doInBackground and places them in onPostExecute; its own
     * weekDatas list shadows the activity's field until it is handed over.
     */
    public class LoadViewsInToWeekView extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;
        int ids=100;
        ArrayList<WeekSets> weekDatas;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            /** Rebuild the weekDatas list from scratch, as the views are
             * cleared before any buttons are added
             */
            try {
                weekDatas = new ArrayList<WeekSets>();
                SimpleDateFormat cal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Kept in the activity's event field, so that field holds the last list read.
                event = Utility.readCalendarEvent(WeeklyActivity.this);
                Utility.loadExtraEvents(context, event, business);
                System.out.println("siz::" + event.size());
                for(int i=0;i<event.size();i++){
                    // Only events whose business flag equals the static MainActivity.business are
                    // placed.
                    if(event.get(i).getBusiness() == MainActivity.business) {
                        for (int j = 0; j < weekDays.length; j++) {
                            // Utility.decodeRepeat is called for each day of the week; rep[0]
                            // equal to 1 marks an occurrence on that date, and rep[1] to rep[4]
                            // are used as start hour, start minute, end hour and end minute.
                            int[] rep = Utility.decodeRepeat(cal.parse(weekDays[j]), event.get(i));
                            if (rep[0] == 1) {
                                //add the event in this day.
                                int day = j + 1;
                                /** Check for full day events
                                 */
                                int sh=rep[1], sm=rep[2], eh=rep[3], em=rep[4];
                                // A full-day event spans 0:00 to 23:59 whatever times the repeat
                                // rule gave.
                                if(event.get(i).getFullDay()) {
                                    sh = sm = 0;
                                    eh = 23;
                                    em = 59;
                                }
                                tapMargin = getWithAndHigthToButton(sh, sm);
                                int tmp = getWithAndHigthToButton(eh, em);
                                buttonHight = tmp - tapMargin;
                                // With one pixel per minute, a ten-minute event would be 10 pixels
                                // tall; the floor raises it to 20.
                                if(buttonHight <= 20) buttonHight = 20;
                                /** Set the scrollview so the first start time is displayed
                                 */
                                if(tapMargin < scrollPos || scrollPos == -1)
                                    scrollPos = tapMargin;
                                Log.e("Placing", "At " + tapMargin + " of h " + tmp);
                                // The event name is passed as jobRefID and becomes the button
                                // text.
                                weekDatas.add(getWeekValues(event.get(i), String.valueOf(day - 1), "12", event.get(i).getEventname(), tapMargin, buttonHight, event.get(i).getId(), event.get(i).getAuthor(), event.get(i).getColor()));
                                Log.e("CALEVENT2", "Adding event to weekDatas");
                            }
                        }
                    }
                }
                /** Process the overlap slots and set parameter
                 */
                for(int i = 0;i < weekDatas.size();i ++) {
                    WeekSets event = weekDatas.get(i);
                    // Entries that already joined a group are skipped as seeds, so each one keeps
                    // the slot from the first group that included it.
                    if(event.slotMax < 1) {
                        ArrayList<WeekSets> group = new ArrayList<WeekSets>();
                        group.add(event);
                        boolean grouped = true;
                        // The span grows as overlapping events join, and each later event is
                        // tested against the span as it stands: for A 60-120, B 100-160 and C
                        // 150-200 on one day, B widens the span to 60-160, C then falls inside it,
                        // and the three get slots 0, 1 and 2.
                        int top = event.tapMargin, bottom = event.tapMargin + event.buttonHight;
                        // a single pass over the other events of the same day
                        while(grouped) {
                            grouped = false;
                            for(int j = 0;j < weekDatas.size();j ++) {
                                if(j != i) {
                                    WeekSets overlap = weekDatas.get(j);
                                    if(overlap.day.equals(event.day)) {
                                        boolean grpd = false;
                                        int top1 = overlap.tapMargin, bottom1 = overlap.tapMargin + overlap.buttonHight;
                                        // The other event starts inside this span (or at its
                                        // top), ends inside it, or lies wholly within it. Events
                                        // that share the same top are grouped; events that only
                                        // touch match none of the tests and are not grouped.
                                        if(top <= top1 && bottom > top1)
                                            grpd = true;
                                        if(top < bottom1 && bottom > bottom1)
                                            grpd = true;
                                        if(top > top1 && bottom < bottom1)
                                            grpd = true;
                                        if(grpd) {
                                            group.add(overlap);
                                            if(top1 < top)
                                                top = top1;
                                            if(bottom1 > bottom)
                                                bottom = bottom1;
                                            Log.e("OVERLAP", "Event overlap " + event.tapMargin + " and " + overlap.tapMargin);
                                        }
                                    }
                                }
                            }
                        }
                        // slotMax is the group size, so each of three grouped events gets a third
                        // of the column width.
                        for(int k = 0;k < group.size();k ++) {
                            group.get(k).slot = k;
                            group.get(k).slotMax = group.size();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Publishes the new entries only once the UI thread has them.
            WeeklyActivity.this.weekDatas = weekDatas;
            try{
                LinearLayout holidays = (LinearLayout)findViewById(R.id.holidays);
                // Clearing the holidays list and every column first stops a reload from stacking
                // copies of the same events.
                holidays.removeAllViews();
                relativeLayoutFriDay.removeAllViews();
                relativeLayoutSatDay.removeAllViews();
                relativeLayoutMonDay.removeAllViews();
                relativeLayoutSunday.removeAllViews();
                relativeLayoutThuDay.removeAllViews();
                relativeLayoutTueDay.removeAllViews();
                relativeLayoutWedDay.removeAllViews();
                for(int i = 0;i < weekDatas.size();i ++) {
                    WeekSets event = weekDatas.get(i);

                    int day = Integer.parseInt(event.day);
                    RelativeLayout rel = relativeLayoutSunday;
                    // Events whose author is "regional" become a line of text, "date: name (part1,
                    // part2)", in the holidays list instead of a grid button.
                    if(event.event.getAuthor().equals("regional")) {
                        TextView hlay = new TextView(context);
                        String name = event.event.getEventname();
                        String loc = event.event.getLocation();
                        // Only the first two comma-separated parts of the location are shown, and
                        // the second is left out when it is empty: "A,B" gives "(A, B)" and "A,"
                        // gives "(A)".
                        String[] locb = loc.split(",");
                        name += " (" + locb[0];
                        if(locb.length > 1 && !locb[1].equals(""))
                            name += ", " + locb[1];
                        name += ")";
                        java.text.DateFormat cal = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date date = new Date();
                        try {
                            // If the date does not parse, the line shows the current date.
                            date = cal.parse(weekDays[day]);
                        } catch (Exception e) { }
                        // Formats the date according to the device's date settings.
                        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                        String strdate = dateFormat.format(date);
                        name = strdate + ": " + name;
                        hlay.setText(name);
                        hlay.setVisibility(View.VISIBLE);
                        hlay.setTextColor(Color.rgb(0, 0, 0));
                        final CalendarEvent eventobj = event.event;
                        hlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ViewActivity.class);
                                intent.putExtra("eventobj", eventobj);
                                context.startActivity(intent);
                            }
                        });
                        holidays.addView(hlay);
                    } else {
                        switch(day) {
                            case 0:
                                rel = relativeLayoutSunday;
                                break;
                            case 1:
                                rel = relativeLayoutMonDay;
                                break;
                            case 2:
                                rel = relativeLayoutTueDay;
                                break;
                            case 3:
                                rel = relativeLayoutWedDay;
                                break;
                            case 4:
                                rel = relativeLayoutThuDay;
                                break;
                            case 5:
                                rel = relativeLayoutFriDay;
                                break;
                            case 6:
                                rel = relativeLayoutSatDay;
                                break;
                        }
                        // The column width comes from the current layout bounds; before the first
                        // layout pass both edges are 0, which gives a width of 0.
                        int width = rel.getRight() - rel.getLeft();
                        Log.e("Width", "got rel view size" + width);
                        rel.addView(getButtonToLayout(event.buttonHight, event.tapMargin, event.jobRefID, event.event, event.slot, event.slotMax, width));
                    }
                }
                /** Without any placed event, scroll to 7:00
                */
                    if(scrollPos == -1)
                        scrollPos = getWithAndHigthToButton(7, 0);
                // Scrolls to the earliest event top found by the load, or to 7:00 when no event
                // was placed.
                dailyScroll.scrollTo(0, scrollPos);
            }catch(Exception e){
                Log.e("WeeklyActivity", "Failed to place week events", e);
            }
        }

    }
}
