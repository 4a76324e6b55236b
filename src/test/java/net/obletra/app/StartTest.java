/*
 * Checks the first launch with no account, each test on a fresh AppHost that is stopped
 * afterwards. Both tests first open the permissions screen and grant storage. With the server up,
 * the app moves on to the first-identity screen, starts the background service and fills the
 * country list. With the server stopped, it shows the no-internet popup instead.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start with no account, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	AppHost host;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	void grantStorage() {
		host.launch();
		assertTrue(host.run(ActivityGetPermissions.class, 5000) instanceof ActivityGetPermissions);
		// The permission row is found by a tag equal to the permission name; clicking it raises
		// the request that the next line grants.
		host.screen.findViewById(R.id.layoutPermissions).findViewWithTag(Manifest.permission.WRITE_EXTERNAL_STORAGE).performClick();
		host.grantRequestedPermissions();
	}

	@Test
	public void withoutAnAccountTheStartLoadsTheCountriesAndAsksForTheNumber() {
		grantStorage();
		assertTrue(host.run(ActivityFirstIdentity.class, 20000) instanceof ActivityFirstIdentity);
		// The screen shown just before the current last one, so the startup screen led directly to
		// the identity screen.
		assertEquals("ActivityStartup", host.shown.get(host.shown.size() - 2));
		assertTrue(SIMPBackgroundService.isRunning);
		// the countries came from the server
		assertEquals("Singapore", CountryManager.countries.get(CountryManager.countries.size() - 1).name);
	}

	@Test
	public void withTheServerDownTheStartWarnsOfNoInternet() {
		// Stopped before launch, so the startup finds no server to answer.
		host.server.stop();
		grantStorage();
		assertTrue(host.run(PopupFirstInternetWarning.class, 20000) instanceof PopupFirstInternetWarning);
	}
}
