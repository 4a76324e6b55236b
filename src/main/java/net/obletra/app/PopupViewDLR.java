/*
 * Shows a popup with the delivery receipts for one chat message and for each of its replies.
 * onCreate takes the convoID and messageID extras from the launching Intent and finds the chat and
 * message in SIMPBackgroundService.currentSIMPUser. It then sizes the window and calls redraw.
 * redraw clears the layout and calls drawItem for the message and for every reply, and drawItem
 * turns the receipts into headed groups of TextView rows. While resumed, the "ttmobilerec"
 * broadcast triggers a redraw; "SIMPScreenOff" closes the popup; the static authorizedResume flag
 * decides whether a resume is allowed. Exceptions are passed to
 * SIMPBackgroundService.sendBugReport.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PopupViewDLR extends Activity
{	
	/**
	 * Container that every row is added to; redraw empties it before drawing, so rows are rebuilt
	 * from scratch on each update.
	 */
	private LinearLayout ll;
	
	/**
	 * Filled from the "messageID" Intent extra in onCreate and compared against
	 * ObjectChatMessage.messageID.
	 */
	String messageID = "0";
	/**
	 * Filled from the "convoID" Intent extra; a leading "-" switches drawItem to its short
	 * sent/delivered layout for every message drawn.
	 */
	String convoID = "0";
	
	/**
	 * Stay null until the lookups in onCreate match; if either lookup fails, later dereferences
	 * throw and the exception is reported instead of rows being drawn.
	 */
	ObjectChat myChat = null;
	ObjectChatMessage myMessage = null;
	
	Context ct;
	
	/**
	 * One entry per rtype 3 receipt number, used to list numbers that have no matching receipt in
	 * a section. Sections other than downloads use hit, and the download section uses hit2; hit2
	 * starts false by Java field default.
	 */
	private class quickTrack
	{
		String number;
		boolean hit;
		boolean hit2;
		public quickTrack(String number)
		{
			this.number = number;
			this.hit = false;
		}
	}
	
	/**
	 * Formats only the time part with seconds and an AM/PM marker, e.g. 14:05:09 becomes "2:05:09
	 * PM"; callers prepend the locale date format.
	 */
	public String timeFormat( Date mydate )
	{
		return android.text.format.DateFormat.format("h:mm:ss aa", mydate).toString();	
	}
	
	/**
	 * Clearing the shared flag when the user leaves (e.g. via Home) makes the next onResume finish
	 * the popup instead of showing it again.
	 */
	@Override
	public void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume = false;
	}
	
	/**
	 * Sets the shared flag so that whatever resumes next after a back press is allowed to stay.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	/**
	 * Matches the registration in onResume, so redraw broadcasts are only handled while this
	 * activity is in the foreground.
	 */
	public void onPause()
	{
		super.onPause();
		this.unregisterReceiver(onBroadcast);
	}
	
	public void onResume()
	{
		super.onResume();
		// Registration happens before the flag check so that a finish here still leaves onPause
		// with a receiver to unregister.
		this.registerReceiver(onBroadcast, new IntentFilter("ttmobilerec"));
		if (SIMPBackgroundService.authorizedResume==false)
		{
			this.finish();	
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();	
		// Pairs with the registration at the start of onCreate, so the screen-off receiver lives
		// for the whole activity lifetime, not just while resumed.
		this.unregisterReceiver(onScreenOff);
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ct = this;
		
		try
		{
			// Registered first so onDestroy can always unregister it even if the lookups below
			// throw.
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
					
			setContentView(R.layout.receipt);
			
			// A missing extras Bundle throws here and lands in the catch, leaving the window
			// empty.
			convoID = getIntent().getExtras().getString("convoID"); //get the chat
			
			// Linear search that stops at the first chat whose serverID matches, because the
			// condition also requires myChat still null.
			for(int i=0; i<SIMPBackgroundService.currentSIMPUser.chats.size() && myChat==null;i++)
			{
				if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convoID))
				{
					myChat=SIMPBackgroundService.currentSIMPUser.chats.get(i);	
				}
			}
			
			messageID = getIntent().getExtras().getString("messageID"); //get the messageID
			
			// If no chat matched, myChat is null and this throws; the catch reports it and nothing
			// is drawn.
			for(int i=0; i<myChat.messages.size() && myMessage==null;i++)
			{
				if(myChat.messages.get(i).messageID.equals(messageID))
				{
					myMessage=myChat.messages.get(i);
				}
			}
			
			LayoutParams params = getWindow().getAttributes();
			// Makes the popup 40 pixels narrower than the display, e.g. 720 wide gives 680, and
			// centres it.
			params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
			params.gravity = Gravity.CENTER;
		    this.getWindow().setAttributes(params);
			
			this.ll = (LinearLayout) this.findViewById(R.id.chatwindow); //the main layout
					
			redraw();
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
		
	}
	
	/**
	 * Appends the rows for one message, choosing sections from parent_id, convoID, Sender, isfile
	 * and meta. Each receipt row is built as label, name or number, "at", date, then time from
	 * rc.time. Any exception aborts the remaining rows for this message only and is reported.
	 */
	public void drawItem(ObjectChatMessage srcMessage)
	{
		try
		{
			// Sorts the message's own receipt list in place, so the order set by ReceiptComparator
			// is also left on the shared message object.
			Collections.sort(srcMessage.receipts, new ReceiptComparator()); //sort receipts
			
			// Numbers from rtype 3 receipts form the expected recipient list; a number appearing
			// twice gets two entries and can produce two missing-recipient rows.
			ArrayList<quickTrack> tracked = new ArrayList<quickTrack>();
			for(int ii=0; ii<srcMessage.receipts.size(); ii++)
			{
				if(srcMessage.receipts.get(ii).rtype==3)
				{
					tracked.add(new quickTrack(srcMessage.receipts.get(ii).number));
				}
			}
			
			// Replies (parent_id not "" and not "0") start with an attachment label showing the
			// message text.
			if(!srcMessage.parent_id.equals("") && !srcMessage.parent_id.equals("0") )
			{
				String fileDispName = srcMessage.Message;
				if (srcMessage.isfile)
				{
					//handle file names
					int spot = fileDispName.lastIndexOf("/");
					if (spot>=0)
					{
				    	//strip the folder path
						fileDispName=fileDispName.substring(spot+1);
				    }
					
					// Example for a file: "a/b/x|photo.jpg" becomes "x|photo.jpg" after the '/'
					// step and "photo.jpg" after this step.
					spot = fileDispName.lastIndexOf("|");
					if (spot>=0)
					{
				    	//keep only the part after the last '|'
						fileDispName=fileDispName.substring(spot+1);
				    }
				}
					
				TextView tv = new TextView(this);
				tv.setText(getString(R.string.attachmentfield) + " " + fileDispName);
				tv.setPadding(5, 5, 2, 1);
				tv.setTypeface(null, Typeface.BOLD);
				ll.addView(tv);
				
			}	
			
			TextView tv = new TextView(this);
			String messagetxt = srcMessage.Message;
			boolean isfile = srcMessage.isfile;
			
			
			// Sent conversations list rtype 3 and 11 receipts, then rtype 10, 12 and 0, and return
			// early so none of the later sections are drawn.
			if(convoID.startsWith("-"))
			{
				//sent
				tv = new TextView(this);
				tv.setText(this.getString(R.string.sentfield));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					if(rc.rtype==3)
					{
						String displayText = "";
						displayText = displayText + getString(R.string.senttofield) + (rc.number);
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						// rc.time holds seconds; multiplying by the long literal converts it to
						// milliseconds in long arithmetic, e.g. 1700000000 becomes 1700000000000.
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
					}
					
					if(rc.rtype==11)
					{
						String displayText = "";
						displayText = displayText + getString(R.string.failedtosend);
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						// Failure rows get an opaque background colour to stand out from the plain
						// rows.
						tv2.setBackgroundColor(0xFF000050);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
					}
				}
				
				//deliveries
				tv = new TextView(this);
				tv.setText(this.getString(R.string.deliveredfield));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					// All three receipt kinds share one delivered heading; only the leading label
					// differs.
					if(rc.rtype==10 || rc.rtype==12 || rc.rtype==0)
					{
						String displayText = "";
						if(rc.rtype==10)
						{
							displayText = getString(R.string.deliveryfailed);
						}
						else if(rc.rtype==12)
						{
							displayText = getString(R.string.notrackingselected);
						}
						else 
						{
							displayText = getString(R.string.delivered);
						}
						
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
					}
					
				}
				return;	
			}
			else 
			{
				if(!srcMessage.parent_id.equals("") && !srcMessage.parent_id.equals("0")) //if messages is a reply
				{
					
				}
				else //if it is an original message
				{
					// Originals show the sender and srcMessage.date, which is passed to setTime as
					// is, without the seconds-to-milliseconds scaling used for receipts.
					tv = new TextView(this);
					tv.setText(this.getString(R.string.sentfield));
					tv.setTypeface(null, Typeface.BOLD);
					tv.setPadding(5, 5, 2, 1);
					ll.addView(tv);
					
					String displayText = "";
					displayText = displayText + getString(R.string.byfield) + " ";
					displayText = displayText + srcMessage.Sender;
					displayText = displayText + " " + getString(R.string.at) + " ";
					
					Date mydate=new Date();
					mydate.setTime(srcMessage.date);
					displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
					
					TextView tv2 = new TextView(this);
					tv2.setText(displayText);
					tv2.setPadding(5, 5, 2, 1);
					ll.addView(tv2);
				}
			}
			
			
			//check for api pass
			boolean hasapipass=false;
			
			// Stops at the first rtype 13 receipt, since one is enough to show the section.
			for(int i=0; i<srcMessage.receipts.size(); i++)
			{
				if(srcMessage.receipts.get(i).rtype==13)
				{
					hasapipass=true;
					break;
				}
			}
			
			// Shown only for a non-reply message whose Sender equals SIMPBackgroundService.mobile
			// and which has at least one rtype 13 receipt.
			if(hasapipass && SIMPBackgroundService.mobile.equals(srcMessage.Sender)&& (srcMessage.parent_id.equals("0") || srcMessage.parent_id.equals("")))
			{
				tv = new TextView(this);
				tv.setText(this.getString(R.string.acceptedbyapi));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				for(int ii=0; ii<tracked.size(); ii++)
				{
					tracked.get(ii).hit=false;
				}
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					String displayText = getString(R.string.tofield) + " ";
					// Receipts from settings_number are skipped so the section lists other
					// recipients only.
					if(rc.rtype==13 && !rc.number.equals(SIMPBackgroundService.settings_number))
					{
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number);
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
					}
					
				}
			}
			
			//check for api pass
			
			
			//delivered
			if(SIMPBackgroundService.mobile.equals(srcMessage.Sender) && (srcMessage.parent_id.equals("0") || srcMessage.parent_id.equals("")))
			{
				tv = new TextView(this);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setText(this.getString(R.string.messagedeliveredfield));
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				// Reset because hit is also set by the read section and must reflect only this
				// section's receipts.
				for(int ii=0; ii<tracked.size(); ii++)
				{
					tracked.get(ii).hit=false;
				}
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					String displayText = getString(R.string.tofield) + " ";
					if(rc.rtype==0 && !rc.number.equals(SIMPBackgroundService.settings_number))
					{
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number);
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
						
						for(int i2=0; i2<tracked.size(); i2++)
						{
							if(tracked.get(i2).number.equals(rc.number))
							{
								tracked.get(i2).hit=true;
							}
						}				
						
					}
				}
				
				for(int ii=0; ii<tracked.size(); ii++)
				{
					if(tracked.get(ii).hit)
					{
						//skip
					}
					else
					{
						tv = new TextView(this);
						tv.setText(getString(R.string.pendingfield) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, tracked.get(ii).number));
						tv.setBackgroundColor(0xFF500000);
						tv.setPadding(5, 5, 2, 1);
						ll.addView(tv);
					}	
				}
			}
			
			//delivered
			
			//read message
			if(srcMessage.parent_id.equals("0") || srcMessage.parent_id.equals(""))
			{
				tv = new TextView(this);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setText(this.getString(R.string.messagereadfield));
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				// Fresh marks so a number counted as delivered is not also treated as having read.
				for(int ii=0; ii<tracked.size(); ii++)
				{
					tracked.get(ii).hit=false;
				}
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					String displayText = getString(R.string.byfield) + " ";
					if(rc.rtype==1)
					{
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number);
						displayText = displayText + " " + getString(R.string.at) + " ";
												
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
						
						for(int ii2=0; ii2<tracked.size(); ii2++)
						{
							if(tracked.get(ii2).number.equals(rc.number))
							{
								tracked.get(ii2).hit=true;
							}	
						}
						
					}
					
					// An rtype 2 receipt counts as seen for the tracked list, so that number gets
					// no notseen row, but its row has a different label and background colour.
					if(rc.rtype==2)
					{
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number);
						displayText = displayText + " " + getString(R.string.passwordfaileddeleted) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setBackgroundColor(0xFF505000);
						tv2.setPadding(5, 5, 2, 1);
						ll.addView(tv2);
						
						for(int ii2=0; ii2<tracked.size(); ii2++)
						{
							if(tracked.get(ii2).number.equals(rc.number))
							{
								tracked.get(ii2).hit=true;
							}	
						}
					}
				}
				
				for(int ii=0; ii<tracked.size(); ii++)
				{
					if(tracked.get(ii).hit)
					{
						//skip
					}
					else
					{
						tv = new TextView(this);
						tv.setText(getString(R.string.notseenfield) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, tracked.get(ii).number));
						tv.setBackgroundColor(0xFF500000);
						tv.setPadding(5, 5, 2, 1);
						ll.addView(tv);
					}	
				}
				
			}
			//read message
			
			//file download
			if(SIMPBackgroundService.mobile.equals(srcMessage.Sender) && srcMessage.isfile)
			{
				for(int ii=0; ii<tracked.size(); ii++)
				{
					tracked.get(ii).hit2=false;
				}
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					// Starts with a space because the status label is prepended below, giving
					// "label by name at …".
					String displayText = " " + getString(R.string.byfield) + " ";
							
					String part2 = "";
					if(rc.rtype==4)
					{
						part2 = getString(R.string.downloadinprogress);
					}
					if(rc.rtype==5)
					{
						part2 = getString(R.string.downloaded);
					}
					if(rc.rtype==6)
					{
						part2 = getString(R.string.downloadaborted);
					}		
					// An empty part2 means the receipt is not rtype 4, 5 or 6, so no row is added
					// and no number is marked.
					if(!part2.equals(""))
					{
						displayText = part2 + displayText;
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number);
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						tv = new TextView(this);
						tv.setText(displayText);
						tv.setPadding(5, 5, 2, 1);
						ll.addView(tv);
						
						for(int ii2=0; ii2<tracked.size(); ii2++)
						{
							if(tracked.get(ii2).number.equals(rc.number))
							{
								tracked.get(ii2).hit2=true;
							}	
						}
					}
					
				}
				
				for(int ii=0; ii<tracked.size(); ii++)
				{
					if(tracked.get(ii).hit2)
					{
						//skip
					}
					else
					{
						tv = new TextView(this);
						tv.setText(getString(R.string.notdownloadedfield) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, tracked.get(ii).number));
						tv.setBackgroundColor(0xFF500000);
						tv.setPadding(5, 5, 2, 1);
				    	ll.addView(tv);
					}	
				}
			}
			//file download
			
			//forwarded
			if(srcMessage.meta.contains("FT:"))
			{
				
				tv = new TextView(this);
				tv.setText(this.getString(R.string.forwardedfield));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(5, 5, 2, 1);
				ll.addView(tv);
				
				for(int ii=0; ii<tracked.size(); ii++)
				{
					tracked.get(ii).hit=false;
				}
				
				for(int i=0; i<srcMessage.receipts.size(); i++)
				{
					ObjectReceipt rc = srcMessage.receipts.get(i);
					
					if(rc.rtype==9)
					{
						String displayText = getString(R.string.copiedtocbby) + " ";
						// Shows the resolved name followed by the raw number in parentheses.
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number) + " (" + rc.number + ")";
						displayText = displayText + " " + getString(R.string.at) + " ";
						
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
				    	ll.addView(tv2);
					}
					
					if(rc.rtype==8)
					{
						String displayText = getString(R.string.fromfield) + " ";
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number) + " (" + rc.number + ")";
						displayText = displayText + " " + getString(R.string.to) + " ";
						// Both ends of the forward are shown with the same name-then-number
						// layout, using number and number_to.
						displayText = displayText + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rc.number_to) + " (" + rc.number_to + ")";
						displayText = displayText + " " + getString(R.string.at) + " ";
						Date mydate=new Date();
						mydate.setTime(rc.time*1000L);
						displayText = displayText + android.text.format.DateFormat.getDateFormat(this).format(mydate) + " " + timeFormat(mydate);
						
						TextView tv2 = new TextView(this);
						tv2.setText(displayText);
						tv2.setPadding(5, 5, 2, 1);
				    	ll.addView(tv2);
					}
				}
			}
			//forwarded
		} 
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
/**
 * Rebuilds the whole view: clears ll, draws myMessage, then draws every message in myChat whose
 * parent_id is myMessage's messageID, in chat list order. The message itself is excluded so it is
 * not drawn twice if it names itself as parent.
 */
public void redraw()
	{
		try
		{
				
			// Without this, each broadcast would append a duplicate copy of every row.
			ll.removeAllViews();
			
			drawItem(myMessage);
			
			//check for replies
			for(int i=0; i<myChat.messages.size(); i++) //check if message is a reply
    		{
    			if(myChat.messages.get(i).parent_id.equals(myMessage.messageID) && !myChat.messages.get(i).messageID.equals(myMessage.messageID))
    			{
    				
    				drawItem(myChat.messages.get(i));
    			}
    		}
			
			
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	/**
	 * Registered without a Handler, so onReceive runs on the main thread and may touch the views
	 * directly.
	 */
	private final BroadcastReceiver onBroadcast = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent) 
		{
			redraw();
		}
	};
	
	/**
	 * Closes the popup when the "SIMPScreenOff" broadcast arrives; registered for the whole
	 * lifetime so it also fires while paused.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent) 
		{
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
