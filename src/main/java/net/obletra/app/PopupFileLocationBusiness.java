/*
 * Offers the same file-location choice as PopupFileLocation, but for the current user's business
 * profile. It reads the locations list from PopupFileLocation and never fetches it. redraw ticks
 * the ids found in fileLocationsBusiness, and done writes the ticked ids back, saves them, and
 * sends them with type 1. Lifecycle hooks update SIMPBackgroundService.authorizedResume the same
 * way as in the social popup.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class PopupFileLocationBusiness extends Activity {
    Context ct;
    LinearLayout items;
    ProgressBar multiProgress;
    Button multiDone, multiCancel;

    @Override
    public void onPause() {
        super.onPause();



        // The flag is set only when the popup is really finishing, not on every pause.
        if ( isFinishing() ) {
            SIMPBackgroundService.authorizedResume=true;

        }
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
        // A resume after leaving without authorization closes the popup immediately.
        if (!SIMPBackgroundService.authorizedResume)
            finish();

    }

    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ex) {
                SIMPBackgroundService.sendBugReport(ct, ex);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.onScreenOff);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct=this;
        // Registered before the try, so the receiver is in place for the unregister in onDestroy
        // even if the layout setup throws.
        IntentFilter screenoff = new IntentFilter("SIMPScreenOff");
        this.registerReceiver(this.onScreenOff, screenoff);
        try
        {
        setContentView(R.layout.file_location);
        items= (LinearLayout)findViewById(R.id.chatwindow);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        // Placeholder that redraw removes when it builds the checkboxes.
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.pleasewait));
        items.addView(tv);
        multiDone= (Button)findViewById(R.id.btnIoTDone);
        multiCancel= (Button)findViewById(R.id.btnIoTCancel);
        multiProgress= (ProgressBar)findViewById(R.id.multi_progress);
        multiProgress.setVisibility(View.GONE);
        multiDone.setVisibility(View.GONE);
        multiCancel.setVisibility(View.GONE);
        redraw();
        }catch(Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    public void finishMe() { SIMPBackgroundService.authorizedResume=true; finish();
    }
    public void done(View v)
    {
        String sRet = "";
        // Each child is a CheckBox, because Done is shown only after redraw has filled the
        // container.
        for (int i=0;i<items.getChildCount();i++) {
            View vy = items.getChildAt(i);
            CheckBox chk = (CheckBox)vy;
            if (chk.isChecked())
            {
                // Comma-joins ticked ids, e.g. 3 and 7 give "3,7".
                if (!sRet.equals("")) sRet+=",";
                sRet+=chk.getTag().toString();
            }
        };
        SIMPBackgroundService.currentSIMPUser.fileLocationsBusiness=sRet;
        SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
        // Type 1 here, where the social popup uses 0.
        SIMPBackgroundService.setFileLocations(sRet, 1);
        finish();
        // Runs after finish, which only schedules the close.
        SIMPBackgroundService.authorizedResume=true;

        SIMPBackgroundService.clearLocationCache();
    }

    public void cancel(View v)
    {
        finish();
        SIMPBackgroundService.authorizedResume=true;
    }

    public void redraw() {
        try {


            // Depends on the shared list having been filled; if it is empty the popup closes with
            // the offline toast.
            if (PopupFileLocation.locations.size()==0)
            {
                finish();
                Toast.makeText(this, getString(R.string.notavailableoffline), Toast.LENGTH_LONG).show();
                return;
            }
            // An empty field splits to one empty element, which ticks nothing.
            String [] sData = SIMPBackgroundService.currentSIMPUser.fileLocationsBusiness.split(",");


            items.removeAllViews();


            for (int i = 0; i < PopupFileLocation.locations.size(); i++) {
                PopupFileLocation.C_Location s = PopupFileLocation.locations.get(i);
                CheckBox chk = new CheckBox(this);
                chk.setVisibility(View.VISIBLE);
                chk.setTag(s.group_id);
                chk.setText(s.name);
                // A box is ticked when its group id exactly equals one of the saved ids.
                for (int j = 0; j < sData.length; j++) {
                    if (sData[j].equals(s.group_id))
                    {
                        chk.setChecked ( true );
                        break;
                    }
                }
                items.addView(chk);
            }
            multiDone.setVisibility(View.VISIBLE);
            multiCancel.setVisibility(View.VISIBLE);
        }catch (Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }
}
