/*
 * An Android activity, sized like a dialog, collects a contact's name fields, mobile number,
 * country and an optional photo, then saves or invites that contact in the background. onCreate
 * binds the views, registers a receiver that closes the window on the app's screen-off broadcast,
 * and applies a country 100 ms later. That country comes from saved state if present, otherwise
 * from the service setting. The country picker hands its choice back through the static
 * ActivitySelectCountry.overSelCountry, which onResume reads. add validates and normalizes the
 * number, then starts SaveProfile, which updates the shared profile lists on
 * SIMPBackgroundService.currentSIMPUser and moves the chosen avatar. It ends in saveFinish, which
 * returns the fields to the caller. The shared flag SIMPBackgroundService.authorizedResume decides
 * whether onResume keeps this window open.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class PopupAddContact extends Activity 
{
	/**
	 * Bound in onCreate. saveFinish and SaveProfile read these when building the result and the
	 * profile string.
	 */
	public EditText txtName, txtFirst, txtMiddle, txtLast, txtTitle, txtNumber, txtEmail, txtPhone;
	public TextView txtCountry;
	public ImageView imgPhoto;
	/**
	 * Lets exactly one onResume skip the authorizedResume check after returning from the gallery.
	 */
	public boolean skipHint = false;
	/**
	 * Empty until setCountry runs. It is saved under "country" across process restarts, and add
	 * refuses to continue while it has no country code.
	 */
	public String selectedCountryName = "";
	/**
	 * Empty means no photo was picked. It is set only after the scaled copy has been written and
	 * closed.
	 */
	public String imagePath = "";
	public boolean viewMore = false;

	/**
	 * Request code that onActivityResult matches to recognise the gallery pick.
	 */
	public int RESULT_LOAD_IMAGE = 1;
	
	/**
	 * Resolves the picked image URI to a file path through the MediaStore DATA column. It loads
	 * the image scaled with 720 passed to ImageCache.loadScaled, shows it, and writes a PNG copy
	 * to av_n.png in the user's ttid folder. Any other request, a cancelled pick or a null intent
	 * leaves str empty.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		try 
		{
	        String str = "";
	        if (reqCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data)
	        {
	            Uri selectedImage = data.getData();
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            try
	            {
	                cursor.moveToFirst();
	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                str = cursor.getString(columnIndex);
	            }
	            finally
	            {
	                // The finally block closes the cursor even when reading the column throws; the
	                // exception then goes to the outer bug report.
	                cursor.close();
	            }
	        }
	        // A cancelled or unresolved pick returns here, leaving the preview and imagePath
	        // unchanged.
	        if (str.length() == 0) return;
            
	        BitmapDrawable drawable = ImageCache.loadScaled(str, 720, "");
            imgPhoto.setImageDrawable(drawable);
            FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png");
            // PNG is lossless, so Bitmap.compress ignores the quality value 90.
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            
	        // Assigned after the write succeeds, so a failed write keeps the previous path.
	        imagePath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png";
		}
		catch (Exception e) 
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}		
	}

	public void setPhoto(View v)
	{
		try
		{
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Set before launch so the onResume after the gallery returns does not close this
			// window, even if onUserLeaveHint cleared authorizedResume meanwhile.
			skipHint = true;
			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}
		catch (Exception e) 
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Toggles five extra name rows and flips the arrow icon. viewMore starts false, matching
	 * onCreate hiding the rows.
	 */
	public void showMoreName(View v)
	{
		if (!viewMore)
		{
			viewMore = true;
			imgMore.setImageResource(R.drawable.a16up);
			l0a.setVisibility(View.VISIBLE);
			l0b.setVisibility(View.VISIBLE);
			l0c.setVisibility(View.VISIBLE);
			l0d.setVisibility(View.VISIBLE);
			l0e.setVisibility(View.VISIBLE);
		}
		else
		{
			viewMore = false;
			imgMore.setImageResource(R.drawable.a16down);
			l0a.setVisibility(View.GONE);
			l0b.setVisibility(View.GONE);
			l0c.setVisibility(View.GONE);
			l0d.setVisibility(View.GONE);
			l0e.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clearing the flag when the user leaves (for example with Home) makes the next onResume
	 * finish this window, unless skipHint is set.
	 */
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
		// Every deliberate exit sets the flag to true: back, cancel, saveFinish, the country
		// picker and a failed CountryManager.init. Only onUserLeaveHint clears it.
		SIMPBackgroundService.authorizedResume = true;
	}
	
	public void popupSelCountry(View v)
	{
		// Set first so leaving for the picker does not close this window on return.
		SIMPBackgroundService.authorizedResume = true;
		Intent i = new Intent(this, net.obletra.app.ActivitySelectCountry.class);
	    startActivity(i);
	}

	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    super.onSaveInstanceState(savedInstanceState);
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    savedInstanceState.putString("country", selectedCountryName);
	}
	
	/**
	 * Finishes the activity when the custom "SIMPScreenOff" broadcast arrives. It is registered as
	 * the first step of onCreate and unregistered in onDestroy.
	 */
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
	    		SIMPBackgroundService.sendBugReport(PopupAddContact.this.ct, e);
			}
	    }
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Registration happens before any early return in onCreate, so this unregister always has
		// a matching registration.
		unregisterReceiver(onScreenOff);
	}
	    
	
	/**
	 * Set at the very start of onCreate. It is the context for bug reports, message boxes and the
	 * progress dialog, including from the receiver and SaveProfile.
	 */
	Context ct;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        ct = this;
        try
        {
        	registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
	        
	        String prevCountry = "";
	        
			prevCountry = SIMPBackgroundService.settings_country;
	        
	    	// A country saved before a restart overrides the service default.
	    	if (savedInstanceState != null) 
	            prevCountry = savedInstanceState.getString("country");
	        
	        setContentView(R.layout.addcontact);
	
	        // If country data cannot be loaded, the window closes at once with the resume flag set
	        // and the view fields unbound.
	        if (!CountryManager.init())
	        {
	        	SIMPBackgroundService.authorizedResume = true;
	        	finish();
	        	return;
	        }
	        txtName = (EditText)findViewById(R.id.identity_name);
	        txtFirst = (EditText)findViewById(R.id.identity_firstname);
	        txtMiddle = (EditText)findViewById(R.id.identity_middlename);
	        txtLast = (EditText)findViewById(R.id.identity_lastname);
	        txtTitle = (EditText)findViewById(R.id.identity_title);
	        txtPhone = (EditText)findViewById(R.id.identity_altphone);
	        txtNumber = (EditText)findViewById(R.id.firstidentity_mobile);
	        txtEmail = (EditText)findViewById(R.id.identity_email);
	
	        txtCountry = (TextView)findViewById(R.id.firstidentity_countrycode);
	        
	        l1 = (LinearLayout)findViewById(R.id.addLayout1);
	        l0 = (LinearLayout)findViewById(R.id.addLayout0);
	        l0a = (LinearLayout)findViewById(R.id.addLayout0a);
	        l0b = (LinearLayout)findViewById(R.id.addLayout0b);
	        l0c = (LinearLayout)findViewById(R.id.addLayout0c);
	        l0d = (LinearLayout)findViewById(R.id.addLayout0d);
	        l0e = (LinearLayout)findViewById(R.id.addLayout0e);
	        l2 = (LinearLayout)findViewById(R.id.addLayout2);
	
	        imgMore = (ImageView)findViewById(R.id.addContactShowMoreNameImage);
	        imgPhoto = (ImageView)findViewById(R.id.addAvatar);

	        final String fPrevCountry = prevCountry;

	        // Posted to txtCountry's queue, so setCountry runs on the UI thread after a 100 ms
	        // delay.
	        txtCountry.postDelayed(new Runnable() 
	        {
	            public void run() 
	            {
	            	try
	            	{
		            	setCountry(fPrevCountry);
	            	}
	            	catch (Exception e) 
	            	{
	            		SIMPBackgroundService.sendBugReport(ct, e);
					}
	            }
	        }, 100);
	
	        // The extra name rows start hidden, which matches viewMore being false.
	        l0a.setVisibility(View.GONE);
			l0b.setVisibility(View.GONE);
			l0c.setVisibility(View.GONE);
			l0d.setVisibility(View.GONE);
			l0e.setVisibility(View.GONE);

	        WindowManager.LayoutParams params = getWindow().getAttributes();
	        
	        // The window is display width minus 40 pixels and centred; a 720-pixel-wide display
	        // gives a 680-pixel window.
	        params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	        params.gravity = Gravity.CENTER;
	        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);      
        }
        catch (Exception e) 
        {
        	SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public LinearLayout l0, l0a, l0b, l0c, l0d, l0e, l1, l2;
    
    @Override
    public void onResume()
    {
    	super.onResume();

        // skipHint is consumed once. Otherwise an unauthorized resume finishes the window.
        if (skipHint)
        	skipHint = false;
        else if (!SIMPBackgroundService.authorizedResume)
        	finish();
        
        // The picker's choice is applied once and then cleared, so later resumes don't reapply it.
        if (!ActivitySelectCountry.overSelCountry.equals(""))
        {
        	setCountry(ActivitySelectCountry.overSelCountry);
        	ActivitySelectCountry.overSelCountry = "";
        }
    }
    
    public void cancel(View v)
    {
		// Result code 0 marks a cancel. saveFinish returns 1, and a number rejected by fixNumber
		// returns 2.
		setResult(0);
    	SIMPBackgroundService.authorizedResume = true;
		finish();
    }
    
    /**
     * The name is stored before the code lookup, so selectedCountryName changes even if the lookup
     * throws. Code "44" displays as "+44 " with a trailing space.
     */
    public void setCountry(String countryName) 
    {
    	try
    	{
        	selectedCountryName = countryName;
	    	String code = CountryManager.getCode(countryName);
    		txtCountry.setText("+" + code + " ");    		
    	}
    	catch (Exception e) 
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}    	
    }
    
    public ImageView imgMore;
    
    /**
     * Validates country, then number. It normalizes the number and hands it to SaveProfile; a
     * message box reports each rejection.
     */
    public void add(View v)
    {
		try
		{
			EditText txtNum = (EditText)findViewById(R.id.firstidentity_mobile);
			
			String num = txtNum.getText().toString();
			String country = selectedCountryName;
			
			// The code lookup runs first, so an unknown country name gets the same message as a
			// missing selection.
			if (CountryManager.getCode(country).equals(""))
			{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustselectcountry), this);
				return;
			}
			if (country.equals(""))
			{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustselectcountry), this);
				return;
			}
			if (num.equals(""))
			{
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.enteramobile), this);
				return;
			}
		
			// fixNumber normalizes the number for the chosen country. An empty result closes the
			// window with result 2 and saves nothing.
			num = CountryManager.fixNumber(num, country);
			
			if (num.equals(""))
			{
				setResult(2);			
				finish();
				return;
			}
	
			// The number travels in a field, not as an execute parameter.
			SaveProfile task = new SaveProfile();
			task.num = num;
			task.execute(new String[]{});
		}
		catch (Exception e) 
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
    
    public void saveFinish(String num)
    {
    	// The launching intent is reused as the result. Most fields are put as CharSequence from
    	// getText, while name is converted to String, so readers need the matching getter.
    	Intent data = getIntent();
    	data.putExtra("number", num);
    	data.putExtra("firstname", txtFirst.getText());
    	data.putExtra("lastname", txtLast.getText());
    	data.putExtra("middlename", txtMiddle.getText());
    	data.putExtra("title", txtTitle.getText());
    	data.putExtra("image", imagePath);
    	data.putExtra("altphone", txtPhone.getText());
    	data.putExtra("email", txtEmail.getText());
    	data.putExtra("name", txtName.getText().toString());
    	setResult(1, data);
    	
    	SIMPBackgroundService.authorizedResume = true;
		finish();
    }
    
    /**
     * onPreExecute shows a progress dialog, and doInBackground does the saving, publishing steps
     * 1, 3, 4 and 5. onPostExecute closes the dialog and calls saveFinish on the UI thread.
     */
    private class SaveProfile extends AsyncTask<String, Integer, String> 
    {
    	public String num;
    	private ProgressDialog pgd;
    	
        @Override
        protected String doInBackground(String... params) 
        {
        	String temp;
        	
            // do background work here
        	publishProgress(1);
        	
        	// The returned string chooses the branch below; only "0" takes the first one.
        	temp = SIMPBackgroundService.verify(num);
        	// Built as lines of "key,value", seven fields giving fourteen lines. A name "Ann"
        	// yields "16385,Ann\n32769,Ann\n".
        	String prof = "";
        	// Each field is written under two keys.
            prof += Integer.toString(16385) + "," + txtName.getText() + "\n";
            prof += Integer.toString(32769) + "," + txtName.getText() + "\n";
        	prof += Integer.toString(16386) + "," + txtFirst.getText() + "\n";
        	prof += Integer.toString(32770) + "," + txtFirst.getText() + "\n";
        	prof += Integer.toString(16387) + "," + txtMiddle.getText() + "\n";
        	prof += Integer.toString(32771) + "," + txtMiddle.getText() + "\n";
        	prof += Integer.toString(16388) + "," + txtLast.getText() + "\n";
        	prof += Integer.toString(32772) + "," + txtLast.getText() + "\n";
        	prof += Integer.toString(16390) + "," + txtTitle.getText() + "\n";
        	prof += Integer.toString(32774) + "," + txtTitle.getText() + "\n";
        	prof += Integer.toString(16403) + "," + txtEmail.getText() + "\n";
        	prof += Integer.toString(32787) + "," + txtEmail.getText() + "\n";
        	prof += Integer.toString(16408) + "," + txtPhone.getText() + "\n";
        	prof += Integer.toString(32792) + "," + txtPhone.getText() + "\n";
        	
        	// Looks for an existing entry with this number and group_id -4. It searches the social
        	// list when inSection is 0 or 4, otherwise the business list. Only when none is found
        	// does it add a new -4 profile and save.
        	if (temp.equals("0"))
        	{
        		ObjectProfile useProf = null;
        		
        		SIMPBackgroundService.scanProfiles(num + ":", SIMPBackgroundService.currentSIMPUser.inSection);
        		
        		boolean found = false;
        		
        		if (SIMPBackgroundService.currentSIMPUser.inSection == 0 || SIMPBackgroundService.currentSIMPUser.inSection == 4)
        		{
	    			for (int ix = 0; ix < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); ix++)
	    			{
	    				ObjectProfile prof2 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ix);
	    				if (prof2.number.equals(num) && prof2.group_id == -4L)
	    				{
	    					found = true;
	    					break;
	    				}
	    			}
	        	}
        		else
        		{
	    			for (int ix = 0; ix < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); ix++)
	    			{
	    				ObjectProfile prof2 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ix);
	    				if (prof2.number.equals(num) && prof2.group_id == -4L)
	    				{
	    					found = true;
	    					break;
	    				}
	    			}
        		}
    			
    			if (!found)
    			{
	        		useProf = new ObjectProfile(false, num, -4, num, num, "", "", "", "");
	        		useProf.setProfileString(prof); 
	        		if (SIMPBackgroundService.currentSIMPUser.inSection == 0 || SIMPBackgroundService.currentSIMPUser.inSection == 4)
	        			SIMPBackgroundService.currentSIMPUser.socialProfiles.add(useProf);
	        		else
	        			SIMPBackgroundService.currentSIMPUser.businessProfiles.add(useProf);
	        		
	    			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
    			}
        	}
        	else
        	{
        		// Looks for an entry with this number and any group_id other than -4. If none
        		// exists, it invites the number (a business invite when inSection is 1) and adds a
        		// group -1 profile. The save below runs either way.
        		boolean found = false;
        		
        		if (SIMPBackgroundService.currentSIMPUser.inSection == 0 || SIMPBackgroundService.currentSIMPUser.inSection == 4)
        		{
	    			for (int ix = 0; ix < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); ix++)
	    			{
	    				ObjectProfile prof2 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(ix);
	    				if (prof2.number.equals(num) && prof2.group_id != -4L)
	    				{
	    					found = true;
	    					break;
	    				}
	    			}
	        	}
        		else
        		{
	    			for (int ix = 0; ix < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); ix++)
	    			{
	    				ObjectProfile prof2 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(ix);
	    				if (prof2.number.equals(num) && prof2.group_id != -4L)
	    				{
	    					found = true;
	    					break;
	    				}
	    			}
        		}
    			
    			if (!found)
    			{        			
	        		if (SIMPBackgroundService.currentSIMPUser.inSection == 1)
	        			SIMPBackgroundService.inviteBusContact(num);
	        		else
	        			SIMPBackgroundService.inviteContact(num);
        		
					ObjectProfile useProf = new ObjectProfile(false, num, -1, num, num, "", "", "", "");
	        		if (SIMPBackgroundService.currentSIMPUser.inSection == 0 || SIMPBackgroundService.currentSIMPUser.inSection == 4)
	        			SIMPBackgroundService.currentSIMPUser.socialProfiles.add(useProf);
	        		else
	        			SIMPBackgroundService.currentSIMPUser.businessProfiles.add(useProf);
					useProf.setProfileString(prof); 
					try
					{
						// A failing message box is only printed, so the profile already added is
						// still saved.
						SIMPBackgroundService.MessageBox(getString(R.string.contactinvitationsent), ct, "addcontactwait");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}  	        	
    			}
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
        	}        	
        	
        	// Renames av_n.png to au_<num>.png under main_path, deleting any earlier file of that
        	// name first. It submits the avatar, then clears and reloads the bitmap of myProfile.
        	if (!imagePath.equals(""))
        	{
	            publishProgress(3);
	        	File oldFile = new File(imagePath);
	        	String newAvatar = SIMPBackgroundService.main_path + "au_" + num + ".png";
	        	File newFile = new File(newAvatar);
	        	newFile.delete();
	        	oldFile.renameTo(newFile);
	        	SIMPBackgroundService.submitPAvatar(newAvatar, num, 2);
	        	SIMPBackgroundService.currentSIMPUser.myProfile.clearBitmap();
	        	SIMPBackgroundService.currentSIMPUser.myProfile.loadBitmap();
        	}
            publishProgress(4);

    		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");

        	// Removes the temporary picture if it is still there, for example when no rename took
        	// place.
        	File oldFile = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png");
        	if (oldFile.exists()) oldFile.delete();

            publishProgress(5);

            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each step code maps to a status string. Codes without a case, such as 2, which is
            // never published, set an empty message.
            int prog = progress[0];
            String status = "";
            switch (prog)
            {
            case 1: status = getString(R.string.creatinganewprofile); break;
            case 3: status = getString(R.string.savingnewavatar); break;
            case 4: status = getString(R.string.sharingprofile); break;
            case 5: status = getString(R.string.done); break;
            }
            
        	pgd.setMessage(status);
        }

        @Override
        protected void onPostExecute(String params) {
        	// Runs on the UI thread: the dialog closes before saveFinish returns the data and
        	// finishes the activity.
        	pgd.cancel();
        	saveFinish(num);
        }

        @Override
        protected void onPreExecute() 
        {
        	// Created on the UI thread with ct before the background work starts, so
        	// onProgressUpdate always has a dialog to update.
        	pgd = new ProgressDialog(ct);
        	pgd.setMessage("Please wait...");
        	pgd.setIndeterminate(true);
        	pgd.show();
        }
    }
}
