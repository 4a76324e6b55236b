/*
 * Supplies twelve grid items, one per month of the calendar's year, each a yearly_month layout
 * with the month title and its days; days whose key is in items are highlighted. All months share
 * the one Calendar passed to the constructor. getView moves it to the item's month and
 * countNumberEqual moves its day, so the caller's calendar changes too. refreshDays fills
 * dayString with "0" to "11", which sets the item count; items should hold its keys before views
 * are built.
 */
package net.obletra.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class YearlyAdapter extends BaseAdapter
{
	/**
	 * Keys have the form "year-month-day" with a zero-based month and no zero padding, such as
	 * "<year>-0-5" for the fifth day of the first month.
	 */
	public ArrayList<String> items = new ArrayList<String>();
    private Context mContext;
    private Calendar month;

    public List<String> 	dayString;
    
	DateFormat df;
    
    public YearlyAdapter(Context c,  GregorianCalendar monthCalendar, Locale locale) 
	{
		// Changes the default locale for the whole process; this happens before df is created, so
		// the titles use that locale.
		Locale.setDefault(locale);
    	dayString 	=	new ArrayList<String>();
    	month		=	monthCalendar;
    	mContext 	=   c;
    	
    	month.set(GregorianCalendar.DATE,1);
    	// Title text is the year followed by the full month name.
    	df = new SimpleDateFormat("yyyy-MMMM");
    	refreshDays();
    	
    	
    }

    public int getCount() {
        return dayString.size();
    }

    public Object getItem(int position) {
        return dayString.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }
    
    

    // create a new view for each item referenced by the Adapter
    public View getView(int position, View view, ViewGroup parent) {
        View monthView = view;
        if (view == null) {
            LayoutInflater vi =
                      (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
            monthView = vi.inflate(R.layout.yearly_month, null);
        } else {
        	// A recycled view already tagged with this position is returned as is, skipping the
        	// redraw; a new view is inflated without a parent and tagged below.
        	if ((Integer) view.getTag() == position)
        		return view;
        }
        Log.e("Render", "Rending " + Integer.toString(position));
        monthView.setTag(position);
        TextView t = (TextView) monthView.findViewById(R.id.ym_month);
        // DATE must go back to 1 first because countNumberEqual leaves it at the last day drawn;
        // otherwise DATE 31 with MONTH 1 would roll over into March.
        month.set(GregorianCalendar.DATE, 1);
        month.set(GregorianCalendar.MONTH,  position);
		try {
			t.setText((String) df.format(month.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same row-major 6 x 7 cell layout as ViewYearlyMonth, with index = row * 7 + weekday
		// column.
		TextView[] dayViews = new TextView[42];
        dayViews[0] = (TextView) monthView.findViewById(R.id.ym_wd_body_11);
        dayViews[1] = (TextView) monthView.findViewById(R.id.ym_wd_body_12);
        dayViews[2] = (TextView) monthView.findViewById(R.id.ym_wd_body_13);
        dayViews[3] = (TextView) monthView.findViewById(R.id.ym_wd_body_14);
        dayViews[4] = (TextView) monthView.findViewById(R.id.ym_wd_body_15);
        dayViews[5] = (TextView) monthView.findViewById(R.id.ym_wd_body_16);
        dayViews[6] = (TextView) monthView.findViewById(R.id.ym_wd_body_17);

        dayViews[7] = (TextView) monthView.findViewById(R.id.ym_wd_body_21);
        dayViews[8] = (TextView) monthView.findViewById(R.id.ym_wd_body_22);
        dayViews[9] = (TextView) monthView.findViewById(R.id.ym_wd_body_23);
        dayViews[10] = (TextView) monthView.findViewById(R.id.ym_wd_body_24);
        dayViews[11] = (TextView) monthView.findViewById(R.id.ym_wd_body_25);
        dayViews[12] = (TextView) monthView.findViewById(R.id.ym_wd_body_26);
        dayViews[13] = (TextView) monthView.findViewById(R.id.ym_wd_body_27);

        dayViews[14] = (TextView) monthView.findViewById(R.id.ym_wd_body_31);
        dayViews[15] = (TextView) monthView.findViewById(R.id.ym_wd_body_32);
        dayViews[16] = (TextView) monthView.findViewById(R.id.ym_wd_body_33);
        dayViews[17] = (TextView) monthView.findViewById(R.id.ym_wd_body_34);
        dayViews[18] = (TextView) monthView.findViewById(R.id.ym_wd_body_35);
        dayViews[19] = (TextView) monthView.findViewById(R.id.ym_wd_body_36);
        dayViews[20] = (TextView) monthView.findViewById(R.id.ym_wd_body_37);
        
        dayViews[21] = (TextView) monthView.findViewById(R.id.ym_wd_body_41);
        dayViews[22] = (TextView) monthView.findViewById(R.id.ym_wd_body_42);
        dayViews[23] = (TextView) monthView.findViewById(R.id.ym_wd_body_43);
        dayViews[24] = (TextView) monthView.findViewById(R.id.ym_wd_body_44);
        dayViews[25] = (TextView) monthView.findViewById(R.id.ym_wd_body_45);

        dayViews[26] = (TextView) monthView.findViewById(R.id.ym_wd_body_46);
        dayViews[27] = (TextView) monthView.findViewById(R.id.ym_wd_body_47);

        dayViews[28] = (TextView) monthView.findViewById(R.id.ym_wd_body_51);
        dayViews[29] = (TextView) monthView.findViewById(R.id.ym_wd_body_52);
        dayViews[30] = (TextView) monthView.findViewById(R.id.ym_wd_body_53);
        dayViews[31] = (TextView) monthView.findViewById(R.id.ym_wd_body_54);
        dayViews[32] = (TextView) monthView.findViewById(R.id.ym_wd_body_55);
        
        dayViews[33] = (TextView) monthView.findViewById(R.id.ym_wd_body_56);
        dayViews[34] = (TextView) monthView.findViewById(R.id.ym_wd_body_57);
        
        dayViews[35] = (TextView) monthView.findViewById(R.id.ym_wd_body_61);
        dayViews[36] = (TextView) monthView.findViewById(R.id.ym_wd_body_62);
        dayViews[37] = (TextView) monthView.findViewById(R.id.ym_wd_body_63);
        dayViews[38] = (TextView) monthView.findViewById(R.id.ym_wd_body_64);
        dayViews[39] = (TextView) monthView.findViewById(R.id.ym_wd_body_65);
        dayViews[40] = (TextView) monthView.findViewById(R.id.ym_wd_body_66);
        dayViews[41] = (TextView) monthView.findViewById(R.id.ym_wd_body_67);
        
        
		// Clears all 42 cells so that a reused view keeps no old day numbers.
		for (int i=0;i<42;++i) {
			dayViews[i].setText("");
		}
		// Number of blank cells before day 1, with Sunday first; DAY_OF_WEEK values 1 to 7 give 0
		// to 6.
		int currentdow = month.get(GregorianCalendar.DAY_OF_WEEK)-1;
		if (currentdow==-1) currentdow = 6;
		int lastdate = month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		int	cYear = month.get(GregorianCalendar.YEAR);
		
		// Event days get a yellow background and other days a transparent one; there is no today
		// highlight here.
		for (int l=currentdow;l<currentdow+lastdate;++l) {
			dayViews[l].setText(Integer.toString(l-currentdow + 1));
			
			dayViews[l].setTextColor(Color.rgb(0, 0, 0));
			// position is the zero-based month, the same as in the items keys.
			boolean eventFound = countNumberEqual(cYear, position, l-currentdow + 1);
			
			if (eventFound) {
				dayViews[l].setBackgroundColor(Color.rgb(255, 255, 128));
			} else {
				dayViews[l].setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
			

		}
        return monthView;
    }
    public boolean countNumberEqual(int year, int month, int date) {
    	// Side effect: moves the shared calendar to this day. getView has already read the weekday
    	// and the month length, and it resets DATE before drawing the next month.
    	this.month.set(GregorianCalendar.DATE, date);
    	// Exact string match, so keys must use the same unpadded format; month 0 and day 5 give a
    	// key ending in "-0-5".
    	String item = year + "-" + month + "-" + date;
    	for (int i=0;i<items.size();++i) {
    		if (items.get(i).equals(item)) return true;
    	}
    	return false;
    	
    }

    /**
     * Clears and refills with twelve entries, so getCount then returns 12 and positions run from 0
     * to 11.
     */
    public void refreshDays()
    {
        dayString.clear();
        
        for(int i = 0; i < 12; i++)
        {
        	dayString.add(Integer.toString(i));
        		
        }
    }
	
}
