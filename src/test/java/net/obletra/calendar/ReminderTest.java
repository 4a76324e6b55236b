/*
 * Schedules reminders for two saved events and checks that the earliest trigger is the one set.
 * Firing it opens ViewActivity in its ringing state, and Dismiss and Snooze each change the stored
 * events and the next alarm. near allows two seconds of drift, because the test reads the clock a
 * moment before or after the app does.
 */
package net.obletra.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

/** The earliest reminder is scheduled, opens the event, and Dismiss or Snooze act on it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends CalendarTestBase {
	/**
	 * Milliseconds in a minute and in a day.
	 */
	static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;

	static void near(long expected, long actual) {
		assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 2000);
	}

	@Test
	public void earliestReminderRingsThenDismissMovesOnAndSnoozeCopies() throws Exception {
		// The user list is set to the author 555 before anything is saved.
		MainActivity.setAllUsers(new ArrayList<>(Arrays.asList("555")));
		long now = System.currentTimeMillis();
		// daily since five days ago, next due in an hour, reminder 10 minutes before
		long next = (now + 60 * MINUTE) / MINUTE * MINUTE;
		// Starting five days before next, a daily repeat falls on next as its first occurrence
		// after now.
		CalendarEvent pills = unsaved("Pills", next - 5 * DAY, 15);
		pills.setRepeat(true);
		pills.setFrequency(1);
		pills.setAlarm(0, 10);
		save(pills);
		CalendarEvent later = unsaved("Later", now + 3 * 60 * MINUTE, 30);
		// Later's reminder is at its start, three hours away, so the Pills reminder at next minus
		// 10 minutes, about 50 minutes away, comes first.
		later.setAlarm(0, 0);
		save(later);

		ShadowAlarmManager alarms = shadowOf(ct.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// getNextScheduledAlarm gives the alarm with the earliest trigger, so this checks which
		// reminder won.
		near(next - 10 * MINUTE, alarm.getTriggerAtMs());

		// the alarm goes off: the receiver opens the event, ringing
		alarm.operation.send();
		settle();
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), ring.getComponent().getClassName());
		assertTrue(ring.getBooleanExtra("wake", false));
		// the device's alarm tone plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ct, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The default alarm tone is registered with ShadowMediaPlayer first so the ringing screen
		// can play it under Robolectric.
		ViewActivity view = start(ViewActivity.class, ring);
		Button ok = view.findViewById(R.id.btnOk);
		assertEquals("Dismiss", ok.getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.btnSnooze).getVisibility());
		// Dismiss moves the repeating event to its next occurrence and keeps its 15 minute length.
		ok.performClick();
		CalendarEvent moved = stored("Pills");
		near(next, moved.getEventTime());
		assertEquals(15 * MINUTE, moved.getEventEnd() - moved.getEventTime());

		// snoozing the same reminder makes a one-off copy ten minutes on
		start(ViewActivity.class, ring).findViewById(R.id.btnSnooze).performClick();
		// The copy is found by its suffixed name; with the original and Later it makes three
		// stored events.
		CalendarEvent snoozed = stored("Pills - snoozed");
		assertEquals("SNOOZE", snoozed.getEventType());
		assertFalse(snoozed.getRepeat());
		near(System.currentTimeMillis() + 10 * MINUTE, snoozed.getEventTime());
		assertEquals(0, snoozed.getAlarm(0));
		assertEquals(3, stored().size());
		// The snoozed copy, about ten minutes away, now has the earliest alarm.
		near(snoozed.getEventTime(), alarms.getNextScheduledAlarm().getTriggerAtMs());
	}
}
