/*
 * Shows the files listed by ScanSDService in a grid, sorted by the chosen order and narrowed by
 * extension filter and search text. The chosen path or paths go back through static fields on
 * MainActivity, and then the activity finishes. onCreate reads the extras, wires the buttons and
 * starts a Task. Each Task makes a new list and adapter on the UI thread, walks the sorted list in
 * traverseSDCard on a background thread, and publishes items one at a time to onProgressUpdate.
 * onResume finishes once MainActivity.selectionMade is set, so a pick made in a nested instance
 * also closes the instances beneath it.
 */
package net.obletra.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GridFileListNew extends Activity {

	Context ct;
	
	/**
	 * Index of the chosen sort dialog entry, 0 to 4, read by traverseSDCard. It is static, so the
	 * choice carries over to later instances, and a value outside 0–4 leaves the service's order
	 * unchanged.
	 */
	public static int sortOrder = 0;
	private TextView tvSearchBox;
	private ImageView ivSearch;
	private String searchString = "";
	
	GridView myGrid;
	/**
	 * When true, onPreExecute uses the browse_list_item_bare layout instead of the grid item
	 * layout.
	 */
	public static boolean bare = false;
	String fileFilter = "";
	
	/**
	 * Upper limit on published files when basePath is "!recent".
	 */
	public static int maxItems = 30;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A selection made here or in an activity started from here ends this screen when the user
		// comes back to it.
		if (MainActivity.selectionMade)
		{
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	                        
	}
		
	/**
	 * The most recent Task started. onProgressUpdate compares itself against this field, so
	 * starting a new sort or search makes items from older runs be dropped.
	 */
	Task task = null;
	private List<BrowseItemOptions> bIOList = null;
	private ProgressBar progressBar = null;
	private ArrayAdapter<BrowseItemOptions> fileListArrayAdapter = null;

	View.OnClickListener sortClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The position in this array becomes sortOrder: 0 newest first, 1 oldest first, 2
			// largest first, 3 smallest first, 4 by name.
			CharSequence[] items = { "Newest to Oldest", "Oldest to Newest", "Biggest to Smallest", "Smallest to Biggest", "By Name" };
			
			AlertDialog.Builder alertBox = new AlertDialog.Builder(ct);
			alertBox.setTitle("Sort:").setItems(items, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					sortOrder = which;									
					// A new run rebuilds the grid from scratch. An older run may keep working, but
					// its items are ignored because task now points to the new one.
					task = new Task();
					task.execute();
					
				}	
				
			});
			
			alertBox.show();
						
		}
		
	};
	
	
	
	View.OnClickListener okClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			okClicked();
						
		}
		
	};
	
	
	View.OnClickListener searchButtonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			searchString = tvSearchBox.getText().toString();
			
			// Text made only of spaces counts as no search, and an empty search string matches
			// every name.
			if (searchString.trim().length() == 0)
			{
				searchString = "";
			}
			
			task = new Task();
			task.execute();
		}
		
	};

	
	/**
	 * Makes two passes over bIOList: the first counts checked items, the second fills an array of
	 * exactly that size in list order. For example, with five items where the 2nd and 4th are
	 * checked, multiSelection holds those two paths. With none checked, selectionMade is cleared,
	 * yet the activity still finishes.
	 */
	public void okClicked()
	{
		int cnt = 0;
		
		for (int i=0; i < bIOList.size(); i++)
		{
			BrowseItemOptions bio = bIOList.get(i);
			if (bio.isChecked())
			{
				cnt++;
			}
		}
		
		if (cnt == 0)
		{
			MainActivity.selectionMade = false;			
		}
		else
		{
			MainActivity.selectionMade = true;
			MainActivity.multiSelection = new String[cnt];
			cnt = 0;
			
			for (int i=0; i < bIOList.size(); i++)
			{
				BrowseItemOptions bio = bIOList.get(i);
				if (bio.isChecked())
				{
					MainActivity.multiSelection[cnt] = bio.getFilePath();
					cnt++;
				}
			}						
		}
		
		finish();
	}
	
	
	public void finishMe()
	{
		finish();
	}

	public String basePath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ct = this;
		
		// The field is static, so it is reset here before the extras can set it again.
		bare = false;
		
		super.onCreate(savedInstanceState);
		// Starts the service whose backup list and photoPaths traverseSDCard reads.
		startService(new Intent(this, ScanSDService.class));

		Log.e("FILE", "Max items" + maxItems);
				
		
		// Defaults for the shared ListFileListNew flags. The "multi" extra can override the second
		// one.
		ListFileListNew.withThumbnails = true;
		ListFileListNew.withMultiSelect = false;
		
		getWindow().setWindowAnimations(1);
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String extType = extras.getString("extType");
			ListFileListNew.withMultiSelect = extras.getBoolean("multi", false);
			bare = extras.getBoolean("bare", false);
			// basePath is "" when no folder was passed. traverseSDCard calls equals on it, so null
			// is replaced by "".
			basePath = extras.getString("basepath");
			
			if (basePath == null)
			{
				basePath = "";
			}
			
			// The filter is a bar-delimited list of extensions such as "|.jpg|.png|".
			// traverseSDCard matches an extension against it only when wrapped in bars.
			fileFilter = extType;
						
			System.out.println("basePATH" + basePath);
			System.out.println("fileFilter" + fileFilter);
		} else {
			System.out.println("Extras looks like null");
		}
		
		setContentView(R.layout.gridfilelist);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarListFileList);

		tvSearchBox = (TextView) findViewById(R.id.editTextListFileSearch);
		ivSearch = (ImageView) findViewById(R.id.imageViewlistFileListSearch);
		ivSearch.setOnClickListener(searchButtonHandler);
		
		ImageView ok = (ImageView) findViewById(R.id.btnFileOK);		
		ImageView sort = (ImageView) findViewById(R.id.btnFileSort);		
		sort.setOnClickListener(sortClick);
		ok.setOnClickListener(okClick);

		myGrid = (GridView) findViewById(R.id.gridlist);
		
		// The OK button is useful only in multi-select mode, so it stays hidden otherwise.
		if (ListFileListNew.withMultiSelect == false)
		{
			ok.setVisibility(View.INVISIBLE);
		}
		
		
		myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {     
				BrowseItemOptions bio = (BrowseItemOptions) myGrid.getItemAtPosition(position);
								
				// With the image filter, entries of type 2 or higher are folder entries. Tapping
				// one opens a new instance for that folder instead of returning a path. Position 0
				// is taken as the "Most Recent" entry and maps to "!recent"; any other entry maps
				// to the parent directory of its sample file.
				if (bio.getFileType() >= 2 && fileFilter.equals("|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|"))
				{
					
					String path = "";
					if (position == 0)
					{
						path = "!recent";						
					}
					else
					{
						File folderCheck = new File(bio.getFilePath());					
						path = folderCheck.getParent();					
					}
					
					// getParent returns null for a path with no parent part, and then nothing
					// opens.
					if (path == null)
					{
						return;
					}
					
					Intent intent = new Intent(ct, GridFileListNew.class);					
					//Create a bundle object
					Bundle b = new Bundle();
					//Inserts a String value into the mapping of the bundle object
					b.putString("extType", fileFilter);
					b.putBoolean("multi", ListFileListNew.withMultiSelect);
					// Nested folder views always use the bare layout.
					b.putBoolean("bare", true);
					b.putString("basepath", path);
					System.out.println("set bp to " + path);
					//Add the bundle object to the intent object
					intent.putExtras(b);
					startActivity(intent);					
				}
				else
				{	
					// Any other tap is a final pick. This instance finishes, and onResume finishes
					// the earlier ones.
					MainActivity.selectionMade = true;
					MainActivity.selectionPath = bio.getFilePath();
									
					finishMe();		
				}
            }
        });
		
		ImageView prefs = (ImageView) findViewById(R.id.btnFileView);
		prefs.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
            {     
				CharSequence[] items = { "Thumbnail and Name", "Thumbnail Only", "Details with Thumbnail", "Details Only" };
				
				
				AlertDialog.Builder alertBox = new AlertDialog.Builder(ct);
				alertBox.setTitle("Select View:").setItems(items, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Choices 0 and 1 restart this grid with bare false or true. Choices 2 and
						// 3 switch to ListFileListNew with or without thumbnails. No "basepath" is
						// passed, so the new screen starts at the top level.
						if (which == 0) {
							
							finishMe();
							
							Intent intent = new Intent(ct, GridFileListNew.class);	
							Bundle b = new Bundle();
							b.putString("extType", fileFilter);
							b.putBoolean("multi", ListFileListNew.withMultiSelect);
							b.putBoolean("bare", false);
							
							intent.putExtras(b);
							
							startActivity(intent);
						} else if (which == 1) {

							finishMe();
							
							Intent intent = new Intent(ct, GridFileListNew.class);	
							Bundle b = new Bundle();
							b.putString("extType", fileFilter);
							b.putBoolean("multi", ListFileListNew.withMultiSelect);
							b.putBoolean("bare", true);
							
							intent.putExtras(b);
							
							startActivity(intent);							
						} else if (which == 2 || which == 3) {
							
							finishMe();
							
							if (which == 2)	{			
								ListFileListNew.withThumbnails = true;	
							} else if (which ==3) {
								ListFileListNew.withThumbnails = false;
							}
							
							Intent intent = new Intent(ct, ListFileListNew.class);	
							Bundle b = new Bundle();
							b.putString("extType", fileFilter);
							b.putBoolean("multi", ListFileListNew.withMultiSelect);
							
							intent.putExtras(b);
							
							startActivity(intent);
						}
									
					}
				});
				
				alertBox.show();
            }
        });		
		
				
		// First load, run after every listener is attached.
		task = new Task();
		task.execute();

	}

	private class Task extends AsyncTask<Void, BrowseItemOptions, BrowseItemOptions> {
				
		@Override
		protected void onPreExecute() {		
			
			progressBar.setVisibility(View.VISIBLE);
			
			// A fresh list and adapter for each run, so a re-sort or new search replaces the
			// grid's content instead of appending to it.
			bIOList = new ArrayList<BrowseItemOptions>();
			if (bare)				
			{
				fileListArrayAdapter = new BrowseFileArrayAdapter(GridFileListNew.this, R.layout.browse_list_item_bare, bIOList);
			}
			else
			{
				fileListArrayAdapter = new BrowseFileArrayAdapter(GridFileListNew.this, R.layout.browse_list_item_grid, bIOList);
			}
			myGrid.setAdapter(fileListArrayAdapter);
		}

		@Override
		protected BrowseItemOptions doInBackground(Void... s) {
						
			// Runs on the background thread. Items reach the list only through publishProgress,
			// and so only on the UI thread.
			traverseSDCard();
			
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(BrowseItemOptions... bioa) {

			BrowseItemOptions bio = bioa[0];
			// An earlier run that is still publishing adds nothing to the new list.
			if (task != this) return;
						
			// Add this item to the data array list
			bIOList.add(bio);

			// Notify the adapter to load the data on the layout
			fileListArrayAdapter.notifyDataSetChanged();
		}

		protected void onPostExecute(BrowseItemOptions bio)  
		{
			// Runs when traverseSDCard returns, including its early returns at the item limits.
			progressBar.setVisibility(View.INVISIBLE);	
		}
		
		
		/**
		 * Sorts the service's backup list in place with Collections.sort, then works in one of two
		 * modes. With the image filter and no basePath, it publishes one entry per folder in
		 * photoPaths. Otherwise it publishes the matching files, limited to basePath when the
		 * image filter is set.
		 */
		public void traverseSDCard()  
		{  
			  
			  List<BrowseItemOptions> bioListBackup = ScanSDService.getBioListBackup();
						
			  if (sortOrder == 0)
			  {
				  Collections.sort(bioListBackup, new CompareBioDateNtoO());
			  }

			  if (sortOrder == 1)
			  {
				  Collections.sort(bioListBackup, new CompareBioDateOtoN());
			  }
			  
			  if (sortOrder == 2)
			  {
				  Collections.sort(bioListBackup, new CompareBioSizeBtoS());
			  }
			  
			  if (sortOrder == 3)
			  {
				  Collections.sort(bioListBackup, new CompareBioSizeStoB());
			  }
			  
			  if (sortOrder == 4)
			  {
				  Collections.sort(bioListBackup, new CompareBioName());
			  }
						  		  		  		  
			  if (basePath.equals("") && fileFilter.equals("|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|"))
			  {			
								  				  				  
				  
				  // Starting at -1 adds the "Most Recent" entry, pointing at
				  // ScanSDService.firstPhoto, ahead of the folder entries.
				  for (int i=-1; i < ScanSDService.photoPaths.size(); i++)
				  {
				
					  BrowseItemOptions bim = new BrowseItemOptions();						  
					  
					  if (i != -1)
					  {
					  
					  // The entry's label is the last "/" segment, so "/sdcard/DCIM/Camera" is
					  // shown as "Camera".
					  String[] parts = ScanSDService.photoPaths.get(i).split("/");
					  int idx = parts.length - 1;		
					  if (idx >= 0)
					  {
						  bim.setFileName(parts[idx]);
					  }
					  else
					  {
						  bim.setFileName(parts[0]);
					  }
					  
					  
					  String fPath = ScanSDService.photoPaths.get(i);					  
					  String fName = "";
						  
					  // Looks for the first item, in the current sort order, that no MainActivity
					  // filter excludes, whose directory equals this folder, and whose extension
					  // is an image one. Its path becomes the folder's sample file. For example,
					  // "/sdcard/DCIM/a.jpg" matches the folder "/sdcard/DCIM".
					  for (int k=0; k < bioListBackup.size(); k++)
					  {
						 String path = bioListBackup.get(k).filePath;
						 
						 boolean isFiltered = false;
						 // Each filter is a substring: a path containing any of them is left out.
						 for (int j=0; j < MainActivity.filters.size(); j++)
						 {
							 String filter = MainActivity.filters.get(j);
							 if (path.contains(filter))
							 {
								 isFiltered = true;
								 break;
							 }
						 }
						 
						 if (!isFiltered)
						 {
							 // Removes the file name to get the directory. A path whose only slash
							 // is at index 0 is compared whole.
							 int idxx = path.lastIndexOf("/");
							 if (idxx > 0)
							 {
								 path = path.substring(0, idxx);
							 }
							 							 
							 if (path.equals(fPath))
							 {							 
								 fName = bioListBackup.get(k).filePath;
								 String extension = null;								 
								 int ii = fName.lastIndexOf(".");
								 if (ii > 1)
								 {
									 extension = fName.substring(ii);
								 }										
			
								 if (extension != null && "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|".toLowerCase().contains("|" + extension.toLowerCase() + "|"))
								 {
									 break;
								 }
								 
								 // A file in the folder without an image extension is not kept,
								 // and the search goes on to later items.
								 fName = "";
							 }
						 }
					  }
					  
					  bim.setFilePath(fName);
					 
				  	  }
					  else
					  {
						  bim.setFileName("Most Recent");						  
						  bim.setFilePath(ScanSDService.firstPhoto);
					  }
					  
					  // A folder with no matching image gets no path and is not published.
					  if (!bim.getFilePath().equals(""))
					  {						  
						  bim.setChecked(false);
						  // Type 2 marks a folder entry for the click handler.
						  bim.setFileType(2);
											
						  Log.e("Publish", "bim has " + bim.getFileName() + " and " + bim.getFilePath());
						  
						  publishProgress(bim);			  		  
					  }
				  }			  
			  }
			  else
			  {
			  					
				  int productCount = 0;
					
				  for (BrowseItemOptions bio: bioListBackup)
				  {
					  	 
					  String name = bio.getFileName();
			    	  String path = bio.getFilePath();
			    	  String extension = null;
			    	  
			    	  // A dot at index 0 or 1 gives no extension. For example, "ab.jpg" gives
			    	  // ".jpg", but "a.jpg" gives null and is excluded unless the filter is empty.
			    	  int i = name.lastIndexOf(".");
			    	  if (i > 1)
			    	  {
			    		  extension = name.substring(i);
			    	  }
			    	  	
					  if (bio.getFileType() == 1)
					  {
					    	  // An empty filter admits every extension. Otherwise the extension must
					    	  // appear bar-delimited in the filter, so ".jpg" is looked up as
					    	  // "|.JPG|". The search text must also occur in the name or the path,
					    	  // ignoring case. An empty search text matches everything.
					    	  if ((fileFilter.trim().length() == 0 || (extension != null && fileFilter.toUpperCase().contains("|" + extension.toUpperCase() + "|"))) && (name.toUpperCase().contains(searchString.toUpperCase()) || path.toUpperCase().contains(searchString.toUpperCase())))
					    	  {
					    		  // Stops after 100000 published files.
					    		  if (productCount >= 100000)
					    		  {
					    			  return;
					    		  }
					    		  
					    		  // Recent mode stops after maxItems files. With sortOrder 0 these
					    		  // are the newest matches.
					    		  if (basePath.equals("!recent"))
								  {					    		  
					    			  if (productCount >= maxItems)
					    			  {
					    				  return;
					    			  }			    			  
								  }
					    		  
					    		  
					    		  // With the image filter outside recent mode, only files directly
					    		  // in basePath are shown. Other filters show every match.
					    		  if (!fileFilter.equals("|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|") || basePath.equals("!recent") || (new File(bio.getFilePath())).getParent().equals(basePath))
					    		  {					    		  						    		  
						    		  bio.setChecked(false);
									  publishProgress(bio);
									  productCount++;
					    		  }
					    	  }
					   }
					  else
					  {
						  // the listing stops at the first entry that is not a plain file
						  return;
					  }
				  }
				  
			  }
		 }
	}

	/**
	 * Compares at whole-second resolution by subtracting the two times in seconds. For example,
	 * 5000 ms against 2000 ms gives 3, so the older item sorts first.
	 */
	public class CompareBioDateOtoN implements Comparator<BrowseItemOptions> { 
	    public int compare(BrowseItemOptions bio1, BrowseItemOptions bio2) { 	    		    		 
	    		return (int) ((bio1.getFileDateRaw() / 1000L) - (bio2.getFileDateRaw() / 1000L));	    		
	    	} 
		}
	
	/**
	 * Same seconds arithmetic with the operands swapped, so newer items come first.
	 */
	public static class CompareBioDateNtoO implements Comparator<BrowseItemOptions> { 
	    public int compare(BrowseItemOptions bio1, BrowseItemOptions bio2) { 	    		    		 
	    		return (int) ((bio2.getFileDateRaw() / 1000L) - (bio1.getFileDateRaw() / 1000L));	    		
	    	} 
		}
	
	public class CompareBioSizeBtoS implements Comparator<BrowseItemOptions> { 
	    public int compare(BrowseItemOptions bio1, BrowseItemOptions bio2) { 	    		    		 
	    		// Arguments swapped in Long.compare put larger files first.
	    		return Long.compare(bio2.getFileSizeRaw(), bio1.getFileSizeRaw());	    		
	    	} 
		}
	
	public class CompareBioSizeStoB implements Comparator<BrowseItemOptions> { 
	    public int compare(BrowseItemOptions bio1, BrowseItemOptions bio2) { 	    		    		 
	    		return Long.compare(bio1.getFileSizeRaw(), bio2.getFileSizeRaw());	    		
	    	} 
		}
	
	public class CompareBioName implements Comparator<BrowseItemOptions> { 
	    public int compare(BrowseItemOptions bio1, BrowseItemOptions bio2) { 	    		    		 
	    		// Both names are lowercased first, so "b.png" sorts after "A.png".
	    		return bio1.getFileName().toLowerCase().compareTo(bio2.getFileName().toLowerCase());	    		
	    	} 
		}
		
}
