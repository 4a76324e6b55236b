/*
 * Displays one profile group as a row with its name, an edit button and a delete button. The
 * constructors inflate group_item into this layout and wire both buttons in loadViews, and
 * initialize then supplies the name and id. Edit opens EditGroup with the id as GroupID. Delete
 * asks for confirmation with PromptSimple. On confirmation it hides the row, calls
 * SIMPBackgroundService.deleteGroup, removes the group from profileGroups, moves its social and
 * business members to group 0 and saves the profile data.
 */
package net.obletra.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GroupItem extends LinearLayout {

	public String itemName;
	/**
	 * Group id used by both buttons. It is read at click time, so initialize must have set it
	 * first.
	 */
	public long itemID;
	
	public TextView txtTitle;
	public ImageButton btnDelete;
	public ImageButton btnEdit;
	
	Context ct;
	
	/**
	 * inflate with attachToRoot true returns this view itself, so hiding self hides the whole row.
	 */
	View self;
	
	public void initialize(String name, long ID)
    {
      itemName = name;
      itemID = ID;
     
      // Apply to Views
      
      txtTitle.setText(name);
    }
	
    public GroupItem(Context context, AttributeSet attrs) {
        
    	// Layout Inflation

    	super(context, attrs);

    	ct = context;
    	
    	try
        {
    	String infService = Context.LAYOUT_INFLATER_SERVICE;
    	LayoutInflater li;
    	li = (LayoutInflater)getContext().getSystemService(infService);
    	self = li.inflate(R.layout.group_item, this, true);
    	
    	// Load Views
    	
    	loadViews();
        }
        catch(Exception ex1)
        {
        	SIMPBackgroundService.sendBugReport(ct, ex1);
        }

    }

    public GroupItem(Context context) {
    	// Layout Inflation

    	super(context);
    	
    	ct = context;
    	
    	try
        {
    	String infService = Context.LAYOUT_INFLATER_SERVICE;
    	LayoutInflater li;
    	li = (LayoutInflater)getContext().getSystemService(infService);
    	self = li.inflate(R.layout.group_item, this, true);
    	
    	// Load Views
    	
    	loadViews();
        }
        catch(Exception ex1)
        {
    		SIMPBackgroundService.sendBugReport(ct, ex1);
        }

    }
    
    private void loadViews()
    {
    	try
        {
        btnEdit = (ImageButton)findViewById(R.id.btnItemEdit);
        btnDelete = (ImageButton)findViewById(R.id.btnItemDelete);
        txtTitle = (TextView)findViewById(R.id.txtItemName);
        btnDelete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 
				DialogInterface.OnClickListener deleteGroup = new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int i) {
			
						// The row is hidden at once rather than removed from its parent.
						self.setVisibility(View.GONE);
						
						SIMPBackgroundService.deleteGroup(itemID);
						
						// Remove from internal list
						
						for (int y=0; y<SIMPBackgroundService.currentSIMPUser.profileGroups.size(); y++)
	    			    {
	    			        // Matches on id alone, whatever the business flag. It stops at the
	    			        // first hit because removing an entry shifts the later indexes.
	    			        if (SIMPBackgroundService.currentSIMPUser.profileGroups.get(y).id==itemID)
	    			        {
	    			        	SIMPBackgroundService.currentSIMPUser.profileGroups.remove(y);
	    			        	break;
	    			        }
	    			    }
						
						// Move any users in group to no group
						
						for (int y=0; y<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); y++)
	 		    	    {
	 		    	       // Profiles in the deleted group fall back to group_id 0, meaning no
	 		    	       // group.
	 		    	       if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(y).group_id==itemID)
	 		    	         SIMPBackgroundService.currentSIMPUser.socialProfiles.get(y).group_id=0;
	 		    	    }
						
						for (int y=0; y<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); y++)
	 		    	    {
	 		    	       if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(y).group_id==itemID)
	 		    	         SIMPBackgroundService.currentSIMPUser.businessProfiles.get(y).group_id=0;
	 		    	    }
						
						// Persists the profile lists after both the group removal and the member
						// updates.
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE, "0");
					
					}
				};
				
				try
		        {
				 // If the prompt cannot be shown, the exception is dropped and nothing is deleted.
				 SIMPBackgroundService.PromptSimple("Do you really want to delete this group?", ct, deleteGroup);
		        }
		        catch (Exception ex2) 
		        {
		        }
				
			}
		});
        
        btnEdit.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v)
			{
                // 	Popup Edit Group dialog
                
            	SIMPBackgroundService.authorizedResume=true;
			     	// authorizedResume is set just before this, so screens that check it on resume
			     	// keep running while EditGroup is open.
			     	Intent editIntent = new Intent(ct, EditGroup.class);
			     	editIntent.putExtra("GroupID", itemID);
			        ct.startActivity(editIntent);
			}
		});
        
        }
        catch(Exception ex1)
        {
        	SIMPBackgroundService.sendBugReport(ct, ex1);
        }
    }
    
}
