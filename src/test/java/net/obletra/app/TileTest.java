package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat tiles: the tags PopupTileShare and PopupTileWarning set reach the chat's other member
 * (OTHER, played through the SIMP server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TileTest {

	static final String ME = "15550001";
	static final String OTHER = "15550002";

	AppHost host;
	String chat;
	final StringBuilder otherGot = new StringBuilder();

	/** Everything OTHER's device has fetched from the server so far. */
	String otherFetches() {
		return otherGot.append(host.server.call("getEvents", "number", OTHER)).toString();
	}

	@Before
	public void chatWithOther() throws Exception {
		host = new AppHost();
		SIMPBackgroundService.subSection = 0;
		host.server.addAccount(OTHER, "secret");
		host.register(ME, "secret");
		SIMPBackgroundService.currentSIMPUser.socialProfiles.add(new ObjectProfile(true, OTHER, 0, "Olga", "Olga", "", "", "", ""));
		chat = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Tiles", "type", "1");
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "w1", "text", "This tile reports your battery", "meta", ">WARN:1>");
		host.runUntil(() -> SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat) != null, 10000);
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void shareTheTileWithAContact() {
		host.open(new Intent(host.app, PopupTileShare.class).putExtra("convoID", chat));
		host.click(R.id.share_sib_recipient);
		host.run(ActivityContactList.class, 5000);
		ListView contacts = (ListView) host.screen.findViewById(R.id.contact_list);
		assertTrue(host.runUntil(() -> contacts.getCount() > 0, 5000));
		int row = 0;
		while (!((ObjectProfile) contacts.getItemAtPosition(row)).number.equals(OTHER)) row++;
		contacts.performItemClick(contacts.getChildAt(row), row, 0);
		host.run(PopupTileShare.class, 5000);
		host.click(R.id.share_tile_only);
		// OTHER's chat gets the tag: tile only, and the tile itself
		assertTrue(host.runUntil(() -> otherFetches().contains("ev=tag") && otherFetches().contains("tag=ReadOnly%3A" + OTHER + "&value=2")
				&& otherFetches().contains("meta=%3ETILE%3ENODEPLOY%3E"), 5000));
		// and the other way: OTHER's share makes this device's chat tile only
		host.server.call("settag.cgi", "v", "1", "profile", OTHER, "cid", chat, "tag", "ReadOnly:" + ME, "value", "2");
		ObjectChat mine = SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat);
		assertTrue(host.runUntil(() -> mine.readOnly == 2, 5000));
	}

	@Test
	public void declineTheTileWarning() {
		// OTHER's tile sets the warning: this device's chat shows it
		host.server.call("settag.cgi", "v", "1", "profile", OTHER, "cid", chat, "tag", "TileWarning", "value", "1");
		ObjectChat mine = SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat);
		assertTrue(host.runUntil(() -> mine.tileWarning == 1, 5000));
		host.open(new Intent(host.app, PopupTileWarning.class).putExtra("convoID", chat));
		assertTrue(host.describe(), host.describe().contains("This tile reports your battery"));
		host.tap("Discard");
		assertTrue(host.run(ActivityViewConvo.class, 5000) instanceof ActivityViewConvo);
		assertEquals(0, mine.tileWarning);
		// cleared on the server: OTHER's chat follows
		assertTrue(host.runUntil(() -> otherFetches().contains("tag=TileWarning&value=0"), 5000));
	}
}
