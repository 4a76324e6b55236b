/*
 * Shows a dialog with one checkbox that lets the current account take or give up lock control of
 * the profile, stored as hasLockControl on its entry in SIMPBackgroundService.simpUsers. If any
 * other user's entry already has hasLockControl, onCreate shows a no-access toast and closes
 * before building the view, so only the current holder, or anyone when nobody holds it, can change
 * the setting. ok copies the checkbox state into the current user's entry and saves the list. A
 * "SIMPScreenOff" broadcast closes the dialog.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class PopupLockAccount extends Activity {
    TextView txtLockInfo;
    Button btnOk;
    CheckBox chkLockProfile;
    Context ct;
    
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try    {
                finish();
            } catch (Exception ex)  {SIMPBackgroundService.sendBugReport(ct,ex);}
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }  
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        ct = this; 

        try {

            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            // This check runs before setContentView, and the return keeps the code from touching
            // views that were never found; the receiver is already registered, so onDestroy's
            // unregister still has a match.
            for(int x=0;x<SIMPBackgroundService.simpUsers.size();x++)
                if(SIMPBackgroundService.simpUsers.get(x).hasLockControl && SIMPBackgroundService.simpUsers.get(x).ttid!=SIMPBackgroundService.ttid)
                {
                    Toast.makeText(ct, getString(R.string.noaccesstosetting), Toast.LENGTH_LONG).show(); 
                    finish();
                    return;
                }
            
            
            setContentView(R.layout.popup_lock_account);

            btnOk = (Button)findViewById(R.id.btnOk);
            txtLockInfo = (TextView)findViewById(R.id.txtLockInfo);
            chkLockProfile = (CheckBox)findViewById(R.id.chkLockProfile);

            // The box starts checked only when the current user's own entry holds lock control;
            // otherwise the layout default stays.
            for(int x=0;x<SIMPBackgroundService.simpUsers.size();x++)
                if(SIMPBackgroundService.simpUsers.get(x).hasLockControl && SIMPBackgroundService.simpUsers.get(x).ttid==SIMPBackgroundService.ttid)
                {
                    chkLockProfile.setChecked(true);
                }


            WindowManager.LayoutParams wmlp = getWindow().getAttributes();        
            Display display = getWindowManager().getDefaultDisplay();      
            // The width is the display width less 40 pixels, so a 1080-pixel display gives a
            // 1040-pixel dialog.
            wmlp.width = display.getWidth()-40;
            wmlp.gravity = Gravity.CENTER;     
            getWindow().setAttributes(wmlp); 

        }catch (Exception ex) {SIMPBackgroundService.sendBugReport(ct, ex);}

    }

    public void ok(View v){
        // Stops at the first entry matching the current ttid; if none matches, nothing is saved
        // and the dialog stays open.
        for(int x=0;x<SIMPBackgroundService.simpUsers.size();x++)
            if(SIMPBackgroundService.simpUsers.get(x).ttid==SIMPBackgroundService.ttid)
            {
                SIMPBackgroundService.simpUsers.get(x).hasLockControl=chkLockProfile.isChecked();
                SIMPBackgroundService.saveUsers();
                finish();
                return;
            }
    }
}
