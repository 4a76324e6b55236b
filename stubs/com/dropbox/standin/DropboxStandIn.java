package com.dropbox.standin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Dropbox sign-in and storage service, which can't be had here. Linking always
 * succeeds and is remembered in the app's preferences; the account's files are the files in the
 * app's "dropbox" folder, and a download copies one of them.
 */
public class DropboxStandIn {

	public static boolean isLinked(Context context) {
		return context.getSharedPreferences("dropbox", 0).getBoolean("linked", false);
	}

	public static void setLinked(Context context, boolean linked) {
		context.getSharedPreferences("dropbox", 0).edit().putBoolean("linked", linked).commit();
	}

	public static File[] listFiles(Context context) {
		File[] files = new File(context.getFilesDir(), "dropbox").listFiles();
		return files == null ? new File[0] : files;
	}

	public static File download(Context context, String name, File toFolder) throws IOException {
		File to = new File(toFolder, name);
		InputStream in = new FileInputStream(new File(new File(context.getFilesDir(), "dropbox"), name));
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		out.close();
		return to;
	}
}
