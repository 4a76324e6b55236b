/*
 * Shows a centered dialog that sets how incoming calls ring for the current account: not on this
 * device, only on this device, or on all devices, plus a ring delay. onCreate finds the entry in
 * SIMPBackgroundService.simpUsers whose ttid equals SIMPBackgroundService.ttid and loads the radio
 * buttons and delay from it. ok writes the choice back to that entry, calls callControl for the
 * two ringing choices, saves the list and closes. The shared static authorizedResume flag decides
 * whether the dialog survives a resume, and a "SIMPScreenOff" broadcast closes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

public class PopupInboundSettings extends Activity {
    Context ct;
    RadioButton rdNotHere;
    RadioButton rdOneDevice;
    RadioButton rdAllDevices;
    EditText txDelay; 

    /**
     * Registered in onCreate and unregistered in onDestroy, so the dialog closes whenever a
     * "SIMPScreenOff" broadcast arrives while it exists.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try    {
                finish();
            } catch (Exception ex)  {SIMPBackgroundService.sendBugReport(ct,ex);}
        }
    };

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves by their own action, such as Home; clearing the flag makes
        // the next onResume finish the dialog instead of showing it again.
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onResume() {
        super.onResume(); 
        // In this file only back, ok and cancel set the flag to true, so the dialog stays open
        // only when it resumes after one of those.
        if(!SIMPBackgroundService.authorizedResume) finish();
    } 

    @Override
    public void onDestroy() 
    {
        super.onDestroy(); 
        unregisterReceiver(onScreenOff);
    }  

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        ct = this; 

        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            setContentView(R.layout.view_voice_inbound_options);
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            // Height comes from the dheight value held by ActivityViewConvoList, less 20 pixels.
            wmlp.height =ActivityViewConvoList.dheight - 20;
            getWindow().setAttributes(wmlp); 

            rdOneDevice=(RadioButton) findViewById(R.id.inboundThisDevice);
            rdAllDevices=(RadioButton) findViewById(R.id.inboundAllDevices);
            rdNotHere=(RadioButton) findViewById(R.id.inboundNotThisDevice);

            txDelay=(EditText) findViewById(R.id.inboundDelay);

            // Only the entry whose ttid matches the current one is applied; if several match the
            // last one wins, and if none match the controls keep their layout defaults.
            for(int x=0;x<SIMPBackgroundService.simpUsers.size();x++)
            {
                if(SIMPBackgroundService.ttid==SIMPBackgroundService.simpUsers.get(x).ttid)
                {
                    String delay = Integer.toString(SIMPBackgroundService.simpUsers.get(x).ringDelay);
                    boolean doNotRing=SIMPBackgroundService.simpUsers.get(x).doNotRing;
                    boolean ringOnly=SIMPBackgroundService.simpUsers.get(x).ringOnly;
                    // doNotRing takes precedence over ringOnly: an entry with both true still
                    // checks rdNotHere.
                    if(doNotRing)
                        rdNotHere.setChecked(true);
                    else
                    {
                        if(ringOnly) rdOneDevice.setChecked(true); else rdAllDevices.setChecked(true);
                    }
                    txDelay.setText(delay);
                }
            }  
        }catch (Exception ex) {SIMPBackgroundService.sendBugReport(ct, ex);}
    }


    public void ok(View v){
        for(int x=0;x<SIMPBackgroundService.simpUsers.size();x++)
        {
            if(SIMPBackgroundService.ttid==SIMPBackgroundService.simpUsers.get(x).ttid)
            {
                int delay=0;
                // Empty or non-numeric text leaves the delay at 0, so "abc" stores 0 and "15"
                // stores 15.
                try{delay=Integer.parseInt(txDelay.getText().toString());}catch(Exception ex){}
                SIMPBackgroundService.simpUsers.get(x).ringDelay=delay;

                // Flag mapping: not here gives doNotRing true and ringOnly false, this device
                // gives false and true, all devices gives false and false; only the last two call
                // callControl.
                if(rdNotHere.isChecked())
                {
                    SIMPBackgroundService.simpUsers.get(x).doNotRing=true;
                    SIMPBackgroundService.simpUsers.get(x).ringOnly=false;
                }
                else
                {
                    if(rdOneDevice.isChecked())
                    {
                        SIMPBackgroundService.simpUsers.get(x).doNotRing=false;
                        SIMPBackgroundService.simpUsers.get(x).ringOnly=true;
                       
                        // Argument 0 is sent for this-device-only and 1 for all devices.
                        SIMPBackgroundService.callControl(0);

                    }
                    else
                    {
                        SIMPBackgroundService.callControl(1);

                        SIMPBackgroundService.simpUsers.get(x).doNotRing=false;
                        SIMPBackgroundService.simpUsers.get(x).ringOnly=false;

                    }
                }

            }   
        }
        // Runs even when no entry matched, then cancel sets authorizedResume so a later resume
        // does not re-close anything.
        SIMPBackgroundService.saveUsers();
        cancel(v);
    }

    public void cancel(View v){
        SIMPBackgroundService.authorizedResume=true;
        finish();
    }
}
