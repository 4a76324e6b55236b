/*
 * Shows a dialog-style activity that lets the user choose an outbound route for calling one
 * number, then places the call. Routes live in a static list rebuilt by parsing a comma-separated
 * server reply, and last_update and triedOnce decide whether redraw fetches routes, reports
 * failure or lists them as mutually exclusive checkboxes. The chosen path is kept in the path
 * field and passed to done, which either returns it to the caller (result mode) or starts
 * runEstablishCall on a worker thread. A path of -1 dials through the phone's own dialer, and any
 * other path goes through callNumber, fills a free activeCalls slot and opens ActivityCall. A
 * static authorizedResume flag, set by the lifecycle methods, makes the activity close itself when
 * it is resumed after the user left it.
 */
package net.obletra.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;

import static net.obletra.app.SIMPBackgroundService.*;

public class CallRouteSelect extends Activity
{
    /**
     * Number to call, read from the "number" extra in onCreate.
     */
    String number;
    /**
     * Route chosen for the call: -1 is the native dialer entry, other values are route paths from
     * the server list, and 0 is the default.
     */
    public long path = 0;

    /**
     * True when the caller wants the chosen route returned as a result and no call placed.
     */
    public boolean forResult=false;
    /**
     * Set once a choice has been acted on, so done runs only once. onPause also sets it.
     */
    public boolean finished = false;
    /**
     * Transfer mode from the intent: 0 with a txID gives an attended transfer, 1 sets transfer_to
     * to txID, and 2 marks a quick merge.
     */
    public int txMode=0;
    public int txID=0;
    public int mergeID=0;
    /**
     * When null, routes flagged vsmsOnly are hidden in redraw.
     */
    public String tag="";
    ProgressDialog	pgd=null;

    /**
     * When set, redraw skips the first route in the list and preselects the user's last used path.
     */
    boolean skipSIMP=false;
    /**
     * Keeps redraw from starting a second route sync after one attempt has already been made.
     */
    boolean triedOnce=false;

    
    /**
     * One selectable route parsed from the server reply. path identifies it to callNumber, and
     * outdid is the caller id shown for the call.
     */
    public static class C_Route
    {
        String name;
        long path;
        int cost;
        int ivolume;
        float volume;
        String outdid;
        boolean vsmsOnly;
        String vsmsWarning;

        C_Route(String setName, long setPath, int setCost, String outdid)
      	{
      		name=setName;
      		path=setPath;
      		cost=setCost;
      		// The short constructor marks volume as unknown with -1 and leaves the float volume at
      		// 0.
      		ivolume=-1; 
            this.outdid=outdid;
            this.vsmsOnly=false;
            this.vsmsWarning="";

      	}
        
        
        /**
         * The int argument is stored in ivolume and the float argument in volume, despite the
         * parameter names.
         */
        C_Route(String setName, long setPath, int setCost, int volume, float ivolume, String outdid)
      	{
      		name=setName;
      		path=setPath;
      		cost=setCost;
      		this.ivolume=volume;
      		this.volume=ivolume;
      		this.outdid=outdid;
            this.vsmsOnly=false;
            this.vsmsWarning="";
      		simpLog(0,"GOT ROUTE ", " ROUTE : "+ name + " AND " +outdid);
      	}
        
        C_Route(String setName, long setPath, int setCost, int volume, float ivolume, String outdid, boolean vsmsOnly, String vsmsWarning)
      	{
      		name=setName;
      		path=setPath;
      		cost=setCost;
      		this.ivolume=volume;
      		this.volume=ivolume;
      		this.outdid=outdid;
            this.vsmsOnly=vsmsOnly;
            this.vsmsWarning=vsmsWarning;
      	}
  
    }
    /**
     * Replaces the shared list with an empty one. last_update is not touched, so redraw still
     * treats routes as already loaded.
     */
    public static void resetCallRoutes()
    {
        routes = new ArrayList<C_Route>();
        routes.clear();
    }

