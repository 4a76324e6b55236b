/*
 * Robolectric tests of the account's own popup screens. Each test starts from a freshly registered
 * account on the test server, opens one screen by intent, drives its widgets through AppHost, and
 * checks the outcome in SIMPBackgroundService's static state, in the server's record for the
 * account or in the text shown. The AppHost is stopped after each test.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account's own screens, each opened from the main screen of a registered account. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	AppHost host;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		// Every test runs as this account, so its number is the key looked up in
		// host.server.accounts.
		host.register("15550001", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aLockedAccountKeepsOtherAccountsFromAddingIdentities() {
		// Ticking the lock-profile box and confirming must give the current account lock control.
		host.open(new Intent(host.app, PopupLockAccount.class));
		((CheckBox) host.screen.findViewById(R.id.chkLockProfile)).setChecked(true);
		host.tap("OK");
		// The users are loaded again before the check, so the flag tested is the one read back
		// after saving.
		SIMPBackgroundService.loadUsers();
		assertTrue(SIMPBackgroundService.currentSIMPUser.hasLockControl);
		// another account, made current, may not add one
		SIMPUser other = new SIMPUser();
		// A bare user with ttid 1 is added and made current by switching the static ttid;
		// add-identity must then finish at once with the no-permission toast.
		other.ttid = 1;
		SIMPBackgroundService.simpUsers.add(other);
		SIMPBackgroundService.ttid = other.ttid;
		host.open(new Intent(host.app, PopupAddIdentity.class));
		assertTrue(host.screen.isFinishing());
		assertEquals(host.app.getString(R.string.nopermitaddaccount), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hiddenChatPasswordsAreSetThenAsked() {
		host.open(new Intent(host.app, PopupHideLockSelectPassword.class));
		// Of the three passwords set, the second must be kept as lock_password2 and on the server
		// under the key -2|-1.
		host.type(R.id.hidelock_newpass, "one");
		host.type(R.id.hidelock_newpass2, "two");
		host.type(R.id.hidelock_newpass3, "three");
		host.tap("OK");
		assertEquals("two", SIMPBackgroundService.currentSIMPUser.lock_password2);
		assertEquals("two", host.server.accounts.get("15550001").locks.get("-2|-1"));
		// Waits up to five seconds for the conversation list before asking for the hidden-chat
		// password.
		host.run(ActivityViewConvoList.class, 5000);
		host.open(new Intent(host.app, PopupHideLockAskPassword.class));
		host.type(R.id.hidelock_password, "four");
		host.tap("OK");
		// a wrong password counts towards the lockout; without lockout settings it locks for no time
		assertFalse(SIMPBackgroundService.showLocked);
		// The wrong password, four, must count as one attempt and leave showLocked off.
		assertEquals(1, SIMPBackgroundService.currentSIMPUser.pwlock_actual_attempts);
		host.screen.finish();
		// A condition that is never true simply lets the clock run 1.1 seconds, past the lock set
		// by the wrong try.
		host.runUntil(() -> false, 1100);
		host.open(new Intent(host.app, PopupHideLockAskPassword.class));
		// The third password, three, must turn showLocked on and close the popup.
		host.type(R.id.hidelock_password, "three");
		host.tap("OK");
		assertTrue(SIMPBackgroundService.showLocked);
		assertTrue(host.screen.isFinishing());
	}

	@Test
	public void presenceStatusGoesToTheServer() {
		host.open(new Intent(host.app, StatusDialog.class));
		// Away plus the tag must reach the server as the status string 1|lunch.
		host.click(R.id.radioButton_away);
		host.type(R.id.status_tag, "lunch");
		host.tap("Set status");
		assertEquals("1|lunch", host.server.accounts.get("15550001").status);
	}

	@Test
	public void theStorageLocationMovesTheAccountsFiles() {
		host.open(new Intent(host.app, PopupSettingStorageLocation.class));
		// The first external files directory; its radio button is found by carrying that path as
		// its tag.
		String path = host.app.getExternalFilesDirs(null)[0].getAbsolutePath();
		((RadioButton) host.screen.findViewById(R.id.chatwindow).findViewWithTag(path)).performClick();
		host.click(R.id.btnIoTDone);
		assertEquals(path, SIMPBackgroundService.currentSIMPUser.storagePath);
		// Images then live under the chosen path, then the ttid, then images.
		assertEquals(path + "/" + SIMPBackgroundService.ttid + "/images", SIMPBackgroundService.global_path_images);
	}

	@Test
	public void theBandwidthReportCountsAndResets() {
		host.open(new Intent(host.app, PopupBandwidthReport.class));
		// Runs the looper for 200 ms so that some traffic is counted before the report is read.
		host.runUntil(() -> false, 200);
		TextView report = (TextView) host.screen.findViewById(R.id.txtBandwidth);
		assertFalse(report.getText().toString().startsWith("Sent: 0 bytes"));
		host.tap("Reset usage");
		assertTrue(report.getText().toString().startsWith("Sent: 0 bytes"));
	}

	@Test
	public void theSyncWindowShowsUntilTheSyncEnds() {
		// a message from another account is fetched and filed
		host.server.addAccount("15550002", "secret");
		// The second account creates a chat with this one and writes m1; the test waits until both
		// the chat and m1 are filed locally.
		String chat = host.server.call("createChat", "number", "15550002", "contacts", "15550001", "type", "1");
		host.server.call("message", "number", "15550002", "chat", chat, "mid", "m1", "text", "Hi");
		assertTrue(host.runUntil(() -> SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat) != null
				&& SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat).lookup.get("m1") != null, 10000));
		// With stopNotices set, the sync window must read 100% with no buffered events; once it is
		// cleared the conversation list must come up within three seconds.
		SIMPBackgroundService.currentSIMPUser.stopNotices = true;
		host.open(new Intent(host.app, PopupSyncWindow.class));
		assertTrue(((TextView) host.screen.findViewById(R.id.sync_data)).getText().toString().startsWith("100%\n0 events buffered\nEvent Progress: "));
		SIMPBackgroundService.currentSIMPUser.stopNotices = false;
		assertTrue(host.run(ActivityViewConvoList.class, 3000) instanceof ActivityViewConvoList);
	}

	@Test
	public void theIntroLeadsToMessaging() {
		host.open(new Intent(host.app, ActivityHowToUseSIMP.class));
		// Tapping the start button must open the conversation list and store howtoskip as true in
		// the app preferences.
		host.tap(host.app.getString(R.string.startmessagingwithsimp));
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		assertTrue(host.app.getSharedPreferences("SIMP", 0).getBoolean("howtoskip", false));
	}
}
