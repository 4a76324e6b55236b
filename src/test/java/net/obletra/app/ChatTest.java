/*
 * Robolectric tests drive the chat list, the chat screen and the new-chat and delete popups
 * through clicks, touch events, typed text and editor actions, while the other account acts only
 * by calling named operations on the server that AppHost holds. Before each test, registerBoth
 * resets the static state that SIMPBackgroundService and ActivityViewConvoList keep, then
 * registers ME through the screens, and stop shuts the host down after it. Results are read three
 * ways: text gathered from the view tree, fields of the static current chat and user, and the
 * event text OTHER would fetch from the server. Work in the app finishes later than the action
 * that starts it, so the tests wait with host.runUntil, which polls a condition under a time limit
 * in milliseconds, and assert on its outcome.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chats between this device's account (ME, registered through the screens) and another account
 * (OTHER), which the tests play through the SIMP server stand-in's own operations.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	static final String ME = "15550001";
	static final String OTHER = "15550002";

	AppHost host;

	@Before
	public void registerBoth() throws Exception {
		host = new AppHost();
		// a new process starts on the chats tab, no chat open, no banners
		SIMPBackgroundService.subSection = 0;
		// OTHER gets an account on the server but no device of its own, and it exists before ME
		// registers.
		host.server.addAccount(OTHER, "secret");
		// These fields are static, so without these resets they could keep values that an earlier
		// test set in the same class loader; the resets come before register so the first screen
		// ME lands on already sees them.
		ActivityViewConvoList.activeChats.clear();
		SIMPBackgroundService.noNotificationChat = "0";
		SIMPBackgroundService.liveChatID = "";
		SIMPBackgroundService.broadcasts.clear();
		host.register(ME, "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	/** OTHER starts a chat with ME and writes into it; returns the chat's server id. */
	String otherStartsChat(String subject, String... texts) {
		// The chat is created as OTHER with ME as its only contact and type "1"; the returned
		// server id is what later calls name the chat by. Message ids are built from OTHER's
		// number and the index, so texts "Hi there" and "Noon?" get mids OTHER-0 and OTHER-1, and
		// the tests find their bubbles by those tags.
		String id = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", subject, "type", "1");
		for (int i = 0; i < texts.length; i++) otherWrites(id, OTHER + "-" + i, texts[i]);
		return id;
	}

	void otherWrites(String chat, String mid, String text) {
		host.server.call("message", "number", OTHER, "chat", chat, "mid", mid, "text", text);
	}

	/** What OTHER's device fetches from the server now. */
	String otherFetches() {
		// The reply is form-encoded event text, which is why the tests look for fragments such as
		// "ev=rec" or "text=See+you+there" with spaces written as plus signs.
		return host.server.call("getEvents", "number", OTHER);
	}

	ListView list() {
		return (ListView) host.screen.findViewById(R.id.convolist_list);
	}

	ListView bubbles() {
		return (ListView) host.screen.findViewById(R.id.chatitems);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Checks on this string, such as the unread count matching "\n  1", depend on how
		// AppHost.collectTexts joins the texts of nested views.
		AppHost.collectTexts(v, sb);
		return sb.toString();
	}

	/** The row of the message in the chat screen. */
	View bubble(String mid) {
		// Each bubble row is tagged with its message id, and the lookup returns null until that
		// row has been drawn, which is why callers wait for it before using it.
		return bubbles().findViewWithTag(mid);
	}

	int tick(String mid) {
		// The status icon is identified by the resource id its drawable was made from, read
		// through the Robolectric shadow, so callers compare it with R.drawable.mail_read or
		// mail_unread; a bubble that is not shown yet makes this throw.
		return shadowOf(((ImageView) bubble(mid).findViewById(R.id.chat_item_status)).getDrawable()).getCreatedFromResId();
	}

	void openFirstChat() {
		// Only the first row is opened, so callers have a single chat in the list at this point.
		host.runUntil(() -> list().getChildCount() > 0, 10000);
		list().performItemClick(list().getChildAt(0), 0, 0);
		host.run(ActivityViewConvo.class, 5000);
	}

	void tapSend() {
		View send = host.screen.findViewById(R.id.chat_btn_send);
		long now = SystemClock.uptimeMillis();
		// The button gets a full down and up touch pair at (0, 0), with the up event 100 ms after
		// the down, rather than a click call.
		send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void aChatAnotherAccountStartsShowsInTheListUnread() {
		otherStartsChat("Lunch", "Hi there");
		// The row count and the message text are polled together, so the check cannot pass on a
		// row drawn before the message reached it.
		assertTrue(host.runUntil(() -> list().getChildCount() == 1 && texts(list()).contains("Hi there"), 10000));
		String row = texts(list().getChildAt(0));
		assertTrue(row, row.contains("Lunch"));
		// The "\n  1" at the row's end is the unread count as collectTexts renders it: one unread
		// message.
		assertTrue(row, row.contains("\n  1"));
		// the chat is kept on the device: a new process loads it back
		SIMPBackgroundService.loadDataX(SIMPBackgroundService.currentSIMPUser, host.app);
		ObjectChat kept = SIMPBackgroundService.currentSIMPUser.chats.get(0);
		assertEquals("Lunch Hi there 1", kept.subject + " " + kept.messages.get(0).Message + " " + kept.newMessages);
		// the server's notices show as banners
		host.server.broadcast("Maintenance at midnight");
		assertTrue(host.runUntil(() -> texts(host.screen.findViewById(R.id.convolist_banners)).contains("Maintenance at midnight"), 5000));
	}

	@Test
	public void openAChatAndReadItsMessages() {
		String chat = otherStartsChat("Lunch", "Hi there", "Noon?");
		openFirstChat();
		String shown = texts(bubbles());
		assertTrue(shown, shown.contains("Hi there") && shown.contains("Noon?"));
		// OTHER-1 is the second text, "Noon?", and its bubble carries the read icon once the chat
		// is open.
		assertEquals(R.drawable.mail_read, tick(OTHER + "-1"));
		// opening it read the messages: OTHER gets the read receipts
		assertTrue(host.runUntil(() -> ActivityViewConvo.myChat.newMessages == 0, 5000));
		host.runUntil(null, 2500);
		String fetched = otherFetches();
		assertTrue(fetched, fetched.contains("ev=rec") && fetched.contains("mid=" + OTHER + "-1") && fetched.contains("type=1"));
		// a date row, and tapping a bubble shows its time
		assertEquals("DATEMARK", bubbles().getAdapter().getView(0, null, bubbles()).getTag());
		ViewGroup message = (ViewGroup) bubble(OTHER + "-1").findViewById(R.id.chat_item_view);
		message.performClick();
		// The first child of the message view is its time label, which this asserts becomes
		// visible and non-empty after the tap.
		TextView time = (TextView) message.getChildAt(0);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertFalse(time.getText().toString().isEmpty());
		assertEquals(chat, ActivityViewConvo.myChat.serverID);
	}

	@Test
	public void sendATextItReachesTheOtherAccountAndTheTicksFollow() {
		String chat = otherStartsChat("Lunch", "Hi there");
		openFirstChat();
		EditText box = (EditText) host.screen.findViewById(R.id.convo_textmessage);
		// an empty message is not sent
		int before = ActivityViewConvo.myChat.messages.size();
		// The send action on an empty box adds nothing to the chat's messages.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(before, ActivityViewConvo.myChat.messages.size());

		box.setText("See you there");
		tapSend();
		ObjectChatMessage sent = ActivityViewConvo.myChat.messages.get(before);
		assertEquals("See you there", sent.Message);
		assertTrue(host.runUntil(() -> texts(bubbles()).contains("See you there"), 3000));
		// not_sent clears once the server has accepted the message, and only then is its text
		// looked for in what OTHER fetches.
		assertTrue(host.runUntil(() -> !sent.not_sent, 5000));
		String fetched = otherFetches();
		assertTrue(fetched, fetched.contains("text=See+you+there"));
		// OTHER's device took it: delivered
		assertTrue(host.runUntil(() -> tick(sent.messageID) == R.drawable.mail_unread, 5000));
		// OTHER opens the chat: read
		host.server.call("readMessages", "number", OTHER, "chat", chat, "mids", sent.messageID);
		assertTrue(host.runUntil(() -> tick(sent.messageID) == R.drawable.mail_read, 5000));

		// the send key sends too
		box.setText("Bringing cake");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// otherFetches is called again on each poll until the second text shows up.
		assertTrue(host.runUntil(() -> otherFetches().contains("Bringing+cake"), 5000));
	}

	@Test
	public void receiveWithTheChatOpenAndWithItClosed() {
		String chat = otherStartsChat("Lunch", "Hi there");
		openFirstChat();
		otherWrites(chat, "m2", "Are you coming?");
		assertTrue(host.runUntil(() -> texts(bubbles()).contains("Are you coming?"), 5000));
		// A message that arrives while its chat is open is stored already read, looked up by its
		// mid "m2".
		assertTrue(ActivityViewConvo.myChat.lookup.get("m2").haveRead);

		host.screen.onBackPressed();
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		// the chat stays in the panel of open chats until dismissed
		LinearLayout open = (LinearLayout) host.screen.findViewById(R.id.convolist_others);
		assertEquals(1, open.getChildCount());
		((MultiChats) open.getChildAt(0)).mcDismiss.performClick();
		assertEquals(0, open.getChildCount());
		otherWrites(chat, "m3", "Table for two");
		assertTrue(host.runUntil(() -> texts(list()).contains("Table for two"), 5000));
		// With the chat closed, the new message is counted unread, so the row ends with the count
		// 1.
		assertTrue(texts(list()), texts(list().getChildAt(0)).endsWith("\n  1"));
	}

	@Test
	public void startANewChatWithAContactAndLandInIt() {
		// OTHER is a contact on this device
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, OTHER, 0, "Olga", "Olga", "", "", "", ""));
		// The popup keeps its profiles and checks in static lists that outlive one opening, so
		// they are emptied here to start with nothing checked.
		PopupNewConvo.statProfiles.clear();
		PopupNewConvo.statChecks.clear();
		host.click(R.id.convolist_new);
		host.run(PopupNewConvo.class, 5000);
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.contactlist);
		// Once listing finishes, the last child of the list is a contact row; tapping it checks
		// OTHER for the new chat.
		assertTrue(host.runUntil(() -> rows.getChildAt(rows.getChildCount() - 1) instanceof ViewContactItem, 5000));
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		host.type(R.id.newconvo_subject, "Plans");
		host.click(R.id.convo_btnStart);
		assertTrue(host.run(ActivityViewConvo.class, 10000) instanceof ActivityViewConvo);
		assertEquals("Plans", ActivityViewConvo.myChat.subject);
		assertEquals(Arrays.asList(OTHER), ActivityViewConvo.myChat.contacts);
		String fetched = otherFetches();
		// OTHER's fetch must name the new chat's server id and its subject, which shows the chat
		// was created on the server with OTHER in it.
		assertTrue(fetched, fetched.contains("ev=chat") && fetched.contains("chat=" + ActivityViewConvo.myChat.serverID) && fetched.contains("subject=Plans"));
	}

	@Test
	public void theNewChatDoneButtonFollowsTheChecksAlsoWhenReopened() {
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, OTHER, 0, "Olga", "Olga", "", "", "", ""));
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, "15550003", 0, "Paul", "Paul", "", "", "", ""));
		PopupNewConvo.statProfiles.clear();
		PopupNewConvo.statChecks.clear();
		host.click(R.id.convolist_new);
		host.run(PopupNewConvo.class, 5000);
		// a group chat: two checked, one unchecked again, and one is still checked
		contactRows().get(0).performClick();
		contactRows().get(1).performClick();
		contactRows().get(1).performClick();
		assertTrue(host.screen.findViewById(R.id.convo_btnStart).isEnabled());
		// opened again, the kept check counts, and unchecking it leaves nothing to start
		((PopupNewConvo) host.screen).onCancel(null);
		host.run(ActivityViewConvoList.class, 5000);
		host.click(R.id.convolist_new);
		host.run(PopupNewConvo.class, 5000);
		ViewContactItem kept = contactRows().get(0);
		assertTrue(host.runUntil(() -> kept.select.isChecked(), 5000));
		assertTrue(host.screen.findViewById(R.id.convo_btnStart).isEnabled());
		kept.performClick();
		assertFalse(host.screen.findViewById(R.id.convo_btnStart).isEnabled());
	}

	/** The new chat popup's contact rows, once all are listed. */
	private List<ViewContactItem> contactRows() {
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.contactlist);
		List<ViewContactItem> found = new ArrayList<ViewContactItem>();
		// Rows are collected only after the popup's inRedraw flag drops, so a list still being
		// rebuilt is not read half-filled; the result keeps the rows' order on screen.
		assertTrue(host.runUntil(() -> !((PopupNewConvo) host.screen).inRedraw, 5000));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof ViewContactItem) found.add((ViewContactItem) rows.getChildAt(i));
		}
		return found;
	}

	@Test
	public void theChatTypeMenuReachesTheAppSearch() {
		// no push: the account's session start learns the chat types the server offers
		host.runUntil(() -> SIMPBackgroundService.chatTypes.items.size() > 0, 5000);
		host.click(R.id.convolist_new);
		host.run(PopupNewConvo.class, 5000);
		host.click(R.id.btnNewChatType);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Every menu entry whose text starts with "Apps" is clicked, using its position as
			// both position and id.
			if (menu.getItemAtPosition(i).toString().startsWith("Apps")) menu.performItemClick(null, i, i);
		}
		assertTrue(host.run(ActivityAppSearch.class, 5000) instanceof ActivityAppSearch);
	}

	@Test
	public void deleteSeveralChats() {
		String lunch = otherStartsChat("Lunch", "Hi there");
		String dinner = otherStartsChat("Dinner", "Tonight?");
		otherStartsChat("Breakfast", "Early!");
		assertTrue(host.runUntil(() -> list().getCount() == 3, 10000));
		host.click(R.id.convolist_delete);
		host.run(PopupDeleteMultipleChats.class, 5000);
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.chatwindow);
		// Each popup row is a LinearLayout whose first child is a CheckBox tagged with that chat's
		// server id.
		assertTrue(host.runUntil(() -> rows.getChildCount() == 3 && rows.getChildAt(0) instanceof LinearLayout, 5000));
		for (int i = 0; i < 3; i++) {
			CheckBox box = (CheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
			// All chats but Lunch are checked, so Dinner and Breakfast are the ones deleted.
			if (!box.getTag().equals(lunch)) box.setChecked(true);
		}
		host.click(R.id.btnIoTDone);
		host.dialog(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(ActivityViewConvoList.class, 10000) instanceof ActivityViewConvoList);
		assertTrue(host.runUntil(() -> list().getCount() == 1, 5000));
		assertTrue(texts(list()).contains("Lunch"));
		// the server took this account out of them: nothing more arrives from them
		host.server.call("message", "number", OTHER, "chat", dinner, "mid", "late", "text", "Still there?");
		host.runUntil(null, 2500);
		assertEquals(1, SIMPBackgroundService.currentSIMPUser.chats.size());
	}

	View tab(int id) {
		return host.screen.findViewById(R.id.convolist_tabs).findViewById(id);
	}

	@Test
	public void switchTabs() {
		// The app is added straight to the current user's list; its id "a1" is what the viewer
		// later receives as "cid".
		SIMPBackgroundService.currentSIMPUser.apps.add(new ObjectApp("poll", "Poll maker", "Obletra", "", 0, "a1", true, false, 1, 9, true, false));
		tab(R.id.bottom_contacts).performClick();
		assertTrue(host.run(ActivityContactList.class, 5000) instanceof ActivityContactList);
		// The contacts screen has its own bottom bar, so the chats button is found on the whole
		// screen rather than through tab.
		host.screen.findViewById(R.id.bottom_chats).performClick();
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);

		tab(R.id.bottom_apps).performClick();
		// list() can be null while the screen switches tabs, so it is checked before its rows are
		// counted; subSection 3 is the apps tab.
		assertTrue(host.runUntil(() -> SIMPBackgroundService.subSection == 3 && list() != null && list().getChildCount() == 1, 5000));
		assertTrue(texts(list()).contains("Poll maker"));
		// tapping the app opens it in the app viewer (whose own work is the apps' part)
		list().performItemClick(list().getChildAt(0), 0, 0);
		// The viewer is started through the application, so its intent is read from the
		// application's shadow.
		Intent viewer = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ActivityAppViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("a1", viewer.getStringExtra("cid"));

		assertEquals("0.2055", ((TextView) tab(R.id.bottom_version)).getText());
		tab(R.id.bottom_version).performClick();
		assertTrue(host.run(DebugOptions.class, 5000) instanceof DebugOptions);
	}

	@Test
	public void typingEditUrgentNoteShorthandAndDrafts() {
		String chat = otherStartsChat("Lunch", "Hi there");
		openFirstChat();
		ActivityViewConvo convo = (ActivityViewConvo) host.screen;
		TextView subject = (TextView) convo.findViewById(R.id.convo_subject);
		EditText box = (EditText) convo.findViewById(R.id.convo_textmessage);
		// OTHER types: the subject line tells; typing here tells OTHER
		host.server.call("typing", "number", OTHER, "chat", chat);
		// OTHER's typing event shows as OTHER's number followed by the istyping string in the
		// subject line.
		assertTrue(host.runUntil(() -> subject.getText().toString().contains(OTHER + " " + convo.getString(R.string.istyping)), 5000));
		// Setting text alone, without sending, is enough to send a typing event to OTHER.
		box.setText("Hello");
		assertTrue(host.runUntil(() -> otherFetches().contains("ev=typing"), 5000));

		// edit an own message from its menu
		tapSend();
		// The message just sent with "Hello" is the last in the chat.
		ObjectChatMessage sent = ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1);
		host.runUntil(() -> bubble(sent.messageID) != null, 3000);
		convo.openContextMenu(bubble(sent.messageID));
		// After the menu item is selected, the box holds the message's text, and the next send
		// changes that same message object rather than adding one, which OTHER gets as an
		// "ev=edit" event.
		convo.onContextItemSelected(new RoboMenuItem(94));
		assertEquals("Hello", box.getText().toString());
		box.setText("Hello again");
		tapSend();
		assertEquals("Hello again", sent.Message);
		assertTrue(host.runUntil(() -> otherFetches().contains("ev=edit"), 5000));

		// urgent, with shorthand expanded
		SIMPBackgroundService.currentSIMPUser.settings_autoShortHand = true;
		convo.onContextItemSelected(new RoboMenuItem(63));
		box.setText("c u l8r");
		tapSend();
		assertTrue(host.runUntil(() -> {
			String fetched = otherFetches();
			return fetched.contains("text=see+you+later") && fetched.contains("meta=%3EUR%3E");
		}, 5000));

		// a personal note stays here
		box.setText("Buy flowers");
		// The text is set first because this menu item adds the box's text as a personal note with
		// ">PN>" in its meta; once its not_sent clears it is stored, yet OTHER never fetches it.
		convo.onContextItemSelected(new RoboMenuItem(51));
		ObjectChatMessage note = ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1);
		assertTrue(note.meta, note.Message.equals("Buy flowers") && note.meta.contains(">PN>"));
		host.runUntil(() -> !note.not_sent, 5000);
		assertFalse(otherFetches().contains("Buy+flowers"));

		// a draft stays when the chat is left and shows when it opens again
		box.setText("Half a thought");
		// Leaving with text in the box keeps it as a draft, which the draft window shows after the
		// chat opens again.
		convo.onBackPressed();
		host.run(ActivityViewConvoList.class, 5000);
		openFirstChat();
		assertTrue(texts(host.screen.findViewById(R.id.draftwindow)), texts(host.screen.findViewById(R.id.draftwindow)).contains("Half a thought"));
	}
}
