/*
 * Lets the user browse an SMB share with jcifs and pick one file. The file is downloaded to
 * temporary storage and handed back through MainActivity's static selection fields. A Task lists
 * the location in the launching intent's "host" extra, filling the adapter entry by entry and
 * recording each row's URL in the shared path list, so a click can map list position to a remote
 * path. Directory clicks and back navigation cancel the running Task and start a new one, while
 * file clicks run DownloadFileAsync, whose progress dialog is built by onCreateDialog. An
 * authentication failure opens a login dialog that restarts the activity at the current location.
 */
package net.obletra.fileselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import net.syterio.services.AuthService;

public class NetworkBrowseListNewBackup extends ListActivity {
	
	/**
	 * Created by onCreateDialog the first time the download dialog is shown; DownloadFileAsync
	 * uses it to report progress and dismisses it on cancel.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog
	 * only for this id.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	
	private ArrayAdapter<BrowseItemOptions> adapter = null;
	/**
	 * Display names that run parallel to path; each Task rebuilds both, adding one entry to each
	 * for every published row.
	 */
	private List<String> item = new ArrayList<String>();
	/**
	 * Remote URLs indexed by list position, so path.get(i) is the URL of row i; onListItemClick
	 * reads it with the clicked position.
	 */
	private List<String> path = new ArrayList<String>();
	/**
	 * Backing list for the adapter, replaced in each Task's onPreExecute and appended to on the UI
	 * thread in onProgressUpdate.
	 */
	private List<BrowseItemOptions> bIOList = null;
	
	private DownloadFileAsync downloadFileAsync = null;
	
	/**
	 * Parent URL of the location being listed, set by Task; it is the target for going one level
	 * up and lets onBackPressed decide when to leave.
	 */
	private String filePath = "";
	/**
	 * URL of the location being listed; showLogin also restarts the activity here.
	 */
	private String currPath = "";
	private String host = "";
	private ImageView ivBack = null;
	private TextView tvPath = null;
	
	/**
	 * Counts back presses that navigated up; onBackPressed leaves once the parent is the host and
	 * this has reached 2, then resets it to 1.
	 */
	private int backCounter = 1;
	
	private ProgressBar progressBar = null;
	
	/**
	 * The listing task currently feeding the adapter; every navigation flags it cancelled before
	 * replacing it.
	 */
	private Task task = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         final Bundle bundle = this.getIntent().getExtras();
         host = "";
		 if(bundle != null) {
	         host = bundle.getString("host");
		 }
		        
        List<BrowseItemOptions> browseItemOptions = new ArrayList<BrowseItemOptions>();
	 
        
        setContentView(R.layout.browse_list);
     
        tvPath = (TextView) findViewById(R.id.textViewBrowseListPath);
        ivBack = (ImageView) findViewById(R.id.buttonBrowseListBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBarBrowseList);
         
        ivBack.setOnClickListener(backButtonHandler);

