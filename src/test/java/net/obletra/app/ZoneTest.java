package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zones from the app's start: search the operators, answer an invitation. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	AppHost host;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		// a new process knows no zone operators
		SIMPZone.operators.clear();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Opens the zone search (nothing in the app opens it: by its Intent) and searches for text. */
	LinearLayout search(String text) {
		host.open(new Intent(host.app, ZoneSearch.class));
		host.type(R.id.search_text, text);
		host.click(R.id.search_button);
		return (LinearLayout) host.screen.findViewById(R.id.search_results);
	}

	/** Taps the search result row; the invitation popup shows. */
	void tap(LinearLayout results, int row) {
		results.getChildAt(row).performClick();
		host.run(ZoneInvitePopup.class, 5000);
	}

	@Test
	public void searchAndAcceptAtLevelTwo() {
		host.register("15550021", "secret");
		SIMPBackgroundService.currentSIMPUser.settings_simpZoneDisplayName = "Ann";
		LinearLayout results = search("cafe");
		assertEquals("Showing 1 of 3 results", ((TextView) results.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, results.getChildAt(1).getVisibility());
		tap(results, 1);
		assertEquals("Harbour Cafe", ((TextView) host.screen.findViewById(R.id.label_title)).getText().toString());
		host.click(R.id.btnLevel_full);
		assertTrue(host.runUntil(() -> SIMPZone.operators.size() == 1, 5000));
		assertEquals("15550021|11001001|2|Ann", host.server.zoneMembers.get(0));
		assertEquals("Harbour Cafe", SIMPZone.operators.get(0).display_name);
		assertTrue(SIMPBackgroundService.currentSIMPUser.ZoneInvites.isEmpty());
		// the popup and the search are gone
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
	}

	@Test
	public void laterKeepsRejectDropsTheLevelPromptSharesWhatIsChosenTheRowClears() {
		host.register("15550022", "secret");
		SIMPBackgroundService.currentSIMPUser.myProfile.display = "Ann";
		LinearLayout results = search("l");
		assertEquals("Showing 2 of 3 results", ((TextView) results.getChildAt(0)).getText().toString());
		tap(results, 1);
		host.click(R.id.btnLevel_none);
		assertEquals("Hotel Lumen", SIMPBackgroundService.currentSIMPUser.ZoneInvites.get(0).operator.display_name);

		// the level prompt (nothing opens it: by its Intent) shares the limited profile under the name typed
		host.open(new Intent(host.app, ZoneInviteLevelPrompt.class).putExtra("indexID", 0));
		assertEquals("Ann", ((TextView) host.screen.findViewById(R.id.editLevel_display_name)).getText().toString());
		host.type(R.id.editLevel_display_name, "A.");
		((LinearLayout) host.screen.findViewById(R.id.label_title).getParent()).getChildAt(4).performClick();
		assertTrue(host.runUntil(() -> host.server.zoneMembers.contains("15550022|11001002|1|A."), 5000));
		assertTrue(SIMPBackgroundService.currentSIMPUser.ZoneInvites.isEmpty());

		// reject drops the invitation and joins nothing
		tap(search("library"), 1);
		host.click(R.id.btnLevel_anon);
		assertTrue(SIMPBackgroundService.currentSIMPUser.ZoneInvites.isEmpty());
		assertEquals(1, host.server.zoneMembers.size());

		// an invitation row (nothing places one: built here) clears its invitation
		tap(search("library"), 1);
		host.click(R.id.btnLevel_none);
		SimpZoneInviteNotification row = new SimpZoneInviteNotification(host.screen);
		row.clearItem = 0;
		row.bStop.performClick();
		assertTrue(SIMPBackgroundService.currentSIMPUser.ZoneInvites.isEmpty());
		assertEquals("ttmobilechat", shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());
	}
}
