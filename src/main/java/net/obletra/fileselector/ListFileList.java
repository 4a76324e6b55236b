/*
 * Scans the directory tree under AuthService.getSDCardPath for files whose extension passes the
 * filter, and stores them through DataStorage. It then lists them with an optional name search.
 * onCreate attaches the adapter and starts Task. Task collects FileInfo entries in listf on a
 * background thread, and onPostExecute dismisses the progress dialog and calls loadList. loadList
 * rebuilds bIOList and the parallel path list from DataStorage.getFileList. Tapping a file stores
 * its path in MainActivity and finishes.
 */
package net.obletra.fileselector;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import net.syterio.bean.FileInfo;
import net.syterio.datastorage.DataStorage;
import net.syterio.services.AuthService;

public class ListFileList extends ListActivity {

	/**
	 * item and path grow together with bIOList in loadList, so a list position indexes path
	 * directly.
	 */
	private List<String> item = null;
	private List<String> path = null;
	private TextView tvSearchBox;
	private ImageView ivSearch;
	private String searchString = "";
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	                        
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ListFileListNew.withThumbnails = true;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String extType = extras.getString("extType");
			fileFilter = extType;
			System.out.println("fileFilter" + fileFilter);
		} else {
			System.out.println("Extras looks like null");
		}
		
		task = new Task();
		// bIOList is created where it is declared, so the adapter exists before any load. loadList
		// later fills the same list and notifies the adapter.
		fileListArrayAdapter = new BrowseFileArrayAdapter(this, R.layout.browse_list_item_temp, bIOList);
		
		setListAdapter(fileListArrayAdapter);

		setContentView(R.layout.listfilelist);
		task.execute();
		
		// These lookups come after setContentView because findViewById needs the layout.
		tvSearchBox = (TextView) findViewById(R.id.editTextListFileSearch);
		ivSearch = (ImageView) findViewById(R.id.imageViewlistFileListSearch);
		ivSearch.setOnClickListener(searchButtonHandler);

		
	}
	
	View.OnClickListener searchButtonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			searchString = tvSearchBox.getText().toString();
			
			// Whitespace-only text becomes "", which every file name contains.
			if (searchString.trim().length() == 0)
			{
				searchString = "";
			}
			
			loadList(searchString);
		}
		
	};

	
	/**
	 * Rebuilds the display from the list stored in DataStorage rather than from the Task result.
	 * Directories are always added, with a trailing "/" and type 0. Readable files are added only
	 * when their name contains the search text, ignoring case. Size is shown in whole kilobytes,
	 * so 2500 bytes shows as "2 KB".
	 */
	private void loadList(String searchString) {
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		bIOList.clear();
		BrowseItemOptions bio = new BrowseItemOptions();
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
		List<FileInfo> fileInfoList = null;
		
		fileInfoList = Collections.synchronizedList(DataStorage.getFileList());			
		if (fileInfoList == null) 
		{
			return;
		}

		Iterator<FileInfo> itr = fileInfoList.iterator();
		FileInfo f = null;
		try {
			while (itr.hasNext()) {
				f = itr.next();
				File file = new File(f.getFilePath());
				bio = new BrowseItemOptions();

				if (file.canRead()) {
					bio.setFilePath(file.getPath());

					if (file.isDirectory()) {
						path.add(file.getPath());
						item.add(file.getName() + "/");
						bio.setFileName(file.getName() + "/");
						bio.setFileDate(sdfDate.format(file.lastModified()));
						bio.setFileType(0);
						bIOList.add(bio);
					} else {
						if(file.getName().toUpperCase().contains(searchString.toUpperCase()))
						{
							path.add(file.getPath());
							bio.setFileName(file.getName());
							item.add(file.getName());
							bio.setFileSize((file.length()/1024) + " KB");
							bio.setFileDate(sdfDate.format(file.lastModified()));
							bio.setFileType(1);
							bIOList.add(bio);
						}
					}
				}	
			}		
		}		catch (ConcurrentModificationException e) {
			// Items gathered before the exception stay, and the adapter is still notified below.
			System.err.println("ConcurrentModificationException");
		}
		fileListArrayAdapter.notifyDataSetChanged();
	}
	


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		

		// Works because path is filled in the same steps as bIOList.
		File file = new File(path.get(position));


		// Tapping a directory does nothing.
		if (file.isDirectory()) 
		{
			
		} 
		else
		{

			MainActivity.selectionMade = true;
			MainActivity.selectionPath = file.getPath();
			
			finish();
		}

	}

	String fileFilter = "";
	
	private ProgressDialog dialog = null;
	Task task = null;
	private List<BrowseItemOptions> bIOList = new ArrayList<BrowseItemOptions>();
	private ArrayAdapter<BrowseItemOptions> fileListArrayAdapter = null;

	private class Task extends AsyncTask<Void, List<FileInfo>, List<FileInfo>> {
		
		@Override
		protected List<FileInfo> doInBackground(Void... s) {
	
			String sdCardPath = AuthService.getSDCardPath();
			
			List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
			listf(sdCardPath, fileInfoList);
			return fileInfoList;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(List<FileInfo>... fileListArray) {

			super.onProgressUpdate(fileListArray);
		}

		
		
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ListFileList.this);
			dialog.setMessage("Loading Files...");
			dialog.show();

			super.onPreExecute();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			
		}

		@Override
		protected void onPostExecute(List<FileInfo> fileInfoList) {
			super.onPostExecute(fileInfoList);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			loadList(searchString);
		}

		
		/**
		 * Walks directories depth-first. productCount is local to each call, so the 100000 limit
		 * counts files per directory rather than in total. After each added file the whole list is
		 * stored again in DataStorage.
		 */
		public void listf(String directoryName, List<FileInfo> files) {
			
		    File directory = new File(directoryName);
		    File[] flist = directory.listFiles();
		    int productCount = 0;
		    if(flist != null)
		    {
		    	File file = null;
		    	for (int i=0; i<flist.length; i++) 
		    	{
		    		file = flist[i];
		    		if (file != null && file.isFile()) 
		    		{
		    	    	String name = file.getName();
			    	  	String extension = null;
			    	  	
				    	int ii = name.lastIndexOf(".");
				    	// As in the grid screen, a dot at index 0 or 1 yields no extension.
				    	if (ii > 1)
				    	{
				    		extension = name.substring(ii);
				    	}
				    	  
		    	    	if (fileFilter.trim().length() == 0 || (extension != null && fileFilter.toUpperCase().contains("|" + extension.toUpperCase() + "|"))) 
		    	    	{
		    	    		if (productCount >= 100000)
		    	    		{
		    	    			return;
		    	    		}
		    	    		
		    	    		
		    	    		files.add(new FileInfo(file.getName(), file.getAbsolutePath()));
		    	    		productCount++;
		    	    		DataStorage.setFileInfoList(files);
		    	    	} 
		    		} 
		    		else if (file.isDirectory()) 
		    		{
		    	        listf(file.getAbsolutePath(), files);
		    	    }
		        }
		    }
		}
	}
}
