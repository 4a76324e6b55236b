/*
 * Shows a centered popup for setting a password, a hint and an attempt count, and saves them in
 * the shared statics convo_password and convo_attempts from SIMPBackgroundService. The password
 * and hint are packed into one string as "password:hint". onCreate splits that string back into
 * the fields on the next open. Pressing Enter or Done moves focus from password to tries to hint,
 * and then calls ok. The popup closes on a "SIMPScreenOff" broadcast, or on resume when the shared
 * authorizedResume flag is false.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class PopupSetPassword extends Activity {
	Context ct;
	EditText txtPassword;
	EditText txtTries;
	EditText txtHint;

	/**
	 * Registered in onCreate and unregistered in onDestroy; closes the popup when the
	 * "SIMPScreenOff" broadcast arrives.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception ex) {
				sendBugReport(ct, ex);
			}
		}
	};

	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		authorizedResume = false;
	}

	public void onBackPressed() {
		super.onBackPressed();
		authorizedResume = true;
	}

	public void onResume() {
		super.onResume();
		// onUserLeaveHint clears the flag, so returning after leaving the app closes the popup.
		if (!authorizedResume)
			finish();
	}

	public void ok(View target) {
		try {
			String hint = txtHint.getText().toString();
			// Empty or non-numeric input makes parseInt throw, which the catch below passes to
			// sendBugReport.
			int tries = Integer.parseInt(txtTries.getText().toString());
			String password = txtPassword.getText().toString();
			// Attempts must lie in 1..100 inclusive; for example, 0 or 101 shows the message and
			// saves nothing.
			if (tries < 1 || tries > 100)
				MessageBoxSimple(getString(R.string.numberofpasswordattempts),
						this);
			else {
				if (password.equals(""))
					MessageBoxSimple(
							getString(R.string.youmustselectapassword), this);
				else {
					// ':' separates password from hint in the stored string, so colons in the
					// password become ';'; the hint keeps its colons because onCreate splits at
					// the first ':'.
					password = password.replace(":", ";");
					convo_attempts = tries;
					convo_password = password + ":" + hint;
					finish();
					// Set after finish so the screen resuming beneath is not closed by its own
					// check.
					authorizedResume = true;
				}
			}
		} catch (Exception ex) {
			sendBugReport(ct, ex);
		}
	}

	public void cancel(View target) {
		// Cancel always clears both values, even ones that were set before the popup opened.
		convo_attempts = 0;
		convo_password = "";
		finish();
		authorizedResume = true;
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			setContentView(R.layout.password_protect);
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
			txtPassword = (EditText) findViewById(R.id.lock_password);
			txtTries = (EditText) findViewById(R.id.lock_attempts);
			txtHint = (EditText) findViewById(R.id.lock_hint);
			txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {
						txtTries.requestFocus();

					}
					// Returning false lets the default editor handling run after the focus change.
					return false;
				}
			});
			txtTries.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {
						txtHint.requestFocus();

					}
					return false;
				}
			});
			txtHint.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {
						ok(v);

					}
					return false;
				}
			});
			// A null value gives -1, and so does a stored value with no ':'; either way the whole
			// value goes into the password field.
			int sep = convo_password == null ? -1 : convo_password.indexOf(':');
			if (sep >= 0) {
				txtPassword.setText(convo_password.substring(0, sep));
				txtHint.setText(convo_password.substring(sep + 1));
			} else
				txtPassword.setText(convo_password);
			txtTries.setText(Integer.toString(convo_attempts));
			// A stored count of 0 means none was set, so the field shows a default of 3.
			if (convo_attempts == 0)
				txtTries.setText("3");
			android.view.WindowManager.LayoutParams params = getWindow()
					.getAttributes();
			// Makes the window 40 pixels narrower than the display and centers it.
			params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes(params);
		} catch (Exception ex) {
			sendBugReport(ct, ex);
		}
	}
}
