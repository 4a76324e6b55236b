/*
 * Exercises message and file search through the app's screens. chat() has OTHER open chats with ME
 * and send messages through the test server, arrived() waits until the app holds them, and a
 * search starts either from the open chat's menu, limited to that chat, or by Intent over all
 * chats. searchAll() and subjects() together turn an all-chats search into a comma-separated list
 * of matching subjects, while highlighted() and texts() read back what the chat view shows. Static
 * service fields are reset before registering so each test starts from an empty session.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searching messages: chats OTHER (and THIRD) fill through the SIMP server stand-in, searched from
 * the chat's menu (that chat) or from Search started by its Intent (all chats).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static final String ME = "15550001";
	static final String OTHER = "15550002";
	static final String THIRD = "15550003";

	AppHost host;

	@Before
	public void registerAll() throws Exception {
		host = new AppHost();
		SIMPBackgroundService.subSection = 0;
		SIMPBackgroundService.showLocked = false;
		host.server.addAccount(OTHER, "secret");
		host.server.addAccount(THIRD, "secret");
		host.register(ME, "secret");
		// Cleared after registering, so this static list holds nothing from earlier tests.
		ActivityViewConvoList.activeChats.clear();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** OTHER starts a chat with ME (and the others given) and writes the texts, as "from:text" when another member writes. */
	String chat(String subject, String members, String... texts) {
		String id = host.server.call("createChat", "number", OTHER, "contacts", members, "subject", subject, "type", "1");
		for (int i = 0; i < texts.length; i++) {
			// A text prefixed with THIRD's number and a colon is sent by THIRD, any other by
			// OTHER.
			String from = texts[i].startsWith(THIRD + ":") ? THIRD : OTHER;
			// What follows the first colon is sent; with no colon indexOf gives -1, so the whole
			// text goes. Message ids are the chat id, a dash and the index, e.g. id-0 for the
			// first.
			host.server.call("message", "number", from, "chat", id, "mid", id + "-" + i, "text", texts[i].substring(texts[i].indexOf(':') + 1));
		}
		return id;
	}

	/**
	 * Polls up to 10 s until the chat count and the total message count across chats both match at
	 * once.
	 */
	void arrived(int chats, int messages) {
		assertTrue(host.runUntil(() -> {
			int n = 0;
			for (ObjectChat c : SIMPBackgroundService.currentSIMPUser.chats) n += c.messages.size();
			return SIMPBackgroundService.currentSIMPUser.chats.size() == chats && n == messages;
		}, 10000));
	}

	/** Search over all chats, as started by its Intent, for the words. */
	LinearLayout searchAll(String words) {
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, Search.class));
		// Message search, the typed words and done should together open SearchResult.
		host.click(R.id.search_btn_message);
		host.type(R.id.search_txt_message, words);
		host.click(R.id.btnIoTDone);
		host.run(SearchResult.class, 5000);
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.chatwindow);
		// Rows are returned only once the done button shows on the results screen, so callers
		// count them after the search has filled them.
		assertTrue(host.runUntil(() -> host.screen.findViewById(R.id.btnIoTDone).getVisibility() == View.VISIBLE, 5000));
		return rows;
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Gathers every text under the view into one string for contains checks.
		AppHost.collectTexts(v, sb);
		return sb.toString();
	}

	/** The words shown with the yellow background in the chat's bubbles. */
	static List<String> highlighted(View v) {
		List<String> found = new ArrayList<String>();
		if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
			Spanned s = (Spanned) ((TextView) v).getText();
			for (BackgroundColorSpan span : s.getSpans(0, s.length(), BackgroundColorSpan.class)) {
				// Only spans whose background is exactly Color.YELLOW count, each giving the text
				// between its start and end.
				if (span.getBackgroundColor() == Color.YELLOW) found.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
			}
		}
		// Recurses into child views, so bubbles at any depth are covered; for a view that is not a
		// group the loop stops at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(highlighted(((ViewGroup) v).getChildAt(i)));
		return found;
	}

	ListView bubbles() {
		return (ListView) host.screen.findViewById(R.id.chatitems);
	}

	@Test
	public void searchWordsAcrossChatsAndOpenTheFoundMessageHighlighted() {
		chat("Lunch", ME, "Meet at noon", "Bring the cake please");
		chat("Work", ME, "Report due friday");
		arrived(2, 3);
		// Both words are only in Lunch's second message, in another order and case, so one row
		// results.
		LinearLayout rows = searchAll("cake bring");
		assertEquals(1, rows.getChildCount());
		Button lunch = (Button) rows.getChildAt(0);
		assertTrue(lunch.getText().toString(), lunch.getText().toString().contains("Lunch"));
		lunch.performClick();
		host.run(ActivityViewConvo.class, 5000);
		assertEquals("Lunch", ActivityViewConvo.myChat.subject);
		assertTrue(host.runUntil(() -> bubbles().getChildCount() > 0, 5000));
		String shown = texts(bubbles());
		assertTrue(shown, shown.contains("Bring the cake please"));
		assertFalse(shown, shown.contains("Meet at noon"));
		// Sorting makes the order of spans irrelevant; the words keep their case as written in the
		// message.
		assertEquals(List.of("Bring", "cake"), highlighted(bubbles()).stream().sorted().toList());
	}

	@Test
	public void narrowTheChatsSearchBySenderAndDates() {
		// Two messages from OTHER, the last from THIRD.
		String trip = chat("Trip", ME + "," + THIRD, "train tickets booked", "train leaves at nine", THIRD + ":train is late");
		arrived(1, 3);
		// the tickets were booked ten days ago
		ObjectChat chat = SIMPBackgroundService.currentSIMPUser.chats.get(0);
		// Ten days back puts the first message outside the three-day range set below.
		chat.lookup.get(trip + "-0").date -= 10 * 86400000L;
		host.runUntil(() -> ((ListView) host.screen.findViewById(R.id.convolist_list)).getChildCount() > 0, 5000);
		ListView list = (ListView) host.screen.findViewById(R.id.convolist_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run(ActivityViewConvo.class, 5000);
		shadowOf(host.screen).clickMenuItem(R.id.convomenu_search);
		host.run(Search.class, 5000);
		host.click(R.id.search_btn_message);
		// The messages are lowercase, yet Train still matches them.
		host.type(R.id.search_txt_message, "Train");

		// from OTHER only: the chat's senders are offered
		((CheckBox) host.screen.findViewById(R.id.search_chk_users)).setChecked(true);
		host.run(SearchSelUsers.class, 5000);
		LinearLayout people = (LinearLayout) host.screen.findViewById(R.id.contactlist);
		// Both senders, OTHER and THIRD, are offered; only OTHER gets checked.
		assertTrue(host.runUntil(() -> people.getChildCount() == 2, 5000));
		for (int i = 0; i < 2; i++) {
			ViewContactItem item = (ViewContactItem) people.getChildAt(i);
			if (item.mp.number.equals(OTHER)) item.select.setChecked(true);
		}
		host.click(R.id.convo_btnStart);
		host.run(Search.class, 5000);
		// On returning, the chosen sender shows in the retail_empty text.
		assertEquals(OTHER, ((TextView) host.screen.findViewById(R.id.retail_empty)).getText().toString());

		// from three days ago to today
		((CheckBox) host.screen.findViewById(R.id.search_chk_dates)).setChecked(true);
		host.run(SearchSelDate.class, 5000);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_MONTH, -3);
		((DatePicker) host.screen.findViewById(R.id.seldate_from)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		// the end day keeps the time of day it is picked at: a day later takes in today
		Calendar to = Calendar.getInstance();
		to.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) host.screen.findViewById(R.id.seldate_to)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
		host.tap("OK");
		host.run(Search.class, 5000);
		// A non-empty date text shows the range was taken.
		assertFalse(((TextView) host.screen.findViewById(R.id.search_date_list)).getText().toString().isEmpty());

		host.click(R.id.btnIoTDone);
		host.run(ActivityViewConvo.class, 5000);
		assertTrue(host.runUntil(() -> bubbles().getChildCount() > 0, 5000));
		String shown = texts(bubbles());
		assertTrue(shown, shown.contains("train leaves at nine"));
		// The booked message fails the dates and the late one fails the sender, leaving only the
		// nine o'clock one.
		assertFalse(shown, shown.contains("tickets") || shown.contains("late"));
	}

	@Test
	public void theAnnotatedSendersListPreselectsAndFilters() {
		String trip = chat("Trip", ME + "," + THIRD, "train tickets booked", THIRD + ":train is late");
		arrived(1, 2);
		SIMPBackgroundService.authorizedResume = true;
		// The chat id and a preselected sender arrive as extras.
		host.open(new Intent(host.app, AnnotatedSearchUsers.class).putExtra("convoID", trip).putExtra("presel", THIRD));
		LinearLayout people = (LinearLayout) host.screen.findViewById(R.id.contactlist);
		assertTrue(host.runUntil(() -> people.getChildCount() == 2, 5000));
		// tagged "number|name|display"
		CheckBox other = (CheckBox) people.findViewWithTag(OTHER + "||" + OTHER);
		CheckBox third = (CheckBox) people.findViewWithTag(THIRD + "||" + THIRD);
		assertTrue(third.isChecked());
		assertFalse(other.isChecked());
		// a search hides who does not match, but never one checked
		host.type(R.id.contact_txtNumber, "0002");
		// 0002 is part of OTHER's number, so it stays shown.
		assertEquals(View.VISIBLE, other.getVisibility());
		host.type(R.id.contact_txtNumber, "0009");
		// 0009 matches neither number; THIRD stays shown only because it is checked.
		assertEquals(View.GONE, other.getVisibility());
		assertEquals(View.VISIBLE, third.getVisibility());
		other.setChecked(true);
		host.click(R.id.convo_btnStart);
		assertEquals(1, shadowOf(host.screen).getResultCode());
		// Result code 1 with the checked numbers joined by a comma, OTHER then THIRD.
		assertEquals(OTHER + "," + THIRD, shadowOf(host.screen).getResultIntent().getStringExtra("users"));
	}

	@Test
	public void saveAFileFilterAndReuseIt() {
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, Search.class));
		host.click(R.id.search_btn_file);
		Spinner kinds = (Spinner) host.screen.findViewById(R.id.search_spn_file);
		// Selecting the spinner's last entry opens SearchNewFilter to define a filter.
		kinds.setSelection(kinds.getCount() - 1, false);
		host.run(SearchNewFilter.class, 5000);
		host.type(R.id.filter_name, "Docs");
		host.type(R.id.filter_extensions, "doc txt");
		// Done saves Docs with its extensions and selects it back in Search.
		host.tap("Done");
		host.run(Search.class, 5000);
		assertEquals("Docs", kinds.getSelectedItem());

		// a new search offers it again, and a name already taken is refused
		host.screen.finish();
		host.open(new Intent(host.app, Search.class));
		host.click(R.id.search_btn_file);
		Spinner again = (Spinner) host.screen.findViewById(R.id.search_spn_file);
		int docs = -1;
		for (int i = 0; i < again.getCount(); i++) if (again.getItemAtPosition(i).equals("Docs")) docs = i;
		// A fresh Search lists the saved filter again, at position 5.
		assertEquals(5, docs);
		again.setSelection(docs);
		host.click(R.id.btnIoTDone);
		// The test reads the Intent done starts rather than running SearchResult: it carries the
		// filter's extensions in ext and isfile set.
		Intent result = shadowOf(host.app).getNextStartedActivity();
		assertEquals(SearchResult.class.getName(), result.getComponent().getClassName());
		assertEquals("doc txt", result.getStringExtra("ext"));
		assertTrue(result.getBooleanExtra("isfile", false));
	}

	@Test
	public void theMatchingRulesOfTheSearchAcrossChats() {
		chat("Lunch", ME, "Meet at noon");
		chat("Friday plans", ME, "See you");
		chat("Gym", ME, "Leg day");
		chat("Old", ME, "noon again");
		arrived(4, 4);
		// every word, in any order, any case
		assertEquals("Lunch", subjects(searchAll("NOON meet")));
		// dinner is in no chat, and every word must match, so nothing is listed.
		assertEquals("", subjects(searchAll("noon dinner")));
		// the subject, and a member's number against the whole text
		assertEquals("Friday plans", subjects(searchAll("plans")));
		// OTHER is in every chat, so its number alone matches all four; with noon added it matches
		// none, since the number must be the whole text.
		assertEquals("Lunch,Friday plans,Gym,Old", subjects(searchAll(OTHER)));
		assertEquals("", subjects(searchAll(OTHER + " noon")));
		// no words: every chat with messages
		assertEquals("Lunch,Friday plans,Gym,Old", subjects(searchAll("")));
		// a locked chat is left out
		SIMPBackgroundService.currentSIMPUser.chats.get(3).locked = true;
		// noon matches Lunch and Old; Old, the fourth chat created, is now locked and left out.
		assertEquals("Lunch", subjects(searchAll("noon")));
	}

	/** The subjects of the chats the results list, comma-separated ("" for none). */
	String subjects(LinearLayout rows) {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Only Button children are result rows; each button's tag is matched against a chat's
			// serverID to find its subject.
			if (!(rows.getChildAt(i) instanceof Button)) continue;
			for (ObjectChat c : SIMPBackgroundService.currentSIMPUser.chats) if (c.serverID.equals(rows.getChildAt(i).getTag())) found.add(c.subject);
		}
		// Finishing the results screen lets the next searchAll start from a new Search.
		host.screen.finish();
		return String.join(",", found);
	}
}
