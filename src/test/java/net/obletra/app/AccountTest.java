package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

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
		host.register("15550001", "secret");
		assertTrue(host.describe(), host.screen instanceof ActivityViewConvoList);
		assertEquals("secret", host.server.accounts.get("15550001").password);
		assertEquals("15550001", SIMPBackgroundService.currentSIMPUser.number);
	}

	@Test
	public void aWrongCodeIsRefused() {
		host.start();
		host.enterNumber("15550001");
		host.dialog(10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(PopupRegisterMobile.class, 10000);
		ShadowAlertDialog.reset();
		host.type(R.id.register_code, "1");
		host.click(R.id.btnFINext);
		assertEquals(host.screen.getString(R.string.invalidcode), shadowOf(host.dialog(10000)).getMessage());
		assertTrue(host.screen instanceof PopupRegisterMobile);
	}

	@Test
	public void logInToARegisteredNumber() {
		host.server.addAccount("15550002", "secret");
		host.start();
		host.enterNumber("15550002");
		host.run(ActivityLogin.class, 10000);
		host.type(R.id.login_password, "wrong");
		host.click(R.id.btnFINext);
		assertEquals(host.screen.getString(R.string.invalidpasswordtryagain), shadowOf(host.dialog(10000)).getMessage());
		host.type(R.id.login_password, "secret");
		host.click(R.id.btnFINext);
		assertTrue(host.run(ActivityViewConvoList.class, 10000) instanceof ActivityViewConvoList);
		assertEquals("15550002", SIMPBackgroundService.currentSIMPUser.number);
		assertTrue(host.server.sessions.contains(SIMPBackgroundService.ttid));
	}
}
