package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import java.util.ArrayList;

public class ActivityViewConvo extends Activity
{
	
	static Context ct;
	
    public static ObjectChat myChat;


    public static String search = "";

    static Bitmap bmfemale;
    static Bitmap bmsib;
    static Bitmap bmsms;

    /**
     * Builds the styled message text off the UI thread and sets it on the view in onPostExecute.
     * It reads the static ct, myChat and search, so those must be set before execute().
     */
    public static class popupExpander extends AsyncTask<Void, Void, String>
    {
    	public TextView view;
    	public SpannableStringBuilder m2;
    	public String action;
    	public ObjectChatMessage m;
    	public String chatID;
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();	
		}

    	@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				// Starts empty so that if building fails, the view is cleared instead of keeping
				// stale text.
				m2 = new SpannableStringBuilder("");
				try
				{
					m2 = ImageCache.getSpannableString(ct, action, false, search, myChat.serverID, this.m, 0);
				}
				catch (Exception e)
				{
					SIMPBackgroundService.sendBugReport(ct, e);
				}
				catch (OutOfMemoryError e)
				{
					SIMPBackgroundService.sendBugReport(ct, e);
				}
			}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			return null;
		}
		 
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			view.setText(m2);
		}
    }

	public static class ItemAdapter extends BaseAdapter
	{	
	    private Activity activity;
	    private ArrayList<ObjectChatMessage> data;
	    /**
	     * Static, so it is shared by every adapter; each new adapter replaces it.
	     */
	    private static LayoutInflater inflater=null;
	    
	    public ItemAdapter(Activity a, ArrayList<ObjectChatMessage> d)
	    {
	    	try
	    	{
		        activity = a;
		        data = d;
		        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    }
	
	    @Override
	    public int getCount()
	    {
	    	try
	    	{
	        	return data.size();
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	// Reached only when data.size() threw, for example when data is null; the list then
	    	// shows no rows.
	    	return 0;
	    }
	
	    @Override
	    public Object getItem(int position)
	    {
	    	try
	    	{
	        	return data.get(position);
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	// An out-of-range position is reported and yields null rather than throwing.
	    	return null;
	    }
	    
	    /**
	     * Sets the round avatar for the sender. Any exception, including a null myChat, is
	     * reported, and vi is returned with whatever image it already had.
	     */
	    public static View populateContact(View vi, ObjectChatMessage chatMessage)
	    {
	    	try
	    	{
   		 		ImageView thumb_image = (ImageView)vi.findViewById(R.id.chat_item_image);
   		 		Bitmap imageBM = null;
   		 		
	    		ObjectProfile myProfile = null;
	    		if (chatMessage.Sender.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number))
	    		{
	    			myProfile = SIMPBackgroundService.currentSIMPUser.myProfile;
	    		}
	    		else
	    		{
	    			if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
	    			{
		    			for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); x++)
		    			{
		    				if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(x).number.equals(chatMessage.Sender))
		    				{
		    					myProfile = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(x);
			    				break;
		    				}
		    			}
	    			}
	    			else
	    			{
		    			for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); x++)
		    			{
		    				if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(x).number.equals(chatMessage.Sender))
		    				{
		    					myProfile = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(x);
			    				break;
		    				}
		    			}
			    		// A directory entry takes precedence over a business profile
			    		for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); x++)
			    		{
			    			if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(x).number.equals(chatMessage.Sender))
			    			{
			    				myProfile = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(x);
			    				break;
			    			}
			    		}	
	    			}
	    		}

		 		if (myProfile != null)
		 		{
		 			imageBM = myProfile.loadBitmap();
		 			
			 		if (imageBM != null)
			 		{
			 			// Crop to a centred square
				 		if (imageBM.getWidth() >= imageBM.getHeight())
				 		{	
				 		    imageBM = Bitmap.createBitmap(
				 		    		imageBM, 
				 		    		imageBM.getWidth()/2 - imageBM.getHeight()/2,
				 		      0,
				 		      imageBM.getHeight(), 
				 		    		imageBM.getHeight()
				 		      );
				 		}
				 		else
				 		{
				 		    imageBM = Bitmap.createBitmap(
				 		    		imageBM, 
				 		    		0,
				 		    		imageBM.getHeight()/2 - imageBM.getWidth()/2,
				 		    		imageBM.getWidth(), 
				 		    		imageBM.getWidth()
				 		      ); 
				 		}
			 		}
		 		}
		 		else if ((chatMessage.Sender.length() >= 4) && (chatMessage.Sender.substring(0, 4).equals("1100")))
		 		{
		    		boolean isListed = false;
	    			// There is no break, so if several operators share the id, the last match's
	    			// logo wins. A non-numeric sender makes Long.parseLong throw, and the outer
	    			// catch handles it.
	    			for (int x = 0; x < SIMPZone.operators.size(); x++)
	    			{
	    				SIMPZone.Operator op = SIMPZone.operators.get(x);
	    				
	    				if (op.op_id == Long.parseLong(chatMessage.Sender))
	    				{
	    					imageBM = op.getLogo();	
	    					isListed = true;
	    				}
	    			}
	    			if (!isListed)
	    			{
	    				// A temporary operator is built only to obtain a logo. It is not added to
	    				// SIMPZone.operators.
	    				SIMPZone.Operator newOP = new SIMPZone.Operator();
	    				newOP.display_name = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chatMessage.Sender, false);
	    				newOP.op_id = Long.parseLong(chatMessage.Sender);
	    				imageBM = newOP.getLogo();
	    			}
		 		}	
		 		int status = 0;
		 		String status_text = "";
		 		
		 		if (myProfile != null)
		 		{
		 			// Status is stored as "<code>|<text>"
			 		String[] bits = myProfile.newstatus.split("\\|", 2);
					// The limit of 2 keeps any further '|' inside the text. A missing or
					// unparseable code leaves status at 0, which takes the default branch. For
					// example, "2|in a meeting" becomes the busy string.
					try 
					{	
					    if(bits.length == 2)
					    {
					        status = Integer.parseInt(bits[0]);
					        status_text = bits[1];
					    }
					    else if(bits.length == 1)
					    {
					        status = Integer.parseInt(bits[0]);
					    }
					}
					catch(Exception | OutOfMemoryError e)
					{
					}
					
					switch (status)
					{
						case 1:
						{
							status_text = ct.getString(R.string.away);
							break;
						}
						case 2:
						{
							status_text = ct.getString(R.string.busy);
							break;
						}
						case 3:
						{
							status_text = ct.getString(R.string.dnd);
							break;
						}
						case 4:
						{
							status_text = ct.getString(R.string.away);
							break;
						}
						case 5:
						{
							status_text = ct.getString(R.string.dnd);
							break;
						}
						case 6:
						{
							status_text = ct.getString(R.string.offline);
							break;
						}
						default:
						{
							// The stored text is kept only when the code is outside 1 to 6 and
							// group_id is negative.
							if (myProfile.group_id >= 0)
							{
								status_text = ct.getString(R.string.online);
							}
						}
					}
			 		
			 		// Your own DND flag overrides whatever status your profile stores.
			 		if (myProfile.number.equals(SIMPBackgroundService.mobile))
			 		{
				 		if (SIMPBackgroundService.currentSIMPUser.amInDND)
				 		{
				 			status_text = ct.getString(R.string.dnd);
				 		}
			 		}
			 		if (status_text.equals(""))
			 		{
			 		}		 			
		 		}

 				Bitmap bm;
		 		if (imageBM != null)
		 		{
		 			bm = imageBM;
		 		}
		 		else
		 		{
		 			// The later checks win: an SMS chat (serverID starting with "-") gets bmsms
		 			// even if the device is SIB or SID.
		 			bm = bmfemale;
		 			
		 			
		 			if ((myProfile != null) && 
		 					(myProfile.devices.size() > 0) &&
		 					((myProfile.devices.get(0).name.equals("SIB")) 
		 							|| (myProfile.devices.get(0).name.equals("SID"))
									))
		 			{
		 				bm = bmsib;	
		 			}
		 			
		 			if (myChat.serverID.startsWith("-"))
		 			{
		 				bm = bmsms;	
		 			}	
		 			    
		 		}
   		
   				RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(null, bm);
   				
   				// A radius of half the width gives a full circle only for square bitmaps. Cropped
   				// photos are always square; the fallback bitmaps are drawn as they are.
   				roundedBitmapDrawable.setCornerRadius(bm.getWidth() * 0.5f);
   				roundedBitmapDrawable.getBitmap();

   	    		thumb_image.setImageDrawable(roundedBitmapDrawable);

		 		String myName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chatMessage.Sender, false);
		 		
				if (!myName.equals(""))
				{
				}
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	return vi;
	    }
	}
}
