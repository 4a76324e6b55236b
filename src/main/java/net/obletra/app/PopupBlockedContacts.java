/*
 * Shows a centered popup that lists blocked contacts as checkboxes and unblocks the ones the user
 * selects. onCreate sizes the window, then after 100 ms fills the layout from
 * SIMPBackgroundService's comma-separated blocked list. Child 0 of the layout is a "no blocked
 * contacts" label, and each later child is a checkbox tagged with its address. The shared counter
 * cCount tracks checked boxes and enables the unblock button. unblock() collects the checked tags,
 * removes their rows and hands the joined list back to the service. The popup finishes on a
 * "SIMPScreenOff" broadcast, or when resumed while SIMPBackgroundService.authorizedResume is
 * false.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupBlockedContacts extends Activity {

    //VARIABLES
    Context context;
    /**
     * Number of checkboxes currently checked, kept by each checkbox listener; it decides whether
     * bUnblock is enabled, and unblock() resets it to 0.
     */
    int cCount = 0;
    LinearLayout contactsLayout;
    Button bUnblock;

    //POPUP SPECIFIC STUFF
    //Automatically finish this popup when the screen turns off
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver () {
        public void onReceive (Context context, Intent intent) {
            try {
                // Any exception while finishing is passed to sendBugReport instead of propagating
                // out of the receiver.
                PopupBlockedContacts.this.finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport (PopupBlockedContacts.this.context, e);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A resume that the app did not authorize closes the popup, so it does not reappear when
        // the user comes back from elsewhere.
        if (!SIMPBackgroundService.authorizedResume) finish();
    }
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through the home key clears the flag, so the next onResume finishes this popup.
        SIMPBackgroundService.authorizedResume = false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Backing out sets the flag, so the activity underneath is allowed to resume.
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(onScreenOff);
    }

    // Activity Setup
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        try {

            //Screen-off receiver
            registerReceiver (onScreenOff, new IntentFilter("SIMPScreenOff"));

            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            // Leaves a 40-pixel margin, e.g. a 1080-pixel display gives a 1040-pixel-wide popup,
            // centered.
            params.width =  this.getWindowManager().getDefaultDisplay().getWidth()-40;
            params.gravity=Gravity.CENTER;
            this.getWindow().setAttributes(params);

            setContentView(R.layout.blocked);

            contactsLayout = (LinearLayout) this.findViewById(R.id.chatwindow);
            bUnblock = (Button) this.findViewById(R.id.unblock_unblock);
            // Stays disabled until a checkbox listener counts at least one checked box.
            bUnblock.setEnabled(false);

            //GUI CODE
            contactsLayout.postDelayed(new Runnable() {
                public void run() {

                    // Clearing first means a rebuild never duplicates rows.
                    contactsLayout.removeAllViews();

                    String allBlockedContacts = SIMPBackgroundService.getBlockedContacts ();

                    // For example "A,B" gives ["A","B"], and an empty string gives one empty
                    // element, which the loop below skips.
                    String allblocked[] = allBlockedContacts.split(",");

                    TextView tNoBContacts = new TextView (context);
                    tNoBContacts.setText(getString(R.string.noblockedcontacts));

                    //List all blocked contacts in GUI
                    if (allblocked.length > 0) tNoBContacts.setVisibility(View.GONE);
                    else tNoBContacts.setVisibility(View.VISIBLE);

                    // The label is always child 0, and unblock() relies on this by stopping its
                    // scan at index 1.
                    contactsLayout.addView(tNoBContacts);

                    for (int i = 0; i<allblocked.length; i++)
                        if (!allblocked[i].equals("")) {
                            final CheckBox bCToUnblock = new CheckBox (context);
                            // Get contact identity from address
                            bCToUnblock.setText(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, allblocked[i]) + " (" + allblocked[i] + ")");
                            bCToUnblock.setVisibility(View.VISIBLE);
                            // The tag keeps the raw address; unblock() reads it back, while the
                            // visible text also carries the associated name.
                            bCToUnblock.setTag(allblocked[i]);

                            contactsLayout.addView(bCToUnblock);

                            bCToUnblock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Checking two boxes and unchecking one leaves cCount at 1, so
                                    // the button stays enabled.
                                    if (isChecked) cCount++;
                                    else cCount--;

                                    if (cCount > 0) bUnblock.setEnabled(true);
                                    else bUnblock.setEnabled(false);
                                }
                            });
                        }

                    // When no non-empty address produced a checkbox, only the label remains and it
                    // is made visible.
                    if (contactsLayout.getChildCount() == 1)
                        contactsLayout.getChildAt(0).setVisibility(View.VISIBLE);

                }
            }, 100);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport (context, e);
        }

    }

    // Button Handlers
    public void back (View v) {
        finish ();
    }
    public void unblock (View v) {
        try {

            String contactsToUnblock = "";

            //Get all checked checkboxes to get contact number
            for (int i = contactsLayout.getChildCount() - 1; i >= 1; i--) {
                // The scan runs from the last child down to 1, so removeViewAt(i) does not shift
                // children that are still to be visited. Because of the backward order, checked
                // rows "A" then "B" produce "B,A".
                CheckBox bCToUnblock = ((CheckBox) contactsLayout.getChildAt(i));
                if (bCToUnblock.isChecked()) {
                    String contactPhone = (String) bCToUnblock.getTag();
                    if (!contactsToUnblock.equals("")) contactsToUnblock += ",";
                    contactsToUnblock += contactPhone;

                    // Remove contact from list in GUI
                    contactsLayout.removeViewAt(i);
                }
            }

            // The comma-joined addresses are passed to the service in a single call.
            SIMPBackgroundService.unblockContacts (contactsToUnblock);

            // Once every row has been removed, the empty-list label shows again.
            if (contactsLayout.getChildCount() == 1)
                contactsLayout.getChildAt(0).setVisibility(View.VISIBLE);

            bUnblock.setEnabled(false);
            // Every checked row was removed above, so no checked boxes remain to count.
            cCount = 0;
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport (context, e);
        }

    }
}
