package net.syterio.bean;

/**
 * One file found by the local scan: its name and full path. id is the database row.
 */
public class FileInfo {
	private int id;
	private String fileName;
	private String filePath;

	public FileInfo() {
	}

	public FileInfo(String fileName, String filePath) {
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
