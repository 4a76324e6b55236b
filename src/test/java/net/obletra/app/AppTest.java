package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Chat apps from the SIMP server stand-in's catalogue: search, install, run in the app viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	AppHost host;

	@Before
	public void register() throws Exception {
		host = new AppHost();
		SIMPBackgroundService.subSection = 0;
		ActivityViewConvoList.activeChats.clear();
		host.register("15550001", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		AppHost.collectTexts(v, sb);
		return sb.toString();
	}

	@Test
	public void searchInstallAndRunAnApp() {
		// the new-chat screen's apps entry opens the search
		host.click(R.id.convolist_new);
		host.run(PopupNewConvo.class, 5000).onContextItemSelected(new RoboMenuItem(9999));
		host.run(ActivityAppSearch.class, 5000);
		host.type(R.id.search_text, "poll");
		host.click(R.id.search_button);
		ViewAppSearchResult result = (ViewAppSearchResult) ((ViewGroup) host.screen.findViewById(R.id.search_results)).getChildAt(1);
		assertEquals("Poll maker", result.txtTitle.getText().toString());
		result.btnInstall.performClick();
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityViewConvoList, 20000));

		// an APP chat with the app, the hidden install message, the app stored
		ObjectApp app = SIMPBackgroundService.currentSIMPUser.apps.get(0);
		assertTrue(app.id.equals("7001") && app.installed && app.inSocial);
		ObjectChat chat = null;
		for (ObjectChat c : SIMPBackgroundService.currentSIMPUser.chats) if (c.meta.equals("APP")) chat = c;
		assertEquals("7001", chat.contacts.get(0));
		assertEquals(chat.serverID, app.convoID);
		assertTrue(host.server.appMessages.contains("install"));

		// the apps manager lists it
		host.screen.findViewById(R.id.convolist_tabs).findViewById(R.id.bottom_apps).performClick();
		assertTrue(host.runUntil(() -> texts(host.screen.getWindow().getDecorView()).contains("Poll maker"), 5000));

		// the app's launch message in its chat opens the app viewer
		final ObjectChat appChat = chat;
		assertTrue(host.runUntil(() -> appChat.messages.size() > 0, 5000));
		ObjectChatMessage launch = appChat.messages.get(appChat.messages.size() - 1);
		host.open(new Intent(host.app, ActivityViewConvo.class).putExtra("convoID", chat.serverID));
		ListView bubbles = (ListView) host.screen.findViewById(R.id.chatitems);
		assertTrue(host.runUntil(() -> bubbles.findViewWithTag(launch.messageID) != null, 5000));
		bubbles.findViewWithTag(launch.messageID).findViewById(R.id.btnAppLaunch).performClick();
		host.run(ActivityAppViewer.class, 5000);
		assertTrue(host.runUntil(() -> texts(host.screen.findViewById(R.id.chatscroll)).contains("Send"), 5000));
		View gui = host.screen.findViewById(R.id.chatscroll);
		// it tells the app its version; a form with a text field and a picker goes to the app
		assertTrue(host.runUntil(() -> host.server.appMessages.toString().contains("\nversion\n1.0\n"), 5000));
		((EditText) gui.findViewWithTag("question")).setText("Pizza on Friday?");
		gui.findViewWithTag("answer").performClick();
		AlertDialog picker = host.dialog(5000);
		picker.getListView().performItemClick(null, 0, 0);
		gui.findViewWithTag("send").performClick();
		assertTrue(host.runUntil(() -> host.server.appMessages.toString().contains("form:poll\nquestion:Pizza on Friday?\nanswer:yes\n"), 5000));
		// End closes the app: back to the chats
		gui.findViewWithTag("end").performClick();
		assertTrue(host.run(ActivityViewConvoList.class, 5000) instanceof ActivityViewConvoList);
	}

	@Test
	public void anInviteToAnAppInstanceOpensIt() {
		// the app is installed: its APP chat and the stored app
		ObjectChat appChat = new ObjectChat();
		appChat.serverID = host.server.call("createChat", "number", "15550001", "contacts", "7001", "subject", "Poll maker", "meta", "APP", "type", "0");
		appChat.meta = "APP";
		appChat.contacts.add("7001");
		SIMPBackgroundService.currentSIMPUser.chats.add(appChat);
		SIMPBackgroundService.currentSIMPUser.apps.add(new ObjectApp("7001", "Poll maker", "Obletra", "", 0, "", true, false, 1, 9, true, false));
		// another member launched an instance in a chat with this account
		host.server.addAccount("15550002", "secret");
		String chat = host.server.call("createChat", "number", "15550002", "contacts", "15550001", "subject", "Lunch", "type", "1");
		host.server.call("message", "number", "15550002", "chat", chat, "mid", "i1", "text", "AppInvite\nID=7001\nMID=x-instance-1\n", "meta", ">APPLAUNCH>");
		host.server.call("message", "number", "15550002", "chat", chat, "mid", "i2", "text", "AppInvite\nID=9999\nMID=x-instance-2\n", "meta", ">APPLAUNCH>");
		assertTrue(host.runUntil(() -> SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, chat) != null, 10000));
		host.open(new Intent(host.app, ActivityViewConvo.class).putExtra("convoID", chat));
		ListView bubbles = (ListView) host.screen.findViewById(R.id.chatitems);
		assertTrue(host.runUntil(() -> bubbles.findViewWithTag("i1") != null && bubbles.findViewWithTag("i2") != null, 5000));
		// an app the server does not have cannot be launched
		assertFalse(bubbles.findViewWithTag("i2").findViewById(R.id.btnAppLaunch).isEnabled());
		bubbles.findViewWithTag("i1").findViewById(R.id.btnAppLaunch).performClick();
		// the viewer asks the app for the instance and runs it once it arrives
		host.run(ActivityAppViewer.class, 5000);
		assertTrue(host.runUntil(() -> texts(host.screen.findViewById(R.id.chatscroll)).contains("Send"), 10000));
		assertEquals("x-instance-1", appChat.messages.get(0).messageID);
	}
}
