/*
 * Shows the user's chats as checkbox rows and deletes the checked ones. onCreate shows a wait
 * text, hides the buttons and posts redraw to run 50 ms later. redraw lists the chats of the
 * current section, skipping locked, "APP" and "voicelog" chats, and tags each checkbox with the
 * chat's serverID. done counts checked rows and asks for confirmation. When the profile has more
 * than one device, it also asks whether to delete on all devices or only this one, and stores the
 * answer in allDevices. deleteSelected then runs deleteItems, whose onPreExecute gathers checked
 * ids on the UI thread. Its doInBackground deletes each chat and removes it from the chat list,
 * then saves all data. onPostExecute closes the popup through finishMe.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupDeleteMultipleChats extends Activity 
{
	Context ct;
	LinearLayout items;
	Button multiDone;
	Button multiCancel;
	ProgressBar multiProgress;
	/**
	 * This stays true when the profile has one device or none, so that path deletes through
	 * localDeleteChat.
	 */
	boolean allDevices = true;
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
      @SuppressWarnings("deprecation")
      @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
		 super.onCreate(savedInstanceState);
	      ct = this;
	      try
	      {
	    	  // The receiver is registered first, so the unregister call in onDestroy has a match
	    	  // even if a later step throws.
	    	  registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
	    	  setContentView(R.layout.convo_multi_delete);
	    	  items = (LinearLayout)findViewById(R.id.chatwindow);
	    	  WindowManager.LayoutParams params = getWindow().getAttributes();
		      params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
		      params.gravity = Gravity.CENTER;
		      getWindow().setAttributes(params);
		      // This wait text is a plain TextView, which the row loops skip. redraw removes it
		      // when it clears the container.
		      TextView tv = new TextView(this);
		      tv.setText(getString(R.string.pleasewaitpopulating));
		      items.addView(tv);
	    	  multiDone = (Button)findViewById(R.id.btnIoTDone);
	    	  multiCancel = (Button)findViewById(R.id.btnIoTCancel);
	    	  multiProgress = (ProgressBar)findViewById(R.id.multi_progress);
	    	  // The buttons stay hidden until redraw finishes building the rows. If redraw throws,
	    	  // they remain hidden.
	    	  multiProgress.setVisibility(View.GONE);
	    	  multiDone.setVisibility(View.GONE);
		      multiCancel.setVisibility(View.GONE);
		      // Posting with a delay lets onCreate return and the wait text appear before the rows
		      // are built on the UI thread.
		      items.postDelayed(new Runnable() 
		      {
                  @Override
                  public void run() 
                  {
                     redraw();
                  }
		      }, 50);
	    	  
	      }
	      catch (Exception e)
	      {
	         SIMPBackgroundService.sendBugReport(ct, e);
	      }
      }
      /**
       * The flag is set before finish so the screen that resumes next passes its onResume check.
       * The background task uses this method when it completes.
       */
      public void finishMe()
      {
    	  SIMPBackgroundService.authorizedResume = true;
    	  finish();
      }
      public void deleteSelected()
      {
    	  // Both buttons are disabled so another tap cannot start a second delete task.
    	  multiDone.setEnabled(false);
		  multiCancel.setEnabled(false);
    	  multiProgress.setVisibility(View.VISIBLE);
    	  new deleteItems().execute("");
      }
      public void done(View view)
      {
    	  // Are items selected?
    	  int count = 0;
    	  for (int i = 0; i < items.getChildCount(); i++)
    	  {
    		  View v = items.getChildAt(i);
    		  // Rows are plain LinearLayouts with the checkbox at index 0. The class must match
    		  // exactly, so any other child type is skipped.
    		  if (v.getClass() != LinearLayout.class) continue;
    		  LinearLayout ll = (LinearLayout)items.getChildAt(i);
    		  CheckBox b = (CheckBox)ll.getChildAt(0);
    		  if (b.isChecked())
    		  {
    			  count++;
    		  }
    	  }
    	  // With nothing checked, the popup closes without prompting.
    	  if (count == 0)
    	  {
    		  finish();
    		  return;
    	  }
    	  DialogInterface.OnClickListener dc = new DialogInterface.OnClickListener() 
    	  {
               @Override
               public void onClick(DialogInterface dialog, int which) 
               {
            	   // With one device or none, there is nothing to choose, so deletion runs with
            	   // allDevices at its current value.
            	   if (SIMPBackgroundService.currentSIMPUser.myProfile.devices.size() <= 1)
            	   {
            		   deleteSelected();
            		   return;
            	   }
            	   DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener()
		  		   {
		  	            @Override
		  	            public void onClick(DialogInterface dialog, int which) 
		  	            {
		  	            	allDevices = true;
		  	            	deleteSelected();
		  	            }
		  		   };
		  		   DialogInterface.OnClickListener neut = new DialogInterface.OnClickListener()
		  		   {
		  	            @Override
		  	            public void onClick(DialogInterface dialog, int which) 
		  	            {
		  	            	allDevices = false;
		  	            	deleteSelected();
		  	            }
		  		   };
		  		   try
		  		   {
		  		      // Any exception from showing this choice is ignored, and the popup stays
		  		      // open with its buttons still enabled.
		  		      SIMPBackgroundService.MultiPrompt(getString(R.string.deletechatson), ct, pos, neut, getString(R.string.allmydevices),getString(R.string.thisdeviceonly));
		  		   }
		  		   catch (Exception e)
		  		   {
		  		   }
               }
    	  };
    	  try
   		  {
    		  // The count fills the format argument, so three checked rows produce the message for
    		  // 3 chats.
    		  String message = String.format(getString(R.string.areyousuredeletenchats), count);
   		      SIMPBackgroundService.PromptSimple(message, this, dc);
   		  }
   		  catch (Exception e)
   		  {
   		  }
      }
      public void cancel(View view)
      {
	   		finish();
	  }
      public void redraw()
      {
		  try
		  {
			  items.removeAllViews();
			  // A chat is listed only when its business flag matches the section. With inSection
			  // 1, only business chats appear.
			  int iot = (SIMPBackgroundService.currentSIMPUser.inSection == 1) ? 1 : 0;			
			  for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
			  {
				  ObjectChat chat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
				  if (chat.business != (iot == 1)) continue;
				  if (chat.locked) continue;
				  if (chat.meta.equals("APP")) continue;
				  if (chat.serverID.startsWith("voicelog")) continue;
				  TextView dText = new TextView(this);
				  String s2 = "";				  
				  // A serverID starting with "-" is labelled as an SMS chat; any other chat shows
				  // its subject.
				  if (chat.serverID.startsWith("-")) // SMS
				  {
					  s2 = getString(R.string.smschat);  
				  }
				  else
				  {
					  s2 = getString(R.string.subjectfield) + " " + chat.subject;
				  }
				  String s3 = s2 + "\n";
				  s3 += getString(R.string.withfield) + " ";
				  for (int x=0; x < chat.contacts.size(); x++)
				  {
					 if (x > 0) s3 = s3 + ", ";
					 // Contacts are joined with ", ", each shown by the name getAssoc returns.
					 s3 = s3 + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chat.contacts.get(x));
				  }
				  s3 = s3 + "\n";
				  s3 = s3 + getString(R.string.lastmessage) + " ";
				  int msgs = chat.messages.size();
				  // A chat with no messages shows " 0" after the last-message label.
				  if (msgs == 0)
					  s3 += " 0";
				  else
				  {
					  String m = chat.messages.get(msgs - 1).Message;
					  // A file message is replaced by the file label before the length check runs.
					  if (chat.messages.get(msgs - 1).isfile) m = getString(R.string.file);
					  // Text over 100 characters is cut to 100 and "..." is added, so 150
					  // characters become 103.
					  if (m.length() > 100)
					  {						
						  m = m.substring(0,100);
						  m = m + "...";
					  }
					  // The "POLL" test runs on the text after it has been cut to 100 characters.
					  if (m.indexOf("POLL") >= 0)
						  m = getString(R.string.poll);
					  s3 = s3 + m;
				  }
				  // When the last message's meta contains "APP", the whole summary, subject and
				  // contacts included, becomes the application label.
				  if (msgs > 0 && chat.messages.get(msgs - 1).meta.contains("APP"))
				  {
				  		s3 = getString(R.string.application);
				  }
				  dText.setText(ImageCache.getSpannableString(ct, s3, false, "0", null));
				  dText.setPadding(5, 0, 2, 0);
				  dText.setVisibility(TextView.VISIBLE);
				  LinearLayout row = new LinearLayout(this);
				  // The checkbox wraps its content while the text fills the remaining row width.
				  ViewGroup.LayoutParams ll1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				  ViewGroup.LayoutParams ll2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				  ViewGroup.LayoutParams ll3 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			      row.setVisibility(LinearLayout.VISIBLE);
			      CheckBox cb = new CheckBox(this);
			      // onPreExecute reads this serverID back to decide which chats to delete.
			      cb.setTag(chat.serverID);
			      row.addView(cb, ll1);
			      row.addView(dText, ll2);
			      dText.setTextColor(0xFFFFFFFF);
			      items.addView(row, ll3);
			  }
			  // The buttons appear only after every row has been added.
			  multiDone.setVisibility(View.VISIBLE);
   		      multiCancel.setVisibility(View.VISIBLE);
		  }
		  catch (Exception e)
		  {
			  SIMPBackgroundService.sendBugReport(ct, e);
		  }
     }
     private class deleteItems extends AsyncTask<String, Void, String> 
     {
    	 /**
    	  * This list is filled in onPreExecute on the UI thread and read in doInBackground. Each
    	  * deleteSelected call creates a new task with an empty list.
    	  */
    	 ArrayList<String> dels = new ArrayList<String>();
    	 @Override
         protected String doInBackground(String... params) 
         {
			 try
			 {
				 for (int i = 0; i < dels.size(); i++)
				 {
					 String s = dels.get(i);
					 // allDevices, set by the device prompt, selects which service call deletes
					 // the chat.
					 if (allDevices)
						 SIMPBackgroundService.localDeleteChat(s);
					 else
						 SIMPBackgroundService.localDeleteChatSingle(s);
					 // Only the first chat with a matching id is removed. The loop breaks right
					 // after the removal because the indices shift.
					 for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.chats.size(); x++)
					 {
						 if (SIMPBackgroundService.currentSIMPUser.chats.get(x).serverID.equals(s))
						 {
							 SIMPBackgroundService.currentSIMPUser.chats.remove(x);
							 break;
						 }
					 }
				 }
				 // Data is saved once, after all the deletions.
				 SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "0");
			 }
			 catch (Exception e)
			 {
				 SIMPBackgroundService.sendBugReport(ct, e);
			 }
			 // onPostExecute does not use this result.
			 return null;
         }
         @Override
         protected void onPostExecute(String result) 
         {
        	 try
        	 {
        		 // The popup closes even if doInBackground reported an error.
        		 finishMe();
        	 }
        	 catch (Exception e)
        	 {
        		 SIMPBackgroundService.sendBugReport(ct, e);
        	 }
         }
 		 @Override
         protected void onPreExecute() 
         {
		 	 try
		 	 {
		 	     // These are the same buttons as multiDone and multiCancel, which deleteSelected
		 	     // has already disabled.
		 	     Button btnCancel = (Button)findViewById(R.id.btnIoTCancel);
		 	     Button btnDone = (Button)findViewById(R.id.btnIoTDone);
		 	     btnCancel.setEnabled(false);
		 	     btnDone.setEnabled(false);
		 		 // The checked ids are collected here because views must be read on the UI thread,
		 		 // before doInBackground starts.
		 		 for (int i = 0; i < items.getChildCount(); i++)
				 {
					 View v = items.getChildAt(i);
					 if (v.getClass() != LinearLayout.class) continue;
					 LinearLayout ll = (LinearLayout)items.getChildAt(i);
					 CheckBox b = (CheckBox)ll.getChildAt(0);
					 if (b.isChecked())
					 {
						 dels.add((String)b.getTag());
					 }
				 }
		 	 }
		 	 catch (Exception e)
		 	 {
		 		 SIMPBackgroundService.sendBugReport(ct, e);
		 	 } 
        }
 		@Override
 		protected void onProgressUpdate(Void... values) 
 		{
 		
 		}
 	 }
}
