/*
 * Checks the calendar's browsing screens against events saved through the base helpers. One test
 * follows a single event through the month grid, the year overview and the month list, and checks
 * where taps and buttons lead. Another lays out overlapping and separate events in the day and
 * week grids and checks their margins. A third opens the week view on next Sunday and taps its
 * column to plan an event there.
 */
package net.obletra.calendar;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Browsing: month grid, year overview and event list; and the side-by-side layout of the day and week grids. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest extends CalendarTestBase {
	/**
	 * Background colour the views give days that have events.
	 */
	static final int MARKED = Color.rgb(255, 255, 128);

	/**
	 * 0 when the background is not a plain colour, so an unmarked cell never equals MARKED.
	 */
	static int background(View v) {
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	@Test
	public void monthYearAndListShowTheEventDays() throws Exception {
		// Months are zero-based as in GregorianCalendar, so 2 is March.
		event("Dentist", at(2027, 2, 10, 9, 0), 60);

		MainActivity month = start(MainActivity.class, new Intent(ct, MainActivity.class).putExtra("y", 2027).putExtra("m", 2));
		GridView grid = month.findViewById(R.id.gridview);
		View tenth = null, eleventh = null;
		int tenthAt = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Each cell's date view is tagged yyyy-MM-dd, which finds the day whatever the leading
			// blanks of the month.
			Object tag = grid.getChildAt(i).findViewById(R.id.date).getTag();
			if ("2027-03-10".equals(tag)) { tenth = grid.getChildAt(i); tenthAt = i; }
			if ("2027-03-11".equals(tag)) eleventh = grid.getChildAt(i);
		}
		// The grid child is itself the date TextView, so its text is the day number.
		assertEquals("10", ((TextView) tenth).getText().toString());
		assertEquals(MARKED, background(tenth));
		assertNotEquals(MARKED, background(eleventh));
		grid.performItemClick(tenth, tenthAt, 0);
		Intent day = next(month);
		assertEquals(DailyActivity.class.getName(), day.getComponent().getClassName());
		// The day screen takes its date in dd-MMMM-yyyy form.
		assertEquals("10-March-2027", day.getStringExtra("edate"));

		YearlyActivity year = start(YearlyActivity.class, new Intent(ct, YearlyActivity.class).putExtra("year", 2027));
		ViewGroup rows = year.findViewById(R.id.yv_container);
		int m = 0;
		ViewYearlyMonth march = null;
		// Months are laid out in rows; m counts them across all rows, so m == 2 picks March, and
		// all 12 must be present.
		for (int r = 0; r < rows.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) rows.getChildAt(r)).getChildCount(); c++, m++)
				if (m == 2) march = (ViewYearlyMonth) ((ViewGroup) rows.getChildAt(r)).getChildAt(c);
		assertEquals(12, m);
		for (TextView cell : march.dayViews) {
			String d = cell.getText().toString();
			if (d.equals("10")) assertEquals(MARKED, background(cell));
			if (d.equals("11")) assertNotEquals(MARKED, background(cell));
		}

		ListActivity list = start(ListActivity.class, new Intent(ct, ListActivity.class).putExtra("mode", "month")
				.putExtra("year", 2027).putExtra("month", 2));
		LinearLayout entries = list.findViewById(R.id.llList);
		assertEquals(1, entries.getChildCount());
		// The second child of a list entry holds the event's text.
		TextView text = (TextView) ((ViewGroup) entries.getChildAt(0)).getChildAt(1);
		assertTrue(text.getText().toString().startsWith("Dentist"));
		// the list's own view buttons: the list again keeps its mode, Monthly opens the month grid
		list.findViewById(R.id.btnList).performClick();
		assertEquals("month", next(list).getStringExtra("mode"));
		list.findViewById(R.id.Monthly).performClick();
		assertEquals(MainActivity.class.getName(), next(list).getComponent().getClassName());
	}

	static int left(View v) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
	}

	/** Overlapping events share the column side by side; one that overlaps nothing keeps the whole width. */
	static void assertSideBySide(ViewGroup column) {
		assertEquals(3, column.getChildCount());
		int width = column.getWidth();
		assertTrue(width > 0);
		assertEquals(0, left(column.getChildAt(0)));
		assertEquals(width / 2, left(column.getChildAt(1)));
		assertEquals(0, left(column.getChildAt(2)));
		assertEquals(0, ((RelativeLayout.LayoutParams) column.getChildAt(2).getLayoutParams()).rightMargin);
		assertTrue(((RelativeLayout.LayoutParams) column.getChildAt(0).getLayoutParams()).rightMargin > 0);
	}

	/** The first load can run before the grid is laid out (no width yet): step forward and back, as a user does. */
	static void stepAndBack(android.app.Activity a) {
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.previous).performClick();
		settle();
	}

	@Test
	public void dayAndWeekPutOverlappingEventsSideBySide() throws Exception {
		event("A", at(2027, 2, 10, 9, 0), 120);
		event("B", at(2027, 2, 10, 10, 0), 120);
		event("C", at(2027, 2, 10, 14, 0), 60);

		DailyActivity day = start(DailyActivity.class, new Intent(ct, DailyActivity.class).putExtra("edate", "10-March-2027"));
		stepAndBack(day);
		assertSideBySide((ViewGroup) day.findViewById(R.id.relativeLayout3));
		// Id 100 is the block of the first event, A; tapping it opens the event with A attached.
		day.findViewById(R.id.relativeLayout3).findViewById(100).performClick();
		assertEquals("A", ((CalendarEvent) next(day).getSerializableExtra("eventobj")).getEventname());

		WeeklyActivity week = start(WeeklyActivity.class, new Intent(ct, WeeklyActivity.class)
				.putExtra("year", 2027).putExtra("month", 2).putExtra("day", 10));
		stepAndBack(week);
		assertSideBySide((ViewGroup) week.findViewById(R.id.relativeLayoutWedDay));
		// 10 March 2027 is a Wednesday, so the Thursday column stays empty.
		assertEquals(0, ((ViewGroup) week.findViewById(R.id.relativeLayoutThuDay)).getChildCount());
	}

	@Test
	public void theWeekViewShowsTheAskedWeekAndATapPlansOnTheTappedDay() {
		// next week's Sunday, whatever today is
		GregorianCalendar sunday = new GregorianCalendar();
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. From a Wednesday (4) it adds 4; from a
		// Sunday it adds 7, so the result is always the coming Sunday.
		sunday.add(Calendar.DAY_OF_MONTH, 8 - sunday.get(Calendar.DAY_OF_WEEK));
		WeeklyActivity week = start(WeeklyActivity.class, new Intent(ct, WeeklyActivity.class).putExtra("year", sunday.get(Calendar.YEAR))
				.putExtra("month", sunday.get(Calendar.MONTH)).putExtra("day", sunday.get(Calendar.DAY_OF_MONTH)));
		// The first day of the shown week is exactly the requested Sunday.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(sunday.getTime()), week.weekDays[0]);

		View column = week.findViewById(R.id.relativeLayoutSunday);
		View grid = week.findViewById(R.id.dailyLayout);
		// The horizontal centre of the Sunday column, offset by its parent's left edge, which
		// places the touch in the grid's coordinates.
		float x = ((View) column.getParent()).getLeft() + column.getLeft() + column.getWidth() / 2f;
		// The touch records the position, and the click that follows plans an event on the day
		// under it.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		grid.performClick();
		assertEquals(new SimpleDateFormat("dd-MMMM-yyyy").format(sunday.getTime()), next(week).getStringExtra("eventdate"));
	}
}
