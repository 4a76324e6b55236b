package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import java.util.ArrayList;

public class ActivityViewConvo extends Activity
{
	/**
	 * Static so listeners and background threads can reach a context for launching activities and
	 * bug reports.
	 */
	static Context ct;
	LinearLayout draftLay;
	

	public static ObjectChat myChat;
	public static ObjectChat lastChat=null;
	public static boolean  inSMS=false;
	public static String search="";
	
	/**
	 * Kept static so the saved scroll position outlives this activity instance.
	 */
	static int pausedIndex = -1;
	static int pausedTop = -1;
	static String pausedConvoID="0";
	

	public static boolean skipHint=false;

	
	public boolean isRecording=false;
	private RelativeLayout layback;
	SharedPreferences s_path;
	String str_picturepath;

	
	boolean newSIBButton=false;
	public String newSIBID="";
	public boolean isSID=false;
	public Button btnSID=null;


	public ArrayList<Draft> drafts = new ArrayList<Draft>();
	
	
	ListView itemView;
				
	
	Button messageSiB=null;
	
	private final Handler mHandler = new Handler();
	
	
	public void redrawDrafts()
	{
		try {
			
			// Clears earlier content so repeated calls do not stack duplicate headers, drafts or
			// hints.
			draftLay.removeAllViews();


			ImageView imgsibstar=(ImageView)findViewById(R.id.chat_btn_sib);
			
			// Hidden by default and shown again only at the end of the SiB branch.
			imgsibstar.setVisibility(View.GONE);
			
			
			Log.e("IS SIB BUTTON"," THE VALUE OF IS SIB BUTTON IS "+newSIBButton);
			// Read-only chats lose both the input field and the system menu.
			if(myChat.readOnly>0)
			{
				LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
				inp.setVisibility(View.GONE);
				
				ImageView img=(ImageView)findViewById(R.id.toptab_sysmenu);
				img.setVisibility(View.GONE);
			}
			
			
			// The SiB header is only built for writable chats. A per-chat keyboard setting of 0,
			// also the default, hides the input field.
			if(newSIBButton && myChat.readOnly==0)
			{
				SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);				
				int keyboardEnabled=cSettings.getInt("keyboard", 0);
				
				if(keyboardEnabled==0)
				{				
					LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
					inp.setVisibility(View.GONE);
				}
				
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);


				
					
				Button incomebutton = new Button(this);
				messageSiB=incomebutton;
				incomebutton.setVisibility(Button.VISIBLE);
				incomebutton.setBackgroundResource(R.drawable.sibkeyboard);
				// Toggles the input field and stores 1 (shown) or 0 (hidden) in this chat's
				// settings, so the next redraw restores the same state.
				incomebutton.setOnClickListener(new View.OnClickListener()
				{			
				public void onClick(View v)
				{
				try{
						LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
						if(inp.getVisibility()==View.VISIBLE)
						{
							inp.setVisibility(View.GONE);
							
							SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);
							SharedPreferences.Editor cEdit=cSettings.edit();
							cEdit.putInt("keyboard", 0);
							cEdit.commit();
						}
						else
						{
							inp.setVisibility(View.VISIBLE);
							
							SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);
							SharedPreferences.Editor cEdit=cSettings.edit();
							cEdit.putInt("keyboard", 1);
							cEdit.commit();
						}
				}catch(Exception e)
				{
	        		SIMPBackgroundService.sendBugReport(ct, e);
				}
					
				} });
					
					
				
				
				ViewGroup.LayoutParams llparamst=null; // need this to define how to add to ll
				
				int logicalDensity = getResources().getDisplayMetrics().densityDpi/160;
				
				// Button with wrap width and a height of 70 density units
				float dpDimension2 = 70.0f;
				// Integer division: 240 dpi gives 1, so the button is 70 px high; 480 dpi gives 3,
				// so 210 px. Densities between whole steps round down.
				int pixels2 = (int) (getResources().getDisplayMetrics().densityDpi/160 * dpDimension2);
				llparamst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,pixels2);



				// Center the content horizontally
				draftLay.setGravity(Gravity.CENTER_HORIZONTAL);
				
				// Set the padding of the box
				draftLay.setPadding(30, 10, 30, 10);
				
				
				
				
				
					// Opens the SiB screen in help mode for the same chat and SiB ID.
					Button helpbutton = new Button(this);
					helpbutton.setVisibility(Button.VISIBLE);
					helpbutton.setBackgroundResource(R.drawable.bookinfo); 
					helpbutton.setText(""); 	
					helpbutton.setOnClickListener(new View.OnClickListener()
					{			
					public void onClick(View v)
					{
					try{
						
						Intent selfIntent = new Intent(ActivityViewConvo.ct, ActivitySiBGUI.class);
						
						selfIntent.putExtra("cid",ActivityViewConvo.myChat.serverID);
						selfIntent.putExtra("sib",newSIBID);	
						selfIntent.putExtra("help",true);	
						           	
						ActivityViewConvo.ct.startActivity(selfIntent);
					}catch(Exception e)
					{
		        		SIMPBackgroundService.sendBugReport(ct, e);
					}
						
					} });


				// SIB header button
				Button incomebutton2 = new Button(this);
				incomebutton2.setVisibility(Button.VISIBLE);
				incomebutton2.setText(Html.fromHtml("Install a <b>new</b> SiB App!")); 
				incomebutton2.setTextSize(22);
				incomebutton2.setPadding(0, 40, 0, 40);
				incomebutton2.setBackgroundResource(R.drawable.shape_button_program);
				incomebutton2.setTextColor(Color.BLACK);
				// isSID and btnSID keep a handle to the header button for use outside this method.
				isSID=true;
				btnSID=incomebutton2;
				incomebutton2.setOnClickListener(new View.OnClickListener()
				{			
				public void onClick(View v)
				{
				try{					
					
					// Opens the SiB screen for this chat with the ID in newSIBID.
					Intent selfIntent = new Intent(ActivityViewConvo.ct, ActivitySiBGUI.class);
					
					// Pass in the chat ID into the callback
					selfIntent.putExtra("cid",ActivityViewConvo.myChat.serverID);
					selfIntent.putExtra("sib",newSIBID);	
						           	
					ActivityViewConvo.ct.startActivity(selfIntent);

				}catch(Exception e)
				{
	        		SIMPBackgroundService.sendBugReport(ct, e);
				}
				catch (OutOfMemoryError e) {
	        		SIMPBackgroundService.sendBugReport(ct, e);
	    		}
					
				} });
				
				LinearLayout.LayoutParams parmLeft   = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams parmRight  = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parmLeft.gravity = Gravity.BOTTOM | Gravity.LEFT;
				parmRight.gravity = Gravity.BOTTOM | Gravity.RIGHT;
							
				// Now set up the invisible spacers that hold the SIB Button

				LinearLayout.LayoutParams sparamst=null;
							
				// Zero width with weight 1 makes both spacers split the leftover width equally,
				// which puts the SiB button in the middle between the keyboard and book buttons.
				sparamst = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
				sparamst.weight = 1;				
				Space spacer1 = new Space(this);
				Space spacer2 = new Space(this);
				// add views to layout: keyboard button on the left
				ll.addView(incomebutton,parmLeft);


				// space						
				ll.addView(spacer1,sparamst);
				// SIB button in the middle
				ll.addView(incomebutton2,llparamst);
				// space						
				ll.addView(spacer2,sparamst);
				// add book button
				ll.addView(helpbutton,parmRight);
				
									// Hide the Book button on SIBs when no sib_app_id is stored
									if(myChat.sib_app_id==null || myChat.sib_app_id.equals(""))
									{
										helpbutton.setVisibility(Button.INVISIBLE);
									}									

				
				// Fill the width
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);				

				draftLay.addView(ll,mLayoutParams); // add sib header to main view 


				ImageView lock=(ImageView)findViewById(R.id.chat_btn_lock);
				ImageView clock=(ImageView)findViewById(R.id.chat_btn_clock);
				ImageView attach=(ImageView)findViewById(R.id.chat_btn_attach);
				ImageView simplets=(ImageView)findViewById(R.id.chat_btn_simplets);
				
				lock.setVisibility(View.GONE);
				clock.setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
				simplets.setVisibility(View.GONE);
	
				imgsibstar.setVisibility(View.VISIBLE);


			}
			
			
			// While a search is active, only the full-chat button is shown. The early return skips
			// drafts and the SMS hint, but the SiB header above is still added.
			if(!search.equals(""))
			{
				Button viewAll=new Button(this);
				viewAll.setVisibility(Button.VISIBLE);
				viewAll.setText(getString(R.string.viewfullchat));
				viewAll.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						try{
							// Reopens this activity for the same chat, then finishes the current
							// instance.
							Intent selfIntent = new Intent(ct, ActivityViewConvo.class);
							selfIntent.putExtra("convoID",myChat.serverID);
				    	
							// Set before startActivity so onUserLeaveHint, which runs as this
							// activity goes, does not clear authorizedResume.
							SIMPBackgroundService.authorizedResume=true;
							skipHint=true;
							startActivity(selfIntent);
							finish(); 
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}     
				
				});
				
				draftLay.addView(viewAll);
				return;
			}
			
			
			for(int i=0; i<drafts.size(); i++)
			{
				final Draft dr=drafts.get(i);
				
				LinearLayout lay1=new LinearLayout(this);
				lay1.setOrientation(LinearLayout.VERTICAL);
				lay1.setBackgroundColor(0xCFAFAF50);
				lay1.setVisibility(LinearLayout.VISIBLE);
				
				TextView draftMes=new TextView(this);
				draftMes.setVisibility(TextView.VISIBLE);
				
				String dispMsg=getString(R.string.draftfield)+":\n";
				// A draft longer than 100 characters shows only its first 100 followed by "...". A
				// 150-character draft shows 100 characters and "...".
				if(dr.message.length()>100)
					dispMsg+=dr.message.substring(0, 100)+"...";
				else
					dispMsg+=dr.message;
				dispMsg+="\n";
				
				// The attachment count line is added only when there is at least one attachment.
				if(dr.attachments.size()>0)
					dispMsg+=dr.attachments.size()+" "+getString(R.string.attachments)+"\n";
				
				draftMes.setText(ImageCache.getSpannableString(ct, dispMsg, false, "", null));
				
				lay1.addView(draftMes);
				
				LinearLayout hbox=new LinearLayout(this);
				hbox.setVisibility(LinearLayout.VISIBLE);
				hbox.setOrientation(LinearLayout.HORIZONTAL);
				
				
				Button use=new Button(this);
				use.setVisibility(Button.VISIBLE);
				use.setText(getString(R.string.usedraft));
				use.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						try{
							dr.use();
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}
					
				});
				hbox.addView(use);
				
				

				Button delete=new Button(this);
				delete.setVisibility(Button.VISIBLE);
				delete.setText(getString(R.string.discarddraft));
				delete.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						try{
							
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        
							        	
							        	try{
											dr.delete();
										}catch(Exception e2)
							    		{
							        		SIMPBackgroundService.sendBugReport(ct, e2);
							    		}
										catch(OutOfMemoryError e2)
							    		{
							        		SIMPBackgroundService.sendBugReport(ct, e2);
							    		}
							        
							    }
							};
							String ms=getString(R.string.confirmdeldraft);
							
							SIMPBackgroundService.Prompt(ms, ct, dialogClickListener, "recallmessage");
							
							
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}
					
				});
				hbox.addView(delete);
				

				
				lay1.addView(hbox);
				
				draftLay.addView(lay1);
			}
			
			
			if(ActivityViewConvo.inSMS)
			{
				// verify runs off the UI thread. The hint views are built inside runOnUiThread
				// because Android views may only be touched from the UI thread.
				Thread t=new Thread(new Runnable()
				{
					@Override
					public void run()
				{
					try{
						final String v = SIMPBackgroundService.verify(ActivityViewConvo.myChat.contacts.get(0));
						
						// A null, "0" or empty result means no IM contact exists, so no hint is
						// shown.
						if(v==null)
							return;
						if(v.equals("0") || v.equals(""))
							return;
				        runOnUiThread(new Runnable()
				        {
				            @Override
				            public void run() 
				            {
				            	
				            	try{
									final LinearLayout lay1=new LinearLayout(ct);
									lay1.setOrientation(LinearLayout.VERTICAL);
									lay1.setBackgroundColor(0xCF5FAFF0);
									lay1.setVisibility(LinearLayout.VISIBLE);
									
									TextView draftMes=new TextView(ct);
									draftMes.setVisibility(TextView.VISIBLE);
									
									draftMes.setText(getString(R.string.useiminstead));
									
									lay1.addView(draftMes);
									
									LinearLayout hbox=new LinearLayout(ct);
									hbox.setVisibility(LinearLayout.VISIBLE);
									hbox.setOrientation(LinearLayout.HORIZONTAL);
									
									
									Button use=new Button(ct);
									use.setVisibility(Button.VISIBLE);
									use.setText(getString(R.string.gotoim));
									use.setOnClickListener(new OnClickListener()
									{

										@Override
										public void onClick(View arg0) {
											try{
												// Hands the verified contact value to DeDupe with
												// SMS turned off, then closes this conversation.
												Intent dedupeIntent = new Intent(ct, DeDupe.class);
												dedupeIntent.putExtra("title", "");
												dedupeIntent.putExtra("contacts",v);
												dedupeIntent.putExtra("noSMS", true);
												ActivityViewConvo.skipHint=true;
												SIMPBackgroundService.authorizedResume=true;
												startActivity(dedupeIntent);
												finishMe();
											}catch(Exception e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
											catch(OutOfMemoryError e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
										}
										
									});
									hbox.addView(use);
									
									Button judgeJudy=new Button(ct);
									judgeJudy.setVisibility(Button.VISIBLE);
									judgeJudy.setText(getString(R.string.continuewithsms));
									judgeJudy.setOnClickListener(new OnClickListener()
									{

										@Override
										public void onClick(View arg0) {
											try{
												// Removes only this hint box; lay1 is final so the
												// listener can reach the exact view it added.
												draftLay.removeView(lay1);
											}catch(Exception e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
											catch(OutOfMemoryError e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
										}
										
									});
									hbox.addView(judgeJudy);
									
	
									
									lay1.addView(hbox);
									
									draftLay.addView(lay1);
				            	}catch(Exception e)
					    		{
					        		SIMPBackgroundService.sendBugReport(ct, e);
					    		}
								catch(OutOfMemoryError e)
					    		{
					        		SIMPBackgroundService.sendBugReport(ct, e);
					    		}
				            
				            			
				            }
				        });
					}catch(Exception e)
		    		{
		        		SIMPBackgroundService.sendBugReport(ct, e);
		    		}
					catch(OutOfMemoryError e)
		    		{
		        		SIMPBackgroundService.sendBugReport(ct, e);
		    		}
					}
				});
				t.start();
			}
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	
	public void finishMe()
	{
		try{
		finish();
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}


	
	public void showBackgroundGallery()
	{
		try{
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// start the gallery pick Intent
			SIMPBackgroundService.authorizedResume=true;
			skipHint=true;
			// Request code 15 identifies this gallery pick when its result returns.
			startActivityForResult(galleryIntent, 15);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
    public void setBackground() {

    	try {
    		
			// The background path is stored per ttid and per chat. An empty value means none is
			// set, so the gallery opens directly without the dialog.
			str_picturepath=s_path.getString("image_path"+SIMPBackgroundService.ttid+"_"+myChat.serverID, "");
			
			if(str_picturepath.equals(""))
			{
				showBackgroundGallery();
				return;
			}
			
	        AlertDialog alertDialog=new AlertDialog.Builder(ct).create();
	        
	        
	        alertDialog.setCancelable(true);
	        
	        alertDialog.setMessage(getString(R.string.selectbgsource));
	    
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.loadfromgallery), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try{
		                dialog.dismiss();
		                showBackgroundGallery();
	            	}catch(Exception e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	        		catch(OutOfMemoryError e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	            }
	        });
	        
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.removebg), new DialogInterface.OnClickListener() {
	            @SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
	            	try{
		                dialog.dismiss();
		                // Remove the background
		                s_path.edit().putString("image_path"+SIMPBackgroundService.ttid+"_"+myChat.serverID, "").commit();
		                layback.setBackgroundDrawable(null);
	            	}catch(Exception e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	        		catch(OutOfMemoryError e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	            }
	        });
	        
	       
	
	        alertDialog.show();
    	}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
    }

	@
	Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		try{
		super.onConfigurationChanged(newConfig);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	public boolean amIPaused=false;
	@
	Override
	public void onPause()
	{
		// super.onPause is called before the try, so it runs even if the saving below fails.
		super.onPause();
		
		isRecording=false;
		
		amIPaused=true;
		try{
			// save index and top position
			if(itemView!=null)
			{
				// Saves the first visible row and its pixel offset below the list padding so the
				// scroll position can be restored. pausedConvoID records which chat that position
				// belongs to.
				pausedIndex = itemView.getFirstVisiblePosition();
				View v = itemView.getChildAt(0);
				pausedConvoID=myChat.serverID;
				// With no visible child, -1 is stored as the offset.
				pausedTop = (v == null) ? -1 : v.getTop() - itemView.getPaddingTop();
			}
			else
			{
				// Without a list there is no position to keep, so all three values are reset.
				pausedIndex=-1;
				pausedTop=-1;
				pausedConvoID="0";
			}			
			
			
			// The current draft is captured only when the activity is finishing, not on every
			// pause.
			if(isFinishing())
			{
				Draft d=new Draft();
		
				d.getCurrent();
			}
			
			// Stops pending updateTimes callbacks while the activity is not in front.
			mHandler.removeCallbacks(updateTimes);
			
			lastChat=myChat;

			// Clearing this lets alerts for this chat appear again while it is not on screen.
			SIMPBackgroundService.noNotificationChat="0"; // allow in alerts again
			SIMPBackgroundService.notifyLiveConvo(myChat.serverID, 2);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		
	}
	
	@Override
	public void onUserLeaveHint()
	{
		try{
		    super.onUserLeaveHint();
		    
		    // authorizedResume is cleared whenever the user leaves, unless the activity started
		    // the navigation itself. Every launch in this class sets skipHint first so this does
		    // not clear it. skipHint is static and is not reset here.
		    if(!skipHint)
		    {
		    	
			       SIMPBackgroundService.authorizedResume=false;
		    }
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

}
