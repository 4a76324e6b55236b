/*
 * Follows retail and wallet from a fresh start: the test server credits an account before it
 * registers, then the test checks the banners and balance the session fetched, the wallet history
 * reached by tapping the balance, and the page and click report of a tapped banner. Each screen is
 * reached through AppHost's open, click and run calls.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Retail and wallet from the app's start: the banners and balance the server reports. */
@RunWith(RobolectricTestRunner.class)
public class RetailTest {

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
	public void bannersBalanceWalletAndATappedBanner() {
		// Credited before registering so the session start finds it; 1250 is shown below with two
		// decimals as 12.50.
		host.server.credit("15550011", 1250, "Welcome bonus");
		// the session start fetches the wallet and the banners
		host.register("15550011", "secret");
		// Waits for both banners before the retail screen opens.
		assertTrue(host.runUntil(() -> SIMPBackgroundService.currentSIMPUser.ads.size() == 2, 5000));
		// nothing on the chat list leads here yet: the retail screen opens by its Intent
		host.open(new Intent(host.app, ActivityRetail.class));
		final ListView list = (ListView) host.screen.findViewById(R.id.retail_list);
		final TextView balance = (TextView) host.screen.findViewById(R.id.retail_empty);
		// The adapter and the balance both fill in after the screen opens, so the test waits for
		// text starting with $.
		assertTrue(host.runUntil(() -> list.getAdapter() != null && balance.getText().toString().startsWith("$"), 10000));
		assertEquals("$IMPLETS: 12.50", balance.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) first.findViewById(R.id.retailImageBanner)).getDrawable());
		// Only the days-and-hour prefix of the first banner's countdown is checked, since the
		// minutes depend on when the test runs.
		assertTrue(((TextView) first.findViewById(R.id.retail_timer)).getText().toString().startsWith("Expires in 2 days, 23:"));
		// The second banner shows no countdown.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.retail_timer).getVisibility());

		// the balance opens the wallet history
		host.click(R.id.retail_empty);
		// The balance tap opened WalletHistory; its first row is the credit above, as $S 12.50
		// with its note.
		host.run(WalletHistory.class, 5000);
		ListView wallet = (ListView) host.screen.findViewById(R.id.wallet_list);
		View item = wallet.getAdapter().getView(0, null, wallet);
		assertEquals("$S 12.50", ((TextView) item.findViewById(R.id.wallet_value)).getText().toString());
		assertEquals("Welcome bonus", ((TextView) item.findViewById(R.id.wallet_item)).getText().toString());
		// Finishing the wallet returns to ActivityRetail, whose list and first row from above are
		// reused for the banner tap.
		host.screen.finish();
		host.run(ActivityRetail.class, 5000);

		// a tapped banner is reported and its page opens
		list.performItemClick(first, 0, 0);
		host.run(RetailWebViewActivity.class, 5000);
		WebView page = (WebView) host.screen.findViewById(R.id.retail_web);
		// The page loaded is the banner's ads path under the test server's address.
		assertEquals(host.server.address() + "/ads/1.html", shadowOf(page).getLastLoadedUrl());
		// The click report reaches the server later, so the test waits for this account's entry.
		assertTrue(host.runUntil(() -> host.server.adClicks.contains("15550011|1|1"), 5000));
	}
}
