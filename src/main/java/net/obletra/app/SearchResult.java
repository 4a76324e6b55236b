/*
 * Searches the current user's chats in the active section, applying lock state, an inclusive date
 * range and a sender filter, and lists the results in a vertical layout. onCreate reads the
 * filters from the intent extras. A file search walks attachment messages on the UI thread and
 * adds a button or VSMS player for each match. A text search across all chats passes the query to
 * the searchConvos background task, whose onPostExecute builds one button per matching chat.
 * Choosing a result forwards the same filters to ActivityViewConvo and finishes this screen.
 * Whether the screen survives a resume depends on the shared
 * SIMPBackgroundService.authorizedResume flag, which deliberate navigation sets and
 * onUserLeaveHint clears unless skipHint marks a launch made from here.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class SearchResult extends Activity {
	
	/**
	 * Holds this activity as the Context used inside the anonymous listeners, the receivers and
	 * the background task.
	 */
	Context ct;
	/**
	 * "0" or empty means search every chat; otherwise a chat serverID. A null extra is replaced by
	 * "0" in onCreate.
	 */
	public String convoID;
	/**
	 * Set to the chat whose serverID equals convoID. With duplicate IDs the last one wins, and it
	 * stays null when none match.
	 */
	ObjectChat myChat;
	/**
	 * Lowercased query, stored only for text searches across all chats so that onConvoClick can
	 * forward it.
	 */
	public String searchM = "";
	public String userFilter = "";
	/**
	 * Compared against message.date as inclusive bounds; 0 turns that bound off.
	 */
	public long dstart = 0;
	public long dend = 0;
	
	@Override
	public void onUserLeaveHint()
	{

		super.onUserLeaveHint();
		// Leaving by any means other than an internal launch clears the flag, so the next onResume
		// closes this screen. skipHint is true only between one of this class's own startActivity
		// calls and the next onResume.
		if (skipHint==false) SIMPBackgroundService.authorizedResume = false;
	}
	
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Back is deliberate navigation, so the screen returned to is allowed to resume.
		SIMPBackgroundService.authorizedResume = true;
	}
	
	//close the activity unless the resume was authorized
	@Override
	public void onResume() {

		super.onResume();
		skipHint = false;
		// finish() does not return early, so the receivers below are still registered and the
		// unregister calls in onPause stay balanced.
		if (!SIMPBackgroundService.authorizedResume) finish();
		
		// Registered in onResume and unregistered in onPause, so the orientation receivers work
		// only while the screen is in the foreground, and each register has exactly one
		// unregister.
		registerReceiver(this.stopRotation, new IntentFilter("ttmobilestop"));
		registerReceiver(this.startRotation, new IntentFilter("ttmobilestart"));
	}
	
	public void onPause() {

		super.onPause();
		unregisterReceiver(this.stopRotation);
		unregisterReceiver(this.startRotation);
	}
	
	//load new activity for selected chat
	public void onConvoClick(View view) {//do something when a convo is clicked
		// The tag is the chat serverID set on each result button in onPostExecute.
		final String convo = view.getTag().toString();
		
		LinearLayout mlayout = (LinearLayout) findViewById(R.id.chatwindow);
		mlayout.removeAllViews();
		
		//delay 1 millisecond to allow view update to complete
		mlayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes the same query, date range and sender filter so the conversation view can
                // apply them.
                Intent intent = new Intent(ct, ActivityViewConvo.class);
				intent.putExtra("convoID", convo);
				intent.putExtra("search", searchM);
				intent.putExtra("dstart", dstart);
				intent.putExtra("dend", dend);
				intent.putExtra("users", userFilter);
				// Both flags are set before startActivity, so the onUserLeaveHint fired by leaving
				// does not revoke the authorization.
				SIMPBackgroundService.authorizedResume=true;
				skipHint = true;
				startActivity(intent);
				SearchResult.this.finish();
            }
        }, 1L);
		
		TextView Tv = new TextView(this);
        Tv.setText(getString(R.string.pleasewait));
        mlayout.addView(Tv);
        Button doneBTN = (Button)findViewById(R.id.btnIoTDone);
        doneBTN.setVisibility(View.GONE);
	}
	
	/**
	 * "ttmobilestart" releases the orientation lock set by stopRotation.
	 */
	private final BroadcastReceiver startRotation = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	};
	
	//lock the screen orientation
	private final BroadcastReceiver stopRotation = new BroadcastReceiver()
	{
		// "ttmobilestop" fixes the orientation so it does not follow the sensor.
		@Override
		public void onReceive(Context c, Intent i)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	};
	
	/**
	 * Listens for "SIMPScreenOff" from onCreate until onDestroy and closes the screen. A failure
	 * in finish is sent as a bug report.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
    
    	@Override
    	public void onReceive(Context context, Intent intent) {
        	try
			{
				finish();
			}
			catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
    	}
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration made at the start of onCreate.
		unregisterReceiver(onScreenOff);
	}
	
	boolean skipHint = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			// Registered before anything that could throw, so the receiver exists for the whole
			// lifetime that onDestroy ends.
			registerReceiver(this.onScreenOff, new IntentFilter("SIMPScreenOff"));
			setContentView(R.layout.searchresult);
			LinearLayout mlayout = (LinearLayout) findViewById(R.id.chatwindow);
		
			// set the width and position of this window
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// The window is 40 pixels narrower than the display and centred; for example, a
			// 1080-pixel display gives 1040.
			params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes((WindowManager.LayoutParams) params);      
      
      
			// The extras hold convoID, dstart, dend, users, isfile, ext, file and message. ext,
			// file and message must be present because they are lowercased unconditionally below.
			Bundle extras = getIntent().getExtras();
			convoID = extras.getString("convoID");
			dstart = getIntent().getLongExtra("dstart", 0);
			dend = getIntent().getLongExtra("dend", 0);
			userFilter = extras.getString("users");
			if (userFilter==null) userFilter = "";
		
			// Both "0" and "" mean all chats in every check that follows.
			if (convoID==null) convoID = "0";
			if (convoID.equals("0")||convoID.equals("")) {
			
			} else {
				//find the chat that was clicked
				for (int i=0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++ )
				{
					if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convoID))
					{
						myChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
					}
				}
			}
		
			//get the search filters passed to this activity
			boolean isfile = extras.getBoolean("isfile");
			String ext = extras.getString("ext");
			String file = extras.getString("file");
	    	
			// Lowercasing both filters makes the contains tests below case-insensitive.
			final String extfilter = ext.toLowerCase();
			String filefilter = file.toLowerCase();
			extfilter.replace(",", " ");
			extfilter.replace(".", " ");
			extfilter.replace(";", " ");
		
			final String ms = extras.getString("message").toLowerCase();
		
			//quick way to see if we are in business mode or personal mode
			boolean business = (SIMPBackgroundService.currentSIMPUser.inSection==1);
			int results = 0;
	    	
			// A text search across all chats runs in the background. A text search inside one chat
			// skips listing and opens that chat directly.
			if (isfile==false)
			{
				if (convoID.equals("0")||convoID.equals("")) {
					TextView Tv = new TextView(this);
        			Tv.setText(getString(R.string.pleasewait));
        			mlayout.addView(Tv);
        			Button doneBTN = (Button)findViewById(R.id.btnIoTDone);
        			doneBTN.setVisibility(View.GONE);
					searchM = ms;
					// The please-wait text and the hidden Done button stay in place until
					// onPostExecute replaces them.
					new searchConvos().execute(ms);
				} else {
					//delay 1 millisecond to allow view update to complete
					mlayout.postDelayed(new Runnable() {
            			@Override
            			public void run() {
                			Intent intent = new Intent(ct, ActivityViewConvo.class);
							intent.putExtra("convoID", convoID);
							intent.putExtra("search", ms);
							intent.putExtra("dstart", dstart);
							intent.putExtra("dend", dend);
							intent.putExtra("users", userFilter);
							SIMPBackgroundService.authorizedResume=true;
							skipHint = true;
							startActivity(intent);
							SearchResult.this.finish();
            			}
			        }, 1L);
					
					TextView Tv = new TextView(this);
        			Tv.setText(getString(R.string.pleasewait));
        			mlayout.addView(Tv);
        			Button doneBTN = (Button)findViewById(R.id.btnIoTDone);
        			doneBTN.setVisibility(View.GONE);
				}
			}
	    	
			//search file attachments, display results in order
			if (isfile==true)
			{
				// The file search runs synchronously on the UI thread, loading each chat in full
				// if needed.
				for (int i=0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++ )
				{
					if (SIMPBackgroundService.currentSIMPUser.chats.get(i).business==business)
					{
						// A specific convoID limits the scan to that chat; "0" or "" scans every
						// chat.
						if (convoID.equals("0")||(convoID.equals(""))||(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convoID)))
						{
							ObjectChat mChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
							if ((mChat.locked==false)||(SIMPBackgroundService.showLocked==true))
							{//don't show locked chats in search mode unless show locked mode is set
								// Chats whose meta is exactly "APP" are never searched.
								if (!mChat.meta.equals("APP"))
								{
									//load chat
									if (mChat.isLoaded==false) mChat.loadFull(SIMPBackgroundService.currentSIMPUser);
	  		
									//loop through all text messages and find matches for files and file names
									for (int j=0; j < mChat.messages.size(); j++ )
									{
										String sID = mChat.serverID;
										final String mid = mChat.messages.get(j).messageID;
			      	
										//get the message
										ObjectChatMessage message = mChat.messages.get(j);
										if (message.isfile)
										{
											// An attachment qualifies only if it is visible under
											// the lock setting and is either password-unlocked or
											// has no password.
											if (((message.locked==false)||(SIMPBackgroundService.showLocked==true))&&(message.pass_unlocked||message.pass_password.equals("")))
											{
												// Bounds are inclusive: with dstart 1000 and dend
												// 2000, a date of 2000 is kept and 2001 is skipped.
												if (dstart >0)
												{
													if (message.date < dstart) continue;
												}
										    
												if (dend >0)
												{
													if (message.date > dend) continue;
												}
										    
												if (!userFilter.equals(""))
												{
													// This is a substring test against the whole filter
													// string. With the filter "alice,bob", the sender
													// "bob" is kept, and so would be "ali".
													if (userFilter.contains(message.Sender)==false) continue;
												}
										    
												// The file name is the text after the last "|", then
												// after the last "/". For example,
												// "x|/sdcard/d/Report.PDF" gives path
												// "/sdcard/d/Report.PDF", file2 "Report.PDF" and
												// fileType "pdf".
												String path = message.Message;
												int lslash = path.lastIndexOf("|");
												if (lslash >=0) path = path.substring(lslash+1);
							                    lslash = path.lastIndexOf("/");
												String file2 = path;
												if (lslash >=0) file2 = path.substring(lslash+1);
									        
												String fileL = file2.toLowerCase();
									       
												String fileType = "";
												int dot = file2.lastIndexOf(".");
												if (dot >=0) fileType = file2.substring(dot+1).toLowerCase();
												// The extension must be a substring of the filter;
												// an empty filter accepts everything. A name without
												// a dot has fileType "", which every filter
												// contains.
												if ((extfilter.equals(""))||(extfilter.contains(fileType)==true))
												{
													if ((filefilter.equals(""))||(fileL.contains(filefilter)==true))
													{
														// Each match gets a blank spacer line, then a
														// heading with the chat subject, the sender's
														// associated name and the date.
														TextView Tv = new TextView(this);
      													Tv.setText(" ");
      													mlayout.addView(Tv);
      					
														Tv = new TextView(this);
        												Tv.setText(String.format(getString(R.string.chatresult),mChat.subject,SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,message.Sender),DateFormat.getDateFormat(ct).format(message.date)));
        												Tv.setVisibility(View.VISIBLE);
      													mlayout.addView(Tv);
        				
														// A .vsms attachment missing on disk gets a button
														// that opens its conversation at message mid; a
														// present one is played inline.
														if (file2.endsWith(".vsms"))
        												{
        													File cPlayer = new File(path);//if file doesn't exist, display download link
        													if (cPlayer.exists()==false)
        													{
        														Button DLBTN = new Button(this);
        														DLBTN.setBackgroundColor(Color.WHITE);
        														DLBTN.setText(getString(R.string.downloadfield) + " " + file2);
															
        														DLBTN.setTag(path);
										     					final String cid = sID;
              													DLBTN.setOnClickListener(new View.OnClickListener() {
											      	           		public void onClick(View view) {
        																Intent intent = new Intent(ct, ActivityViewConvo.class);
																		intent.putExtra("convoID", cid);
																		intent.putExtra("search", " ");
																		intent.putExtra("dstart", dstart);
																		intent.putExtra("dend", dend);
																		intent.putExtra("users", userFilter);
																		intent.putExtra("searchID", mid);
																		SIMPBackgroundService.authorizedResume=true;
																		skipHint = true;
																		startActivity(intent);
																		SearchResult.this.finish();
											      	           		}
									      	        			});
    	
													  			mlayout.addView(DLBTN);
													  			// The continue skips the results++ below, so a .vsms
													  			// attachment still to be downloaded adds its button
													  			// but is not counted.
													  			continue;
															} else {
    	
      															// The player reads the attachment from pathToVSMS.
      															VSMSPlayer player = new VSMSPlayer(this);
            
          														//set path to vsms on local disk
          														player.pathToVSMS = path;
    	
    															mlayout.addView(player);
															}
        												} else {
        													//add file download button
        													Button DLBTN = new Button(this);
        													DLBTN.setBackgroundColor(Color.WHITE);
        													DLBTN.setText(file2);

        													DLBTN.setTag(path);
										     				final String cid = sID;
              												DLBTN.setOnClickListener(new View.OnClickListener() {
										      	           		public void onClick(View view) {
										      	           			File cKeyTest;
            														// Existence is checked at click time, so a file
            														// downloaded after the list was built opens
            														// directly.
            														String filetest = view.getTag().toString();
            														//open the conversation if the file isn't on disk yet
          															cKeyTest = new File(filetest);
          															if (cKeyTest.exists()==false)
          															{
        																Intent intent = new Intent(ct, ActivityViewConvo.class);
																		intent.putExtra("convoID", cid);
																		intent.putExtra("search", " ");
																		intent.putExtra("dstart", dstart);
																		intent.putExtra("dend", dend);
																		intent.putExtra("users", userFilter);
																		intent.putExtra("searchID", mid);
																		SIMPBackgroundService.authorizedResume=true;
																		skipHint = true;
																		startActivity(intent);
																		SearchResult.this.finish();
          															} else {
            															String filetype = "";
            															String extension = "";
            															// The extension after the last dot of the path
            															// selects the MIME type; an unknown extension gives
            															// a null type.
            															int i = filetest.lastIndexOf(".");
            															if (i >= 0) extension = filetest.substring(i+1);
            															if (extension != null) filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            															Intent intent = new Intent();
            															intent.setAction(Intent.ACTION_VIEW);
            															intent.setDataAndType(Uri.parse("file://"+filetest), filetype);
            															if (Build.VERSION.SDK_INT >= 24) {
            																intent.setDataAndType(FileProvider.getUriForFile(SearchResult.this, "net.obletra.app.fileprovider", new File(filetest)), filetype);
            																intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            															}
            															// Set before launching the external viewer, so
            															// returning from it does not close this screen.
            															SIMPBackgroundService.authorizedResume=true;
            															skipHint = true;
												     					try
															    		{
												     						// If no app can handle the intent, a message box
												     						// says so; if that also fails, the original
												     						// exception is reported.
												     						startActivity(intent);
													     		  		} catch (Exception ex) {
														     		  		try
														     		  		{
														     		  			SIMPBackgroundService.MessageBoxSimple(getString(R.string.noappcanopen), ct);
														     		  		} catch (Exception exx)
														     		  		{
														     		  			SIMPBackgroundService.sendBugReport(ct, ex);
														     		  		}
													     		  		}
          															}
										      	           		}
									      	        		});
    	
  												  			mlayout.addView(DLBTN);
        												}
        												results++;
        											}
        										}
        									}
        								}
        							}
        						}
        					}
        				}
        			}
        		}
				// results counts only listed matches, so an empty file search shows the no-results
				// text.
				if (results==0)
				{
					TextView Tv = new TextView(this);
    				Tv.setText(getString(R.string.noresultsmatchsearch) );
      				mlayout.addView(Tv);
				}
			}
		
		} catch (Exception ex)
		{
			// Any failure during setup is reported, and the screen keeps whatever views were added
			// before it.
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	//close activity
	public void done(View view) {
		// Closing through the buttons counts as deliberate navigation, so the screen returned to
		// may resume.
		SIMPBackgroundService.authorizedResume=true;
		finish();
	}

	//close activity
	public void cancel(View view) {
		SIMPBackgroundService.authorizedResume=true;
		finish();
	}
    
	/**
	 * doInBackground collects the serverIDs of matching chats off the UI thread. onPostExecute
	 * then turns them into buttons on the UI thread. The Integer result is always 0 and is not
	 * used.
	 */
	private class searchConvos extends AsyncTask<String, Integer, Integer> {
	
		/**
		 * Each chat is added at most once: the message loop breaks on its first match, and the
		 * subject and contact check runs only when no message matched.
		 */
		ArrayList<String> convoIDs = new ArrayList<String>();
	
		protected Integer doInBackground(String... message) {
			try
			{
				boolean business = (SIMPBackgroundService.currentSIMPUser.inSection==1);
				String ms = message[0];
				convoIDs.clear();
				// Every space-separated word must appear somewhere in the text (AND). For example,
				// "budget q3" matches "Q3 Budget draft". An empty query splits to one empty word,
				// which every message contains, so any chat with an eligible message matches.
				String[] words = ms.split(" ");
			
				for (int i=0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++ )
				{
					ObjectChat mChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
					if (mChat.business==business)//make sure the chat belongs to the current section
					{
						if (!mChat.meta.equals("APP"))
						{
							if ((mChat.locked==false)||(SIMPBackgroundService.showLocked==true))
							{//make sure locked chats are not included unless they should be
	        			
								boolean match = false;
								// Chats whose serverID starts with "voicelog" are never listed.
								if (mChat.serverID.startsWith("voicelog")) continue;
						
								//check for keyword in conversation
								if (mChat.isLoaded==false) mChat.loadFull(SIMPBackgroundService.currentSIMPUser);
	        			
								for (int j=0; j < mChat.messages.size(); j++ )
								{
									ObjectChatMessage mess = mChat.messages.get(j);
									// Only top-level, non-password messages whose meta lacks HIDE,
									// DIAG, APP and INDEX are searched.
									if ((mess.locked==false)||(SIMPBackgroundService.showLocked==true))
									{
										if (mess.meta.contains("HIDE")==false)
										{
											if (mess.meta.contains("DIAG")==false)
											{
												if (mess.meta.contains("APP")==false)
												{
													if (mess.meta.contains("INDEX")==false)
													{
														if (mess.pass_password.equals(""))
														{
    	    			
															if ((mess.parent_id.equals(""))||(mess.parent_id.equals("0")))
															{
																if (dstart >0)
																{
																	// These continues move on to the next message, not
																	// the next chat.
																	if (mess.date < dstart) continue;
																}
									        	    
																if (dend >0)
																{
																	if (mess.date > dend) continue;
																}
									        	    
																if (!userFilter.equals(""))
																{
																	if (userFilter.contains(mess.Sender)==false) continue;
																}
	        	    
																int mcount = words.length;
																String mm = mess.Message.toLowerCase();
			        						    			       		
																for (int k=0; k < words.length; k++ )
																{
																	if (mm.contains(words[k])) mcount--;
																}
									    			       		
																if (mcount==0) match = true;
	        						    			       		
																if (match)
																{
																	convoIDs.add(mChat.serverID);
																	break;
																}
	        						    			       	
															}
														}
													}
												}
											}
										}
									}
								}
	        			
								//check for keyword in title/subject of conversation
								if (match==false)
								{
									// The subject uses the same AND-of-words rule but is skipped
									// for an empty query.
									int cres = words.length;
									String mm = mChat.subject.toLowerCase();
			        		    
									if (!ms.equals(""))
									{
										for (int k=0; k < words.length; k++ )
										{
											if (mm.contains(words[k])) cres--;
								   		}
	        						    			       		
										if (cres==0) match = true;
									}

									if (!match)
									{
								   		// Contacts are matched against the whole query as one
								   		// substring, not word by word.
								   		for (int k=0; k<mChat.contacts.size() && match==false; k++ )
								   		{
								   			String user = mChat.contacts.get(k);
								   			String mmx = user.toLowerCase();
								   			if (mmx.contains(ms))
								   			{
								   				if (!ms.equals("")) match = true;
								   			}
								   		}
									}

									//add the chat if the subject or a contact matched
									if (match)
									{
										convoIDs.add(mChat.serverID);
									}
								}
							} else continue;
						} else continue;
					} else continue;
				}
			
			} catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
			return 0;
		}
	
		protected void onPostExecute(Integer doneRunning) {
			//loop through current chat ids that match search term and display
			try
			{
				LinearLayout mlayout = (LinearLayout) findViewById(R.id.chatwindow);
		 	 	// Removes the please-wait text added in onCreate.
		 	 	mlayout.removeAllViews();
		 	 	int results = 0;
			
				// Buttons follow the order in which IDs were collected, which is the order of the
				// chat list.
				for (int i=0; i< convoIDs.size(); i++)
				{
					for (int j=0; j< SIMPBackgroundService.currentSIMPUser.chats.size(); j++)
					{
						if (SIMPBackgroundService.currentSIMPUser.chats.get(j).serverID.equals(convoIDs.get(i)))
						{
							ObjectChat mChat = SIMPBackgroundService.currentSIMPUser.chats.get(j);

		     				//add a button for the current chat
							Button b = new Button(ct);
							b.setBackgroundColor(Color.WHITE);
							String message = new String("");

							// The label reads "contacts: (N new)", a newline, the subject if any,
							// then the last-message snippet.
							if (mChat.contacts.size() > 0)
							{
								for (int k = 0; k < mChat.contacts.size(); k++)
								{
									String user = mChat.contacts.get(k);
									if (!message.equals("")) message = message.concat(",");
									message = message.concat(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser,user));
								}
							}
		
							message = message.concat(": ");
		
							int newMessages =  mChat.newMessages;
							// Negative counts are clamped to 0, so no "new" marker shows.
							if (newMessages <= 0) newMessages =0;
		
							if (newMessages > 0)
							{
								//display the number of new messages
								message = message.concat("(").concat(Integer.toString(newMessages)).concat(" " + getString(R.string.newbang));
							}
		    
							message = message.concat("\n");
		
							if (!mChat.subject.equals(""))
							{
								message = message.concat(mChat.subject).concat("\n");		//display subject, default is blank
							}

							int nummessages = mChat.messages.size();

							if (nummessages > 0)
							{
		    					//get last message for the current thread and display a snippet
								int last = 0;
								// Finds the last top-level message. Parents ["", "5", "0", "7"]
								// give last = 2; with no top-level message, last stays 0.
								for (int k=0; k < nummessages; k++ )
								{
									//if this message has no parent, then it is either the 
									//root message or no root is set, so it is the last message so far
									if ((mChat.messages.get(k).parent_id.equals("0")||(mChat.messages.get(k).parent_id.equals(""))))
									{
										last = k;
									}
								}

								ObjectChatMessage lastmessage = mChat.messages.get(last);
		      
		    					//limit content snippet to 120 characters plus an ellipsis
								String textSnippet = lastmessage.Message;
									
								//show a placeholder for polls
								if (lastmessage.Message.length() >5)
								{
									// The length check keeps substring(0,5) in range; a "POLL{"
									// prefix is shown as a placeholder.
									if (lastmessage.Message.substring(0,5).toString().compareTo("POLL{")==0) textSnippet = getString(R.string.receivedpoll);
								}
								if (lastmessage.meta.contains("DIAG"))
								{//these messages should never display on the recent messages list
									textSnippet="";
								}
								if (lastmessage.meta.contains("APP"))
								{//these messages should never display on the recent messages list
									textSnippet="";
								}
								if (lastmessage.meta.contains("INDEX"))
								{//these messages should never display on the recent messages list
									textSnippet="";
								}
								if (lastmessage.isfile)
								{
									// Drops the first three characters, then keeps the text after
									// the last "/" and then after the last "|". For example,
									// "abc/dir/notes.txt" gives "notes.txt".
									String file = lastmessage.Message.substring(3).toString();
									int lastslash = file.lastIndexOf("/");
		        			
		        					if (lastslash >= 0 )
										file = file.substring(lastslash + 1);
		        			
		        					int cslash = file.lastIndexOf("|");
		        					if (cslash >= 0 ) file = file.substring(cslash + 1);
		        						
		        					textSnippet = getString(R.string.receivedfile)+": ".concat(file);

		        					//check for vsms file attachment and display that
									if (file.endsWith(".vsms"))
        							{
		        						textSnippet = getString(R.string.receivedvsms);
		        					}
								}
		     					
								message = message.concat(getString(R.string.lastmessage)+": ");
		     					
								// A password or lock state overrides any snippet chosen above; the
								// lock check runs last, so it wins.
								if (lastmessage.pass_unlocked==false)
								{
									textSnippet = getString(R.string.passwordprotectedmessage);
								}
		        
								if ((lastmessage.locked==true)&&(SIMPBackgroundService.showLocked==false))
								{
									textSnippet = "";
								}
		     				
								if (textSnippet.length() > 120)
								{
									// The cap is 120 characters plus "...", so a 200-character
									// snippet becomes 123 characters.
									textSnippet = textSnippet.substring(0, 120) + "...";
								}
		     					
								message = message.concat(textSnippet);
		     				
								b.setText(ImageCache.getSpannableString(ct, message, false, "0", null));

								// Locked chats get their own background colour instead of white.
								if (mChat.locked==true) b.setBackgroundColor(0xff600030);
		                
								b.setTag(mChat.serverID);
		                
								//if clicked, do something;
								b.setOnClickListener(new View.OnClickListener() {
		         
									public void onClick(View view) {
										onConvoClick(view);
									}
								});
		                    
								mlayout.addView(b);
								// Only chats with at least one message get a button and are
								// counted; a matching chat with no messages adds nothing.
								results++;
							}
							break;
						}
					}
				}

				if (results==0)
				{
					TextView Tv = new TextView(ct);
					Tv.setText(R.string.nochatmatches);
	      			mlayout.addView(Tv);
				}
				Button doneBTN = (Button)findViewById(R.id.btnIoTDone);
				// The Done button, hidden while the search ran, is shown again.
				doneBTN.setVisibility(View.VISIBLE);
		   	 	ActivityViewConvoList.activeChats.clear();
	 		} catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		}
	
		protected void onProgressUpdate(Integer... progress) {
		}
	
		protected void onPreExecute()
		{
		}
	}
}
