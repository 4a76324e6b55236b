/*
 * Drives the app's SiB flows end to end under Robolectric, against a SiBPeer standing in for the
 * device's Bluetooth LE side and local stubs for its Wi-Fi setup page and program catalogue.
 * Before each test, start builds a fresh AppHost and peer and clears the static state the app
 * keeps between runs, so no found device, scan receiver or user leaks from an earlier test. Each
 * test taps through screens with host.open and host.run, then checks what the app shows (screens,
 * toasts, dialogs) against what the far side recorded: the peer's written characteristics, the
 * setup page's saved fields, the catalogue's tags or the server's events. After each test, stop
 * lets queued sends finish and drains the main looper before the peer's advertiser and the host
 * stop.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.EditText;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import net.obletra.stubs.SiBCatalogue;
import net.obletra.stubs.SiBSetupPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** SiB devices: set up and reset over Bluetooth LE against the stand-in peer. */
@RunWith(RobolectricTestRunner.class)
public class SiBTest {

	/**
	 * A new host per test, built in start and stopped in stop; the helpers below all act on its
	 * current screen.
	 */
	AppHost host;
	/**
	 * The peer's advertiser thread reports it to LE scans every 100 ms until stop interrupts it.
	 */
	SiBPeer sib;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		// a new process has found no SiB yet
		ReflectionHelpers.setStaticField(AddSiBExecute.class, "foundSiBBTDevice", null);
		ReflectionHelpers.setStaticField(PopupSIBReset.class, "foundSiBBTDevice", null);
		// The relay test waits for isSiBBLEReceiverRunning to turn true and sends through
		// blePendingIntent, so both must start unset or the wait would pass at once.
		SIMPBackgroundService.blePendingIntent = null;
		SIMPBackgroundService.isSiBBLEReceiverRunning = false;
		SIMPBackgroundService.enableSiBBackgroundScanning = false;
		// The guided add expects this number as the contact written to characteristic 0005.
		SIMPBackgroundService.currentSIMPUser = new SIMPUser();
		SIMPBackgroundService.currentSIMPUser.number = "6591234567";
		// The peer answers a Wi-Fi test with 10 only when the app writes exactly these two values
		// to 0003 and 0004; aFailedWiFiTestIsReported gives a wrong password to get 21.
		sib = new SiBPeer("HomeNet", "secret99");
	}

	@After
	public void stop() throws Exception {
		// what the app still sends is done within the test
		SIMPBackgroundService.outgoing.submit(() -> { }).get();
		// get() blocks until the empty task has run, so sends queued before it on outgoing have
		// their turn before the looper is drained and the peer and host are stopped.
		ShadowLooper.idleMainLooper();
		sib.stop();
		host.stop();
	}

	/**
	 * Looks the id up on whatever screen is current, so it must run after host.run has reached the
	 * screen that holds the view.
	 */
	void click(int id) {
		host.screen.findViewById(id).performClick();
	}

	void type(int id, String text) {
		((EditText) host.screen.findViewById(id)).setText(text);
	}

	/**
	 * The frequency sets the band: 2412 and 2437 MHz are 2.4 GHz channels and 5180 MHz is a 5 GHz
	 * one, which the guided add must refuse.
	 */
	static ScanResult network(String ssid, int frequency) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.frequency = frequency;
		result.level = -50;
		return result;
	}

	@Test
	public void guidedAddWritesTheSettingsOverBluetoothAndPairs() {
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(network("HomeNet", 2437), network("Fast5", 5180)));
		// With a server set, the peer's handling of a write of 30 to 0002 adds the SiB's account
		// and opens its chat, and that chat is what the list shows later.
		sib.server = host.server;
		host.register("6591234567", "secret");
		// Contacts -> add SiB (the list's bottom tab starts the contacts screen so)
		SIMPBackgroundService.subSection = 1;
		host.open(new Intent(host.app, ActivityContactList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		((ViewGroup) host.screen.findViewById(R.id.promptScanContacts)).getChildAt(1).performClick();
		host.run(PopupSiBConfigPermissions.class, 3000);
		Activity first = host.screen;
		click(R.id.switchLocationPermit);
		host.grantRequestedPermissions();
		// the popup comes again to check anew (its switch, set on resume, asks once more: twice)
		host.run(null, 3000);
		// A different instance of the same popup shows that the app opened it again instead of
		// staying on the first.
		assertTrue(host.screen != first && host.screen instanceof PopupSiBConfigPermissions);
		// Bluetooth asks for its two permissions, then all three checks pass
		click(R.id.switchBT);
		host.grantRequestedPermissions();
		host.grantRequestedPermissions();
		assertTrue(host.run(AddSiBWelcome.class, 3000) instanceof AddSiBWelcome);
		click(R.id.btnAddSibWelcomeYourOwn);
		click(R.id.btnAddSibWelcomeAtLocation);
		host.run(AddSiBWarning.class, 3000);
		click(R.id.addSiBWarningNext);
		host.run(AddSiBLocalWiFi.class, 3000);
		host.run(null, 500);
		// the 5 GHz network is refused, the 2.4 GHz one taken
		click(R.id.btnAddSibLocalSSID);
		// Item 2 is the 5 GHz network; the dialog that follows names it, and the next pick (item
		// 1) takes HomeNet.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Fast5"));
		click(R.id.btnAddSibLocalSSID);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		type(R.id.editAddSibLocalPassword, "secret99");
		click(R.id.addSibLocalNext);
		host.run(AddSiBName.class, 3000);
		type(R.id.txtAddSibNameName, "Front door");
		click(R.id.btnAddSibNameSecurity);
		host.run(AddSiBSecurityLevel.class, 3000);
		click(R.id.addSibSecurityNext);
		host.run(AddSiBPin.class, 3000);
		type(R.id.txtAddSibPinPin, "1234");
		click(R.id.addSibPinNext);
		// A four-digit PIN is refused with the requirement message; the five-digit one typed next
		// gets through.
		assertEquals(host.app.getString(R.string.sibpinrequirement), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(R.id.txtAddSibPinPin, "54321");
		click(R.id.addSibPinNext);
		host.run(AddSiBExecute.class, 3000);
		// The long wait covers the peer's 50 ms delayed connections and each characteristic
		// exchange during setup.
		assertTrue(host.run(ActivityViewConvoList.class, 20000) instanceof ActivityViewConvoList);
		assertEquals(host.app.getString(R.string.sibpaired), ShadowToast.getTextOfLatestToast());
		// the list shows the SiB's chat
		assertTrue(host.runUntil(() -> ChatTest.texts(host.screen.findViewById(R.id.convolist_list)).contains("Front door"), 10000));
		// The peer keeps the last value written to each characteristic, so these show what the app
		// sent, before the peer rewrote any reply.
		assertEquals("Front door", sib.written.get("0006"));
		assertEquals("6591234567", sib.written.get("0005"));
		assertEquals("HomeNet", sib.written.get("0003"));
		assertEquals("54321", sib.written.get("000A"));
		// 30 is the last value the app wrote to 0002, the write that makes the peer sign in and
		// create its chat.
		assertEquals("30", sib.written.get("0002"));
		// the server's push: the contacts sync brings the SiB in, and its chat's header opens the programs screen
		host.deliverPushes("6591234567");
		// Waits for the contacts sync to list the peer's number, 1100000042; the chat header
		// depends on that profile to reach the programs screen.
		host.runUntil(() -> SIMPBackgroundService.currentSIMPUser.socialProfiles.stream().anyMatch(p -> p.number.equals(sib.number)), 10000);
		ListView list = (ListView) host.screen.findViewById(R.id.convolist_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityViewConvo chat = (ActivityViewConvo) host.run(ActivityViewConvo.class, 5000);
		chat.btnSID.performClick();
		assertTrue(host.run(ActivitySiBGUI.class, 5000) instanceof ActivitySiBGUI);
		// The programs screen gets the SiB's number under the "sib" extra, the same number the
		// catalogue test passes in.
		assertEquals(sib.number, host.screen.getIntent().getStringExtra("sib"));
	}

	@Test
	public void aFailedWiFiTestIsReported() {
		host.open(new Intent(host.app, AddSiBWelcome.class));
		click(R.id.btnAddSibWelcomeYourOwn);
		// These statics are what the earlier add screens fill in, so setting them here starts
		// AddSiBExecute without going through those screens.
		AddSiBWelcome.atLocation = true;
		AddSiBWelcome.localSSID = "HomeNet";
		// With "wrong" the peer answers the Wi-Fi test with 21; the app then writes 31 to 0002, as
		// the last assertion shows, and closes with siberr1.
		AddSiBWelcome.localPassword = "wrong";
		AddSiBWelcome.name = "Porch";
		Activity execute = host.open(new Intent(host.app, AddSiBExecute.class));
		assertTrue(host.runUntil(() -> execute.isFinishing(), 10000));
		assertEquals(host.app.getString(R.string.siberr1), ShadowToast.getTextOfLatestToast());
		assertEquals("31", sib.written.get("0002"));
	}

	@Test
	public void advancedAddFallsBackToTheSiBsWiFiPage() throws Exception {
		SiBSetupPage page = SiBSetupPage.start("HomeNet", "secret99");
		// Both addresses point the app at the local stub page instead of the SiB's own address, so
		// the probe and the form post stay on this machine.
		SIMPBackgroundService.sibSetupPage = page.address();
		SIMPBackgroundService.connectivityProbe = page.address() + "/generate_204";
		SIMPBackgroundService.mobile = "6591234567";
		// With Bluetooth off the app must use the Wi-Fi path; offersWiFi makes the advertiser
		// thread report "Setup your SiB" as available to every registered network callback on each
		// 100 ms pass.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		sib.offersWiFi = true;
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(network("HomeNet", 2437), network("Setup your SiB", 2412)));
		// the welcome screen's "advanced" button
		host.open(new Intent(host.app, PopupSIBConfig.class));
		host.run(null, 300);
		host.screen.findViewById(R.id.btnIoTNetwork).performClick();
		// Item 0 must be HomeNet, since the page's saved ap is asserted as HomeNet.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Each press of Done moves to the next step: network, then password, then nickname, and
		// the last one starts the setup.
		click(R.id.btnIoTDone);
		type(R.id.txtIoTPassword, "secret99");
		click(R.id.btnIoTDone);
		type(R.id.txtIoTNickName, "Garage");
		click(R.id.btnIoTDone);
		assertTrue(host.runUntil(() -> host.screen.isFinishing(), 20000));
		// The page is stopped before its saved fields are read.
		page.stop();
		assertEquals(host.app.getString(R.string.sibpaired), ShadowToast.getTextOfLatestToast());
		assertEquals("Garage", page.saved.get("name"));
		assertEquals("HomeNet", page.saved.get("ap"));
		assertEquals("6591234567", page.saved.get("number"));
	}

	@Test
	public void relaySendsTheSiBsAlertWithThePosition() throws Exception {
		host.register("6591234567", "secret");
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The number ends up in the relay service UUID, and the reply's four fields are contacts,
		// subject, alert and message, with $glat and $glon left for the app to fill in.
		android.bluetooth.le.ScanResult alert = sib.alert("1100000042", "6591234567,6598765432>Front door>1>Help at $glat,$glon");
		// the programs screen asks for the SiB permissions: all held, the popup turns background scanning on
		Activity permissions = host.open(new Intent(host.app, PopupSiBAppPermissions.class));
		assertTrue(permissions.isFinishing());
		assertTrue(host.runUntil(() -> SIMPBackgroundService.isSiBBLEReceiverRunning, 6000));
		// the system's scanner sees the alert
		ArrayList<android.bluetooth.le.ScanResult> seen = new ArrayList<android.bluetooth.le.ScanResult>(Arrays.asList(alert));
		// Plays the system scanner delivering its batch of results to the PendingIntent the app
		// registered for background scanning.
		SIMPBackgroundService.blePendingIntent.send(host.app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, seen));
		Activity push = host.run(ActivityBLEPush.class, 3000);
		assertTrue(push instanceof ActivityBLEPush);
		assertEquals("1100000042", SIMPBackgroundService.bleNumber);
		assertTrue(host.runUntil(() -> !SIMPBackgroundService.bleUser.chats.isEmpty(), 5000));
		ObjectChat chat = SIMPBackgroundService.bleUser.chats.get(SIMPBackgroundService.bleUser.chats.size() - 1);
		// The chat id is derived: "SIBBLE-" plus the hash of the user's ttid, a dash and the
		// contact list, e.g. ttid + "-6591234567,6598765432".
		assertEquals("SIBBLE-" + SIMPBackgroundService.shaString(SIMPBackgroundService.currentSIMPUser.ttid + "-6591234567,6598765432"), chat.serverID);
		assertEquals("Front door", chat.subject);
		assertEquals(Arrays.asList("6591234567", "6598765432"), chat.contacts);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(1.29);
		here.setLongitude(103.85);
		host.run(null, 300);
		// The push screen is given 300 ms first, then the fix at 1.29,103.85 goes to its location
		// listener and turns into "Help at 1.29,103.85".
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		assertTrue(host.runUntil(() -> push.isFinishing(), 4000));
		// the SiB's chat is made on the server, and the alert reaches the other recipient
		String got = host.server.call("getEvents", "number", "6598765432");
		// In the URL-encoded event, "Help at 1.29,103.85" appears as Help+at+1.29%2C103.85, and
		// the event must also carry the SiB's number as sender and the ALERT mark.
		assertTrue(got.contains("ev=msg") && got.contains("from=1100000042") && got.contains("text=Help+at+1.29%2C103.85") && got.contains("ALERT"));
		// without location permission the next alert still goes, without the position
		shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The same scan batch again: without a fix both placeholders become empty, so the text is
		// "Help at ," (Help+at+%2C in the event).
		SIMPBackgroundService.blePendingIntent.send(host.app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, seen));
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityBLEPush && host.screen != push, 3000));
		Activity second = host.screen;
		assertTrue(host.runUntil(() -> host.server.call("getEvents", "number", "6598765432").contains("text=Help+at+%2C"), 5000));
		// the lock screen is back once the screen has gone
		assertTrue(host.runUntil(() -> second.isFinishing(), 4000));
		// The screen is torn down through its controller so that its cleanup runs before the
		// keyguard lock is checked.
		host.controller.pause().stop().destroy();
		assertTrue(shadowOf(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("INFO")).isEnabled());
	}

	@Test
	public void programsFromTheCatalogueDeployAndPickRecipients() throws Exception {
		// One stub serves both the catalogue pages and the tag store, so both addresses point at
		// it.
		SiBCatalogue catalogue = SiBCatalogue.start();
		SIMPBackgroundService.sibCatalogue = catalogue.address();
		SIMPBackgroundService.sibTags = catalogue.address();
		ObjectChat chat = sibChat();
		// the SiB chat's header button
		host.open(new Intent(host.app, ActivitySiBGUI.class).putExtra("cid", chat.serverID).putExtra("sib", "1100000042"));
		WebView web = host.screen.findViewById(R.id.sib_gui_webview);
		// The menu page URL must carry the owner as author and the SiB's number as sib_id.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(catalogue.address() + "/apps/ex/menu.pl?author=6591234567&"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&sib_id=1100000042&"));
		// the page's buttons call the bridge
		ActivitySiBGUI.WebAppInterface android = (ActivitySiBGUI.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		android.setAction("sib_app_id", "alert");
		android.setAction("deploy", ">PROGRAM:alert>");
		// The deploy stores the program id as a tag keyed by chat id plus "/sib_app_id"; waiting
		// on it makes sure the deploy has finished before the catalogue stops.
		assertTrue(host.runUntil(() -> "alert".equals(catalogue.tags.get(chat.serverID + "/sib_app_id")), 3000));
		catalogue.stop();
		assertEquals("alert", chat.sib_app_id);
		assertEquals(">PROGRAM:alert>", chat.messages.get(0).Message);
		assertTrue(sibHears("text=>PROGRAM:alert>"));
		// a voice message for the program: recorded, uploaded into the chat, then handed to the page
		Activity gui = host.screen;
		shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// "greeting-1" opens the recorder, and "greeting" is the name later passed back to the
		// page.
		android.setAction("vsms", "greeting-1");
		PopupVSMSRecorder recorder = (PopupVSMSRecorder) host.run(PopupVSMSRecorder.class, 3000);
		// The recording is replaced by a 3200-byte file, so the size handed to the page is "3200".
		recorder.myfile = host.app.getFilesDir() + "/hello.vsms";
		Files.write(Paths.get(recorder.myfile), new byte[3200]);
		recorder.ok(null);
		// the page lets the queue the deploy held go on
		android.setAction("unpause", "");
		assertTrue(host.runUntil(() -> host.screen == gui && shadowOf(web).getLastEvaluatedJavascript().startsWith("setRemoteFile(\"greeting\",\"hello.vsms\",\"3200\""), 5000));
		android.setAction("recipients", "to");
		ShadowLooper.idleMainLooper();
		Intent picker = shadowOf(host.screen).getNextStartedActivityForResult().intent;
		assertEquals(ActivityContactList.class.getName(), picker.getComponent().getClassName());
		// Plays the contact picker returning one number and the tag "to", which the app passes
		// back to the page through setRemoteValue.
		shadowOf(host.screen).receiveResult(picker, 1, new Intent().putExtra("users", "6598765432").putExtra("tag", "to"));
		assertEquals("setRemoteValue(\"to\",\"6598765432\",\"6598765432\");", shadowOf(web).getLastEvaluatedJavascript());
	}

	@Test
	public void configureProgramSendsOnlyWhenEachOptionIsSet() throws Exception {
		ObjectChat chat = sibChat();
		// a ">APICMD:" message's "Configure program" button
		host.open(new Intent(host.app, ActivitySIBConfigure.class).putExtra("cid", chat.serverID).putExtra("mid", "m1")
				.putExtra("meta", ">APICODE:X>APICMD:participant>APITRIGGER>").putExtra("msg", "Alert a contact"));
		click(R.id.btnSIBConfigOK);
		assertEquals(host.app.getString(R.string.youmustconfigureeachoption), ShadowToast.getTextOfLatestToast());
		LinearLayout list = host.screen.findViewById(R.id.listSIBConfig);
		list.getChildAt(1).performClick();
		Intent picker = shadowOf(host.screen).getNextStartedActivityForResult().intent;
		// The trailing comma in the picked list does not end up in the message sent to the SiB, "X
		// S 6598765432".
		shadowOf(host.screen).receiveResult(picker, 1, new Intent().putExtra("users", "6598765432,"));
		click(R.id.btnSIBConfigOK);
		assertTrue(host.screen.isFinishing());
		// the hidden configuration message reaches the SiB
		assertTrue(sibHears("text=X S 6598765432"));
	}

	/** The owner registers from the app's start; the SiB opens its chat with the owner on the server. */
	ObjectChat sibChat() {
		host.register("6591234567", "secret");
		// The SiB account is made on the server directly, with no peer involved, and the chat that
		// reaches the owner is the first in the list.
		host.server.addAccount(sib.number, "sib");
		host.server.call("createChat", "number", sib.number, "contacts", "6591234567", "subject", "Front door");
		assertTrue(host.runUntil(() -> !SIMPBackgroundService.currentSIMPUser.chats.isEmpty(), 10000));
		return SIMPBackgroundService.currentSIMPUser.chats.get(0);
	}

	/** Whether the SiB's account gets an event with this text within five seconds. */
	boolean sibHears(String text) throws Exception {
		// Every poll's events are appended here and the whole text is decoded each time, so a
		// match from any earlier poll still counts.
		StringBuilder heard = new StringBuilder();
		return host.runUntil(() -> {
			try {
				return URLDecoder.decode(heard.append(host.server.call("getEvents", "number", sib.number)).toString(), "UTF-8").contains(text);
			} catch (Exception e) {
				// runUntil's lambda cannot throw checked exceptions, so decoding and server errors
				// are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}, 5000);
	}

	@Test
	public void resetWithThePin() {
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The peer answers a reset request (0x01 on 2001) with 10 only if the PIN written to 2002
		// equals this one, else 0x15.
		sib.pin = "24680";
		host.open(new Intent(host.app, PopupSIBReset.class));
		type(R.id.txtPin, "24680");
		click(R.id.btnHardReset);
		assertTrue(host.runUntil(() -> host.screen.isFinishing(), 10000));
		assertEquals(host.app.getString(R.string.sibrecoverysuccess), ShadowToast.getTextOfLatestToast());
		// After the PIN is accepted, the hard reset makes the app write 0x1e (30) to 2001.
		assertEquals(Integer.toString(0x1e), sib.written.get("2001"));
	}

	@Test
	public void aWrongPinIsRefused() {
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		sib.pin = "24680";
		host.open(new Intent(host.app, PopupSIBReset.class));
		type(R.id.txtPin, "11111");
		click(R.id.btnSoftReset);
		assertTrue(host.runUntil(() -> host.screen.isFinishing(), 10000));
		assertEquals(host.app.getString(R.string.invalidpintryagain), ShadowToast.getTextOfLatestToast());
		// The peer refused the PIN with 0x15, so the last value the app wrote is still its
		// request, 1.
		assertEquals("1", sib.written.get("2001"));
	}
}
