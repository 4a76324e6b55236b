package net.obletra.calendar;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The repeat rules (Utility.decodeRepeat, loadPreparedEvents) and the next occurrence (MainActivity.getNextEventDate). */
@RunWith(RobolectricTestRunner.class)
public class RepeatRulesTest extends CalendarTestBase {
	static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;

	/** 10 March 2027, a Wednesday (the second of the month), 9:00 to 10:00. */
	static CalendarEvent repeating(int frequency) {
		CalendarEvent e = unsaved("R", at(2027, 2, 10, 9, 0), 60);
		e.setRepeat(true);
		e.setFrequency(frequency);
		return e;
	}

	/** As the day and week views ask: the day's midnight. */
	static int[] on(CalendarEvent e, int year, int month, int day) {
		return Utility.decodeRepeat(new Date(at(year, month, day, 0, 0)), e);
	}

	static boolean falls(CalendarEvent e, int year, int month, int day) {
		return on(e, year, month, day)[0] == 1;
	}

	@Test
	public void eachFrequencyFallsOnItsDays() {
		assertArrayEquals(new int[]{1, 9, 0, 10, 0}, on(repeating(2), 2027, 2, 17));
		assertFalse(falls(repeating(2), 2027, 2, 18));
		assertTrue(falls(repeating(0), 2027, 2, 12));      // weekdays: Friday
		assertFalse(falls(repeating(0), 2027, 2, 13));     // not Saturday
		assertTrue(falls(repeating(1), 2027, 2, 13));      // daily
		assertTrue(falls(repeating(3), 2027, 2, 24));      // fortnightly
		assertFalse(falls(repeating(3), 2027, 2, 17));
		assertTrue(falls(repeating(4), 2027, 3, 10));      // monthly
		assertFalse(falls(repeating(4), 2027, 3, 11));
		assertTrue(falls(repeating(5), 2027, 4, 10));      // every two months
		assertFalse(falls(repeating(5), 2027, 3, 10));
		assertTrue(falls(repeating(6), 2027, 5, 10));      // quarterly
		assertFalse(falls(repeating(6), 2027, 4, 10));
		assertTrue(falls(repeating(7), 2028, 2, 10));      // yearly
		assertFalse(falls(repeating(7), 2027, 3, 10));
		assertTrue(falls(repeating(8), 2027, 3, 14));      // second Wednesday of April
		assertFalse(falls(repeating(8), 2027, 3, 7));
		assertTrue(falls(repeating(9), 2028, 2, 8));       // second Wednesday of March, next year
		assertFalse(falls(repeating(2), 2027, 2, 3));      // nothing before the start
	}

	@Test
	public void anEventOverMidnightIsClippedToEachDay() {
		CalendarEvent night = unsaved("N", at(2027, 2, 10, 22, 0), 4 * 60);
		assertArrayEquals(new int[]{1, 22, 0, 23, 59}, on(night, 2027, 2, 10));
		assertArrayEquals(new int[]{1, 0, 0, 2, 0}, on(night, 2027, 2, 11));
		assertFalse(falls(night, 2027, 2, 12));
	}

	static List<Utility.PreparedEvent> prepared(String name) {
		List<Utility.PreparedEvent> found = new ArrayList<>();
		for (Utility.PreparedEvent p : Utility.eventDB) if (p.event.getEventname().equals(name)) found.add(p);
		return found;
	}

	@Test
	public void preparedEventsGiveOneEntryADay() throws Exception {
		event("N", at(2027, 2, 10, 22, 0), 4 * 60);
		CalendarEvent work = unsaved("W", at(2027, 2, 12, 9, 0), 60);
		work.setRepeat(true);
		work.setFrequency(0);
		save(work);

		List<Utility.PreparedEvent> night = prepared("N");
		assertEquals(2, night.size());
		assertEquals(10, night.get(0).day);
		assertEquals(22, night.get(0).starthour);
		assertEquals(23, night.get(0).endhour);
		assertEquals(11, night.get(1).day);
		assertEquals(0, night.get(1).starthour);
		assertEquals(2, night.get(1).endhour);
		// weekdays step from Friday over the weekend to Monday
		assertEquals(12, prepared("W").get(0).day);
		assertEquals(15, prepared("W").get(1).day);
		// the second Wednesday of March repeats on the second Wednesday of April
		save(repeating(8));
		assertEquals(3, prepared("R").get(1).month);
		assertEquals(14, prepared("R").get(1).day);
	}

	@Test
	public void nextOccurrenceIsTheFirstAfterNowAtTheEventsTime() {
		long now = System.currentTimeMillis();
		CalendarEvent daily = unsaved("D", now - 3 * DAY - 60 * MINUTE, 30);
		daily.setRepeat(true);
		daily.setFrequency(1);
		long next = MainActivity.getNextEventDate(daily);
		assertTrue(Math.abs(daily.getEventTime() + 4 * DAY - next) < MINUTE);

		CalendarEvent weekly = unsaved("Wk", now - 10 * DAY, 30);
		weekly.setRepeat(true);
		weekly.setFrequency(2);
		assertTrue(Math.abs(weekly.getEventTime() + 14 * DAY - MainActivity.getNextEventDate(weekly)) < MINUTE);

		// a one-off keeps its time, even when past
		CalendarEvent past = unsaved("P", now - DAY, 30);
		assertEquals(now - DAY, MainActivity.getNextEventDate(past));
	}
}
