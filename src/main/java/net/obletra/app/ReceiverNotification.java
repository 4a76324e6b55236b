/*
 * Short-lived activity opened from a notification that starts the background service, routes by
 * the intent extras and then finishes itself. A "dismiss" extra of "cancel" sends a cancel message
 * for the named profile, removes notification 16 and closes. Otherwise it resets the current
 * user's section and resume flags, decides whether the password step is skipped, and opens the
 * matching chat, the business security screen or the conversation list. Any exception is passed to
 * sendBugReport.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class ReceiverNotification extends Activity {

	Context ct;

	public void onPause() {
		super.onPause();

	}

	public void onResume() {
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ct = this;
		try {
			Intent intent1 = new Intent(this, SIMPBackgroundService.class);
			intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent1.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startService(intent1);

			// Get the message from the intent
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// With no extras there is nothing to route, so the activity closes without opening
			// another screen.
			if (extras == null) {
				finish();
				return;
			}
			String dismiss = extras.getString("dismiss");
			if (dismiss != null && dismiss.equals("cancel")) {
				String profID = extras.getString("profile");
				String convoID = extras.getString("convoID");
				// The cancel is sent only when a user's number matches the "profile" extra, and
				// once for each such user.
				for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
					if (SIMPBackgroundService.simpUsers.get(i).number.equals(profID)) {
						Log.e("DISMISS", "DISMISSING FOR PROFILE " + profID);
						// The message id joins the conversation id with the current time in
						// milliseconds, e.g. convo 42 at time 1000 gives "42-dismiss-1000".
						SIMPBackgroundService.message(
								profID,
								convoID,
								convoID + "-dismiss-"
										+ new Date().getTime(), "cancel", 0L,
								0L, "", "", 0, ">");
					}
				}

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(
								Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(16);

				finish();
				return;
			}
			// A missing "convoID" becomes "0", so the equals checks below never see null.
			String convoID = extras.getString("convoID");
			if (convoID == null) {
				convoID = "0";
			}
			boolean goNext = false;
			SIMPBackgroundService.currentSIMPUser.inSection = 0;
			SIMPBackgroundService.authorizedResume = false;
			SIMPBackgroundService.showLocked = false;

			// With one user, goNext copies that user's singlePassword. With several, it starts
			// true and turns false if any user whose ttid equals the service's ttid has nopassword
			// set.
			if (SIMPBackgroundService.simpUsers.size() == 1) {
				goNext = SIMPBackgroundService.currentSIMPUser.singlePassword;
			} else {
				goNext = true;
				for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
					if (SIMPBackgroundService.simpUsers.get(i)
							.ttid == SIMPBackgroundService.ttid) {
						if (SIMPBackgroundService.simpUsers.get(i).nopassword) {
							goNext = false;
						}
					}
				}
			}

			// The notification's chat is opened directly only when goNext is false. A locked chat
			// that is not a business chat falls through to the conversation list.
			if (!goNext) {
				if (!convoID.equals("10001000")) {
					for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats
							.size(); i++) {
						if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID
								.equals(convoID)) {
							if (!SIMPBackgroundService.currentSIMPUser.chats
									.get(i).locked
									&& !SIMPBackgroundService.currentSIMPUser.chats
											.get(i).business) {
								SIMPBackgroundService.currentSIMPUser.inSection = 0;
								Intent intent2 = new Intent(this,
										ActivityViewConvo.class);
								intent2.putExtra("convoID", convoID);
								// Set just before the launch so the conversation screen opens
								// without asking again.
								SIMPBackgroundService.authorizedResume = true;
								startActivity(intent2);
								finish();
								return;
							} else if (SIMPBackgroundService.currentSIMPUser.chats
									.get(i).business) {
								SIMPBackgroundService.currentSIMPUser.inSection = 1;
								Intent intent2 = new Intent(this,
										ActivityBusinessSecurity.class);
								startActivity(intent2);
								finish();
								return;
							}
						}
					}

				}
			}
			// Reached when goNext is true, the id is "10001000", no chat matches, or the match is
			// locked and not business.
			Intent intent2 = new Intent(this, ActivityViewConvoList.class);
			startActivity(intent2);
			finish();
			return;
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
}
