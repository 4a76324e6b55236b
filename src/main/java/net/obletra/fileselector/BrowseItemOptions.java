/*
 * Plain holder for one browser row: display strings for name, path, size and date, the raw size
 * and time used by the sort comparators, a type code, and the checkbox state the adapter reads and
 * writes.
 */
package net.obletra.fileselector;

public class BrowseItemOptions {
	String fileName ="";					//file Name
	String filePath ="";					//complete Path
	String fileSize ="";		//File size
	String fileDate ="";
	long fileDateRaw=0;
	/**
	 * BrowseFileList sets 0 for a folder and 1 for a file; the adapter hides the checkbox for 2
	 * and above.
	 */
	int fileType = 0;
	boolean checked;
	long fileSizeRaw = 0;
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}
	public void setFileDateRaw(long fileDateRaw) {
		this.fileDateRaw = fileDateRaw;
	}
	public long getFileDateRaw() {
		return fileDateRaw;
	}
	/**
	 * Leaves size, date, raw values and type at their field defaults, so such an item counts as a
	 * folder (type 0).
	 */
	public BrowseItemOptions(String fName,String fPath) {
		this.fileName = fName;
		this.filePath =fPath;
		this.checked=false;
	}
	public BrowseItemOptions(){
		this.fileSize=this.fileName=this.filePath=this.fileDate="";
		this.fileDateRaw=0;
		this.fileSizeRaw=0;
		this.fileType=0;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileType(int ft) {
		this.fileType=ft;
	}
	public String getFilePath() {
		return filePath;
	}
	
	public String getFileSize() {
		return fileSize;
	}
	public long getFileSizeRaw() {
		return fileSizeRaw;
	}
	
	public void setFileSizeRaw(long fileSizeRaw) {
		this.fileSizeRaw = fileSizeRaw;
	}
	
	public String getFileDate() {
		return fileDate;
	}
	public int getFileType() {
		return fileType;
	}
	
}
