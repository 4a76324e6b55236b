/*
 * Keeps an in-memory index of the SD card's files, which other classes read through static fields
 * and getBioListBackup. A background thread rebuilds it once a minute while the screen is on, and
 * always on the first pass. Each pass records every folder that holds an image in photoPaths and
 * picks firstPhoto from the sorted list. The first pass also puts a FileObserver on each folder it
 * visits, and their events go through announceFile, which adds or removes entries in the current
 * bioList. onStart starts the thread; onDestroy interrupts it and stops the observers.
 */
package net.obletra.fileselector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syterio.services.AuthService;

public class ScanSDService extends Service {

	public static ArrayList<String> photoPaths = new ArrayList<String>();
	public static ArrayList<String> photoPathsTemp = new ArrayList<String>();
	public static String firstPhoto = "";

	private List<BrowseItemOptions> bioList = null;
	private static List<BrowseItemOptions> bioListBackup = null;


	public ScanSDService() {
	}

	/**
	 * Stays true until the first pass ends. It forces that pass to run even when the screen is off
	 * and limits observer registration to it.
	 */
	boolean firstScan = true;

	Thread genThread = new Thread() {

		public void run(){
			while(true){

				if( ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn()
						|| firstScan){

					String startPath = AuthService.getSDCardPath();

					// Each pass starts a new list; observers write into whichever list bioList
					// refers to when their event arrives.
					bioList = Collections.synchronizedList(new ArrayList<BrowseItemOptions>());
					System.out.println("setting biolist to bioListBackup ");
					photoPathsTemp = new ArrayList<String>();
					firstPhoto = "";
					// traverseSDCard returns the list it was given, so bioListBackup and bioList
					// are the same object after this line.
					bioListBackup = traverseSDCard(startPath, bioList);
					photoPaths = photoPathsTemp;
					firstScan = false;

					synchronized (bioList) {
						Collections.sort(bioList, new GridFileListNew.CompareBioDateNtoO());

						for(int i = 0; i < bioList.size(); i++){
							BrowseItemOptions bio = bioList.get(i);
							String filen = bio.fileName;
							int dotPos = filen.lastIndexOf(".");
							String ext = null;
							// An extension is taken only when the last dot is past index 1:
							// "ab.png" gives ".png", while "a.png" and ".png" give none.
							if (dotPos > 1) {
								ext = filen.substring(dotPos);
							}

							// The extension is wrapped in pipes, so ".JPG" becomes "|.jpg|" and
							// matches only a whole entry of the list.
							if(ext!=null && "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|".toLowerCase().contains("|" + ext.toLowerCase() + "|")){
								firstPhoto = bio.filePath;
								break;
							}
						}
					}


				}

				try {
					// An interrupt is logged and ends the loop.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} 
			}

		}
	};

	@Override
	public void onCreate() {
		Log.e("FS SCANNER", "Starting scanner");        

	}

	@Override
	public void onDestroy() {
		genThread.interrupt();
		synchronized (fos) {
			for (FileObserver fo : fos) {
				fo.stopWatching();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	ArrayList<FileObserver> fos = new ArrayList<FileObserver>();

	public void onStart(Intent intent, int startid) {
		// The thread stays in its loop until the service is destroyed, so isAlive stays true
		// after the first start. Starting it twice would throw IllegalThreadStateException.
		if(!genThread.isAlive()){
			genThread.start();
		}
	}

	public void announceFile(String file, int event){
		// Any path with ".tmp" after its first character is ignored for both kinds of event.
		if (file.indexOf(".tmp")>0) return;
		if (event == FileObserver.CREATE){

			File f = new File(file);
			if(!f.isFile()){
				return;
			}

			String fileName = f.getName();
			String filePath = f.getPath();

			if(filePath.contains("/.")){
				return;
			}

			if(fileName.contains("thumb_")){
				return;
			}

			if(filePath.contains("/data/")){
				return;
			}

			String ext = null;

			int dotPos = fileName.lastIndexOf(".");
			if (dotPos > 1) {
				ext = fileName.substring(dotPos);
			}

			if(ext == null){
				return;
			}



			BrowseItemOptions bio = new BrowseItemOptions();
			bio.setFileName(fileName);
			// Integer division truncates: a file of 1536 bytes shows as "1 KB" with a raw size of
			// 1.
			bio.setFileSize(f.length()/1024 + " KB");
			bio.setFileSizeRaw(f.length()/1024);

			// Uses the device's locale date and time formats, unlike the fixed pattern used by
			// traverseSDCard.
			bio.setFileDate(DateFormat.getDateFormat(this).format(f.lastModified()) + " "+
					DateFormat.getTimeFormat(this).format(f.lastModified()));
			bio.setFileDateRaw(f.lastModified());

			bio.setFileType(1);
			bio.setFilePath(filePath);

			bioList.add(bio);

			if(ext!=null && "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|".toLowerCase().contains("|" + ext.toLowerCase() + "|")){
				firstPhoto = filePath;
			}

		}else{
			// Any event other than CREATE is treated as a removal of that path.
			Log.e("FILE Deleted", "FO "+file);

			File f = new File(file);

			synchronized (bioList) {
				for(int i = 0; i < bioList.size(); i++){
					if(bioList.get(i).getFilePath().equals(file)){
						Log.e("FILE found", "found and deleted!");
						// i-- makes the loop recheck the element that shifted into index i, so
						// every entry with that path is removed.
						bioList.remove(i);
						i--;
					}
				}
			}

		}
	}



	public List<BrowseItemOptions> traverseSDCard(String directoryName, List<BrowseItemOptions> bioList){

		File directory = new File(directoryName);

		// On every pass, skipped directories are neither watched nor descended into.
		if(directoryName.contains("/asec/") || directoryName.contains("/.") 
				|| directoryName.contains("/data/") ){
			return bioList;
		}
		// Observers are registered only on the first pass, so folders created later are not
		// watched.
		if(firstScan){

			FileObserver observer = new FileObserver (directoryName,
					FileObserver.CREATE | FileObserver.DELETE) // just monitor these two events as default is "ALL"
			{
				@Override
				public void onEvent(int event, final String fPath)
				{
					// fPath is relative to the watched folder, so it is joined to directoryName to
					// get the full path.
					announceFile(directoryName + "/" + fPath, event);
				}
			};

			observer.startWatching();
			synchronized (fos) {
				// This lock is shared with onDestroy. If the thread is already interrupted, the
				// observer is stopped here instead of being added to a list that onDestroy may
				// already have gone through.
				if (genThread.isInterrupted()) {
					observer.stopWatching();
				} else {
					fos.add(observer);
				}
			}
		}

		// get all the files from a directory
		File[] fList = directory.listFiles();

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// listFiles returns null for a folder that cannot be read, and then nothing is added for
		// it.
		if(fList != null){
			String previousDirectory = "";
			boolean dirFound = false;
			for (File file : fList) {

				if (file!=null && file.isFile()) {

					String fileName = file.getName();
					String filePath = file.getPath();

					if(filePath.contains("/.")){
						continue;
					}

					if(fileName.contains("thumb_")){
						continue;
					}

					if(filePath.contains("/data/")){
						continue;
					}

					String ext = null;

					int dotPos = fileName.lastIndexOf(".");
					if (dotPos > 1) {
						ext = fileName.substring(dotPos);
					}

					BrowseItemOptions bio = new BrowseItemOptions();

					// Files without an extension are skipped; the new object is simply dropped.
					if(ext!=null){
							// dirFound records a folder at most once, however many images it
							// holds; the path is added only after the loop.
							if(!dirFound && "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|".toLowerCase().contains("|" + ext.toLowerCase() + "|")){
								previousDirectory = directory.getPath();
								dirFound = true;
							}
						
							bio.setFileName(file.getName());
							bio.setFileSize(file.length()/1024 + " KB");
							bio.setFileSizeRaw(file.length()/1024);
							bio.setFileDate(sdf.format(file.lastModified()));
							bio.setFileDateRaw(file.lastModified());
							
							bio.setFileType(1);
							bio.setFilePath(file.getPath());
							
							bioList.add(bio);
						
					}

				}

				else if(file.isDirectory()){
					// The same list is passed down, so the walk is depth first and every entry
					// ends up in one list.
					traverseSDCard(file.getAbsolutePath(), bioList);
				}
			}

			if(dirFound){
				photoPathsTemp.add(previousDirectory);
			}
		}
		return bioList;
	}

	public static List<BrowseItemOptions> getBioListBackup(){
		// Before the first pass finishes, callers get a new empty list instead of null.
		if(bioListBackup != null){
			return bioListBackup;
		}
		else{
			return new ArrayList<BrowseItemOptions>();
		}
	}

}
