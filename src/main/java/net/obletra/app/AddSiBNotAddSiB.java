/*
 * Shows the add_sib_not_add_sib screen, whose only control is a back button with the 64x64 back
 * icon. Both the button and the system back key go through finishMe, which sets
 * SIMPBackgroundService.authorizedResume before finishing.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AddSiBNotAddSiB extends Activity
{
	public Context ct;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
	        setContentView(R.layout.add_sib_not_add_sib);
	             
	        final Button button = (Button) findViewById(R.id.addSiBNotAddSiBBack);
	        
	        Drawable img = getResources().getDrawable(R.drawable.provisionback );
	        img.setBounds( 0, 0, 64, 64 );
	        button.setCompoundDrawables( img, null, null, null );
   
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
	  
	    // The default back handling runs first. finishMe then sets the resume flag, so both exit
	    // routes leave it set.
	    finishMe();
	}
	
	public void onBack(View v)
	{
		finishMe();
	}
	
}