		task = new Task();
		try {
			// Only the path of f matters, because Task rebuilds the SmbFile from that path with
			// AuthService credentials when present.
			SmbFile f = new SmbFile(host);
			
			task.setIsCancled(false);
			task.execute(f);
		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException - " + e);
		}
    }
     
     View.OnClickListener backButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getOneLevelUp();
		}
	};
     
    @Override
    public void onBackPressed() {
    	// Stops the running listing from adding rows before deciding whether to leave or go up.
    	task.setIsCancled(true);
    	
    	System.out.println("back has been pressed");
    	if(filePath.equals(host) && backCounter == 2) {		// Upto host
    		backCounter = 1;
    		super.onBackPressed();
    		return;
    	} else if(filePath.equals("smb://")) {
    		backCounter = 1;
    		super.onBackPressed();
    		return;
    	}
    	
		// Otherwise the press is counted and the parent is listed.
		backCounter++;
		
		getOneLevelUp();
    	
    	return;
    }
    
    /**
     * Lists filePath, the parent of the location last listed, in a fresh Task; the old Task is
     * flagged first so its remaining entries are dropped.
     */
    private void getOneLevelUp() {
		SmbFile f = null;
		try {
		
		task.setIsCancled(true);
		task = new Task();
		if(AuthService.userAuth == null) {
			f = new SmbFile(filePath);
		} else {
			f = new SmbFile(filePath, AuthService.userAuth);
		}
		
		// Auth and I/O failures surface in the task, which asks for credentials on an auth failure.
		task.setIsCancled(false);
		task.execute(f);
		
		}catch(Exception e) {
			System.out.println("Exceptions e - " + e.getMessage());
			e.printStackTrace();
 		}
		
	}
    
    /**
     * Lists one SMB directory off the UI thread and streams each readable entry to the adapter as
     * a BrowseItemOptions; its result value is always null.
     */
    public class Task extends AsyncTask<SmbFile, BrowseItemOptions,BrowseItemOptions> {
    	/**
    	 * Set from the UI thread while the loop runs in the background, hence volatile; checked
    	 * for each entry and in onProgressUpdate.
    	 */
    	private volatile boolean isCancled = false;
    	/**
    	 * Parent of the previous entry in this task; when the parent changes, the shared path and
    	 * item lists are cleared.
    	 */
    	private String strPath = "";
    	
    	private void setIsCancled(boolean isCancled) {
			this.isCancled = isCancled;
		}

		@Override
        protected void onPreExecute() {
    		progressBar.setVisibility(View.VISIBLE);
    		// Each task gets a fresh list and adapter, so rows from an earlier listing are not
    		// kept.
    		bIOList = new ArrayList<BrowseItemOptions>();
    		
    		adapter = new BrowseFileArrayAdapter(NetworkBrowseListNewBackup.this, R.layout.browse_list_item_temp, bIOList);

    		setListAdapter(adapter);
        }
        
        @Override
        protected BrowseItemOptions doInBackground(SmbFile... params) {
        	List<String> items = new ArrayList<String>();
        	
        	try {
        		boolean paramsValid = params != null & params.length > 0;
        		
        		if(paramsValid) {
        			SmbFile f = params[0];
        			
			        // Set before listing so the path label, navigation up and the login restart
			        // all refer to this location.
			        currPath = f.getPath();
					
					filePath = f.getParent();
					// Widgets may only be touched on the main thread, so the label update is
					// posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					        tvPath.setText("Location: " + currPath);
						}
					});
        		}
		        
		        SmbFile f = null;
		        
		        // The listing always uses a file rebuilt from currPath, so AuthService credentials
		        // apply even when the caller passed an SmbFile without them.
		        if(AuthService.userAuth != null) {
		        	f = new SmbFile(currPath, AuthService.userAuth);
		        } else {
		        	f = new SmbFile(currPath);
		        }
		        
				SmbFile.setDefaultAllowUserInteraction(true);
		        // Authentication failures here land in the SmbAuthException handler below.
		        SmbFile[] smbFiles = f.listFiles();
		
		        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		        // Reassigned in the background, so onListItemClick indexes the rows of the newest
		        // listing.
		        item = new ArrayList<String>();
		        path = new ArrayList<String>();
		
		        for (SmbFile fLst : smbFiles) {
		        	
		        	System.out.println(isCancled);
		        	// A cancelled task stops listing; rows already shown stay until the next
		        	// onPreExecute replaces the adapter.
		        	if (isCancled) {
		        		break;
		        	}
		        	// Unreadable entries get no row but still update strPath below.
		        	if (!fLst.canRead()) {
					}	
		        	else {
		        		if(!strPath.equals(fLst.getParent())) {
		        			path.clear();
		    		        item.clear();
		        		}
		        	}
		        	strPath  = fLst.getParent();
		        	
		        	BrowseItemOptions bio = new BrowseItemOptions();
		        	
		        	if(fLst.isFile() && fLst.canRead()) {
		        		bio.setFilePath(fLst.getPath());
		        		bio.setFileName(fLst.getName());
						item.add(fLst.getName());
		        			        		
		        		// Size is shown in whole KB by integer division; for example, 1500 bytes
		        		// shows as 1 KB and 500 bytes as 0 KB.
		        		bio.setFileSize((fLst.length() / 1024) + " KB");
		        		bio.setFileDate(sdf.format(new Date(fLst.lastModified())));
		        		// Type 1 marks a file, which onListItemClick downloads.
		        		bio.setFileType(1);
		        		        		
			        	// path and item grow in the order rows are published, which keeps list
			        	// positions aligned with URLs.
			        	path.add(fLst.getPath());
			        	items.add(fLst.getName());
			        	
			        	publishProgress(bio);
		        	} else if(fLst.isDirectory() && fLst.canRead()) {
		        		// Directories get a trailing slash in their display name, no size, and
		        		// type 0, which onListItemClick opens as a directory.
		        		item.add(fLst.getName() + "/");
		        		
		        		bio.setFileName(fLst.getName() + "/");
		        		bio.setFileDate(sdf.format(new Date(fLst.lastModified())));
		        		bio.setFileType(0);
		        		        		
		        		path.add(fLst.getPath());
		        		items.add(fLst.getName());
			        	publishProgress(bio);
		        	}
		        }
        	} 
        	catch(SmbAuthException e) {
        		// Authentication failures open the login dialog; this handler precedes the
        		// SmbException one because it is the more specific type.
        		Log.e("SmbAuthException error1", e.getMessage());
        		e.printStackTrace();
        		showLogin();
     		} catch(SmbException e) {
     			Log.e("SmbException error2", e.getMessage());

     			// Other SMB errors show a dialog, posted to the UI thread because this runs in the
     			// background.
     			runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    new AlertDialog.Builder(NetworkBrowseListNewBackup.this)
					    .setIcon(R.drawable.ic_launcher)
					    .setTitle("Invalid Operation!!")
					    .setPositiveButton("OK", null)
					    .show();
					}
				});
     		}
     		catch(Exception e) {
     			Log.e("Exception error3", e.getMessage());
     		}

	        return null;
        }
        
        @Override
        protected void onProgressUpdate(BrowseItemOptions... values) {
        	// Rows from a task that was cancelled after publishing are dropped.
        	if(isCancled) {
        		return;
        	}
        	// When the shared lists hold exactly one entry, that is, the first row of a new
        	// listing, any other number of rows still in bIOList is cleared before this row is
        	// added.
        	if(path.size() == 1 && item.size() == 1 && bIOList.size() != 1) {
            	bIOList.clear();
            }
            		        	
        	bIOList.add(values[0]);
        	
        	adapter.notifyDataSetChanged();
        }
        
        @Override
        protected void onPostExecute(BrowseItemOptions result) {
        	// The listing arrives only through publishProgress, so completion just hides the
        	// spinner.
        	progressBar.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Asks for credentials on the UI thread; Login hands them to AuthService, or nulls for
	 * anonymous, and restarts this activity at currPath so the listing is retried.
	 */
	private void showLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NetworkBrowseListNewBackup.this);
				
				alertDialogBuilder.setTitle("Remote Host - Login");
				
				View v = LayoutInflater.from(NetworkBrowseListNewBackup.this).inflate(R.layout.login, null);
				// Set login.xml to alertdialog builder
				alertDialogBuilder.setView(v);
				
				final EditText userName = (EditText) v.findViewById(R.id.editTextUserName);
				final EditText password = (EditText) v.findViewById(R.id.editTextPassword);
				final CheckBox checkBoxAnyn = (CheckBox) v.findViewById(R.id.checkBoxAnonymous);
							
				// Setting Positive "Login" Button
				alertDialogBuilder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,int which) {
			                	
			                	String name = userName.getText().toString();
			                	String pass = password.getText().toString();
			                	
			                	if(checkBoxAnyn.isChecked()) {
			                		AuthService.ProvideLoginCredentials(null, null);
			                	} else {
			                		AuthService.ProvideLoginCredentials(name, pass);
			                	}
			                	
			                	//re-initiate current activity
			                	finish();
			    				// Finishing and relaunching with host set to currPath reruns
			    				// onCreate, which lists the same location with the new
			    				// credentials.
			    				startActivity(new Intent(NetworkBrowseListNewBackup.this, NetworkBrowseListNewBackup.class)
			    						.putExtra("host", currPath));
			                }
			            });
				
				// Checking anonymous disables the name and password fields, and unchecking enables
				// them again.
				checkBoxAnyn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(!isChecked) {
							userName.setEnabled(true);
							password.setEnabled(true);
						} else {
							userName.setEnabled(false);
							password.setEnabled(false);
						}
					}
				});
				// Showing Alert Message
				alertDialogBuilder.create().show();
			}
		});
	}


	@Override
	protected void onListItemClick(final ListView list, View v, final int position, long id) {
		
		try {
			SmbFile smbFile = null;
			BrowseItemOptions bio = (BrowseItemOptions)list.getItemAtPosition(position);
			
			// A directory row is listed by a new Task without credentials, because Task rebuilds
			// the file from its path with AuthService credentials.
			if(bio.getFileType() == 0) {
				task.setIsCancled(true);
				task = new Task();
				task.execute(new SmbFile(path.get(position)));
			} else {
				// A file is opened with AuthService credentials when they are set, since the
				// download reads it directly.
				if(AuthService.userAuth == null) {
					smbFile = new SmbFile(path.get(position));
	        	} else {
					smbFile = new SmbFile(path.get(position), AuthService.userAuth);
				}
				
				startDownload(smbFile);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startDownload(SmbFile smbFile) {
		 // Kept in a field so the progress dialog's cancel listener can cancel the latest
		 // download.
		 downloadFileAsync = new DownloadFileAsync();
		 downloadFileAsync.execute(smbFile);
	}

	/**
	 * Closes c if it is not null; a failing close is printed and otherwise ignored, so cleanup in
	 * the download's error path carries on.
	 */
	private static void closeQuietly(Closeable c) {
		if(c == null) {
			return;
		}
		try {
			c.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies one remote file to temporary storage with percent progress, then returns the local
	 * path to MainActivity and finishes the activity.
	 */
	class DownloadFileAsync  extends AsyncTask<SmbFile, String, String> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog calls onCreateDialog only the first time this id is shown and reuses that
            // dialog afterwards, so mProgressDialog is the dialog on screen.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
 
        @Override
        protected String doInBackground(SmbFile... params) {
        	File file = null;
        	OutputStream output = null;
        	SmbFileInputStream input = null;
        	
        	String tempStorage = AuthService.getSDCardPathForTempStorage();
        	try {
        		SmbFile smbFile = params[0]; 
        		 
        		// The local copy takes the remote file's name in the temporary storage directory;
        		// FileOutputStream replaces any existing file of that name.
        		file = new File(tempStorage + "/" + smbFile.getName());
        		output = new FileOutputStream(file);
        		  
        		 
        		int fileLength = (int)smbFile.length();
        		
        		// Downloading data
        		input = new SmbFileInputStream(smbFile);
        		byte[] data = new byte[1024];
        		long total = 0;
        		int count;
        		// Reads 1 KB chunks until read returns no bytes; percent is total*100/fileLength
        		// in long arithmetic, so a 4096-byte file reports 25 after the first chunk.
        		while ((count = input.read(data)) > 0) {
        			total += count;
                    // publishing the progress....
	            	publishProgress("" + (int) ((total * 100) / fileLength));
                    
        			output.write(data, 0, count);
        		}

        		input.close();
        		output.flush();
        		// closing streams
        		output.close();
        	}	catch (Exception e) {
				// On any failure both streams are closed and the task is cancelled, so onCancelled
				// dismisses the dialog and onPostExecute never hands back a path.
				e.printStackTrace();
				closeQuietly(input);
				closeQuietly(output);
				cancel(false);
				return null;
			}
        		
        	// Path of the local copy, which onPostExecute receives.
        	return file.getPath();
        }
 
        protected void onProgressUpdate(String... progress) {
        	Log.d("ANDRO_ASYNC", progress[0]);
        	// Runs on the UI thread; the string holds an integer from 0 to 100 for the horizontal
        	// bar.
        	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
       }
       
        @Override
        protected void onPostExecute(String file) {
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                
                //send selection back
                
                MainActivity.selectionMade = true;
				// The selection goes back through MainActivity's static fields before this
				// activity finishes.
				MainActivity.selectionPath = file;
				
				finishMe();
        }
        
        @Override
		protected void onCancelled() {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					System.out.println("Set for cancle");
					downloadFileAsync.cancel(true);
				}
			});
			return mProgressDialog;
		default:
			return null;
		}
	}
     
    public void finishMe() {
    	finish();
    }
}
