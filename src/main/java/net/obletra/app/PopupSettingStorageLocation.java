/*
 * Lets the user choose where the app stores its files: the Android default path, stored as an
 * empty string, or one discovered volume. Each volume is shown as a radio button with a label,
 * path and free megabytes. On API 19 and later, redraw() takes candidates from
 * getExternalFilesDirs and keeps only those where a test file can be created. Earlier versions use
 * the static traverseSDCard scan from "/", which getAsString also runs to build a text report;
 * both share the static locations list and level counter. The chosen path is held in result until
 * done() writes it to storagePath, saves and calls setFilePaths.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PopupSettingStorageLocation extends Activity 
{
	
	LinearLayout items;
	ProgressBar multiProgress;
	Button multiDone;
	Button multiCancel;
	
	/**
	 * Closes the popup on the app's "SIMPScreenOff" broadcast; registered in onCreate,
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {      
        @Override
        public void onReceive(Context context, Intent intent) {
        	try
        	{
        		finish();		
        	}
        	catch(Exception e)
        	{
        		SIMPBackgroundService.sendBugReport(ct, e);	 
        	}
           }
       
    };	       
    @Override
    public void onPause()
    {
        super.onPause();
        if(isFinishing())
        	SIMPBackgroundService.authorizedResume = true;   			
    }
    
    @Override
    public void onUserLeaveHint()
    {
    	super.onUserLeaveHint();
    	// Leaving via Home clears the flag so onResume closes this popup on return.
    	SIMPBackgroundService.authorizedResume = false;	 
    }
    
    @Override
    public void onBackPressed ()
    {
    	super.onBackPressed();
    	SIMPBackgroundService.authorizedResume = true;
    	 
    }
    
    @Override
    public void onResume()  
    { 
        super.onResume(); 
        if(	SIMPBackgroundService.authorizedResume == false)
        	finish();      
    } 
 
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	
	/**
	 * The activity itself, used as context for the radio views and bug reports.
	 */
	Context ct;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// locations and level are static and also written by getAsString, so they are reset before
		// each popup builds its list; without this, entries from an earlier run would appear
		// twice.
		locations = new ArrayList<C_StorageLocation>();
		level = 0;
		super.onCreate(savedInstanceState);
		ct = this;
		try{			
			
			IntentFilter filter = new IntentFilter("SIMPScreenOff");	          
	        registerReceiver(onScreenOff, filter);
			
			setContentView(R.layout.popup_setting_storage_location);
				
			items = (LinearLayout) findViewById(R.id.chatwindow);			
			WindowManager.LayoutParams params=  getWindow().getAttributes();    	
	    	params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
	    	params.gravity = Gravity.CENTER;    	
	    	getWindow().setAttributes(params);
	    	
	    	
	    	// An empty TextView sits above the RadioGroup that redraw() adds to items.
	    	TextView i = new TextView(this);
	    	items.addView(i);
	    	
	    	
	    	
	    	multiDone = (Button)findViewById(R.id.btnIoTDone);
			multiCancel = (Button)findViewById(R.id.btnIoTCancel);
				
			multiProgress = (ProgressBar)findViewById(R.id.multi_progress);			
			multiProgress.setVisibility(View.GONE);		
			multiDone.setVisibility(View.GONE);
			multiCancel.setVisibility(View.GONE);
						
			redraw();		
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
		
	public void finishMe()
	{		
		SIMPBackgroundService.authorizedResume = true;
		finish();
	}
	
	
	
	/**
	 * Path that done() stores: "" selects the Android default, otherwise a location's path;
	 * redraw() presets it to the current storagePath when that path is listed.
	 */
	String result = "";
	
	
	public void done(View v)
	{
		// An empty result is stored as is for the default path; the choice is saved before
		// setFilePaths is called with the updated user.
		SIMPBackgroundService.currentSIMPUser.storagePath = result;
		SIMPBackgroundService.simpLog(0, "LOC", "Find location "+SIMPBackgroundService.currentSIMPUser.storagePath);
		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "");
		SIMPBackgroundService.setFilePaths(SIMPBackgroundService.currentSIMPUser);
		finish();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	public void cancel(View v)
	{
		finish();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	
	
	
	
	/**
	 * One candidate volume: its path, a display label filled in after the scan, and free space in
	 * whole megabytes.
	 */
	public static class C_StorageLocation
	{
		String path;
		String cleanName;
		long size;
	}
	
	static ArrayList<C_StorageLocation> locations = new ArrayList<C_StorageLocation>();
	static int level =0;
	
	/**
	 * Walks directories from root, skipping the same hidden and system trees as the gallery scan
	 * plus "/d", and records any directory whose path names sdcard, external or ext, together with
	 * its free space. The static level counter limits depth, so callers reset it to 0 and clear
	 * locations before starting.
	 */
	public static void traverseSDCard(String root, Context ct) 
    {
    	 SIMPBackgroundService.simpLog(0, "GALLERY", "at "+root);
		    File[] children = new File(root).listFiles();  
		    if(children==null)     
		    	return;
		    for (File aChildren : children) 
		    {
		    	if(aChildren == null)
		    		continue;
		    	if(aChildren.isDirectory()==true)
		    	{
					String fn_path = aChildren.getAbsolutePath();
					if(aChildren.getName().startsWith(".")) continue;
					if(fn_path.contains("/asec/")) continue;
					if(fn_path.contains("/.")) continue;
					if(fn_path.contains("/data/")) continue;
					if(fn_path.startsWith("/sys")) continue;
					if(fn_path.startsWith("/etc")) continue;
					if(fn_path.startsWith("/proc")) continue;
					if(fn_path.startsWith("/root")) continue;
					if(fn_path.startsWith("/bin")) continue;
					if(fn_path.startsWith("/sbin")) continue;
					if(fn_path.startsWith("/acct")) continue;
					if(fn_path.startsWith("/tombstones")) continue;
					if(fn_path.startsWith("/efs")) continue;
					// Exact match plus the "/d/" prefix, so siblings such as "/dev" or "/data" are
					// not caught by this rule.
					if(fn_path.equals("/d")) continue;
					if(fn_path.startsWith("/config")) continue;
					if(fn_path.startsWith("/d/")) continue;
					if(fn_path.startsWith("/cache")) continue;
					if(fn_path.startsWith("/persist")) continue;
					if(fn_path.startsWith("/vendor")) continue;
					
					
					String clean = aChildren.getAbsolutePath();
	
					// "ext" already covers "external"; the match is on substrings of the whole
					// path, so "/mnt/sdcard" and "/storage/extSdCard" qualify while
					// "/storage/emulated" does not by itself.
					if(clean.contains("sdcard") ||
					   clean.contains("external")  ||
					   clean.contains("ext"))
					{
						StatFs stats = new StatFs(clean);       	
			        	long availableSpace = 0;
			        	long blocks = stats.getAvailableBlocks();
			        	int blockSize = stats.getBlockSize();
			        	// Both factors are long before multiplying, so the product of block count
			        	// and size is computed in 64 bits; dividing by 1,048,576 gives whole
			        	// megabytes rounded down, e.g. 5,000 blocks of 4,096 bytes = 20,480,000
			        	// bytes = 19 MB.
			        	availableSpace = (long)blocks * (long)blockSize;
			        	
			        	long final_value =  availableSpace/(1024*1024);
			        	
			        	// locations with identical free space are treated as the same volume; keep the shortest path
			        	boolean already_added = false;
			        	for(int i=0; i < locations.size() ; i++)
			        	{
			        		if(locations.get(i).size == final_value)
			        		{
			        			already_added = true;			        			
			        			// For example "/mnt/sdcard" and "/storage/sdcard0" with the same
			        			// free megabytes end as one entry holding the 11-character
			        			// "/mnt/sdcard".
			        			if(locations.get(i).path.length() > clean.length())
			        				locations.get(i).path = clean;
			        		}
			        	}			        	
			        	if(already_added == false)
			        	{
			        		C_StorageLocation c = new C_StorageLocation();
			        		c.path = clean;
			        		c.size = final_value;
			        		locations.add(c);
			        	}        	
					}		    		
		    		
		    		
		    		level++;
		    		// level counts depth below root: a child of "/" is examined at level 1, and a
		    		// subtree is entered only while level stays under 3, so "/storage/emulated/0"
		    		// is still checked but nothing inside it is.
		    		if(level < 3)
		    			traverseSDCard(aChildren.getAbsolutePath(), ct);
		    		
		    		
		    		// Decrementing after the call restores the counter for the next sibling.
		    		level--;
		    	}
		    }
    }
	
	/**
	 * Builds a plain-text report by resetting the shared static state, running the scan
	 * synchronously on the caller's thread, and labelling entries as redraw() does; each entry
	 * adds its path, free megabytes with the "available" string, and an "at" line repeating the
	 * path.
	 */
	public static String  getAsString(Context ct)
    {
    	
    	String result = "";
    	level = 0;
    	locations = new ArrayList<C_StorageLocation>();   
    	traverseSDCard("/", ct);
    	
    	    		
    	// Counts kinds by lower-cased path: any "ex" counts as external, else "usb" as USB, else
    	// misc; these totals decide below whether labels need numbers.
    	int external=0;
    	int misc=0;
    	int usb=0;
    	for(int i=0; i < locations.size() ; i++)
    	{
    		if(locations.get(i).path.toLowerCase().contains("ex") == true)
    			external++;
    		else
    		if(locations.get(i).path.toLowerCase().contains("usb") == true)
    			usb++;
    		else
    			misc++;    		 
    	}
    	
    	// Numbering starts at 1 per kind in list order: a kind with one entry gets the bare label,
    	// otherwise labels become "... #1", "... #2"; here the USB test runs before the "ex" test.
    	int i_ex = 1 , i_mis = 1 , i_usb = 1;    	
    	for(int i=0; i < locations.size() ; i++)
    	{
    		if(locations.get(i).path.toLowerCase().contains("usb") == true)
			{
    			if(usb == 1)
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.usbconnecteddevice);
    			else
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.usbconnecteddevice)+" #"+i_usb;			
    			i_usb++;
			}
    		else
    		if(locations.get(i).path.toLowerCase().contains("ex") == true)
    		{
    			if(external == 1)
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.externalsdcard);
    			else
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.externalsdcard)+" #"+i_ex;			
    			i_ex++;
    		}
    		else
    		{
    			// A single misc entry gets the bare internal-storage label whatever the external
    			// count.
    			if(misc == 1 && external == 0)
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.internalstorage);
    			else
    			if(misc == 1)
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.internalstorage);
    			else
    				locations.get(i).cleanName = 
    				SIMPBackgroundService.myct.getString(R.string.internalstorage)+" #"+i_mis;			
    			i_mis++;
    		}
    	}
    	
    	for(int i=0; i < locations.size() ; i++)
    	{
    		C_StorageLocation l = locations.get(i);
    		result += "\n    "+ l.path +"\n    "+l.size
    				  + " MB "+
    				  SIMPBackgroundService.myct.getString(R.string.availablelc);
    		result += "\n at "+l.path+"\n\n";
    	}
    	  
    	return result;
    	
    	
    }
	
	/**
	 * Builds the choice list: adds a RadioGroup to items, fills locations by the method for this
	 * API level, then adds the default button and one button per location.
	 */
	public void redraw()
	{
		try{
			RadioGroup rg =  new RadioGroup(ct);
			items.addView(rg);		
			
			
			// getExternalFilesDirs exists from API 19 and returns one app-specific directory per
			// shared storage volume, with null for a volume that is not available, hence the null
			// check below.
			if(Build.VERSION.SDK_INT  >= 19)
			{	
				String info = "";
				File[] music = getExternalFilesDirs(null);		
			    
				for(int i=0 ; i < music.length; i++)
				{			
					if(music[i] == null)
						continue;
					info += "Got path: "+music[i].getAbsolutePath()+"\n";					
					File f = new File(music[i].getAbsolutePath()+"/test_write");
					try{
						// A leftover test file is removed first because createNewFile() returns
						// false when the file already exists.
						if(f.exists())
							f.delete();
					}
					catch(Exception e)
					{
						
					}
					
					// only directories where a test file can be created and made readable are offered
					try
					{
						// A location is added only if createNewFile() succeeds and
						// setReadable(true, true), owner-only, returns true; any exception skips
						// it.
						boolean success = f.createNewFile();
						if(success == false)
							info+="FAILED TO CREATE FILE\n";
						else
						{
							info+="Succeeded to create file\n";
							if(f.exists() == true)
								info+=" Verified\n";
							else
								info+=" Not verified\n";
								
							boolean b = f.setReadable(true, true);
							
							if(b== true)
							{
								// Free space is measured on the volume holding this directory,
								// with the same whole-megabyte rounding as traverseSDCard.
								StatFs stats = new StatFs(music[i].getAbsolutePath());       	
					        	long availableSpace = 0;
					        	long blocks = stats.getAvailableBlocks();
					        	int blockSize = stats.getBlockSize();
					        	availableSpace = (long)blocks * (long)blockSize;
					        	
					        	long final_value =  availableSpace/(1024*1024);
					        	C_StorageLocation c = new C_StorageLocation();
				        		c.path = music[i].getAbsolutePath();
				        		c.size = final_value;
				        		// Entries are appended without the free-space deduplication that
				        		// traverseSDCard applies.
				        		locations.add(c);
				        		
							}
									
						}
					}
					catch(Exception e)
					{
						info+="end of test\n";
					}
			       
					info+="\n\n";
			    }
			}
			else
			{
				// Below API 19 the recursive scan fills the static locations list directly.
				traverseSDCard("/", ct);
			}
			
			
			RadioButton r_a = new RadioButton(ct);
			r_a.setText(getString(R.string.useandroiddefaultpath));
			r_a.setTag("default");
			r_a.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// Clicking the default button sets result to "", the value done() stores for
					// the default path.
					result = "";
				}
			});
			// Id 0 belongs to the default button, which rg.check selects when no listed path
			// matches storagePath.
			r_a.setId(0);
			rg.addView(r_a);
			
			int external=0;
	    	int misc=0;
	    	int usb=0;
	    	for(int i=0; i < locations.size() ; i++)
	    	{
	    		if(locations.get(i).path.toLowerCase().contains("ex") == true)
	    			external++;
	    		else
	    		if(locations.get(i).path.toLowerCase().contains("usb") == true)
	    			usb++;
	    		else
	    			misc++;   		 
	    	}
	    	
	    	int i_ex = 1 , i_mis = 1 , i_usb = 1;
	    	
	    	for(int i=0; i < locations.size() ; i++)
	    	{
	    		if(locations.get(i).path.toLowerCase().contains("usb") == true)
				{
	    			if(usb == 1)
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.usbconnecteddevice);
	    			else
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.usbconnecteddevice)+" #"+i_usb;			
	    			i_usb++;
				}
	    		else
	    		if(locations.get(i).path.toLowerCase().contains("ex") == true)
	    		{
	    			if(external == 1)
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.externalsdcard);
	    			else
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.externalsdcard)+" #"+i_ex;			
	    			i_ex++;
	    		}
	    		else
	    		{
	    			if(misc == 1 && external == 0)
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.internalstorage);
	    			else
	    			if(misc == 1)
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.internalstorage);
	    			else
	    				locations.get(i).cleanName = 
	    				SIMPBackgroundService.myct.getString(R.string.internalstorage)+" #"+i_mis;			
	    			i_mis++;
	    		}
	    	}
			
			int chosen_already = 0;
			for(int i =0; i < locations.size() ; i++)
			{
				C_StorageLocation l = locations.get(i);
				RadioButton r = new RadioButton(ct);
				r.setText(l.cleanName+"\n    "+l.path+"\n    "+l.size+" MB"
						+" "+SIMPBackgroundService.myct.getString(R.string.availablelc) );
				r.setTag(l.path);
				// If the saved storagePath equals this path, the button is preselected and result
				// preset, so Done without a click keeps the current choice; with no match,
				// including an empty storagePath, chosen_already stays 0 and the default button is
				// checked.
				if(SIMPBackgroundService.currentSIMPUser.storagePath.equals(l.path))
				{
					chosen_already = i+1;
					result = l.path;
				}
				r.setOnClickListener(new View.OnClickListener(){
		  			public void onClick(View v)  
		  			{
		  				result = v.getTag().toString();  				
				   }		
				  });
				// Ids run from 1 so that 0 stays with the default button and chosen_already = i+1
				// maps straight to a button.
				r.setId(i+1);
				rg.addView(r);
			}
			rg.check(chosen_already);
	
	
			// Done and Cancel appear only after the list is complete; an exception earlier leaves
			// them hidden.
			multiDone.setVisibility(View.VISIBLE);
	    	multiCancel.setVisibility(View.VISIBLE);
	    	
		}
		catch(Exception e){
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	

}
