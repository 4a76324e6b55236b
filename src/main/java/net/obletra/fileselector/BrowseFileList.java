/*
 * Activity that lets the user walk the SD card folder tree and pick one file, or several when
 * multi-select is on, handing the result back through static fields on MainActivity before
 * finishing. getDir is the single render path: it lists a directory into bIOList, sorts it by
 * sortOrder and installs a fresh adapter. The sort dialog, the view dialog, the back button, the
 * back key and folder taps all end in getDir. lastRenderedPath holds the shown folder for
 * re-rendering, and filePath holds its parent for going up.
 */
package net.obletra.fileselector;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.syterio.services.AuthService;

public class BrowseFileList extends ListActivity {
	
	/**
	 * Backing list for the adapter; cleared and refilled by each getDir, and read by position in
	 * okClicked and onListItemClick.
	 */
	List<BrowseItemOptions> bIOList = new ArrayList<BrowseItemOptions>();
	private String filePath;
	private ImageView ivBack;
	private List<String> item = null;
	private List<String> path = null;
	private String root;
	private TextView tvPath;
	private ProgressBar progressBar = null;
	private String lastRenderedPath="";
	Context ct;
	/**
	 * Index into the sort dialog's choices, matching the checks in getDir; 4 means by name, the
	 * starting order.
	 */
	int sortOrder=4;
	View.OnClickListener sortClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			CharSequence[] vs = {"Newest to Oldest","Oldest to Newest","Biggest to Smallest","Smallest to Biggest","By Name"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ct);
			builder.setTitle("Sort:")
			       .setItems(vs , new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               // The 'which' argument contains the index position of the selected item
			        	   sortOrder = which;
			        	   // Re-lists the current folder so the chosen order takes effect.
			        	   getDir(lastRenderedPath);
			           }
			    });
			builder.show();
			
		}
   };
	View.OnClickListener okClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			okClicked();
		}
	};
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ct=this;
		Log.e("FILE SEL", "IN BROWSER");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_list);
		
		tvPath = (TextView) findViewById(R.id.textViewBrowseListPath);
		ivBack = (ImageView) findViewById(R.id.buttonBrowseListBack);
		
		root = AuthService.getSDCardPath();		
		progressBar = (ProgressBar)findViewById(R.id.progressBarBrowseList);
		
		getDir(root);
		ivBack.setOnClickListener(backButtonHandler);
		
		ImageView iv = (ImageView)findViewById(R.id.btnFileOK);
		iv.setOnClickListener(okClick);
		// The OK button only matters for multi-select; in single-select a tap on a file finishes
		// straight away.
		if(ListFileListNew.withMultiSelect==false){
			iv.setVisibility(View.INVISIBLE);
		}else{
			iv.setVisibility(View.VISIBLE);
		}
		ImageView ivSort = (ImageView)findViewById(R.id.btnFileSort);
		ivSort.setOnClickListener(sortClick);
		
		ImageView ivView = (ImageView)findViewById(R.id.btnFileView);
		ivView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				CharSequence[] vs = {"Details with Thumbnail","Details Only"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ct);
				builder.setTitle("Select View:")
				       .setItems(vs , new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				               // The 'which' argument contains the index position of the selected item
				        	   if(which==0){
				        		   // The adapter reads this static flag for each row, so
				        		   // re-rendering applies the chosen view to every row.
				        		   ListFileListNew.withThumbnails=true;
				        		   getDir(lastRenderedPath);
				        	   }else if(which==1){
				        		   ListFileListNew.withThumbnails=false;
				        		   getDir(lastRenderedPath);
				        	   }
				           }
				    });
				builder.show();
			}
	   });
	}

	/**
	 * Two passes: the first counts checked items to size the array, the second copies their paths
	 * in the current sorted order. With nothing checked, selectionMade is false and multiSelection
	 * is left untouched.
	 */
	public void okClicked(){
		
		int cnt=0;
		int tc = bIOList.size();
		for(int i=0;i<tc;i++){
			if(bIOList.get(i).isChecked()==true){
				cnt++;
			}
		}
		if(cnt==0){
			MainActivity.selectionMade=false;
		}else{
			MainActivity.selectionMade=true;
			MainActivity.multiSelection=new String[cnt];
			cnt=0;
			for(int i=0;i<tc;i++){
				BrowseItemOptions bi = bIOList.get(i);
				if(bi.isChecked()==true){
					MainActivity.multiSelection[cnt]=bi.getFilePath();
					cnt++;
				}
			}
		}
		this.finish();
		
	}
	@Override
	public void onBackPressed() {
		// filePath is the parent of the shown folder; when it is null or "/" the back key leaves
		// the activity, otherwise it moves up one level.
		if (filePath == null||filePath.equals("/")) {
			super.onBackPressed();
			return;
		}
		getDir(filePath);
	}
	
	private void getDir(String dirPath) {
		if(dirPath==null){
			return;
		}
		// Stored before listing so sort and view changes redraw this same folder.
		lastRenderedPath=dirPath;
		
		progressBar.setVisibility(View.VISIBLE);
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles() returns null for unreadable or missing directories
		if(files==null){
			// An empty array lets the rest run, so the folder shows as an empty list.
			files = new File[0];
		}
		// The parent of "/sdcard/Music" is "/sdcard"; for "/" it is null.
		filePath = f.getParent();
		tvPath.setText("Location: " + dirPath);
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		bIOList.clear();
		BrowseItemOptions bio2 = new BrowseItemOptions();
		bio2.setFileName("Back");
		bio2.setFilePath("Back");
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			BrowseItemOptions bio = new BrowseItemOptions();
			path.add(file.getPath());
			bio.setFilePath(file.getPath());
			if (file.isDirectory()) {
				item.add(file.getName() + "/");
				bio.setFileName(file.getName()+"/");
				bio.setFileDate(sdf.format(file.lastModified()));
				bio.setFileType(0);
				// Size in whole KB by integer division: 1536 bytes gives "1 KB", and anything
				// under 1024 bytes gives "0 KB".
				bio.setFileSize((file.length()/1024) + " KB");
				bio.setFileSizeRaw((file.length()/1024));
				// This second setFileDate overwrites the sdf value, so rows show the device's
				// locale date and time format.
				bio.setFileDate(DateFormat.getDateFormat(this).format(file.lastModified()) + " " + (DateFormat.getTimeFormat(this).format(file.lastModified())));
				bio.setFileDateRaw(file.lastModified());
			}else{
				bio.setFileName(file.getName());
				item.add(file.getName());
				bio.setFileSize((file.length()/1024) + " KB");
				bio.setFileDate(sdf.format(file.lastModified()));
				bio.setFileType(1);
				bio.setFileSize((file.length()/1024) + " KB");
				bio.setFileSizeRaw((file.length()/1024));
				bio.setFileDate(DateFormat.getDateFormat(this).format(file.lastModified()) + " " + (DateFormat.getTimeFormat(this).format(file.lastModified())));
				bio.setFileDateRaw(file.lastModified());
			}
			
			bIOList.add(bio);
		}
		
		// At most one of these matches; a sortOrder outside 0 to 4 keeps the order listFiles
		// returned.
		if(sortOrder==0){
			Collections.sort(bIOList,new CompareBioDateNtoO());
		}
		if(sortOrder==1){
			Collections.sort(bIOList,new CompareBioDateOtoN());
		}
		if(sortOrder==2){
			Collections.sort(bIOList,new CompareBioSizeBtoS());
		}
		if(sortOrder==3){
			Collections.sort(bIOList,new CompareBioSizeStoB());
		}
		if(sortOrder==4){
			Collections.sort(bIOList,new CompareBioName());
		}
		
		
		Log.e("FILE SEL", " Sorting with "+sortOrder);
		// A new adapter on each render; its constructor reuses the static loaders already built.
		BrowseFileArrayAdapter adapter = new BrowseFileArrayAdapter(this, R.layout.browse_list_item_temp, bIOList);		
		setListAdapter(adapter);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	View.OnClickListener backButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getDir(filePath);
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes bIOList directly, the same list the adapter's getItem reads.
		File file = new File(bIOList.get(position).getFilePath());
		if (file.isDirectory()) {
			if (file.canRead())
				getDir(bIOList.get(position).getFilePath());
			else {
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("[" + file.getName() + "] folder can't be read!")
					.setPositiveButton("OK", null).show();
			}
		} else {
			
			// A tap on a file ends the selection at once, setting selectionPath rather than
			// multiSelection.
			MainActivity.selectionMade=true;
			MainActivity.selectionPath = file.getPath();
			finish();
			
		}
	}
	/**
	 * Every comparator here puts folders (type 0) ahead of other entries and orders within each
	 * group; this one by case-insensitive name.
	 */
	public class CompareBioName implements Comparator<BrowseItemOptions> {
	    public int compare(BrowseItemOptions emp1, BrowseItemOptions emp2) {
	    	if(emp1.getFileType()==0 && emp2.getFileType()!=0){
	    		return -1;
	    	}else if( emp1.getFileType()!=0 && emp2.getFileType()==0){
	    		return 1;
	    	}
	        return emp1.getFileName().toLowerCase().compareTo(emp2.getFileName().toLowerCase());
	        
	    }
	}
	public class CompareBioSizeStoB implements Comparator<BrowseItemOptions> {
	    public int compare(BrowseItemOptions emp1, BrowseItemOptions emp2) {
	    	if(emp1.getFileType()==0 && emp2.getFileType()!=0){
	    		return -1;
	    	}else if( emp1.getFileType()!=0 && emp2.getFileType()==0){
	    		return 1;
	    	}
	        // Compares whole-KB sizes, so files less than 1 KB apart can tie.
	        return (int) (emp1.getFileSizeRaw()-emp2.getFileSizeRaw());
	        
	    }
	}
	public class CompareBioSizeBtoS implements Comparator<BrowseItemOptions> {
	    public int compare(BrowseItemOptions emp1, BrowseItemOptions emp2) {
	    	if(emp1.getFileType()==0 && emp2.getFileType()!=0){
	    		return -1;
	    	}else if( emp1.getFileType()!=0 && emp2.getFileType()==0){
	    		return 1;
	    	}
	        return (int) (emp2.getFileSizeRaw()-emp1.getFileSizeRaw());
	        
	    }
	}
	public class CompareBioDateOtoN implements Comparator<BrowseItemOptions> {
	    public int compare(BrowseItemOptions emp1, BrowseItemOptions emp2) {
	    	if(emp1.getFileType()==0 && emp2.getFileType()!=0){
	    		return -1;
	    	}else if( emp1.getFileType()!=0 && emp2.getFileType()==0){
	    		return 1;
	    	}
	        // Milliseconds are cut to seconds before subtracting, so times within the same second
	        // compare as equal.
	        return (int) ((emp1.getFileDateRaw()/1000)-(emp2.getFileDateRaw()/1000));
	        
	    }
	}
	public static class CompareBioDateNtoO implements Comparator<BrowseItemOptions> {
	    public int compare(BrowseItemOptions emp1, BrowseItemOptions emp2) {
	    	if(emp1.getFileType()==0 && emp2.getFileType()!=0){
	    		return -1;
	    	}else if( emp1.getFileType()!=0 && emp2.getFileType()==0){
	    		return 1;
	    	}
	        return (int) ((emp2.getFileDateRaw()/1000)-(emp1.getFileDateRaw()/1000));
	        
	    }
	}
	
}
