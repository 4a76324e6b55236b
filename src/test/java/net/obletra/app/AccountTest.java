/*
 * Robolectric tests of account life from a fresh app start against the test server: registering,
 * logging in, choosing one of several stored profiles with its password, lockout and duress
 * passwords, resetting a forgotten password, and the settings page. Each test gets a new AppHost,
 * drives screens by typing, clicking and waiting for the expected activity, then checks the
 * server's account records and SIMPBackgroundService's static state. The helpers build on each
 * other: secondProfileAndRestart leaves the app on the profile list, where choose picks a profile
 * by number, and user looks the stored profile up for the checks.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts from the app's start, against the SIMP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	AppHost host;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void registerANewNumber() {
		// register runs the whole sign-up, so the test only checks where it ends: the conversation
		// list, the password on the server and the current user's number.
		host.register("15550001", "secret");
		assertTrue(host.describe(), host.screen instanceof ActivityViewConvoList);
		assertEquals("secret", host.server.accounts.get("15550001").password);
		assertEquals("15550001", SIMPBackgroundService.currentSIMPUser.number);
		// this device's push token, for the account
		assertTrue(host.runUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(host.server.pushTokens.get("15550001")), 5000));
	}

	@Test
	public void aWrongCodeIsRefusedTheCodeBySmsIsTaken() {
		// Starts the app without registering; once the number is entered, its confirmation dialog
		// is answered yes.
		host.start();
		host.enterNumber("15550001");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.run(PopupRegisterMobile.class, 10000);
		// Cleared so that the dialog read after the wrong code is a new one, not one left from
		// earlier steps.
		ShadowAlertDialog.reset();
		host.type(R.id.register_code, "1");
		host.click(R.id.btnFINext);
		assertEquals(host.screen.getString(R.string.invalidcode), shadowOf(host.dialog(10000)).getMessage());
		assertTrue(host.screen instanceof PopupRegisterMobile);
		// the code comes by SMS: the screen reads it and goes on
		host.receiveSms("1555", host.server.lastSms("15550001"));
		// The SMS from sender 1555 carries the server's last text for the number, and the screen
		// must read it and move on to the password step.
		assertTrue(host.run(PopupRegisterPassword.class, 10000) instanceof PopupRegisterPassword);
	}

	@Test
	public void logInToARegisteredNumber() {
		// The account exists only on the server, with a contact whose profile line holds a display
		// name; logging in must bring both to this device.
		host.server.addAccount("15550002", "secret");
		host.server.profiles.put("15550003", "16385,Ann\n");
		host.server.call("forceContact", "number", "15550003", "contact", "15550002");
		host.start();
		host.enterNumber("15550002");
		host.run(ActivityLogin.class, 10000);
		host.type(R.id.login_password, "wrong");
		host.click(R.id.btnFINext);
		// A wrong password shows the try-again dialog and keeps the login screen, so the right one
		// is typed into the same field.
		assertEquals(host.screen.getString(R.string.invalidpasswordtryagain), shadowOf(host.dialog(10000)).getMessage());
		host.type(R.id.login_password, "secret");
		host.click(R.id.btnFINext);
		assertTrue(host.run(ActivityViewConvoList.class, 10000) instanceof ActivityViewConvoList);
		assertEquals("15550002", SIMPBackgroundService.currentSIMPUser.number);
		// The server must record the device's ttid as an open session.
		assertTrue(host.server.sessions.contains(SIMPBackgroundService.ttid));
		// the account's preferences and contacts come with its session, without a push
		assertEquals(1, SIMPBackgroundService.currentSIMPUser.privacy_level);
		// The contact's name from the server profile must appear in the contact list within five
		// seconds.
		host.click(R.id.bottom_contacts);
		host.run(ActivityContactList.class, 5000);
		assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("Ann"), 5000));
	}

	/** A second account added from the main screen (PopupAddIdentity), then the app starts again. */
	void secondProfileAndRestart() {
		// Waits for the alert shown on opening add-identity to close before typing into the form.
		host.open(new Intent(host.app, PopupAddIdentity.class));
		host.runUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		host.type(R.id.first_country_select, "United States");
		host.type(R.id.firstidentity_mobile, "+15550002");
		host.tap("Next");
		host.run(PopupRegisterMobile.class, 10000);
		// Everything but digits is stripped from the server's last SMS, leaving just the code.
		host.type(R.id.register_code, host.server.lastSms("15550002").replaceAll("[^0-9]", ""));
		host.click(R.id.btnFINext);
		host.run(PopupRegisterPassword.class, 10000);
		host.type(R.id.register_password1, "other");
		host.type(R.id.register_password2, "other");
		host.click(R.id.btnFINext);
		host.run(ActivityViewConvoList.class, 10000);
		// With two accounts stored, the app must open on the profile list after the restart.
		host.restart();
		host.run(ActivitySelectAccount.class, 10000);
	}

	/**
	 * Finds a stored user by number in the static user list, or null once that account has been
	 * deleted.
	 */
	SIMPUser user(String number) {
		for (SIMPUser u : SIMPBackgroundService.simpUsers) {
			if (u.number.equals(number)) return u;
		}
		return null;
	}

	/** On the profile list: taps the profile, types the password, OK. */
	void choose(String number, String password) {
		// Profile rows carry the user's ttid as their tag.
		host.screen.findViewById(R.id.listProfiles).findViewWithTag(user(number).ttid).performClick();
		host.run(PopupEnterPassword.class, 5000);
		host.type(R.id.txtUnlockPassword, password);
		// Cleared before OK, so a dialog read afterwards can only come from this attempt.
		ShadowAlertDialog.reset();
		host.tap("OK");
		// Waits until the shown screen is no longer finishing, giving the popup time to close or
		// the error to appear.
		host.runUntil(() -> !host.screen.isFinishing(), 5000);
	}

	@Test
	public void chooseAProfileWithItsPassword() {
		host.register("15550001", "secret");
		secondProfileAndRestart();
		choose("15550001", "wrong");
		assertEquals(host.screen.getString(R.string.invalidpassword), shadowOf(host.dialog(5000)).getMessage());
		// One wrong try is counted against that profile only.
		assertEquals(1, user("15550001").pwlock_actual_attempts);
		// without lockout settings a wrong password locks the profile for no time: a second later
		host.runUntil(() -> false, 1100);
		// 1.1 seconds after the wrong try, the right password must reach the conversation list and
		// make this account the server's active session for the device's UUID.
		choose("15550001", "secret");
		assertTrue(host.run(ActivityViewConvoList.class, 10000) instanceof ActivityViewConvoList);
		assertEquals("15550001", SIMPBackgroundService.currentSIMPUser.number);
		assertEquals("15550001", host.server.activeSessions.get(new DeviceUuidFactory(host.app).getDeviceUuid().toString()));
	}

	@Test
	public void choosingAProfileShowsItsOwnChats() {
		host.server.addAccount("15550003", "secret");
		host.register("15550001", "secret");
		host.server.call("createChat", "number", "15550003", "contacts", "15550001", "subject", "Lunch", "type", "1");
		// Waits until the chat's subject is shown for the first account before the second account
		// is added and the app restarted.
		host.runUntil(() -> host.describe().contains("Lunch"), 10000);
		secondProfileAndRestart();
		choose("15550001", "secret");
		host.run(ActivityViewConvoList.class, 10000);
		assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("Lunch"), 5000));
	}

	@Test
	public void wrongPasswordsLockTheProfileOutAsSet() {
		host.register("15550001", "secret");
		host.open(new Intent(host.app, SettingPasswordLockOut.class));
		// stage 1: two failures lock for a minute; stage 2: one more deletes the account
		((Spinner) host.screen.findViewById(R.id.pwlock_count1)).setSelection(1);
		((Spinner) host.screen.findViewById(R.id.pwlock_action1)).setSelection(0);
		((Spinner) host.screen.findViewById(R.id.pwlock_count2)).setSelection(0);
		((Spinner) host.screen.findViewById(R.id.pwlock_action2)).setSelection(13);
		// The spinners are set by index; the server must then hold the chosen second-stage action
		// as the value 140.
		host.tap("OK");
		assertEquals("140", host.server.accounts.get("15550001").settings.get("pwlock_action2"));
		host.run(ActivityViewConvoList.class, 5000);
		secondProfileAndRestart();
		// Two wrong passwords in a row reach the first stage's count.
		choose("15550001", "wrong");
		choose("15550001", "wrong");
		// locked: choosing the profile tells how long, and asks no password
		ShadowAlertDialog.reset();
		host.screen.findViewById(R.id.listProfiles).findViewWithTag(user("15550001").ttid).performClick();
		// A locked profile shows a remaining-time message beginning with zero hours and stays on
		// the profile list.
		assertTrue(shadowOf(host.dialog(5000)).getMessage().toString().startsWith("Locked for 0 hours, "));
		assertTrue(host.screen instanceof ActivitySelectAccount);
		// a minute later the next stage starts, whose one failure deletes the account
		user("15550001").pwlock_last_lock_state -= 61000;
		// Read before the deletion, since user returns null afterwards.
		int ttid = user("15550001").ttid;
		choose("15550001", "wrong");
		assertEquals(null, user("15550001"));
		// The account's folder, main_path followed by its ttid, must be gone.
		assertTrue(!new File(SIMPBackgroundService.main_path + ttid).exists());
	}

	@Test
	public void theDuressPasswordDeletesTheAccount() {
		host.register("15550001", "secret");
		host.open(new Intent(host.app, SettingDuressPassword.class));
		// help is stored as the duress password with option 2, which the server keeps as
		// pw_duress_action 2.
		host.type(R.id.duress_pw_1, "help");
		host.type(R.id.duress_pw_2, "help");
		host.click(R.id.duress_opt_2);
		host.tap("OK");
		host.run(ActivityViewConvoList.class, 5000);
		assertEquals("2", host.server.accounts.get("15550001").settings.get("pw_duress_action"));
		secondProfileAndRestart();
		int ttid = user("15550001").ttid;
		// The duress password opens the conversation list as a normal login would, while the
		// account, its folder and its external files directory are deleted.
		choose("15550001", "help");
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		assertEquals(null, user("15550001"));
		assertTrue(!new File(SIMPBackgroundService.main_path + ttid).exists());
		assertTrue(!new File(host.app.getExternalFilesDir(null), Integer.toString(ttid)).exists());
	}

	@Test
	public void aForgottenPasswordIsResetWithACodeBySms() {
		host.register("15550001", "secret");
		secondProfileAndRestart();
		host.screen.findViewById(R.id.listProfiles).findViewWithTag(user("15550001").ttid).performClick();
		host.run(PopupEnterPassword.class, 5000);
		// Reset password on the password popup, once confirmed, has the server send a code by SMS.
		host.tap("Reset password");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.run(PopupForgotPassword.class, 5000);
		host.type(R.id.forgot_password_code, host.server.lastSms("15550001").replaceAll("[^0-9]", ""));
		host.tap("Next");
		host.run(PopupNewPassword.class, 5000);
		host.type(R.id.new_password_first, "fresh");
		host.type(R.id.new_password_second, "fresh");
		host.tap("Next");
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		assertEquals("fresh", host.server.accounts.get("15550001").password);
		// the new password works at the next start
		host.restart();
		// The new password must also pass the profile list's check after a restart.
		host.run(ActivitySelectAccount.class, 10000);
		choose("15550001", "fresh");
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		assertEquals("15550001", SIMPBackgroundService.currentSIMPUser.number);
	}

	/** On the settings page: taps the preference, whose dialog then shows. */
	AlertDialog preference(String key) {
		// Finds the preference object among the list adapter's items and clicks that row, which
		// opens its dialog.
		ListView list = ((PreferenceActivity) host.screen).getListView();
		Object preference = ((PreferenceActivity) host.screen).findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
		}
		return host.dialog(5000);
	}

	/** The dialog's view of the type, and with the text if one is given. */
	static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first search that returns the view itself when it has the type and, if text is
		// given, exactly that text; with text given, the view is cast to TextView, so text only
		// fits TextView types.
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return type.cast(view);
		// Only ViewGroups are searched further; the first match in child order wins, and null
		// means none was found.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void settingsSecurityLevelDoNotDisturbDaysAndPassword() {
		host.register("15550001", "secret");
		host.open(new Intent(host.app, Settings.class));
		AlertDialog dialog = preference("settingSecurityLevel");
		// The first EditText in the security-level dialog takes the current password; the radio
		// button labelled secl4 picks level 4.
		find(dialog.getWindow().getDecorView(), EditText.class, null).setText("secret");
		find(dialog.getWindow().getDecorView(), RadioButton.class, host.app.getString(R.string.secl4)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog = preference("settingDNDWeekdays");
		find(dialog.getWindow().getDecorView(), CheckBox.class, "Monday").setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog = preference("settingChangePassword");
		EditText old = find(dialog.getWindow().getDecorView(), EditText.class, null);
		old.setText("secret");
		// The new password fields are found by position among the old field's siblings, children 3
		// and 5.
		ViewGroup fields = (ViewGroup) old.getParent();
		((EditText) fields.getChildAt(3)).setText("fresh");
		((EditText) fields.getChildAt(5)).setText("fresh");
		ShadowAlertDialog.reset();
		find(fields, Button.class, host.app.getString(R.string.changepassword)).performClick();
		assertEquals(host.app.getString(R.string.yourpasswordhasbeenchanged), shadowOf(host.dialog(5000)).getMessage());
		assertEquals("fresh", host.server.accounts.get("15550001").password);
		// leaving the page applies the settings to the account
		host.screen.onBackPressed();
		host.run(ActivityViewConvoList.class, 5000);
		assertEquals(4, SIMPBackgroundService.currentSIMPUser.privacy_level);
		// One character per weekday starting from Sunday, so Monday alone gives 0100000.
		assertEquals("0100000", host.app.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0).getString("settingDNDWeekdays", ""));
		// amInDND must hold only when today is Monday, the one weekday ticked.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY, SIMPBackgroundService.currentSIMPUser.amInDND);
	}

	@Test
	public void deletingTheLastAccountGoesBackToFirstIdentitySetup() {
		host.register("15550001", "secret");
		host.open(new Intent(host.app, Settings.class));
		AlertDialog dialog = preference("settingChangeAccount");
		ShadowAlertDialog.reset();
		// The account picker lists accounts as buttons labelled with their numbers; choosing the
		// only one and confirming deletes it.
		find(dialog.getWindow().getDecorView(), Button.class, "15550001").performClick();
		host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SIMPBackgroundService.simpUsers.isEmpty());
		// Waits up to five seconds for ttid to fall to 0 once no account is left.
		host.runUntil(() -> SIMPBackgroundService.ttid == 0, 5000);
		host.screen.onBackPressed();
		// With no account left, going back must land on first-identity setup, and the server must
		// hold no session.
		assertTrue(host.run(ActivityFirstIdentity.class, 10000) instanceof ActivityFirstIdentity);
		assertTrue(host.server.sessions.isEmpty());
	}
}
