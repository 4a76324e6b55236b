/*
 * Shows two switches for who the setup is for and keeps AddSiBWelcome.wantsSelf and wantsOther in
 * step with them. onCreate starts with "someone else" on. Each switch handler turns the other
 * switch on when its own is turned off, so at least one stays selected. Next opens
 * AddSiBRecipient.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

public class AddSiBWho extends Activity {
	public Context ct;
	public Switch byou;
	public Switch bthem;
	public TextView info2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			setContentView(R.layout.add_sib_who);
			byou = (Switch) findViewById(R.id.btnAddSibWhoYou);
			bthem = (Switch) findViewById(R.id.btnAddSibWhoSomeone);
			info2 = (TextView) findViewById(R.id.lblAddSibWhoinfo2);
			byou.setChecked(false);
			bthem.setChecked(true);
			AddSiBWelcome.wantsSelf = false;
			AddSiBWelcome.wantsOther = true;
			Button next = (Button) findViewById(R.id.addSibWhoNext);
			Button back = (Button) findViewById(R.id.addSiBWhoBack);

			Drawable im = getResources().getDrawable( R.drawable.provisionnext );
			im.setBounds( 0, 0, 64, 64 );
			next.setCompoundDrawables( im, null,null, null);
			
			im = getResources().getDrawable( R.drawable.provisionback );
			im.setBounds( 0, 0, 64, 64 );
			back.setCompoundDrawables(im, null,null,null);
		}
		catch(Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	/**
	 * Turning "you" off forces "them" on. For example, starting from you=on and them=on, tapping
	 * you gives wantsSelf=false and wantsOther=true, and the second info line is shown.
	 */
	public void onYourself(View v) {
		if(byou.isChecked()) {
			info2.setVisibility(View.GONE);
			AddSiBWelcome.wantsSelf = true;
		} else {
			info2.setVisibility(View.VISIBLE);
			bthem.setChecked(true);
			AddSiBWelcome.wantsSelf = false;
			AddSiBWelcome.wantsOther = true;
		}
	}
	
	/**
	 * Turning "them" off forces "you" on. Turning it on only sets wantsOther, so both flags can
	 * end up true.
	 */
	public void onSomeoneElse(View v) {
		if(!bthem.isChecked()) {
			byou.setChecked(true);
			info2.setVisibility(View.GONE);
			AddSiBWelcome.wantsSelf = true;
			AddSiBWelcome.wantsOther = false;
		} else {
			AddSiBWelcome.wantsOther = true;
		}
	}
	
	public void finishMe() {
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finishMe();
	}
	
	/**
	 * The button only finishes; unlike onBackPressed, it does not call the superclass first.
	 */
	public void onBack(View v) {
		this.finishMe();
	}
	
	
	public void onNext(View v) {
		Intent nxt = new Intent(ct, AddSiBRecipient.class);
		ct.startActivity(nxt);
	}
}
