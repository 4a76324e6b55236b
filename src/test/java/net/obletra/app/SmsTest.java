/*
 * Tests the app's SMS chats, keyed "-" plus the other party's number, for a user whose SIM sits in
 * this phone. registerMe registers ME on a fresh host and clears the open chats; most tests then
 * pick an SMS mode with chooseProfile, which also fixes the SIM's subscriber id that is reported
 * to the server. The tests feed SMS in through host.receiveSms and read sends back from the
 * SmsManager shadow, and they play the radio's sent and delivered reports by firing the
 * PendingIntents the app handed over. Results are checked in the chat's messages and receipts, in
 * the screens' texts, and in the server stub's per-chat SMS list.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * SMS chats ("-" + number) of ME, whose SIM is in this phone. The phone's radio is Robolectric's
 * SmsManager shadow (the test plays the radio's sent and delivered reports); its SMS store is
 * the content provider below.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	static final String ME = "15550001";
	static final String FRIEND = "15550009";
	/**
	 * The chat id for FRIEND is "-15550009".
	 */
	static final String CHAT = "-" + FRIEND;

	AppHost host;

	@Before
	public void registerMe() throws Exception {
		host = new AppHost();
		SIMPBackgroundService.subSection = 0;
		// The send test turns on a one-time delivery report through the message menu, so the flag
		// is cleared before each test.
		ActivityViewConvo.withDLROnce = false;
		host.register(ME, "secret");
		// activeChats is static and would otherwise keep chats from an earlier test.
		ActivityViewConvoList.activeChats.clear();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** On SetSMSProfile, started by its Intent: ME's number, the mode, Done, allowing what it asks. */
	void chooseProfile(int mode) {
		// This subscriber id becomes smsIMSI, which the server records as id, a bar and smsType,
		// e.g. "310260000000001|1" for the shared mode.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, SetSMSProfile.class));
		RadioGroup numbers = (RadioGroup) ((android.view.ViewGroup) host.screen.findViewById(R.id.chatwindow)).getChildAt(0);
		// The first radio button in the chat window's group must be ME's number before it is
		// chosen.
		assertEquals(ME, ((RadioButton) numbers.getChildAt(0)).getText());
		((RadioButton) numbers.getChildAt(0)).setChecked(true);
		((RadioButton) host.screen.findViewById(mode)).setChecked(true);
		host.tap("Done");
		while (!host.screen.isFinishing()) host.grantRequestedPermissions();
		host.run(ActivityViewConvoList.class, 5000);
	}

	ObjectChat smsChat() {
		// Gives null until the first SMS for FRIEND has been filed, which the first test relies
		// on.
		return SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, CHAT);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		AppHost.collectTexts(v, sb);
		return sb.toString();
	}

	@Test
	public void setTheSmsProfileAndTheWaitingSmsLandInTheirChat() {
		// two SMS came before any profile: they wait
		host.receiveSms(FRIEND, "Are you there?");
		host.receiveSms(FRIEND, "Call me");
		// With no profile chosen, incoming SMS are held in pendingSMS and no chat exists yet.
		assertEquals(2, SIMPBackgroundService.pendingSMS.size());
		assertNull(smsChat());
		chooseProfile(R.id.smsOptShared);
		assertEquals(1, SIMPBackgroundService.smsType);
		assertEquals(ME, SIMPBackgroundService.smsNumber);
		assertEquals("310260000000001", SIMPBackgroundService.smsIMSI);
		assertTrue(host.runUntil(() -> "310260000000001|1".equals(host.server.nativeImsi.get(ME)), 5000));
		assertEquals(0, SIMPBackgroundService.pendingSMS.size());
		ObjectChat chat = smsChat();
		assertEquals(2, chat.messages.size());
		assertEquals(FRIEND, chat.messages.get(1).Sender);
		// filed in one second, each keeps its own id
		assertEquals(2, chat.lookup.size());
		assertTrue(host.runUntil(() -> host.server.smsOf(CHAT).size() == 2, 5000));
		// the phone keeps its profile
		host.restart();
		host.runUntil(() -> SIMPBackgroundService.isRunning, 5000);
		assertEquals(1, SIMPBackgroundService.smsType);
		assertEquals(ME, SIMPBackgroundService.smsNumber);
	}

	@Test
	public void anIncomingSmsLandsInItsChat() {
		chooseProfile(R.id.smsOptShared);
		host.receiveSms(FRIEND, "Hello from the street");
		ListView list = (ListView) host.screen.findViewById(R.id.convolist_list);
		assertTrue(host.runUntil(() -> texts(list).contains("Hello from the street"), 5000));
		assertEquals(1, smsChat().newMessages);
		assertEquals(FRIEND, smsChat().contacts.get(0));
		// a second one, with the chat open, shows there read
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run(ActivityViewConvo.class, 5000);
		host.receiveSms(FRIEND, "Second one");
		ListView bubbles = (ListView) host.screen.findViewById(R.id.chatitems);
		assertTrue(host.runUntil(() -> texts(bubbles).contains("Second one"), 5000));
		// An SMS that arrives while its chat is open is marked read at once.
		assertTrue(smsChat().messages.get(1).haveRead);
		// with no SMS profile, SMS stay out of the app
		host.screen.onBackPressed();
		// smsType 3 means no SMS profile, so the next SMS must not reach the chat.
		SIMPBackgroundService.smsType = 3;
		host.receiveSms(FRIEND, "Ignored");
		assertEquals(2, smsChat().messages.size());
	}

	/** The radio's report through the PendingIntent the app gave it. */
	void radio(PendingIntent report) throws Exception {
		// RESULT_OK plays the radio reporting success for the part this intent belongs to.
		report.send(host.app, Activity.RESULT_OK, null);
		host.runUntil(() -> true, 200);
	}

	int tick(String mid) {
		ListView bubbles = (ListView) host.screen.findViewById(R.id.chatitems);
		// The status icon of the bubble tagged with the message id, read as the drawable resource
		// it was set from.
		return shadowOf(((ImageView) bubbles.findViewWithTag(mid).findViewById(R.id.chat_item_status)).getDrawable()).getCreatedFromResId();
	}

	/** SMS ids are seconds: the next message waits for the next one. */
	void nextSecond(String mid) {
		// Ids are epoch seconds: for mid "1700000000" it waits, at most 2 s, until the clock reads
		// 1700000001, so the next message gets its own id.
		host.runUntil(() -> System.currentTimeMillis() / 1000 > Long.parseLong(mid), 2000);
	}

	@Test
	public void sendAnSmsWithAndWithoutADeliveryReport() throws Exception {
		chooseProfile(R.id.smsOptShared);
		host.receiveSms(FRIEND, "Hi");
		nextSecond(smsChat().messages.get(0).messageID);
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, ActivityViewConvo.class).putExtra("convoID", CHAT));
		EditText box = (EditText) host.screen.findViewById(R.id.convo_textmessage);
		TextView left = (TextView) host.screen.findViewById(R.id.convo_sms_remaining);
		// the segments left: 160 GSM characters a part, 70 otherwise, 154 and 67 once split
		box.setText("On my way");
		// "On my way" is 9 GSM characters: 160 - 9 = 151.
		assertEquals("151/160 ", left.getText().toString());
		box.setText("On my way \u263A");
		// The smiley is not a GSM character, so the 70 limit holds: 11 characters give 70 - 11 =
		// 59.
		assertEquals("59/70 ", left.getText().toString());
		box.setText(new String(new char[200]).replace('\0', 'a'));
		// 200 characters need two parts of at most 154: 200 - 154 = 46 in the second, leaving 154
		// - 46 = 108.
		assertEquals("2x 108/154 ", left.getText().toString());

		// without a report: it goes out through the radio, marked untracked
		box.setText("On my way");
		host.click(R.id.chat_btn_send);
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams out = radio.getLastSentMultipartTextMessageParams();
		// FRIEND is sent to with a "+" in front.
		assertEquals("+" + FRIEND, out.getDestinationAddress());
		assertEquals(List.of("On my way"), out.getParts());
		// With no report asked for, the app hands over no delivery intent, and the message's first
		// receipt is R_SMS_NO_DLR.
		assertNull(out.getDeliveryIntents().get(0));
		ObjectChatMessage first = smsChat().messages.get(1);
		assertEquals(ObjectReceipt.R_SMS_NO_DLR, first.receipts.get(0).rtype);
		radio(out.getSentIntents().get(0));
		assertFalse(first.not_sent);
		assertEquals(ObjectReceipt.R_SENT, first.receipts.get(1).rtype);
		// The server stores each SMS as id, text and two fields; an unreported send ends in
		// "|0|none", a reported one in "|0|1".
		assertTrue(host.runUntil(() -> host.server.smsOf(CHAT).contains(first.messageID + "|On my way|0|none"), 5000));

		// with a report once (the message menu), in another second
		nextSecond(first.messageID);
		((ActivityViewConvo) host.screen).onContextItemSelected(new RoboMenuItem(82));
		String along = new String(new char[200]).replace('\0', 'a');
		box.setText(along);
		host.click(R.id.chat_btn_send);
		// two parts, as counted; the last one's reports are the message's
		out = radio.getLastSentMultipartTextMessageParams();
		// The parts match the counter's split: 154 characters, then the remaining 46.
		assertEquals(List.of(along.substring(0, 154), along.substring(154)), out.getParts());
		// Only the last part carries a sent intent, so the first part's slot is null and the last
		// part's reports stand for the whole message.
		assertNull(out.getSentIntents().get(0));
		ObjectChatMessage second = smsChat().messages.get(2);
		radio(out.getSentIntents().get(1));
		radio(out.getDeliveryIntents().get(1));
		assertEquals(ObjectReceipt.R_DELIVERED, second.receipts.get(1).rtype);
		// After the delivered report, the bubble shows the mail_unread icon.
		assertEquals(R.drawable.mail_unread, tick(second.messageID));
		// The report was for one message only, so the user's standing withDLR setting stays off.
		assertFalse(SIMPBackgroundService.currentSIMPUser.withDLR);
		assertTrue(host.runUntil(() -> host.server.smsOf(CHAT).contains(second.messageID + "|" + along + "|0|1"), 5000));

		// deleted from the chat, it leaves the account's SMS too
		ActivityViewConvo convo = (ActivityViewConvo) host.screen;
		convo.openContextMenu(((ListView) convo.findViewById(R.id.chatitems)).findViewWithTag(first.messageID));
		convo.onContextItemSelected(new RoboMenuItem(80));
		host.dialog(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chat loses the message and the server's SMS list for the chat drops back to two.
		assertTrue(host.runUntil(() -> !smsChat().messages.contains(first) && host.server.smsOf(CHAT).size() == 2, 5000));
	}

	/** The phone's SMS store: one thread with FRIEND, the first received, the second sent. */
	public static class PhoneSms extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One conversation, thread 7, whose recipient is canonical address 3.
			if (uri.getPath().equals("/conversations")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "recipient_ids", "snippet", "date" });
				c.addRow(new Object[] { "7", "3", "See you", "1700000060000" });
				return c;
			}
			if (uri.getPath().equals("/canonical-addresses")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "address" });
				// Only the selection "_id = 3" resolves, to "+" plus FRIEND; any other gives an
				// empty cursor.
				if (selection.equals("_id = 3")) c.addRow(new Object[] { "3", "+" + FRIEND });
				return c;
			}
			// Messages of thread 7, dates in milliseconds; type 1 is a received SMS and 2 a sent
			// one, as in Android's SMS store.
			MatrixCursor c = new MatrixCursor(new String[] { "thread_id", "date", "body", "type" });
			if (selection.equals("thread_id = 7")) {
				c.addRow(new Object[] { "7", "1700000000000", "Dinner tonight?", "1" });
				c.addRow(new Object[] { "7", "1700000060000", "See you", "2" });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void importThePhonesSmsThreads() {
		Robolectric.setupContentProvider(PhoneSms.class, "mms-sms");
		// Registering the provider under both authorities sends both the thread queries and the
		// message queries to PhoneSms.
		Robolectric.setupContentProvider(PhoneSms.class, "sms");
		chooseProfile(R.id.smsOptExclusive);
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, PopupImportSMS.class));
		host.click(R.id.import_btn_go);
		host.run(ActivityViewConvoList.class, 10000);
		ObjectChat chat = smsChat();
		assertEquals(2, chat.messages.size());
		// The received message has FRIEND as sender, and the sent one has ME, with the store's
		// date 1700000060000 kept as is.
		assertEquals(FRIEND, chat.messages.get(0).Sender);
		assertEquals("Dinner tonight?", chat.messages.get(0).Message);
		assertEquals(ME, chat.messages.get(1).Sender);
		assertEquals(1700000060000L, chat.messages.get(1).date);
		assertTrue(host.runUntil(() -> host.server.smsOf(CHAT).size() == 2 && host.server.smsOf(CHAT).get(0).endsWith("|2|0"), 5000));
		// imported again: nothing twice
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, PopupImportSMS.class));
		host.click(R.id.import_btn_go);
		host.run(ActivityViewConvoList.class, 10000);
		// A second import finds both messages already there and adds none.
		assertEquals(2, smsChat().messages.size());
	}
}