    /**
     * Parses "count,path|cost|name|volume|outdid|vsmsOnly|warning,..." into routes. For example,
     * "1,5|3|Office|0||0|" gives one route with path 5, cost 3, name Office, an empty outdid,
     * vsmsOnly false and no warning. An empty line leaves the current list and last_update
     * unchanged.
     */
    public static void updateCallRoutesRes(String line)
    {
        if(line.equals(""))
        {
            return;
        }
        
        // Past this point the old list is discarded and last_update is set even if count is 0, so
        // redraw will list whatever is parsed. A malformed number throws out of the method,
        // leaving only the entries parsed so far.
        routes = new ArrayList<C_Route>();
        routes.clear();
        
        last_update = new Date().getTime();
        
        String[] parts = line.split(",");
        int max=Integer.parseInt(parts[0]);
    	Log.e("GOTROUTE",line);
        for(int i=0;i<max;i++)
        {
        	// Stops early when the reply has fewer entries than its declared count, instead of
        	// indexing past the array.
        	if(parts.length<i+2)
        	{
        		break;
        	}

            String slice = parts[i + 1];
            simpLog(0,"PART", slice);
            // A limit of -1 keeps empty trailing fields, so an empty warning still yields seven
            // fields.
            String[] dParts = slice.split("\\|", -1);
            long path = Long.parseLong(dParts[0]);
            int cost = Integer.parseInt((dParts[1]));
        	String desc = dParts[2];
        	int intVolume = Integer.parseInt((dParts[3]));
        	double volume=intVolume;
        	// Maps the integer volume onto 1.009^v - 1. For example, 0 gives 0 and 100 gives about
        	// 1.45.
        	volume = Math.pow(1.009,volume);
            volume = volume-1.0;
            
        	String outdid = dParts[4];

            int vsmsOnly = Integer.parseInt(dParts[5]);
            String vsmsWarning = dParts[6];


         	// Entries with cost 17 or 18 are dropped. Cost 19 is not a route: its name field is
         	// saved as a preference instead.
         	if(cost!=17 && cost!=18)
         	{
                if(cost==19)
                {
                    // Uses the context stored by updateCallRoutes, so that method must have run
                    // before a cost-19 entry arrives.
                    Context ct = lastCT;
                    SharedPreferences sp = ct.getSharedPreferences("prefs_" + ttid, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("settingVoicemailTimer2", desc);
                    e.commit();

                }

        		else
        		{
                    Log.e("ROUTE","Adding route");

                    boolean vsmsOnlyBool=true;
                    // Any value above zero counts as vsmsOnly.
                    if(vsmsOnly<=0)
                    {
                        vsmsOnlyBool=false;
                    }
        			routes.add(new C_Route(desc, path, cost, intVolume, (float)volume, outdid, vsmsOnlyBool, vsmsWarning));
                    simpLog(0,"ROUTE","Got route volume " +intVolume+" for " +desc);
        		}
        	}
            Log.e("ROUTE","Done Adding Route");
        }
    }
    /**
     * Keeps the context for later preference writes, then asks for a fresh route list.
     */
    public static void updateCallRoutes(Context ct)
    {
    	lastCT=ct;
    	getRouteList();
    }
    
    /**
     * Shared across all instances of this activity and replaced wholesale on each parse.
     */
    public static ArrayList<C_Route> routes = new ArrayList<C_Route>();
    static Context lastCT=null;
    /**
     * Numbers already known to be on or off the service. onCreate checks them before falling back
     * to verify.
     */
    public static ArrayList<String> cacheNoSIMP = new ArrayList<String>();
    public static ArrayList<String> cacheSIMP = new ArrayList<String>();
    
    LinearLayout items;
    Context ct;
    
    ImageView multiDone;
    TextView autorun;
    ProgressBar multiProgress;

    
    /**
     * Time in milliseconds of the last parsed reply, or 0 when routes have never been loaded.
     */
    public static long last_update=0;
    
    @Override
    public void onPause()
    {
    	finished = true;
    	super.onPause();
    	// A normal close allows the next resume. onUserLeaveHint clears the flag when the user
    	// leaves by other means.
    	if(isFinishing())
    	{
    		authorizedResume=true;
    	}

    }

    @Override
    public void onUserLeaveHint()
    {
    	super.onUserLeaveHint();	    	
		authorizedResume=false;
    }

    @Override
    public void onBackPressed()
    {

    	super.onBackPressed();
		authorizedResume=true;
				
    }

    @Override
    public void onResume()
    {
    	super.onResume();
	    // Returning to this screen after the user left it closes it rather than reusing a stale
	    // selection.
	    if(authorizedResume==false)
	    {
	    	finish();
	    }
    }    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
      	// Keeps the activity as the context for dialogs and intents started later from other
      	// threads.
      	ct=this;
    	try
    	{
    		// A missing extras bundle throws here, and the catch sends a bug report instead of
    		// showing the dialog.
    		tag = getIntent().getExtras().getString("tag");
    		txID = getIntent().getExtras().getInt("transferid");
    		txMode = getIntent().getExtras().getInt("transfermode");
        	mergeID = getIntent().getExtras().getInt("mergeid");
    		forResult = getIntent().getExtras().getBoolean("result",false);
   	
	        setContentView(R.layout.call_routes);
			items = (LinearLayout) findViewById(R.id.chatwindow);
			
	        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        // Makes the window 40 pixels narrower than the display and centres it.
	        attrs.width = getWindowManager().getDefaultDisplay().getWidth()-40;
	        attrs.gravity = Gravity.CENTER;

	        getWindow().setAttributes(attrs);
	            
		    number = getIntent().getExtras().getString("number");
	
		    TextView tv = new TextView(this);
		    tv.setText(getString(R.string.pleasewaitpopulating));
		    items.addView(tv);
		
		    multiDone = (ImageView) findViewById(R.id.btnIoTDone);
		    autorun = (TextView) findViewById(R.id.call_auto_run);
	
			multiProgress = (ProgressBar) findViewById(R.id.multi_progress);
	        multiProgress.setVisibility(View.GONE);

			autorun.setVisibility(View.GONE);
	        multiDone.setVisibility(View.GONE);
		
	        // The route decision runs 10 ms later on the UI thread, after the layout is attached,
	        // and always ends in redraw.
	        items.postDelayed(new Runnable()
		    {
		  	  public void run()
		      {
				  if(forResult)
				  {
					  skipSIMP=false;
					  redraw();
					  return;//We dont skip SIMP route lookup (or a lookup in the SIM contact list)

				  }
				  boolean skip=false;
				  int i=0;
				  
				  //Can we find this in any known groups? Don't give them SIMP route lookup unless it's native
				  for(i=0;i<currentSIMPUser.socialProfiles.size()&&skip==false;i++)
			      {
			    	  // Profiles with a negative group_id are ignored. Only matches in real groups
			    	  // count as known.
			    	  if(currentSIMPUser.socialProfiles.get(i).group_id<0)
			    	  {
			    		  continue;
			    	  }
			    	  if(currentSIMPUser.socialProfiles.get(i).number.equals(number))
			    	  {
			    		  skip=true;
			    	  }
			      }


				  for(i=0;i<currentSIMPUser.businessProfiles.size()&&skip==false;i++)
			      {
			    	  if(currentSIMPUser.businessProfiles.get(i).group_id<0)
			    	  {
			    		  continue;
			    	  }
			    	  if(currentSIMPUser.businessProfiles.get(i).number.equals(number))
			    	  {
			    		  skip=true;
			    	  }
			      }

	              for(i=0;i<currentSIMPUser.directoryProfiles.size()&&skip==false;i++)
			      {
	            	  if(currentSIMPUser.directoryProfiles.get(i).number.equals(number))
			    	  {
			    		  skip=true;
			    	  }
			      }
			      if(currentSIMPUser.number.equals(number))
			      {
			    	  skip=true;
			      }
				  
				  for(i=0;i<cacheNoSIMP.size()&&skip==false;i++)
				  {
					  if(cacheNoSIMP.get(i).equals(number))
					  {
						  skipSIMP=true;
						  skip=true;
					  }
				  }
				  
				  for(i=0;i<cacheSIMP.size() && skip==false;i++)
				  {
					  if(cacheSIMP.get(i).equals(number))
					  {
						  skip=true;
					  }
				  }
				  // Any match found above leaves skipSIMP false. Only when no list matched is
				  // verify asked, and a null, empty or "0" answer sets skipSIMP.
				  if(skip==true)
				  {
					  skipSIMP=false;
				  }
				  else
				  {
					  final String nowho = verify(number);
					  if(nowho==null||nowho.equals("0")||nowho.equals(""))
					  {
						  skipSIMP=true;
					  }
					  
				  }
		    	  
		    	  redraw();    
		      }
		    },10);
    	}
    	catch(Exception e)
    	{
    		// Any failure while setting up the dialog is reported rather than crashing the
    		// activity.
    		sendBugReport(ct,e);
    	}
    
    }
    
