/*
 * Lets the user pick one of three security levels with three switches and records the choice as 1,
 * 2 or 3 in the static AddSiBWelcome.securityLevel. Each switch's listener calls onVery, onSuper
 * or onParanoid. Level 1 shows Very alone, 2 adds Super, and 3 turns on all three. The info
 * methods show a scrolling explanation panel, and back closes that panel before it leaves the
 * screen. Leaving sets the level to 1, and onNext continues to AddSiBPin.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

public class AddSiBSecurityLevel extends Activity
{
	/**
	 * Context
	 */
	public Context ct;
	
	/**
	 * Control scroller for the info.
	 */
	public ScrollView scroller;
	/**
	 * Sub-window of layout very security.
	 */
	public LinearLayout layVery;
	/**
	 * Sub-window of layout super security.
	 */
	public LinearLayout laySuper;
	/**
	 * Sub-window of layout paranoid security.
	 */
	public LinearLayout layParanoid;
	
	/**
	 * Indicates that a switch change is in progress; prevents the switch change events from triggering each other.
	 */
	boolean inChange = false;
	
	/**
	 * Indicates if the current screen is showing info.
	 */
	public boolean isInInfo = false;
	
	/**
	 * Switch - Very security.
	 */
	public Switch b1;
	/**
	 * Switch - Super security.
	 */
	public Switch b2;
	/**
	 * Switch - Paranoid Security.
	 */
	public Switch b3;
	
	/**
	 * Each info method sets isInInfo, shows the scroller and leaves exactly one of the three blurb
	 * layouts visible. onBackPressed reads isInInfo to hide the panel again.
	 */
	public void onParanoidInfo(View v)
	{
		isInInfo = true;
		scroller.setVisibility(View.VISIBLE);
		layVery.setVisibility(View.GONE);
		laySuper.setVisibility(View.GONE);
		layParanoid.setVisibility(View.VISIBLE);
	}
	
	public void onSuperInfo(View v)
	{
		isInInfo = true;
		scroller.setVisibility(View.VISIBLE);
		layVery.setVisibility(View.GONE);
		laySuper.setVisibility(View.VISIBLE);
		layParanoid.setVisibility(View.GONE);
	}
	
	public void onVeryInfo(View v)
	{
		isInInfo = true;
		scroller.setVisibility(View.VISIBLE);
		layVery.setVisibility(View.VISIBLE);
		laySuper.setVisibility(View.GONE);
		layParanoid.setVisibility(View.GONE);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
	        setContentView(R.layout.add_sib_security_level);
	             
	        final Button buttonReg = (Button) findViewById(R.id.addSibSecurityNext);
	        final Button buttonBack = (Button) findViewById(R.id.addSibSecurityBack);
	        
	        Drawable imgReg = getResources().getDrawable(R.drawable.provisionnext );
	        imgReg.setBounds( 0, 0, 64, 64 );
	        buttonReg.setCompoundDrawables( imgReg, null, null, null );
	        
	        Drawable imgBack = getResources().getDrawable(R.drawable.provisionback );
	        imgBack.setBounds( 0, 0, 64, 64 );
	        buttonBack.setCompoundDrawables( imgBack, null, null, null );
	        
	        b1 = (Switch) findViewById(R.id.btnAddSibLevelVery);
	        b2 = (Switch) findViewById(R.id.btnAddSibLevelSuper);
	        b3 = (Switch) findViewById(R.id.btnAddSibLevelParanoid);
	        
	        // Starts with Very alone. The listeners are attached after these calls, so they run no
	        // handler, and no securityLevel is written here.
	        b1.setChecked(true);
	        b2.setChecked(false);
	        b3.setChecked(false);
	        
	        b1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	        {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	onVery(b1);
	            }
	        });
	        
	        b2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	        {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	onSuper(b2);
	            }
	        });
	        
	        b3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	        {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	onParanoid(b3);
	            }
	        });
	        	        
	        // The info panel starts hidden, and only the info methods make it visible.
	        scroller = (ScrollView) findViewById(R.id.addSiBLevelScroll);
	        layVery = (LinearLayout) findViewById(R.id.lblAddSiBLevelBlurbVery);
	        laySuper = (LinearLayout) findViewById(R.id.lblAddSiBLevelBlurbSuper);
	        layParanoid = (LinearLayout) findViewById(R.id.lblAddSiBLevelBlurbParanoid);
	        
	        scroller.setVisibility(View.GONE);
        } catch(Exception ex)
        {
        	SIMPBackgroundService.sendBugReport(ct, ex);
        }
	}
	
	public void finishMe()
	{
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// While info is showing, back only hides the scroller and stays on this screen.
		if(this.isInInfo)
		{
			//Exit info mode.
			isInInfo = false;
			scroller.setVisibility(View.GONE);
			
			return;
		}
		
	    super.onBackPressed();
	    //Define security level for the sib as very.
	    AddSiBWelcome.securityLevel = 1;
	    finishMe();
	}
	
	public void onBack(View v)
	{
		//Define security level for the sib as very.
		AddSiBWelcome.securityLevel = 1;
		finishMe();
	}
	
	public void onNext(View v)
	{
		// The level is whatever the switch handlers last wrote. If no switch was touched, this
		// screen wrote none.
		Intent subActivity = new Intent(ct, AddSiBPin.class);
	    ct.startActivity(subActivity);
	}
	
	public void onVery(View v)
	{
		// setChecked below fires the listeners again, and this flag makes those nested calls
		// return at once. Any change to Very, including unchecking it, ends in the level-1
		// pattern, so Very cannot be switched off directly.
		if(inChange)
			return;
		
		inChange = true;
		
		AddSiBWelcome.securityLevel = 1;
		
		b1.setChecked(true);
		b2.setChecked(false);
		b3.setChecked(false);
		
		inChange = false;
	}
	
	public void onSuper(View v)
	{
		if(inChange)
			return;
		
		inChange = true;
		
		AddSiBWelcome.securityLevel = 2;

		// Runs after Super's new state is applied. Turning Super on, or turning it off while
		// Paranoid is on, gives Very and Super on, Paranoid off, and level 2. Turning Super off
		// with Paranoid off gives level 1.
		if(b2.isChecked() || b3.isChecked())
		{
			b1.setChecked(true);
			b2.setChecked(true);
			b3.setChecked(false);
			
			inChange = false;
			return;
		} else {
			// Otherwise only Paranoid is set off and the level drops to 1.
			AddSiBWelcome.securityLevel = 1;
			b3.setChecked(false);
		}
		
		inChange = false;
	}
	
	public void onParanoid(View v)
	{	
		if(inChange)
			return;
		
		inChange = true;
		
		// Unchecking Paranoid drops the level to 2 and leaves the other switches as they are.
		if(!b3.isChecked())
		{
			AddSiBWelcome.securityLevel = 2;
			inChange = false;
			return;
		}
		
		// Turning Paranoid on checks all three switches. The nested Very and Super listener calls
		// return through inChange, so their resets do not undo this.
		b1.setChecked(true);
		b2.setChecked(true);
		b3.setChecked(true);
		AddSiBWelcome.securityLevel = 3;
		
		inChange = false;
	}
	
}
