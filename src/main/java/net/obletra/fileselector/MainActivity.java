/*
 * Start screen of the picker. It starts ScanSDService and lists file categories, stored search
 * types and remote sources through MyAdapter. It also holds the static fields that the file lists
 * write a pick into. Once a pick is recorded, it closes itself when it returns to the front.
 */
package net.obletra.fileselector;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syterio.bean.SearchType;
import net.syterio.database.DatabaseHandler;

public class MainActivity extends ListActivity {
	Context ct;

	public static ArrayList<String> filters = new ArrayList<String>();

	/**
	 * Set by ListFileListNew when the user picks a file; onResume reads it to close this screen.
	 */
	public static boolean selectionMade = false;

	public static String selectionPath = "";

	/**
	 * Paths of the checked files after OK in multi-select mode, sized to the number checked.
	 */
	public static String[] multiSelection = null;

	public void onResume() {
		super.onResume();
		if (selectionMade == true) {
			finish();
		}
	}

	public static MyAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		startService(new Intent(this, ScanSDService.class));

		// the "type" extra is read but not used
		Bundle b = getIntent().getExtras();
		if (b != null) {
			b.getString("type");
		}
		setListAdapter(adapter = new MyAdapter(this, generateData()));

		// Reset first so the multi-select setting from an earlier launch does not carry over; only
		// the "multi" extra turns it on.
		ListFileListNew.withMultiSelect = false;

		Bundle bol = getIntent().getExtras();

		if (bol != null) {

			ListFileListNew.withMultiSelect = bol.getBoolean("multi", false);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the rows in display order: a "Local Files" header, four fixed categories, one row per
	 * stored search type, "All", then a "Remote Source" header followed by three sources.
	 * MyAdapter matches on these titles when a row is clicked.
	 */
	private ArrayList<Model> generateData() {
		ArrayList<Model> models = new ArrayList<Model>();

		models.add(new Model(R.drawable.l_settings, "Local Files", true));
		models.add(new Model(-1, "Images", false));
		models.add(new Model(-1, "Videos", false));
		models.add(new Model(-1, "Music", false));
		models.add(new Model(-1, "Documents", false));
		DatabaseHandler dbh = new DatabaseHandler(this);
		List<SearchType>lst = dbh.getAllSearchType();
		
		Iterator<SearchType> iter = lst.iterator();
		while(iter.hasNext()) {
			SearchType obj = iter.next();
			
			models.add(new Model(-1, obj.getName(), false));
		}
		models.add(new Model(-1, "All", false));

		models.add(new Model(-1, "Remote Source", true));

		models.add(new Model(R.drawable.l_settings, "Network", false));

		models.add(new Model(R.drawable.l_settings, "Drop Box", false));
		models.add(new Model(R.drawable.l_settings, "Google Drive", false));

		return models;
	}

}
