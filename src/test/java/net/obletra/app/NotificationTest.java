/*
 * Checks notifications end to end: the test server opens a chat from OTHER to ME and sends
 * messages, and the test polls Robolectric's shadow of the NotificationManager for notification id
 * 16. One test follows a notification through dismissal, a second message and a tap that opens
 * that chat. The other turns the screen off by broadcast and checks that a message then shows only
 * once the host delivers the pending pushes.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Notifications: a message for a chat that isn't open posts one; tapping it opens the chat,
 * dismissing it clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	static final String ME = "15550001";
	static final String OTHER = "15550002";

	AppHost host;

	@Before
	public void register() throws Exception {
		host = new AppHost();
		// These static fields outlive each AppHost, so they are reset before registering to keep
		// an earlier test's values out of this one.
		SIMPBackgroundService.subSection = 0;
		SIMPBackgroundService.pendingNotifications.clear();
		SIMPBackgroundService.noNotificationChat = "0";
		// OTHER is added on the server so that the chats below can be created from its number.
		host.server.addAccount(OTHER, "secret");
		host.register(ME, "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aMessageNotifiesDismissClearsTapOpensTheChat() throws Exception {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// createChat returns the chat's server id, compared later with the chat the tap opens.
		String chat = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Lunch", "type", "1");
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "m1", "text", "Hi there");
		assertTrue(host.runUntil(() -> shadowOf(manager).getNotification(16) != null, 10000));
		// dismissing clears it
		shadowOf(manager).getNotification(16).deleteIntent.send();
		assertTrue(host.runUntil(() -> shadowOf(manager).getNotification(16) == null, 5000));
		// host.shown holding ReceiverNotification shows the delete intent reached that receiver.
		assertTrue(host.shown.contains("ReceiverNotification"));

		// the next message notifies again; tapping opens the chat
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "m2", "text", "Noon?");
		assertTrue(host.runUntil(() -> shadowOf(manager).getNotification(16) != null, 10000));
		Notification n = shadowOf(manager).getNotification(16);
		// The title is the chat's subject.
		assertEquals("Lunch", shadowOf(n).getContentTitle());
		n.contentIntent.send();
		assertTrue(host.run(ActivityViewConvo.class, 5000) instanceof ActivityViewConvo);
		assertEquals(chat, ActivityViewConvo.myChat.serverID);
		// Opening the chat from the tap leaves no pending notifications.
		assertTrue(SIMPBackgroundService.pendingNotifications.isEmpty());
	}

	@Test
	public void withTheScreenOffAMessageComesByPush() {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The test waits until the server's fireOn list is non-empty after the screen-off
		// broadcast.
		assertTrue(host.runUntil(() -> !host.server.fireOn.isEmpty(), 5000));
		String chat = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Lunch", "type", "1");
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "m1", "text", "Hi there");
		// the poll has stopped: the message waits for its push
		host.runUntil(() -> false, 1500);
		// After 1.5 s of running, id 16 is still absent.
		assertNull(shadowOf(manager).getNotification(16));
		// Once ME's pushes are delivered, the notification appears within 10 s.
		host.deliverPushes(ME);
		assertTrue(host.runUntil(() -> shadowOf(manager).getNotification(16) != null, 10000));
		// The screen is switched back on before the test ends.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
	}
}
