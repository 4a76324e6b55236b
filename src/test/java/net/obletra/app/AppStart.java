package net.obletra.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): launches the app as Android would, the user granting what it asks
 * for, lets the real flow run and prints each screen that shows, then the one it settles on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		host.run(null, 30000);
		while (host.screen instanceof ActivityGetPermissions) {
			System.out.println("Shows: " + host.describe());
			host.screen.findViewById(R.id.layoutPermissions).findViewWithTag(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).performClick();
			host.grantRequestedPermissions();
			host.run(null, 30000);
		}
		System.out.println("Screens: " + host.shown);
		System.out.println("Shows: " + host.describe());
		host.stop();
	}
}
