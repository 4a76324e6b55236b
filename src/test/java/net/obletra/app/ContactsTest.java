/*
 * Robolectric tests drive the Contacts tab and the screens it opens (adding, blocking, groups,
 * profiles, the phone book scan and the picker mode), while other accounts act only through server
 * operations sent by asOther. Before each test, enter puts FRED's account and profile on the
 * server and registers ME; stop shuts the host down after it. Changes from other accounts reach
 * the app asynchronously, so push simulates a server push and waits for the app to broadcast a
 * "ttmobilecontact" intent, and idle moves the main looper's clock on so delayed posts run. Checks
 * read the server's stored contacts through getContacts, the server's own maps, the static current
 * user's lists and host.describe's text of the screen.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Contacts, profiles and groups: the Contacts tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	static final String ME = "15550001001";
	static final String FRED = "15550002002";

	AppHost host;

	@Before
	public void enter() throws Exception {
		host = new AppHost();
		// another account, registered on another phone
		host.server.addAccount(FRED, "fredpass");
		// FRED's profile text is on the server before ME registers; it is what later shows as
		// Fred's display name on the contacts list and on the profile screen.
		host.server.profiles.put(FRED, "16385,Fred\n32769,Fred Ltd\n");
		host.register(ME, "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	/** The other account does something through the server's own operations. */
	void asOther(String number, String op, String... params) {
		// The number is put in front of the operation's parameters, so asOther(FRED,
		// "acceptContact", "contact", ME, "section", "0") sends request("acceptContact", "number",
		// FRED, "contact", ME, "section", "0"). Any reply but "OK" fails the test at once.
		String[] all = new String[params.length + 2];
		all[0] = "number";
		all[1] = number;
		System.arraycopy(params, 0, all, 2, params.length);
		assertEquals("OK", SIMPBackgroundService.request(op, all));
	}

	/** A push from the server: the app syncs its data, and the screens hear of it. */
	void push() {
		// The sync count is taken first so a new "ttmobilecontact" broadcast can be told from
		// earlier ones; the service is started with the messaging event action and a "sync" extra,
		// then polled up to 100 times at 50 ms, about 5 s, before idle runs. A sync that never
		// comes does not fail here; the caller's next check does.
		int before = synced();
		host.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, ServiceFirebaseMessage.class).putExtra("sync", "1"));
		for (int i = 0; i < 100 && synced() == before; i++) host.run(null, 50);
		idle();
	}

	int synced() {
		int count = 0;
		// The application's shadow records every broadcast sent so far, so the count only grows,
		// and a rise means one more sync finished.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			if ("ttmobilecontact".equals(sent.getAction())) count++;
		}
		return count;
	}

	/** A content provider of the phone that answers every query with the rows given. */
	static ContentProvider provider(String[] columns, Object... values) {
		final MatrixCursor rows = new MatrixCursor(columns);
		// Values fill rows in groups of the column count, so two columns and four values give two
		// rows; a short last group is padded with nulls by copyOfRange. Every query gets the same
		// cursor whatever its uri or projection, and writes do nothing.
		for (int i = 0; i < values.length; i += columns.length) rows.addRow(java.util.Arrays.copyOfRange(values, i, i + columns.length));
		return new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
	}

	static void writePng(String path) {
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			// A blank 40 by 40 ARGB bitmap is written as PNG; an IOException is rethrown unchecked
			// so callers need no throws clause.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	ListView list() {
		return (ListView) host.screen.findViewById(R.id.contact_list);
	}

	/** The app's clock moves on 300 ms (delayed posts run), then the app runs what it started. */
	void idle() {
		// Robolectric keeps the main looper's clock still until told, so posts delayed by up to
		// 300 ms only run because of this call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.run(null, 100);
	}

	/** A finger moves across the list from x to x. */
	void swipe(int from, int to) {
		// Only a down and an up event are sent, both at y 20 and 50 ms apart, so the list sees
		// where the finger went down and came up; from less than to is a swipe to the right.
		list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 20, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 20, 0));
	}

	/** Taps the list's row whose text contains the given text. */
	void tapRow(String text) {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			ObjectProfile p = (ObjectProfile) list.getItemAtPosition(i);
			// A row matches by a part of its display name or by its exact number. The child at the
			// item's index is passed to the click, which matches the row while the list shows
			// position 0 first.
			if (p.display.contains(text) || p.number.equals(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		// The failure message carries host.describe() so the screen's contents show when no row
		// matches.
		throw new AssertionError("no row " + text + " in " + host.describe());
	}

	/** Picks the entry of the shown menu or list dialog. */
	void choose(String label) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries must equal the label exactly, compared by their toString; the app then gets
			// 300 ms to act on the choice.
			if (items.getItem(i).toString().equals(label)) {
				d.getListView().performItemClick(null, i, i);
				host.run(null, 300);
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(null, 300);
	}

	/** The Contacts tab, brought up to date. */
	Activity contacts() {
		// The tab is opened only when it is not already the screen, but push runs every time so
		// the list reflects the server.
		if (!(host.screen instanceof ActivityContactList)) {
			host.click(R.id.bottom_contacts);
			host.run(ActivityContactList.class, 5000);
		}
		push();
		return host.screen;
	}

	/** The own menu of the top tabs. */
	void menu(int label) {
		host.click(R.id.top_menu);
		choose(host.app.getString(label));
	}

	String contactsOf(String number, String section) {
		// The tests read each row of the reply as the contact's number followed by a group value,
		// and an empty string as no contacts in that section.
		return SIMPBackgroundService.request("getContacts", "number", number, "section", section);
	}

	/** Adds the number through the add popup, the country picked from the list. */
	void add(String country, String number) {
		host.click(R.id.contactListNext);
		host.run(PopupAddContact.class, 3000);
		host.click(R.id.firstidentity_countrycode);
		// The country picker's list is the first child of its content view; the search loop throws
		// if the country is not listed, since getItemAtPosition runs past the end.
		ListView countries = (ListView) ((ViewGroup) host.run(ActivitySelectCountry.class, 3000).findViewById(android.R.id.content)).getChildAt(0);
		int i = 0;
		while (!countries.getItemAtPosition(i).equals(country)) i++;
		countries.performItemClick(null, i, i);
		host.run(PopupAddContact.class, 3000);
		host.type(R.id.firstidentity_mobile, number);
		((PopupAddContact) host.screen).add(null);
		host.run(ActivityContactList.class, 5000);
	}

	@Test
	public void addInviteAndAcceptContacts() {
		Activity list = contacts();
		// a registered number is invited; the invitation waits for the other side
		add("United States", "(555) 000-2002");
		assertTrue(contactsOf(FRED, "0").startsWith(ME + ",-2,"));
		assertEquals(host.app.getString(R.string.contactinvitationsent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-1, SIMPBackgroundService.currentSIMPUser.socialProfiles.get(0).group_id);
		// a number that isn't registered is kept as a non-registered contact, with no invitation
		add("United States", "555 000 9999");
		assertEquals(-4, SIMPBackgroundService.currentSIMPUser.socialProfiles.get(1).group_id);
		assertEquals("", contactsOf("15550009999", "0"));
		// the other side accepts; the server's push brings the contact
		asOther(FRED, "acceptContact", "contact", ME, "section", "0");
		int before = synced();
		// The acceptance reaches ME through deliverPushes rather than push, and the sync count
		// rising shows the app handled it; the contact's group_id then becomes 0.
		host.deliverPushes(ME);
		assertTrue(host.runUntil(() -> synced() > before, 5000));
		idle();
		assertEquals(0, SIMPBackgroundService.currentSIMPUser.socialProfiles.get(0).group_id);
		assertTrue(host.describe().contains("Fred"));
		// an invitation from another account is accepted from the contact's menu
		host.server.addAccount("15550003003", "annpass");
		host.server.profiles.put("15550003003", "16385,Ann\n");
		asOther("15550003003", "inviteContact", "contact", ME, "section", "0");
		push();
		tapRow("Ann");
		choose(host.app.getString(R.string.acceptinvitation));
		// Accepting from the contact's menu makes the server list ME in the inviter's section 0
		// with group 0.
		assertTrue(contactsOf("15550003003", "0").startsWith(ME + ",0,"));
		assertTrue(host.describe().contains("Ann"));
	}

	@Test
	public void anInvalidNumberIsRefused() {
		Activity list = contacts();
		list.findViewById(R.id.contactListNext).performClick();
		// The popup is started for a result, so its intent is taken now to hand the result back
		// later.
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		PopupAddContact add = (PopupAddContact) host.run(PopupAddContact.class, 3000);
		add.setCountry("United States");
		add.txtNumber.setText("+ - -");
		add.add(null);
		// A number with no digits is refused and the popup ends with result code 2.
		assertEquals(2, shadowOf(add).getResultCode());
		// Robolectric does not pass a finished activity's result back on its own, so code 2 is
		// handed to the list, which shows the not-a-user message.
		shadowOf(list).receiveResult(asked, 2, null);
		assertEquals(host.app.getString(R.string.thenumberenteredisnotasimpuser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void foldersSearchIndexAndPicker() {
		asOther(FRED, "inviteContact", "contact", ME, "section", "0");
		for (char c = 'a'; c <= 'z'; c++) {
			// Twenty-six contacts are forced onto ME with numbers ending 10 to 35; 'a' gets
			// 15550003010 and display "Ann", and the rest get their letter plus "x", so 'm' gets
			// 15550003022 and "mx". Only Ann's number is also given an account.
			host.server.profiles.put("155500030" + (c - 'a' + 10), "16385," + (c == 'a' ? "Ann" : c + "x") + "\n");
			asOther("155500030" + (c - 'a' + 10), "forceContact", "contact", ME);
		}
		host.server.addAccount("15550003010", "annpass");
		Activity list = contacts();
		// folders: the received invitation is in its folder
		list.findViewById(R.id.contacts_style).performClick();
		idle();
		assertTrue(host.describe().contains(host.app.getString(R.string.receivedinvitations) + " (1)"));
		tapRow(host.app.getString(R.string.receivedinvitations));
		assertTrue(host.describe().contains("Fred"));
		assertTrue(!host.describe().contains("Ann"));
		list.findViewById(R.id.contacts_style).performClick();
		idle();
		// the A-Z index: touching its letter m shows the m row first
		LinearLayout index = (LinearLayout) list.findViewById(R.id.sideIndex);
		int m = 0;
		while (!((TextView) index.getChildAt(m)).getText().toString().equals("m")) m++;
		// The touch lands at the vertical middle of letter m's slot, height × (m + 0.5) / letter
		// count; for example, with 270 px and 27 letters and m at index 12, y = 270 × 12.5 / 27 =
		// 125.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, index.getHeight() * (m + 0.5f) / index.getChildCount(), 0));
		idle();
		assertEquals("mx", ((ObjectProfile) list().getItemAtPosition(list().getFirstVisiblePosition())).display);
		// a search that finds no one leaves the index nothing to show
		((EditText) list.findViewById(R.id.search_contacts)).setText("zzz");
		idle();
		// With "zzz" the list is empty, and this touch on the index only needs to run without
		// throwing.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// search
		((EditText) list.findViewById(R.id.search_contacts)).setText("an");
		idle();
		assertTrue(host.describe().contains("Ann"));
		assertTrue(!host.describe().contains("Fred"));
		// picker mode: one contact for another screen
		Activity picker = host.open(new Intent(host.app, ActivityContactList.class).putExtra("tag", "x").putExtra("single", true));
		idle();
		tapRow("Ann");
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals("15550003010", shadowOf(picker).getResultIntent().getStringExtra("users"));
		// back on the Contacts tab, a swipe to the right on the row calls the contact
		host.run(ActivityContactList.class, 2000);
		swipe(10, 300);
		// After a swipe to the right, a click on position 0, Ann's row while the search is still
		// in place, starts CallRouteSelect with her number instead of opening a menu.
		list().performItemClick(null, 0, 0);
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(CallRouteSelect.class.getName(), call.getComponent().getClassName());
		assertEquals("15550003010", call.getStringExtra("number"));
		// a swipe to the left starts a chat with the contact
		swipe(300, 10);
		tapRow("Ann");
		assertTrue(host.shown.contains("DeDupe"));
		// After a swipe to the left, tapping Ann's row creates a chat whose only contact is her
		// number; a serverID other than "0" shows the server created it.
		assertEquals(java.util.Arrays.asList("15550003010"), SIMPBackgroundService.currentSIMPUser.chats.get(0).contacts);
		// created on the server
		assertTrue(!SIMPBackgroundService.currentSIMPUser.chats.get(0).serverID.equals("0"));
	}

	@Test
	public void blockUnblockAndDelete() {
		host.server.profiles.put("15550003003", "16385,Ann\n");
		asOther("15550003003", "forceContact", "contact", ME);
		asOther(FRED, "forceContact", "contact", ME);
		contacts();
		tapRow(FRED);
		choose(host.app.getString(R.string.block));
		// Blocking asks for confirmation; once confirmed, FRED leaves the list and is in the
		// server's blocked set for ME.
		confirm();
		assertTrue(!host.describe().contains("Fred"));
		assertTrue(host.server.blocked(ME).contains(FRED));
		// Fred's invitations no longer reach the blocked list's owner
		asOther(FRED, "inviteContact", "contact", ME, "section", "0");
		// An invitation FRED sends after the block does not reach ME's contacts on the server.
		assertTrue(!contactsOf(ME, "0").contains(FRED));
		tapRow("Ann");
		choose(host.app.getString(R.string.delete));
		confirm();
		// Deleting Ann empties ME's section 0 on the server and the phone's social list, since
		// FRED was already removed by the block.
		assertEquals("", contactsOf(ME, "0"));
		assertEquals(0, SIMPBackgroundService.currentSIMPUser.socialProfiles.size());
		// the blocked contacts, and unblocking
		menu(R.string.viewblockedcontacts);
		host.run(PopupBlockedContacts.class, 2000);
		idle();
		LinearLayout rows = (LinearLayout) host.screen.findViewById(R.id.chatwindow);
		// In the blocked contacts popup each row's CheckBox is tagged with the blocked number;
		// checking FRED's and pressing unblock empties the server's blocked set.
		CheckBox fred = (CheckBox) rows.findViewWithTag(FRED);
		assertEquals(View.VISIBLE, fred.getVisibility());
		fred.performClick();
		host.screen.findViewById(R.id.unblock_unblock).performClick();
		assertTrue(host.server.blocked(ME).isEmpty());
	}

	@Test
	public void groupsAddAssignAndDelete() {
		asOther(FRED, "forceContact", "contact", ME);
		contacts();
		menu(R.string.managegroups);
		((GroupList) host.run(GroupList.class, 2000)).groupAdd(null);
		AddGroup add = (AddGroup) host.run(AddGroup.class, 2000);
		((EditText) add.findViewById(R.id.group_name)).setText("Family");
		((CheckBox) add.findViewById(R.id.group_right_urgent)).setChecked(false);
		add.done(null);
		// The server stores each group as text; this is the form the name "Family" with urgent
		// unchecked gets.
		assertTrue(host.server.groups.values().contains("Family|110|0"));
		host.run(GroupList.class, 2000);
		assertTrue(host.describe().contains("Family"));
		host.screen.onBackPressed();
		host.run(ActivityContactList.class, 2000);
		// kept on the phone: a new process reads it back
		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
		SIMPUser again = new SIMPUser();
		again.ttid = SIMPBackgroundService.ttid;
		SIMPBackgroundService.loadDataX(again, host.app);
		assertEquals("Family", again.profileGroups.get(0).name);
		assertEquals(FRED, again.socialProfiles.get(0).number);
		long id = SIMPBackgroundService.currentSIMPUser.profileGroups.get(0).id;
		// assign Fred to it from the contact's menu
		tapRow(FRED);
		choose(host.app.getString(R.string.changegroup));
		((GroupSelect) host.run(GroupSelect.class, 2000)).done(null);
		host.run(ActivityContactList.class, 2000);
		assertEquals(id, SIMPBackgroundService.currentSIMPUser.socialProfiles.get(0).group_id);
		assertTrue(contactsOf(ME, "0").startsWith(FRED + "," + id + ","));
		// delete the group: Fred goes back to no group
		menu(R.string.managegroups);
		LinearLayout rows = (LinearLayout) host.run(GroupList.class, 2000).findViewById(R.id.chatwindow);
		// The delete button of the first row removes the group once confirmed; the server drops it
		// and FRED's row goes back to group 0.
		rows.getChildAt(0).findViewById(R.id.btnItemDelete).performClick();
		confirm();
		assertTrue(host.server.groups.isEmpty());
		assertTrue(contactsOf(ME, "0").startsWith(FRED + ",0,"));
		// a group of the work section is not offered for a social contact
		SIMPBackgroundService.currentSIMPUser.inSection = 1;
		((GroupList) host.run(GroupList.class, 2000)).groupAdd(null);
		AddGroup work = (AddGroup) host.run(AddGroup.class, 2000);
		((EditText) work.findViewById(R.id.group_name)).setText("Clients");
		work.done(null);
		host.run(GroupList.class, 2000);
		SIMPBackgroundService.currentSIMPUser.inSection = 0;
		host.screen.onBackPressed();
		host.run(ActivityContactList.class, 2000);
		tapRow(FRED);
		choose(host.app.getString(R.string.changegroup));
		assertEquals(0, ((LinearLayout) host.run(GroupSelect.class, 2000).findViewById(R.id.chatwindow)).getChildCount());
	}

	@Test
	public void theScanInvitesThePhoneBooksUsersOfTheApp() {
		// The phone book provider answers with two numbers; only the first belongs to a registered
		// account.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME },
				"555-000-2002", "Fred", "555-000-9999", "Nobody"));
		Activity list = contacts();
		((ViewGroup) list.findViewById(R.id.promptScanContacts)).getChildAt(0).performClick();
		host.run(ActivityScanContacts.class, 2000);
		idle();
		// Going on from the scan makes the server record the agreement for ME and FRED in section
		// 0; only FRED becomes a contact, still pending with group_id -1, and shared_phonebook is
		// set to 1.
		host.screen.findViewById(R.id.btnFINext).performClick();
		assertTrue(host.server.agreed.contains(ME + ">" + FRED + "|0"));
		assertEquals(1, SIMPBackgroundService.currentSIMPUser.socialProfiles.size());
		assertEquals(-1, SIMPBackgroundService.currentSIMPUser.socialProfiles.get(0).group_id);
		assertEquals(1, SIMPBackgroundService.currentSIMPUser.shared_phonebook);
	}

	@Test
	public void viewAContactsProfileAndEditOnesOwn() throws Exception {
		asOther(FRED, "forceContact", "contact", ME);
		Activity list = contacts();
		tapRow(FRED);
		choose(host.app.getString(R.string.viewdetails));
		host.run(PopupViewProfile.class, 2000);
		// The profile popup shows FRED's display name from the server's profile text.
		assertTrue(host.describe().contains("Display name: \n  Fred"));
		host.screen.onBackPressed();
		host.run(ActivityContactList.class, 2000);
		menu(R.string.edityourprofile);
		ActivityProfileEdit edit = (ActivityProfileEdit) host.run(ActivityProfileEdit.class, 2000);
		((EditText) edit.findViewById(1001)).setText("Me Too");
		// a new picture from the gallery
		final String picture = host.app.getFilesDir() + "/picked.png";
		writePng(picture);
		// The gallery result's content uri is answered by this provider, whose one DATA row is the
		// path of the PNG just written.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider(new String[] { MediaStore.Images.Media.DATA }, picture));
		edit.selectAvatar(null);
		// Robolectric starts no gallery, so the result is handed back directly with a media
		// content uri.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// or from the camera, which writes it through the app's FileProvider
		shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the app find a camera, and the
		// permission is granted so camAvatar can start it.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		edit.camAvatar(null);
		Intent shoot = shadowOf(edit).getNextStartedActivityForResult().intent;
		Uri shot = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("net.obletra.app.fileprovider", shot.getAuthority());
		// The test writes the picture itself to the uri the app passed as EXTRA_OUTPUT, doing the
		// camera's part; the result then carries no data, since the picture is already there.
		try (java.io.OutputStream out = host.app.getContentResolver().openOutputStream(shot)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		shadowOf(edit).receiveResult(shoot, Activity.RESULT_OK, null);
		((ActivityProfileEdit) host.screen).saveProfile(null);
		host.run(null, 1000);
		// Saving sends the new display name and the avatar, which the server keeps under ME's own
		// number in section 0.
		assertTrue(host.server.profiles.get(ME).contains("16385,Me Too\n"));
		assertTrue(host.server.avatars.containsKey(ME + ">" + ME + "|0"));
	}

	@Test
	public void aContactsAwardsShowWithTheirImages() {
		host.server.awards.put(7, "Early bird,First to join");
		host.server.awards.put(8, "Chatter,A thousand messages");
		host.server.awarded.put(FRED, java.util.Arrays.asList(7));
		asOther(FRED, "forceContact", "contact", ME);
		contacts();
		// After the sync, the app holds the "on" image of award 7, which FRED holds, and the "off"
		// image of award 8, which FRED lacks.
		assertTrue(new java.io.File(SIMPBackgroundService.main_path + "award_on_7.png").exists());
		assertTrue(new java.io.File(SIMPBackgroundService.main_path + "award_off_8.png").exists());
		tapRow(FRED);
		choose(host.app.getString(R.string.viewdetails));
		host.run(PopupViewProfile.class, 2000);
		LinearLayout awards = (LinearLayout) host.screen.findViewById(R.id.profile_awards);
		assertEquals(2, awards.getChildCount());
		// Fred holds the first award, not the second: its "on" image, the other's "off" one
		assertEquals(0xFFFFD700, ((BitmapDrawable) ((ImageView) awards.getChildAt(0)).getDrawable()).getBitmap().getPixel(1, 1));
		assertEquals(0xFF808080, ((BitmapDrawable) ((ImageView) awards.getChildAt(1)).getDrawable()).getBitmap().getPixel(1, 1));
		awards.getChildAt(0).performClick();
		// The award text "Early bird,First to join" is shown as its name, a colon, a line break
		// and its description.
		assertEquals("Early bird:\nFirst to join", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theWorkSectionKeepsItsOwnContacts() {
		SIMPBackgroundService.currentSIMPUser.inSection = 1;
		// The invitation goes to ME's work section, and inSection 1 makes the Contacts tab show
		// that section.
		asOther(FRED, "inviteContact", "contact", ME, "section", "1");
		contacts();
		tapRow(FRED);
		choose(host.app.getString(R.string.acceptinvitation));
		// Accepting in the work section lists ME only in FRED's section 1, and FRED goes to
		// businessProfiles with group_id 0 while socialProfiles stays empty.
		assertTrue(contactsOf(FRED, "1").startsWith(ME + ",0,"));
		assertEquals("", contactsOf(FRED, "0"));
		assertEquals(0, SIMPBackgroundService.currentSIMPUser.businessProfiles.get(0).group_id);
		assertEquals(0, SIMPBackgroundService.currentSIMPUser.socialProfiles.size());
		tapRow(FRED);
		choose(host.app.getString(R.string.block));
		confirm();
		// Blocking from the work section removes ME from FRED's section 1 and adds FRED to the
		// server's blocked set for ME.
		assertEquals("", contactsOf(FRED, "1"));
		assertTrue(host.server.blocked(ME).contains(FRED));
	}
}
