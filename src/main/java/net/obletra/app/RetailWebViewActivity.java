/*
 * Shows the page named by the intent's "url" extra in a WebView and closes itself when the
 * "SIMPScreenOff" broadcast arrives. While resumed, and only if the top tabs view exists, a
 * "ttshowmenu" broadcast opens the options menu. It sets the current user's section to 2 and
 * toggles SIMPBackgroundService.authorizedResume: true on resume or back press, false when the
 * user leaves.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

public class RetailWebViewActivity extends Activity {

	Context ct;

	private boolean menuLauncherRegistered;

	private final BroadcastReceiver menuLauncher = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			openOptionsMenu();
		}
	};

	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				finish();
			} catch (final Exception e) {
				SIMPBackgroundService.sendBugReport(RetailWebViewActivity.this.ct, e);
			}
		}
	};

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.onScreenOff);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ct = this;

		try {
			// Registered for the whole lifetime, unlike menuLauncher, so a screen-off broadcast
			// closes the page even while it is paused.
			this.registerReceiver(this.onScreenOff, new IntentFilter("SIMPScreenOff"));

			this.setContentView(R.layout.retail_wv);

			final WebView wv = (WebView) this.findViewById(R.id.retail_web);
			final Bundle extras = this.getIntent().getExtras();
			// A missing extras bundle throws here and is reported by the catch below.
			wv.loadUrl(extras.getString("url"));
		} catch (final Exception e) {
			SIMPBackgroundService.sendBugReport(this.ct, e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag stops it from unregistering a receiver that onResume skipped because the tabs
		// view was missing.
		if (this.menuLauncherRegistered) {
			this.unregisterReceiver(this.menuLauncher);
			this.menuLauncherRegistered = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			SIMPBackgroundService.currentSIMPUser.inSection = 2;
			final ViewTopTabs topTabs = (ViewTopTabs) this.findViewById(R.id.traiTelTabs1);
			// Without the tabs view, the menu receiver stays unregistered and authorizedResume is
			// left unchanged.
			if (topTabs == null) {
				return;
			}
			this.registerReceiver(this.menuLauncher, new IntentFilter("ttshowmenu"));
			this.menuLauncherRegistered = true;

			topTabs.refreshAlerts();
			SIMPBackgroundService.authorizedResume = true;
		} catch (final Exception e) {
			SIMPBackgroundService.sendBugReport(this.ct, e);
		}
	}
}
