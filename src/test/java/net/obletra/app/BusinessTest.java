package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The business section from the app's start, against the server's businesses. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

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
	public void acceptTheInvitation() {
		host.server.businessInvites.put("15550031", "Obletra Trading");
		host.register("15550031", "secret");
		// the session start brings the invitation
		assertTrue(host.runUntil(() -> SIMPBackgroundService.currentSIMPUser.settings_business_invite, 5000));
		// nothing in the app opens the invitation: by its Intent
		host.open(new Intent(host.app, ActivityBusinessInvitation.class));
		assertEquals("Obletra Trading", ((TextView) host.screen.findViewById(R.id.business_business_name)).getText().toString());
		host.click(R.id.btnBusAccept);
		assertEquals(View.VISIBLE, host.screen.findViewById(R.id.invite_wheel).getVisibility());
		// the security screen opens and, as written, goes on to the chat list
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
		assertTrue(host.shown.contains("ActivityBusinessSecurity"));
		assertEquals("Obletra Trading", host.server.businessMembers.get("15550031"));
		assertTrue(SIMPBackgroundService.currentSIMPUser.settings_business_accepted);
		// the work section, as written, shows the chat list too
		host.open(new Intent(host.app, ActivityBusiness.class));
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
	}

	/** The keypad's digit button: the one with that text. */
	static void press(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				press(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Types the digits and OK on the keypad; tells which screen it opened, if any. */
	String enter(String digits) {
		// the screens started before do not count
		while (shadowOf(host.app).getNextStartedActivity() != null) {
		}
		ShadowAlertDialog.reset();
		for (char c : (digits + "K").toCharArray()) {
			press(host.screen.getWindow().getDecorView(), c == 'K' ? "OK" : String.valueOf(c));
		}
		Intent next = shadowOf(host.app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void theKeypadChecksTheBusinessCodeOrTheStoredOne() {
		host.server.businessMembers.put("15550032", "Obletra Trading");
		host.register("15550032", "secret");
		// a business chat's notification opens the security screen
		host.open(new Intent(host.app, ActivityBusinessSecurity.class));
		// a wrong code: the server refuses it
		assertEquals(null, enter("1111"));
		assertEquals(host.screen.getString(R.string.invalidpassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", ((TextView) host.screen.findViewById(R.id.secure_password)).getText().toString());
		// the last four digits count: the business's code
		assertEquals(".ActivityViewConvoList", enter("92468"));
		// a code stored with the account is checked instead
		SIMPBackgroundService.currentSIMPUser.secure_code = "1357";
		assertEquals(null, enter("2468"));
		assertEquals(".ActivityViewConvoList", enter("1357"));
	}
}
