/*
 * Runs the file picker end to end under Robolectric: local files by category in list and grid
 * form, multi-selection, a user-added file type, an SMB share behind a login, and the drop box
 * screen. The fixture files are written once under /mnt before the tests and removed after all of
 * them. startPicker starts MainActivity, runs the scan service it asks for and waits until the
 * index holds the fixtures. next builds each screen the picker asks for from its started intent,
 * then settle waits for that screen's background listing. Results are read from MainActivity's
 * static selection fields, which reset clears before each test.
 */
package net.obletra.fileselector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.syterio.dropbox.DBRoulette;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The file picker's jobs, from its MainActivity as the app starts it. The local scan reads
 * AuthService.getSDCardPath() ("/mnt" where it exists), so the test's files go in a folder there.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

	/**
	 * Under /mnt so that the picker's local scan reaches it.
	 */
	static File root = new File("/mnt/obletra-picker-test");
	/**
	 * The SMB test writes report.txt here and later reads the same text back through the picked
	 * path.
	 */
	static File share = new File("/tmp/obletra-smb/share");

	@BeforeClass
	public static void makeFiles() throws Exception {
		// The sizes differ so the files can be told apart; dog.jpg is the largest.
		write(new File(root, "pics/beach.png"), 10);
		write(new File(root, "pics/dog.jpg"), 3000);
		// notes.md is not a document by default, so it only shows once the custom Notes type is
		// added.
		write(new File(root, "docs/budget.xlsx"), 20);
		write(new File(root, "docs/notes.md"), 5);
		write(new File(root, "song.mp3"), 40);
		// beach.png gets an old modification time, so the default order puts dog.jpg first.
		new File(root, "pics/beach.png").setLastModified(1000000000000L);
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		// Files come before folders, and the root itself ("") comes last, because delete only
		// removes empty folders.
		for (String f : new String[] { "pics/beach.png", "pics/dog.jpg", "docs/budget.xlsx", "docs/notes.md", "song.mp3", "pics", "docs", "" }) {
			new File(root, f).delete();
		}
	}

	static void write(File f, int size) throws Exception {
		// Creates pics or docs under root on the first write there.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	@Before
	public void reset() {
		// Static fields survive from test to test in the same process, so each one is cleared.
		MainActivity.selectionMade = false;
		MainActivity.selectionPath = "";
		MainActivity.multiSelection = null;
		// Sort order 0 is the default that the first list check depends on.
		ListFileListNew.sortOrder = 0;
	}

	/** Starts the picker as the app does and runs the scan service it starts, until our files are indexed. */
	MainActivity startPicker(boolean multi) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("multi", multi).putExtra("type", "other")).setup().get();
		// Robolectric only records the service the picker asks for, so the test runs it itself.
		Intent scan = shadowOf(main).getNextStartedService();
		assertEquals(ScanSDService.class.getName(), scan.getComponent().getClassName());
		// one scan serves all the tests: a second scanner would re-sort the index while a list reads it
		if (paths(ScanSDService.getBioListBackup()).indexOf(root + "/song.mp3") < 0) {
			// Start id 1; the index fills in later, so the loop below polls for it.
			Robolectric.buildService(ScanSDService.class, scan).create().startCommand(0, 1);
		}
		// Up to 500 waits of 20 ms, about ten seconds; a timeout is not reported here but shows up
		// later as missing rows.
		for (int i = 0; i < 500 && paths(ScanSDService.getBioListBackup()).indexOf(root + "/song.mp3") < 0; i++) {
			Thread.sleep(20);
		}
		return main;
	}

	static List<String> paths(List<BrowseItemOptions> list) {
		List<String> paths = new ArrayList<String>();
		// Copies the list first because the scan may still be changing it.
		for (BrowseItemOptions bio : new ArrayList<BrowseItemOptions>(list)) {
			paths.add(bio.getFilePath());
		}
		return paths;
	}

	/** Taps the picker's row with this title. */
	static void tap(MainActivity main, String title) {
		ListAdapter adapter = main.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each row fresh from the adapter; the row's tag holds the title to match.
			View row = adapter.getView(i, null, main.getListView());
			if (title.equals(row.getTag().toString())) {
				row.performClick();
				return;
			}
		}
		// No row has that title, so the test fails with the title in the message.
		throw new AssertionError("no row " + title);
	}

	/** Taps the row and starts the screen it asks for. */
	static Activity open(MainActivity main, String title) {
		tap(main, title);
		return next(main);
	}

	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The started intent names the class, so one helper can open any screen.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return settle(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the screen's background listing finish: its progress bar hides at the end. */
	static <T extends Activity> T settle(T activity) {
		// The two file list screens share one progress bar id; every other screen uses the browse
		// list's id.
		View progress = activity.findViewById(activity instanceof ListFileListNew || activity instanceof GridFileListNew
				? R.id.progressBarListFileList : R.id.progressBarBrowseList);
		// Up to 1500 rounds of 20 ms, about 30 seconds, idling the main looper each time so posted
		// results land.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (progress == null || progress.getVisibility() != View.VISIBLE) {
				break;
			}
			sleep(20);
		}
		// One more idle runs whatever the last update posted.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// The list and the grid both hold BrowseItemOptions.
			names.add(((BrowseItemOptions) list.getItemAtPosition(i)).getFileName());
		}
		return names;
	}

	static void clickItem(AdapterView<?> list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), position >= 0);
		// Clicks by position and passes no row view.
		list.performItemClick(null, position, position);
	}

	static AlertDialog chooseInDialog(int item) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// clickOnItem picks by position in the dialog's list.
		shadowOf(dialog).clickOnItem(item);
		return dialog;
	}

	@Test
	public void picksLocalFilesByCategoryInListAndGrid() throws Exception {
		MainActivity main = startPicker(false);

		ListFileListNew images = (ListFileListNew) open(main, "Images");
		// Only the first two are checked, since the list may also hold other images under /mnt.
		assertEquals(List.of("dog.jpg", "beach.png"), names(images.getListView()).subList(0, 2));
		// sort by name, then search
		images.findViewById(R.id.btnFileSort).performClick();
		// Item 4 of the sort dialog orders by name.
		chooseInDialog(4);
		settle(images);
		assertEquals(List.of("beach.png", "dog.jpg"), names(images.getListView()).subList(0, 2));
		((EditText) images.findViewById(R.id.editTextListFileSearch)).setText("DOG");
		// The search ignores case: DOG finds dog.jpg.
		images.findViewById(R.id.imageViewlistFileListSearch).performClick();
		settle(images);
		assertEquals(List.of("dog.jpg"), names(images.getListView()));
		clickItem(images.getListView(), "dog.jpg");
		assertTrue(MainActivity.selectionMade);
		// Choosing a file sets the static selection and closes the list.
		assertEquals(root + "/pics/dog.jpg", MainActivity.selectionPath);
		assertTrue(images.isFinishing());

		// Cleared so the next screens start without a pending selection.
		MainActivity.selectionMade = false;
		ListFileListNew documents = (ListFileListNew) open(main, "Documents");
		assertTrue(names(documents.getListView()).contains("budget.xlsx"));
		// .md only shows once the third test adds it under its own type.
		assertFalse(names(documents.getListView()).contains("notes.md"));

		// the grid shows photo folders first, then a folder's pictures
		ListFileListNew list = (ListFileListNew) open(main, "Images");
		list.findViewById(R.id.btnFileView).performClick();
		// Item 0 of the view dialog switches to the grid screen.
		chooseInDialog(0);
		GridFileListNew grid = (GridFileListNew) next(list);
		assertTrue(names(grid.myGrid).contains("pics"));
		clickItem(grid.myGrid, "pics");
		GridFileListNew folder = (GridFileListNew) next(grid);
		// Inside the folder the pictures keep the same date order as the list.
		assertEquals(List.of("dog.jpg", "beach.png"), names(folder.myGrid));
		clickItem(folder.myGrid, "beach.png");
		assertEquals(root + "/pics/beach.png", MainActivity.selectionPath);
	}

	@Test
	public void picksSeveralFilesWithMultiSelect() throws Exception {
		MainActivity main = startPicker(true);
		ListFileListNew music = (ListFileListNew) open(main, "Music");
		assertEquals(List.of("song.mp3"), names(music.getListView()));
		((BrowseItemOptions) music.getListView().getItemAtPosition(0)).setChecked(true);
		music.findViewById(R.id.btnFileOK).performClick();
		// btnFileOK gathers the checked items into multiSelection.
		assertArrayEquals(new String[] { root + "/song.mp3" }, MainActivity.multiSelection);
		assertTrue(MainActivity.selectionMade);
	}

	@Test
	public void addsAndDeletesACustomFileType() throws Exception {
		MainActivity main = startPicker(false);
		tap(main, "Local Files");
		// Item 0 of the Local Files menu opens the add-type dialog.
		chooseInDialog(0);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.editTextName)).setText("Notes");
		((EditText) add.findViewById(R.id.editTextType)).setText("md txt");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Extensions typed with spaces between them are stored with dots, each between bars: "md
		// txt" becomes "|.md|.txt|".
		assertEquals("|.md|.txt|", new net.syterio.database.DatabaseHandler(main).getSearchTypeByName("Notes"));

		// Adding a type starts MainActivity again so the new row appears.
		MainActivity again = (MainActivity) next(main);
		ListFileListNew notes = (ListFileListNew) open(again, "Notes");
		assertEquals(List.of("notes.md"), names(notes.getListView()));

		tap(again, "Local Files");
		// Item 1 asks to delete a type; item 0 of the next dialog is taken to be Notes.
		chooseInDialog(1);
		chooseInDialog(0);
		MainActivity after = (MainActivity) next(again);
		for (int i = 0; i < after.getListAdapter().getCount(); i++) {
			// No row titled Notes remains.
			assertFalse("Notes".equals(((Model) after.getListAdapter().getItem(i)).getTitle()));
		}
	}

	@Test
	public void browsesAnSmbShareWithLoginAndPicksAFile() throws Exception {
		Files.write(new File(share, "report.txt").toPath(), "quarterly".getBytes());
		// the picker's own host scan covers the phone's /24: keep it on loopback
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Clears any saved login so the anonymous attempt comes first.
		net.syterio.services.AuthService.userAuth = null;

		MainActivity main = startPicker(false);
		PickHostList hosts = (PickHostList) open(main, "Network");
		((EditText) hosts.findViewById(R.id.editTextIP)).setText(" 127.0.0.1 ");
		// The IP is typed with spaces around it, which connect is expected to trim.
		hosts.findViewById(R.id.imageViewConnect).performClick();
		NetworkBrowseListNew anonymous = (NetworkBrowseListNew) next(hosts);

		// no anonymous access: the login dialog asks for an account
		AlertDialog login = null;
		// The login dialog shows up after a network attempt, so the loop polls up to ten seconds
		// for a dialog that has the user name field.
		for (int i = 0; i < 500 && (login == null || login.findViewById(R.id.editTextUserName) == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			sleep(20);
		}
		((EditText) login.findViewById(R.id.editTextUserName)).setText("obletra");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("obletra");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the login a new screen lists the shares.
		NetworkBrowseListNew shares = (NetworkBrowseListNew) next(anonymous);
		// Share rows are named with two slashes after the share name.
		clickItem(shares.getListView(), "share//");
		NetworkBrowseListNew folder = (NetworkBrowseListNew) next(shares);
		clickItem(folder.getListView(), "report.txt");
		// selectionMade is set only once the file has been fetched, so this waits for it.
		for (int i = 0; i < 500 && !MainActivity.selectionMade; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		// The picked path is a local file with the same contents as the file in the share.
		assertEquals("quarterly", new String(Files.readAllBytes(new File(MainActivity.selectionPath).toPath())));
	}

	@Test
	public void dropBoxRowLinksAndPicksAFile() throws Exception {
		MainActivity main = startPicker(false);
		// Written into the app's dropbox folder before the screen opens, so its listing includes
		// photo.png.
		write(new File(main.getFilesDir(), "dropbox/photo.png"), 7);
		DBRoulette dropbox = (DBRoulette) open(main, "Drop Box");
		dropbox.findViewById(R.id.auth_button).performClick();
		WebView web = (WebView) dropbox.findViewById(R.id.webViewDropBox);
		// The listing is HTML loaded into the web view.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("photo.png"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dropbox:///photo.png");
		assertTrue(MainActivity.selectionMade);
		assertEquals(7, new File(MainActivity.selectionPath).length());
	}
}