    /**
     * Sets the resume flag before finishing so the close is not treated as the user leaving.
     */
    public void finishMe()
    {
    	authorizedResume=true;
    	finish();
    }

    public void done(View v) 
    {
    	// Guards against running the action twice, for example from a click and the auto-dial
    	// timer.
    	if(finished)
    	{
    		return;
    	}
    	
    	finished=true;
    	if(forResult)
    	{
    		authorizedResume=true;

    		// Returns the name of the last route whose path matches, or an empty string, for
    		// example for the native path -1.
    		String name="";
    		for(int i=0;i<routes.size();i++)
    		{
    			if(routes.get(i).path==path)
    			{
    				name=routes.get(i).name;
    			}
    		}
    		// The result reuses this activity's own launch intent with "route" and "name" added.
    		getIntent().putExtra("route",path);
    		getIntent().putExtra("name", name);  
	        setResult(RESULT_OK, getIntent());
	        simpLog(0,"SettingRoute","route: "+ path);

	        finish();
	        return;
    	}
    	
	    pgd=new ProgressDialog(ct);
	    pgd.setMessage(getString(R.string.establishingcall));
	    pgd.setIndeterminate(true);
	    pgd.show();

		// The call is set up off the UI thread because runEstablishCall calls callNumber before
		// posting UI work back.
		Thread t=new Thread() 
		{
		  	public void run() 
		  	{
		  		runEstablishCall();
		  	}
		};
		t.start();    	
	    
    }
    
