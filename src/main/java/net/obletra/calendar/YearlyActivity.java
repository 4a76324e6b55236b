/*
 * Shows a whole year as rows of twelve ViewYearlyMonth views, lets the user change the year with a
 * spinner, previous/next buttons or horizontal swipes, and switches to the other calendar screens.
 * The displayed year lives in the month field. Every navigation path changes its year and calls
 * refreshCalendar, which rebuilds the spinner and posts calendarUpdater. The updater rebuilds the
 * grid only when that year differs from lastSet. onCreate must run first, since it sets ct,
 * handler and llContainer, which the other methods use; a "SIMPScreenOff" broadcast or
 * MainActivity.killMe finishes the activity.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class YearlyActivity extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so the last value read from an intent carries over to later instances; it is passed
	 * to every month view as the event filter.
	 */
	public static boolean business = false;
	Spinner spinner2;
	/**
	 * Fixed at creation to the current date; only its year is used, as the first year offered in
	 * the spinner.
	 */
	Calendar	calendar	=	new GregorianCalendar();
	ArrayAdapter<CharSequence> adapter2;
	/**
	 * Registered in onCreate and unregistered in onDestroy; finishes the activity when the
	 * broadcast arrives.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception e) {}
		}

	};
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the displayed year is saved; onCreate restores it after reading the intent extras,
		// so a saved year takes precedence over the extra.
		savedInstanceState.putInt("year", month.get(GregorianCalendar.YEAR));
		super.onSaveInstanceState(savedInstanceState);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
        // ct and the static me both point at this activity; calendarUpdater uses ct to create its
        // views.
        ct=this;
        me = this;
        
        setContentView(R.layout.activity_yearly);
        
        Bundle extras = this.getIntent().getExtras();
    	if (extras != null) {
    		business = extras.getBoolean("business");
    	}
    	llContainer = (LinearLayout) findViewById(R.id.yv_container);        
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        
        spinner2		=	(Spinner) findViewById(R.id.spinner2);
		adapter2		=	new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		
		// Initial spinner list of the current year and the next ten (11 entries); onResume
		// replaces it through refreshCalendar.
		for (int i=calendar.get(GregorianCalendar.YEAR);i<=calendar.get(GregorianCalendar.YEAR)+10;++i) {
			adapter2.add(Integer.toString(i));
		}
		spinner2.setAdapter(adapter2);

        
		month = (GregorianCalendar) GregorianCalendar.getInstance();
        
		if (extras != null) {
			// A value of 0 marks a missing "year" extra, which leaves the current year.
			int inYear = extras.getInt("year", 0);
			if (inYear != 0) {
				month.set(GregorianCalendar.YEAR, inYear);
			}
		}
		if (savedInstanceState != null) {
			int inYear = savedInstanceState.getInt("year");
			month.set(GregorianCalendar.YEAR, inYear);
		}
		
		
        
        handler = new Handler();
        // Building the grid is deferred 50 ms through the handler; calendarUpdater reads
        // llContainer's width when it runs.
        handler.postDelayed(calendarUpdater, 50); // generate months
        
		spinner2.setOnItemSelectedListener(this);

		// Previous button
		((ImageView) findViewById(R.id.previous)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The buttons move by a whole year, not by a month.
						setPreviousMonth();
						refreshCalendar();
					}
				});

		// Next button
		((ImageView) findViewById(R.id.next)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setNextMonth();
						refreshCalendar();
					}
				});        
    	
        
    }
    protected void setNextMonth() {
    	// Sets the next year with MONTH index 1 and day 1; calendarUpdater reads only the year, so
    	// the month and day do not affect the grid.
    	GregorianCalendar gc = month;
    	gc.set(gc.get(GregorianCalendar.YEAR) + 1, 1, 1);
    }

    protected void setPreviousMonth() {
    	GregorianCalendar gc = month;
    	gc.set(gc.get(GregorianCalendar.YEAR) - 1, 1, 1);
    }
    
    public void refreshCalendar(){
    	
		// The displayed year goes first, followed by this year through this year + 20. Position 0,
		// which is selected by default, is therefore the displayed year, and the selection
		// callback finds no change. A year can appear twice, for example when the displayed year
		// is the current one.
		adapter2		=	new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		int thisYear = calendar.get(GregorianCalendar.YEAR);
		adapter2.add(Integer.toString(month.get(GregorianCalendar.YEAR)));
		for (int i=thisYear;i<=thisYear+20;++i) {
			adapter2.add(Integer.toString(i));
		}
		spinner2.setAdapter(adapter2);

        handler.postDelayed(calendarUpdater, 50); // generate months
    }
    
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		// Every entry in these adapters is a year number, so parseInt succeeds on them.
		String item = String.valueOf(spinner2.getSelectedItem());
		
		// Only another year refreshes, as in MainActivity; the new adapter fires this again.
		if (parent.getId() == R.id.spinner2 && Integer.parseInt(item) != month.get(GregorianCalendar.YEAR)) {
			month.set(GregorianCalendar.YEAR, Integer.parseInt(item));
			this.refreshCalendar();
			return;
		}

	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
    /**
     * Year most recently built; it starts at 0, so the first run always builds.
     */
    public int	lastSet		=	0;

    public Runnable calendarUpdater = new Runnable() {
    	public void run(){
    		// A year already on screen is not rebuilt, even from onResume.
    		if (lastSet == month.get(GregorianCalendar.YEAR)) {
    			return;
    		}
    		lastSet = month.get(GregorianCalendar.YEAR);
			llContainer.removeAllViews();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			final int _year = month.get(GregorianCalendar.YEAR);
			final String _nom = "0";
			final String _share = "";
			ViewYearlyMonth vm = null;
			// One column per 150 dp of width, at least 1, with the spare width split into equal
			// left and right padding. Example: 480 dp gives n = 3 and pad = ((480 - 450) / 3) / 2
			// = 5. An unmeasured container of width 0 gives n = 1 and pad 0.
			int wi = (int) YearlyActivity.this.convertPixelsToDp(llContainer.getWidth());
			int n = Math.max(1, wi / 150);
			int pad = Math.max(0, ((wi - n * 150)/n)/2);
			// i advances only in the inner loop, so each row takes up to n months; with n = 5 the
			// rows hold 5, 5 and 2 months.
			for (int i = 0; i < 12;) {
				LinearLayout ll = new LinearLayout(ct);
				ll.setVisibility(View.VISIBLE);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				for (int j = 0; j < n && i < 12; ++i, ++j) {
					vm = new ViewYearlyMonth(ct);
					vm.setVisibility(View.VISIBLE);
					vm.setPadding(pad, 20, pad, 10);
					ll.addView(vm);
					// Month index i is zero-based, matching Calendar.MONTH as ViewYearlyMonth
					// expects.
					vm.refreshAlerts(_year, i, _nom, YearlyActivity.business, _share);
					// Whole-month clicks are set only when ViewYearlyMonth leaves its day cells
					// unclickable.
					if (!MainActivity.yearToDate) {
						// Copy of i for the listener, because i keeps changing after the listener
						// is created.
						final int m = i;
						vm.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(ct, MainActivity.class);
								intent.putExtra("y", _year);
								intent.putExtra("m", m);
								intent.putExtra("business", YearlyActivity.business);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
							}
						});
					}
					
					
				}
				llContainer.addView(ll);
			}
			
    	}
    };
	
	public GregorianCalendar 	month;
	public Handler				handler;
	public LinearLayout llContainer;
	
	public Context ct;
	public static YearlyActivity me;
	
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but calendarUpdater skips the rebuild when the year is unchanged.
		this.refreshCalendar();
		// killMe is cleared before finishing, so only one activity acts on it.
		if (MainActivity.killMe) {
			MainActivity.killMe = false;
			this.finish();
		}
	}
    
	/**
	 * dp = px / (densityDpi / 160); for example, 480 px at 320 dpi gives 240 dp.
	 */
	public float convertPixelsToDp(float px){
	    Resources resources = ct.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

    
    
    
    
	/**
	 * Dispatches on the clicked view's id. Monthly, Daily and the weekly fallback finish this
	 * activity and set MainActivity.nextBackAction to 1, 3 and 2 respectively. The list button
	 * keeps this activity open, and Yearly does nothing.
	 */
	public void callMenu(View v){  	
		
		int id = v.getId();
		if (id == R.id.Monthly) {
			
			Intent changeToMonthly = new Intent(this, MainActivity.class);
			changeToMonthly.putExtra("business", business);
        	changeToMonthly.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	MainActivity.nextBackAction = 1;
        	finish();
        	startActivity(changeToMonthly);
			return;
		}
		if (id == R.id.Daily) {

			Intent changeToDaily = new Intent(this, DailyActivity.class);
			changeToDaily.putExtra("business", business);
        	changeToDaily.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	MainActivity.nextBackAction = 3;
        	finish();
        	startActivity(changeToDaily);
			return;
		}
		if (id == R.id.Yearly) {

			return;
		}
		if (id == R.id.btnList) {
			Intent changeToList = new Intent(this, ListActivity.class);
			// Asks the list screen for the displayed year in "year" mode.
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("business", business);
			intent.putExtra("mode","year");
			intent.putExtra("year", month.get(GregorianCalendar.YEAR));
			startActivity(intent);
			return;
		}
		// any other button switches to the weekly view
		Intent changeToWeekly = new Intent(this, WeeklyActivity.class);
		changeToWeekly.putExtra("business", business);
    	changeToWeekly.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	MainActivity.nextBackAction = 2;
    	finish();
    	startActivity(changeToWeekly);
	}
	
    private GestureDetector gestureDetector;
    @Override
    public void onBackPressed() {
    	super.onBackPressed();

    }    
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the swipe detector first; only events it does not consume reach the
		// default handling.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}	
	
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener{
        // Swipe properties, you can change it to make the swipe 
        // longer or shorter and speed
        private static final int SWIPE_MIN_DISTANCE = 120;
        /**
         * These limits apply to raw pixel distances and pixels-per-second velocities, not dp.
         */
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
     
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
            try {
                    // A fling with more than 200 px of vertical travel is rejected; diff is
                    // positive when the finger moved left.
                    float diffAbs = Math.abs(e1.getY() - e2.getY());
                    float diff = e1.getX() - e2.getX();
     
                    if (diffAbs > SWIPE_MAX_OFF_PATH) {
                            Log.e("SWIPE", "off path");
                            return false;
                    }
                    			Log.e("SWIPE", "diff "+diff);
                            // right to left swipe
                            if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                    // A leftward fling shows the previous year and a rightward
                                    // fling shows the next year.
                                    YearlyActivity.this.onLeftSwipe();
                                    Log.e("SWIPE", "LEFTR");
                            } else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                    YearlyActivity.this.onRightSwipe();
                                    Log.e("SWIPE", "RIGHT");
                            }
            } catch (Exception e) {
                    // Any exception here, such as a missing start event, is logged and the fling
                    // is treated as handled.
                    Log.e("YourActivity", "Error on gestures");
            }
            // Returns true even when neither direction passed its thresholds.
            return true;
        }
}
    
    private void   onLeftSwipe() {
    	this.setPreviousMonth();
        refreshCalendar();
    }
     
    private void    onRightSwipe() {
    	this.setNextMonth();
        refreshCalendar();
    }
    
}
