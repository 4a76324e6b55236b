package net.obletra.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.obletra.app.SIMPBackgroundService;
import net.obletra.app.SIMPUser;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

/** Shared set-up of the calendar tests: one author, an empty calendar, events made through Utility. */
public abstract class CalendarTestBase {
	Context ct;

	@Before
	public void resetCalendar() {
		ct = RuntimeEnvironment.getApplication();
		// the views load their events in an AsyncTask: run it in place
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity.author = "555";
		MainActivity.business = false;
		MainActivity.killMe = false;
		MainActivity.setAllUsers(new ArrayList<String>());
		ct.deleteFile("555.cal");
		ct.deleteFile("555.cal.types");
		Utility.eventDB = new ArrayList<>();
		// the app enters the calendar logged in; its receiver files the events for that user
		SIMPBackgroundService.currentSIMPUser = new SIMPUser();
		SIMPBackgroundService.currentSIMPUser.number = "555";
	}

	/** A social event of the author from start for the given minutes, alarms off, not saved yet. */
	static CalendarEvent unsaved(String name, long start, int minutes) {
		CalendarEvent e = new CalendarEvent();
		e.setEventname(name);
		e.setEventType("Event");
		e.setEventTime(start);
		e.setEventDate(start);
		e.setEventEnd(start + minutes * 60000L);
		e.setLinkID("0");
		e.setEventShare(new ArrayList<>(Arrays.asList("777")));
		for (int i = 0; i < 4; i++) e.setAlarm(i, -1);
		return e;
	}

	/** Saves a new event as the app does. */
	CalendarEvent save(CalendarEvent e) throws Exception {
		Utility.EventCreated(e.getEventTime() + e.getEventname().hashCode(), MainActivity.author, e, ct);
		return e;
	}

	CalendarEvent event(String name, long start, int minutes) throws Exception {
		return save(unsaved(name, start, minutes));
	}

	CalendarEvent stored(String name) throws Exception {
		for (CalendarEvent e : stored()) if (e.getEventname().equals(name)) return e;
		return null;
	}

	static long at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	ArrayList<CalendarEvent> stored() throws Exception {
		return Utility.readCalendarEvent(ct);
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		settle();
		return controller.get();
	}

	/** Lets the background loads, posted work and layout finish. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
