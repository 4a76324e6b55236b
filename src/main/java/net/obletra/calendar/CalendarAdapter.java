package net.obletra.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The 7-column day grid of the month view, Sunday first. Whole weeks are shown, so the first and
 * last rows carry days of the adjacent months.
 */
public class CalendarAdapter extends BaseAdapter
{
	/**
	 * "yyyy-MM-dd" strings of the days that hold an event, as MainActivity's calendarUpdater
	 * gathers them.
	 */
	public ArrayList<String> items = new ArrayList<String>();
    private Context mContext;
    private GregorianCalendar month;

    /**
     * One "yyyy-MM-dd" string per cell.
     */
    public List<String> 	dayString;

	DateFormat df;

    public CalendarAdapter(Context c,  GregorianCalendar monthCalendar, Locale locale)
	{
    	dayString 	=	new ArrayList<String>();
    	month		=	monthCalendar;
    	mContext 	=   c;
    	df = new SimpleDateFormat("yyyy-MM-dd", locale);
    	refreshDays();
    }

    public void setItems(ArrayList<String> items) {
    	this.items = items;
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

    // create a new view for each day cell
    public View getView(int position, View view, ViewGroup parent) {
        View dayView = view;
        if (view == null) {
            LayoutInflater vi =
                      (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
            dayView = vi.inflate(R.layout.cal_calendar_item, null);
        }
        TextView dayText = (TextView) dayView.findViewById(R.id.date);
        String day = dayString.get(position);
        // The tag starts with "yyyy-MM-dd"; MainActivity cuts the date back out of it on a click.
        dayText.setTag(day);
        dayText.setText(Integer.toString(Integer.parseInt(day.substring(8, 10))));

        // Days of the adjacent months are greyed.
        if (Integer.parseInt(day.substring(5, 7)) - 1 == month.get(GregorianCalendar.MONTH)) {
        	dayText.setTextColor(Color.rgb(0, 0, 0));
        } else {
        	dayText.setTextColor(Color.rgb(160, 160, 160));
        }
        if (items.contains(day)) {
        	dayText.setBackgroundColor(Color.rgb(255, 255, 128));
        } else {
        	dayText.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
        return dayView;
    }

    /**
     * Rebuilds the cells for the month the calendar now shows, from the Sunday on or before its
     * first day to the Saturday on or after its last.
     */
    public void refreshDays()
    {
        dayString.clear();

        GregorianCalendar day = (GregorianCalendar) month.clone();
        day.set(GregorianCalendar.DATE, 1);
        int lastdate = day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this is the number of leading days.
        int before = day.get(GregorianCalendar.DAY_OF_WEEK) - 1;
        int cells = ((before + lastdate + 6) / 7) * 7;
        day.add(GregorianCalendar.DATE, -before);
        for (int i = 0; i < cells; i++) {
        	dayString.add(df.format(day.getTime()));
        	day.add(GregorianCalendar.DATE, 1);
        }
    }

}
