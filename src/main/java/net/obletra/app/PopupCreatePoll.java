/*
 * Collects a poll question and up to six answers and hands them to
 * SIMPBackgroundService.createPoll. The poll goes to the conversation named in the "convoID"
 * intent extra, with a new id from ObjectChatMessage.genID. ok requires a non-empty question and
 * at least one non-empty answer; otherwise it shows a message box and stays open. The popup closes
 * on resume unless the shared flag authorizedResume is set. ok, cancel and back set that flag and
 * onUserLeaveHint clears it. A "SIMPScreenOff" broadcast, registered in onCreate, also closes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class PopupCreatePoll extends Activity 
{
	public String convoID;
	Context ct;
	 @Override
	 public void onUserLeaveHint() 
	  {  
		    super.onUserLeaveHint();
	        SIMPBackgroundService.authorizedResume = false;	        
	  }
	 @Override
	 public void onBackPressed() 
	  {  
		    super.onBackPressed();
	        SIMPBackgroundService.authorizedResume = true;	    
	  }
	  @Override
	  public void onResume()
	  {			   	
	      super.onResume();				    	
	      if (!SIMPBackgroundService.authorizedResume)
	      	this.finish();
	  }
	  public void ok(View v)
	  {
		try
		{
		    EditText txt1 = (EditText)findViewById(R.id.txtPollTitle);
		    EditText txt2 = (EditText)findViewById(R.id.txtPollAnswer1);
		    EditText txt3 = (EditText)findViewById(R.id.txtPollAnswer2);
		    EditText txt4 = (EditText)findViewById(R.id.txtPollAnswer3);
		    EditText txt5 = (EditText)findViewById(R.id.txtPollAnswer4);
		    EditText txt6 = (EditText)findViewById(R.id.txtPollAnswer5);
		    EditText txt7 = (EditText)findViewById(R.id.txtPollAnswer6);
		    // Only an exactly empty string is rejected, so a question of just spaces passes.
		    if (txt1.getText().toString().equals(""))
		    {
		    	SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustenterpollquestion), ct);
		    	return;
		    }
		    // The poll is rejected only when all six answers are empty. Filling only the fourth
		    // answer, for example, is accepted.
		    if (txt2.getText().toString().equals("") &&
		    	txt3.getText().toString().equals("") &&
			    txt4.getText().toString().equals("") &&
			    txt5.getText().toString().equals("") &&
			    txt6.getText().toString().equals("") &&
			    txt7.getText().toString().equals(""))
		    {
		    	SIMPBackgroundService.MessageBoxSimple(getString(R.string.pollneedsoneanswer), ct);
		    	return;
		    }
		    // All six answer strings are passed in their field order, blank ones included, so
		    // answer positions stay fixed.
		    SIMPBackgroundService.createPoll(txt1.getText().toString(), txt2.getText().toString(), 
		    		                         txt3.getText().toString(), txt4.getText().toString(), 
		    		                         txt5.getText().toString(), txt6.getText().toString(), 
		    		                         txt7.getText().toString(), convoID, ObjectChatMessage.genID());
		    // The flag is set before finish so the screen that resumes next is not closed by its
		    // own onResume check.
		    SIMPBackgroundService.authorizedResume = true;
		    finish();
		}
		catch (Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	  }
	  public void cancel(View v)
	  {
		  SIMPBackgroundService.authorizedResume = true;
		  finish();	  
	  }
	  private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
      {
          @Override
          public void onReceive(Context context, Intent intent) 
          {
        	  try
        	  {
        		  finish();
        	  }
        	  catch (Exception e)
        	  {
        		  SIMPBackgroundService.sendBugReport(ct, e);
        	  }
          }
      };
      @Override
      public void onDestroy()
      {
    	  super.onDestroy();
    	  unregisterReceiver(onScreenOff);   	  
      }
      @Override
      public void onCreate(Bundle savedInstanceState) 
      {
	      super.onCreate(savedInstanceState);
	      ct = this;
	      try
	      {
	    	  // If the intent has no extras, getString throws. The error is reported, and the
	    	  // layout below is never set.
	    	  registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
	    	  Bundle extras = getIntent().getExtras();
		      convoID = extras.getString("convoID");	  
	    	  // ok looks up its EditText fields in this layout, so it depends on this call having
	    	  // succeeded.
	    	  setContentView(R.layout.poll);
	      }
	      catch (Exception e)
	      {
	    	  SIMPBackgroundService.sendBugReport(ct, e); 
	      }
      }
}
