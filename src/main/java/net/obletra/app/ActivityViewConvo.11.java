package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ActivityViewConvo extends Activity {

	/** the chat object for the current conversation **/

	public static ObjectChat myChat;

	/** the stored active context of this activity (or SIB) **/
	
	static Context ct;


	/** will there be a DLR once? (in this session) */

	public static boolean withDLROnce = false;


	/** themes **/

	public static int THEME_LIST=1;
	public static int theme = 0;

	/** keep track of whether the item we are editing is secure **/
	
	public static boolean nextItemSecure = false;

	/** used to look for auto spellchecks **/

	public static String last_auto_correct = "";
	public static String last_auto_correct_mid = "";
	

	/**
	 * When set, sends go out as SMS unless the item is a personal note.
	 */
	public static boolean inSMS = false;
	public static boolean urgentMessage = false;
	/**
	 * "0" or "" means no message is being edited.
	 */
	public static String replaceIM = "0";

	public static String SIMPMessage = "";
	/**
	 * Hidden messages are sent but not shown in the list. The flag is cleared after each send.
	 */
	public static boolean SIMPHide = false;


	public static boolean skipHint = false;

	/** marks outgoing messages with >NODEPLOY> in their meta */  
	public boolean noDeploy = false;
	
	public boolean isSID = false;
	
	/** did we just send a message */ 
	public boolean justSentMessage = false;
	
	public String meta = "";

	/**
	 * Hidden and cleared on each send.
	 */
	public static Button last_auto_button = null;

	/** is this a personal note to self **/
	public boolean personalNote = false;

	
	/** searches for the icons sent with message and replaces the words with [[I#xx]] format **/
	
	String makeIcons(String text)
	{
		// On any exception or out-of-memory error, the text is returned unchanged.
		String result = text;
		try
    	{
			StringBuilder sb_a = new StringBuilder(text);
			// sb_b is a lowercased copy of sb_a, so the search ignores case. Every replace is
			// applied to both at the same position, which keeps the indices found in sb_b valid
			// for sb_a.
			StringBuilder sb_b = new StringBuilder(text.toLowerCase());
			

			for(int r = 0; r < SIMPBackgroundService.currentSIMPUser.icons.icons.size(); r++)
			{
				ObjectIcons.TraiTelIcon to = SIMPBackgroundService.currentSIMPUser.icons.icons.get(r);

				// Icons with business 2 apply in every section. Any other value applies only in
				// the matching section.
				if(	to.business!=2 )
					if(to.business!=SIMPBackgroundService.currentSIMPUser.inSection) continue;
				
				String word = to.words;
				if(word.equals("")) continue;
				
				// Each space-separated word of an icon is replaced on its own. The empty pieces
				// left by double spaces are skipped.
				String[] a_word = word.split(" ");
				String nw = "[[I#" + to.id + "]]";
				/** for each word **/
				for(int l = 0; l < a_word.length; l++)
				{
					String find = a_word[l].toLowerCase();
					
					if(find.equals("")) continue;
					
					int pos = -2;
					int start_pos = 0;
					do
					{
						
						pos = sb_b.indexOf(find,start_pos);
						if(pos!=-1) 
						{
							sb_a.replace(pos, pos+find.length() , nw);
							sb_b.replace(pos, pos+find.length() , nw);
							
							// The search resumes after the inserted tag, so its own text is never
							// matched again. For example, "hi" found at 3 and replaced by
							// "[[I#7]]" (7 chars) makes the next search start at 10.
							start_pos = pos + nw.length();
						}
						else
						{
							break;
						}
					}
					while( pos!=-1 );
				}

			}
			
			result = sb_a.toString();

    	}
    	catch(Exception e)
    	{
    		
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
		return result;
	}

	
	
	/**
	 * Returns true only when the setting is non-zero. A missing setting counts as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		boolean airplane_mode_status = true;
		if(Build.VERSION.SDK_INT<17) //the setting moved from 'System' to 'Global'
			airplane_mode_status = (android.provider.Settings.System.getInt(context.getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0);
		else
			airplane_mode_status = (android.provider.Settings.Global.getInt(context.getContentResolver(),android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0);

	  return airplane_mode_status;
	}
	
	/** send message to the data server **/
	public void sendMessage()
	{
		// The outgoing queue stays paused while this send builds its messages. It is resumed after
		// the try block, and also before the empty-message return.
		SIMPBackgroundService.pauseQueue();
		justSentMessage = true;
		try
    	{
			if(last_auto_button!=null)
			{
				try
				{
					last_auto_button.setVisibility(View.GONE);
					last_auto_button = null;
				}
				catch(Exception e)
				{
				}
			}
    		EditText msgBox = (EditText)findViewById(R.id.convo_textmessage);
    		
    		
    		// A pending SIMPMessage replaces whatever is typed in the box.
    		if(!SIMPMessage.equals(""))
    		{
    			msgBox.setText(SIMPMessage);
    		}
    		
    		String msg = msgBox.getText().toString();
    		/** send as SMS unless this is a personal note **/
    		if(inSMS && !personalNote)
    		{
    			if(msg.equals("")) return;
    			last_auto_correct_mid = "";
    			last_auto_correct  = "";
    			long loc_date = new Date().getTime();
    			// A scheduled time replaces now. loc_date is in milliseconds and loc_date_s in
    			// seconds; for example, 1700000000123 becomes 1700000000.
    			if(SIMPBackgroundService.convo_schedule>0) loc_date = SIMPBackgroundService.convo_schedule;
				long loc_date_s = loc_date / 1000;
    			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    			// Airplane mode blocks the send only when telephony and an SMS number are present.
    			if(tm!=null && SIMPBackgroundService.smsNumber!=null)
    				if(isAirplaneModeOn(ct))
    				{

    					SIMPBackgroundService.MessageBoxSimple(getString(R.string.smsinairplane), ct);
    					return;
    				}
    			
    			// Seconds since the epoch, cast to int.
    			int tm_date = (int)( new Date().getTime() / 1000);
    			myChat.addMessage(SIMPBackgroundService.currentSIMPUser, SIMPBackgroundService.mobile, msg, 0, Integer.toString(tm_date), 0, loc_date, "0", "", 0, "");
    			
    			int source = 0;
    			// addMessage appends, so the last element is the message just added.
    			ObjectChatMessage ocm = myChat.messages.get(myChat.messages.size()-1);
    			ocm.not_sent = true;
    			
    			refreshListView(true );

				// Source is 0 when the SMS number equals this mobile number, otherwise 1.
				if(tm!=null && SIMPBackgroundService.smsNumber!=null && SIMPBackgroundService.smsNumber.equals(SIMPBackgroundService.mobile) )
				{
					String contact_name =  myChat.contacts.get(0);
					source = 0;
				}
				else
					source = 1;

    			SIMPBackgroundService.addSMS(SIMPBackgroundService.mobile, myChat.contacts.get(0), msg,source,myChat.serverID,Integer.toString(tm_date),SIMPBackgroundService.mobile,loc_date_s,SIMPBackgroundService.currentSIMPUser.withDLR ? 1 : 0);
    			
    			
    			/** add a receipt to the message **/
    			
    			if(!SIMPBackgroundService.currentSIMPUser.withDLR)
    			{
	    			ObjectReceipt or = new ObjectReceipt(SIMPBackgroundService.smsNumber, 12 , new Date().getTime() / 1000L );
	    			ocm.receipts.add(or);
	    			SIMPBackgroundService.submitSMSNoDLR(myChat.serverID,ocm.messageID,SIMPBackgroundService.smsNumber);
    			}
    			
    			msgBox.setText("");
    			
    			// When withDLROnce is set, the first SMS send turns withDLR off again, so the
    			// receipt request covers one send.
    			if(withDLROnce) SIMPBackgroundService.currentSIMPUser.withDLR = false; /** done */
    		}
    		else
    		{

        		String foldPath = SIMPBackgroundService.currentSIMPUser.fileLocationsSocial;
        		/** check to see that the user has selected a folder if attachments are used **/
        		if(SIMPBackgroundService.attachments.size()>0)
        		{
            		// The business folder is used in section 1. The folder is checked only when
            		// there are attachments, and an empty path stops before anything is sent.
            		if(SIMPBackgroundService.currentSIMPUser.inSection==1) foldPath = SIMPBackgroundService.currentSIMPUser.fileLocationsBusiness;

            		if(foldPath.equals(""))
        			{
        		
        				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youdidnotselectfilelocaiton), ct);
        				return;
        			}
            		
        		}

        		// SID mode and the list theme skip icon and shorthand replacement, and they clear
        		// the auto-correct tracking.
        		if( isSID || theme==THEME_LIST )
        		{
        			last_auto_correct = "";
        			last_auto_correct_mid = "";
        		}
        		else
        		{
        		
	        		/** do auto-icon replace **/
	        		
	    			if(SIMPBackgroundService.icon_auto) msg = makeIcons(msg);
	    			
	        		// After the shorthand pass, last_auto_correct is non-empty only when shorthand
	        		// changed the text. It then holds the text before shorthand was applied.
	        		last_auto_correct = msg;
	    			last_auto_correct_mid = "";
	    			
	        		/** do a custom dictionary find + replace **/
	        		
	        		if(SIMPBackgroundService.currentSIMPUser.settings_autoShortHand)
	        		{
	        			msg = makeShortText(msg);
	        			if(last_auto_correct.equals(msg)) last_auto_correct = "";
	        		}
	        		
        		}
    			// Nothing to send: resume the queue, drop any pending edit target and leave all
    			// other compose state as it is.
    			if(msg.length()==0 && SIMPBackgroundService.attachments.size()==0){ SIMPBackgroundService.resumeQueue(); replaceIM = "0"; return;}
    			
    			// A replaceIM other than "0" or "" edits the existing message with that id instead
    			// of sending a new one.
    			if(!( replaceIM.equals("0") || replaceIM.equals("") ))
    			{
    				ObjectChatMessage ocm_found = null;
    				for(int ra = 0; ra < myChat.messages.size(); ra++ )
    				{
    					if(myChat.messages.get(ra).messageID.equals(replaceIM))
    					{
    						ocm_found = myChat.messages.get(ra);
    						break;
    					}
    				}
    				
    				ocm_found.Message = msg;
    				
    				refreshListView(true);
    				
    				/** tell the server to make the changes **/
    				SIMPBackgroundService.replaceIM(myChat.serverID,ocm_found.messageID, msg);
    				
    				
    			}
    			else
    			{
    			
    			
	    			
	        		Long loc_date = new Date().getTime();
	        		if(SIMPBackgroundService.fwlock || SIMPBackgroundService.currentSIMPUser.alwaysDisallow)
	        		{
	        			// Each flag is prepended, so the last one added ends up first. With every
	        			// flag set, meta starts ">NODEPLOY>>HIDE>>UR>>PN>>FT:...>>L4>>FL>". Only
	        			// FL and FT are checked for an existing copy.
	        			if(!meta.contains(">FL>") ) meta = ">FL>" + meta;
	        		}
	        		


	            	if(nextItemSecure || myChat.meta.contains(">L4>"))
	            	{
	            		meta = ">L4>" + meta;
	            	}


	        		
	        		if(SIMPBackgroundService.fwtrack || SIMPBackgroundService.currentSIMPUser.alwaysTrack)
	        		{
	        			// For example, ">FT:" + mobile + ":" + the send time in ms + ">". It is
	        			// skipped when "FT:" already appears anywhere in meta.
	        			if(!meta.contains("FT:") ) meta =  ">FT:" + SIMPBackgroundService.mobile + ":"+loc_date+">" + meta;
	        		}
	
	        		if(personalNote)
	        		{
	        			meta = ">PN>" + meta;
	        		}
	        		
	        		
	        		if(urgentMessage)
	        		{
	        			meta = ">UR>" + meta;
	        		}

	        	    
	        	    if(SIMPHide)
	        	    {
	        	    	meta = ">HIDE>" + meta; 
	        	    }
	        	    
	        	    if(noDeploy)
	        	    {
	        	    	meta = ">NODEPLOY>" + meta; 
	        	    }
	        	    
	        	    /**  reset note value **/
        	    	personalNote = false;
	        		

	        	    
	        	    String tag = "";
	        	    if(SIMPBackgroundService.icon_level>0)
	        	    {
	        	    	// The tag is appended to the text sent and stored, not to msg. For
	        	    	// example, icon_level 3 gives "[[P#3]]".
	        	    	tag="[[P#" + Integer.toString(SIMPBackgroundService.icon_level) + "]]";
	        	    }
	        	    
	    			ObjectChatMessage ocm = new ObjectChatMessage();
	    			ocm.messageID = ObjectChatMessage.genID();
	    			// This ties the auto-correct record to this message's id.
	    			last_auto_correct_mid = ocm.messageID;
	    			
	        		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,myChat.serverID,ocm.messageID,msg + tag,SIMPBackgroundService.convo_expiry,SIMPBackgroundService.convo_schedule ,"0",SIMPBackgroundService.convo_password, SIMPBackgroundService.convo_attempts,meta);
	        		/** this is the messsage id to be used for the attachment parent **/
	        		String mid = ocm.messageID;
	        		
	        		ocm.date = new Date().getTime();
	        		ocm.expiryTime = 0;
	        		ocm.fileid = 0;
	        		ocm.haveRead = true;
	        		ocm.isfile = false;
	        		ocm.pass_unlocked = true;
	        		ocm.pass_password = "";
        			ocm.meta = meta;
					ocm.pass_attempts = 0;
					ocm.pass_max_attempts = 0;
					ocm.parent_id = "0";
					ocm.not_sent = true;
	        		ocm.Message = msg + tag;
	        		ocm.Sender = SIMPBackgroundService.settings_number;
	        		
	        		ocm.expiryTime = SIMPBackgroundService.convo_expiry;
	        		// Scheduled items go only to myChat.scheduled, dated at the schedule time. An
	        		// unscheduled hidden message is still sent but not added to the local list.
	        		if(SIMPBackgroundService.convo_schedule>0)
	    			{
	        			ocm.date = SIMPBackgroundService.convo_schedule;
	        			myChat.scheduled.add(ocm);
	    			}
	    			else
	    			{
	    				if(!SIMPHide)
	    				{
	    				
	    					myChat.messages.add(ocm);
	    					myChat.addIntoMap(ocm);
	    					
	    					if(myChat.last_time<ocm.date) myChat.last_time = ocm.date;
	    					refreshListView(true);
	    				}

	    			}
	        		

	        		/** add the attachments **/

	        		for(int b = 0; b < SIMPBackgroundService.attachments.size(); b++)
	        		{

	            		ObjectChatMessage oa = new ObjectChatMessage();

	        			String filePath = SIMPBackgroundService.attachments.get(b);

	            		oa.parent_id = mid;
	            		oa.pass_unlocked = true;
	            		oa.pass_password = "";
	            		oa.pass_attempts = 0;
	            		oa.pass_max_attempts = 0;
	            		oa.not_sent = true;

	            		// The same stamp names the thumbnail file pthumb_<date>.png and is passed
	            		// to sendFile.
	            		long date = new Date().getTime();
	            		// If the path has no '/', lastIndexOf gives -1 and the whole path is used.
	            		String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
	            		

	        			/** save the first thumbnail **/
	        			
	        			if(	filePath.toLowerCase().endsWith("mp4") 
	        					|| filePath.toLowerCase().endsWith("mpg") 
	    						|| filePath.toLowerCase().endsWith("mpeg")
	    						|| filePath.toLowerCase().endsWith("flv")
	    						|| filePath.toLowerCase().endsWith("avi")
	    						|| filePath.toLowerCase().endsWith("3gp")
	    						|| filePath.toLowerCase().endsWith("wmv")
	    						|| filePath.toLowerCase().endsWith("qt")
	    						|| filePath.toLowerCase().endsWith("mkv")
	    						)
	        			{
	        				 Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath , MediaStore.Images.Thumbnails.MINI_KIND);
	        			     // Video frames are cut to 160x90, and the file is written only when a
	        			     // thumbnail was produced.
	        			     Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(thumb, 160, 90);
	        			     if(ThumbImage!=null)
	        			     {
	        			    	 FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path + "pthumb_" + date + ".png");
	        			    	 ThumbImage.compress(Bitmap.CompressFormat.PNG,90, out);
	        			    	 out.close();
	        			    	 ThumbImage.recycle();
	        			     }
	        			}
	        			else if(filePath.toLowerCase().endsWith(".png") 
	    						|| filePath.toLowerCase().endsWith(".jpg")
	    						|| filePath.toLowerCase().endsWith(".gif")
	    						|| filePath.toLowerCase().endsWith(".bmp")
	    						|| filePath.toLowerCase().endsWith(".jpeg") )
	        			{
		    	    			// Images are loaded scaled to 120, and the cache entry is dropped
		    	    			// once the thumbnail is saved.
		    	    			BitmapDrawable dr = ImageCache.loadScaled(filePath, 120,"");
		    	    			if(dr!=null)
		    	    			{
		    	    				Bitmap bm_t = Bitmap.createScaledBitmap(dr.getBitmap(), dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), true);
		    	    				
		    	    				FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path+"pthumb_" + date + ".png");
		    	    				bm_t.compress(Bitmap.CompressFormat.PNG, 90, out);
		    	    				out.close();
		    		    			ImageCache.removeFromCache(filePath); //save memory
		    	    				bm_t.recycle();
		    	    			}
	        			}
	        			
	        			oa.date = new Date().getTime();
	        			oa.messageID = ObjectChatMessage.genID();

	            		SIMPBackgroundService.sendFile(SIMPBackgroundService.currentSIMPUser.number,myChat.serverID, oa.messageID,  filePath, SIMPBackgroundService.convo_expiry, SIMPBackgroundService.convo_schedule , mid, SIMPBackgroundService.convo_password, SIMPBackgroundService.convo_attempts,  meta, date, foldPath);

	            		oa.expiryTime = 0;
	            		oa.fileid = 0;
	            		oa.haveRead = true;
	            		oa.isfile = true;
	            		oa.not_sent = true;
	            			oa.meta = meta;
	            			
	            			
	            		// Unscheduled attachments keep the local path after a "|0:0:0:0|" prefix.
	            		// Scheduled ones show "File: name" instead.
	            		oa.Message = "|0:0:0:0|" + filePath;
	            		oa.Sender = SIMPBackgroundService.settings_number;
	            		
	            		oa.expiryTime = SIMPBackgroundService.convo_expiry;
	            			
	            			
	            		if(SIMPBackgroundService.convo_schedule>0)
	        			{
	            			oa.date = SIMPBackgroundService.convo_schedule;
	            			oa.Message = "File: " + fileName;
	            			myChat.scheduled.add(oa);
	        			}
	        			else
	        			{
		    				myChat.messages.add(oa);
		    				myChat.addIntoMap(oa);
		    				myChat.addIntoMap(oa);
		    				if(myChat.last_time<oa.date) myChat.last_time = oa.date;
		    				
		    	    		refreshListView(true);
	        			}


	        		}

    			}
    		}

    		// After a send, every one-shot compose option is reset: text, hide flag, expiry,
    		// schedule, attachments, password, attempts, forwarding, urgency, meta and edit
    		// target.
    		msgBox.setText("");

    		SIMPMessage = "";
    		SIMPHide = false;
    		SIMPBackgroundService.convo_expiry = 0;
    		SIMPBackgroundService.convo_schedule = 0;
    		// A new list is assigned rather than clearing the one handed to sendFile.
    		SIMPBackgroundService.attachments = new ArrayList<String>();

    		SIMPBackgroundService.convo_send_now = false;
    		SIMPBackgroundService.convo_attempts = 0;
    		SIMPBackgroundService.convo_password = "";
    		SIMPBackgroundService.fwlock = false;
    		SIMPBackgroundService.fwtrack = false;

        	SIMPBackgroundService.forwardCallVSMS = "";
        	SIMPBackgroundService.forwardCallString = "";
        	
        	urgentMessage = false;
            SIMPBackgroundService.fwmeta = "";
        	meta = "";
        	
        	replaceIM = "0";
    		/** update the last message for the conversation screen **/


			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO,myChat.serverID);
    		refreshLabels();
    		refreshListView(true);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
		SIMPBackgroundService.resumeQueue();
	}
	
	
	
	
	
	
	/** called when user presses the "extra" button **/
	public void extra(View v)
	{
		try
    	{
			// The tag selects which context menu opens. The view is registered only while the menu
			// opens, so a long press on it does nothing afterwards.
			v.setTag("more");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	
	public void sib_options(View v)
	{

		v.setTag("siboptions");
		registerForContextMenu(v);
        openContextMenu(v);
		unregisterForContextMenu(v);
		
	}
	
	
	public void extra_simplets(View v)
	{
		try
    	{
			final HorizontalScrollView sv_icons = (HorizontalScrollView) findViewById(R.id.convo_iconscroll);
			// Toggles the icon strip.
			if(sv_icons.getVisibility()==View.VISIBLE)
			{
				sv_icons.setVisibility(View.GONE);
			}
			else
			{
				sv_icons.setVisibility(View.VISIBLE);
			}
			
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	
	

	/** called when user presses the "extra_photo" button **/
	public void extra_photo(View v)
	{
		try
    	{
			v.setTag("more_photo");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}

	/** called when user presses the "extra_mic" button **/
	public void extra_mic(View v)
	{
		try
    	{
			v.setTag("more_mic");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}

	/** called when user presses the "extra_attach" button **/
	public void extra_attach(View v)
	{
		try
    	{
			v.setTag("more_attach");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	/** called when user presses the "extra_lock" button **/
	public void extra_lock(View v)
	{
		try
    	{
			v.setTag("more_lock");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	public void extra_more(View v)
	{
		try
    	{
			v.setTag("more");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	public void extra_clock(View v)
	{
		try
    	{
			v.setTag("more_clock");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	public void viewScheduled(View v)
	{
		try
    	{
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			// Both flags are set before leaving for the popup.
			Intent intent = new Intent(ActivityViewConvo.this,PopupViewScheduled.class);
			intent.putExtra("convoID", myChat.serverID);
			startActivity(intent);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}


	public void customIcons(View v)
	{
		try
    	{
			v.setTag("icons");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}


}
