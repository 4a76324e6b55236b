/*
 * Collects a recipient phone number plus country code, joins them into digits in
 * AddSiBWelcome.recipient, and opens AddSiBName. The code starts as "+1" and changes through a
 * round trip via ActivitySelectCountry. onCountry clears the static overSelCountry and opens the
 * picker. onResume, which runs when this screen returns to the front, turns a non-empty
 * overSelCountry into a code through CountryManager. CountryManager.init runs first in onCreate,
 * before any getCode call.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddSiBRecipient extends Activity
{
	public Context ct;
	
	public Button btCountry;
	public EditText txNumber;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
        	CountryManager.init();
        	
	        setContentView(R.layout.add_sib_recipient);
	             
	        final Button buttonReg = (Button) findViewById(R.id.addSibRecipientNext);
	        final Button buttonBack = (Button) findViewById(R.id.addSibRecipientBack);
	        
	        Drawable imgReg = getResources().getDrawable(R.drawable.provisionnext );
	        imgReg.setBounds( 0, 0, 64, 64 );
	        buttonReg.setCompoundDrawables( imgReg, null, null, null );
	        
	        Drawable imgBack = getResources().getDrawable(R.drawable.provisionback );
	        imgBack.setBounds( 0, 0, 64, 64 );
	        buttonBack.setCompoundDrawables( imgBack, null, null, null );
	        
	        btCountry = (Button) findViewById(R.id.btnAddSibRecipientCountry);
	        txNumber = (EditText) findViewById(R.id.txtAddSibRecipientNumber);
	        
	        btCountry.setText("+1");
	        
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
	    super.onBackPressed();
	  
	    finishMe();
	}
	
	public void onBack(View v)
	{
		finishMe();
	}
	
	public void onNext(View v)
	{
		if(txNumber.getText().toString().equals(""))
		{
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustenteraphonenumber), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		//Set clipped country code
		AddSiBWelcome.recipient = btCountry.getText().toString().replace("+", "").concat(txNumber.getText().toString());
		
		//Set next action
		
		Intent subActivity = new Intent(ct, AddSiBName.class);
	    // The stored value drops every "+" from the button text and appends the number as typed.
	    // For example, "+1" and "5550100" give "15550100". The number is checked only for being
	    // non-empty.
	    ct.startActivity(subActivity);
	}
	
	public void onCountry(View v)
	{
		//Doesn't matter what this class variable is. It's set and farmed there that matters.
		ActivitySelectCountry.overSelCountry = "";
		
		//Go to dialog screen		
		Intent subActivity = new Intent(ct, ActivitySelectCountry.class);
	    ct.startActivity(subActivity);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// onResume also runs on first start and whenever any later screen returns here. Only a
		// non-empty overSelCountry changes the button.
		if(!ActivitySelectCountry.overSelCountry.equals(""))
		{
			String countryCode = "";
			
			try
			{
				countryCode = CountryManager.getCode(ActivitySelectCountry.overSelCountry);
			} catch(Exception exc)
			{
				// A failed lookup is treated like an empty code, so the button keeps its previous
				// text.
				countryCode = "";
			}
				
			if(countryCode != null && !countryCode.equals(""))
			{
				
				btCountry.setText("+" + countryCode);
			}
			
			// Clearing the selection stops a later resume, such as a return from AddSiBName, from
			// applying it again.
			ActivitySelectCountry.overSelCountry = "";
		}
	}
}
