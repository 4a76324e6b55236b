/*
 * A row view for one identity: its display name, its unread counts split into three chat kinds,
 * and a rounded avatar. setup() reads the shared simpUsers list to count unread messages, writes
 * the total back into the matching user's newItems, then loads the avatar from that identity's
 * folder, falling back to a bundled drawable. The constructors inflate the layout and bind the
 * views, so setup() must be called after construction.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;

public class ViewIdentityItem extends LinearLayout
{
    Context ct;
	public ImageView imgProfile;
	public TextView txtName,txtItems;
    
	public ViewIdentityItem(Context context) {
		super(context);
        ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_identity_item, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}

	public ViewIdentityItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_identity_item, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}
	public String myNumber = "";
	public int myID=0;
	/**
	 * Shows "0 new messages" until a user with the given ttid is found; if several match, the last
	 * one's counts stay.
	 */
	public void setup(int ttid,String number)
	{
		try
		{
			myNumber = number;
			myID = ttid;
		    txtName.setText(""+getAssoc(currentSIMPUser,number));
			txtItems.setText("0 "+ myct.getString(R.string.newmessages));
		    
		    for(int i = 0;i < simpUsers.size();i++)
		    {
		    	if(simpUsers.get(i).ttid==ttid)
		    	{
		    		SIMPUser s2 = simpUsers.get(i);
		    		int new1=0,new2=0,new3=0,newdx=0;
		    		for(int j=0;j < s2.chats.size();j++)
		    		{
		    			ObjectChat s3 = s2.chats.get(j);
		                // Chats whose serverID starts with "-" count in the third figure, business
		                // chats in the second, all others in the first; for example unread counts
		                // 2, 3 and 1 give figures 2, 3, 1.
		                if(s3.serverID.startsWith("-"))
		                	new3+=s3.newMessages;
		                else
		    			if(s3.business)
		    				new2+=s3.newMessages;
		    			else
                        new1+=s3.newMessages;
		    			newdx+=s3.newMessages;
		    		}

		    		String text = String.format(ct.getString(R.string.identityfull),new1,new2,new3);
			    	txtItems.setText(text);
		    		// Stores the sum over every chat, 6 in that example, on the user object for
		    		// other code to read.
		    		s2.newItems = newdx;
		    	}
		    }
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // Decodes at a quarter of each side, so a 400×400 avatar loads as 100×100.
		    options.inSampleSize = 4;
		    File f_one = new File(main_path + ttid + "/av_p.png");
		    Bitmap myPic1=null;
		    if(f_one.exists())
			    myPic1 = BitmapFactory.decodeFile(f_one.getPath(), options); 
		    // Also covers a file that exists but fails to decode.
		    if(myPic1==null)
			    myPic1 = BitmapFactory.decodeResource(ct.getResources(), R.drawable.identity);
			RoundedBitmapDrawable defaultCornerPlayerPic = RoundedBitmapDrawableFactory.create(null, myPic1);
			// Corner radius is 6% of the decoded width: 6 px for a 100 px picture.
			defaultCornerPlayerPic.setCornerRadius(myPic1.getWidth()*0.06f);
			defaultCornerPlayerPic.getBitmap();
			imgProfile.setImageDrawable(defaultCornerPlayerPic);
		} catch (Exception e) {sendBugReport(ct,e);}
	}
	
	private void loadViews()
	{
		try
		{
		imgProfile = (ImageView)findViewById(R.id.imgProfileImage);
		txtName = (TextView)findViewById(R.id.txtProfileName);
		txtItems = (TextView)findViewById(R.id.txtProfileNewItems);
		} catch (Exception e) {sendBugReport(ct,e);}
	}
}
