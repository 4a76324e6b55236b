/*
 * Robolectric tests of what can be done to messages and to the chat from inside the chat screen.
 * Each test starts with the static send options reset, the other account created on the server,
 * this device registered, and a chat with subject Lunch created by the other side, whose message
 * o1 is shown in ActivityViewConvo. Actions are picked as context-menu or options-menu items by
 * id; each effect is checked locally, through ActivityViewConvo.myChat and bubbles found by their
 * message-id tag, and on the other side by polling its server events until the expected fragments
 * appear.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import net.obletra.calendar.CalendarEvent;
import net.obletra.calendar.EVENTActivity;
import net.obletra.calendar.Utility;
import net.obletra.calendar.ViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Message actions and chat options in the chat screen, between this device's account (ME) and
 * another account (OTHER) played through the SIMP server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	static final String ME = "15550001";
	static final String OTHER = "15550002";

	AppHost host;
	/**
	 * The chat screen opened in setup; tests that reopen the chat replace it.
	 */
	ActivityViewConvo convo;
	/**
	 * Server id of the chat the other side creates in setup.
	 */
	String chat;

	@Before
	public void openAChatFromOther() throws Exception {
		host = new AppHost();
		// These statics outlive a test, so they are reset here to keep an expiry, schedule,
		// password or lock view left by an earlier test from applying to this one.
		SIMPBackgroundService.subSection = 0;
		SIMPBackgroundService.convo_expiry = 0;
		SIMPBackgroundService.convo_schedule = 0;
		SIMPBackgroundService.convo_password = "";
		SIMPBackgroundService.showLocked = false;
		host.server.addAccount(OTHER, "secret");
		host.register(ME, "secret");
		// Cleared before the chat arrives, so no chat from an earlier test remains in it.
		ActivityViewConvoList.activeChats.clear();
		chat = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Lunch", "type", "1");
		otherWrites("o1", "Hi there", "", "0");
		ListView list = (ListView) host.screen.findViewById(R.id.convolist_list);
		host.runUntil(() -> list.getChildCount() > 0, 10000);
		// The first row is the new chat; clicking it opens the chat screen, which must show o1
		// before the test body runs.
		list.performItemClick(list.getChildAt(0), 0, 0);
		convo = (ActivityViewConvo) host.run(ActivityViewConvo.class, 5000);
		host.runUntil(() -> bubble("o1") != null, 5000);
	}

	@After
	public void stop() {
		host.stop();
	}

	void otherWrites(String mid, String text, String pass, String attempts) {
		// pass is sent in the form password:hint and attempts as the number of tries allowed, as
		// the tests use them; an empty pass with 0 attempts is used for plain messages.
		host.server.call("message", "number", OTHER, "chat", chat, "mid", mid, "text", text, "pass", pass, "attempts", attempts);
	}

	String otherFetches() {
		return host.server.call("getEvents", "number", OTHER);
	}

	boolean otherGets(String... parts) {
		// Text from every poll is kept, so parts that arrive in different polls still count;
		// polling ends when all parts have been seen or after five seconds.
		StringBuilder seen = new StringBuilder();
		return host.runUntil(() -> {
			seen.append(otherFetches());
			for (String part : parts) if (!seen.toString().contains(part)) return false;
			return true;
		}, 5000);
	}

	View bubble(String mid) {
		// Message rows carry their message id as tag; a row scrolled out of the list is not a
		// child, so the result can then be null.
		return ((ListView) convo.findViewById(R.id.chatitems)).findViewWithTag(mid);
	}

	String bubbleTexts(String mid) {
		StringBuilder sb = new StringBuilder();
		AppHost.collectTexts(bubble(mid), sb);
		return sb.toString();
	}

	/** Long-press on the message, then the menu entry. */
	void messageAction(String mid, int item) {
		// The context menu is opened on the bubble so the item that follows applies to that
		// message; the item is given by its numeric id, then the looper runs 100 ms.
		convo.openContextMenu(bubble(mid));
		convo.onContextItemSelected(new RoboMenuItem(item));
		host.runUntil(() -> true, 100);
	}

	void yes() {
		// Clicks the positive button of the latest dialog, then clears the record so the next
		// lookup does not return this one.
		host.dialog(3000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		host.runUntil(() -> true, 100);
	}

	ObjectChatMessage send(String text) {
		((EditText) convo.findViewById(R.id.convo_textmessage)).setText(text);
		View send = convo.findViewById(R.id.chat_btn_send);
		long now = SystemClock.uptimeMillis();
		// The send button is pressed by a touch down and a touch up 100 ms later, as a finger
		// would.
		send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
		host.runUntil(() -> true, 100);
		ObjectChat c = ActivityViewConvo.myChat;
		// A scheduled send lands in scheduled rather than messages, so the last entry of whichever
		// list is in use is returned as the message just sent.
		return c.scheduled.isEmpty() ? c.messages.get(c.messages.size() - 1) : c.scheduled.get(c.scheduled.size() - 1);
	}

	/** Back in the chat screen from a popup. */
	void backInChat() {
		// Only waits for the chat screen to be shown again; convo keeps the screen it already
		// held.
		host.run(ActivityViewConvo.class, 5000);
	}

	@Test
	public void deleteRecallDeleteSeveralPinAndCopy() {
		otherWrites("o2", "Noon?", "", "0");
		otherWrites("o3", "Or one?", "", "0");
		host.runUntil(() -> bubble("o3") != null, 5000);
		// copy
		messageAction("o1", 62);
		// Item 62 on o1 must copy its text to the clipboard.
		assertEquals("Hi there", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// pin: OTHER sees it pinned
		((CheckBox) bubble("o1").findViewById(R.id.chat_check_stick)).performClick();
		// The pin box in the bubble raises the chat's pinned count to 1, and the other side must
		// get a sticky event for o1 with on=1.
		assertEquals(1, ActivityViewConvo.myChat.stickyMessages);
		assertTrue(otherGets("ev=sticky", "mid=o1", "on=1"));
		// the filter of pinned messages shows it alone
		ShadowAlertDialog.reset();
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_filter));
		// Filter entry 1 must hide o2 while o1 stays; entry 0 shows everything again once the list
		// is scrolled to the top.
		shadowOf(host.dialog(3000)).clickOnItem(1);
		assertTrue(host.runUntil(() -> bubble("o2") == null && bubble("o1") != null, 3000));
		ShadowAlertDialog.reset();
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_filter));
		shadowOf(host.dialog(3000)).clickOnItem(0);
		((ListView) convo.findViewById(R.id.chatitems)).setSelection(0);
		assertTrue(host.runUntil(() -> bubble("o1") != null && bubble("o2") != null, 3000));
		// delete one: with two devices the user picks this device only
		SIMPBackgroundService.currentSIMPUser.myProfile.devices.add(new ObjectProfileDevice());
		// Item 1 on o1, confirmed, then the neutral button of the next dialog; the added devices
		// are removed again right after the choice.
		SIMPBackgroundService.currentSIMPUser.myProfile.devices.add(new ObjectProfileDevice());
		messageAction("o1", 1);
		yes();
		host.dialog(3000).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		SIMPBackgroundService.currentSIMPUser.myProfile.devices.clear();
		assertTrue(host.runUntil(() -> bubble("o1") == null, 3000));
		assertNull(ActivityViewConvo.myChat.lookup.get("o1"));
		// Deleting the pinned o1 brings the pinned count back to 0.
		assertEquals(0, ActivityViewConvo.myChat.stickyMessages);
		// recall an own message under 5 minutes old: gone for OTHER too
		ObjectChatMessage mine = send("Oops");
		// The message must be sent and shown before it can be recalled, so the test waits for
		// not_sent to clear and its bubble to appear.
		host.runUntil(() -> !mine.not_sent && bubble(mine.messageID) != null, 5000);
		// Item 2 recalls; the other side must get a del event for its id and the bubble goes.
		messageAction(mine.messageID, 2);
		yes();
		assertTrue(otherGets("ev=del", "mid=" + mine.messageID));
		assertNull(bubble(mine.messageID));
		// delete several
		messageAction("o2", 40);
		// Item 40 opens the multi-delete screen, whose two rows are check boxes for o2 and o3, the
		// messages left after the deletion and recall.
		host.run(MultiDelete.class, 5000);
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.chatwindow);
		assertTrue(host.runUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0) instanceof CheckBox, 5000));
		assertEquals(View.VISIBLE, rows.getChildAt(0).getVisibility());
		((CheckBox) rows.getChildAt(0)).setChecked(true);
		((CheckBox) rows.getChildAt(1)).setChecked(true);
		host.click(R.id.btnIoTDone);
		yes();
		backInChat();
		// Ticking both and confirming must leave the chat with no messages.
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.messages.isEmpty(), 5000));
	}

	@Test
	public void forwardIntoAnotherChat() {
		String dinner = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Dinner", "type", "1");
		host.server.call("message", "number", OTHER, "chat", dinner, "mid", "d1", "text", "At eight");
		// Waits until the second chat, Dinner, is filed with its one message d1.
		host.runUntil(() -> SIMPBackgroundService.currentSIMPUser.chats.size() == 2 && SIMPBackgroundService.currentSIMPUser.chats.get(1).messages.size() == 1, 5000);
		// Item 29 forwards o1.
		messageAction("o1", 29);
		PopupForward contacts = (PopupForward) host.run(PopupForward.class, 5000);
		// to a chat rather than a contact: the chat list
		contacts.goToConvo(null);
		// goToConvo leads to the chat chooser, whose rows carry each chat's server id as tag.
		host.run(PopupForwardSelect.class, 5000);
		host.screen.getWindow().getDecorView().findViewWithTag(dinner).performClick();
		convo = (ActivityViewConvo) host.run(ActivityViewConvo.class, 5000);
		assertEquals(dinner, ActivityViewConvo.myChat.serverID);
		// The forward text is put into the input, ending with the sender's number in brackets and
		// the original text; sending it must reach the other side in the Dinner chat.
		String text = ((EditText) convo.findViewById(R.id.convo_textmessage)).getText().toString();
		assertTrue(text, text.endsWith("(" + OTHER + ")\nHi there"));
		send(text);
		assertTrue(otherGets("chat=" + dinner, "Hi+there"));
	}

	@Test
	public void passwordProtectUnlockAndForwardLock() {
		// a protected message from OTHER shows locked, with its hint
		otherWrites("p1", "The code is 42", "tulip:my flower", "2");
		// p1 allows two tries with the hint after the colon; p2 allows one try and has no hint.
		otherWrites("p2", "Another secret", "rose:", "1");
		host.runUntil(() -> bubble("p2") != null, 5000);
		// While locked, the bubble must show the hint but not the text.
		assertTrue(bubbleTexts("p1"), bubbleTexts("p1").contains("my flower") && !bubbleTexts("p1").contains("The code is 42"));
		// A wrong password counts one attempt; the right one, tulip, typed into the same popup
		// then unlocks p1.
		PopupUnlockMessage popup = unlock("p1", "daisy");
		assertEquals(1, ActivityViewConvo.myChat.lookup.get("p1").pass_attempts);
		tryPassword(popup, "tulip");
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.lookup.get("p1").pass_unlocked, 5000));
		backInChat();
		assertTrue(host.runUntil(() -> bubbleTexts("p1").contains("The code is 42"), 5000));
		// the attempts run out: the message goes, and OTHER gets the pass-fail receipt
		ListView bubbles = (ListView) convo.findViewById(R.id.chatitems);
		// p2 is the last row; scrolling to the end brings its bubble into the list so its unlock
		// button can be found.
		bubbles.setSelection(bubbles.getCount() - 1);
		host.runUntil(() -> bubble("p2") != null, 3000);
		// A wrong password at p2's only try must remove p2 locally and send the other side a
		// pass-fail receipt for it.
		unlock("p2", "daisy");
		backInChat();
		assertNull(ActivityViewConvo.myChat.lookup.get("p2"));
		assertTrue(otherGets("ev=rec", "mid=p2", "type=" + ObjectReceipt.R_PASSFAIL));

		// hide and lock a message behind the account's lock password, then unlock it (locked ones show: the password was given)
		SIMPBackgroundService.currentSIMPUser.lock_password1 = "hide";
		SIMPBackgroundService.showLocked = true;
		// Item 17 locks o1 and stores the lock password on the server under o1|chat id; item 18
		// unlocks it, and the server entry must then disappear.
		messageAction("o1", 17);
		assertTrue(ActivityViewConvo.myChat.lookup.get("o1").locked);
		assertEquals("hide", host.server.accounts.get(ME).locks.get("o1|" + chat));
		host.runUntil(() -> bubble("o1") != null, 3000);
		messageAction("o1", 18);
		assertFalse(ActivityViewConvo.myChat.lookup.get("o1").locked);
		assertTrue(host.runUntil(() -> !host.server.accounts.get(ME).locks.containsKey("o1|" + chat), 3000));

		// ME protects a message with a password, and locks it from forwarding
		convo.onContextItemSelected(new RoboMenuItem(16));
		// Item 16, chosen without opening a context menu, opens the protect popup; password lily,
		// three tries and hint white must apply to the next message sent.
		PopupSetPassword protect = (PopupSetPassword) host.run(PopupSetPassword.class, 5000);
		host.type(R.id.lock_password, "lily");
		host.type(R.id.lock_attempts, "3");
		host.type(R.id.lock_hint, "white");
		protect.ok(null);
		backInChat();
		// Item 30 adds the forward lock; the other side must receive the text with pass
		// lily:white, three attempts and meta >FL> in URL-encoded form.
		convo.onContextItemSelected(new RoboMenuItem(30));
		send("Meet at six");
		assertTrue(otherGets("text=Meet+at+six", "pass=lily%3Awhite", "attempts=3", "meta=%3EFL%3E"));
	}

	PopupUnlockMessage unlock(String mid, String password) {
		// The unlock button is the last child of the bubble's item view.
		ViewGroup view = (ViewGroup) bubble(mid).findViewById(R.id.chat_item_view);
		((Button) view.getChildAt(view.getChildCount() - 1)).performClick();
		PopupUnlockMessage popup = (PopupUnlockMessage) host.run(PopupUnlockMessage.class, 5000);
		tryPassword(popup, password);
		return popup;
	}

	void tryPassword(PopupUnlockMessage popup, String password) {
		EditText field = (EditText) popup.findViewById(R.id.txtUnlockPassword);
		field.setText(password);
		// Focus is put on the field before ok, which also gets the field as its view.
		shadowOf(popup).setCurrentFocus(field);
		popup.ok(field);
	}

	/** Sets the screen's date and time pickers to the minute ms from now. */
	void pickIn(long ms) {
		Calendar at = Calendar.getInstance();
		// The pickers get the local date and minute of now plus ms; seconds are dropped, so the
		// picked time can be up to a minute earlier than now plus ms.
		at.setTimeInMillis(System.currentTimeMillis() + ms);
		((DatePicker) host.screen.findViewById(R.id.sched_date)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		((TimePicker) host.screen.findViewById(R.id.sched_time)).setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		((TimePicker) host.screen.findViewById(R.id.sched_time)).setCurrentMinute(at.get(Calendar.MINUTE));
	}

	@Test
	public void expiryAndScheduling() {
		// a message that expires
		convo.onContextItemSelected(new RoboMenuItem(10));
		// Item 10 sets an expiry about two minutes ahead; convo_expiry must then lie in the
		// future, and the next message carries it to the other side as expiry.
		PopupSetExpiry expiry = (PopupSetExpiry) host.run(PopupSetExpiry.class, 5000);
		pickIn(120000);
		expiry.ok(null);
		backInChat();
		assertTrue(SIMPBackgroundService.convo_expiry > System.currentTimeMillis());
		ObjectChatMessage fading = send("Gone soon");
		assertTrue(otherGets("text=Gone+soon", "expiry=" + fading.expiryTime));
		// two scheduled ones: held by the server, listed here
		for (String text : Arrays.asList("Wake up", "Never mind")) {
			// Item 11 schedules each of the two messages about three minutes ahead; both must stay
			// in the chat's scheduled list.
			convo.onContextItemSelected(new RoboMenuItem(11));
			PopupSetSchedule schedule = (PopupSetSchedule) host.run(PopupSetSchedule.class, 5000);
			pickIn(180000);
			schedule.ok(null);
			backInChat();
			send(text);
		}
		assertEquals(2, ActivityViewConvo.myChat.scheduled.size());
		// The second scheduled message, kept so it can later be shown never to arrive.
		ObjectChatMessage cancelled = ActivityViewConvo.myChat.scheduled.get(1);
		host.click(R.id.convo_btnScheduled);
		PopupViewScheduled list = (PopupViewScheduled) host.run(PopupViewScheduled.class, 5000);
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.chatwindow);
		// Row 1 being visible shows that both scheduled messages are listed.
		assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
		// reschedule the first one minute later, cancel the second
		list.openContextMenu(rows.getChildAt(0));
		// Context item 2 on row 0 reschedules it four minutes ahead; item 1 on row 1, confirmed,
		// cancels the second one.
		list.onContextItemSelected(new RoboMenuItem(2));
		PopupChangeSchedule change = (PopupChangeSchedule) host.run(PopupChangeSchedule.class, 5000);
		pickIn(240000);
		change.ok(null);
		host.run(PopupViewScheduled.class, 5000);
		ShadowAlertDialog.reset();
		list.openContextMenu(rows.getChildAt(1));
		list.onContextItemSelected(new RoboMenuItem(1));
		yes();
		assertEquals(1, ActivityViewConvo.myChat.scheduled.size());
		list.onBackPressed();
		backInChat();
		// Nothing scheduled may reach the other side yet, so otherGets must use up its five
		// seconds and return false.
		assertFalse(otherGets("Wake+up"));

		// four minutes later: the first is delivered, the expired one is gone on both sides
		host.server.skew = 300000;
		// With server skew 300000 ms, beyond both the four-minute schedule and the two-minute
		// expiry, the other side must get Wake up and the delete of the expired message, and never
		// the cancelled one.
		assertTrue(otherGets("text=Wake+up", "ev=del", "mid=" + fading.messageID));
		assertFalse(otherGets("Never+mind"));
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.scheduled.isEmpty() && ActivityViewConvo.myChat.lookup.get(fading.messageID) == null, 5000));
		// Locally the scheduled list empties, the expired message goes, and the delivered
		// scheduled text becomes the last message.
		assertEquals("Wake up", ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1).Message);
	}

	@Test
	public void pollVotesAndCountsOnBothSides() {
		SIMPBackgroundService.isConnected = 1;
		// Item 12 creates a poll with a title and two answers; the other side must receive it as
		// POLL{|Where?|Pizza|Sushi in URL-encoded form.
		convo.onContextItemSelected(new RoboMenuItem(12));
		PopupCreatePoll popup = (PopupCreatePoll) host.run(PopupCreatePoll.class, 5000);
		host.type(R.id.txtPollTitle, "Where?");
		host.type(R.id.txtPollAnswer1, "Pizza");
		host.type(R.id.txtPollAnswer2, "Sushi");
		popup.ok(null);
		backInChat();
		ObjectChatMessage poll = ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1);
		assertTrue(otherGets("text=POLL%7B%7CWhere%3F%7CPizza%7CSushi"));
		// The other side votes for answer 1 through the server.
		host.server.call("votePoll", "number", OTHER, "chat", chat, "mid", poll.messageID, "vote", "1");
		host.runUntil(() -> bubble(poll.messageID) != null, 5000);
		// ME votes in the bubble and then sees the counts
		ViewGroup view = (ViewGroup) bubble(poll.messageID).findViewById(R.id.chat_item_view);
		// Waits until that vote is in the message text as |0|1|0| before this device votes.
		assertTrue(host.runUntil(() -> poll.Message.contains("|0|1|0|"), 5000));
		((Button) view.getChildAt(view.getChildCount() - 1)).performClick();
		// After this device's vote through the bubble's last button, each answer must show one
		// vote, and the other side must receive the new counts in a poll event.
		assertTrue(host.runUntil(() -> bubbleTexts(poll.messageID).contains("Pizza: 1 votes") && bubbleTexts(poll.messageID).contains("Sushi: 1 votes"), 5000));
		assertTrue(otherGets("ev=poll", "%7C1%7C1%7C1%7C0%7C0"));
	}

	@Test
	public void deliveryDetailsAndMonitors() {
		// a monitor: when OTHER reads, a message goes into the chat
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_addmonitor));
		host.run(PopupMonitorConvo.class, 5000);
		// A monitor on read: the first contact in the chooser is picked, and the typed text is
		// what gets posted when that contact reads.
		host.click(R.id.lbl_popup_monitor_convo_radio_read);
		ShadowAlertDialog.reset();
		host.click(R.id.lbl_popup_monitor_convo_btn_sel_contact);
		shadowOf(host.dialog(3000)).clickOnItem(0);
		host.type(R.id.txt_popup_monitor_convo_content, "Olga has read it");
		((PopupMonitorConvo) host.screen).ok(null);
		backInChat();
		// The monitor becomes the chat's second message, holding param_1 set to the other side's
		// number.
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.messages.size() == 2, 5000));
		assertTrue(ActivityViewConvo.myChat.messages.get(1).Message.contains("param_1=" + OTHER));

		ObjectChatMessage ping = send("Ping");
		// sent to OTHER but not yet delivered: the delivery details list OTHER as pending
		assertTrue(host.runUntil(() -> ping.receipts.stream().anyMatch(r -> r.rtype == ObjectReceipt.R_SENT && r.number.equals(OTHER)), 5000));
		messageAction(ping.messageID, 4);
		host.run(PopupViewDLR.class, 5000);
		assertTrue(host.describe().contains(convo.getString(R.string.pendingfield) + " " + OTHER));
		host.screen.onBackPressed();
		backInChat();
		assertTrue(otherGets("text=Ping"));
		// The other side marking Ping read fires the monitor, whose text must become the last
		// message locally and reach the other side.
		host.server.call("readMessages", "number", OTHER, "chat", chat, "mids", ping.messageID);
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1).Message.equals("Olga has read it"), 5000));
		assertTrue(otherGets("text=Olga+has+read+it"));
		// the delivery details list OTHER under read
		messageAction(ping.messageID, 4);
		host.run(PopupViewDLR.class, 5000);
		String details = host.describe();
		assertTrue(details, details.contains(convo.getString(R.string.messagereadfield)) && details.contains(OTHER));
		// view monitors lists the monitor, not the chat's messages
		host.screen.onBackPressed();
		backInChat();
		// View monitors must show the monitor's bubble while o1 and Ping are hidden.
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_viewmonitors));
		String monitor = ActivityViewConvo.myChat.messages.get(1).messageID;
		assertTrue(host.runUntil(() -> bubble(monitor) != null, 3000));
		assertTrue(bubble("o1") == null && bubble(ping.messageID) == null);
	}

	@Test
	public void calendarEventMadeInTheAppRingsItsReminder() throws Exception {
		// Item 45 opens the calendar's event editor.
		convo.onContextItemSelected(new RoboMenuItem(45));
		host.run(EVENTActivity.class, 5000);
		host.type(R.id.ename, "Dentist");
		// tomorrow from 12:00 to 13:00, reminded 20 minutes before
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		host.click(R.id.edate);
		// The date dialog is the latest dialog shown; it is set to tomorrow and confirmed, then
		// start and end are set to 12:00 and 13:00 through the time dialogs.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int id : new int[] { R.id.estart, R.id.eend }) {
			host.click(id);
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(id == R.id.estart ? 12 : 13, 0);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		((SeekBar) host.screen.findViewById(R.id.alarmSeek1)).setProgress(40);
		// The alarm is expected at 11:40, so progress 40 on the first reminder bar must stand for
		// 20 minutes before the start; clicking R.id.login saves the event.
		host.click(R.id.login);

		// The last RTC_WAKEUP alarm scheduled is taken as the reminder.
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (a.getType() == AlarmManager.RTC_WAKEUP) alarm = a;
		day.set(Calendar.HOUR_OF_DAY, 11);
		day.set(Calendar.MINUTE, 40);
		// Compared in whole minutes: tomorrow at 11:40, 20 minutes before the 12:00 start.
		assertEquals(day.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		// it goes off: the event opens, ringing the device's alarm tone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The alarm tone is given a one-second entry so the media player can play it; sending the
		// alarm's intent must open the event view with its snooze button shown.
		alarm.operation.send();
		ViewActivity ring = (ViewActivity) host.run(ViewActivity.class, 5000);
		assertEquals("Dentist", ((TextView) ring.findViewById(R.id.ename)).getText().toString());
		assertEquals(View.VISIBLE, ring.findViewById(R.id.btnSnooze).getVisibility());
	}

	@Test
	public void calendarEventSharedIntoTheChatAndHolidayRegions() throws Exception {
		convo.onContextItemSelected(new RoboMenuItem(45));
		host.run(EVENTActivity.class, 5000);
		host.type(R.id.ename, "Team lunch");
		for (int id : new int[] { R.id.estart, R.id.eend }) {
			host.click(id);
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(id == R.id.estart ? 12 : 13, 0);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// After saving, the other side must get a CALEVENT{ message from this number, and the
		// server must hold an event keyed from the other side and this number.
		host.click(R.id.login);
		// the calendar's broadcast reaches the app's receiver: the event goes to the server and into the chat
		assertTrue(otherGets("text=CALEVENT%7B" + ME + "%3A"));
		assertTrue(host.runUntil(() -> host.server.calendarEvents.keySet().stream().anyMatch(k -> k.startsWith(OTHER + "|" + ME + "|")), 3000));

		// the event's bubble in the chat opens it in the calendar, which opens the chat again
		long id = Utility.readCalendarEvent(host.app).get(0).getId();
		// The id of the first stored calendar event is sent back in a message, which the chat must
		// render with the event's title.
		otherWrites("ev1", "CALEVENT{" + ME + ":" + id + "}", "", "0");
		host.runUntil(() -> bubble("ev1") != null, 5000);
		assertTrue(bubbleTexts("ev1"), bubbleTexts("ev1").contains("Title: Team lunch"));
		ViewGroup view = (ViewGroup) bubble("ev1").findViewById(R.id.chat_item_view);
		// The bubble's last child opens the event in ViewActivity.
		view.getChildAt(view.getChildCount() - 1).performClick();
		ViewActivity calendar = (ViewActivity) host.run(ViewActivity.class, 5000);
		// shared from the calendar with a contact outside its chat: asked first, the contact joins the chat
		String third = "15550003";
		// The third account, added as a contact, is the last row of the share list; ticking it and
		// confirming must bring it into the chat, which the server shows as a chat event for it.
		host.server.addAccount(third, "secret");
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, third, 0, "Tom", "Tom", "", "", "", ""));
		calendar.openShare(null);
		CalConnectShare share = (CalConnectShare) host.run(CalConnectShare.class, 5000);
		LinearLayout rows = (LinearLayout) share.findViewById(R.id.contactlist);
		assertTrue(host.runUntil(() -> rows.getChildAt(rows.getChildCount() - 1) instanceof ViewContactItem, 5000));
		((ViewContactItem) rows.getChildAt(rows.getChildCount() - 1)).select.setChecked(true);
		share.doStart(null);
		yes();
		assertTrue(host.server.call("getEvents", "number", third).contains("ev=chat"));
		host.runUntil(() -> bubble("ev1") != null, 5000);
		view.getChildAt(view.getChildCount() - 1).performClick();
		calendar = (ViewActivity) host.run(ViewActivity.class, 5000);
		// openConvo must start a new chat screen for the same chat server id.
		calendar.openConvo(null);
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityViewConvo && host.screen != convo, 5000));
		assertEquals(chat, ActivityViewConvo.myChat.serverID);

		// holiday regions, as the account's session start loads them
		assertTrue(host.runUntil(() -> PopupCalendarSources.locations.size() == 3, 5000));
		// Three regions are loaded; ticking the first and pressing done must store US,United
		// States for the account.
		host.open(new Intent(host.app, PopupCalendarSources.class));
		LinearLayout regions = (LinearLayout) host.screen.findViewById(R.id.chatwindow);
		((CheckBox) regions.getChildAt(0)).setChecked(true);
		PopupCalendarSources sources = (PopupCalendarSources) host.screen;
		sources.done(null);
		assertTrue(host.runUntil(() -> sources.isFinishing(), 5000));
		assertEquals("US,United States", SIMPBackgroundService.currentSIMPUser.calendarRegions);
		ArrayList<CalendarEvent> holidays = new ArrayList<CalendarEvent>();
		// Loading the extra events must then give two holidays, only from the ticked region, the
		// second being Independence Day.
		Utility.loadExtraEvents(host.app, holidays, false);
		// only the ticked region's
		assertEquals(2, holidays.size());
		assertEquals("Independence Day", holidays.get(1).getEventname());
		// kept with the account: still ticked after a restart
		host.restart();
		// After a restart the first region must still be ticked.
		host.run(ActivityViewConvoList.class, 20000);
		host.open(new Intent(host.app, PopupCalendarSources.class));
		assertTrue(((CheckBox) ((LinearLayout) host.screen.findViewById(R.id.chatwindow)).getChildAt(0)).isChecked());
	}

	@Test
	public void chatOptions() throws Exception {
		String third = "15550003";
		host.server.addAccount(third, "secret");
		// subject
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_changeSubject));
		ChangeSubject subject = (ChangeSubject) host.run(ChangeSubject.class, 5000);
		// The new subject must reach the other side in a members event.
		host.type(R.id.convo_subject, "Dinner");
		subject.ok(null);
		backInChat();
		assertTrue(otherGets("ev=members", "subject=Dinner"));
		// add a member from the contacts
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, third, 0, "Tom", "Tom", "", "", "", ""));
		// The third account, added to the contacts, is the last row of the add-to-chat list;
		// clicking it and starting must add it after the other side.
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_addct));
		host.run(PopupAddToConvo.class, 5000);
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.contactlist);
		assertTrue(host.runUntil(() -> rows.getChildAt(rows.getChildCount() - 1) instanceof ViewContactItem, 5000));
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		((PopupAddToConvo) host.screen).doStart(null);
		backInChat();
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.contacts.equals(Arrays.asList(OTHER, third)), 5000));
		assertTrue(host.server.call("getEvents", "number", third).contains("ev=chat"));
		// privacy
		ShadowAlertDialog.reset();
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_privacy));
		// Privacy entry 1, confirmed, must send the other side a members event whose meta carries
		// >L4>.
		shadowOf(host.dialog(3000)).clickOnItem(1);
		yes();
		assertTrue(otherGets("ev=members", "meta=%3EL4%3E"));
		// the filter shows pinned messages only, then all again
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_filter));
		shadowOf(host.dialog(3000)).clickOnItem(1);
		assertTrue(host.runUntil(() -> bubble("o1") == null, 5000));
		ShadowAlertDialog.reset();
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_filter));
		shadowOf(host.dialog(3000)).clickOnItem(0);
		assertTrue(host.runUntil(() -> bubble("o1") != null, 5000));
		// a background from the gallery
		String picture = host.app.getFilesDir() + "/sky.png";
		ContactsTest.writePng(picture);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, ContactsTest.provider(new String[] { MediaStore.Images.Media.DATA }, picture));
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_background));
		// The gallery result is fed straight back to the screen; the picture path must be stored
		// under the ttid and chat id.
		shadowOf(convo).receiveResult(shadowOf(convo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(picture, convo.getSharedPreferences("image_paths", 0).getString("image_path" + SIMPBackgroundService.ttid + "_" + chat, ""));
		// OTHER takes the third member out; then ME leaves
		host.server.call("kickContactFromChat", "number", OTHER, "chat", chat, "contact", third);
		// After the other side removes the third member only it remains; leaving then marks the
		// chat left and sends empty contacts to the other side.
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.contacts.equals(Arrays.asList(OTHER)), 5000));
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_leave));
		assertTrue(ActivityViewConvo.myChat.left);
		assertTrue(otherGets("ev=members", "contacts=&"));
		// archive closes the chat
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_archive));
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		// Archive closes the screen and flags the chat archived.
		assertTrue(SIMPBackgroundService.currentSIMPUser.chats.get(0).archived);
		// deleted, the chat leaves this device
		SIMPBackgroundService.authorizedResume = true;
		// authorizedResume is set before the chat is reopened by its convoID; delete, confirmed,
		// must finish the screen and remove the chat.
		convo = (ActivityViewConvo) host.open(new Intent(host.app, ActivityViewConvo.class).putExtra("convoID", chat));
		convo.onOptionsItemSelected(new RoboMenuItem(R.id.convomenu_delete));
		yes();
		assertTrue(convo.isFinishing());
		assertTrue(SIMPBackgroundService.currentSIMPUser.chats.isEmpty());
	}

	@Test
	public void customIconsAreMadeSentAndDeleted() throws Exception {
		// an icon from a gallery picture, with its key word
		String picture = host.app.getFilesDir() + "/smile.png";
		ContactsTest.writePng(picture);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, ContactsTest.provider(new String[] { MediaStore.Images.Media.DATA }, picture));
		// Item 20 opens the icon manager; a gallery pick plus the keyword smile must make one
		// icon, also stored on the server.
		convo.onContextItemSelected(new RoboMenuItem(20));
		PopupManageCustomIcons make = (PopupManageCustomIcons) host.run(PopupManageCustomIcons.class, 5000);
		make.browse(null);
		shadowOf(make).receiveResult(shadowOf(make).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		host.type(R.id.icon_keywords, "smile");
		make.ok(null);
		backInChat();
		assertEquals(1, host.server.icons.size());
		int id = SIMPBackgroundService.currentSIMPUser.icons.icons.get(0).id;
		// the strip shows it; its word in a message goes as the icon
		LinearLayout strip = (LinearLayout) convo.findViewById(R.id.convo_icons);
		assertTrue(host.runUntil(() -> strip.findViewWithTag(Integer.toString(id)) != null, 5000));
		// The keyword in a sent text is replaced by [[I#id]], the form the other side receives.
		assertEquals("I [[I#" + id + "]]", send("I smile").Message);
		assertTrue(otherGets("I+%5B%5BI%23" + id + "%5D%5D"));
		// the icon drawn in OTHER's message
		otherWrites("o2", "[[I#" + id + "]]", "", "0");
		assertTrue(host.runUntil(() -> bubble("o2") != null, 5000));
		// The other side's message holding the icon code must show as text carrying exactly one
		// ImageSpan.
		TextView text = AttachTest.find(bubble("o2"), TextView.class, "[[I#");
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

		// Item 28 opens icon deletion; clicking the icon's tagged row and confirming must remove
		// it locally and then on the server.
		convo.onContextItemSelected(new RoboMenuItem(28));
		host.run(PopupDeleteIcons.class, 5000);
		host.screen.findViewById(R.id.icon_list).findViewWithTag(Integer.toString(id)).performClick();
		yes();
		assertTrue(SIMPBackgroundService.currentSIMPUser.icons.icons.isEmpty());
		assertTrue(host.runUntil(() -> host.server.icons.isEmpty(), 5000));
	}
}
