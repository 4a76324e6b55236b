/*
 * Lets the user pick calendar regions and imports each chosen region's dates as full-day holiday
 * events. A static region cache is filled by updateSourcesRes from a colon-separated reply.
 * updateSources asks SIMPBackgroundService for regions when the cache was never filled or is over
 * a day old. redraw builds one checkbox per cached region and pre-checks those saved in the user's
 * calendarRegions. done saves the checked tags and starts tsk, which fetches dates per region in
 * the background, builds the events, saves them through Utility.saveExtraEvents and then closes
 * the popup. Like the other popups, it finishes on the screen-off broadcast or on an unauthorized
 * resume.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.obletra.calendar.CalendarEvent;
import net.obletra.calendar.MainActivity;
import net.obletra.calendar.Utility;

public class PopupCalendarSources extends Activity {

    /**
     * Only regionCode is filled and read in this class; it holds the whole entry, such as
     * "AA,Name", which redraw and tsk split on the comma.
     */
    public static class C_Location {
        String regionCode;
        String regionName;
        C_Location (String rc, String rn) {
            regionCode = rc;
            regionName = rn;
        }
    }
    /**
     * Static, so the cache outlives activity instances; updateSourcesRes writes it and redraw
     * reads it.
     */
    public static ArrayList<C_Location> locations = new ArrayList<C_Location> ();
    /**
     * Time in milliseconds of the last load that had a positive count; 0 means never loaded.
     */
    public static long last_time = 0;

    /**
     * The reply is a count followed by entries, all separated by colons: "2:AA,Name:BB" gives the
     * entries "AA,Name" and "BB". An empty reply leaves the cache untouched. The loop stops at the
     * count or at the end of the array, whichever comes first, so "3:AA" adds only one entry. A
     * count that is not a number throws NumberFormatException.
     */
    public static void updateSourcesRes (String allLocations) {
        if (allLocations.equals("")) return;
        locations.clear();
        String allRes[] = allLocations.split(":");
        int lCount = Integer.parseInt(allRes[0]);
        for (int i = 1; i <= lCount && i <= allRes.length-1; i++)
            locations.add(new C_Location (allRes[i],""));
        // No timestamp is recorded for a zero count, so updateSources will request again on its
        // next call.
        if (lCount > 0) last_time = new Date().getTime();
    }

    public static void updateSources () {

        long cTime = new Date().getTime();

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        if (last_time == 0 || cTime - last_time > (24 * 60 * 60 * 1000))
            SIMPBackgroundService.getCalendarRegions ();
    }


    Context context;
    LinearLayout items;
    ProgressBar multiProgress;
    ImageView multiDone;


    //POPUP SPECIFIC STUFF
    //Automatically finish this popup when the screen turns off
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                PopupCalendarSources.this.finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(PopupCalendarSources.this.context, e);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Finishing for any reason sets the flag, so the screen underneath may resume.
        if(isFinishing())
        {
            SIMPBackgroundService.authorizedResume = true;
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

        // Without an authorized resume the popup closes, as in the other popups.
        if (!SIMPBackgroundService.authorizedResume) finish();
    }

    @Override
    public  void onDestroy () {
        super.onDestroy();
        // Pairs with the registerReceiver call at the start of onCreate.
        unregisterReceiver(onScreenOff);
    }



    // ACTIVITY SETUP
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        try {


            //Screenoff receiver
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

            setContentView(R.layout.calendar_sources);

            items = (LinearLayout) findViewById(R.id.chatwindow);

            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            // The width is the display width minus 40 pixels, centered.
            params.width = this.getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity = Gravity.CENTER;
            this.getWindow().setAttributes(params);

            TextView tDisp = new TextView(PopupCalendarSources.this);
            tDisp.setText(getString(R.string.pleasewait));
            // This placeholder is visible only until redraw clears the layout.
            items.addView(tDisp);

            multiDone = (ImageView) findViewById(R.id.btnIoTDone);
            multiProgress = (ProgressBar) findViewById(R.id.multi_progress);

            // Both are hidden until redraw has built the list; redraw shows only the done icon.
            multiProgress.setVisibility(View.GONE);
            multiDone.setVisibility(View.GONE);

            redraw();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(context, e);
        }


    }

    // END ACTIVITY
    public void finishMe() {
        // The flag is set before finishing, so the activity underneath is not closed by its own
        // resume check.
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


    //Save the checked regions and import their holidays
    public void done(View v) {

        String allSources = "";

        // Checked tags are joined with ':', for example "AA,Name:BB", which is the same format
        // redraw later splits to pre-check boxes.
        for (int i = 0; i<items.getChildCount(); i++) {
            CheckBox cSelected = (CheckBox)items.getChildAt(i);
            if (cSelected.isChecked()) {
                if (!allSources.equals("")) allSources += ":";
                allSources += cSelected.getTag().toString();
            }
        }

        SIMPBackgroundService.currentSIMPUser.calendarRegions = allSources;
        // The choice is saved before the import starts.
        SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");

        //Fetch the region dates and add them as holidays.
        new tsk ().execute(Integer.valueOf(0));

    }

    // Button Handlers
    public void cancel(View v) {
        finish ();
        // Sets the same flag as finishMe, so the screen beneath can resume.
        SIMPBackgroundService.authorizedResume = true;
    }

    public class tsk extends AsyncTask<Integer, Integer, Integer> {

        protected void onPreExecute() {

            // The checked tags are read here, on the UI thread, so doInBackground never touches
            // views.
            selections = new ArrayList<>();
            for (int i = 0; i<items.getChildCount(); i++) {
                CheckBox cItem = (CheckBox) items.getChildAt(i);
                if (cItem.isChecked()) selections.add((String) cItem.getTag());
            }
        }
        ArrayList<String> selections;

        protected Integer doInBackground(Integer...params) {

            ArrayList <CalendarEvent> allEvents = new ArrayList<CalendarEvent> ();

            //For all checked regions
            for (int i = 0; i<selections.size(); i++) {

                //Parse param
                String regionString[] = selections.get(i).split(",");
                // A tag "AA,Name" gives the code "AA" and the name "Name"; a tag with no comma
                // leaves the name empty.
                String regionCode = regionString[0];
                String regionName = "";
                if (regionString.length > 1 && regionString[1] != null) regionName = regionString[1];

                SIMPBackgroundService.simpLog (0, "REGION", "Parsing " + regionCode + " and " + regionName);

                // The reply uses the same colon format as the regions: a count, then
                // "yyyy-MM-dd,name" entries. An empty reply skips the region and publishes no
                // progress for it.
                String allRegionDates = SIMPBackgroundService.getCalendarRegionDates(regionCode, regionName);

                if (!allRegionDates.equals("")) {

                    String[] allEvs = allRegionDates.split (":");
                    int evCount = Integer.parseInt(allEvs[0]);

                    for (int j = 1; j<=evCount; j++) {

                        String evItem[] = allEvs [j].split(",");

                        String eventdate = evItem[0];
                        String eventName = "";
                        if (evItem.length > 1 && evItem[1] != null) eventName = evItem[1];

                        SIMPBackgroundService.simpLog (0, "ADDEVENT", "NAme: " + eventName + " and " + eventdate);

                        CalendarEvent nEvent = new CalendarEvent();
                        nEvent.setAlarm(0, -1);
                        nEvent.setAlarm(1, -1);
                        nEvent.setAlarm(2, -1);
                        nEvent.setAlarm(3, -1);
                        nEvent.setEventDetails("");
                        nEvent.setAuthor("regional");
                        nEvent.setEventType("holiday");
                        nEvent.setFullDay(true);
                        nEvent.setColor(Color.argb(0,0,0,0));
                        nEvent.setBusiness(false);
                        nEvent.setEventContact("");

                        DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                        Date pDate = new Date();
                        try {
                            // If parsing fails, pDate keeps the current time and the event is
                            // placed today.
                            pDate = dateformat.parse(eventdate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The time is moved to noon on the parsed day, and the event ends one hour
                        // (3,600,000 ms) later.
                        pDate.setHours(12);
                        pDate.setMinutes(0);
                        pDate.setSeconds(0);

                        nEvent.setEventDate(pDate.getTime());
                        nEvent.setEventTime(pDate.getTime());
                        nEvent.setEventEnd(pDate.getTime() + 60 * 60 * 1000);
                        nEvent.setEventname(eventName);
                        nEvent.setEventShare(null);
                        nEvent.setFrequency(0);
                        nEvent.setRepeat(false);
                        // The id is the noon timestamp plus i * 100 + j. For example, the third
                        // date of the second selected region adds 103, which separates same-day
                        // events from different positions.
                        nEvent.setId(pDate.getTime()+i*100+j);
                        nEvent.setLinkID("0");
                        nEvent.setLocation(regionCode + "," + regionName);

                        allEvents.add (nEvent);
                    }

                    // Sends the region index, and onProgressUpdate shows a toast with that
                    // region's raw tag.
                    publishProgress (i, evCount);
                }

            }

            //Save all events;
            MainActivity.author = SIMPBackgroundService.mobile;
            // MainActivity.author is set just above; then every collected event is saved in one
            // call, even if the list is empty.
            Utility.saveExtraEvents(context, allEvents);


            return 1;
        }
        protected void onProgressUpdate (Integer ...params) {
            Toast.makeText(context, getString(R.string.importcalregion) + " " + selections.get(params[0]), Toast.LENGTH_SHORT).show();
        }
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after saving and closes the popup with resume authorized.
            finishMe ();
        }
    }



    // REDRAW REGION CHECKBOXES
    public void redraw() {

        try {

            // The saved regions, used below to pre-check the matching boxes.
            String curList[] = SIMPBackgroundService.currentSIMPUser.calendarRegions.split(":");

            // With no cached regions the popup closes at once and shows a not-available-offline
            // toast.
            if (locations.size() == 0) {
                finish();
                Toast.makeText(this, getString(R.string.notavailableoffline), Toast.LENGTH_LONG).show();
                return;
            }

            items.removeAllViews();

            for (int i = 1; i <= locations.size(); i++) {
                CheckBox bItem = new CheckBox (this);
                bItem.setVisibility(View.VISIBLE);
                // The loop counts from 1, so i - 1 is the list index.
                String allLocationDetails = locations.get(i-1).regionCode;
                String allLocParse[] = allLocationDetails.split(",");
                bItem.setTag(allLocationDetails); //Tag is the full location entry
                String displayName = allLocParse[0];
                // Shows "AA (Name)", or just "AA" when the name part is missing or empty.
                if (allLocParse.length > 1 && !allLocParse[1].equals("")) displayName += " ("+allLocParse[1]+")";
                bItem.setText(displayName);

                // A box is pre-checked only when its full entry string exactly equals one of the
                // saved ones.
                for (int j = 0; j<curList.length; j++)
                    if (curList[j].equals(allLocationDetails))
                        bItem.setChecked(true);

                items.addView(bItem);
            }
            multiDone.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(context, e);
        }
    }
}
