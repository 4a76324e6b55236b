/*
 * Browses an SMB share over jcifs and lets the user either open a subfolder or download a file for
 * selection. onCreate takes the "host" extra and starts Task. Task lists that folder in the
 * background and streams each readable entry into the list adapter. Clicking a folder starts a new
 * instance of this activity for that path. Clicking a file runs DownloadFileAsync, which copies
 * the file to local temp storage, publishes its path through MainActivity's static fields and
 * finishes. An authentication failure opens a login dialog, which stores credentials in
 * AuthService and restarts the activity at the current path.
 */
package net.obletra.fileselector;

import android.annotation.SuppressLint;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import net.syterio.services.AuthService;

public class NetworkBrowseListNew extends ListActivity {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Adapter over bIOList; each Task run replaces both in onPreExecute, so rows from an earlier
	 * listing never persist.
	 */
	private ArrayAdapter<BrowseItemOptions> adapter=null;
	/**
	 * Display names kept parallel to path; both are rebuilt by the background listing.
	 */
	private List<String> item=new ArrayList<String>();
	/**
	 * Full SMB paths in the same order as the rows, so onListItemClick can look up a clicked row's
	 * target by position; each published row adds exactly one entry here.
	 */
	private List<String> path=new ArrayList<String>();
	private List<BrowseItemOptions> bIOList=null;
	private DownloadFileAsync downloadFileAsync = null;
	/**
	 * Parent of the folder being listed, written by Task on its background thread.
	 */
	private String filePath = "";
	/**
	 * Folder being listed; also the path the login dialog reopens after credentials change.
	 */
	private String currPath="";
	private String host="";
	private ImageView ivBack;
	private TextView tvPath;
	private ProgressDialog mProgressDialog;	
	private int backCounter = 1;
	/**
	 * Raised by the back button or back key; the listing loop checks it before each entry and
	 * stops early.
	 */
	private boolean isCancle = false;
	private ProgressBar progressBar = null;
	private Task task = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(1);
		Bundle bundle=this.getIntent().getExtras();
		// Resets host so a launch without extras gets an empty URL rather than a previous value.
		host = "";
		if(null != bundle)
		{
			host=bundle.getString("host");
		}

		List<BrowseItemOptions> listBrowseItem=new ArrayList<BrowseItemOptions>();

		setContentView(R.layout.browse_list);
		tvPath = (TextView) findViewById(R.id.textViewBrowseListPath);
		ivBack = (ImageView) findViewById(R.id.buttonBrowseListBack);
		progressBar = (ProgressBar) findViewById(R.id.progressBarBrowseList);
		ivBack.setOnClickListener(backButtonHandler);
		task = new Task();

