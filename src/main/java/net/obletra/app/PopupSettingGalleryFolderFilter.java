/*
 * Shows a dialog-sized list of device directories as checkboxes so the user can choose which ones
 * go into the current user's galleryFilters. onCreate sizes the window, hides the buttons and
 * starts the prepareList task. That task walks the file tree from "/" off the UI thread and then
 * adds one checkbox per directory, pre-checked when its path is already a filter. Typing in the
 * filter box hides rows whose label lacks the text, and done() saves the checked paths. The static
 * SIMPBackgroundService.authorizedResume flag is shared with PopupSettingStorageLocation: leaving
 * via Home clears it so onResume closes the popup, while back, Done, Cancel and finishing set it.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

public class PopupSettingGalleryFolderFilter extends Activity 
{
	
	LinearLayout items;
	ProgressBar multiProgress;
	Button multiDone;
	Button multiCancel;
		
	/**
	 * Listens for the app's own "SIMPScreenOff" action, registered in onCreate and unregistered in
	 * onDestroy, and closes the popup when it arrives.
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
	        // Setting the flag only when isFinishing() is true leaves it untouched for a pause
	        // where the popup stays alive, such as after onUserLeaveHint cleared it.
	        if(isFinishing())
	        	SIMPBackgroundService.authorizedResume = true;   			
	    }
	    
	    @Override
	    public void onUserLeaveHint()
	    {
	    	super.onUserLeaveHint();
	    	// onUserLeaveHint runs when the user leaves on purpose, for example with the Home key;
	    	// clearing the flag makes onResume close the popup on return instead of showing it
	    	// again.
	    	SIMPBackgroundService.authorizedResume = false;	 
	    }
	    
	    @Override
	    public void onBackPressed ()
	    {
	    	super.onBackPressed();
	    	// Back is an authorized exit, so the flag is restored to true.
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
			// task stays null when onCreate fails before redraw() creates it; cancelling makes
			// AsyncTask skip onPostExecute, so no checkboxes are added after destroy, and the
			// progress dialog, which only onPostExecute would close, is dismissed here.
			if(task != null)
			{
				task.cancel(true);
				if(task.pgd != null && task.pgd.isShowing())
					task.pgd.dismiss();
			}
		}

	
	/**
	 * The activity itself, used as context for the progress dialog, the checkboxes and bug
	 * reports.
	 */
	Context ct;
	/**
	 * The running scan, kept so onDestroy can cancel it and close its dialog.
	 */
	prepareList task;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		ct = this;
		try{
						
			IntentFilter filter = new IntentFilter("SIMPScreenOff");	          
	        registerReceiver(onScreenOff, filter);
			
			setContentView(R.layout.popup_setting_gallery_folder_filter);
							
			items = (LinearLayout) findViewById(R.id.chatwindow);
			
			//CHANGE WINDOW SIZE AND POSITION
			
			WindowManager.LayoutParams params=  getWindow().getAttributes();    	
	    	// The popup is 40 pixels narrower than the display and centred, e.g. a display 1080 px
	    	// wide gives 1040 px.
	    	params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
	    	params.gravity = Gravity.CENTER;    	
	    	getWindow().setAttributes(params);

	    	multiDone = (Button)findViewById(R.id.btnIoTDone);
			multiCancel = (Button)findViewById(R.id.btnIoTCancel);
				
			multiProgress = (ProgressBar)findViewById(R.id.multi_progress);			
			// Cancel stays hidden until redraw() starts the folder scan, Done until the scan ends.
			multiProgress.setVisibility(View.GONE);		
			multiDone.setVisibility(View.GONE);
			multiCancel.setVisibility(View.GONE);
			
			final EditText filterText = (EditText)findViewById(R.id.txtFilter);
			// Each edit first makes every row visible again, then hides rows whose lower-cased
			// label does not contain the lower-cased text, so typing "dcim" keeps a row labelled
			// "/sdcard/DCIM"; an empty box leaves all rows shown.
			filterText.addTextChangedListener(new TextWatcher(){
				
				public void afterTextChanged(Editable s)
				{		
					try{
							String search_text = filterText.getText().toString().toLowerCase();
							for(int i=0; i < items.getChildCount() ; i++)
								 items.getChildAt(i).setVisibility(View.VISIBLE);
							if(search_text.compareTo("") !=0)
								for(int i=items.getChildCount()-1; i >=0 ; i--)
								{								
									// The rows in items are the CheckBoxes created in
									// onPostExecute.
									CheckBox d = (CheckBox)items.getChildAt(i);
									if(d != null)
									if(d.getText().toString().toLowerCase().contains(search_text) == false )
										d.setVisibility(View.GONE);
								}
					}
					catch(Exception e)
					{
						SIMPBackgroundService.sendBugReport(ct, e);
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
			});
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
	
	public void done(View v)
	{		
		ArrayList<String> items_selected = new ArrayList<String>();		
		// Checked state is read regardless of visibility, so boxes hidden by the search text still
		// count; the checked labels, which are absolute paths, replace the whole galleryFilters
		// list before everything is saved.
		for(int i=0; i < items.getChildCount() ; i++)
		{
			CheckBox d = (CheckBox)items.getChildAt(i);
			if(d.isChecked())
				items_selected.add(d.getText().toString());
		}
		SIMPBackgroundService.currentSIMPUser.galleryFilters = items_selected;
		SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "");		
		finish();
		// finish() only schedules closing, so setting the flag right after it still comes before
		// onPause runs.
		SIMPBackgroundService.authorizedResume = true;
	}
	
	public void cancel(View v)
	{
		finish();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	public void redraw()
	{
		try{
			
			task = new prepareList();		
	    	// The scan runs asynchronously, so Cancel is shown before the checkboxes are
	    	// added and Done once they have been added.
	    	task.execute(0);		
	    	multiCancel.setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	
	
	
	
	/**
	 * Runs the scan in three steps: onPreExecute shows a progress dialog on the UI thread,
	 * doInBackground fills list on a worker thread, and onPostExecute turns list into checkboxes
	 * on the UI thread; the UI reads list only after the scan has ended.
	 */
	private class prepareList extends AsyncTask<Integer, Integer, Integer> 
    {       
		ArrayList<C_List> list = new ArrayList<C_List>();		
    	int level =0;
    	ProgressDialog pgd;
		/**
		 * Depth-first walk that appends each qualifying directory before descending into it, so
		 * the list is in parent-then-children order; plain files are ignored, and a null
		 * listFiles() result, as for an unreadable directory, ends that branch.
		 */
		public void traverseSDCard(final String root) 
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
					// A skipped directory is not descended into either, so its whole subtree is
					// left out: hidden names, any path containing "/.", "/data/" or "/asec/", and
					// the listed top-level system trees matched by prefix.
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
					if(fn_path.startsWith("/config")) continue;
					if(fn_path.startsWith("/cache")) continue;
					if(fn_path.startsWith("/persist")) continue;
					if(fn_path.startsWith("/vendor")) continue;
		    		
		    		C_List dir = new C_List();
		    		dir.name = aChildren.getAbsolutePath();
		    		dir.checked = false;
		    		// Pre-checks the box when the exact absolute path is already one of the saved
		    		// filters.
		    		for(int i=0 ; i < SIMPBackgroundService.currentSIMPUser.galleryFilters.size() ; i++)
		    			if(SIMPBackgroundService.currentSIMPUser.galleryFilters.get(i).equals(aChildren.getAbsolutePath()))
		    				dir.checked=true;		    			
		    		list.add(dir);
		    		
		    		
		    		level ++;
		    		// There is no depth limit here, so the whole reachable tree is listed.
		    		traverseSDCard(aChildren.getAbsolutePath());
		    		
		    		
		    		level--;
		    	}
		    }
	    }
		
        @Override
        protected Integer doInBackground(Integer... intpert) 
        {
        	// The return value is not used by onPostExecute.
        	traverseSDCard("/");
			return null;
        }      
        @Override
        protected void onPreExecute()
        {
        	
			pgd = new ProgressDialog(ct);
	    	pgd.setMessage(getString(R.string.pleasewaitpopulating));
	    	pgd.setIndeterminate(true);
	    	pgd.show();
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {     	
        
        } 
        @Override
        protected void onPostExecute(Integer result) 
        {
        	// Closes the dialog, shows Done, then adds one checkbox per found directory in scan
        	// order.
        	pgd.cancel();
        	multiDone.setVisibility(View.VISIBLE);
        	for(int i=0; i < list.size() ; i++)
        	{
        		CheckBox c = new CheckBox(ct);
        		c.setText(list.get(i).name);
        		c.setChecked(list.get(i).checked);
        		items.addView(c);
        	}
        	
        }
        
        /**
         * One found directory: its absolute path and whether it was a saved filter when found.
         */
        class C_List
    	{
    		boolean checked;
    		String name;    		
    	}
    }

}
