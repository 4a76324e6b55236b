/*
 * Lets the user pick contacts to add to an existing chat, identified by the "convoID" extra. The
 * static lists statProfiles and statChecks hold candidate profiles and their checked flags index
 * for index, and they survive across instances; they are filled only when empty, from the social
 * list or from the business and directory lists, minus numbers already in the chat. populateEm
 * turns them into ViewContactItem rows behind a temporary progress bar, the search box hides
 * unchecked rows that don't match, and toggleCheck keeps statChecks and the Done button in step.
 * Numbers typed through PopupAddContact are verified and inserted at the top already checked, and
 * doStart sends every checked number to addContactToChat.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class PopupAddToConvo extends Activity {
	TextView txtSearch;
	Button btnDone;
	ObjectChat ch;	
	LinearLayout ll;
	/**
	 * Shared by all instances; each add or insert on statProfiles must be matched by one on
	 * statChecks at the same index, because toggleCheck and populateEm read the two lists by
	 * position.
	 */
	public static ArrayList<ObjectProfile> statProfiles= new ArrayList<ObjectProfile>();
	public static ArrayList<Boolean> statChecks= new ArrayList<Boolean>();
	Context ct;
	boolean skipHint=false;
	/**
	 * Counts toggles made through toggleCheck in this instance; Done is enabled only while it is
	 * non-zero.
	 */
	int checkCount = 0;
	public String convoID;
	
	/**
	 * authorizedResume false means the user left through onUserLeaveHint without skipHint, so the
	 * popup closes on return. skipHint is reset here so that only the next deliberate launch or
	 * finish is exempt.
	 */
	public void onResume(){
		super.onResume();
		skipHint=false;
		if(SIMPBackgroundService.authorizedResume ==false )
			finish();
	}
	 public void onUserLeaveHint(){
		 super.onUserLeaveHint();
		 if(skipHint==false)
		 SIMPBackgroundService.authorizedResume=false;
	 }
	 public void onBackPressed(){
		 super.onBackPressed();
		 SIMPBackgroundService.authorizedResume=true;
	 }
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
			super.onActivityResult(requestCode, resultCode, data);
			try{
			// Request code 1 is the PopupAddContact launch; result 2 and a verify answer of "0"
			// both show the not-a-user message.
			if(requestCode==1 && resultCode==2)
				SIMPBackgroundService.MessageBoxSimple( getString(R.string.thenumberenteredisnotasimpuser),ct);
			
			if(requestCode==1 && resultCode==1){

				String z = data.getStringExtra("number");
				
				if(SIMPBackgroundService.verify(z).equals("0"))
					SIMPBackgroundService.MessageBoxSimple( getString(R.string.thenumberenteredisnotasimpuser),ct);
				else{
					
					// Inserting at index 0 of both lists keeps them aligned. Row index 1 puts the
					// new entry right after the first child, which after populateEm finishes is
					// the add-number row. It is then toggled so it starts checked and counted.
					ObjectProfile mp = new ObjectProfile(true,z,0,"","","","","","");
					statProfiles.add(0,mp);
					statChecks.add(0,false);

					ViewContactItem ci = new ViewContactItem(this);
					ci.setProfile(mp, false);

					ci.setVisibility(View.VISIBLE);
					ci.setPadding(0, 0, 1, 1);
					ci.setCheckable(true);
					ci.setClickable(true);
					ci.setOnClickListener(new View.OnClickListener() {

		    			@Override
		    			public void onClick(View v) {
		    				toggleCheck(v);
		    			}
		    		});

					ll.addView(ci,1);
					
					toggleCheck((View)ci);
					
				}
			}
				}catch(Exception e){
		    		SIMPBackgroundService.sendBugReport(ct,e);
		    	}
		}
	 public void runAddContact(){
			// the user feedback is the number
			skipHint=true;
			SIMPBackgroundService.authorizedResume=true;
			startActivityForResult(new Intent(this,PopupAddContact.class),1);
		}	
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
	    	PopupAddToConvo.this.finish();
	    	}catch(Exception e){
	    		SIMPBackgroundService.sendBugReport(ct,e);
	    	}
	    }
	};
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct=this;
        try{
        registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
        // ch ends up as the last chat whose serverID equals convoID; if none matches, ch stays
        // null.
        convoID = this.getIntent().getExtras().getString("convoID");
        for(int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++){
        	if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convoID) )
        		ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);
        }
        
        setContentView(R.layout.addtoconvo);
        WindowManager.LayoutParams params = getWindow().getAttributes(); 
        params.gravity = Gravity.CENTER; 
        getWindow().setAttributes(params);
       
       	btnDone = (Button) findViewById(R.id.convo_btnStart);
       	btnDone.setEnabled(false);
       
        txtSearch = (EditText)findViewById(R.id.contact_txtNumber);
        
        //list
        ll = (LinearLayout)findViewById(R.id.contactlist);

     	 //populate with contacts        
        
     	 boolean found=false;
         // Candidates are rebuilt only when the static list is empty, so selections made in an
         // earlier instance stay in statChecks. inSection 0 uses social profiles; any other value
         // uses business then directory profiles. A profile is skipped when its number already
         // appears in ch.contacts.
         if(statProfiles.size()==0){
        if(SIMPBackgroundService.currentSIMPUser.inSection==0)
        for(int i=0;i<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();i++){
        	found=false;
        	for(int j=0;j<ch.contacts.size();j++){
        		if(ch.contacts.get(j).equals(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number))
        			found=true;
        	}
        	if(!found){
        		statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i));
        		statChecks.add(false);
        		}
        }
        else{
        	for(int i=0;i<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();i++){
        		found=false;
        		for(int j=0;j<ch.contacts.size();j++){
            		if(ch.contacts.get(j).equals(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number))
            			found=true;
            	}
            	if(!found){
        			statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i));
            		statChecks.add(false);}
        	}
        	for(int i=0;i<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();i++){
        		found=false;
        		for(int j=0;j<ch.contacts.size();j++){
            		if(ch.contacts.get(j).equals(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).number))
            			found=true;
            	}
            	if(!found){
        			statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i)); 
            		statChecks.add(false);}
         	}
        }
        // Only statProfiles is sorted, which keeps the pairing intact here because every
        // statChecks entry added above is false.
        Collections.sort(statProfiles, new ComparatorProfile());
         }
         
         // The add-number row is added before populateEm runs, so contact rows are appended after
         // it.
         LinearLayout btnll = new LinearLayout(this);
         btnll.setOrientation(LinearLayout.HORIZONTAL);
         ll.addView(btnll);
         TextView prompt = new TextView(this);
         prompt.setText("+");
         btnll.addView(prompt);
         Button addContact = new Button(this);
 		addContact.setVisibility(View.VISIBLE);
 		addContact.setText(getString(R.string.addanumber) );
 		btnll.addView(addContact);
 		

 		addContact.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				runAddContact();
 			}
 		});
         inRedraw = true;
         new populateEm().execute();
        
        //search has changed
      	txtSearch.addTextChangedListener(new TextWatcher()  
      	  {  
      	    public void afterTextChanged(Editable s)   { 
      	    	
      	    try{	
      	    String e = txtSearch.getText().toString().toLowerCase();
    		
    		
    			//refresh items
    		for(int i=0;i<ll.getChildCount();i++){
    			//show all
    			ll.getChildAt(i).setVisibility(View.VISIBLE);	
    		}
    		
    		//Hide the contacts that don't match
    		if(e.compareTo("") !=0){

    			
    		  //if not already checked filter
    			
    		for(int i=ll.getChildCount()-1;i>=1;i--){
    			// Only ViewContactItem rows are filtered, so the add-number row is never hidden.
    			// The loop stops at index 1 and never tests child 0.
    			if(ll.getChildAt(i).getClass() == ViewContactItem.class ){
    				ViewContactItem cI = (ViewContactItem)ll.getChildAt(i);
    			if(cI!=null){
    			//check if e matches
    			Boolean contactHasQuery = false;
    			
    				// A row matches when the query is a substring of its number, full name,
    				// display, occupation or company; for example "ann" keeps "Joanna" and hides
    				// "Bob" unless Bob's row is checked.
    				if(cI.mp.number.toLowerCase(SIMPBackgroundService.defaultLocale).contains(e))
    					contactHasQuery = true;
    				if(contactHasQuery == false)
    					if(cI.mp.getFullName().toLowerCase(SIMPBackgroundService.defaultLocale).contains(e))
        					contactHasQuery = true;
    				if(contactHasQuery == false)
    					if(cI.mp.display.toLowerCase(SIMPBackgroundService.defaultLocale).contains(e))
        					contactHasQuery = true;
    				if(contactHasQuery == false)
    					if(cI.mp.getOccupation().toLowerCase(SIMPBackgroundService.defaultLocale).contains(e))
        					contactHasQuery = true;
    				if(contactHasQuery == false)
    					if(cI.mp.getCompany().toLowerCase(SIMPBackgroundService.defaultLocale).contains(e))
        					contactHasQuery = true;
    				
    			//if it doesn't match and it's not checked hide it	
    			if(contactHasQuery == false)
    			if(cI.select.isChecked()==false)
    				cI.setVisibility(View.GONE);
    			
    		}
    		}
    		}
    		}
        }catch(Exception er){
    		SIMPBackgroundService.sendBugReport(ct,er);
    	}
      	    }
      		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
      		public void onTextChanged(CharSequence s, int start, int before, int count) {}  
      	  });
        }catch(Exception e){
    		SIMPBackgroundService.sendBugReport(ct,e);
    	}
    }
 	public boolean inRedraw=false;
    /**
     * Builds one checkable row per stored profile and publishes each so that onProgressUpdate
     * appends it to ll in list order.
     */
    private class populateEm extends AsyncTask<Void, View, Void> {
    	
		@Override
		protected Void doInBackground(Void... params) {
			try{
			for(int i=0;i<statProfiles.size();i++){
			final ObjectProfile mp = statProfiles.get(i);
			// Profiles with group_id -4 get no row.
			if(mp.group_id!= -4L){
	     		
	     		final  ViewContactItem ci = new ViewContactItem(ct);
	     		
	    		ci.setProfile(mp, false);

	    		ci.setVisibility(View.VISIBLE);
	    		ci.setPadding(0, 0, 1, 1);
	    		ci.setCheckable(true);
	    		ci.setOnClickListener(triggerCheck);
	    		
	    		final boolean cval=statChecks.get(i).booleanValue();
	    		
	    		// The stored check state is applied through the view's post queue, 1 ms later,
	    		// rather than inside doInBackground; it calls setChecked directly, so checkCount
	    		// is not changed.
	    		ci.select.postDelayed(new Runnable() {
	   			 
			        @Override
			        public void run() {
			        	ci.select.setChecked(cval);
			        }
			    }, 1);
	    		
	    		ci.setWhite(); 
	    		
	    		publishProgress(ci);
			}
	         }
			}catch(Exception e){
        		SIMPBackgroundService.sendBugReport(ct,e);
        	}
			return null;
		}

		
		@Override
		protected void onPostExecute(Void result) {
			try{
			inRedraw=false;
			// Removes the progress bar that onPreExecute inserted at index 0.
			ll.removeViewAt(0);
			}catch(Exception e){
        		SIMPBackgroundService.sendBugReport(ct,e);
        	}
		}
		@Override
		protected void onPreExecute() {
			ProgressBar pg = new ProgressBar(ct);
			
			ll.addView(pg,0);
		}

	@Override
	protected void onProgressUpdate(View... values) {
		ll.addView(values[0]);
		
	}

	}
    
    public View.OnClickListener triggerCheck = new View.OnClickListener() {
    	
    	
		@Override
		public void onClick(View v) {
			toggleCheck(v);
		}
    };
    
	
	public void onCancel(View v) {
		SIMPBackgroundService.authorizedResume=true;
		finish();
	}
	
	/**
	 * The profile's slot is found by reference identity, so only the exact object shown in the row
	 * is updated in statChecks.
	 */
	public void  toggleCheck(View v){
		ViewContactItem ci = (ViewContactItem)v;
		if(ci.select.isChecked()){
			checkCount--;			
			    	ci.select.setChecked(false);
			    	}
		else{
			checkCount++;
    	ci.select.setChecked(true);
		}
    	
    	for(int i=0;i<statProfiles.size();i++){
    		if(statProfiles.get(i) == ci.mp)
    			statChecks.set(i,new Boolean(ci.select.isChecked()));
    	}
    	
    	if(checkCount == 0)
    		btnDone.setEnabled(false);
    	else
    		btnDone.setEnabled(true);
	}
	
	/**
	 * Every checked contact row from index 1 on is sent with 1 for a business chat and 0
	 * otherwise, plus the chat's server ID and the contact number. skipHint and authorizedResume
	 * are then set so closing the popup does not lock the app.
	 */
	public void doStart(View v) {
		try{
		        for(int i=1;i < ll.getChildCount();i++){
		        	if(ll.getChildAt(i).getClass() == ViewContactItem.class ){
		        	ViewContactItem ci = (ViewContactItem)ll.getChildAt(i);
		        	if(ci.select.isChecked()){
		        		SIMPBackgroundService.addContactToChat(ch.business?1:0,ch.serverID,ci.mp.number);
		        		
		        	}}
		        }
		        
		        skipHint=true;
        		SIMPBackgroundService.authorizedResume=true;
		        finish();
		
		}catch(Exception e){
    		SIMPBackgroundService.sendBugReport(ct,e);
    	}
	}
	
	public void onStart(View v) {
		try{
			doStart(v);
		}catch(Exception e){
    		SIMPBackgroundService.sendBugReport(ct,e);
    	}
	}



}
