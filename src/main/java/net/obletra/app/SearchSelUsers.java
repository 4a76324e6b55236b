/*
 * An activity that lists contact profiles with check boxes and returns the checked numbers in the
 * "users" extra with result 1. onCreate reads its options from the intent, then, 100 ms later,
 * fills statProfiles and adds one ViewContactItem row per profile to ll. The profiles come from
 * the current user's social profiles, or business and directory profiles, or, when a conversation
 * id is given, from that chat's message senders. The search box hides rows that match in none of
 * several profile fields, and checked rows stay shown. In single mode lastChecked tracks the row
 * to uncheck when another is checked. The static authorizedResume flag and the "SIMPScreenOff"
 * broadcast close the screen the same way as in the other pickers shown here.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SearchSelUsers extends Activity {
	
	/**
	 * skipHint is set just before the add-contact popup opens, so one leave hint is swallowed and
	 * the flag stays set. The following hint clears it as usual.
	 */
	@Override 
	public void onUserLeaveHint()
	{
	     super.onUserLeaveHint() ;
	      if (skipHint == false)
	         SIMPBackgroundService.authorizedResume = false ;
	      else 
	    	  skipHint = false ;
	}
	
	@Override 
	public void onBackPressed()
	{
	     super.onBackPressed() ;
	     SIMPBackgroundService.authorizedResume = true ;
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        // A false flag means the user left the app, so the list closes instead of resuming.
	        if(SIMPBackgroundService.authorizedResume == false) 
	        	finish() ;
	    }
	 
	 /**
	  * Registered in onCreate and unregistered in onDestroy; it closes the list when the
	  * screen-off broadcast arrives.
	  */
	 private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	try 
				{
				  SearchSelUsers.this.finish() ;
				} 
				catch (Exception e) 
				{
					SIMPBackgroundService.sendBugReport(ct, e);
			    }
	        }
	    };
    		
	public void onDestroy()
	{
		super.onDestroy() ;
		unregisterReceiver(onScreenOff) ;
	};
	
	
	
	/**
	 * The row container. The filter never tests or hides child 0, and rows from the add-contact
	 * popup are inserted at index 1.
	 */
	LinearLayout ll;
	TextView txtSearch;
	/**
	 * The row most recently checked; it is only read in single mode, to uncheck it when another
	 * row gets checked.
	 */
	ViewContactItem lastChecked = null ;
	/**
	 * Passed in through the "tag" extra and handed back unchanged in doStart's result.
	 */
	String tag = "" ;
	/**
	 * Comma-separated numbers to show checked at start; a missing extra becomes an empty string.
	 */
	String osel = "" ;
	boolean single = false ;
	public String convoID;
	ObjectChat myChat ;
	/**
	 * When true, social and business profiles with a group_id from -4 to -1 are left out of the
	 * list.
	 */
	boolean simponly = false; 
	Context ct ;

	/**
	 * Request code 1 is the add-contact popup. Result 2 shows a message that the number is not a
	 * user, and result 1 adds the returned number as a new checked row.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	  super.onActivityResult(requestCode, resultCode, data);
	  try {
		  if(requestCode==1 && resultCode==2)
	      {
		       SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), ct);
	      }
	      if(requestCode==1 && resultCode==1)
	      {
	    	  final String fnum = data.getStringExtra("number"); 
	    	  ObjectProfile mpt = new ObjectProfile(true,fnum,0,"","","","","","") ;
			  // The new entry goes first in statProfiles, unsorted, and comes in already checked.
			  // In single mode the previously tracked item is unchecked.
			  statProfiles.add(0,mpt) ;
			  // The row is set up the same way as the rows built in onCreate, so the filter and
			  // doStart treat it like any other row.
			  final ViewContactItem xctx = new ViewContactItem(this);
			 xctx.setProfile(mpt, false,false);
			 xctx.setVisibility(View.VISIBLE);
			 xctx.setPadding(0, 0, 1, 1);
			 xctx.setReallyCheckable(true);
			 xctx.select.setChecked(true);
			 
			 if(single && lastChecked != null)
				 lastChecked.select.setChecked(false);
			 lastChecked = xctx ;
			  
	          xctx.setWhite();
	          
	          // This listener repeats the single-mode rule of the onCreate rows: checking this row
	          // unchecks the previous one.
	          xctx.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 		    	  public void onCheckedChanged(CompoundButton buttonView,
		   	    	        boolean isChecked)
		   	    	      {
 		    		  if(single && isChecked)
 		    		  {
 		    			  if(lastChecked != null && lastChecked != xctx)
 		    				lastChecked.select.setChecked(false);
 		    			lastChecked = xctx ;
 		    		  }
          			
  	    	      }  });
         
	          // Index 1 puts the new row near the top, after child 0 and ahead of the sorted rows
	          // that follow.
	          ll.addView(xctx,1);
	      }
	  } catch (Exception e) 
	  {
		  SIMPBackgroundService.sendBugReport(ct, e);
      }
	}
	
	/**
	 * Both flags are set before the popup opens, so a leave hint during the switch does not clear
	 * authorizedResume. Without this, onResume would finish this list when the popup returns.
	 */
	public void runAddContact()
	{
		skipHint = true ;
		SIMPBackgroundService.authorizedResume = true ;
    	Intent i = new Intent(SearchSelUsers.this, PopupAddContact.class);
    	startActivityForResult(i, 1);
	}
	
	/**
	 * True only between runAddContact and the next onUserLeaveHint call.
	 */
	boolean skipHint = false ;
	
	public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        ct = this ;
        try {
        	SIMPBackgroundService.simpLog(0, "EREC", "FOUR");
        	
        	registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
        setContentView(R.layout.addtoconvo);
        		
		// The extras below configure the list: preselected numbers, single-choice mode, the
		// profile filter, the add-a-number button and the returned tag.
		osel = getIntent().getStringExtra("users") ;
		single = getIntent().getBooleanExtra("single", false) ;
		if(single == true) simponly = true ;
		simponly = getIntent().getBooleanExtra("simponly", true) ;
		// When true, a row with an "add a number" button is added above the profile rows.
		final boolean addcontact = getIntent().getBooleanExtra("addcontact", false) ;
	    
		tag = getIntent().getStringExtra("tag") ;

		if(osel == null)
			osel = "" ;
		
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
	    wlp.gravity = Gravity.CENTER;
	    getWindow().setAttributes(wlp);
	            
       ll =  (LinearLayout) findViewById(R.id.contactlist);
       

       txtSearch = (TextView) this.findViewById(R.id.contact_txtNumber) ;
       
       // A conversation id of "0" or empty lists the account's profiles; any other value lists the
       // senders of the chat with that server id.
       this.convoID = this.getIntent().getExtras().getString("convoID") ;
       if(this.convoID == null)
    	   this.convoID = "0" ; 
       
       // Filling runs 100 ms later on the UI thread. Its exceptions are caught inside the
       // runnable, because the surrounding try has already returned by then.
       ll.postDelayed(new Runnable() {
           public void run() {
      
        	   try 
               {
           
        	      
        	if(convoID.equals("0") || convoID.equals("") )
        	 { 
        		if(simponly == false)
        		{
        			// inSection 0 selects the social profiles; any other value selects business
        			// profiles followed by directory profiles.
        			if(SIMPBackgroundService.currentSIMPUser.inSection == 0)
            		  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size() ; i ++)
            			statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i));
            	  else 
            	  {
            		
            		  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size() ; i ++)
              			statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i));
            		  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size() ; i ++)
            				  statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i));
            	  }
        		}
        		else if (simponly == true)
        		{
        			if(SIMPBackgroundService.currentSIMPUser.inSection == 0)
          			  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size() ; i ++)
          			  {
          				ObjectProfile mp = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i) ;
          				// For example, a group_id of -2 is dropped while 0 and -5 are kept;
          				// directory profiles below are added without this check.
          				if(mp.group_id >= 0 || mp.group_id < -4)
          					statProfiles.add(mp);
          			  }
          	  else 
          	  {
          		  
          		  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size() ; i ++)
          			{
          			ObjectProfile mp = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i) ;
        			if(mp.group_id >= 0 || mp.group_id < -4)
        				statProfiles.add(mp);
          			}
          		  for(int i = 0 ; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size() ; i ++)
          				  statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i));
          	  }
        			
        		}
        	}
        	else if(!convoID.equals("0") && !convoID.equals("") )
        	{
        		// Every chat whose serverID equals convoID contributes senders, so several matches
        		// merge into one list.
        		for(int b = 0 ; b < SIMPBackgroundService.currentSIMPUser.chats.size() ; b++)
        		{

        			if(SIMPBackgroundService.currentSIMPUser.chats.get(b).serverID.equals(convoID))
    			  {
    		    
    		    	myChat = SIMPBackgroundService.currentSIMPUser.chats.get(b) ;
    		    	
    		    	for(int i = 0 ; i < myChat.messages.size() ; i ++)
    		    	{
    		    		// Each sender is added once; the inner loop looks for a profile with the
    		    		// same number before a new one is built.
    		    		boolean found = false ;
    		    		for(int k = 0 ; k < statProfiles.size() ; k ++)
    		    		{
    		    			if(statProfiles.get(k).number.equals(myChat.messages.get(i).Sender))
    		    			{
    		    				found = true ;
    			    			break ;
    		    			}
    		    		}
    		    		if(found == false)
    		    		{
    		    			String ph = myChat.messages.get(i).Sender ;
    		    			// The new profile is built from the sender's number and the text
    		    			// getAssoc returns for it.
    		    			String dd = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,ph) ;
    		    			ObjectProfile mpt = new ObjectProfile(ph,dd) ;
    		    			statProfiles.add(mpt) ;
    		    		}
    		    	}
    			  }
        		}
        	}
        	
        	
        	// The rows below are created in this sorted order, which is also the order doStart
        	// joins the numbers in.
        	Collections.sort(statProfiles, new ComparatorProfile());
		  
       if(addcontact == true)
       {
    	   LinearLayout l3 = new LinearLayout(ct) ;
   		   l3.setOrientation(LinearLayout.HORIZONTAL);
   		   ll.addView(l3);
			TextView tv3 = new TextView(ct) ;
			tv3.setText("+");
			l3.addView(tv3);
			Button btnStart = new Button(ct) ;
			btnStart.setVisibility(View.VISIBLE);
			btnStart.setText(getString(R.string.addanumber));
			l3.addView(btnStart);
			btnStart.setOnClickListener(new View.OnClickListener()     
    	    {
    			public void onClick(View v)
    			{
    				runAddContact() ;
    			}});
       }
	
		// One row per profile. A row starts checked when its number is one of osel's
		// comma-separated entries, so osel "111,222" checks the rows for "111" and "222".
		// lastChecked ends on the last such row.
		for(int i = 0 ; i < statProfiles.size() ; i ++) 
		{
			final ObjectProfile mp = statProfiles.get(i) ;
			 final ViewContactItem xct = new ViewContactItem(ct);
			 xct.setProfile(mp, false,false);
			 xct.setVisibility(View.VISIBLE);
			 xct.setPadding(0, 0, 1, 1);
			 xct.setReallyCheckable(true);
			 if(Arrays.asList(osel.split(",")).contains(mp.number))
			 {
				 xct.select.setChecked(true);
				 lastChecked = xct ;

			 }
			 xct.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    	  public void onCheckedChanged(CompoundButton buttonView,
		   	    	        boolean isChecked)
		   	    	      {
		    				  // In single mode, checking an item unchecks the previous one.
		    				  // Unchecking changes nothing, and in multi mode lastChecked is not
		    				  // used.
		    				  if(single == true && isChecked == true)
		    				  {
		    					  
		    					  if(lastChecked != null && lastChecked != xct)
		    						lastChecked.select.setChecked(false);
		    					lastChecked = xct ;
		    				  }
	         			
	 	    	      } });
			 
	         ll.addView(xct);
		}
		
		
        } 
        catch (Exception e) 
		{
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
           }
       }, 100);
	

       // The filter runs after each edit and first makes every child visible, so clearing the box
       // restores the full list.
       txtSearch.addTextChangedListener(new TextWatcher() 
       {

       public void afterTextChanged(Editable s) {
    	   try 
           {
    	   String filterText = txtSearch.getText().toString().toLowerCase() ;
    	   for(int k = 0 ; k < ll.getChildCount() ; k++)
    	   {
    		   ll.getChildAt(k).setVisibility(View.VISIBLE);
    	   }
    	   if(filterText.compareTo("") == 0) return ;
    	   // Counting down to 1 leaves child 0 untouched. Only children whose class is exactly
    	   // ViewContactItem are tested, so the add-a-number row is never hidden.
    	   for(int k = ll.getChildCount() - 1 ; k >= 1 ; k--)
    	   {
    		   if(ll.getChildAt(k).getClass() == ViewContactItem.class)
    		   {
    			   ViewContactItem co = (ViewContactItem) ll.getChildAt(k);
    			   if(co == null) 
    				   continue ;
    			   Boolean visible = false ;
    			   
    			   // A row stays visible if the lowercased filter text appears in its number, full
    			   // name, display text, occupation or company, checked in that order until one
    			   // matches.
    			   if(co.mp.number.toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterText))
                  	   visible = true ;
    			   
    			   if(visible == false)
      			   {
      				   if(co.mp.getFullName().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterText))
                  		   visible = true ;
      			   }
    			   
      			   if(visible == false)
      			   {
    				   if(co.mp.display.toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterText))
    					   visible = true ;  
      			   }
      			
    			   if(visible == false)
        		   {
      				   if(co.mp.getOccupation().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterText))
                		   visible = true ;
        		   }
    			   
      			   
      			   if(visible == false) 
        		   {
      				   if(co.mp.getCompany().toLowerCase(SIMPBackgroundService.defaultLocale).contains(filterText))
                		   visible = true ;
        		   }
    			   
      			// Checked rows are never hidden, so filtering cannot hide a selection that doStart
      			// will still return.
      			if(visible == false && co.select.isChecked()) 
      				visible = true ;
      			
    			   if(visible == false)
    				   co.setVisibility(View.GONE);

    		   }
    	   }  
    	   
         } 
         catch (Exception e) 
         {
       	  SIMPBackgroundService.sendBugReport(ct, e);
         }
    	   
       }
       public void beforeTextChanged(CharSequence s, int start, int count,
       int after) {
       }

       public void onTextChanged(CharSequence s, int start, int before,
       int count) {
    
       }});
       
       }
       catch (Exception e) 
		{
       	  SIMPBackgroundService.sendBugReport(ct, e);
         }
       
    }
	
	/**
	 * Result 0 ends the picker without a selection and keeps the launching intent's extras.
	 */
	public void onCancel(View e)
	{
		this.setResult(0, this.getIntent()) ;
		SIMPBackgroundService.authorizedResume = true ;
		finish() ;
	}
	
	/**
	 * The profiles behind the rows. The delayed runnable fills it once, and onActivityResult
	 * inserts popup entries at index 0.
	 */
	ArrayList<ObjectProfile> statProfiles = new ArrayList<ObjectProfile>();
	
	/**
	 * doStart walks the rows in display order, hidden rows included, and joins the checked
	 * numbers. In multi mode each number gets a trailing comma that is trimmed at the end, so two
	 * checked rows give "111,222". With nothing checked it returns an empty string, still with
	 * result 1.
	 */
	public void doStart(View e)
	{
		try {
		String toaddstring = "" ;
		
		for(int i = 0 ; i < this.ll.getChildCount() ; i++)
		{
			if(ll.getChildAt(i).getClass() == ViewContactItem.class)
			{
				ViewContactItem vct = (ViewContactItem) ll.getChildAt(i) ;
				if(vct.select.isChecked())
				{
					toaddstring += vct.mp.number ;
					if(single == false)
						toaddstring += "," ;
				}
			}
		}
		if(toaddstring.endsWith(","))
			toaddstring = toaddstring.substring(0,toaddstring.length() - 1) ;
		
		this.getIntent().putExtra("users", toaddstring);
		// The tag goes back unchanged so the caller can tell which request this result answers.
		this.getIntent().putExtra("tag", tag);
			
		setResult(1, this.getIntent());
		
		SIMPBackgroundService.authorizedResume = true ;
		finish() ;
		} catch (Exception e1) {
			SIMPBackgroundService.sendBugReport(ct, e1);
		}
	}
	
	/**
	 * A click handler taking a View, not the lifecycle onStart; it delegates to doStart and
	 * reports any exception.
	 */
	public void onStart(View e)
	{
		try {
			doStart(e) ;
	} catch (Exception e1) {
		SIMPBackgroundService.sendBugReport(ct, e1);
	}
	}
	
}
