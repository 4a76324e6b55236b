/*
 * Shows a password screen, checks the entered password against SIMPBackgroundService on a worker
 * thread, and on success opens the conversation list. onCreate wires the views, and both the
 * Enter/Done key and the Next button lead to onNextClick. There the worker thread calls
 * getLoginPassword, and the result is posted back to the UI thread. On success the device's
 * SIMPUser record is reused or created, saved, given a folder and profile, and a session is
 * started. All user and session state lives in static fields of SIMPBackgroundService, which this
 * activity reads and overwrites.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

public class ActivityLogin extends Activity {
	ImageView btnNext;
	ProgressBar pleasewait;
	Context ct;
	EditText txtPassword;
	CheckBox chkShowPassword;

	/**
	 * Any failure while inflating or wiring the views is sent to sendBugReport instead of crashing
	 * the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ct = this;

		try {
			setContentView(R.layout.activity_login);

			btnNext = (ImageView) findViewById(R.id.btnFINext);
			pleasewait = (ProgressBar) findViewById(R.id.fi_pleasewait);
			pleasewait.setVisibility(View.GONE);

			txtPassword = (EditText) findViewById(R.id.login_password);

			txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// A hardware Enter key (event is non-null) and the IME Done action both
					// submit. Returning false lets the editor still run its default handling.
					if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {
						onNextClick(v);
					}
					return false;
				}
			});
			chkShowPassword = (CheckBox) findViewById(R.id.chkShowPasswordLogin);
			chkShowPassword
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean checked) {
							// Checked shows the text by clearing the transformation. Unchecked
							// restores the password input type and the dot masking. Both
							// properties are set in each branch so the field stays consistent.
							if (checked) {
								txtPassword
										.setInputType(InputType.TYPE_CLASS_TEXT);
								txtPassword
										.setTransformationMethod(null);
							} else {
								txtPassword
										.setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_VARIATION_PASSWORD);
								txtPassword
										.setTransformationMethod(PasswordTransformationMethod
												.getInstance());
							}
						}
					});
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}

	public void resetPassword(View v) {
		// Sets the shared resume flag before handing off to the browser, so that returning is
		// treated as authorized.
		SIMPBackgroundService.authorizedResume = true;
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://www.recovery-portal.example/recover"));
		startActivity(browserIntent);

	}
	
	

	public void onNextClick(View v) {
		try {
			// The spinner replaces the Next button, so it cannot be pressed again until the
			// outcome is posted.
			pleasewait.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.GONE);
			// The password is read on the UI thread before the worker starts.
			final String pwt = txtPassword.getText().toString();
			Thread thread = new Thread() {
				@Override
				public void run() {
					int res = SIMPBackgroundService.getLoginPassword(pwt);
					// Any non-zero result counts as failure. The worker waits 2 s, re-registers
					// the device with the stored country, number and device UUID, then checks
					// exactly once more.
					if(res != 0)
					{
						//try again
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
						UUID deviceID = new DeviceUuidFactory(ct).getDeviceUuid();
						String number = SIMPBackgroundService.settings_number;
						SIMPBackgroundService.registerFirst(SIMPBackgroundService.settings_country,"", number, deviceID.toString());
						res = SIMPBackgroundService.getLoginPassword(txtPassword.getText().toString());
					}
					final int res1 = res;
					// Posting through a view runs the outcome on the UI thread, where views may be
					// touched.
					pleasewait.post(new Runnable() {
						public void run() {
							if (res1 == 0) {
								
								SIMPBackgroundService.password = txtPassword.getText().toString();
								SIMPBackgroundService.mobile= SIMPBackgroundService.settings_number;
								// Reuses the saved user whose ttid matches settings_deviceID.
								// Otherwise a new SIMPUser is created, filled, and added to
								// simpUsers only after its fields are set.
								int single_record_in_db = 0;
								SIMPUser simpuser = null;
								for (int i=0; i<SIMPBackgroundService.simpUsers.size(); i++)
								{
									if(SIMPBackgroundService.simpUsers.get(i).ttid == SIMPBackgroundService.settings_deviceID)
									{
										simpuser = SIMPBackgroundService.simpUsers.get(i);
										single_record_in_db = 1;
										break;
									}
								}
								if(single_record_in_db==0)
									simpuser = new SIMPUser();

								simpuser.country = SIMPBackgroundService.settings_country;
								simpuser.number = SIMPBackgroundService.mobile;
								simpuser.password = SIMPBackgroundService.password;
								simpuser.ttid = SIMPBackgroundService.settings_deviceID;
								
								SIMPBackgroundService.ttid = simpuser.ttid; 
								SIMPBackgroundService.currentSIMPUser = simpuser;
								
								if(single_record_in_db==0)
									SIMPBackgroundService.simpUsers.add(simpuser);
								SIMPBackgroundService.lastUser = simpuser.ttid;
								// The user list is saved before the per-user folder main_path +
								// ttid is created. The retail code keeps wallet and ad files in
								// that folder.
								SIMPBackgroundService.saveUsers();
								
								File obj0 = new File(SIMPBackgroundService.main_path
										+ simpuser.ttid);
								if (!obj0.isDirectory())
									obj0.mkdir();

								// A fresh profile is built from the mobile number, then loadDataX
								// runs and the profile is saved.
								SIMPBackgroundService.currentSIMPUser.myProfile = new ObjectProfile(true,SIMPBackgroundService.mobile,0,"","","","","","");
								SIMPBackgroundService.loadDataX(SIMPBackgroundService.currentSIMPUser, ct);
								SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");


								// With more than one saved user a session is launched; with a
								// single user a full login is done. Either way the session for
								// this number is then made active.
								if(SIMPBackgroundService.simpUsers.size()>1){
									SIMPBackgroundService.launchSession(SIMPBackgroundService.mobile,SIMPBackgroundService.password,SIMPBackgroundService.settings_deviceID);
									SIMPBackgroundService.setActiveSession(SIMPBackgroundService.mobile);
								}else{
									SIMPBackgroundService.login(SIMPBackgroundService.mobile,SIMPBackgroundService.password,SIMPBackgroundService.settings_deviceID);
									SIMPBackgroundService.setActiveSession(SIMPBackgroundService.mobile);
								}
								SIMPBackgroundService.currentSIMPUser.failed_password = false;
								SIMPBackgroundService.setFilePaths(SIMPBackgroundService.currentSIMPUser);

								SIMPBackgroundService.currentSIMPUser.stopNotices=true;
								// CLEAR_TOP plus finishMe leaves the conversation list in place of
								// this screen.
								Intent intent = new Intent(ct,ActivityViewConvoList.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finishMe();
							} else {
								// On failure the button is restored and a message shown. Errors
								// while doing so are ignored.
								try {
									pleasewait.setVisibility(View.GONE);
									btnNext.setVisibility(View.VISIBLE);
									SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpasswordtryagain), ct);
								} catch (Exception ex2) {
								}
							}
						}
					});
				}
			};
			thread.start();

		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void finishMe() {
		this.finish();
	}
}
