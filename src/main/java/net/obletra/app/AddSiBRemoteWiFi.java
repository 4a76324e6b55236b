/*
 * Collects the SSID and password of a Wi-Fi network and passes them on through the static
 * AddSiBWelcome.localSSID and localPassword fields. onCreate prefills both fields from this
 * activity's preferences when a pair was saved before. onNext and onAddBackup validate the fields
 * and save them if the switch is on. They then open AddSiBWho or AddSiBName, or AddSiBBackupWifi.
 * toggleShowPassword switches the password between masked and plain text, and it shares the
 * unshowPassword flag with onCreate.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

public class AddSiBRemoteWiFi extends Activity {
	public Context ct;

	public EditText txSSID;
	public EditText txPassword;

	/**
	 * Set when saved credentials were loaded. Showing the password then
	 * clears the saved password.
	 */
	boolean unshowPassword = false;

	public Switch tglSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ct = this;

		try {
			setContentView(R.layout.add_sib_remote_wifi);

			final Button buttonReg = (Button) findViewById(R.id.addSibRemoteNext);
			final Button buttonBack = (Button) findViewById(R.id.addSiBRemoteBackBottom);

			Drawable imgReg = getResources().getDrawable(
					R.drawable.provisionnext);
			imgReg.setBounds(0, 0, 64, 64);
			buttonReg.setCompoundDrawables(imgReg, null, null, null);

			Drawable imgBack = getResources().getDrawable(
					R.drawable.provisionback);
			imgBack.setBounds(0, 0, 64, 64);
			buttonBack.setCompoundDrawables(imgBack, null, null, null);

			txPassword = (EditText) findViewById(R.id.txtAddSibRemotePassword);
			txSSID = (EditText) findViewById(R.id.txtAddSibRemoteSSID);

			tglSave = (Switch) findViewById(R.id.btnAddSibRemoteSaveCredentials);

			// getPreferences uses a preferences file named after this activity class. The same two
			// keys are written in onNext and onAddBackup.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			String savedSSID = settings.getString("SIBConfigGuideRemoteSSID",
					"");
			String savedPW = settings.getString("SIBConfigGuideRemotePW", "");

			// Both values must be non-empty to prefill. A saved SSID without a password leaves the
			// form empty and the switch at its layout default.
			if (!savedSSID.equals("") && !savedPW.equals("")) {
				txSSID.setText(savedSSID);
				txPassword.setText(savedPW);
				tglSave.setChecked(true);

				unshowPassword = true;
			}
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}

	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finishMe();
	}

	public void onBack(View v) {
		finishMe();
	}

	public void onNext(View v) {
		if (txSSID.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.youmustselectssid), ct);
			} catch (Exception ex) {

			}
			return;
		}

		if (txPassword.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.youmustenterapassword), ct);
			} catch (Exception ex) {

			}
			return;
		}

		// Values are saved only with the switch on, and leaving it off does not remove a pair
		// saved earlier. commit writes synchronously before the next screen opens.
		if (tglSave.isChecked()) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("SIBConfigGuideRemoteSSID", txSSID.getText().toString());
			editor.putString("SIBConfigGuideRemotePW", txPassword.getText()
					.toString());

			editor.commit();
		}

		AddSiBWelcome.localPassword = txPassword.getText().toString();
		AddSiBWelcome.localSSID = txSSID.getText().toString();

		// A true wantsOther adds the AddSiBWho step. Otherwise naming follows directly.
		if (AddSiBWelcome.wantsOther) {
			// Set next action
			Intent subActivity = new Intent(ct, AddSiBWho.class);
			ct.startActivity(subActivity);
		} else {
			// Set next action
			Intent subActivity = new Intent(ct, AddSiBName.class);
			ct.startActivity(subActivity);
		}
	}
	
	/**
	 * Runs the same checks, optional save and shared-field writes as onNext, but always continues
	 * to AddSiBBackupWifi.
	 */
	public void onAddBackup(View v)
	{
		if (txSSID.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.youmustselectssid), ct);
			} catch (Exception ex) {

			}
			return;
		}

		if (txPassword.getText().toString().equals("")) {
			try {
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.youmustenterapassword), ct);
			} catch (Exception ex) {

			}
			return;
		}

		if (tglSave.isChecked()) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("SIBConfigGuideRemoteSSID", txSSID.getText().toString());
			editor.putString("SIBConfigGuideRemotePW", txPassword.getText()
					.toString());

			editor.commit();
		}

		AddSiBWelcome.localPassword = txPassword.getText().toString();
		AddSiBWelcome.localSSID = txSSID.getText().toString();
		
		Intent subActivity = new Intent(ct, AddSiBBackupWifi.class);
		ct.startActivity(subActivity);
	}

	public void toggleShowPassword(View v) {
		ToggleButton tgl = (ToggleButton) v;

		if (tgl.isChecked()) {
			txPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			txPassword.setTransformationMethod(null);

			// With prefilled credentials, revealing the password empties the field and turns the
			// save switch off, so the stored text never appears. The preferences keep the old pair
			// until a later save with the switch on. Later toggles leave the text alone.
			if (unshowPassword) {
				// Unset the password vars.
				txPassword.setText("");
				tglSave.setChecked(false);
				unshowPassword = false;
			}

		} else {
			// Restores the masked input type and the dot transformation. The typed text is kept.
			txPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			txPassword.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}

	public void onSaveWiFi(View v) {

	}

}
