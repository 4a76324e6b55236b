/*
 * Takes an optional PIN for a new SiB and checks its length. It then stores the PIN in the static
 * AddSiBWelcome.pin field and opens AddSiBExecute. The back routes close the screen through
 * finishMe without touching the stored PIN.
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

public class AddSiBPin extends Activity
{
	public Context ct;
	
	EditText pin;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
	        setContentView(R.layout.add_sib_security_pin);
	             
	        final Button buttonReg = (Button) findViewById(R.id.addSibPinNext);
	        final Button buttonBack = (Button) findViewById(R.id.addSibPinBack);
	        
	        Drawable imgReg = getResources().getDrawable(R.drawable.provisionnext );
	        imgReg.setBounds( 0, 0, 64, 64 );
	        buttonReg.setCompoundDrawables( imgReg, null, null, null );
	        
	        Drawable imgBack = getResources().getDrawable(R.drawable.provisionback );
	        imgBack.setBounds( 0, 0, 64, 64 );
	        buttonBack.setCompoundDrawables( imgBack, null, null, null );
	        
	        pin = (EditText) findViewById(R.id.txtAddSibPinPin);
	        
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
		// Accepts an empty field or 5 to 9 characters and rejects every other length. For example,
		// "1234" (length 4) and "1234567890" (length 10) show the requirement message, while ""
		// and "12345" pass. An empty entry is stored as an empty PIN.
		if((pin.getText().toString().length() > 0 && pin.getText().toString().length() < 5) || pin.getText().toString().length() > 9)
		{
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.sibpinrequirement), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		//Set the PIN
		AddSiBWelcome.pin = pin.getText().toString();
		
		//Set next action
		
		Intent subActivity = new Intent(ct, AddSiBExecute.class);
	    // This screen is not finished here, so it remains on the back stack under AddSiBExecute.
	    ct.startActivity(subActivity);
	}
	
}
