/*
 * Runs the first screen of the add-SiB wizard: a "who" step (yourself or someone else), then a
 * "where" step (here or somewhere else). Both steps share one layout, and the code switches
 * between them by showing and hiding view groups. The answers go into public static fields that
 * later screens read and write, such as AddSiBWho. onCreate resets every one of those fields, so
 * each new pass through the wizard starts from the same defaults. Choosing a location opens
 * AddSiBWarning, and back from the first step closes the screen through finishMe.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AddSiBWelcome extends Activity {
	
	public Context ct;
	/**
	 * These static flags and strings outlive this activity and are shared across the wizard's
	 * screens, so any screen can read or change them.
	 */
	public static boolean forSomeoneElse;
	public static boolean forYourself;
	public static boolean atLocation;
	public static boolean somewhereElse;
	public static int securityLevel;
	public static String localSSID = "";
	public static String localPassword = "";
	public static String backupSSID = "";
	public static String backupPassword = "";
	public static String name = "";
	public static String recipient = "";
	public static String pin = "";
	public static boolean wantsSelf;
	public static boolean wantsOther;
	public static boolean wantsGuided;
	public Button btnHere;
	public Button btnSomewhere;
	public Button btnYou;
	public Button btnSomeone;
	public Button btnAddSiBInstallApp;
	public TextView tvWhere;
	public TextView tvWho;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			setContentView(R.layout.add_sib_welcome);
			Button next = (Button) findViewById(R.id.addSiBWelcomeBottomBack);
			Drawable im = getResources().getDrawable( R.drawable.provisionback );
			// setCompoundDrawables uses the drawable's own bounds, so they must be set first or
			// the icon is drawn with no size; 64x64 fixes the icon size.
			im.setBounds( 0, 0, 64, 64 );
			next.setCompoundDrawables(im, null,null,null);
			
			tvWhere = (TextView) findViewById(R.id.lblAddSibWelcomeWhere);
			tvWho = (TextView) findViewById(R.id.lblAddSibWelcomeWho);
			btnHere = (Button) findViewById(R.id.btnAddSibWelcomeAtLocation);
			btnSomewhere = (Button) findViewById(R.id.btnAddSibWelcomeSomewhereElse);
			btnYou = (Button) findViewById(R.id.btnAddSibWelcomeYourOwn);
			btnSomeone = (Button) findViewById(R.id.btnAddSibWelcomeSomebodyElse);
			btnAddSiBInstallApp = (Button) findViewById(R.id.btnAddSiBInstallApp);
			
			// Start on the "who" step: the "where" label and buttons are hidden until a recipient
			// choice is made.
			btnHere.setVisibility(View.GONE);
			btnSomewhere.setVisibility(View.GONE);
			tvWhere.setVisibility(View.GONE);
			
			btnYou.setVisibility(View.VISIBLE);
			btnSomeone.setVisibility(View.VISIBLE);
			tvWho.setVisibility(View.VISIBLE);
			
			
			// Reset the shared state because static values from an earlier run would otherwise
			// carry into this one.
			localSSID = "";
			localPassword = "";
			backupSSID = "";
			backupPassword = "";
			name = "";
			recipient = "";
			securityLevel = 1;
			pin = "";
			
			forYourself = false;
			forSomeoneElse = false;
			atLocation = false;
			somewhereElse = false;
			// Defaults assume a guided setup for yourself; onAdvanced clears wantsGuided and
			// onSomeoneElse flips the self/other pair.
			wantsSelf = true;
			wantsOther = false;
			wantsGuided = true;
			
		}
		catch(Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	/**
	 * Sets authorizedResume on SIMPBackgroundService before closing, so the service can tell this
	 * finish came from the wizard.
	 */
	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Whether tvWhere is visible marks the "where" step; back from there returns to the "who"
		// step instead of closing.
		if(tvWhere.getVisibility() == View.VISIBLE) {
			btnHere.setVisibility(View.GONE);
			btnSomewhere.setVisibility(View.GONE);
			tvWhere.setVisibility(View.GONE);
			
			btnAddSiBInstallApp.setVisibility(View.VISIBLE);
			btnYou.setVisibility(View.VISIBLE);
			btnSomeone.setVisibility(View.VISIBLE);
			tvWho.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
			this.finishMe();
		}
	}
	
	/**
	 * On-screen back button with the same two-step behaviour as the hardware back key.
	 */
	public void onBack(View v) {
		if(tvWhere.getVisibility() == View.VISIBLE) {
			btnHere.setVisibility(View.GONE);
			btnSomewhere.setVisibility(View.GONE);
			tvWhere.setVisibility(View.GONE);
			
			btnAddSiBInstallApp.setVisibility(View.VISIBLE);
			btnYou.setVisibility(View.VISIBLE);
			btnSomeone.setVisibility(View.VISIBLE);
			tvWho.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
			this.finishMe();
		}
	}
	
	public void onNext(View v) {
		Intent nxt = new Intent(ct, AddSiBWarning.class);
		ct.startActivity(nxt);
	}
	
	/**
	 * Leaves the guided flow: the flag is cleared before PopupSIBConfig starts, and this screen
	 * stays open beneath it.
	 */
	public void onAdvanced(View v) {
		AddSiBWelcome.wantsGuided = false;
		Intent prov = new Intent(ct, PopupSIBConfig.class);
		ct.startActivity(prov);
	}
	
	/**
	 * Records a setup for someone else and moves to the "where" step, hiding the install-app
	 * button along with the "who" controls.
	 */
	public void onSomeoneElse(View v) {
		forYourself = false;
		forSomeoneElse = true;
		wantsOther = true;
		wantsSelf = false;
		btnHere.setVisibility(View.VISIBLE);
		btnSomewhere.setVisibility(View.VISIBLE);
		tvWhere.setVisibility(View.VISIBLE);
		
		btnAddSiBInstallApp.setVisibility(View.GONE);
		btnYou.setVisibility(View.GONE);
		btnSomeone.setVisibility(View.GONE);
		tvWho.setVisibility(View.GONE);
		
		
	}
	
	public void onYourself(View v) {
		wantsSelf = true;
		wantsOther = false;
		forYourself = true;
		forSomeoneElse = false;
		btnHere.setVisibility(View.VISIBLE);
		btnSomewhere.setVisibility(View.VISIBLE);
		tvWhere.setVisibility(View.VISIBLE);
		
		btnAddSiBInstallApp.setVisibility(View.GONE);
		btnYou.setVisibility(View.GONE);
		btnSomeone.setVisibility(View.GONE);
		tvWho.setVisibility(View.GONE);
	}
	
	/**
	 * Choosing a location sets exactly one of the two location flags, then continues to the
	 * warning screen.
	 */
	public void onAtLocation(View v) {
		atLocation = true;
		somewhereElse = false;
		onNext(v);
	}
	
	public void onSomewhereElse(View v) {
		atLocation = false;
		somewhereElse = true;
		onNext(v);
	}
	
	/**
	 * Closes this screen first, then opens AddSiBNotAddSiB, so back from there does not return
	 * here.
	 */
	public void onAddApp(View v) {
		finishMe();
		Intent it = new Intent(ct, AddSiBNotAddSiB.class);
		ct.startActivity(it);
	}
	
	
}
