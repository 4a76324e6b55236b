/*
 * Draws the picker's rows and turns a tap on any row into the next screen, chosen by the row's
 * title. Each view stores its title as its tag, and the click listener compares the upper-cased
 * tag against fixed titles. Fixed categories pass a bar-separated extension list to
 * ListFileListNew, while other titles are looked up as stored search types in the database. The
 * "Local Files" header opens dialogs to add or delete search types; afterwards a new MainActivity
 * is started so the list is rebuilt from the database.
 */
package net.obletra.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.syterio.bean.SearchType;
import net.syterio.database.DatabaseHandler;
import net.syterio.dropbox.DBRoulette;

public class MyAdapter extends ArrayAdapter<Model> {

	static final String APP_KEY = "YOUR_APP_KEY";

	private final Context context;
	private final ArrayList<Model> modelsArrayList;
	private final int DBX_CHOOSER_REQUEST = 0;

	public MyAdapter(Context context, ArrayList<Model> modelsArrayList) {

		super(context, R.layout.target_item, modelsArrayList);

		this.context = context;
		// modelsArrayList is kept so getView can read each row's header flag, icon and title by
		// position.
		this.modelsArrayList = modelsArrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 1. Create inflater
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2. Get rowView from inflater

		View rowView = null;
		// Header rows and ordinary rows use different layouts, but both get the same tag and click
		// handling below. A fresh view is inflated on every call.
		if (!modelsArrayList.get(position).isGroupHeader()) {
			rowView = inflater.inflate(R.layout.target_item, parent, false);

			// 3. Get icon & title views from the rowView
			ImageView imgView = (ImageView) rowView
					.findViewById(R.id.item_icon);
			TextView titleView = (TextView) rowView
					.findViewById(R.id.item_title);

			// 4. Set the text for textView
			imgView.setImageResource(modelsArrayList.get(position).getIcon());
			titleView.setText(modelsArrayList.get(position).getTitle());

			// The title text becomes the tag that the click handler below matches on.
			rowView.setTag(titleView.getText());
		} else {
			rowView = inflater.inflate(R.layout.group_header_item, parent,
					false);

			// 3. Get icon & text views from the rowView
			ImageView imgView = (ImageView) rowView
					.findViewById(R.id.item_icon);
			TextView titleView = (TextView) rowView.findViewById(R.id.header);

			// 4. Set the text for textView
			imgView.setImageResource(modelsArrayList.get(position).getIcon());
			titleView.setText(modelsArrayList.get(position).getTitle());

			rowView.setTag(titleView.getText());
		}
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(context, ListFileListNew.class);

				// Matching ignores case because both sides are upper-cased.
				if (v.getTag().toString().toUpperCase()
						.equals("Images".toUpperCase())) {
					// Extensions keep their dot and are enclosed by bars, the form in which
					// ListFileListNew looks for "|.EXT|".
					intent.putExtra("extType", "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|");
					
					getContext().startActivity(intent);

				} else if (v.getTag().toString().toUpperCase()
						.equals("Videos".toUpperCase())) {
					intent.putExtra("extType", "|.3g3|.mpeg|.mpg|.mp4|.3gp|.wmv|.wma|.rmvb|.ogm|.mkv|.asf|.asx|.avi|.flv|.m4v|.mov|.rm|.srt|.swf|.vob|");
					getContext().startActivity(intent);

				} else if (v.getTag().toString().toUpperCase()
						.equals("Music".toUpperCase())) {
					intent.putExtra("extType", "|.aif|.iff|.m3u|.m4a|.mid|.mp3|.mpa|.ra|.wav|.wma|.ogg|");
					getContext().startActivity(intent);

				} else if (v.getTag().toString().toUpperCase()
						.equals("Documents".toUpperCase())) {
					intent.putExtra("extType", "|.doc|.docx|.odt|.rtf|.tex|.txt|.pdf|.xls|.xlsx|");
					getContext().startActivity(intent);

				} else if (v.getTag().toString().toUpperCase()
						.equals("All".toUpperCase())) {
					// "All" goes to BrowseFileList with an empty filter, not to ListFileListNew.
					Intent intent2 = new Intent(context, BrowseFileList.class);
					intent2.putExtra("extType", "");
					getContext().startActivity(intent2);
				} else if (v.getTag().toString().toUpperCase()
						.equals("Network".toUpperCase())) {
					Intent intent2 = new Intent(context, PickHostList.class);
					getContext().startActivity(intent2);
				} else if (v.getTag().toString().toUpperCase()
						.equals("Drop Box".toUpperCase())) {
					Intent dropbox = new Intent(context, DBRoulette.class);
					getContext().startActivity(dropbox);
				} else if (v.getTag().toString().toUpperCase()
						.equals("Google Drive".toUpperCase())) {
					Toast.makeText(getContext(),
							"Google Drive Will Go Here", Toast.LENGTH_LONG).show();
				} else if (v.getTag().toString().toUpperCase()
						.equals("Local Files".toUpperCase())) {
					
					final CharSequence mainItems[] = {"Add", "Delete"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setTitle("Local Files - Action");
			    	builder.setItems(mainItems, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           
				           // The Add dialog takes a name and a list of extensions separated by
				           // spaces, entered without dots.
				           if(mainItems[which].equals("Add")) {
				        	   AlertDialog.Builder builder = new AlertDialog.Builder(context);
						       builder.setTitle("Local Files - Add");
						       LayoutInflater inflater = LayoutInflater.from(getContext());
						       View addView = inflater.inflate(R.layout.searchtype, null);
						       builder.setView(addView);
						       final EditText nameBox = (EditText)addView.findViewById(R.id.editTextName);
						       final EditText typeBox = (EditText)addView.findViewById(R.id.editTextType);
								builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						    	   public void onClick(DialogInterface dialog, int id) {
						    	          
						    	          // Add to database and call itself
						    	          String name = nameBox.getText().toString();
						    	          String extensions = typeBox.getText().toString();
						    	          
						    	          // Input separated by spaces becomes the stored bar form,
						    	          // so "jpg png" gives "|.jpg|.png|". split drops trailing
						    	          // empty strings but keeps inner ones, so "jpg  png"
						    	          // stores an empty "|.|" entry between the two.
						    	          String[]list = extensions.split(" ");
						    	          
						    	          StringBuffer sb = new StringBuffer();
						    	          for(String item:list) {
						    	        	  if(sb.toString().length() == 0) {
						    	        		  sb.append("|." + item + "|");
						    	        	  } else {
						    	        		  sb.append("." + item + "|");
						    	        	  }
						    	          }
						    	          DatabaseHandler dbh = new DatabaseHandler(context);
						    	          dbh.insertSearchType(name, sb.toString());
						    	          
						    	          // Starting MainActivity again with the current extras
						    	          // runs generateData again, so the new search type
						    	          // appears as a row.
						    	          Intent intent = new Intent(context, MainActivity.class);
						    	          if (context instanceof Activity) intent.putExtras(((Activity) context).getIntent());
											intent.putExtra("title", "Google Drive");
											getContext().startActivity(intent);
						    	          
						    	        }
						    	   });
						    	   AlertDialog addDialog = builder.create();
							       addDialog.show();
				           }
				           if(mainItems[which].equals("Delete")) {
				        	   DatabaseHandler dbh = new DatabaseHandler(context);
				        	   List<SearchType>stList = dbh.getAllSearchType();
				        	   int count = dbh.getSearchTypeCount();
				        	   // Both arrays are sized by getSearchTypeCount and filled in the
				        	   // order getAllSearchType returns. That way ids[which] gives the
				        	   // database id of the row tapped in the dialog.
				        	   String[] listItems = new String[count];
				        	   final int[] ids = new int[count];
				        	   int z = 0;
				        	   for(SearchType st:stList) {
				        		    ids[z] = st.getId();
				        		    // Shows the stored list in readable form: a name "Pics" with
				        		    // "|.jpg|.png|" is listed as "Pics [ jpg png ]".
				        		    String item = st.getName() + " [" + st.getSearchType().replace("|.", " ").replace("|", " ") + "]";
				        		   	listItems[z] = item;
				        		    z++;
				        	   }
				        	   AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    	       builder.setTitle("Local Files - Remove");
				    	       builder.setItems(listItems, new DialogInterface.OnClickListener() {
				    		       public void onClick(DialogInterface dialog, int which) {
					           
				    		    	   DatabaseHandler dbh = new DatabaseHandler(context);
				    		    	   dbh.deleteFromSearchType(ids[which]);
				    		    	   Intent intent = new Intent(context, MainActivity.class);
				    		    	   if (context instanceof Activity) intent.putExtras(((Activity) context).getIntent());
								       intent.putExtra("title", "Google Drive");
								       getContext().startActivity(intent);
				    		    	   	
				    		       }
				    	       });
				    	       AlertDialog removeDialog = builder.create();
					           removeDialog.show();   
				        	   
				           }
				       }
					});

					builder.create().show(); 

					  
				} else if(v.getTag().toString().toUpperCase()
						.equals("Remote Source".toUpperCase())) {
					//Do Nothing
				} else {
					// Any other title is taken to be a stored search type. Its extensions are
					// upper-cased, which the case-insensitive match in ListFileListNew still
					// accepts.
					String extensions = new DatabaseHandler(context).getSearchTypeByName(v.getTag().toString());
					intent.putExtra("extType", extensions.toUpperCase());
					getContext().startActivity(intent);
				}

			}
		});

		return rowView;

	}

}
