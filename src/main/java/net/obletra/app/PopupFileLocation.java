/*
 * Lets the user choose which file locations apply to the current user's social profile, using a
 * static list shared with PopupFileLocationBusiness. updateLocations asks SIMPBackgroundService
 * for the list at most once a day, and updateLocationsRes parses a reply into locations. On open,
 * redraw builds one checkbox per location and ticks those whose group id appears in the
 * comma-separated fileLocationsSocial. done joins the ticked ids back into that field, saves it,
 * and sends it with type 0. The lifecycle hooks update SIMPBackgroundService.authorizedResume so
 * the popup closes itself if resumed after the user left the app.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class PopupFileLocation extends Activity {
    Context ct;
    /**
     * Shared with PopupFileLocationBusiness and filled only by updateLocationsRes.
     */
    public static ArrayList<C_Location> locations = new ArrayList<>();
    /**
     * Epoch milliseconds of the last parse that had a count above 0; 0 means never, which forces
     * the next updateLocations to fetch.
     */
    public static long last_time=0;

    public static class C_Location
    {
        /**
         * Shown as the checkbox text.
         */
        String name;
        /**
         * Stored as the checkbox tag and written into the saved comma-separated string.
         */
        String group_id;
        C_Location(String name, String group_id)
        {
            this.name = name;
            this.group_id = group_id;
        }

    }

    LinearLayout items;
    ProgressBar multiProgress;
    Button multiDone, multiCancel;

    @Override
    public void onPause() {
        super.onPause();



        // The flag is set only when the popup is really closing, not on a plain pause.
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
        // If the user left the app (Home) without authorization, returning here closes the popup
        // at once.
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
        try
        {
        IntentFilter screenoff = new IntentFilter("SIMPScreenOff");
        this.registerReceiver(this.onScreenOff, screenoff);
        setContentView(R.layout.file_location);
        items= (LinearLayout)findViewById(R.id.chatwindow);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        // Placeholder text shown until redraw clears the container and fills it with checkboxes.
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.pleasewait));
        items.addView(tv);
        multiDone= (Button)findViewById(R.id.btnIoTDone);
        multiCancel= (Button)findViewById(R.id.btnIoTCancel);
        multiProgress= (ProgressBar)findViewById(R.id.multi_progress);
        // The progress bar and buttons stay hidden until redraw has built the list.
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
        // Every child can be cast to CheckBox because the Done button only becomes visible after
        // redraw has replaced the placeholder with checkboxes.
        for (int i=0;i<items.getChildCount();i++) {
            View vy = items.getChildAt(i);
            CheckBox chk = (CheckBox)vy;
            if (chk.isChecked())
            {
                // Joins the ticked tags with commas, e.g. ticked ids 4 and 9 give "4,9"; nothing
                // ticked gives "".
                if (!sRet.equals("")) sRet+=",";
                sRet+=chk.getTag().toString();
            }
        };
        SIMPBackgroundService.currentSIMPUser.fileLocationsSocial=sRet;
        SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
        // The second argument is 0 here and 1 in the business popup.
        SIMPBackgroundService.setFileLocations(sRet, 0);
        finish();
        // finish only schedules the close, so the lines after it still run.
        SIMPBackgroundService.authorizedResume=true;

        SIMPBackgroundService.clearLocationCache();
    }

    public void cancel(View v)
    {
        finish();
        SIMPBackgroundService.authorizedResume=true;
    }

    // Parses "count,id|name,id|name,..." into the shared location list
    public static void 	updateLocationsRes(String res) {
        // An empty reply keeps the previous list and last_time.
        if (res.equals("")) return;

        locations.clear();
        String[] sData = res.split(",");
        // The first field is the count and each later field is "id|name", e.g. "2,4|Home,9|Work"
        // gives Home with id 4 and Work with id 9; if the count is larger than the number of
        // entries, indexes past the end are skipped.
        int tot = Integer.parseInt(sData[0]);
        for (int i=1;i<=tot;i++) {
            if(i<sData.length) {
                String sItems[] = sData[i].split("\\|");
                locations.add(new C_Location(sItems[1], sItems[0]));
                Log.e("LOCATION ADDED",sData[i]);
            }
        }
        // A count of 0 leaves last_time unchanged, so the next updateLocations fetches again.
        if (tot>0) last_time = new Date().getTime();
    }

    // Refreshes the location list at most once a day
    public static void updateLocations() {
        long mLong = new Date().getTime();
        // 24*60*60*1000 is 86,400,000 ms, one day, and fits in an int; e.g. a call 90,000,000 ms
        // after the last parse fetches again.
        if ((last_time==0) || (mLong-last_time>24*60*60*1000)) {

            SIMPBackgroundService.getFileLocations ( );
        }
    }

    public void redraw() {
        try {

            // With no locations loaded, the popup closes and shows a toast; the activity still
            // serves as the toast context after finish.
            if (locations.size()==0)
            {
                finish();
                Toast.makeText(this, getString(R.string.notavailableoffline), Toast.LENGTH_LONG).show();
                return;
            }
            // Splitting "" gives one empty element, which matches no group id, so no box is
            // ticked.
            String [] sData = SIMPBackgroundService.currentSIMPUser.fileLocationsSocial.split(",");

            items.removeAllViews();


            for (int i = 0; i < locations.size(); i++) {
                C_Location s = locations.get(i);
                CheckBox chk = new CheckBox(this);
                chk.setVisibility(View.VISIBLE);
                chk.setTag(s.group_id);
                chk.setText(s.name);
                for (int j = 0; j < sData.length; j++) {
                    // Exact string comparison of stored id against the location's group id.
                    if (sData[j].equals(s.group_id))
                    {
                        chk.setChecked(true);
                        break;
                    }
                }
                items.addView(chk);
            }
            // The buttons appear only once the list is built.
            multiDone.setVisibility(View.VISIBLE);
            multiCancel.setVisibility(View.VISIBLE);
        }catch(Exception ex)
        {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

}
