package net.obletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	public AppHost() throws Exception {
		server = SimpServer.start(0);
		SIMPBackgroundService.server = server.address();
		// a new process: the service is not running, the country list not loaded
		SIMPBackgroundService.isRunning = false;
		// and no account loaded yet
		SIMPBackgroundService.simpUsers.clear();
		SIMPBackgroundService.currentSIMPUser = null;
		SIMPBackgroundService.lastUser = 0;
		SIMPBackgroundService.mobile = "";
		SIMPBackgroundService.ttid = 0;
		CountryManager.isInit = false;
	}

	public Activity launch() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, intent).setup();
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
	public Activity run(Class<? extends Activity> until, long ms) {
		long end = System.currentTimeMillis() + ms;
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
			}
			if (until != null ? until.isInstance(screen) : System.currentTimeMillis() - lastChange > 2000) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Lets the app run as run does until done holds, for at most ms; tells whether it held. */
	public boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			run(null, 50);
		}
		return done.getAsBoolean();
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

	public void stop() {
		server.stop();
	}
}