		SmbFile smbFileTmp;
		// The SmbFile is built with no credentials here, but Task rebuilds it from currPath with
		// AuthService.userAuth when credentials exist.
		try
		{
			smbFileTmp = new SmbFile(host);
			task.setIsCancled(false);
			task.execute(smbFileTmp);	

		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException - "+e);
		}
	}

	android.view.View.OnClickListener backButtonHandler = new android.view.View.OnClickListener() 
	{
		public void onClick(View v) 
		{	
			// Flags the listing loop to stop, because finish alone does not end a running
			// background task.
			isCancle = true;
			finish();
		}
	};

	public void onBackPressed()
	{
		isCancle = true;
		super.onBackPressed();
	}
	private void getOneLevelUp()
	{
		try
		{
			// A new Task is needed because an AsyncTask instance can execute only once.
			Task task = new Task();
			SmbFile obj;
			if (null == AuthService.userAuth){
				obj = new SmbFile(filePath);				
			}else{
				obj = new SmbFile(filePath, AuthService.userAuth);
			}	
			// These calls throw before the task starts if the parent is unreachable or needs
			// credentials, and both catches only log.
			obj.canRead();
			obj.listFiles();
			task.setIsCancled(false);
			task.execute(obj);
		}
		catch (SmbAuthException e) {
			System.out.println("SmbAuthExceptions e - "+e.getMessage());
			e.printStackTrace();			
		}
		catch (Exception e) {
			System.out.println("Exceptions e - "+e.getMessage());
			e.printStackTrace();			
		}
	}
	private void showLogin()
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{  
				AlertDialog.Builder builder=new AlertDialog.Builder(NetworkBrowseListNew.this);
				builder.setTitle("Remote Host - Login");

				LayoutInflater inflater =  LayoutInflater.from(NetworkBrowseListNew.this);
				View view=inflater.inflate(R.layout.login, null);
				builder.setView(view);				
				// Looked up once so the OK and checkbox listeners share the same field instances.
				final EditText userName=(EditText) view.findViewById(R.id.editTextUserName);
				final EditText password=(EditText) view.findViewById(R.id.editTextPassword);
				final CheckBox checkBoxAnyn=(CheckBox) view.findViewById(R.id.checkBoxAnonymous);	

				builder.setPositiveButton("Login", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialogsave, int which) 
					{
						String name=userName.getText().toString();
						String pass=password.getText().toString();

						// Anonymous login passes null credentials to AuthService, whatever was
						// typed.
						if( checkBoxAnyn.isChecked() )
						{
							AuthService.ProvideLoginCredentials(null, null);
						}
						else
						{
							AuthService.ProvideLoginCredentials(name, pass);
						}
						// Restarts this activity at currPath so the new Task lists it again with
						// the stored credentials.
						finish();
						startActivity(new Intent(NetworkBrowseListNew.this,NetworkBrowseListNew.class).putExtra("host", currPath));						
					}
				});

				checkBoxAnyn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{									
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						if(isChecked == false)
						{
							userName.setEnabled(true);
							password.setEnabled(true);
						}
						else
						{
							userName.setEnabled(false);
							password.setEnabled(false);
						}						
					}
				});							
				AlertDialog alert=builder.create();
				alert.show();
			}
		});					
	}

	protected void onListItemClick(ListView l, View view, int position, long id)
	{
		try
		{
			BrowseItemOptions bio = (BrowseItemOptions) l.getItemAtPosition(position);

			// Type 0 marks folders and 1 marks files, as set by Task.doInBackground.
			if (bio.getFileType() == 0)
			{
				Intent i=new Intent(NetworkBrowseListNew.this,NetworkBrowseListNew.class);
				i.putExtra("host", path.get(position));
				startActivity(i);
			}			
			else
			{
				if (null == AuthService.userAuth)
				{
					// Downloads use the stored credentials only when AuthService holds some.
					startDownload(new SmbFile(path.get(position)));
				}
				else
				{
					startDownload(new SmbFile(path.get(position), AuthService.userAuth));	
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDownload(SmbFile smbFile)
	{		
		downloadFileAsync = new DownloadFileAsync();
		downloadFileAsync.execute(smbFile);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) 
		{
		case DIALOG_DOWNLOAD_PROGRESS:
			
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable by touch or the back key, so the Cancel button is the only way to
			// abort.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					
					// cancel(true) interrupts the worker; the read loop also checks isCancelled
					// between chunks.
					downloadFileAsync.cancel(true);
					dialog.dismiss(); 					
				}
			});
			mProgressDialog.show();
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					System.out.println("Set for cancle");
					downloadFileAsync.cancel(true);
				}
			});
			return mProgressDialog;
		default:
			return null;
		}
	}

	class DownloadFileAsync extends AsyncTask<SmbFile, Integer, String> 
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The first call builds the dialog through onCreateDialog.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(SmbFile... aurl) 
		{
			int count;
			File file = null;
			String tempFilePath = "";
			String localPath = AuthService.getSDCardPathForTempStorage();
			OutputStream output = null;
			SmbFileInputStream input = null;
			try 
			{
				SmbFile smbFile = aurl[0];					
				// The local copy keeps the remote file name, so a second download of the same name
				// overwrites the earlier one.
				file = new File(localPath + "/" + smbFile.getName());                

				output = new FileOutputStream(file);

				// Total size for the progress bar; each chunk publishes the running total and this
				// size.
				int length = (int) smbFile.length();
				input = new SmbFileInputStream(smbFile);				
				byte data[] = new byte[8192];
				int total = 0;

				// A cancelled download stops reading.
				while (!isCancelled() && (count = input.read(data)) > 0)
				{
					total += count;
					// publishing the progress....
					publishProgress(total, length);
					output.write(data, 0, count);
				}

				input.close();
				output.flush();
				output.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// A failed download closes both streams and publishes no selection.
				try { if (input != null) input.close(); } catch (Exception e1) { }
				try { if (output != null) output.close(); } catch (Exception e1) { }
				// Marking the task cancelled makes AsyncTask call onCancelled instead of
				// onPostExecute, so no selection is set.
				cancel(false);
				return null;
			}
			tempFilePath = file.getPath();

			return tempFilePath;
		}
		protected void onProgressUpdate(Integer... progress) 
		{
			Log.d("ANDRO_ASYNC",progress[0]+"");						
			// The maximum is reset on every update from the length sent with each progress value.
			mProgressDialog.setMax(progress[1]);
			mProgressDialog.setProgress((int)progress[0]); 									
		}

		@Override
		protected void onPostExecute(String tempFilePath) 
		{            	 
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			// These static fields are the hand-off to MainActivity; they are set only on a
			// download that was not cancelled.
			MainActivity.selectionMade = true;
			MainActivity.selectionPath = tempFilePath;
			finishMe();
		}

		@Override
		protected void onCancelled() 
		{
			// The dialog is dismissed directly because cancellation skips onPostExecute.
			if(null != mProgressDialog)
			{
				mProgressDialog.dismiss();
			}
		}		
	}

	public void finishMe()
	{
		finish();
	}

	public class Task extends AsyncTask<SmbFile, BrowseItemOptions, BrowseItemOptions> 
	{
		private boolean isCancled = false;
		/**
		 * Parent of the last entry seen; it starts empty, so the first readable entry always
		 * clears item and path.
		 */
		private String strPath = "";
		private void setIsCancled(boolean isCancled)
		{
			this.isCancled = isCancled;
		}
		@Override
		protected void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			// A fresh list and adapter for each run, attached on the UI thread before any rows are
			// published.
			bIOList = new ArrayList<BrowseItemOptions>();
			adapter = new BrowseFileArrayAdapter(NetworkBrowseListNew.this, R.layout.browse_list_item_temp,bIOList);
			setListAdapter(adapter);			
		}
		@SuppressLint("SimpleDateFormat")
		@Override
		protected BrowseItemOptions doInBackground(SmbFile... urls) 
		{	
			BrowseItemOptions bio;
			List<String> tmparrListBrowseItem=new ArrayList<String>();	
			try 
			{
				boolean cont = urls != null & urls.length > 0;
				SmbFile smbFile = null;				
				SmbFile[] files = new SmbFile[0]; 
				if(cont)
				{
					smbFile = urls[0];
					// The location label must be set through runOnUiThread because this runs on
					// the worker thread.
					currPath=smbFile.getPath();
					filePath=smbFile.getParent();
					runOnUiThread(new Runnable() 
					{			
						@Override
						public void run() 
						{
							tvPath.setText("Location: "+ currPath);
						}
					});					
				}
				SmbFile smbFileTmp = null;			
				if (null == AuthService.userAuth)
				{
					smbFileTmp = new SmbFile(currPath);
				}
				else
				{
					smbFileTmp = new SmbFile(currPath, AuthService.userAuth);
				}
				// Sets a global jcifs default, so it affects every SmbFile created afterwards.
				SmbFile.setDefaultAllowUserInteraction(true);	
				files = smbFileTmp.listFiles();
				SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				item=new ArrayList<String>();
				path=new ArrayList<String>();
				for(SmbFile file:files)
				{
					if(isCancle) return null;
					// a new parent directory starts a fresh listing
					if(file.canRead() && !strPath.equals(file.getParent()))
					{
						path.clear();
						item.clear();
					}
					strPath = file.getParent();
					bio = new BrowseItemOptions();				
					// Unreadable entries are skipped entirely, so they get neither a row nor a
					// path entry, which keeps positions aligned.
					if(file.isFile() && file.canRead())
					{
						bio.setFilePath(file.getPath());
						bio.setFileName(file.getName());	
						item.add(file.getName());							
						// Size is shown in whole kilobytes, truncated; a 1500-byte file shows "1
						// KB".
						bio.setFileSize(file.length()/1024+" KB");
						bio.setFileDate(sdf.format(file.lastModified()));
						bio.setFileType(1);
						path.add(file.getPath());
						tmparrListBrowseItem.add(file.getName());
						publishProgress(bio);
					}
					else if(file.isDirectory() && file.canRead())
					{
						item.add(file.getName()+"/");
						bio.setFileName(file.getName()+"/");							
						bio.setFileDate(sdf.format(file.lastModified()));
						bio.setFileType(0);
						path.add(file.getPath());
						tmparrListBrowseItem.add(file.getName());
						publishProgress(bio);
					}
				}
			}			
			catch (SmbAuthException e) 
			{
				Log.e("SmbAuthException error1", e.getMessage());
				e.printStackTrace();
				// Login is shown on the UI thread by showLogin itself, and the listing ends with
				// whatever rows were already published.
				showLogin();				
			}
			catch(SmbException e)
			{
				Log.e("SmbException error2", e.getMessage());
				runOnUiThread(new Runnable() 
				{			
					@Override
					public void run() 
					{
						new AlertDialog.Builder(NetworkBrowseListNew.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("Invalid Operation!!")            
						.setPositiveButton("OK", null)
						.show();
					}
				});								
			}
			catch (Exception ex) {
				Log.e("Exception error3", ex.getMessage());
			}	



			return null;
		}

		@Override
		protected void onProgressUpdate(BrowseItemOptions... items)
		{
			// When item and path hold exactly one entry, a new parent listing has just started, so
			// any rows already shown are cleared before the first one is added. The sizes are read
			// when the update runs on the UI thread.
			if(path.size()==1 && item.size()==1 && bIOList.size()!=1)
			{
				bIOList.clear();
			}

			bIOList.add(items[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(BrowseItemOptions file) 
		{   
			// Runs after the loop finishes or breaks off, since doInBackground always returns
			// null.
			progressBar.setVisibility(View.INVISIBLE);
		}		
	}	
}
