/*
 * Drives one event through the view screen's menu: edit, share, then delete. After each step it
 * checks the stored events and the calendar broadcasts the app sent. It ends by checking that an
 * edit leaves a damaged calendar file exactly as it was. choose starts ViewActivity with the
 * event, opens its menu and returns the intent it started, which the test then starts itself.
 * calendarBroadcasts filters every broadcast sent so far down to the calendar action, so a count
 * taken before a step lets a later slice hold only that step's broadcasts.
 */
package net.obletra.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Edit, share and delete through the event view's menu; each tells the app by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class EventChangeTest extends CalendarTestBase {
	/** Opens the event as the day view does and picks a menu entry (Edit, Add Photos, Delete, Share). */
	Intent choose(CalendarEvent e, int item) {
		// The event goes in as the "eventobj" extra; the name check shows the screen read it
		// before the menu is used.
		ViewActivity view = start(ViewActivity.class, new Intent(ct, ViewActivity.class).putExtra("eventobj", e));
		assertEquals(e.getEventname(), ((TextView) view.findViewById(R.id.ename)).getText().toString());
		view.findViewById(R.id.bmore).performClick();
		// Clicks by position in the latest dialog, so each index depends on the order of the
		// menu's entries.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		return next(view);
	}

	static List<Intent> calendarBroadcasts() {
		List<Intent> sent = new ArrayList<>();
		// Robolectric keeps every broadcast sent during the test, so this list only grows within a
		// test; other actions are dropped.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("net.obletra.app.CALENDAR_EVENT".equals(i.getAction())) sent.add(i);
		return sent;
	}

	static Intent lastBroadcast() {
		List<Intent> sent = calendarBroadcasts();
		// Throws when no calendar broadcast has been sent yet.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void editShareAndDeleteFromTheEventView() throws Exception {
		CalendarEvent e = event("Dentist", at(2027, 2, 10, 9, 0), 60);

		// Entry 0 opens EditActivity; the returned intent carries the event the edit screen starts
		// from.
		EditActivity edit = start(EditActivity.class, choose(e, 0));
		((EditText) edit.findViewById(R.id.ename)).setText("Dentist moved");
		// In this layout the save button has the id login.
		edit.findViewById(R.id.login).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(1, stored().size());
		CalendarEvent edited = stored().get(0);
		assertEquals("Dentist moved", edited.getEventname());
		assertEquals("Event", edited.getEventType());
		// Compares whole minutes, so seconds lost by the edit screen do not fail the test; the id
		// check shows the edit replaced the event rather than adding one.
		assertEquals(e.getEventTime() / 60000, edited.getEventTime() / 60000);
		assertEquals(e.getId(), edited.getId());
		assertEquals(1, lastBroadcast().getIntExtra("action", 0));
		assertEquals("Dentist moved", lastBroadcast().getStringExtra("title"));
		assertEquals("777", lastBroadcast().getStringExtra("to"));

		// Built with a controller rather than start so it can be paused and resumed later; setup
		// alone already sends the action 4 broadcast with the event's id.
		ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, choose(edited, 3)).setup();
		assertEquals(4, lastBroadcast().getIntExtra("action", 0));
		assertEquals(e.getId(), lastBroadcast().getLongExtra("id", 0));
		// the app's conversation picker hands back the people and the conversation
		ShareActivity.contacts = new ArrayList<>(Arrays.asList("777", "888"));
		ShareActivity.convoID = "c9";
		// Pausing and resuming makes the screen read the static contacts and convoID, as on coming
		// back from the picker, and then finish.
		share.pause().resume();
		assertTrue(share.get().isFinishing());
		CalendarEvent shared = stored().get(0);
		assertEquals(Arrays.asList("777", "888"), shared.getEventShare());
		assertEquals("c9", shared.getLinkID());

		// Counting first lets the slice below hold only the delete's broadcasts.
		int before = calendarBroadcasts().size();
		Activity delete = start(DeleteActivity.class, choose(shared, 2));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(delete.isFinishing());
		assertEquals(0, stored().size());
		// the author and each person shared with hear of it
		List<Intent> sent = calendarBroadcasts().subList(before, calendarBroadcasts().size());
		// The delete sends three broadcasts: one for the author and one for each of 777 and 888.
		// The third goes to 888 with action 2.
		assertEquals(3, sent.size());
		assertEquals(2, sent.get(2).getIntExtra("action", 0));
		assertEquals("888", sent.get(2).getStringExtra("to"));

		// an edit keeps a calendar file whose end does not read as it is, not cut to what did read
		CalendarEvent gym = event("Gym", at(2027, 2, 11, 9, 0), 60);
		// 555.cal is the author's event file; appending one zero byte gives it an end that cannot
		// be read as a record.
		File cal = new File(ct.getFilesDir(), "555.cal");
		Files.write(cal.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
		byte[] damaged = Files.readAllBytes(cal.toPath());
		EditActivity again = start(EditActivity.class, choose(gym, 0));
		((EditText) again.findViewById(R.id.ename)).setText("Gym moved");
		again.findViewById(R.id.login).performClick();
		// The file must match the damaged bytes exactly, so the edit did not rewrite it from only
		// the part that parsed.
		assertArrayEquals(damaged, Files.readAllBytes(cal.toPath()));
	}
}
