/*
 * Collects a name for a SiB and routes it one of two ways, depending on the "cid" intent extra.
 * Without a cid, the name goes into the static AddSiBWelcome.name field. The add flow then
 * continues to AddSiBExecute, or to AddSiBSecurityLevel through onSecurity. With a cid, the name
 * and that cid go back to the caller as a RESULT_OK result and the screen closes. Leaving by
 * either back route runs finishMe, which sets SIMPBackgroundService.authorizedResume before
 * finishing.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddSiBName extends Activity
{
	public String cid = "";
	public Context ct;
	EditText txName;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ct = this;
        
        try
        {
        	Intent intent = getIntent();
        	
        	// Null when the caller passed no "cid" extra. Both the button check below and onNext
        	// read this field.
        	cid = intent.getStringExtra("cid");
        	
	        setContentView(R.layout.add_sib_name);
	             
	        final Button buttonReg = (Button) findViewById(R.id.addSibNameNextButton);
	        final Button buttonBack = (Button) findViewById(R.id.addSibNameBackBottom);
	        
	        Drawable imgReg = getResources().getDrawable(R.drawable.provisionnext );
	        // setCompoundDrawables draws with the drawable's own bounds, so they must be set
	        // first. Here they give the icon a fixed 64x64 size beside the label.
	        imgReg.setBounds( 0, 0, 64, 64 );
	        buttonReg.setCompoundDrawables( imgReg, null, null, null );
	        
	        Drawable imgBack = getResources().getDrawable(R.drawable.provisionback );
	        imgBack.setBounds( 0, 0, 64, 64 );
	        buttonBack.setCompoundDrawables( imgBack, null, null, null );
	        
	        txName = (EditText) findViewById(R.id.txtAddSibNameName);
	        
	        // The security button stays visible only when no cid arrived. GONE also removes its
	        // space from the layout.
	        if(cid != null)
	        {
	        	//Security level.
	        	Button buttonSec = (Button) findViewById(R.id.btnAddSibNameSecurity);
	        	
	        	buttonSec.setVisibility(View.GONE);
	        }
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
		// An empty name stops both paths. A failure to show the message is only printed, and the
		// method returns either way.
		if(txName.getText().toString().equals(""))
		{
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustnameyoursib), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		if(cid == null || cid == "")
		{
			//We are adding a new SiB
			AddSiBWelcome.name = txName.getText().toString();
			
			//Set next action
			
			Intent subActivity = new Intent(ct, AddSiBExecute.class);
		    ct.startActivity(subActivity);
		    
		    return;
		    
		} else {
			//We are renaming an existing one.
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("name", txName.getText().toString());
			returnIntent.putExtra("cid", cid);
			// The result carries the typed name together with the same cid that came in. RESULT_OK
			// equals -1, which is what the log line reports.
			setResult(Activity.RESULT_OK, returnIntent);     
			
			Log.e("Setting Result","Result is -1");
			
			finishMe();
			
			return;
		}
	}
	
	public void onSecurity(View v)
	{
		if(txName.getText().toString().equals(""))
		{
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustnameyoursib), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		AddSiBWelcome.name = txName.getText().toString();
		
		//Set next action
		
		Intent subActivity = new Intent(ct, AddSiBSecurityLevel.class);
	    // Like the add branch of onNext, this passes the name through the shared AddSiBWelcome
	    // field rather than an extra. This screen is not finished, so it stays underneath.
	    ct.startActivity(subActivity);
	}
	
}
