package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityViewConvo extends Activity
	{
	private RelativeLayout layback;
	boolean newSIBButton = false;
	boolean inPopulateIcons = false;
	public static boolean isArchived = false;
	public static boolean isOut = false;
	LinearLayout otherChats;

	static Context ct;
	public static boolean withDLROnce=false;
	public static int THEME_MAIN=0;
    	public static int theme=0;
    	public static boolean nextItemSecure = false;
    	public static boolean inSMS = false;
    	public static String search = "";
    	public static boolean urgentMessage=false;
	public static String replaceIM="0";
    	public static ObjectChat myChat;

	/**
	 * Returns false if the string contains '/', '\\' or the platform separator. The hash values it
	 * checks are spliced into a local file name, so they must not be able to add directory parts.
	 */
	private static boolean isFileNamePart(String s)
		{
		return s.indexOf('/')<0 && s.indexOf('\\')<0 && s.indexOf(File.separatorChar)<0;
		}

    	/**
    	 * Scans a message for [[button ...]] tags and downloads their http images into local PNGs
    	 * named by the tag's hash values. The message text is then rewritten to point at those
    	 * files. Nothing happens when the service's download counter is zero or below.
    	 */
    	public void genButtons(final TextView callers,final ObjectChatMessage m)
    		{
    		try
	    		{
	    		if(SIMPBackgroundService.downloadCounter<=0)return;
	    		
	    		//Image downloads
	    		ArrayList<String>todo=new ArrayList<String>();
	    		ArrayList<String>hashes=new ArrayList<String>();
	    			
			// Non-greedy, so each [[...]] pair in the text is matched separately.
			Pattern p=Pattern.compile("\\[\\[(.*?)\\]\\]");
			Matcher mc=p.matcher(m.Message);
			String thisY;
			String thisW;
			String pMsgs;
			String toasts;
	

			String hides="";
			String disables="";
			String hash="";
			String secondhash="";
			String target="";
			String clicksrc="";
			while(mc.find())
				{
				String bb= mc.group(1);
				thisY="";
				thisW="";
				hides="";
				pMsgs="";
				disables="";
				toasts="";
				hash="";
				secondhash="";
				target="";
				clicksrc="";
				if(bb.startsWith("button"))
					{
					Log.e("FOUND BUTTON","FOUND BUTTON");
					String get[]={};
					// Splits on whitespace only where an even number of quotes follows, so quoted
					// values keep their spaces. For example, button src="a b" width=40 splits into
					// button, src="a b" and width=40.
					get=bb.split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
					for(String item: get)
						{
						// The limit of 2 keeps any later '=' in the value, as in a URL query. A
						// token without '=' gets an empty value.
						String [] vars=item.split("=",2);
						if(vars.length==0)continue;
						String value="";
						if(vars.length==2)
							value=vars[1];
						String dic=vars[0];
						// Removes every double quote from the value, not just the surrounding
						// pair.
						value=value.replace("\"", "");
						if(dic.equals("src"))
							{
							thisY=value;
							}
						if(dic.equals("clicksrc"))
							{
							clicksrc=value;
							}
						if(dic.equals("width"))
							{
							thisW=value;
							}
						if(dic.equals("message"))
							{
							target=value;
							}
						if(dic.equals("post_message"))
							{
							pMsgs=value;
							}
						if(dic.equals("toast"))
							{
							target=value;
							}
						if(dic.equals("post_toast"))
							{
							toasts=value;
							}
						if(dic.equals("hide"))
							{
							hides=value;
							}
						if(dic.equals("disable_all"))
							{
							disables=value;
							}
						if(dic.equals("clicksrchash"))
							{
							secondhash=value;
							}
						if(dic.equals("srchash"))
							{
							hash=value;
							}
						}
					Log.e("TO download","Adding to download "+thisY+ " and "+hash);
					if(thisY.startsWith("http") && isFileNamePart(hash))
						{
						if(!todo.contains(thisY))
							{
							todo.add(thisY);
							hashes.add(hash);
							}
						}
					if(clicksrc.startsWith("http") && isFileNamePart(secondhash))
						{
						if(!todo.contains(clicksrc))
							{
							todo.add(clicksrc);
							hashes.add(secondhash);
							}
						}
					}
				}	
			//Remove those already downloaded		
			if(todo.size()>0)
				{
				// Walks backwards so removing entry i does not shift entries not yet visited.
				for(int i=todo.size()-1;i>=0;i--)
					{
					String url=todo.get(i);
					String ha=hashes.get(i);
					// For example, serverID "42" and hash "ab12" give main_path +
					// "interactive_42_ab12.png".
					String filename=SIMPBackgroundService.main_path+"interactive_"+myChat.serverID+"_"+ha+".png";
					File f=new File(filename);
					if(f.exists())
						{
						// Points the message at the cached file instead of the URL and saves the
						// conversation once for each file found.
						m.Message=m.Message.replace(url, filename);
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
						hashes.remove(i);
						todo.remove(i);
						}
					}
				}
			if(todo.size()==0)return;
			//Start the download
			if(todo.size()>0)
				{		
				// Copies the parallel lists into index-aligned arrays for the task.
				ActivityViewConvo.downloadButtonImages dtask = new ActivityViewConvo.downloadButtonImages();
				dtask.urls=new String[todo.size()];
				dtask.hashes=new String[hashes.size()];
				for(int i=0;i<todo.size();i++)
					{
					dtask.urls[i]=todo.get(i);
					dtask.hashes[i]=hashes.get(i);
					}
				dtask.m=m;
				dtask.execute();
				}
				
			
	    		}
    		catch(Exception e)
    			{
    			SIMPBackgroundService.sendBugReport(ct,e);
    			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
    		}
     	/**
     	 * Runs on a worker thread started by populateIcons. View changes are posted with
     	 * runOnUiThread. It always clears inPopulateIcons at the end, even after an error.
     	 */
     	public void runLoadIcons()
     		{
		try
			{
			final LinearLayout iconLayout=(LinearLayout)findViewById(R.id.convo_icons);
	    		//Optimization - Preload needed icons
	    		for(int i=0;i<SIMPBackgroundService.currentSIMPUser.icons.icons.size();i++)
		        	{
		        	SIMPBackgroundService.iCache.getSmall(SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).id,ct);
		        	}
			for(int i=0;i<SIMPBackgroundService.currentSIMPUser.icons.icons.size();i++)
		        	{
		        	// An icon with business 2 is shown in every section. Any other icon is shown
		        	// only when its business matches the user's current section.
		        	if(SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).business!=2 && SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).business!=SIMPBackgroundService.currentSIMPUser.inSection)
		        		continue;
					
				final int id=SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).id;
		        	final int index=i;
		    		final BitmapDrawable currentDrawable = SIMPBackgroundService.iCache.getSmall(id,ct);
		
		    		if(currentDrawable!=null) 
		    			{
					runOnUiThread(new Runnable() 
			    			{
			
						public void run() 
							{
							try
								{
								// Posted runnables run in order, and index 0 is the first icon in
								// the list. The view removed here is the loading caption, which
								// populateIcons added last.
								if(index==0)
									iconLayout.removeViewAt(iconLayout.getChildCount()-1);
								ImageView iColumn = new ImageView(ct);
								iColumn.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT));
								iColumn.setAdjustViewBounds(true);
								iColumn.setMinimumWidth(1);
								iColumn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								final WindowManager.LayoutParams wp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
						 
								iColumn.setVisibility(View.VISIBLE);
						 
								iColumn.setTag(Integer.toString(id));
								iColumn.setImageBitmap(currentDrawable.getBitmap());
		
								iColumn.setOnClickListener(iconClick);
		
								iconLayout.addView(iColumn,wp);
								}
							catch(Exception e)
								{
								SIMPBackgroundService.sendBugReport(ct,e);
								}
							catch(OutOfMemoryError o)
								{	
				    				SIMPBackgroundService.sendBugReport(ct,o);
				    				}
				    			}
			    			});
				    	}
		        	}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
    		inPopulateIcons=false;
    		}
	/**
	 * Rebuilds the icon strip. It keeps child 0, shows a pending-download count if there is one,
	 * then a loading caption, and loads the icons off the UI thread.
	 */
	public void populateIcons()
		{
		try
			{
		 	if(inSMS)return;
		 	// Blocks re-entry until runLoadIcons clears the flag.
		 	if(inPopulateIcons)return;
		 	inPopulateIcons=true;
		 	LinearLayout iconLayout=(LinearLayout)findViewById(R.id.convo_icons);
			while(iconLayout.getChildCount()>1)
				iconLayout.removeViewAt(1);
			int pendingIcons=SIMPBackgroundService.getIconCount();
			if(pendingIcons>0)
				{
				TextView caption1 = new TextView(ct);
				caption1.setText(pendingIcons + " "+getString(R.string.iconsdownloading));
				iconLayout.addView(caption1);
				}
			TextView caption = new TextView(ct);
			caption.setText(getString(R.string.loading));
			iconLayout.addView(caption);
			new Thread()
				{
	    			public void run()
	    				{
	    				try
						{
						Thread.sleep(100);
						}
	    				catch(InterruptedException e)
						{
						e.printStackTrace();
						}
	    				runLoadIcons();
	    				}
				}.start();
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
	 	catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}
	
	/**
	 * Lists the other active chats, excluding this one, with subject, participants and unread
	 * count. The panel stays empty when this is the only active chat.
	 */
	public void refreshOthers()
		{
		try
			{
			otherChats = (LinearLayout) findViewById(R.id.chat_others);
			otherChats.removeAllViews();
			if(ActivityViewConvoList.activeChats.size()<=1)return;
			for(int i=0;i<ActivityViewConvoList.activeChats.size();i++)
				{
				String chatID = ActivityViewConvoList.activeChats.get(i);
				if(chatID.equals(myChat.serverID)==true)continue;
				
				MultiChats mc = new MultiChats(this);
				mc.chatID = chatID;
	
				String subject = "";
				String withs = "";
				String textIfNew = "";
				// Uses the first chat with a matching serverID. If none matches, the entry shows
				// only the header line.
				for(int j=0;j<SIMPBackgroundService.currentSIMPUser.chats.size();j++)
					{
					if(SIMPBackgroundService.currentSIMPUser.chats.get(j).serverID.equals(chatID)==true)
						{
						subject = SIMPBackgroundService.currentSIMPUser.chats.get(j).subject;
						if(subject.equals("")==false)
							{
							subject=getString(R.string.subjectfield) + " " + subject;
							}
						if(SIMPBackgroundService.currentSIMPUser.chats.get(j).convo_type==3)
							{
							withs=getString(R.string.memo);
							}
						else
							{
							if(SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()>0)
								withs=SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.get(0);
							else
								withs="";
							
							if(withs.equals("")==false)
								{
								withs=SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, withs);
								}
							// compared against the chat's raw subject, without the field prefix
							if(withs.equals(SIMPBackgroundService.currentSIMPUser.chats.get(j).subject)==true)
								withs="";
							else if(SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()>1)
								{
								// For example, three contacts give "<first contact> and 2 others",
								// using the string resources.
								withs=withs + " "+getString(R.string.xand)+" " + (SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()-1) + " "+getString(R.string.others);
								}
							}
						if(SIMPBackgroundService.currentSIMPUser.chats.get(j).newMessages>0)
							{
							textIfNew="\n"+SIMPBackgroundService.currentSIMPUser.chats.get(j).newMessages+" "+getString(R.string.unreadmessagesbang);
							}
						break;
						}
					}
				if(withs.equals("")==false)withs="\n"+getString(R.string.withfield)+" "+withs;
				mc.mcInfo.setText(getString(R.string.activechatfield)+"\n" + subject + withs + textIfNew);
				// Both buttons carry the chat ID so their handlers know which chat to act on.
				mc.mcGo.setTag(chatID);
				mc.mcDismiss.setTag(chatID);
				otherChats.addView(mc);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}

	/**
	 * Syncs the input controls and the chatextras strip with the chat's state and the pending send
	 * options. chatextras is cleared and rebuilt on every call.
	 */
	public void refreshLabels()
		{
		try
			{
			isArchived = myChat.archived;
			isOut=myChat.left;
			// Input is hidden for archived or left chats, during a search, and for chats whose
			// serverID starts with "voicelog".
			if(isArchived==true || isOut==true || search.equals("")==false || myChat.serverID.startsWith("voicelog"))
				{
				ImageView imgSend = (ImageView)findViewById(R.id.chat_btn_send);
				EditText editChat = (EditText) findViewById(R.id.convo_textmessage);
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				imgSend.setVisibility(View.GONE);
				editChat.setVisibility(android.view.View.GONE);
				iconStrip.setVisibility(android.view.View.GONE);
				}
			else
				{
				ImageView imgSend = (ImageView)findViewById(R.id.chat_btn_send);
				EditText editChat = (EditText) findViewById(R.id.convo_textmessage);
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				imgSend.setVisibility(View.VISIBLE);
				editChat.setVisibility(android.view.View.VISIBLE);
				iconStrip.setVisibility(android.view.View.VISIBLE);
				}
			// In SMS mode the icon strip stays hidden even when input is otherwise shown.
			if(inSMS==true)
				{
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				iconStrip.setVisibility(android.view.View.GONE);
				}
			String withs = "";
			String temp = "";
			if(myChat.subject.equals("")==false)
				withs = myChat.subject +"\n";
			else
				withs = getString(R.string.chat)+"\n";
			if(myChat.convo_type==3)
				{
				withs=getString(R.string.memo);
				}
			else
				{
				withs =withs+ getString(R.string.withfield)+" ";
				for(int i=0;i<myChat.contacts.size();i++)
					{
					temp = myChat.contacts.get(i);
					temp=SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, temp,false);
					withs=withs+ temp;
					if(i<myChat.contacts.size()-1) withs=withs+ ", ";
					}
				}
			if(search.equals("")==false)withs=getString(R.string.searchresultsforfield)+" '" + search + "'";
			setSubject();
		
	
			final LinearLayout chatextras=(LinearLayout)findViewById(R.id.chatextras);
			chatextras.removeAllViews();
			Button sched = (Button) findViewById(R.id.convo_btnScheduled);
			if(myChat.scheduled.size()>0)
				{
				sched.setText(getString(R.string.messagesforfuture)+" "+ myChat.scheduled.size());
				sched.setVisibility(View.VISIBLE);
				}
			else sched.setVisibility(View.GONE);
		
			// A value above zero is read as milliseconds since the epoch.
			if(SIMPBackgroundService.convo_expiry>0)
				{
				Date messageTime=new Date();
				messageTime.setTime(SIMPBackgroundService.convo_expiry);
				String dPart=DateFormat.getDateFormat(this).format(messageTime);
				String tPart=DateFormat.getTimeFormat(this).format(messageTime);
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(true,false,false,0,getString(R.string.thismessagewillexpireon)+": " + dPart + " " + tPart);
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.convo_schedule>0)
				{
				Date messageTime=new Date();
				messageTime.setTime(SIMPBackgroundService.convo_schedule);
				String dPart=DateFormat.getDateFormat(this).format(messageTime);
				String tPart=DateFormat.getTimeFormat(this).format(messageTime);
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,true,false,0,getString(R.string.thismessagewilldeliveron)+": " + dPart + " " + tPart);
				chatextras.addView(myReceipt);
				}
			for(int i=0;i<SIMPBackgroundService.attachments.size();i++)
				{
				String att = SIMPBackgroundService.attachments.get(i);
				ObjectAttached myAtt = new ObjectAttached(this);
				myAtt.setVisibility(View.VISIBLE);
		
				BitmapDrawable b=null;
				try
					{
					// A failed load is ignored. The attachment is still listed, just without a
					// preview.
					b = ImageCache.loadScaled(att,120,"");
					}
				catch(Exception lX)
					{
					}
				if(b!=null)
					{					
					myAtt.att.setImageBitmap(b.getBitmap());
					myAtt.att.setVisibility(View.VISIBLE);
					// The preview bitmap is dropped from the cache once it has been handed to the
					// view.
					ImageCache.removeFromCache(att);
					}
				int pos = att.lastIndexOf("/");
				// Shows only the file name. A path with no '/' after position 0 is shown whole.
				if(pos>0)
					att = att.substring(pos+1);
				myAtt.configure(false,false,false,i,"Attached: "+att);
				chatextras.addView(myAtt);
				}
			if(SIMPBackgroundService.convo_password.equals("")==false)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,0,getString(R.string.thismessagewillbepassword));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.fwlock==true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,1,getString(R.string.thismessagewillnotforward));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.fwtrack==true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,2,getString(R.string.thismessagewillbetracked));
				chatextras.addView(myReceipt);
				}
			if(urgentMessage==true)
				{	
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,3,getString(R.string.thismessageisurgent));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.currentSIMPUser.withDLR==true && inSMS && withDLROnce)
				{	
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,4,getString(R.string.deliverytrackingrequested));
				chatextras.addView(myReceipt);
				}
			if (replaceIM.equals("0") ==false && replaceIM.equals("")==false)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,5,getString(R.string.thismessagewillreplace));
				chatextras.addView(myReceipt);
				}
			if (nextItemSecure == true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,6,getString(R.string.messagewithhighsecurity));
				chatextras.addView(myReceipt);
				}
			layback.invalidate();
			// Sends immediately when the service has flagged it, after the labels are up to date.
			if(SIMPBackgroundService.convo_send_now==true) this.sendMessage();
			EditText editChat = (EditText)findViewById(R.id.convo_textmessage);
			// On the main theme without SMS, an empty text field with no attachments shows the mic
			// icon. Otherwise it shows the send icon.
			if(inSMS==false && newSIBButton==false && theme==THEME_MAIN)
				{
				if((editChat.getText().toString()).equals("") && SIMPBackgroundService.attachments.size()==0)
					((ImageView)findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.micup);
				else
					((ImageView)findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.b128send);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}
	ListView itemView;
	public void showContext(View v)
		{
		try
			{
			// The tag is set before the menu opens, so the context menu code can read it.
			itemView.setTag("pr");
			// The list is registered only for this call, so this method is the only way the menu
			// opens.
			registerForContextMenu(itemView);
			openContextMenu(itemView);
		    	unregisterForContextMenu(itemView);
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		try
			{
			// SMS chats hide add-contact, change-subject and leave, and skip the other rules.
			if(inSMS)
				{
				menu.findItem(R.id.convomenu_addct).setVisible(false);
				menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
				menu.findItem(R.id.convomenu_leave).setVisible(false);
				return true;
				}
			if(isArchived==true || isOut==true || search.equals("")==false)
				{
				menu.findItem(R.id.convomenu_addct).setVisible(false);
				if(isArchived)menu.findItem(R.id.convomenu_archive).setTitle(getString(R.string.unarchive));
				menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
				}
			// Leave is offered only to a member who has not left, in a chat with more than one
			// contact, outside a search.
			if(isOut==false && myChat.contacts.size()>1  && search.equals("")==true)
				{
				menu.findItem(R.id.convomenu_leave).setVisible(true);
				}
			else
				{
				menu.findItem(R.id.convomenu_leave).setVisible(false);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		// Always returns true, so the menu is shown even if preparing it failed.
		return true;
		}
	}
