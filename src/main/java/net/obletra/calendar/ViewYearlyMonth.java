/*
 * Renders one month as a titled 7-by-6 grid of day cells, and lets the title, and optionally the
 * days, open other screens. The constructors inflate the views once. refreshAlerts must then be
 * called to fill the grid, because it stores the year, month and business flag that both click
 * listeners and countNumberEqual read. countNumberEqual scans the shared Utility.eventDB list, so
 * the highlighting reflects the events present when refreshAlerts runs.
 */
package net.obletra.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ViewYearlyMonth extends LinearLayout {
	Context context;
	/**
	 * Event filter and extra passed to other screens; set by refreshAlerts and read by
	 * countNumberEqual and by both click listeners.
	 */
	public boolean _business;
	public String _share;
	/**
	 * Displayed year and zero-based Calendar month (0 is January), set by refreshAlerts and sent
	 * by the title listener.
	 */
	public int _y, _m;
	public String _link;
	
	/**
	 * Cells in row-major order, index = week row * 7 + weekday column, matching layout ids
	 * ym_wd_body_RC with R 1-6 and C 1-7. 42 cells suffice because day 1 sits at most 6 cells in
	 * and a month has at most 31 days, so the last day lands at index 36 or less.
	 */
	TextView[] dayViews = new TextView[42];
	
	public ViewYearlyMonth(Context context) {
        super(context);
        this.context = context;
        // Any exception from inflation is caught here, so construction itself does not throw; the
        // dayViews entries are then left unset.
        try {
        	loadViews();
        } catch (Exception e) {
        }
	}
	public ViewYearlyMonth(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        try {
        	loadViews();
        } catch (Exception e) {
        }
	}
	
    OnClickListener dayClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The tag is "year-month-day" as written by refreshAlerts, with a zero-based month, so
			// a middle part of 1 and a day of 5 mean the fifth of February.
			String sdate = (String) v.getTag();
			String[] parts = sdate.split("-");
			int _y = Integer.parseInt(parts[0]);
			int _m = Integer.parseInt(parts[1]);
			int _d = Integer.parseInt(parts[2]);
			// Starts from the current date and time; year, month and date are all set before the
			// calendar is read, so no in-between date gets normalised.
			Calendar _dt = new GregorianCalendar();
			_dt.set(GregorianCalendar.YEAR, _y);
			_dt.set(GregorianCalendar.MONTH, _m);
			_dt.set(GregorianCalendar.DATE, _d);
			Intent dailyIntent = new Intent(context, DailyActivity.class);
			// The day is sent as text of the form "05-February-<year>", not as numbers.
			dailyIntent.putExtra("edate", DateFormat.format("dd-MMMM-yyyy", _dt));
			dailyIntent.putExtra("business", _business);
			// REORDER_TO_FRONT brings an existing DailyActivity in the task forward instead of
			// stacking a new one.
			dailyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(dailyIntent);				
		}
	};
    
    View.OnClickListener titleClickListener  = new View.OnClickListener() {
        // Opens the monthly screen at the year and month last passed to refreshAlerts.
        public void onClick(View v) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("y", _y);
            intent.putExtra("m", _m);
            intent.putExtra("business", _business);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    };
          
    private void loadViews(){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE); // build the layout
        // Passing this as root attaches the inflated children to this LinearLayout, which is why
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.yearly_month, this); // attach it
        
        dayViews[0] = (TextView) findViewById(R.id.ym_wd_body_11);
        dayViews[1] = (TextView) findViewById(R.id.ym_wd_body_12);
        dayViews[2] = (TextView) findViewById(R.id.ym_wd_body_13);
        dayViews[3] = (TextView) findViewById(R.id.ym_wd_body_14);
        dayViews[4] = (TextView) findViewById(R.id.ym_wd_body_15);
        dayViews[5] = (TextView) findViewById(R.id.ym_wd_body_16);
        dayViews[6] = (TextView) findViewById(R.id.ym_wd_body_17);

        dayViews[7] = (TextView) findViewById(R.id.ym_wd_body_21);
        dayViews[8] = (TextView) findViewById(R.id.ym_wd_body_22);
        dayViews[9] = (TextView) findViewById(R.id.ym_wd_body_23);
        dayViews[10] = (TextView) findViewById(R.id.ym_wd_body_24);
        dayViews[11] = (TextView) findViewById(R.id.ym_wd_body_25);
        dayViews[12] = (TextView) findViewById(R.id.ym_wd_body_26);
        dayViews[13] = (TextView) findViewById(R.id.ym_wd_body_27);

        dayViews[14] = (TextView) findViewById(R.id.ym_wd_body_31);
        dayViews[15] = (TextView) findViewById(R.id.ym_wd_body_32);
        dayViews[16] = (TextView) findViewById(R.id.ym_wd_body_33);
        dayViews[17] = (TextView) findViewById(R.id.ym_wd_body_34);
        dayViews[18] = (TextView) findViewById(R.id.ym_wd_body_35);
        dayViews[19] = (TextView) findViewById(R.id.ym_wd_body_36);
        dayViews[20] = (TextView) findViewById(R.id.ym_wd_body_37);
        
        dayViews[21] = (TextView) findViewById(R.id.ym_wd_body_41);
        dayViews[22] = (TextView) findViewById(R.id.ym_wd_body_42);
        dayViews[23] = (TextView) findViewById(R.id.ym_wd_body_43);
        dayViews[24] = (TextView) findViewById(R.id.ym_wd_body_44);
        dayViews[25] = (TextView) findViewById(R.id.ym_wd_body_45);

        dayViews[26] = (TextView) findViewById(R.id.ym_wd_body_46);
        dayViews[27] = (TextView) findViewById(R.id.ym_wd_body_47);

        dayViews[28] = (TextView) findViewById(R.id.ym_wd_body_51);
        dayViews[29] = (TextView) findViewById(R.id.ym_wd_body_52);
        dayViews[30] = (TextView) findViewById(R.id.ym_wd_body_53);
        dayViews[31] = (TextView) findViewById(R.id.ym_wd_body_54);
        dayViews[32] = (TextView) findViewById(R.id.ym_wd_body_55);
        
        dayViews[33] = (TextView) findViewById(R.id.ym_wd_body_56);
        dayViews[34] = (TextView) findViewById(R.id.ym_wd_body_57);
        
        dayViews[35] = (TextView) findViewById(R.id.ym_wd_body_61);
        dayViews[36] = (TextView) findViewById(R.id.ym_wd_body_62);
        dayViews[37] = (TextView) findViewById(R.id.ym_wd_body_63);
        dayViews[38] = (TextView) findViewById(R.id.ym_wd_body_64);
        dayViews[39] = (TextView) findViewById(R.id.ym_wd_body_65);
        dayViews[40] = (TextView) findViewById(R.id.ym_wd_body_66);
        dayViews[41] = (TextView) findViewById(R.id.ym_wd_body_67);
    }    

	public void refreshAlerts(int year, int month, String link, boolean business, String share) {
		
		TextView t = (TextView) findViewById(R.id.ym_month);
		_link = link;
		_business = business;
		_share = share;
		_y = year;
		_m = month;
		TextView	txtMonth	=	t;
		// The title listener reads _y and _m, which are stored just above, so it always targets
		// the month now shown.
		t.setOnClickListener(titleClickListener);
		
		// First day of the displayed month; only year, month and date are set, and the time of day
		// stays from now.
		Calendar			cl	=	new GregorianCalendar();
		cl.set(GregorianCalendar.YEAR, year);
		cl.set(GregorianCalendar.MONTH,	month);
		cl.set(GregorianCalendar.DATE,	1);
		
		
		// Full month name in the default locale.
		SimpleDateFormat	df	=	new	SimpleDateFormat("MMMM");
		txtMonth.setText((String) df.format(cl.getTime()));
		txtMonth.setBackgroundColor(Color.rgb(40, 40, 40));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so currentdow is the number of blank cells before
		// day 1, and column 0 is Sunday. Example: a 30-day month starting on Wednesday gives
		// currentdow 3, days in cells 3 to 32, and blanks in cells 0-2 and 33-41.
		int currentdow = cl.get(GregorianCalendar.DAY_OF_WEEK)-1;
		int lastdate = cl.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		Date dt = new Date();
		// Date.getYear counts from 1900 and getMonth is zero-based like Calendar.MONTH, so these
		// values compare directly with year and month.
		int curYear = dt.getYear() + 1900;
		int curMonth = dt.getMonth();
		int curDate = dt.getDate();
		
		for (int l=0;l<currentdow;++l) {
			dayViews[l].setText("");
		}
		for (int l=currentdow+lastdate;l<dayViews.length;++l) {
			dayViews[l].setText("");
		}
		// Cell l shows day l - currentdow + 1.
		for (int l=currentdow;l<currentdow+lastdate;++l) {
			dayViews[l].setText(Integer.toString(l-currentdow + 1));
			
			dayViews[l].setTextColor(Color.rgb(0, 0, 0));
			boolean eventFound = countNumberEqual(year, month, l-currentdow + 1);
			// The event colour (yellow) wins over the today colour (blue); other days are set to
			// transparent so a colour from an earlier call does not stay.
			if (!eventFound) {
				if (curYear == year && curMonth == month && curDate == l - currentdow + 1) {
					dayViews[l].setBackgroundColor(Color.rgb(128, 128, 255));
				} else {
					dayViews[l].setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
			} else {
				dayViews[l].setBackgroundColor(Color.rgb(255, 255, 128));
			}
			// Day cells are clickable only in this mode; otherwise YearlyActivity makes the whole
			// month view clickable instead.
			if (MainActivity.yearToDate) {
				// The month stays zero-based here, which dayClickListener relies on when it sets
				// Calendar.MONTH.
				String sdate = ""+year+"-"+month+"-"+(l-currentdow + 1);
				dayViews[l].setTag(sdate);
				dayViews[l].setOnClickListener(dayClickListener);
			}
			
		}

	}
	/**
	 * Returns true at the first Utility.eventDB entry that has the same business flag as _business
	 * and a matching day, month and year; false when the list is empty or nothing matches. It
	 * depends on refreshAlerts having set _business first.
	 */
	public boolean countNumberEqual(int year, int month, int date) {
		for (int i = 0; i < Utility.eventDB.size(); ++i) {
			Utility.PreparedEvent pe = Utility.eventDB.get(i);
			if (pe.event.getBusiness() != _business) continue;
			if (pe.day == date && pe.month == month && pe.year == year) {
				return true;
			}

		}
		return false;

	}
	
	public ArrayList<String> items = new ArrayList<String>();
	
}
