/*
 * Fills in EVENTActivity as the conversation screen launches it, saves, and checks every stored
 * field and then the day view that opens next. A second test shows that an end time before the
 * start is refused. pickTime sets each time through the TimePickerDialog that its field opens, the
 * same path a user takes.
 */
package net.obletra.calendar;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** An event made in EVENTActivity is saved to the author's file and shows in the views. */
@RunWith(RobolectricTestRunner.class)
public class EventCreateTest extends CalendarTestBase {

	static void pickTime(View field, int hour, int minute) {
		// Clicking the field opens the dialog; the latest dialog is taken to be the one this click
		// made.
		field.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TimePickerDialog) dialog).updateTime(hour, minute);
		((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eventMadeFromAConversationIsSavedAndShown() throws Exception {
		// as the conversation screen starts it
		EVENTActivity a = start(EVENTActivity.class, new Intent(ct, EVENTActivity.class).putExtra("link", "42")
				.putExtra("business", false).putExtra("share", "A|B|").putExtra("eventdate", "10-March-2027")
				.putExtra("content", "Team meeting"));
		pickTime(a.findViewById(R.id.estart), 9, 30);
		pickTime(a.findViewById(R.id.eend), 10, 30);
		a.findViewById(R.id.erepeat).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rowFrequency).getVisibility());
		((Spinner) a.findViewById(R.id.efrequency)).setSelection(2);
		((SeekBar) a.findViewById(R.id.alarmSeek1)).setProgress(40);
		// Progress 40 reads as 20 minutes here and is stored as 20 for alarm 0 below.
		assertEquals("20 minutes before event", ((TextView) a.findViewById(R.id.alarmTime1)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.alarmsync).getVisibility());
		// sview saves, finishes the screen and starts the day view that next(a) picks up below.
		a.findViewById(R.id.sview).performClick();
		assertTrue(a.isFinishing());

		assertEquals(1, stored().size());
		CalendarEvent e = stored().get(0);
		assertEquals("Team meeting", e.getEventname());
		assertEquals("555", e.getAuthor());
		assertEquals("42", e.getLinkID());
		// The share extra "A|B|" is split on the bar, and the empty piece after the last bar is
		// not kept.
		assertEquals(Arrays.asList("A", "B"), e.getEventShare());
		// the type remembered by default is the second stored one, with its colour
		assertEquals("Task", e.getEventType());
		assertEquals(Color.rgb(0, 128, 0), e.getColor());
		// The stored time is cut to the minute before comparing, so seconds added when saving do
		// not matter; month index 2 is March.
		assertEquals(at(2027, 2, 10, 9, 30), e.getEventTime() / 60000 * 60000);
		// 9:30 to 10:30 gives 60 minutes between start and end.
		assertEquals(60 * 60000, e.getEventEnd() - e.getEventTime());
		assertTrue(e.getRepeat());
		// Spinner position 2 is stored as frequency 2, the weekly repeat that the day view checks
		// below.
		assertEquals(2, e.getFrequency());
		assertEquals(20, e.getAlarm(0));
		assertEquals(-1, e.getAlarm(1));

		// "Save and view" opens that day, and the weekly repeat shows a week later too
		DailyActivity day = start(DailyActivity.class, next(a));
		assertEquals("10-March-2027", ((TextView) day.findViewById(R.id.daytext)).getText().toString());
		// Seven taps on next move the day view from 10 to 17 March.
		for (int i = 0; i < 7; i++) day.findViewById(R.id.next).performClick();
		settle();
		assertEquals("17-March-2027", ((TextView) day.findViewById(R.id.daytext)).getText().toString());
		ViewGroup column = day.findViewById(R.id.relativeLayout3);
		// Exactly one button in the day's column: the repeated event.
		assertEquals(1, column.getChildCount());
		assertEquals("Team meeting", ((Button) column.getChildAt(0)).getText().toString());
	}

	@Test
	public void endBeforeStartIsRefused() throws Exception {
		// With no link, share or content extras the screen still opens.
		EVENTActivity a = start(EVENTActivity.class, new Intent(ct, EVENTActivity.class).putExtra("eventdate", "10-March-2027"));
		pickTime(a.findViewById(R.id.estart), 11, 0);
		pickTime(a.findViewById(R.id.eend), 10, 0);
		// Here login is the plain save; with the end before the start nothing is stored and the
		// screen stays open.
		a.findViewById(R.id.login).performClick();
		assertFalse(a.isFinishing());
		assertEquals(0, stored().size());
	}
}
