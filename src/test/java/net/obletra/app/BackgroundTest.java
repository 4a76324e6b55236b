/*
 * Robolectric tests that drive the app's background paths against the local server held by
 * AppHost: the messaging and token services, notification taps, the boot, screen and connectivity
 * receivers, and crash reporting. Each test gets a fresh AppHost, which is stopped after it. The
 * app's state lives in static fields of SIMPBackgroundService, so account() replaces the saved
 * user list before a test relies on it. Asynchronous effects are awaited with host.runUntil, given
 * a condition and a limit in milliseconds.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push messages, notification taps, the background receivers and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Created anew in start() before each test and stopped in stop() after it.
	 */
	AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** One account saved on the device, as registration leaves it. */
	SIMPUser account() {
		SIMPUser user = new SIMPUser();
		user.number = "15550001";
		user.ttid = 7;
		// The list is static and outlives earlier tests; clearing it first leaves exactly this one
		// account, whose ttid 7 lastUser then names.
		SIMPBackgroundService.simpUsers.clear();
		SIMPBackgroundService.simpUsers.add(user);
		SIMPBackgroundService.lastUser = 7;
		SIMPBackgroundService.saveUsers();
		return user;
	}

	@Test
	public void aPushStartsTheServiceAndANewTokenReachesTheServer() {
		account();
		// a call push while the app is not running
		host.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, ServiceFirebaseMessage.class)
				.putExtra("call_id", "12").putExtra("ip", "127.0.0.1").putExtra("port", "5000"));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.isRunning, 5000));
		host.app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(host.app, ServiceFirebaseToken.class));
		// The server records tokens by account number, so after the token service runs, the entry
		// for "15550001" must equal the token Firebase reports.
		assertTrue(host.runUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(host.server.pushTokens.get("15550001")), 5000));
	}

	@Test
	public void tappingANotificationOpensItsChatOrTheBusinessLock() {
		SIMPUser user = account();
		// The receiver looks the convoID up among this user's chats.
		SIMPBackgroundService.currentSIMPUser = user;
		ObjectChat chat = new ObjectChat();
		chat.serverID = "301";
		ObjectChat business = new ObjectChat();
		business.serverID = "302";
		business.business = true;
		user.chats.add(chat);
		user.chats.add(business);

		// Chat "301" is not a business chat, so its conversation screen opens, carrying the same
		// convoID.
		host.open(new Intent(host.app, ReceiverNotification.class).putExtra("convoID", "301"));
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ActivityViewConvo.class.getName(), next.getComponent().getClassName());
		assertEquals("301", next.getStringExtra("convoID"));

		host.open(new Intent(host.app, ReceiverNotification.class).putExtra("convoID", "302"));
		assertEquals(ActivityBusinessSecurity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// Opening business chat "302" starts the security screen instead and sets the user's
		// inSection to 1.
		assertEquals(1, user.inSection);
	}

	@Test
	public void afterBootTheServiceFollowsScreenAndNetworkAndKeepsAlive() {
		account();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.isRunning, 5000));

		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.screenOff == 1, 2000));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "SIMPScreenOff".equals(i.getAction())));
		// the keep-alive alarm fires: a ping, and the next alarm; screen on cancels it
		AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
		// Fires the keep-alive alarm scheduled while the screen was off; the service should ping
		// the server and schedule the next alarm.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(host.runUntil(() -> host.server.pings.contains("15550001"), 5000));
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.screenOff == 0, 2000));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// the network goes (and with it the server), then Wi-Fi comes: the server is tested again
		ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
		// Port 1 points at an unreachable address, so the connectivity check cannot succeed while
		// the network is gone.
		SIMPBackgroundService.server = "http://127.0.0.1:1";
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.isConnected == 0, 5000));
		// The real server address is restored before Wi-Fi returns, so the new check can set
		// isConnected back to 1.
		SIMPBackgroundService.server = host.server.address();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.isConnected == 1, 5000));
	}

	@Test
	public void aCrashIsWrittenAndSentOnTheNextStart() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash under test");
		});
		thread.start();
		// join waits until the thread has died of its uncaught exception, so the crash file is
		// written before it is checked.
		thread.join();
		File crash = new File(SIMPBackgroundService.main_path + "crash");
		assertTrue(crash.exists());

		// Every permission in that list is granted, so the launch runs through the app's normal
		// start path.
		for (ActivityGetPermissions.CPermission p : ActivityGetPermissions.permissions) {
			shadowOf(host.app).grantPermissions(p.permission);
		}
		host.launch();
		assertTrue(host.runUntil(() -> host.server.bugReports.stream().anyMatch(r -> r.contains("crash under test")), 10000));
		// Once the report reaches the server, the crash file has been deleted.
		assertFalse(crash.exists());
	}
}