    public void cancel(View v)
    {
    	finished=true;
    	// Sets the flag so this intentional close is not treated as the user leaving.
    	authorizedResume=true;
    	finish();
    	authorizedResume=true;
    	
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {
        switch (requestCode)
        {
            // Request code 100 is the one used by runEstablishCall for CALL_PHONE. On grant it
            // retries the call, otherwise it closes the dialog.
            case 100:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	runEstablishCall();
                }
                else
                {
                	finishMe();
                }
            }
            break;
        }
    }
    
    public void runEstablishCall()
    {
    	boolean gsmCall = false;

        // -1 is the tag of the "Native Call" checkbox, which sends the call through the phone
        // dialer.
        if (path == -1)
        {
        	gsmCall = true;
        }

        if (gsmCall)
        {
        	int permissionCheck = ContextCompat.checkSelfPermission(ct, Manifest.permission.CALL_PHONE);

           	if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        	{
        		Activity a = (Activity)ct;
        		// The permission dialog pauses and resumes this activity, so the flag is set first
        		// to keep onResume from closing it.
        		authorizedResume=true;
                ActivityCompat.requestPermissions(a,new String[]{"android.permission.CALL_PHONE"},100);

        	}   	
        	else
        	{
            	runOnUiThread(new Runnable()	
                {
                    public void run()
                    {
                    	// Cancels the progress dialog shown by done, finishes, then hands the
                    	// number to the system dialer with a tel: URI.
                    	pgd.cancel();
                  	   finishMe();

                    	Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
		            	startActivity(call);
		             }	
                 });
        	
        	}

        }
        else
        {     
        	if (path != 0)
        	{
        		// A non-default route is remembered and saved so later dialogs can preselect it.
        		currentSIMPUser.lastPathUsed=path;
                saveData(DataType.GEN, "0");
        	}
        	
        	
            String outdid = "";
            // The caller id shown for the call comes from the chosen route. If it is empty or no
            // route matches, the user's mobile number is used.
            for(int i=0;i<routes.size();i++)
            {
            	if(routes.get(i).path==path)
            	{
            		outdid = routes.get(i).outdid;
            	}
            }

            if (outdid.equals(""))
            {
            	outdid = mobile;
            }

            final String disp = outdid;

            // Runs on the calling thread. A result of 0 means the call could not be established.
            final int callID = callNumber(number, path, currentSIMPUser.inSection, outdid);


            runOnUiThread(new Runnable()	
            {
                public void run()
                {
                	try
            		{
                		// On failure the progress dialog closes and a message is shown. The
                		// activity stays open.
                		if (callID == 0)
                		{
                			pgd.cancel();
                            MessageBoxSimple(getString(R.string.yourcallcouldnotbeestablished), ct);
                            return;
                		}
                		//Is this a callback for an attended call?
                		
                        if(txID>0 && txMode==0)
                        {
                        	//Yes! We need to clear the call from activeCalls or we will show up as calling two people
                        	for(int i=0;i<10;i++)
                        	{
                        		// activeCalls is scanned as 10 slots. Both the new call's slot and
                        		// the transferred call's slot are freed before callTransfer joins
                        		// them.
                        		if(activeCalls[i].used==false)
                        		{
                        			continue;
                        		}
                        		if(activeCalls[i].id==callID)
                        		{
                    				activeCalls[i].used=false;
                        			break;
                        		}
                        	}
                        	for(int i=0;i<10;i++)
                        	{
                        		if(activeCalls[i].used==false)
                        		{
                        			continue;
                        		}
                        		if(activeCalls[i].id==txID)
                        		{
                    				activeCalls[i].used=false;
                        			break;
                        		}
                        	}
                        	

                            //Attended conference
                        	callTransfer(txID, callID);
                        	// After an attended transfer the UI goes back to the conversation
                        	// list, clearing activities above it.
                        	active_call=0;
                            authorizedResume=true;
                            pgd.cancel();
                        	
           		     		currentSIMPUser.inSection=0;
           					subSection=0;
           		     
                    		authorizedResume=true;
			                Intent callDone = new Intent(ct,ActivityViewConvoList.class);
					        callDone.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        ct.startActivity(callDone);
                            
                        }
                		else
                		{
	                        pgd.cancel();

		     			
	                        
                    		// Takes the first free slot of 10. If every slot is in use, the call
                    		// is not recorded but ActivityCall is still opened.
                    		for(int i=0;i<10;i++)
                    		{
                    			if(activeCalls[i].used==false)
                    			{
                    				activeCalls[i].used=true;
                    				activeCalls[i].recording=false;//Auto stop recording
                    				activeCalls[i].recording=false;
                    				// A recording id left in a reused slot is stopped and cleared
                    				// before the slot is filled.
                    				if(activeCalls[i].recID>0)
                    				{
                    					vsmsRecStop(activeCalls[i].recID);
                    					activeCalls[i].recID=0;
                    				}

                    				activeCalls[i].path=path;
                    				
                    				activeCalls[i].transfer_to=0;
                    				if(txID>0 && txMode==1)
                    				{
                    					activeCalls[i].transfer_to=txID;
                    				}
                    				else if(txID>0 && txMode==2)
                                    {
                    					//This is a quick transfer. We must wait for the call to be established before putting it into the conference
                    					//This is indicated by having a tranfer_to <0
                    					activeCalls[i].transfer_to=-1;
                    				}
                    				simpLog(0, "CALL ROUTE", "Set TX ID TO "+ txID +" and mode to  "+ txMode);
                    				
                    				// The slot holds the real endpoints in from and to, and the
                    				// displayed caller id from the route in disp_from.
                    				activeCalls[i].from=mobile;
                    				activeCalls[i].to=number;
                    				
                    				activeCalls[i].disp_from=disp;
                    				activeCalls[i].disp_to=number;
                    				
                    				activeCalls[i].inbound=false;
                    				activeCalls[i].id=callID;
                    				activeCalls[i].answered=false;
    	                            // Conference fields are reset so state from an earlier call in
    	                            // this slot does not carry over.
    	                            activeCalls[i].stamp = new Date().getTime();
    	                            activeCalls[i].conferenceChanged=true;
    	                            activeCalls[i].conferenceTotal=0;
    	                            activeCalls[i].isHeld=false;
    	                            activeCalls[i].conference.clear();

                    				
                    				break;
                    			}
                    		}

                    		
                     	    // The number is stored in last dialed with a "+" prefix.
                     	    ActivityCall.addToLastDialed("+"+number);
                     	    
                        	authorizedResume=true;
                    	    
                    		Call.resetValues();
                    		
		                    Intent call = new Intent(ct,ActivityCall.class);
		                    call.putExtra("callid", callID);
		                    call.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    // The merge and quick-merge ids travel as extras so ActivityCall can
		                    // join the call once it is answered.
		                    if(mergeID>0)
		                    {
		                    	//Being called for onAnswer. Attempt to put this call into a conference with mergeID next time
		                   	    call.putExtra("onanswermergeid",mergeID);
		                    }
		                    if(txMode==2)
		                    {
		                           //Quickly merged. We already know who is in
                          	    call.putExtra("onquickmergeid",txID);

		                    }
		                    startActivity(call);
                		}
                        // Closes this dialog after either branch has started its next screen.
                        cancel(items);    
            		}
            		catch(Exception e)
            		{
            		
            		}
                }	
            });
        }

    }

    public void runSyncRoutes()
    {
    	// Set before the sync so the redraw that follows shows the failure text rather than
    	// starting another sync if no routes arrived.
    	triedOnce=true;
        updateCallRoutes(this);
        runOnUiThread(new Runnable()	
        {
            public void run()
            {
            	try
        		{
                	// Exceptions here, for example from a missing dialog, are swallowed so the
                	// redraw attempt cannot crash the activity.
                	pgd.cancel();
                    redraw();
        		}
        		catch(Exception e){}
            }	
        });
    }
    
    public void redraw()
    {
    	try
		{    	
    		// Rebuilds the list from scratch on each call. The checkbox listeners rely on every
    		// child being a CheckBox.
    		items.removeAllViews();       
/**********Establish call / first launch view
 * **/
    		if(last_update == 0 && triedOnce==false)
    		{//Haven't looked for call routes yet for this session
            	// First visit with no routes loaded: a progress dialog is shown and runSyncRoutes
            	// runs on a worker thread, which calls redraw again when it finishes.
            	pgd=new ProgressDialog(ct);
            	pgd.setMessage("Searching for service...");
            	pgd.setIndeterminate(true);
            	pgd.show();
        		
        		Thread t=new Thread() 
        		{
        		  	public void run() 
        		  	{
        		  		runSyncRoutes();
        		  	}
        		};
        		t.start();    	
            	return;
           	}
    		else if(last_update == 0)
    		{//Already tried. Something definitely went wrong
    			TextView label = new TextView(this);
        		label.setVisibility(View.VISIBLE);
		        label.setText(getString(R.string.yourcallcouldnotbeestablished));
		        items.addView(label);

    			return;
    		}    		

        	int cellOnlyPhone = 0;
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    		// Set to 1 only when the device has telephony, which decides whether native calls are
    		// offered.
    		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    		{
    			cellOnlyPhone = 0;
    		}
    		else
    		{
    			cellOnlyPhone = 1;
    		}

    		
    		// With no telephony and no connection, neither kind of call is possible.
    		if(cellOnlyPhone==0 && isConnected==0)
    		{
		  		TextView label = new TextView(this);
		  		label.setVisibility(View.VISIBLE);
		        label.setText(getString(R.string.yourcallcouldnotbeestablished));
		        items.addView(label);
		        return;
    			
    		}
	        
    		// The native option appears only when a number is known, the device has telephony, and
    		// the number is neither "333" nor "345".
    		if(number!=null && !number.equals("333") && !number.equals("345") && cellOnlyPhone!=0)
	        {
	    		CheckBox cb = new CheckBox(this);
	    		cb.setVisibility(View.VISIBLE);
	    		cb.setText("Native Call");
	    		      	
		      	// The Integer tag -1 is read back as text through toString, like the string tags
		      	// on route boxes.
		      	cb.setTag(-1);
	
		      	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		     	{
			 		public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
			 			if(isChecked)
		        		{
			 	    		// Makes the boxes behave like radio buttons: checking one unchecks
			 	    		// every box with a different tag and stores its path.
			 	    		final long path = Long.parseLong(buttonView.getTag().toString());
			 	    		for(int i=0;i<items.getChildCount();i++)
					        {
					        	  CheckBox targ = (CheckBox) items.getChildAt(i);
					        	  long checked = Long.parseLong(targ.getTag().toString());
					        	  if(checked!=path)
					        	  {
					        		  targ.setChecked(false);
					        	  }
					        }
			 	    		CallRouteSelect.this.path=path;
		        		}
					}
		     	});
		        items.addView(cb);
	        }
			
    		boolean checkedSomething = false;
    		// Server routes are listed only while connected. Offline, only the native box can
    		// appear.
    		if(isConnected!=0)
    		{
			
		        for(int y=0;y<routes.size();y++)
				{
		        	  // skipSIMP drops the first route in the list, whatever it is.
		        	  if(skipSIMP && y==0)
		        	  {
		        		  continue;
		        	  }
		        	  

		        	 
				  	  final C_Route r = routes.get(y);
					    	    
				      long p = r.path;
				      String desc = r.name;
				      if(tag==null)
				      {
					      if(r.vsmsOnly)
					      {
					    	  continue;
					      }
				      }
				      final CheckBox cb = new CheckBox(this);
				      cb.setVisibility(View.VISIBLE);
				      cb.setText(desc);
				      if(!r.vsmsWarning.equals(""))
				      {
				    	  String ncb=desc+"\n"+ r.vsmsWarning;
					      cb.setText(ncb);
				      }
				    	        	
				      cb.setTag(Long.toString(p));
				                	
				      // setChecked runs before the listener is attached, so these preselections do
				      // not pass through the listener. The last-used case therefore sets path
				      // itself.
				      if(p==0)
				      {
				   	      cb.setChecked(true);
				   	      checkedSomething=true;
				      }
				      if(skipSIMP && p==currentSIMPUser.lastPathUsed)
				      {
				   	      cb.setChecked(true);
				   	      path = currentSIMPUser.lastPathUsed;
				   	      checkedSomething=true;
				      }
			
				      
		        	  cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		        	  {
				      		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				      		{
				      			if(isChecked)
		        				{
				      	    		final long path = Long.parseLong(buttonView.getTag().toString());
				      	    		for(int i=0;i<items.getChildCount();i++)
		        	        		{
		        	        			  CheckBox targ = (CheckBox) items.getChildAt(i);
		        	        			  long checked = Long.parseLong(targ.getTag().toString());
		        	        			  if(checked!=path)
		        	        			  {
		        	        				  targ.setChecked(false);
		        	        			  }
		        	        		}
		    				      	  	
		        	        		CallRouteSelect.this.path=path;
		    	      	    	}
				      		}
				      });
				      
				      items.addView(cb);
		        }
    		}
            multiDone.setVisibility(View.VISIBLE);
			
    		// With nothing preselected, the second child is checked when there are two or more,
    		// for example the first route after the native box. This goes through the listener, so
    		// path is updated.
    		if(checkedSomething==false)
    		{
    			if(items.getChildCount()>1)
				{
    				CheckBox cb = (CheckBox) items.getChildAt(1);
    				cb.setChecked(true);
				}
				else if(items.getChildCount()>0)
				{
    				CheckBox cb = (CheckBox) items.getChildAt(0);
    				cb.setChecked(true);
				}
    		}
			
			
		    // With a single option, a two-second countdown dials it automatically through
		    // autoDial.
		    if(items.getChildCount()==1)
		    {
		    	//Save from clicking
		    	autorun.setText(getString(R.string.automaticdial2));
		    	autorun.setVisibility(View.VISIBLE);
	            multiProgress.setVisibility(View.VISIBLE);
		    	items.postDelayed(new Runnable()	
			    {
			                public void run()
			                {
			                	autoDial(2);
			                }
        		},1000);
		    }
		    // An empty list shows a no-route message and hides the done button.
		    if(items.getChildCount()==0)
		    {
		    	TextView label = new TextView(this);
		        label.setText(getString(R.string.norouteavail));
		        items.addView(label);
		        multiDone.setVisibility(View.GONE);
		    }
		}
		catch(Exception e)
    	{
    		sendBugReport(ct,e);
    	}
    }
    
    /**
     * Stage 2 updates the countdown text and re-posts itself as stage 1 after one second. Stage 1
     * takes the first child's tag as the path and calls done. Other stages do nothing.
     */
    void autoDial(int stage)
    {
    	if(stage==2)
    	{
        	autorun.setText(getString(R.string.automaticdial1));
	    	items.postDelayed(new Runnable()	
		    {
		                public void run()
		                {
		                	autoDial(1);
		                }
    		},1000);
    		return;
    	}
    	if(stage==1)
    	{
    		CheckBox cb = (CheckBox) items.getChildAt(0);
			path = Long.parseLong(cb.getTag().toString());
			done(cb);
			return;
    	}

    }
}
