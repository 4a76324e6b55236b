/*
 * Searches zone operators by text and lists the matches; tapping one opens ZoneInvitePopup for it.
 * searchZone sends the query through simpZoneQuery, splits the pipe-separated reply and adds a
 * header line and one clickable row per operator. A tap builds a new invitation for that operator
 * with an empty welcome text, appends it to the user's ZoneInvites and passes its index to the
 * popup, closing this screen first.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZoneSearch extends Activity {

    Context ct;
    EditText searchText;

    LinearLayout searchResults;

    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;

        try {

            setContentView(R.layout.zonesearch);

            searchText = (EditText)findViewById(R.id.search_text);
            searchResults = (LinearLayout)findViewById(R.id.search_results);

            WindowManager.LayoutParams params = getWindow().getAttributes();

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();

            params.width = width-40;

            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);


        }
        catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void searchZone(View v) {

        // Clears earlier results so repeated searches don't stack.
        searchResults.removeAllViews();

        String r = SIMPBackgroundService.simpZoneQuery(searchText.getText().toString());

        // reply: count|total|id|name|id|name...
        String [] rs = r.split("\\|");

        // With fewer than two fields no count and total can be read; an empty reply splits to one
        // element and lands here.
        if (rs.length < 2) {
            TextView error = new TextView(ZoneSearch.this);
            error.setVisibility(LinearLayout.VISIBLE);

            error.setText(getString(R.string.noresultsmatchsearch));
            searchResults.addView(error);

            return;
        }
        else {

            // Example: "2|15|7|North|9|South" gives result_size 2 and total 15, then the pairs (7,
            // North) and (9, South).
            int result_size = Integer.parseInt(rs[0]);
            long total_opers = Long.parseLong(rs[1]);

            TextView numresults = new TextView(ZoneSearch.this);
            numresults.setVisibility(LinearLayout.VISIBLE);

            // total_opers fills the first and third format slots, and result_size fills the
            // second.
            numresults.setText(String.format(getString(R.string.searchreturnedcount), total_opers, result_size, total_opers));
            searchResults.addView(numresults);

            // i advances two fields per operator after the two header fields, so the reply must
            // hold 2 + 2 × count fields or indexing throws.
            int i = 2;
            for (int operpos = 0; operpos < result_size; operpos++ ) {

                // Captured as final so the click listener can use them.
                final long id = Long.parseLong(rs[i]);
                i++;

                final String name = rs[i];
                i++;

                TextView match = new TextView(ZoneSearch.this);
                match.setVisibility(LinearLayout.VISIBLE);
                match.setBackgroundColor(0x1f1f2f80);
                match.setPadding(5, 5, 2, 2);

                match.setText(name);

                match.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SIMPBackgroundService.authorizedResume = true;
                        SIMPBackgroundService.authorizedResume = true;

                        SIMPZone.Invitation i = new SIMPZone.Invitation();
                        i.operator = new SIMPZone.Operator();
                        i.operator.display_name = name;
                        i.operator.op_id = id;
                        i.welcome_string = "";

                        // Appended last, so its index is size minus one, which the popup reads as
                        // "indexID".
                        SIMPBackgroundService.currentSIMPUser.ZoneInvites.add(i);
                        int newIndex = SIMPBackgroundService.currentSIMPUser.ZoneInvites.size()-1;

                        Intent ivite = new Intent(ct, ZoneInvitePopup.class);
                        ivite.putExtra("indexID", newIndex);

                        // This screen finishes before the popup is started from ct.
                        cancel();
                        ZoneSearch.this.ct.startActivity(ivite);

                    }
                });

                searchResults.addView(match);

            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void cancel() {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


}
