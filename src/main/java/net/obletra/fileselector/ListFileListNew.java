/*
 * Shows a searchable, sortable list of files taken from the list that ScanSDService keeps, and
 * reports the user's pick back through MainActivity's static fields. Each search, sort or view
 * change starts a new Task. The task clears the adapter on the UI thread, then sorts and filters
 * on a background thread and publishes matches one at a time. Tapping a row records that file's
 * path and closes the screen; in multi-select mode the OK button instead gathers every checked
 * row. Sort order and the thumbnail choice are static, so they carry over to the next time this
 * screen opens.
 */
package net.obletra.fileselector;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListFileListNew extends ListActivity {
	/**
	 * Index into the sort dialog's choices, 0 to 4, which traverseSDCard reads to pick a
	 * comparator.
	 */
	public static int sortOrder = 0;
	public static boolean withThumbnails = true;
	static boolean withMultiSelect = false;
	Context ct;
	private String searchString = "";
	String fileFilter = "";
	Task task = null;
	private List<BrowseItemOptions> bIOList = null;
	private ProgressBar progressBar = null;
	private ArrayAdapter<BrowseItemOptions> fileListArrayAdapter = null;
	private TextView tvSearchBox;
	private ImageView ivSearch;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	View.OnClickListener sortClick = new View.OnClickListener() {
		public void onClick(View v) {
			CharSequence colors[] = new CharSequence[] { "Newest to Oldest",
					"Oldest to Newest", "Biggest to Smallest",
					"Smallest to Biggest", "By Name" };

			AlertDialog.Builder builder = new AlertDialog.Builder(ct);
			builder.setTitle("Sort:").setItems(colors,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog index is stored as sortOrder, so 0 is newest first and 4
							// is by name; a fresh Task then rebuilds the list in that order.
							sortOrder = which;
							task = new Task();
							task.execute();
						}
					});
			builder.show();
		}
	};
	View.OnClickListener viewClick = new View.OnClickListener() {
		public void onClick(View v) {
			CharSequence colors[] = new CharSequence[] {
					"Thumbnail and Name", "Thumbnail Only",
					"Details with Thumbnail", "Details Only" };

			AlertDialog.Builder builder = new AlertDialog.Builder(ct);
			builder.setTitle("Select View:").setItems(colors,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							withThumbnails = true;
							// Choices 0 and 1 leave this screen for GridFileListNew, passing on
							// the current filter and multi-select flag; "bare" is true only for
							// "Thumbnail Only". Choices 2 and 3 stay here and rebuild the list
							// with or without thumbnails.
							if (which == 0 || which == 1) {
								finishMe();

								Intent grid = new Intent(ct,
										GridFileListNew.class);

								grid.putExtra("extType", fileFilter);
								grid.putExtra("multi", withMultiSelect);
								boolean bare = false;
								if (which == 1) {
									bare = true;
								}
								grid.putExtra("bare", bare);

								startActivity(grid);
							} else if (which == 2 || which == 3) {
								if (which == 2) {
									withThumbnails = true;
								} else {
									withThumbnails = false;
								}
								task = new Task();
								task.execute();
							}
						}
					});

			builder.show();
		}
	};
	View.OnClickListener okClick = new View.OnClickListener() {
		public void onClick(View v) {
			okClicked();
		}
	};
	View.OnClickListener searchButtonHandler = new View.OnClickListener() {

		public void onClick(View v) {
			searchString = tvSearchBox.getText().toString();
			// Blank or whitespace-only text becomes "". Every name contains "", so the search then
			// admits all files.
			if (searchString.trim().length() == 0) {
				searchString = "";
			}
			task = new Task();
			task.execute();

		}
	};

	/**
	 * Makes two passes over bIOList. The first counts checked rows so multiSelection can be sized
	 * exactly; the second copies their paths in list order. With nothing checked, selectionMade is
	 * cleared and multiSelection is left as it was.
	 */
	public void okClicked() {
		int size = bIOList.size();
		int cCount = 0;
		for (int i = 0; i < size; i++) {
			BrowseItemOptions bio = bIOList.get(i);
			if (bio.isChecked() == true) {
				cCount++;
			}
		}
		if (cCount == 0) {
			MainActivity.selectionMade = false;
		} else {
			MainActivity.selectionMade = true;
			MainActivity.multiSelection = new String[cCount];
			int z = 0;
			for (int i = 0; i < size; i++) {
				BrowseItemOptions bio = bIOList.get(i);
				if (bio.isChecked() == true) {
					MainActivity.multiSelection[z] = bio.getFilePath();
					z++;
				}
			}
		}
		finish();

	}

	public void finishMe() {
		finish();

	}

	protected void onCreate(Bundle savedInstanceState) {
		ct = this;

		super.onCreate(savedInstanceState);
		withMultiSelect = false;

		getWindow().setWindowAnimations(1);
		Bundle bol = getIntent().getExtras();

		if (bol != null) {
			String extType = bol.getString("extType");

			// withMultiSelect was reset to false above, so it is true only when the "multi" extra
			// says so.
			withMultiSelect = bol.getBoolean("multi", false);
			fileFilter = extType;

			System.out.println("fileFilter" + fileFilter);
		} else {
			System.out.println("Extras looks like null");
		}
		setContentView(R.layout.listfilelist);
		// The progress bar must be found before task.execute(), because onPreExecute runs at once
		// on this thread and shows it.
		progressBar = (ProgressBar) findViewById(R.id.progressBarListFileList);
		task = new Task();
		task.execute();
		tvSearchBox = (TextView) findViewById(R.id.editTextListFileSearch);
		ivSearch = (ImageView) findViewById(R.id.imageViewlistFileListSearch);
		ivSearch.setOnClickListener(searchButtonHandler);

		ImageView btn = (ImageView) findViewById(R.id.btnFileOK);
		ImageView sort = (ImageView) findViewById(R.id.btnFileSort);
		btn.setOnClickListener(okClick);
		sort.setOnClickListener(sortClick);
		if (withMultiSelect == false) {
			// INVISIBLE hides the OK button but keeps its space in the layout when only single
			// picks are allowed.
			btn.setVisibility(View.INVISIBLE);
		}
		ImageView view = (ImageView) findViewById(R.id.btnFileView);
		view.setOnClickListener(viewClick);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BrowseItemOptions bio = (BrowseItemOptions) l
				.getItemAtPosition(position);
		// A single tap ends the pick; MainActivity sees selectionMade in its onResume and closes
		// as well.
		MainActivity.selectionMade = true;
		MainActivity.selectionPath = bio.getFilePath();
		this.finish();
	}

	private class Task extends AsyncTask<Void, BrowseItemOptions, BrowseItemOptions> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);

			// Each run swaps in a new empty list and adapter, so rows from an earlier run leave
			// the screen at once.
			bIOList = new ArrayList<BrowseItemOptions>();
			fileListArrayAdapter = new BrowseFileArrayAdapter(
					ListFileListNew.this, R.layout.browse_list_item_temp, bIOList);

			setListAdapter(fileListArrayAdapter);
			
		}

		@Override
		protected BrowseItemOptions doInBackground(Void... params) {
			traverseSDCard();
			return null;
		}

		@Override
		protected void onProgressUpdate(BrowseItemOptions... values) {

			// Runs on the UI thread, so bIOList is only changed there. An earlier run that is
			// still publishing adds nothing to the new list.
			if (task != this) return;
			bIOList.add(values[0]);
			fileListArrayAdapter.notifyDataSetChanged();

		}

		@Override
		protected void onPostExecute(BrowseItemOptions result) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Sorts the scanned list by sortOrder, then publishes each file that passes both the
		 * extension filter and the search, up to maxCount items.
		 */
		public void traverseSDCard() {
			// first get the list of files/folders from our backup
			List<BrowseItemOptions> bioListBackup = ScanSDService
					.getBioListBackup();
			if (sortOrder == 0) {

				Collections.sort(bioListBackup, new CompareBioDateNtoO());
			}
			if (sortOrder == 1) {
				Collections.sort(bioListBackup, new CompareBioDateOtoN());
			}
			if (sortOrder == 2) {
				Collections.sort(bioListBackup, new CompareBioSizeBtoS());
			}
			if (sortOrder == 3) {
				Collections.sort(bioListBackup, new CompareBioSizeStoB());

			}
			if (sortOrder == 4) {
				Collections.sort(bioListBackup, new CompareBioName());

			}

			int maxCount = 100000;
			int z = 0;
			Iterator<?> iter = bioListBackup.iterator();
			while (iter.hasNext()) {
				
				BrowseItemOptions bio = (BrowseItemOptions) iter.next();
				String fName = bio.getFileName();
				String fFull = bio.getFilePath();
				int dotPos = fName.lastIndexOf(".");
				String extension = null;

				// The extension keeps its dot, so "photo.JPG" gives ".JPG". When dotPos is not
				// above 1, extension stays null and only an empty filter lets the file through.
				if (dotPos > 1) {
					extension = fName.substring(dotPos);
				}

				// The filter holds extensions separated by bars, and the extension is wrapped the
				// same way so only whole entries match. With filter "|.png|.jpg|", ".JPG" becomes
				// "|.JPG|" and matches, while ".pn" becomes "|.PN|" and does not.
				if (bio.getFileType() == 1) {
					// no filter admits every extension; otherwise the extension must match.
					// The search text must be in the name or the full path
					if ((fileFilter.trim().length() == 0
							|| (extension != null
									&& fileFilter.toUpperCase().contains(
											"|" + extension.toUpperCase() + "|")))
							&& (fName.toUpperCase().contains(
											searchString.toUpperCase()) || fFull
									.toUpperCase().contains(
											searchString.toUpperCase()))) {

						// Published rows are capped at maxCount; reaching the cap ends the walk
						// instead of skipping further items.
						if (z < maxCount) {
							publishProgress(bio);
							z++;
						} else {
							return;
						}
					}

				} else {
					// An item whose type is not 1 ends the whole walk, so no item after it is
					// published.
					return;
				}

			}

		}

	}
	/**
	 * Compares lower-cased names, so "apple" and "Apple" count as equal and "b" sorts after "A".
	 */
	public class CompareBioName implements Comparator<BrowseItemOptions> {
		public int compare(BrowseItemOptions lhs, BrowseItemOptions rhs) {

			return lhs.getFileName().toLowerCase()
					.compareTo(rhs.getFileName().toLowerCase());

		}
	}
	/**
	 * Long.compare with its arguments swapped puts the largest file first.
	 */
	public class CompareBioSizeBtoS implements Comparator<BrowseItemOptions> {
		public int compare(BrowseItemOptions lhs, BrowseItemOptions rhs) {

			return Long.compare(rhs.getFileSizeRaw(), lhs.getFileSizeRaw());

		}
	}

	public class CompareBioSizeStoB implements Comparator<BrowseItemOptions> {
		public int compare(BrowseItemOptions lhs, BrowseItemOptions rhs) {

			return Long.compare(lhs.getFileSizeRaw(), rhs.getFileSizeRaw());

		}
	}

	public class CompareBioDateOtoN implements Comparator<BrowseItemOptions> {
		public int compare(BrowseItemOptions lhs, BrowseItemOptions rhs) {

			// Dates are cut to whole seconds before comparing, so two files saved within the same
			// second count as equal. Collections.sort is stable, so such files keep their scanned
			// order.
			return (int) (lhs.getFileDateRaw() / 1000 - rhs.getFileDateRaw() / 1000);

		}
	}

	public class CompareBioDateNtoO implements Comparator<BrowseItemOptions> {
		public int compare(BrowseItemOptions lhs, BrowseItemOptions rhs) {

			// The same subtraction as CompareBioDateOtoN with the operands swapped, which puts the
			// newest file first.
			int result = (int) (rhs.getFileDateRaw() / 1000 - lhs
					.getFileDateRaw() / 1000);

			return result;

		}
	}
}
