/*
 * A list-row widget that shows one file transfer's name, progress bar, status text and pause, stop
 * and force buttons. setup() binds it to a chat message and starts updateProgress, which polls
 * SIMPBackgroundService.getProgress about once a second while the name view is shown. update()
 * splits the service's ten-field progress string and hands the fields to update2(), which builds
 * the status line and shows or hides the bypass button. The button handlers call into the service,
 * then either refresh the view or broadcast a "ttmobileaction" intent so other screens react.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ViewDownloadProgress extends LinearLayout
{
    /**
     * Context captured by the constructors; used for string lookups, bug reports, dialogs and
     * broadcasts.
     */
    Context ct;
	/**
	 * Inflates the layout into this view before loadViews() looks up its children; any exception
	 * is sent to sendBugReport instead of being thrown.
	 */
	public ViewDownloadProgress(Context context) {
		super(context);
        ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_download_progress, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}

	public ViewDownloadProgress(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_download_progress, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}

	/**
	 * The bypass button starts hidden and is shown only by update2() while a call is active or
	 * status is 2.
	 */
	public Button bypass;
	public ImageButton bPause,bStop;
	public ProgressBar pBar;
	public TextView tName,tValues;
	/**
	 * Binds the child views and wires the three buttons to pauseDownload, stopDownload and
	 * setBypass.
	 */
	private void loadViews()
	{
		try
		{
		bypass = (Button)findViewById(R.id.btn_bypass);
		bPause = (ImageButton)findViewById(R.id.progress_pause);
		bStop = (ImageButton)findViewById(R.id.invite_clear);
		pBar = (ProgressBar)findViewById(R.id.progress_progress);
		tName = (TextView)findViewById(R.id.progress_name);
		tValues = (TextView)findViewById(R.id.invite_info);
		
		bypass.setVisibility(View.GONE);
		bPause.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	pauseDownload(v);
            }
        });
		bStop.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	stopDownload(v);
            }
        });
		bypass.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	setBypass(v);
            }
        });
		} catch (Exception e) {sendBugReport(ct,e);}
	}

	/**
	 * Toggles pause for this message's file in the service, then redraws at once instead of
	 * waiting for the next one-second poll.
	 */
	public void pauseDownload(View v)
	{
		togglePause(myMessage.fileid);
		update();
	}
	/**
	 * The broadcast's "mid" is the given id for a top-level message (parent_id is "" or "0"),
	 * otherwise the parent's id, so listeners update the parent entry.
	 */
	private void sendAction(String ddid,int action,String Extra)
	{
        Intent in = new Intent("ttmobileaction");
        if(myMessage.parent_id.equals("")|myMessage.parent_id.equals("0"))
            in.putExtra("mid", ddid);
        else
        	in.putExtra("mid", myMessage.parent_id);
        in.putExtra("sid", myChatID);
        in.putExtra("action", action);
        in.putExtra("extra", Extra);
        ct.sendBroadcast(in);
	}
	/**
	 * Asks for confirmation first; the transfer is stopped only inside the dialog's confirm
	 * callback.
	 */
	public void stopDownload(View v)
	{
		try
		{
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() 
        {
	      	public void onClick(DialogInterface dialog, int whichButton) 
			{
	      		// A result of 2 deletes the message remotely and broadcasts action 2; any other
	      		// result keeps the message and broadcasts action 1.
	      		if(SIMPBackgroundService.stopDownload(myMessage.fileid)==2)
		    	{
		    		remoteDelete(myChatID,myMessageID);
			        sendAction(myMessageID,2,"");
		    	}
	      		else
		    	{
	      			// Reduces Message to a bare file name: "|1|/a/b.bin" becomes "/a/b.bin" after
	      			// the "|" cut and "b.bin" after the "/" cut; a separator at index 0 is not
	      			// cut.
	      			int pos = myMessage.Message.lastIndexOf("|");
	      		    if(pos>0)
	      		    {
	      		    	myMessage.Message = myMessage.Message.substring(pos + 1);
	      		    }
	      			pos = myMessage.Message.lastIndexOf("/");
	      		    if(pos>0)
	      		    {
	      		    	myMessage.Message = myMessage.Message.substring(pos + 1);
	      		    }
			        sendAction(myMessageID,1,"");
		    	}
	    		// The abort notice goes to the sender only when the sender is not this device's
	    		// own number.
	    		if(!myMessage.Sender.equals(settings_number))
	    			dlrDlAbort(myChatID,myMessage.messageID,myMessage.Sender);
		    }
        };
    	PromptSimple(ct.getString(R.string.areyousureyouwanttocanceltransfer), ct, onConfirm);
        } catch (Exception e) {sendBugReport(ct,e);}
	}
	/**
	 * Formats bytes: below 1024 as "B"; below 1 MiB as rounded-up KB (1025 gives "2KB"); below 10
	 * MiB with one decimal (1572864 gives "1.5MB"); otherwise whole MB rounded down (15728640
	 * gives "15MB").
	 */
	public String makeText(long val)
	{
		if(val<1024)
			return val+"B";
		if(val<1048576)
			return ((val+1023)/1024) + "KB";
		if(val<10485760)
			return new DecimalFormat("#.#").format((double)val/1048576.0)+"MB";
		return (val/1048576)+"MB";
	}
	/**
	 * Flips force_tx and passes 1 or 0 to the service; the next update2() may reset force_tx from
	 * the service's reported forced flag.
	 */
	public void setBypass(View v)
	{
		if(myMessage.force_tx==true)
		{
			myMessage.force_tx=false;
		    SIMPBackgroundService.setBypass(myMessage.fileid,0);
		}
		else
		{
			myMessage.force_tx=true;
		    SIMPBackgroundService.setBypass(myMessage.fileid,1);
		}
		update();
	}
    public void update()
    {
    	// progress is reported as ten comma-separated values
    	String val = SIMPBackgroundService.getProgress(myMessage.fileid);
    	// The fields are, in order: status, running, paused, forced, size, current, speed,
    	// progress, grace period and error code.
    	String[] arr = val.split(",");
    	if(arr.length==10)
    	{
    		update2(Integer.parseInt(arr[0]),Integer.parseInt(arr[1]),Integer.parseInt(arr[2]),Integer.parseInt(arr[3]),Long.parseLong(arr[4]),Long.parseLong(arr[5]),Long.parseLong(arr[6]),Integer.parseInt(arr[7]),Integer.parseInt(arr[8]),Integer.parseInt(arr[9]));
    	}
    	else
    	{
    		// Any other field count shows an all-zero state, which reads as queued, or paused
    		// offline when there is no connection.
    		update2(0,0,0,0,0,0,0,0,0,0);
    	}
    }
    /**
     * Checks status cases in priority order, so only the first match sets the text: offline,
     * queued (status 0), paused, stopped, connecting, hashing, then speed.
     */
    public void update2(int status,int running,int paused,int forced,long size,long current, long curspeed,final int progress,int graceperiod, int error)
    {
	    	// Progress values from 200 upward carry hash progress and leave the bar where it was.
	    	if((progress<=100)&(progress>=0))
	    	{
	    		pBar.setProgress(progress);
	    	}
    		String text = makeText(current)+"/"+makeText(size)+ " ("+progress+"%)";
    		if(isConnected==0)
    		{
    			text = ct.getString(R.string.pausedoffline);
    		}
    		else if(status==0)
            {
            	text = ct.getString(R.string.queuepleasewait);
            }
    		else if(paused==1)
            {
            	text = text + " "+ct.getString(R.string.paused);
            }
            else if(running==0)
            {
            	if(active_call>0)
            	{
            		text = ct.getString(R.string.pausedincall);
            	}
            	else if(status==2&&forced!=1)
            	{
            		text = ct.getString(R.string.pausedgsm);
            	}
            	else if(graceperiod==1)
            	{
            		text = text + " "+ct.getString(R.string.reconnecting);
            	}
            	else
            	{
            		// A stopped transfer with no call, mobile-data hold or grace period shows the
            		// message for its error code; unknown codes keep the generic text.
            		String root = ct.getString(R.string.undefinederrorqueue);
            		switch(error)
            		{
	            		case 1:
	            			root = ct.getString(R.string.simpisnotonline);
	            		break;
	            		case 2:
	            			root = ct.getString(R.string.pausedwhilemobile);
	            		break;
	            		case 3:
	            			root = ct.getString(R.string.filelocationnotavailable);
	            		break;
	            		case 4:
	            			root = ct.getString(R.string.failedtoconnectfile);
	            		break;
	            		case 5:
	            			root = ct.getString(R.string.failedtoconnectfile);
	            		break;
	            		case 6:
	            			if(graceperiod==1)
	            				root = ct.getString(R.string.failedtoopenorupload);
	            			else
	            				root = ct.getString(R.string.failedtoopenfile);
	            		break;
	            		case 7:
	            			root = ct.getString(R.string.waitingformoredata);
	            		break;
	            		case 8:
	            			root = ct.getString(R.string.pausedincall);
	            		break;
	            		case 9:
	            			root = ct.getString(R.string.failedtoreadfile);
	            		break;
	            		case 10:
	            			root = ct.getString(R.string.failedtocommunicate);
	            		break;
            		}
            		// The error text is appended straight after the size and percent text, with no
            		// separator.
            		text = text + root;
            	}
            }
            else if(curspeed==0&&progress<100)
            {
            	// Zero speed below 100% means the link is not yet carrying data.
            	text = ct.getString(R.string.connectingwait);
            }
            else if(status>0&&progress>=200)
            {
            	// Hash progress is offset by 200, so a progress of 245 shows 45%.
            	text = ct.getString(R.string.calchash)+" "+(progress-200)+"%";
            }
            else if(curspeed!=0)
            {
            	text = text+ " "+ct.getString(R.string.at)+" "+makeText(curspeed)+"/s";
            }
            tValues.setText(text);

            // While a call is active or status is 2, the button shows whether forcing is on and
            // copies the service's forced flag into force_tx.
            if(active_call>0|status==2)
            {
            	if(forced==1)
            	{
            		myMessage.force_tx=true;
            		bypass.setText(ct.getString(R.string.pausedforce));
            	}
            	else
            	{
            		myMessage.force_tx=false;
            		bypass.setText(ct.getString(R.string.forcetransfer));
            	}
        		bypass.setVisibility(View.VISIBLE);
            }
            else
            {
        		bypass.setVisibility(View.GONE);
            }
    }
    
    /**
     * Set by setup(); update() reads myMessage, so setup() must run before the first update().
     */
    public String myChatID,myMessageID;
    public ObjectChat myChat;
    public ObjectChatMessage myMessage;
    /**
     * Starts with the queued or offline text and an empty 0–100 bar, then draws once and schedules
     * the polling loop.
     */
    public void setup(ObjectChat chat,ObjectChatMessage message,String ddchatid,String ddid)
    {
    	try
    	{
    	myChatID=ddchatid;
    	myMessageID=ddid;
    	myChat=chat;
    	myMessage=message;
        tValues.setText(ct.getString(R.string.queued));
        if(isConnected==0)
        {
        	tValues.setText(ct.getString(R.string.queuedoffline));
        }
        pBar.setMax(100);
        pBar.setProgress(0);
        String name = myMessage.Message;
        // Takes the part after the last "/", or after the last "|" if "/" is missing or at index
        // 0: "|1|/a/b.txt" shows "b.txt".
        int index = name.lastIndexOf("/");
        if(index<=0)
        	index = name.lastIndexOf("|");
        if(index>=0)
            name = name.substring(index+1);
        tName.setText(name);
        update();
    	// Posting to tName runs the loop on the UI thread that owns the views.
    	tName.post(updateProgress);
    	} catch (Exception e) {sendBugReport(ct,e);}
    }
    /**
     * Skips refreshes while the screen is off but keeps polling every 5 seconds instead of 1.
     */
    public Runnable updateProgress = new Runnable()
	{
        public void run() 
        {
			if(screenOff==0)
	        	update();
			// Rescheduling stops once the name view is no longer shown; a later setup() call
			// starts the loop again.
			if (tName.isShown())
			{
				if(screenOff==0)
					tName.postDelayed(updateProgress, 1000);
				else
					tName.postDelayed(updateProgress, 5000);
			}
        }
	};
}
