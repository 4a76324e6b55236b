/*
 * A password form that unlocks a locked message and the messages under it in a chat. The caller
 * sets messageID, password, attempts, max_attempts and chat before the user taps unlock. On a
 * match, each message in the group is marked unlocked, secure-storage files are copied out, the
 * state is broadcast and the chat is saved. On a mismatch the failure count is raised on each
 * message; once it reaches max_attempts those messages are deleted and the failure is reported.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class ViewMessageLock extends LinearLayout 
{
    Context ct;
	public ViewMessageLock(Context context) {
		super(context);
        ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.message_lock, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}
	public ViewMessageLock(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.message_lock, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}
	public Button btnUnlock;
	public EditText txtPassword;

	public void loadViews()
	{
		try
		{
		btnUnlock = (Button)findViewById(R.id.unlock_unlock);
	    txtPassword = (EditText)findViewById(R.id.unlock_password);
	    txtPassword.setHint(myct.getString(R.string.passwordq));
	    txtPassword.clearFocus();
        // The whole handler runs inside a try, so any exception is reported and the chat is left
        // as far as it got.
        btnUnlock.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	try
            	{
            		String st = txtPassword.getText().toString();
            		// Exact, case-sensitive comparison with the stored password.
            		if(password.equals(st))
            		{
	                	for(int j=0;j<chat.messages.size();j++)
	                	{
	                		ObjectChatMessage d_m = chat.messages.get(j);
	                		// A message belongs to the lock when it is the locked message itself
	                		// or its parent_id points to it.
	                		boolean inMessage = (d_m.parent_id.equals(messageID)||d_m.messageID.equals(messageID));
	                		if(inMessage)
	                		{
	                			d_m.pass_unlocked=true;
	                			// File messages whose text starts with "|1|" or "|2|" carry a
	                			// local path after that three-character prefix.
	                			if(d_m.isfile&&(d_m.Message.substring(0,3).compareTo("|1|")==0|d_m.Message.substring(0,3).compareTo("|2|")==0))
	                			{
	                				String path = d_m.Message.substring(3).toString();
	                				File f = new File(path);
	                				if(f.exists())
	                				{
	                    				// Only files in this identity's secure_storage folder are
	                    				// copied to global_path_secure under the same name; an
	                    				// existing copy is left as it is.
	                    				if(path.startsWith(main_path+ttid+"/secure_storage"))
	                    				{
	                        				String filename = path.substring(path.lastIndexOf("/")+1);
	                        				String newFilename = global_path_secure + "/" + filename;
	                        				File newF = new File(newFilename);
	                    					if(!newF.exists())
	                    					{
	                    						copy(f,newF);
	                    					}
		                    				// The original file is kept owner-only readable and
		                    				// writable, and not executable for anyone.
		                    				f.setReadable(true, true);
		                    				f.setWritable(true, true);
		                    				f.setExecutable(false, false);
	                    				}
	
	                				}
	        		        	}
	                			sendAction(d_m.messageID,chat.serverID,1,1);
	                		}
	                	}
	        			// After the per-message broadcasts, the locked message itself is
	        			// announced, then the chat is saved.
	        			sendAction(messageID,chat.serverID,1,1);
	        			saveData(DataType.CONVO,chat.serverID);
            		}
            		else
            		{
            			MessageBoxSimple(myct.getString(R.string.invalidpassword),ct);
            			// The count lives in this view and is copied onto each group message, so
            			// it stays with the saved chat.
            			attempts++;
                    	for(int j=0;j<chat.messages.size();j++)
                    	{
                    		String oldID = "NONE";
                    		if(chat.messages.get(j).parent_id.equals(messageID)||chat.messages.get(j).messageID.equals(messageID))
                    		{
                    			oldID = chat.messages.get(j).Sender;
                    			chat.messages.get(j).pass_attempts=attempts;
                    		}
	                		// With max_attempts 3, the third wrong password removes the group.
	                		if(attempts>=max_attempts&&(chat.messages.get(j).parent_id.equals(messageID)||chat.messages.get(j).messageID.equals(messageID)))
	                		{
	                			localDelete(chat.serverID,chat.messages.get(j).messageID);
	                			chat.messages.remove(j);
	                			// Steps back so the element that moved into index j after the
	                			// removal is checked next.
	                			j--;
	                			sendAction(messageID,chat.serverID,2,0);
	                			// oldID holds the deleted message's sender, which is passed on
	                			// with the failure report.
	                			passFailConvo(chat.serverID,messageID,oldID);
	                		}
                    	}
	        			saveData(DataType.CONVO,chat.serverID);
            		}
            	} catch (Exception e) {sendBugReport(ct,e);}
            }
        });
        } catch (Exception e) {sendBugReport(ct,e);}
	}
	
	public void copy(File src, File dst)
	{
		SIMPBackgroundService.copyFile(src.getPath(), dst.getPath());
	}
	public String messageID,password;
	public int attempts,max_attempts;
	public ObjectChat chat;
	/**
	 * Broadcasts "ttmobileaction" with integer action and extra for the given message and chat
	 * ids.
	 */
	private void sendAction(String ddid,String sid,int action,int extra)
	{
        Intent in = new Intent("ttmobileaction");
        in.putExtra("mid", ddid);
        in.putExtra("sid", sid);
        in.putExtra("action", action);
        in.putExtra("extra", extra);
        ct.sendBroadcast(in);
	}
}
