/*
 * Stores indexed file names and paths, named search types and host-to-IP pairs in three SQLite
 * tables. Each public method opens the database, runs one statement or query, and closes it again
 * before returning, so no connection is held between calls. Readers map rows by column position,
 * which relies on the id, first text, second text order set in onCreate.
 */
package net.syterio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.syterio.bean.FileInfo;
import net.syterio.bean.SearchType;

public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Raising this value triggers onUpgrade, which drops all three tables, so every stored row is
	 * lost.
	 */
	private static final int DATABASE_VERSION 			= 3;
	private static final String DATABASE_NAME 			= "fileSelector";
	private static final String TABLE_FILEINFO 			= "fileinfo";
	private static final String TABLE_SEARCHTYPE 		= "searchtype";
	private static final String TABLE_HOSTLIST 			= "hostlist";
	private static final String ID 						= "id";
	private static final String FILE_NAME 				= "filename";
	private static final String FILE_PATH 				= "filepath";
	private static final String FILE_TYPE 				= "filetype";
	private static final String FILE_MENU_NAME 			= "name";
	private static final String HOST 					= "host";
	private static final String IP 						= "ip";
	private Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		this.context 			= context;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table has an INTEGER PRIMARY KEY id, so inserts that leave id out get a new id
		// assigned by SQLite.
		String CREATE_FILEINFO_TABLE 	= "CREATE TABLE " + TABLE_FILEINFO + "(" + ID + " INTEGER PRIMARY KEY," + FILE_NAME
				+ " TEXT," + FILE_PATH + " TEXT" + ")";

		String CREATE_SEARCHTYPE_TABLE 	= "CREATE TABLE " + TABLE_SEARCHTYPE + "(" + ID
				+ " INTEGER PRIMARY KEY," + FILE_MENU_NAME + " TEXT," + FILE_TYPE + " TEXT" + ")";

		String CREATE_HOST_TABLE 		= "CREATE TABLE " + TABLE_HOSTLIST + "(" + ID
				+ " INTEGER PRIMARY KEY," + HOST + " TEXT," + IP + " TEXT" + ")";
		
		db.execSQL(CREATE_FILEINFO_TABLE);
		db.execSQL(CREATE_SEARCHTYPE_TABLE);
		db.execSQL(CREATE_HOST_TABLE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILEINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHTYPE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOSTLIST);
		// Rebuilds the empty tables; no data is carried over from the old version.
		onCreate(db);
	}

	public void addFileInfo(FileInfo info) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		
		values.put(FILE_NAME, info.getFileName()); 
		values.put(FILE_PATH, info.getFilePath());

		
		db.insert(TABLE_FILEINFO, null, values);
		db.close();
	}

	/**
	 * A null keyword returns every row; otherwise it matches names containing the keyword
	 * anywhere, e.g. "cat" becomes "%cat%" and matches "mycat.png". Any % or _ inside the keyword
	 * also acts as a LIKE wildcard.
	 */
	public List<FileInfo> getAllContacts(String keyword) {
		List<FileInfo> contactList = new ArrayList<FileInfo>();
		String selectQuery ;
		String[] selectionArgs;
		
		if(keyword!=null){
			selectQuery = "SELECT  * FROM " + TABLE_FILEINFO + " where " + FILE_NAME +" like ?";
			selectionArgs = new String[] { "%" + keyword + "%" };
		}else{
			selectQuery = "SELECT  * FROM " + TABLE_FILEINFO ;
			selectionArgs = null;
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				FileInfo file = new FileInfo();
				// Columns 0, 1 and 2 are id, file name and file path, in the order the table was
				// created.
				file.setId(Integer.parseInt(cursor.getString(0)));
				file.setFileName(cursor.getString(1));
				file.setFilePath(cursor.getString(2));

				contactList.add(file);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return contactList;
	}
	
	public List<String> getAllHost() {
		List<String> contactList = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_HOSTLIST;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Column 1 is the host name; the IP in column 2 is not returned here.
				String host = cursor.getString(1);
				contactList.add(host);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return contactList;
	}
	
	public List<SearchType> getAllSearchType() {
		List<SearchType> contactList = new ArrayList<SearchType>();
		String selectQuery = "SELECT  * FROM " + TABLE_SEARCHTYPE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				SearchType searchType = new SearchType();
				searchType.setId(Integer.parseInt(cursor.getString(0)));
				searchType.setName(cursor.getString(1));
				searchType.setSearchType(cursor.getString(2));

				contactList.add(searchType);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return contactList;
	}
	
	public void deleteAllFileInfo() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row whose id is not 0.
		db.delete(TABLE_FILEINFO, ID + " != ?", new String[] { String.valueOf(0) });
		db.close();
	}
	
	public void deleteAllHost() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_HOSTLIST, ID + " != ?", new String[] { String.valueOf(0) });
		db.close();
	}

	public void deleteFromSearchType(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SEARCHTYPE, ID + " = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	public int getFileInfoCount() {
		// Counts by fetching all rows and reading the cursor size rather than using COUNT.
		String countQuery = "SELECT  * FROM " + TABLE_FILEINFO;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();

		cursor.close();
		db.close();
		return count;
	}
	
	public int getSearchTypeCount() {
		String countQuery = "SELECT  * FROM " + TABLE_SEARCHTYPE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();

		cursor.close();
		db.close();
		return count;
	}
	/**
	 * String.valueOf turns a null name or type into the text "null" instead of storing SQL NULL.
	 */
	public void insertSearchType(String name,String type){
		String insertQuery = "insert into "+TABLE_SEARCHTYPE+" ("+FILE_MENU_NAME+", "+FILE_TYPE+")"+"values(?,?)";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(insertQuery, new Object[] { String.valueOf(name), String.valueOf(type) });
		db.close();
	}
	
	public void insertHost(String host,String ip){
		String insertQuery = "insert into "+TABLE_HOSTLIST+" ("+HOST+","+IP+")"+"values(?,?)";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(insertQuery, new Object[] { String.valueOf(host), String.valueOf(ip) });
		db.close();
	}
	
	
	/**
	 * Returns the IP of the last matching row when the host appears more than once, or an empty
	 * string when it is absent.
	 */
	public String getIPBHost(String host) {
		String searchType = "";
		String searchQuery = "SELECT  * FROM " + TABLE_HOSTLIST + " where "+HOST+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(searchQuery, new String[] { String.valueOf(host) });

		if (cursor.moveToFirst()) {
			do {
				searchType = cursor.getString(2);
			} while (cursor.moveToNext());

		}
		
		cursor.close();
		db.close();
		return searchType;
	}
	
	/**
	 * Like getIPBHost, returns column 2 of the last row with this name, or an empty string if none
	 * match.
	 */
	public String getSearchTypeByName(String name) {
		String searchType = "";
		String searchQuery = "SELECT  * FROM " + TABLE_SEARCHTYPE + " where "+FILE_MENU_NAME+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(searchQuery, new String[] { String.valueOf(name) });

		if (cursor.moveToFirst()) {
			do {
				searchType = cursor.getString(2);
			} while (cursor.moveToNext());

		}
		
		cursor.close();
		db.close();
		return searchType;
	}
}
