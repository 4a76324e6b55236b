/*
 * Shows the add_sib_5ghz screen with back and next buttons. On next, it picks the Wi-Fi entry
 * screen from the shared AddSiBWelcome.atLocation flag. The back routes close the screen through
 * finishMe, which sets SIMPBackgroundService.authorizedResume.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AddSiBWarning extends Activity
{
	public Context ct;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
	        setContentView(R.layout.add_sib_5ghz);
	             
	        final Button buttonReg = (Button) findViewById(R.id.addSiBWarningNext);
	        final Button buttonBack = (Button) findViewById(R.id.addSiBWarningBack);
	        
	        Drawable imgReg = getResources().getDrawable(R.drawable.provisionnext );
	        imgReg.setBounds( 0, 0, 64, 64 );
	        buttonReg.setCompoundDrawables( imgReg, null, null, null );
	        
	        Drawable imgBack = getResources().getDrawable(R.drawable.provisionback );
	        imgBack.setBounds( 0, 0, 64, 64 );
	        buttonBack.setCompoundDrawables( imgBack, null, null, null );	        
        } catch(Exception ex)
        {
        	// Setup errors go to sendBugReport and are not rethrown, so onCreate still returns
        	// normally.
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
		//Set next action
		if(AddSiBWelcome.atLocation)
		{
			Intent subActivity = new Intent(ct, AddSiBLocalWiFi.class);
		    ct.startActivity(subActivity);
		    return;
		}
		
		Intent subActivity = new Intent(ct, AddSiBRemoteWiFi.class);
	    ct.startActivity(subActivity);
	}
	
}
