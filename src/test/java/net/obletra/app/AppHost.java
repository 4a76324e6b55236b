package net.obletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.obletra.stubs.SimpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android for the app under Robolectric: starts the SIMP server stand-in, launches the
 * manifest's launcher activity, creates the activities and services the app starts, lets the user
 * grant what the app asks for, and tells which screen shows. The start command and the tests use it.
 */
public class AppHost {

	public final SimpServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> shown = new ArrayList<String>();
	public Activity screen;
	ActivityController<? extends Activity> controller;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	public AppHost() throws Exception {
		// external storage as a device lays it out: the app's own folder (Android/data/<package>)
		// and the public ones (Pictures, ...) inside it
		Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
		server = SimpServer.start(0);
		SIMPBackgroundService.server = server.address();
		SIMPBackgroundService.chatTags = server.address();
		reset();
		// the phone's ringtone, which a ringing call plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	void reset() {
		// a new process: the service is not running, the country list not loaded
		SIMPBackgroundService.isRunning = false;
		SIMPBackgroundService.timersOn = true;
		// and no account loaded yet
		SIMPBackgroundService.simpUsers.clear();
		SIMPBackgroundService.currentSIMPUser = null;
		CountryManager.isInit = false;
		SIMPBackgroundService.mobile = "";
		SIMPBackgroundService.password = "";
		SIMPBackgroundService.ttid = 0;
		SIMPBackgroundService.lastUser = 0;
		SIMPBackgroundService.settings_number = "";
		SIMPBackgroundService.settings_country = "";
		SIMPBackgroundService.settings_deviceID = 0;
		SIMPBackgroundService.settings_registered = 0;
		SIMPBackgroundService.authorizedResume = false;
		// nothing being composed, no chat open or filtered
		SIMPBackgroundService.subSection = 0;
		SIMPBackgroundService.convo_expiry = 0;
		SIMPBackgroundService.convo_schedule = 0;
		SIMPBackgroundService.convo_password = "";
		SIMPBackgroundService.showLocked = false;
		SIMPBackgroundService.attachments.clear();
		ActivityViewConvoList.activeChats.clear();
		// and no call: the call threads of an earlier process end (they share the recorder)
		SIMPBackgroundService.active_call = 0;
		for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
			SIMPBackgroundService.activeCalls[i].used = false;
		}
		for (int i = 0; i < 50 && SIMPBackgroundService.Call.threadsStarted; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
			SIMPBackgroundService.activeCalls[i] = new SIMPBackgroundService.CallObject();
		}
		SIMPBackgroundService.Call.cob = null;
		SIMPBackgroundService.Call.threadsStarted = false;
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// no SMS profile chosen, no SMS waiting, no chat on screen
		SIMPBackgroundService.smsType = 0;
		SIMPBackgroundService.smsNumber = "";
		SIMPBackgroundService.smsIMSI = "";
		SIMPBackgroundService.pendingSMS.clear();
		SIMPBackgroundService.noNotificationChat = "0";
		ShadowAlertDialog.reset();
	}

	public Activity launch() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (controller != null) {
				// the screen below is paused; one that finished goes
				controller.pause();
				if (screen.isFinishing()) {
					controller.stop().destroy();
					stack.remove(controller);
				}
			}
			controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(controller);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screen = controller.get();
		shown.add(screen.getClass().getSimpleName());
		return screen;
	}

	/** The user allows what the screen asked for, as in the system's permission dialog. */
	public void grantRequestedPermissions() {
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		int[] results = new int[asked.length];
		controller.pause();
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, results);
		controller.resume();
	}

	/**
	 * Lets the app run for at most ms: each service or activity it starts is created, until a
	 * screen of the given class shows (null: until nothing new has happened for two seconds).
	 */
	public Activity run(final Class<? extends Activity> until, long ms) {
		runUntil(until == null ? null : () -> until.isInstance(screen), ms);
		return screen;
	}

	/** As run(Class, ms), until done (null: until nothing new has happened for two seconds); false if it timed out. */
	public boolean runUntil(BooleanSupplier done, long ms) {
		// a loaded or slower machine gets more time; a job that works is done long before
		long end = System.currentTimeMillis() + ms * 3;
		long lastChange = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// the app's clock moves with the real one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				lastChange = System.currentTimeMillis();
			}
			if ((intent = shadowOf(app).getNextStartedActivity()) != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				if (intent.getComponent() != null) {
					open(intent);
				} else {
					// another app's screen (browser, settings, ...): the user comes back
					shown.add(intent.getAction());
				}
				lastChange = System.currentTimeMillis();
			} else if (screen != null && screen.isFinishing() && stack.size() > 1) {
				back();
				lastChange = System.currentTimeMillis();
			}
			if (done != null ? done.getAsBoolean() : System.currentTimeMillis() - lastChange > 2000) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done == null;
	}

	/** The finished screen goes and the one below it shows again. */
	void back() {
		Activity finished = screen;
		controller.pause().stop().destroy();
		stack.remove(controller);
		controller = stack.get(stack.size() - 1);
		screen = controller.get();
		try {
			// if it was started for a result, the screen below gets it
			shadowOf(screen).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		} catch (RuntimeException notForAResult) {
		}
		controller.resume();
		shown.add(screen.getClass().getSimpleName());
	}

	/** The user types text into the screen's field. */
	public void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The user taps the screen's view. */
	public void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps the view showing the text. */
	public void tap(String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone receives a text message (an SMS-DELIVER PDU, GSM 7-bit text). */
	public void receiveSms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x91);
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		byte[] protocolCodingAndTime = {0, 0, 0x52, 0x21, 0x61, 0, 0, 0, 0};
		pdu.write(protocolCodingAndTime, 0, protocolCodingAndTime.length);
		pdu.write(text.length());
		int bits = 0;
		int packed = 0;
		for (int i = 0; i < text.length(); i++) {
			packed |= (text.charAt(i) & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8) {
				pdu.write(packed & 0xff);
				packed >>= 8;
			}
		}
		if (bits > 0) pdu.write(packed);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog the app shows last, once it shows (null if none within ms). */
	public AlertDialog dialog(long ms) {
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), ms);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The user answers the dialog the app shows last with its button (DialogInterface.BUTTON_...). */
	public void answer(int which) {
		dialog(5000).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers a new account for the number (international digits) through the real screens from
	 * the app's start, typing the code the server sent by SMS, and leaves the app on the main
	 * screen logged in.
	 */
	public void register(String number, String password) {
		start();
		enterNumber(number);
		answer(DialogInterface.BUTTON_POSITIVE);
		run(PopupRegisterMobile.class, 10000);
		type(R.id.register_code, server.lastSms(number).replaceAll("[^0-9]", ""));
		click(R.id.btnFINext);
		run(PopupRegisterPassword.class, 10000);
		type(R.id.register_password1, password);
		type(R.id.register_password2, password);
		click(R.id.btnFINext);
		run(ActivityViewConvoList.class, 10000);
	}

	/** Launches the app; the user allows storage when asked. */
	public void start() {
		launch();
		// the startup screen sends the user to the permissions screen at once if one is missing
		runUntil(() -> true, 1000);
		if (screen instanceof ActivityGetPermissions) {
			screen.findViewById(R.id.layoutPermissions).findViewWithTag(Manifest.permission.WRITE_EXTERNAL_STORAGE).performClick();
			grantRequestedPermissions();
		}
	}

	/** On the first identity screen: picks the first country, types the number, taps Next. */
	public void enterNumber(String number) {
		run(ActivityFirstIdentity.class, 20000);
		// the screen fills in the country it guesses 100 ms after it shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(R.id.selcountry_country);
		run(ActivitySelectCountry.class, 5000);
		ListView countries = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		countries.performItemClick(null, 0, 0);
		run(ActivityFirstIdentity.class, 5000);
		type(R.id.firstidentity_mobile, "+" + number);
		ShadowAlertDialog.reset();
		click(R.id.fi_btnNext);
	}

	/** The push service: hands the server's pushes for the account to the app's push handler. */
	public void deliverPushes(String number) {
		List<Map<String, String>> pushes = server.pushes.remove(number);
		for (int i = 0; pushes != null && i < pushes.size(); i++) {
			Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, ServiceFirebaseMessage.class);
			for (Map.Entry<String, String> data : pushes.get(i).entrySet()) {
				push.putExtra(data.getKey(), data.getValue());
			}
			app.startService(push);
		}
	}

	void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		service.withIntent(intent).startCommand(0, services.size());
	}

	/** The screen's class and the texts a person sees on it. */
	public String describe() {
		StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName());
		collectTexts(screen.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The app's process ends and the launcher starts it again; its files and the server stay. */
	public void restart() {
		// the screens below the top one are paused already
		controller.pause();
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).stop().destroy();
		}
		stack.clear();
		controller = null;
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		reset();
		start();
	}

	public void stop() {
		server.stop();
	}
}
