package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Screen for editing the subject of one conversation, identified by the convoID extra.
 */
public class ChangeSubject extends Activity {

    Context ct;
    public String convoID;

    /**
     * Closes this screen when the app broadcasts SIMPScreenOff.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ex) {
                SIMPBackgroundService.sendBugReport(ct,ex);
            }
        }  
    };

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration at the start of onCreate.
        unregisterReceiver(onScreenOff);        
    }
    
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SIMPBackgroundService.authorizedResume == false) {
            finish();
        }
    }
    
    public void ok(View v) {
        try {
            EditText subj = (EditText)findViewById(R.id.convo_subject);
            
            // Every local chat with a matching serverID is updated before the server is told.
            for (int c=0;c<SIMPBackgroundService.currentSIMPUser.chats.size();c+=1) {
                if (SIMPBackgroundService.currentSIMPUser.chats.get(c).serverID.equals(convoID)) {
                    SIMPBackgroundService.currentSIMPUser.chats.get(c).subject = subj.getText().toString(); 
                }
            }
            SIMPBackgroundService.changeSubject(convoID, subj.getText().toString());
            SIMPBackgroundService.authorizedResume = true;
            finish();
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct,ex);
        }
        
    }
    
    public void cancel(View v) {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;
        try {
            IntentFilter intentFilter = new IntentFilter("SIMPScreenOff");
            registerReceiver(onScreenOff, intentFilter);
            
            setContentView(R.layout.change_subject);
            // A missing convoID extra throws here. The error is reported, and the field is left
            // unfilled.
            convoID = getIntent().getExtras().getString("convoID");
            EditText subj = (EditText)findViewById(R.id.convo_subject);
            
            // If several chats match, the last match fills the field.
            for (int c=0;c<SIMPBackgroundService.currentSIMPUser.chats.size();c+=1) {
                if (SIMPBackgroundService.currentSIMPUser.chats.get(c).serverID.equals(convoID)) {
                    subj.setText(SIMPBackgroundService.currentSIMPUser.chats.get(c).subject);
                }
            }
            
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct,ex);
        }
    }
}
