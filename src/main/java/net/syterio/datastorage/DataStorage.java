package net.syterio.datastorage;

import java.util.ArrayList;
import java.util.List;

import net.syterio.bean.FileInfo;

/**
 * Holds the files found by the last scan, shared between the scanning task and the list.
 */
public class DataStorage {
	private static List<FileInfo> fileInfoList = new ArrayList<FileInfo>();

	public static List<FileInfo> getFileList() {
		return fileInfoList;
	}

	public static void setFileInfoList(List<FileInfo> list) {
		fileInfoList = list;
	}
}
