/*
 * Shows one conference participant as a row with a picture, a display name, the raw number and a
 * button that drops that participant. Either constructor inflates the dispconf layout into this
 * LinearLayout and binds the child views in loadViews, and setContact then fills them in. The
 * picture comes from the first profile with the same number, searching the user's own profile and
 * then the social, business and directory lists. The kill button passes the id stored by
 * setContact to SIMPBackgroundService.conferDrop.
 */
package net.obletra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DispConf extends LinearLayout {
	
	/**
	 * Participant id from setContact. It stays 0 until setContact runs, and the kill button reads
	 * it at click time.
	 */
	public int id;
	public String name;
	public String number;
	public ImageView im;
	public TextView txtName;
	public TextView txtNumber;
	public Button btnKill;
	
	Context ct;
	
    public DispConf(Context context, AttributeSet attrs) {
        // Layout Inflation

    	super(context, attrs);

    	// Stored before the try block so the catch can pass it to sendBugReport.
    	ct = context;
    	
    	try {
    	String infService = Context.LAYOUT_INFLATER_SERVICE;
    	LayoutInflater li;
    	li = (LayoutInflater)getContext().getSystemService(infService);
    	li.inflate(R.layout.dispconf, this, true);
    	
    	// Load Views
    	
    	loadViews();
    	}
    	catch(Exception ex1)
        {
    		// If inflation or binding fails, the error is reported and the row stays empty,
    		// leaving some view fields null.
    		SIMPBackgroundService.sendBugReport(ct, ex1);
        }

    }

    public DispConf(Context context) {
        // Layout Inflation

    	super(context);
    	
    	ct = context;
    	
    	try {
    	String infService = Context.LAYOUT_INFLATER_SERVICE;
    	LayoutInflater li;
    	li = (LayoutInflater)getContext().getSystemService(infService);
    	li.inflate(R.layout.dispconf, this, true);
    	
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
    	try {
        im = (ImageView)findViewById(R.id.contact_image);
        txtName = (TextView)findViewById(R.id.disp_dispName);
        txtNumber = (TextView)findViewById(R.id.disp_dispNumber);
        btnKill = (Button)findViewById(R.id.contact_kill);
        btnKill.setOnClickListener(new View.OnClickListener() {
		
        	public void onClick(View v)
        	{
                try {
                	SIMPBackgroundService.conferDrop(id);
                }
                catch(Exception ex1)
	            {
	            	SIMPBackgroundService.sendBugReport(ct, ex1);
	            }
        	}
        });
        }
        catch(Exception ex1)
        {
        	SIMPBackgroundService.sendBugReport(ct, ex1);
        }
    }
    
    /**
     * Relies on loadViews having bound txtName, txtNumber and im.
     */
    public void setContact(String number, int id)
    {
        this.number = number;
        this.id = id;
        
        name = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, number);
        
        txtName.setText(name);
        
        // When no association exists the name equals the number, so the number line is left unset
        // rather than showing the same text twice.
        if (!name.equals(this.number))
        	txtNumber.setText(this.number);
        
        ObjectProfile op=null;
        
        if (this.number.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number))
        	op = SIMPBackgroundService.currentSIMPUser.myProfile;
        
        for (int y=0; y<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); y++)
        {
        	// The op==null guard keeps the first match: myProfile wins, then social, then
        	// business, then directory.
        	if (op==null && SIMPBackgroundService.currentSIMPUser.socialProfiles.get(y).number.equals(this.number))
        		op = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(y);
        }
        
        for (int y=0; y<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); y++)
        {
        	if (op==null && SIMPBackgroundService.currentSIMPUser.businessProfiles.get(y).number.equals(this.number))
        		op = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(y);
        }
        
        for (int y=0; y<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); y++)
        {
        	if (op==null && SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(y).number.equals(this.number))
        		op = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(y);
        }
        
        Bitmap img = null;
        
        if (op!=null)
         img = op.loadBitmap();
        
        // Fallback order is the profile's own bitmap, then the female placeholder when sex is
        // exactly "female", then the generic identity image.
        if (img==null && op!=null && (op.sex.equals("female")))
         img = BitmapFactory.decodeResource(ct.getResources(), R.drawable.identity_f);
        
        if (img==null)
         img = BitmapFactory.decodeResource(ct.getResources(), R.drawable.identity);
        
        // decodeResource can return null, so the image view is only set when a bitmap exists.
        if (img!=null)
         im.setImageBitmap(img);
    }
    
}
