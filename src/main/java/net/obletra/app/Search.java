/*
 * Lets the user set up a search over files or over messages, optionally narrowed by users and by a
 * date range, and hands the choices to SearchResult as intent extras. onCreate fills the filter
 * spinner in one of two ways. For a specific conversation, it collects the extensions of that
 * chat's file messages. Otherwise, rebuildSpinner loads the saved custom filters and places
 * built-in entries around them. The user picker, date picker and new-filter form run as child
 * activities, and their replies come back through onActivityResult under request codes 3, 2 and 1.
 * The shared authorizedResume flag and skipHint together make onResume close this screen after the
 * user leaves the app, but not after one of its own child screens returns.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Search extends Activity {

	Context ct;

	/**
	 * Number of built-in entries rebuildSpinner puts at the front of filters; custom filters start
	 * at this index and are saved from it.
	 */
	static int STATIC_FILTERS = 5;

	/**
	 * Search mode, set by searchFiles or searchMessages and sent to SearchResult; only one becomes
	 * true, since either mode button hides both buttons.
	 */
	boolean isfile = false;
	boolean ismessage = false;

	TextView listUsers,listDates;

	CheckBox chkUsers,chkDates;


	/**
	 * Date range returned by SearchSelDate, in milliseconds as passed to Date.setTime; 0 until a
	 * range is chosen.
	 */
	long dateStart = 0;
	long dateEnd = 0;
	/**
	 * Comma-separated user entries returned by SearchSelUsers; also sent back to that picker when
	 * it is opened again.
	 */
	String userFilter= "";

	/**
	 * Spinner entries in display order; the adapter is built from their names, and done maps the
	 * selected name back to its extension string.
	 */
	ArrayList<FilterItem> filters = new ArrayList<FilterItem>();

	Button btnDone;

	/**
	 * Conversation the search is limited to; "" or "0" means none, and onCreate sets "0" when
	 * started without extras.
	 */
	public String convoID;

	ObjectChat myChat;

	TextView txtMessage,txtFile;

	Button btnMessage,btnFile;


	Spinner spnFile;

	/**
	 * True while this screen starts one of its own child activities, so onUserLeaveHint keeps the
	 * resume flag; onResume resets it.
	 */
	boolean skipHint = false;
	
	/**
	 * Clearing the shared flag when the user leaves by other means makes onResume finish this
	 * screen on return; each child launch sets skipHint first to avoid that.
	 */
	@Override
    public void onUserLeaveHint() { 
        super.onUserLeaveHint();
        if(!skipHint)SIMPBackgroundService.authorizedResume = false;
    }  


	/**
	 * Sets the shared flag on the way out, the same flag onResume checks, so leaving by back
	 * counts as authorized.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	/**
	 * Rebuilds filters as Images, Videos, Music, PDFs, VSMS, then the saved custom filters sorted
	 * by name, then All files and the add-custom entry last. The saved file is a Java object
	 * stream: an int version, an int count, then a name string and an extension string per filter.
	 * Read errors are ignored, keeping any entries read before the failure.
	 */
	public void rebuildSpinner()
	{
		filters.clear();

		try
		{
			File dir = new File(SIMPBackgroundService.main_path + "filters.xml");
			if(dir.exists())
			{
				FileInputStream is = new FileInputStream(dir);
				try
				{
					ObjectInputStream isr = new ObjectInputStream(is);

					// file format version, not used
					isr.readInt();
					int numUsers = isr.readInt();
					for(int ix=0;ix<numUsers;ix++)
					filters.add(new FilterItem((String)isr.readObject(),(String)isr.readObject()));

					isr.close();
				}
				finally
				{
					is.close();
				}
			}
		}
		catch(Exception e)
		{
		}

		// Sorts only the loaded custom entries, before the fixed ones are added around them.
		Collections.sort(filters, new FilterComparator());

		filters.add(0, new FilterItem(getString(R.string.images),"jpg jpeg gif bmp png"));
		filters.add(1, new FilterItem(getString(R.string.videos),"qt m4v mkv mk4 mp4 mpg mpeg avi 3gp"));
		filters.add(2, new FilterItem(getString(R.string.music),"mp3 ogg"));
		filters.add(3, new FilterItem("PDFs","pdf"));
		filters.add(4, new FilterItem("VSMS","vsms"));
		// Empty extension string; done passes it on unchanged as the ext extra.
		filters.add(new FilterItem(getString(R.string.allfiles),""));
		filters.add(new FilterItem(getString(R.string.addcustomfilter),""));
	}


	/**
	 * Finishes the screen unless the flag was left set by back, cancel, done or a child launch.
	 */
	@Override
	public void onResume(){super.onResume();
		skipHint = false;
		if(!SIMPBackgroundService.authorizedResume)finish();
	}





	/**
	 * Pairs with the registration at the start of onCreate.
	 */
	@Override
	public void onDestroy(){super.onDestroy();
		unregisterReceiver(this.onScreenOff);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ct = this;

		try
		{
			// Finishes this screen whenever the app broadcasts SIMPScreenOff.
			registerReceiver(this.onScreenOff, new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.search);

			btnDone = (Button)findViewById(R.id.btnIoTDone);
			btnDone.setVisibility(View.GONE);

			txtMessage = (TextView)findViewById(R.id.search_txt_message);
			txtFile = (TextView)findViewById(R.id.search_txt_file);

			btnMessage = (Button)findViewById(R.id.search_btn_message);
			btnFile = (Button)findViewById(R.id.search_btn_file);

			spnFile = (Spinner)findViewById(R.id.search_spn_file);

			// Everything below the two mode buttons stays hidden until searchFiles or
			// searchMessages picks a mode.
			txtMessage.setVisibility(View.GONE);
			txtFile.setVisibility(View.GONE);
			spnFile.setVisibility(View.GONE);


			chkUsers = (CheckBox)findViewById(R.id.search_chk_users);
			chkDates = (CheckBox)findViewById(R.id.search_chk_dates);

			listUsers = (TextView)findViewById(R.id.retail_empty);
			listDates = (TextView)findViewById(R.id.search_date_list);

			listUsers.setText("");
			listDates.setText("");

			listUsers.setVisibility(View.GONE);
			listDates.setVisibility(View.GONE);

			chkUsers.setVisibility(View.GONE);
			chkDates.setVisibility(View.GONE);

			chkUsers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking opens SearchSelUsers under request code 3. If it does not return
					// result 1, onActivityResult unchecks the box, which runs this listener again
					// and hides the list.
					if(!isChecked)
						listUsers.setVisibility(View.GONE);
					else
					{
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;

			            Intent intent = new Intent(ct, SearchSelUsers.class);

			            intent.putExtra("users", userFilter);

			            // convoID is assigned later in onCreate, before any tap can reach here,
			            // and is only forwarded when it names a real conversation.
			            if(!convoID.equals("") && !convoID.equals("0"))intent.putExtra("convoID", convoID);

			            startActivityForResult(intent, 3);


						listUsers.setVisibility(View.VISIBLE);
					}
				}
			});

			chkDates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked)
						listDates.setVisibility(View.GONE);
					else
					{
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;

				        // Request code 2; the current range goes along as dstart and dend.
				        Intent intent = new Intent(ct, SearchSelDate.class);
				        intent.putExtra("dstart", dateStart);
				        intent.putExtra("dend", dateEnd);
				        startActivityForResult(intent, 2);

						listDates.setVisibility(View.VISIBLE);
					}
				}
			});


			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dialog-style window: the full display width less 40 pixels, centered.
			lp.width = getWindowManager().getDefaultDisplay().getWidth()-40;
			lp.gravity = Gravity.CENTER;
			getWindow().setAttributes(lp);

	        Bundle extrab = getIntent().getExtras();

			if(extrab != null)
			{
				int numFiles = 0;

	            convoID = getIntent().getExtras().getString("convoID");

				// For a specific chat, the spinner lists only extensions seen in that chat's file
				// messages, without the saved or built-in filters.
				if(!convoID.equals("") && !convoID.equals("0"))
				{
					for(int ix=0;ix<SIMPBackgroundService.currentSIMPUser.chats.size();ix++)
			 		if(SIMPBackgroundService.currentSIMPUser.chats.get(ix).serverID.equals(convoID))
			 		{
						myChat = SIMPBackgroundService.currentSIMPUser.chats.get(ix);
	
						for(int im=0;im<myChat.messages.size();im++)
						if(myChat.messages.get(im).isfile)
						{
							numFiles++;
	
							String message = myChat.messages.get(im).Message;
	
							// The extension keeps its dot and is lowercased, e.g. "Trip.JPG" gives
							// ".jpg", which serves as both the name and the extension of its
							// entry.
							int pt = message.lastIndexOf(".");
	
							if(pt >= 0)
							{
								String ext = message.substring(pt).toLowerCase();
	
								// Text after the last dot that is longer than 10 characters, dot
								// included, is skipped; e.g. "v1. see notes" leaves ". see notes",
								// which is 11 characters.
								if(ext.length() > 10)continue;
	
								boolean found=false;
								// Duplicates are skipped, so each extension appears once however
								// many files share it.
								for(int iy=0;iy<filters.size();iy++)
								if(filters.get(iy).extension.equals(ext))found=true;
	
								if(!found)filters.add(new FilterItem(ext,ext));
							}
	
						}
			 		}
				}
				else rebuildSpinner();



				// With no file messages and nothing in filters, the file search button is disabled
				// and relabelled.
				if(numFiles == 0 && filters.isEmpty())
				{
					btnFile.setEnabled(false);
					btnFile.setText(getString(R.string.findafilecontainsnofiles));
				}

			}
			else
			{
				rebuildSpinner();

				convoID = "0";
			}

			String[] items = new String[filters.size()];

			for(int ix=0;ix<filters.size();ix++)
			items[ix] = filters.get(ix).name;


			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, items);
			spnFile.setAdapter(adapter);

			spnFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					// Matched by display text, so choosing the add-custom entry opens
					// SearchNewFilter under request code 1 instead of acting as a filter.
					if(spnFile.getSelectedItem().toString().equals(getString(R.string.addcustomfilter)))
					{
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;

						startActivityForResult(new Intent(ct, SearchNewFilter.class), 1);
					}

				} 

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});


		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);

		try
		{
			// Result code 1 means the picker accepted; any other result for code 3 or 2 unchecks
			// the matching box.
			if(requestCode == 3 && resultCode == 1)
			{
		        userFilter = data.getStringExtra("users");
		        if(userFilter == null)userFilter = "";

				// Empty parts are skipped, e.g. "a,,b" shows two entries; each is passed through
				// getAssoc and the results are joined with commas.
				String [] usersArray = userFilter.split(",");

				String txt = "";

				for(int ix=0;ix<usersArray.length;ix++)
				{
					if(!usersArray[ix].equals(""))
					{
						String txtx = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, usersArray[ix]);
		
						if(!txt.equals(""))txt += ",";
						txt += txtx;
					}
				}

				listUsers.setText(txt);
			}
			else if(requestCode == 3)chkUsers.setChecked(false);


			if(requestCode == 2 && resultCode == 1)
			{
		        dateStart = data.getLongExtra("dstart", 0);
		        dateEnd = data.getLongExtra("dend", 0);

				Date ds = new Date();
				ds.setTime(dateStart);
				Date de = new Date();
				de.setTime(dateEnd);

				// Both ends are shown in the device's date format.
				String ss = DateFormat.getDateFormat(this).format(ds);
				String ss2 = DateFormat.getDateFormat(this).format(de);
				listDates.setText(String.format(getString(R.string.betweenand),ss,ss2));
			}
			else if(requestCode == 2)chkDates.setChecked(false);


			if(requestCode == 1 && resultCode == 1)
			{
				String name = data.getStringExtra("name");
				String ext = data.getStringExtra("ext");

				// The name check ignores case and covers every entry, built-ins included, e.g.
				// "pdfs" is refused because of PDFs.
				for(int ix=0;ix<filters.size();ix++)
				if(filters.get(ix).name.toLowerCase().equals(name.toLowerCase()))
				{
					SIMPBackgroundService.MessageBoxSimple(String.format(getString(R.string.youalreadyhaveafile),name), ct);
					return;
				}

				// Inserted right after the built-ins, which is where the save loop starts.
				filters.add(STATIC_FILTERS, new FilterItem(name, ext));

				File dir = new File(SIMPBackgroundService.main_path + "filters.xml");
				FileOutputStream fos;

				fos = new FileOutputStream(dir);

				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeInt(1);

				// The count excludes the 5 built-ins and the 2 trailing entries. E.g. 5 built-ins,
				// 2 saved filters, the new one and 2 trailing entries make 10, so 3 are written,
				// from indices 5 to 7. This relies on the layout rebuildSpinner produces.
				os.writeInt(filters.size()-(STATIC_FILTERS+2));
				for(int ix=STATIC_FILTERS;ix<filters.size()-2;ix++)
				{
					os.writeObject(filters.get(ix).name);
					os.writeObject(filters.get(ix).extension);
				}

				os.close();

				// Reloads from the file just written so the custom entries come back sorted, then
				// rebuilds the adapter.
				rebuildSpinner();

				String[] items = new String[filters.size()];

				for(int ix=0;ix<filters.size();ix++)
				items[ix] = filters.get(ix).name;

				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, items);
				spnFile.setAdapter(adapter);

				// Selects the new filter at its sorted position; names are unique after the check
				// above.
				for(int ix=0;ix<filters.size();ix++)
				if(filters.get(ix).name.equals(name))
				{
					spnFile.setSelection(ix);
				}
			}
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}

    } 


    /**
     * Sends the mode, the date range and users only when their boxes are checked, the selected
     * filter's extension string, the typed file and message text, and convoID, then starts
     * SearchResult; this screen stays open beneath it.
     */
    public void done(View v)
    {
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;

    	Intent intent = new Intent(this, SearchResult.class);

        intent.putExtra("isfile", isfile);
        intent.putExtra("ismessage", ismessage);

        if(chkDates.isChecked())
        {
        	intent.putExtra("dstart", dateStart);
        	intent.putExtra("dend", dateEnd);
        }

        if(chkUsers.isChecked())intent.putExtra("users", userFilter);


        String fs = "";
		// No selection leaves fs empty; a selected name is swapped for its extension, e.g. Music
		// gives "mp3 ogg".
		if(spnFile.getSelectedItem() != null)fs = spnFile.getSelectedItem().toString();

        for(int ix=0;ix<filters.size();ix++)
        if(filters.get(ix).name.equals(fs))
        {
        	fs = filters.get(ix).extension;
        	break;
        }

        intent.putExtra("ext", fs);

        intent.putExtra("file", txtFile.getText().toString());
        intent.putExtra("message", txtMessage.getText().toString());

        intent.putExtra("convoID", convoID);

        startActivity(intent);
    }

    /**
     * Sets the shared flag before finishing so the exit counts as authorized.
     */
    public void cancel(View v)
    {
		SIMPBackgroundService.authorizedResume = true;

    	finish();
    }

	/**
	 * One-way switch to file search: both mode buttons are hidden, so the mode can't change on
	 * this screen.
	 */
	public void searchFiles(View v)
	{
		txtMessage.setVisibility(View.GONE);
		txtFile.setVisibility(View.VISIBLE);
		spnFile.setVisibility(View.VISIBLE);

		btnFile.setVisibility(View.GONE);
		btnMessage.setVisibility(View.GONE);

		chkUsers.setVisibility(View.VISIBLE);
		chkDates.setVisibility(View.VISIBLE);

		isfile = true;

		btnDone.setVisibility(View.VISIBLE);
	}


	public void searchMessages(View v)
	{
		txtMessage.setVisibility(View.VISIBLE);
		txtFile.setVisibility(View.GONE);
		spnFile.setVisibility(View.GONE);

		btnFile.setVisibility(View.GONE);
		btnMessage.setVisibility(View.GONE);

		chkUsers.setVisibility(View.VISIBLE);
		chkDates.setVisibility(View.VISIBLE);

		ismessage = true;

		btnDone.setVisibility(View.VISIBLE);
	}

	public class FilterItem
	{
		String name,extension;

		public FilterItem(String mName,String mExtension)
		{
			name = mName;
			extension = mExtension;
		}
	}


	/**
	 * Uses case-sensitive String order, so uppercase names sort before lowercase ones.
	 */
	public class FilterComparator implements Comparator<FilterItem> {

		@Override
		public int compare(FilterItem arg0, FilterItem arg1) {

			return arg0.name.compareTo(arg1.name);
		}
	}

	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try
			{
				finish();
			}
			catch(Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		}
	};

}
