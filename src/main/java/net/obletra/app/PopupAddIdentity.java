/*
 * Collects a country and phone number and registers a new identity from them. onCreate refuses to
 * continue when another stored user holds lock control, and otherwise wires the country field so
 * that each focus change, Enter/Done or edit refreshes the country-code label. prepareProfile runs
 * in the background behind a progress dialog: it waits for the service's sync and book threads to
 * go idle, clears the current user and the session credentials, and retries CountryManager
 * initialisation. Its UI step then fills the country dropdown and preselects a country.
 * onNextClick normalises the number, calls registerFirst, and opens either the mobile registration
 * screen or the login screen.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class PopupAddIdentity extends Activity   {

 	public EditText numberSel;
	public AutoCompleteTextView countrySel;
	Context ct;
	/**
	 * Finishes this popup when the app-defined "SIMPScreenOff" broadcast arrives; onCreate
	 * registers it and onDestroy unregisters it, so the two calls must stay paired.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
	    	PopupAddIdentity.this.finish();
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
		// If any stored user holds lock control and its ttid differs from the service's current
		// ttid, a toast is shown and the activity finishes before a layout is set, so none of the
		// fields below are initialised.
		for(int i=0;i<SIMPBackgroundService.simpUsers.size();i++){
			if(SIMPBackgroundService.simpUsers.get(i).hasLockControl == true && SIMPBackgroundService.simpUsers.get(i).ttid!=SIMPBackgroundService.ttid){
				Toast.makeText(ct,this.getString(R.string.nopermitaddaccount),Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		setContentView(R.layout.addidentity);

		countrySel = (AutoCompleteTextView)findViewById(R.id.first_country_select);
    	numberSel = (EditText)findViewById(R.id.firstidentity_mobile);
    	numberSel.requestFocus();
    	numberSel.setOnEditorActionListener(
		  new EditText.OnEditorActionListener() {
		   public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		    // && binds tighter than ||, so IME Done submits even when event is null, and Enter
		    // submits only when a key event is present; returning false keeps the default editor
		    // handling.
		    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) 
		    	onNextClick(exampleView);
		    
		    		    
		    return false;
		   }
		  });
    	// Focus changes, Enter/Done and every text edit all call selectedCountry, so the
    	// country-code label follows whatever the field holds, including the text set
    	// programmatically in onPostExecute.
    	countrySel.setOnFocusChangeListener(new View.OnFocusChangeListener()  
        {       
            @Override  
            public void onFocusChange(View v, boolean hasFocus)  
            {  
                    selectedCountry(v);  
            }  
        });  

    	
        countrySel.setOnEditorActionListener(  
     		  new AutoCompleteTextView.OnEditorActionListener() {  
     		   public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {  
     		    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)  
     		    	selectedCountry(exampleView);  

     		    		    
     		    return false;  
     		   }  
     		  });
    	 countrySel.addTextChangedListener(new TextWatcher()  
	     	  {  
	     	    public void afterTextChanged(Editable s)   { selectedCountry(countrySel); } 
	     		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	     		public void onTextChanged(CharSequence s, int start, int before, int count) {}  
	     	  });
    	// The "" argument is passed back as the task's result, but onPostExecute does not read it.
    	new prepareProfile().execute("");
		}catch(Exception e){
    		SIMPBackgroundService.sendBugReport(ct,e);
    	}
    }
	private class prepareProfile extends AsyncTask<String, Integer, String> {
		private ProgressDialog pgd;

		protected String doInBackground(String... urls) {
			publishProgress(1);
			// Polls every 50 ms until neither the sync flag nor the book flag is set, so the
			// session reset below never overlaps those threads' work.
			while(SIMPBackgroundService.inSyncThread  ||  SIMPBackgroundService.inBookThread){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
			publishProgress(2);
		    
			publishProgress(3);
			// The current user is dropped and data is saved first; the five credential fields are
			// then cleared together while datalock is held, and the active session is set to "0".
			SIMPBackgroundService.currentSIMPUser=null;
			SIMPBackgroundService.saveDataTrue();
			SIMPBackgroundService.datalock.lock();
			SIMPBackgroundService.ttid=0;
			SIMPBackgroundService.settings_deviceID=0;
			SIMPBackgroundService.mobile="";
			SIMPBackgroundService.password="";
			SIMPBackgroundService.settings_number="";
			SIMPBackgroundService.datalock.unlock();
			SIMPBackgroundService.setActiveSession("0");
			
			
			
			publishProgress(4);
			// Allows at most five init attempts with a 1 s sleep between them: four failures bring
			// timeout to 1, and the fifth failure reaches 0 and returns "" after about 4 s of
			// waiting.
			int timeout=5;
		    try {
		    while(!CountryManager.init()){
				if(--timeout <=0)
					return "";
		    	Thread.sleep(1000);
		    }
	    } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        catch (Exception e1) {
	            e1.printStackTrace();
	        }
			publishProgress(3);
			return urls[0];
		}

		/**
		 * Each step number shows the same transition message, so the dialog text changes only
		 * once, from "please wait" to it.
		 */
		protected void onProgressUpdate(Integer... progress) {
			String out=getString(R.string.transitionprofile);
			pgd.setMessage(out);
		}


		protected void onPostExecute(String result) {
			pgd.setMessage(getString(R.string.ready));
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>( countrySel.getContext(),android.R.layout.simple_dropdown_item_1line,CountryManager.nameArray);
		    countrySel.setAdapter(adapter);
		    // The locale's display country is set first and then replaced by the SIM country when
		    // a TelephonyManager exists; if getISOCountry throws, countryName stays "" and the
		    // field is cleared.
		    String simcount = getResources().getConfiguration().locale.getDisplayCountry();
		    countrySel.setText(simcount);
				
				
				 TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
				 if(tm != null){  
					 String simCountryIso = tm.getSimCountryIso();
					 String countryName="";
					 try {
						 countryName = CountryManager.getISOCountry(simCountryIso);
					 } catch (Exception e) {
						e.printStackTrace();
					 }
				     countrySel.setText(countryName);
				 }  
		    // The dialog closes only here, once the dropdown is ready, and focus returns to the
		    // number field.
		    pgd.cancel();
		    numberSel.requestFocus();
		}
		@Override
		protected void onPreExecute() {
			pgd = new ProgressDialog(ct);
			pgd.setMessage(getString(R.string.pleasewait));
			pgd.setIndeterminate(true);

			pgd.show();
		}
	}
	 /**
	  * The View argument is ignored; the code always comes from countrySel's current text, and
	  * lookup or view errors are sent as bug reports.
	  */
	 public void selectedCountry(View v){  
	      try{  
	      String countryName = countrySel.getText().toString();  
	      String countryCode = CountryManager.getCode(countryName);   
	       
	      TextView tvCC = (TextView)findViewById(R.id.firstidentity_countrycode);  
	      tvCC.setText(countryCode);  
	      }catch(Exception e){  
	      SIMPBackgroundService.sendBugReport(ct,e);  
	      }  
	}  
	
	public void onClearClick(View v){
		numberSel.setText("");
		countrySel.setText("");
		TextView tvCC = (TextView)findViewById(R.id.firstidentity_countrycode);
		tvCC.setText("");
	}
  public void onNextClick(View v){
		try{
		
	    	
	      String phoneNumber = numberSel.getText().toString();
	      String countryName = countrySel.getText().toString();
	      String countryCode = CountryManager.getCode(countryName); 
	      
	      // An unknown or empty country yields "" from getCode, so the user is asked to select a
	      // country and nothing is registered.
	      if(countryCode.equals("") ){
	    	  SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustselectcountry),this);
	    	  return;
	      }

	      if(countryName.equals(""))
	    	  SIMPBackgroundService.MessageBoxSimple(   getString(R.string.mustselectcountry)  ,this);	    	  
	    else{
	    	
	    	 DeviceUuidFactory dd = new DeviceUuidFactory(getBaseContext());
		    	UUID u=dd.getDeviceUuid(); 
		
	    	
	 	 // The raw number is normalised against the chosen country before any session state is
	 	 // touched.
	 	 phoneNumber = CountryManager.fixNumber(phoneNumber, countryName);

	    	// The same five fields cleared in prepareProfile are cleared again here, just before
	    	// registerFirst receives the country, an empty second argument, the normalised number
	    	// and the device UUID string.
	    	SIMPBackgroundService.ttid=0;
        	SIMPBackgroundService.settings_deviceID=0;
        	SIMPBackgroundService.mobile="";
        	SIMPBackgroundService.password="";
        	SIMPBackgroundService.settings_number="";
	    	if(SIMPBackgroundService.registerFirst(countryName,"",phoneNumber,u.toString()) == false)
	    		SIMPBackgroundService.MessageBoxSimple(  getString(R.string.errorwhileregistering) ,this);
	    	else{
	    		// Setting authorizedResume lets the next screen pass an onResume check like the
	    		// one in PopupAddToConvo. settings_registered 0 leads to PopupRegisterMobile and
	    		// any other value to ActivityLogin; finish() runs after either.
	    		SIMPBackgroundService.authorizedResume=true;
	    		if(SIMPBackgroundService.settings_registered==0)
	    			startActivity(new Intent(this,PopupRegisterMobile.class));
	    		else
	    			startActivity(new Intent(this,ActivityLogin.class));
	    			finish();
	    	}
	   }
		}catch(Exception e){
    		SIMPBackgroundService.sendBugReport(ct,e);
    	}
  }

}
