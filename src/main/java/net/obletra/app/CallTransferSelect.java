package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog-sized screen for picking how to transfer the active call: assisted, blind, attended, or
 * straight onto another answered call.
 */
public class CallTransferSelect extends Activity {

    Context ct;
    LinearLayout items;
    ProgressBar multiProgress;
    TextView txtExisting;
    
    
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
        // Returning here after onUserLeaveHint cleared the flag closes the screen. Every in-app
        // exit sets the flag to true before leaving.
        if (SIMPBackgroundService.authorizedResume == false) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;
        try {
            setContentView(R.layout.call_transfer);
            items = (LinearLayout)findViewById(R.id.llCallOptions);
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            // The window is the display width minus 40 pixels, so 1080 becomes 1040, and it is
            // centered.
            params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
            params.gravity = Gravity.CENTER;
            this.getWindow().setAttributes(params);
            multiProgress = (ProgressBar)findViewById(R.id.multi_progress);
            multiProgress.setVisibility(View.GONE);
            txtExisting = (TextView)findViewById(R.id.txtExisting);

            // The call buttons are built 50 ms after creation. The work is posted on the list
            // view, so it runs on the UI thread.
            items.postDelayed(new Runnable() {
                public void run() {
                    redraw();
                }
            }, 50);
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct,ex);
        }
    }

    public void finishMe() {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }

    public void goassisted(View v) {
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(ct,ActivityCall.class);
        i.putExtra("transferid",SIMPBackgroundService.active_call);
        // Transfer mode 2 is used by goassisted.
        i.putExtra("transfermode",2);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void goblind(View v) {
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(ct,ActivityCall.class);
        i.putExtra("transferid",SIMPBackgroundService.active_call);
        // goblind sends no transfermode, so ActivityCall gets only the transfer id.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        
    }

    public void goattended(View v) {
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(ct,ActivityCall.class);
        i.putExtra("transferid",SIMPBackgroundService.active_call);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Transfer mode 1 is used by goattended.
        i.putExtra("transfermode",1);
        startActivity(i);
        finish();
    }

    public void redraw() {
        try {
            // The header stays hidden unless at least one other answered call is listed.
            txtExisting.setVisibility(View.GONE);
            // All 10 slots of activeCalls are read, so every slot must be non-null. Only answered
            // calls other than the active one become targets.
            for (int x=0;x<10;x+=1) {
                if (SIMPBackgroundService.activeCalls[x].used == true && SIMPBackgroundService.activeCalls[x].answered == true && SIMPBackgroundService.activeCalls[x].id!=SIMPBackgroundService.active_call) {
                    txtExisting.setVisibility(View.VISIBLE);
                    String label = getString(R.string.fromfield)+" "+SIMPBackgroundService.activeCalls[x].from+", "+getString(R.string.tofield)+" "+SIMPBackgroundService.activeCalls[x].to;
                    Button bt = new Button(this);
                    bt.setVisibility(View.VISIBLE);
                    bt.setText(label);
                    bt.setTag(Integer.toString(SIMPBackgroundService.activeCalls[x].id));
                    // Copied into a final local so the click listener keeps this slot's id even if
                    // the array changes later.
                    final int destID = SIMPBackgroundService.activeCalls[x].id;
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Both calls are marked unused before the transfer request is sent.
                            // Each loop frees only the first slot that matches.
                            for (int x=0;x<10;x+=1) {
                                if (SIMPBackgroundService.activeCalls[x].used==true && SIMPBackgroundService.activeCalls[x].id==destID) {
                                    SIMPBackgroundService.activeCalls[x].used = false;
                                    break;
                                }
                            }
                            for (int x=0;x<10;x+=1) {
                                if (SIMPBackgroundService.activeCalls[x].used==true && SIMPBackgroundService.activeCalls[x].id==SIMPBackgroundService.active_call) {
                                    SIMPBackgroundService.activeCalls[x].used = false;
                                    break;
                                }
                            }

                            SIMPBackgroundService.callTransfer(SIMPBackgroundService.active_call, destID);
                            // Zero marks that there is no active call after the transfer.
                            SIMPBackgroundService.active_call = 0;
                            SIMPBackgroundService.authorizedResume = true;
                            finishMe();
                        }
                    });

                    items.addView(bt);
                }
            }
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct,ex);
        }
    }
}
