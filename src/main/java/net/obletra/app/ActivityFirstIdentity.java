/*
 * Collects the user's country and mobile number on first run, checks the number through the
 * background service and registers the device. On start, a delayed task on the UI thread loads the
 * country list and pre-fills the country from the locale, then from the SIM, and fills the number
 * when phone-state permission is granted. Pressing Next, or Enter or Done in the number field,
 * normalizes the number and verifies it on a worker thread. The result is posted back to the UI
 * thread, where either a new-or-existing-user dialog appears or completeOK registers at once.
 * completeOK then opens PopupRegisterMobile or ActivityLogin depending on settings_registered.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;

public class ActivityFirstIdentity extends Activity {

	Context ct;
	
	boolean skipHint = false;
	
	public EditText numberSel;
	public TextView countrySel;	
	
	public ImageView btnNext;
	public ProgressBar pleaseWait;

	/**
	 * Written by the verification thread before it posts to the UI thread, and read only inside
	 * that posted task.
	 */
	public String num2 = "";
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	    // ActivitySelectCountry leaves its choice in a static field; it is applied here and then
	    // cleared so it is used once.
	    if (ActivitySelectCountry.overSelCountry.equals("")==false)
	    {
	    	countrySel.setText(ActivitySelectCountry.overSelCountry);
	    	selectedCountry(countrySel);
	    	ActivitySelectCountry.overSelCountry = "";
	    }
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	ct = this;

    	try
    	{
    		setContentView(R.layout.firstidentity);

    		numberSel = (EditText) findViewById(R.id.firstidentity_mobile);
        	countrySel = (TextView) findViewById(R.id.selcountry_country);
        	btnNext = (ImageView) findViewById(R.id.fi_btnNext);
        	pleaseWait = (ProgressBar) findViewById(R.id.fi_pleasewait);
        	
        	pleaseWait.setVisibility(View.GONE);
        	        	
        	numberSel.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			           // Returning false leaves the event unconsumed, so the editor still runs its
			           // default handling after onNextClick.
			           if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
			        	   onNextClick(v);
			            }
			            return false;
				}
        		
        	});
        	
        	// Posted with a 100 ms delay so it runs on the UI thread after the layout is shown;
        	// the sleeps below therefore block that thread.
        	countrySel.postDelayed(new Runnable(){
				@Override
				public void run() {
					
					try
					{
						
						// Three attempts: after each failure the count drops from 3 to 2 to 1 to
						// 0, with one-second pauses after the first two. At 0 the internet warning
						// popup opens and pre-filling stops.
						int initcnt = 3;
				    	while (CountryManager.init() == false)
				    	{
				    		initcnt--;
				    		if (initcnt<=0)
				    		{
				    			Intent intent = new Intent(countrySel.getContext(), PopupFirstInternetWarning.class);
				    			startActivity(intent);
				    			return;
				    		}
				    		
				    		Thread.sleep(1000);
				    	}
                    	
                    	// The locale's country name is a first guess, replaced below by the SIM's
                    	// country when a TelephonyManager is available.
                    	String val = getResources().getConfiguration().locale.getDisplayCountry();
                    	
                    	countrySel.setText(val);
						
	            		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	            		if (tm!=null)
	            		{

							String phoneNumber = "";

							// Without phone-state permission the number field is filled with an
							// empty string.
							if (ActivityGetPermissions.havePermission(ct, ActivityGetPermissions.PERM_PHONE_STATE))
							{
								phoneNumber = tm.getLine1Number();
							}
	            		
		        		    String val2 = CountryManager.getISOCountry(tm.getSimCountryIso());
	            			
		            		countrySel.setText(val2);
		            	
		            		numberSel.setText(phoneNumber);
		            			
	            		    // Runs the country-code lookup so the code field matches the country
	            		    // text just set.
	            		    selectedCountry(countrySel);
	            		}
	            	
	            	}catch(Exception e){
	            		e.printStackTrace();
						SIMPBackgroundService.sendBugReport(ct,e);
	            	}
				}
        		
        	}, 100);
        	
    	}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
    	
	}
	
	public void popupSelCountry(View view)
	{
		SIMPBackgroundService.authorizedResume = true;
		Intent intent = new Intent(ActivityFirstIdentity.this, ActivitySelectCountry.class);
		startActivity(intent);
	}
	
	public void selectedCountry(View view)
	{
		try
    	{
		    String country = countrySel.getText().toString();
		    String code = CountryManager.getCode(country);
		    // An unknown country name is replaced by the select-country prompt rather than left
		    // showing.
		    if (code.equals("")) countrySel.setText(getString(R.string.firstidentity_selcountry));
		    else{
		    	TextView tv = (TextView) findViewById(R.id.firstidentity_countrycode);
		    	tv.setText(code);
		    }
    	}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
	}
	
	public void onClearClick(View view)
	{
		numberSel.setText("");
		countrySel.setText("");
		TextView tv = (TextView) findViewById(R.id.firstidentity_countrycode);
    	tv.setText("");
	}
	
	public void onNextClick(View view)
	{
		try
		{
			num2 = "";
			
	        String rawNumber = numberSel.getText().toString(); 
	        final String country = countrySel.getText().toString();
	        // A country whose code cannot be found stops here with a message, before any network
	        // work starts.
	        if (CountryManager.getCode(country).equals(""))
	        {
	        	SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustselectcountry), ActivityFirstIdentity.this);
	        	return;
	        }
	        if (country.equals(""))
	        {
	        	SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustselectcountry), ActivityFirstIdentity.this);
	        	return;
	        }
	        
        	// Next stays hidden and the spinner stays shown until the posted task restores them,
        	// either directly or when one of the dialog buttons is tapped.
        	btnNext.setVisibility(View.GONE);
        	pleaseWait.setVisibility(View.VISIBLE);
        	
			DeviceUuidFactory duf = new DeviceUuidFactory(getBaseContext());
			final UUID dk = duf.getDeviceUuid();
	        
	        // The raw input is normalized for the chosen country before it is verified and
	        // registered.
	        final String number = CountryManager.fixNumber(rawNumber, country);
	        
	        Thread xthread = new Thread()
    		{
				public void run()
				{
					// Runs off the UI thread; the result is handed back through btnNext.post so
					// all view work happens on the UI thread.
					num2 = SIMPBackgroundService.verify(number);

					btnNext.post(new Runnable(){
						@Override
							public void run() {

							// An empty or "0" result leads to a non-cancelable choice. New user
							// goes on to registration; existing user only shows that this number
							// is not registered and leaves the form open for another try.
							if (num2.equals("") || num2.equals("0")) {
								AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog)).create();
								dialog.setCancelable(false);
								String val1 = getString(R.string.welcomepleaseselectuser);
								dialog.setMessage(val1);
								dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.newuser),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int arg1) {
												completeOK(country, number, dk.toString());
												d.dismiss();
												btnNext.setVisibility(View.VISIBLE);
												pleaseWait.setVisibility(View.GONE);
											}
										});
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.existinguser),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int arg1) {
												try {
													String val = String.format(getString(R.string.yournumbernotregistered), number);
													SIMPBackgroundService.MessageBoxSimple(val, ct);
												} catch (Exception e) {
													e.printStackTrace();
												}
												d.dismiss();
												btnNext.setVisibility(View.VISIBLE);
												pleaseWait.setVisibility(View.GONE);
											}
										});

								dialog.show();
								return;
							}

							// Any other result registers straight away without asking.
							completeOK(country, number, dk.toString());
							btnNext.setVisibility(View.VISIBLE);
							pleaseWait.setVisibility(View.GONE);

						}
					});

				}
    		};
    		
    		xthread.start();
    		
		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
		
	}
	
	void completeOK(String country, String number, String dk)
	{
		try
		{
			
	        
	        boolean success = SIMPBackgroundService.registerFirst(country,"", number, dk);
        	if (success==false)
        	{
        		SIMPBackgroundService.MessageBoxSimple(getString(R.string.errorregisteringyou), ActivityFirstIdentity.this);
        	}else{
        		
        		SIMPBackgroundService.authorizedResume = true;
        		// A settings_registered of 0 sends the user to PopupRegisterMobile, and any other
        		// value goes to ActivityLogin; either way authorizedResume is set first and this
        		// screen finishes.
        		if (SIMPBackgroundService.settings_registered == 0)
        		{
        			Intent intent = new Intent(ActivityFirstIdentity.this, PopupRegisterMobile.class);
    		        startActivity(intent);
        		}else{
        			Intent intent = new Intent(ActivityFirstIdentity.this, ActivityLogin.class);
    		        startActivity(intent);
        		}
        		
        		finish();
        	}
			
		}catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
		
	}

}
