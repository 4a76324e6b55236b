/*
 * Shows the current account's contacts either as a flat searchable list or, in folder mode, as
 * group and status folders that open into their members, with an alphabetical strip beside the
 * list for fast jumps. The central path is redraw: prepareGroups filters and sorts the shared
 * profile lists into grouped and records the first position of each initial in dealList, the
 * adapter is given the new list, and the strip is rebuilt shortly after from the same rows.
 * Another screen can also open this one to pick one or several numbers, which go back through
 * finishWithResult. Contact and device actions come from a context menu or swipes; they update
 * shared state in SIMPBackgroundService or start other screens. Before starting any of its own
 * screens it sets skipHint and SIMPBackgroundService.authorizedResume, so onUserLeaveHint and
 * onResume can tell an internal switch from the user leaving the app.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import net.obletra.app.SIMPBackgroundService.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

// Contact list with group folders and an alphabetical side index

public class ActivityContactList extends Activity {

    /**
     * This activity itself, kept so anonymous listeners and receivers can use it as a Context and
     * as the parent for prompts and toasts.
     */
    public Context ct;
    /**
     * Set in onCreate when the launching intent carries a "tag" extra. The screen then works as a
     * picker whose choice goes back to the caller, and taps no longer open contact actions.
     */
    public boolean is_returnable = false;
    /**
     * Single-pick mode: tapping one contact returns it at once. A returnable list without this
     * flag shows checkboxes and a send bar instead.
     */
    public boolean is_singlesel = false;
    /**
     * When set, matchesSearch drops profiles in group -4 and prepareGroups leaves out that folder.
     */
    public boolean is_onlyregistered = false;
    /**
     * When set, profiles whose first device is named SIB or SID are filtered out, and so are the
     * -5 and -6 folders.
     */
    public boolean exclude_sibs = false;

    /**
     * Tag passed in by the caller and echoed back with the result; null when the caller supplied
     * none, which leaves picker mode off.
     */
    public String is_tag = "";
    public String is_preset = "";
    /**
     * Request code used when asking the user picker for users to authorize on a device;
     * onActivityResult matches on it together with result code 1.
     */
    int CODE_RECIPIENT = 10;
    /**
     * Taken from the "fromcall" extra; when true, leaving this screen goes back to the call with
     * returnToCallID instead of the conversation list.
     */
    public boolean returnToCall = false;
    public int returnToCallID = 0;
    /**
     * Profile of the row last tapped. The context menu and the actions chosen from it read this
     * field.
     */
    public ObjectProfile withProfile;
    /**
     * Set just before this screen starts one of its own screens so onUserLeaveHint keeps
     * authorizedResume; onResume clears it again.
     */
    boolean skipHint = false;
    public LazyAdapter adapter = null;
    /**
     * Number the current action applies to. It is set on tap and overwritten from the list's tag
     * when the context menu opens.
     */
    public String actionNumber = "";
    public ListView ll2 = null;
    /**
     * Rows currently shown. prepareGroups replaces it with a new list on every call, so anything
     * holding the old reference must be updated.
     */
    public ArrayList<ObjectProfile> grouped;
    /**
     * Lower-cased search text. An empty value matches every profile because String.contains("") is
     * true.
     */
    public String searchString = "";
    /**
     * Group id of the open folder in folder mode, or -99 at the top level where the folders
     * themselves are listed.
     */
    public long inGroup = -99;

    LinearLayout sideIndex;
    /**
     * One entry per run of equal initials in the rows: the initial, its first index and its last
     * index. Only the initial is used, to label the strip.
     */
    private ArrayList<Object[]> indexList = null;
    private int indexListSize;
    /**
     * Position in grouped of the first row of each initial, in the same order as the strip labels,
     * so strip entry n scrolls to dealList.get(n).
     */
    protected List<Integer> dealList = new ArrayList<Integer>();
    /**
     * Last touch point on the strip. Touch-down sets it; drag gestures then shift it by the
     * distance moved.
     */
    protected float sideIndexX, sideIndexY;
    protected int sideIndexHeight;

    ImageButton btg;
    /**
     * Index of the strip label currently highlighted, -1 before any touch.
     */
    int oldChild = -1;
    TextView lblContactCategory;

    /**
     * Turns drags on the strip into onScroll calls of ListIndexGestureListener. It is created at
     * the end of onCreate, before getDisplayListOnChange gives the strip the touch listener that
     * feeds it.
     */
    protected GestureDetector mGestureDetector;


    /**
     * Layout button handler that opens the phone book scan. Both flags are set first so the switch
     * is not treated as the user leaving.
     */
    public void startScan(View v){
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, ActivityScanContacts.class);
        startActivity(i);
    }

    /**
     * Maps the touch point on the strip to an entry and scrolls the list to it. Example: a strip
     * 260 px high with 26 entries gives 10 px per entry, so a touch at y = 45 picks entry 4 and
     * the list jumps to row dealList.get(4).
     */
    public void displayListItem() {
        sideIndexHeight = sideIndex.getHeight();
        // compute number of pixels for every side index item
        double pixelPerIndexItem;
        // An empty strip would divide by zero, so 0.0 is used instead; the division below then
        // gives an unbounded or undefined value, which the clamps bring back into range.
        if (indexListSize == 0) {
            pixelPerIndexItem = 0.0;
        } else {
            pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
        }

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

        // get the item (we can do it since we know item index)
        if (itemPosition < 0) {
            itemPosition = 0;
        } else if (itemPosition >= dealList.size()) {
            // The clamp uses dealList rather than the strip so the lookup below stays in range.
            // When dealList is empty this yields -1 and the method returns before any lookup.
            itemPosition = dealList.size() - 1;
        }

        // Colours change only when the entry changes: the new label turns blue and the previous
        // one grey. Both are guarded against the strip having fewer children than the index.
        if (oldChild != itemPosition) {
            if ((itemPosition >= 0) && (itemPosition < sideIndex.getChildCount())) {
                TextView textList = (TextView) sideIndex.getChildAt(itemPosition);
                textList.setTextColor(0xFF0000FF);
            }
            // set old view look to normal
            if ((oldChild >= 0) && (sideIndex.getChildCount() > oldChild)) {
                TextView textView = (TextView) sideIndex.getChildAt(oldChild);
                textView.setTextColor(0xFF888888);
            }
            oldChild = itemPosition;
        }

        // -1 arises here only from an empty dealList.
        if (itemPosition < 0) {
            return;
        }
        int position = dealList.get(itemPosition);
        // The row index is capped at the list size before it is handed to setSelection.
        if (position > grouped.size()) {
            position = grouped.size();
        }

        ll2.setSelection(position);
    }

    /**
     * Splits the initials into runs of equal consecutive values, giving each run's initial, first
     * index and last index; null entries are skipped. A run is stored only when the next one
     * starts, so the loop opens with a dummy run for the empty starting initial that is removed at
     * the end. Example: ["a","a","b"] stores ["",-1,-1] at i=0, ["a",0,1] at i=2 and ["b",2,2]
     * after the loop; dropping the first leaves two runs. An empty array yields an empty list.
     */
    private ArrayList<Object[]> getListArrayIndex(String[] dispNames) {

        ArrayList<Object[]> indexList = new ArrayList<Object[]>();
        String lastFirstChar = "";

        int x = 0;

        for (int i = 0; i < dispNames.length; i++) {
            String firstChar = dispNames[i];

            if (firstChar == null) {
                continue;
            } else if (!firstChar.equals(lastFirstChar)) {
                Object[] section = new Object[3];
                section[0] = lastFirstChar;
                section[1] = x - 1;
                section[2] = i - 1;
                // x is the start of the run just opened plus one, which is why the start is stored
                // as x - 1.
                x = i + 1;

                indexList.add(section);
                lastFirstChar = firstChar;
            }
        }
        // The last run is closed at the array end, which includes any trailing nulls left by
        // skipped rows.
        Object[] section = new Object[3];
        section[0] = lastFirstChar;
        section[1] = x - 1;
        section[2] = dispNames.length - 1;

        indexList.add(section);

        if (indexList.size() > 0) {
            indexList.remove(0);
        }

        return indexList;
    }

    /**
     * Rebuilds the side index. Call this method when data changed.
     */
    public void getDisplayListOnChange() {
        sideIndexHeight = sideIndex.getHeight();

        // Labels are recreated from scratch each time, so the strip reflects grouped as it is at
        // this call.
        sideIndex.removeAllViews();
        // The array is sized for every row, but rows whose chosen name starts with a space are
        // skipped. indx only advances for kept rows, so the unused slots stay null at the end,
        // where getListArrayIndex ignores them.
        String[] dispNames = new String[grouped.size()];
        int indx = 0;
        for (ObjectProfile objp : grouped) {
            String fc;
            // The name falls back from full name to display name to number, and to "#" when all
            // are empty; only its first character is used.
            String dispName = objp.getFullName();
            if (dispName.equals("")) {
                dispName = objp.display;
            }
            if (dispName.equals("")) {
                dispName = objp.number;
            }
            if (dispName.equals("")) {
                fc = "#";
            } else {
                fc = dispName.substring(0, 1);
            }
            if (fc.equals(" ")) {
                continue;
            }
            fc = fc.toLowerCase(SIMPBackgroundService.defaultLocale);
            Integer ival = null;
            // A digit initial is folded into "#", so all numeric names share one strip entry.
            // parseInt on a single character succeeds only for a digit; anything else throws and
            // is ignored.
            try {
                ival = Integer.parseInt(fc);
            } catch (Exception e) {
            }
            if (ival != null) {
                dispNames[indx] = "#";
                indx += 1;
            } else {
                dispNames[indx] = fc;
                indx += 1;
            }

        }
        indexList = getListArrayIndex(dispNames);
        indexListSize = indexList.size();


        // The step works out to 1 whenever there are entries, so the loop adds one label per run,
        // from the first run to the last.
        double pixelPerIndexItem = 0;
        if (indexListSize > 0) pixelPerIndexItem = (double) indexListSize / indexListSize;
        for (double x = 1; x <= indexListSize; x += pixelPerIndexItem) {
            String ch = indexList.get(((int) x) - 1)[0].toString();

            TextView tv = new TextView(this);
            tv.setText(ch);
            tv.setGravity(Gravity.CENTER);

            // Weight 1 on every label shares the strip's height equally. displayListItem relies on
            // this when it divides the height by the entry count.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            tv.setTextColor(0xFF888888);
            tv.setLayoutParams(params);
            sideIndex.addView(tv);

        }
        // Touch-down jumps straight to the touched entry. Every event also goes to the gesture
        // detector, whose onScroll moves the point as the finger drags. Returning true keeps the
        // rest of the gesture coming to this listener.
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sideIndexX = event.getX();
                    sideIndexY = event.getY();
                    displayListItem();
                }
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onUserLeaveHint() {
        // When the user leaves for something this screen did not start, authorizedResume is
        // cleared, and on return onResume sends them to account selection or the business screen
        // instead of showing the list.
        super.onUserLeaveHint();
        if (!skipHint) {
            SIMPBackgroundService.authorizedResume = false;
        }
    }

    /**
     * Returns the chosen numbers and the caller's tag on the launching intent with result code 1,
     * the code this class's own onActivityResult expects back from a user picker. list is a single
     * number in single-pick mode or a comma-joined set from sendMulti.
     */
    public void finishWithResult(String list) {
        // Send the selected users back to the caller
        SIMPBackgroundService.authorizedResume = true;
        Intent iv = getIntent();
        iv.putExtra("users", list);
        iv.putExtra("tag", this.is_tag);
        setResult(1, iv);
        finish();
    }

    // Method called by button
    public void onBack(View v) {
        onBackPressed();
    }

    // Respond to cross/back button
    @Override
    public void onBackPressed() {
        // Back first clears the search text. Setting the box's text also fires its text watcher,
        // which redraws the list.
        EditText sb = (EditText) findViewById(R.id.search_contacts);
        sb.setText("");
        this.searchString = "";

        // Inside an open folder, back only returns to the folder level and the screen stays open.
        if ((SIMPBackgroundService.currentSIMPUser.cttree == 2) && (this.inGroup != -99)) {
            this.inGroup = -99;
            redraw();
            return;
        }
        // super.onBackPressed finishes this activity. A picker stops here, so its caller receives
        // no list.
        super.onBackPressed();
        if (this.is_returnable) {
            SIMPBackgroundService.authorizedResume = true;
            skipHint = true;
            return;
        }
        // Otherwise the user is sent to the call they came from or to the conversation list.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen and drops the screens
        // above it.
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        SIMPBackgroundService.subSection = 0;
        Intent i = null;
        if (returnToCall) {
            i = new Intent(ct, ActivityCall.class);
            i.putExtra("callid", returnToCallID);
        } else {
            i = new Intent(ct, ActivityViewConvoList.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (this.is_returnable) {
            ((Activity) ct).setResult(0);
        }
        ct.startActivity(i);
        finish();

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Handles returns from screens started here. Request code 1 with result 2 reports a number
        // that is not a registered user. CODE_RECIPIENT with result 1 carries users to authorize
        // on a device. Anything else redraws, since groups or contacts may have changed. Failures,
        // such as a null data intent, are sent as bug reports.
        super.onActivityResult(reqCode, resultCode, data);
        try {
            if (reqCode == 1 && resultCode == 2) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), ct);
            } else if (reqCode == CODE_RECIPIENT && resultCode == 1) {
                String rx = data.getExtras().getString("users", "");
                String to_user = data.getExtras().getString("tag", "");
                // A trailing comma is trimmed so the command carries only the numbers.
                if (rx.endsWith(",")) {
                    rx = rx.substring(0, rx.length() - 1);
                }
                // The command goes to every chat whose first contact is the device number from the
                // tag and whose second contact is the fixed value that the other device commands
                // here also match on. Its message id is the chat id, "_" and the current time in
                // milliseconds.
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                    if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(to_user)
                            && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                        SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID + "_" + Long.toString(new Date().getTime()), "AUTH ADD " + rx, 0l, 0l, "", "", 0, ">");
                    }
                }
                Toast.makeText(ct, getString(R.string.sibauthorizationsent), Toast.LENGTH_LONG).show();
            } else {
                redraw();
            }
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(ct, ee);
        }
    }


    /**
     * Toggles between the flat list (cttree 1) and folder mode (cttree 2), swaps the button icon
     * and saves the choice. Any value other than 1, including the unset 0, switches to the flat
     * list. Entering folder mode resets to the folder level so no folder stays open from before.
     */
    public void setStyle(View view) {
        ImageButton styleButton = (ImageButton) findViewById(R.id.contacts_style);
        if (SIMPBackgroundService.currentSIMPUser.cttree == 1) {
            SIMPBackgroundService.currentSIMPUser.cttree = 2;
            styleButton.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_alpha));
            inGroup = -99;
        } else {
            SIMPBackgroundService.currentSIMPUser.cttree = 1;
            styleButton.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_folders));
        }
        SIMPBackgroundService.saveData(DataType.GEN, "0");
        redraw();
    }


    public boolean matchesSearch(ObjectProfile obr) {
        // The two flag filters run before the search: registered-only drops group -4, and device
        // exclusion drops profiles whose first device is named SIB or SID.
        if (this.is_onlyregistered) {
            if (obr.group_id == -4) {
                return false;
            }
        }
        if (this.exclude_sibs) {
            if (obr.devices.size() > 0) {
                if (obr.devices.get(0).name.equals("SIB") || obr.devices.get(0).name.equals("SID")) {
                    return false;
                }
            }
        }
        // The profile matches when the search text occurs in its number, full name, display name,
        // occupation or company, each lower-cased with the service's default locale.
        String src = this.searchString;
        if (obr.number.toLowerCase(SIMPBackgroundService.defaultLocale).contains(src)) {
            return true;
        }
        if (obr.getFullName().toLowerCase(SIMPBackgroundService.defaultLocale).contains(src)) {
            return true;
        }
        if (obr.display.toLowerCase(SIMPBackgroundService.defaultLocale).contains(src)) {
            return true;
        }
        if (obr.getOccupation().toLowerCase(SIMPBackgroundService.defaultLocale).contains(src)) {
            return true;
        }
        if (obr.getCompany().toLowerCase(SIMPBackgroundService.defaultLocale).contains(src)) {
            return true;
        }

        return false;
    }

    public String showCount(int count) {
        // Folder-label suffix: 0 gives an empty string, 3 gives " (3)".
        if (count == 0) {
            return "";
        }
        return " (" + Integer.toString(count) + ")";
    }

    /**
     * Rebuilds grouped for the current section: business and directory profiles when inSection is
     * 1, social profiles otherwise. In flat mode every profile passing matchesSearch is kept; in
     * folder mode only those whose group_id equals inGroup, so at the top level the rows are
     * mainly the folder entries added below. It also sets the category label, refills dealList for
     * the strip, and in folder mode rewrites the group ids of some social profiles.
     */
    public void prepareGroups() {
        // Collect the profiles matching the current section, group and search
        this.grouped = new ArrayList<ObjectProfile>();
        if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.cttree == 1 || (this.inGroup == SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).group_id)) {
                    if (matchesSearch(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i))) {
                        grouped.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i));
                    }
                }
            }
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.cttree == 1 || (this.inGroup == SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).group_id)) {
                    if (matchesSearch(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i))) {
                        grouped.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i));
                    }
                }
            }
        } else {
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.cttree == 1 || (this.inGroup == SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).group_id)) {
                    if (matchesSearch(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i))) {
                        grouped.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i));
                    }
                }
            }
        }

        // Folder mode: find the open folder's name, add folder rows at the top level, reclassify
        // device profiles and count members of each fixed category.
        if (SIMPBackgroundService.currentSIMPUser.cttree == 2) {
            String groupCategory = "";
            // Resolve the name of the group being viewed
            if (this.inGroup != -99) {
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.profileGroups.size(); i++) {
                    ProfileGroup obr = SIMPBackgroundService.currentSIMPUser.profileGroups.get(i);
                    if (obr.business == SIMPBackgroundService.currentSIMPUser.inSection) {
                        if (obr.id == this.inGroup) {
                            groupCategory = obr.name;
                        }
                    }
                }
                if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {    // Check directory groups
                    for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryGroups.size(); i++) {
                        ObjectBusinessGroup obg = SIMPBackgroundService.currentSIMPUser.directoryGroups.get(i);
                        if (obg.id == this.inGroup) {
                            groupCategory = obg.name;
                        }
                    }
                }
            }
            if (this.inGroup == -99) {
                // Top level: one row per user group of this section. Its member count covers every
                // profile in the section with that group id, not only search matches; in the
                // business section only business profiles are counted.
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.profileGroups.size(); i++) {
                    ProfileGroup obr = SIMPBackgroundService.currentSIMPUser.profileGroups.get(i);
                    if (obr.business == SIMPBackgroundService.currentSIMPUser.inSection) {
                        if (obr.id == this.inGroup) {
                            groupCategory = obr.name;
                        }
                        int count = 0;
                        if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                            for (int j = 0; j < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); j++) {
                                if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j).group_id == obr.id) {
                                    count++;
                                }
                            }
                        } else {
                            for (int j = 0; j < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); j++) {
                                if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(j).group_id == obr.id) {
                                    count++;
                                }
                            }
                        }
                        // The padded values mark folder rows. The click handler and the adapter
                        // treat a row whose number starts with five spaces as a folder, and the
                        // leading spaces keep folder rows out of the strip and dealList.
                        ObjectProfile objp = new ObjectProfile("     " + obr.name, "  " + obr.name + showCount(count), obr.id);
                        grouped.add(objp);
                    }
                }
            }
            // In the business section directory groups also get folder rows, counted over
            // directory profiles.
            if (this.inGroup == -99 && SIMPBackgroundService.currentSIMPUser.inSection == 1) {    // Add directory groups
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryGroups.size(); i++) {
                    ObjectBusinessGroup obr = SIMPBackgroundService.currentSIMPUser.directoryGroups.get(i);
                    int count = 0;
                    for (int j = 0; j < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); j++) {
                        if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(j).group_id == obr.id) {
                            count++;
                        }
                    }
                    ObjectProfile objp = new ObjectProfile("     " + obr.name, "  " + obr.name + showCount(count), obr.id);
                    grouped.add(objp);
                }
            }

            // Identify orphans to a group
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                // Social profiles whose first device is named SIB get group -5 and SID gets -6,
                // unless the profile is pending (-1 or -2). This writes group_id on the shared
                // profile object and runs in either section. Such a profile with an empty display
                // name, or one equal to its number, takes its name from getAssoc.
                ObjectProfile objp = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
                if (objp.devices.size() > 0) {
                    if (objp.devices.get(0).name.equals("SIB") && (objp.group_id != -1) && (objp.group_id != -2)) {    // Assigned to a group but not still pending
                        objp.group_id = -5;    // IOT orphans, at least assign a group identifier first
                        if (objp.display.equals("") || objp.display.equals(objp.number)) {
                            objp.display = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, objp.number);
                        }
                    } else if (objp.devices.get(0).name.equals("SID") && (objp.group_id != -1) && (objp.group_id != -2)) {    // Assigned to a group but not still pending
                        objp.group_id = -6;    // IOT orphans, at least assign a group identifier first
                        if (objp.display.equals("") || objp.display.equals(objp.number)) {
                            objp.display = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, objp.number);
                        }
                    }
                }
            }

            // cats[k] counts the profiles with group_id -k for k from 0 to 7; a profile in group
            // -5 adds to cats[5]. Other group ids are not counted.
            int[] cats = new int[8];
            for (int i = 0; i < 8; i++) {
                cats[i] = 0;
            }
            if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                    ObjectProfile op = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
                    if (op.group_id == 0) {
                        cats[0]++;
                    } else if (op.group_id == -1) {
                        cats[1]++;
                    } else if (op.group_id == -2) {
                        cats[2]++;
                    } else if (op.group_id == -3) {
                        cats[3]++;
                    } else if (op.group_id == -4) {
                        cats[4]++;
                    } else if (op.group_id == -5) {
                        cats[5]++;
                    } else if (op.group_id == -6) {
                        cats[6]++;
                    } else if (op.group_id == -7) {
                        cats[7]++;
                    }
                }
            } else {
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
                    ObjectProfile op = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i);
                    if (op.group_id == 0) {
                        cats[0]++;
                    } else if (op.group_id == -1) {
                        cats[1]++;
                    } else if (op.group_id == -2) {
                        cats[2]++;
                    } else if (op.group_id == -3) {
                        cats[3]++;
                    } else if (op.group_id == -4) {
                        cats[4]++;
                    } else if (op.group_id == -5) {
                        cats[5]++;
                    } else if (op.group_id == -6) {
                        cats[6]++;
                    } else if (op.group_id == -7) {
                        cats[7]++;
                    }
                }
            }

            // Fixed category folders follow the user groups. Registered-only hides -4, device
            // exclusion hides -5 and -6, and -7 appears only when it has members; the rest show
            // even when empty.
            if (this.inGroup == -99) {
                ObjectProfile objp = new ObjectProfile("     -1", "  " + getString(R.string.yourpendinginvitations) + showCount(cats[1]), -1);
                grouped.add(objp);
                objp = new ObjectProfile("     -2", "  " + getString(R.string.receivedinvitations) + showCount(cats[2]), -2);
                grouped.add(objp);
                objp = new ObjectProfile("     -3", "  " + getString(R.string.unsolicitedsenders) + showCount(cats[3]), -3);
                grouped.add(objp);
                if (!this.is_onlyregistered) {
                    objp = new ObjectProfile("     -4", "  " + getString(R.string.nonregisteredcontacts) + showCount(cats[4]), -4);
                    grouped.add(objp);
                }
                if (!this.exclude_sibs) {
                    objp = new ObjectProfile("     -5", "  SIBs" + showCount(cats[5]), -5);
                    grouped.add(objp);
                    objp = new ObjectProfile("     -6", "  SIDs" + showCount(cats[6]), -6);
                    grouped.add(objp);
                }
                if (cats[7] > 0) {
                    objp = new ObjectProfile("     -7", "  " + getString(R.string.simpconnectedapis) + showCount(cats[7]), -7);
                    grouped.add(objp);
                }
                objp = new ObjectProfile("     0", "  " + getString(R.string.generalcontacts) + showCount(cats[0]), 0);
                grouped.add(objp);
            }

            // Inside a folder the label shows its name. The fixed categories overwrite any group
            // name found above.
            if (this.inGroup != -99) {
                this.lblContactCategory.setVisibility(View.VISIBLE);
                if (this.inGroup == 0) {
                    groupCategory = getString(R.string.generalcontacts);
                } else if (this.inGroup == -7) {
                    groupCategory = getString(R.string.simpconnectedapis);
                } else if (this.inGroup == -6) {
                    groupCategory = "SIDs";
                } else if (this.inGroup == -5) {
                    groupCategory = "SIBs";
                } else if (this.inGroup == -4) {
                    groupCategory = getString(R.string.nonregisteredcontacts);
                } else if (this.inGroup == -3) {
                    groupCategory = getString(R.string.unsolicitedsenders);
                } else if (this.inGroup == -2) {
                    groupCategory = getString(R.string.receivedinvitations);
                } else if (this.inGroup == -1) {
                    groupCategory = getString(R.string.yourpendinginvitations);
                }
                this.lblContactCategory.setText(groupCategory);
            } else {
                this.lblContactCategory.setVisibility(View.GONE);
            }

        } else {
            this.lblContactCategory.setVisibility(View.GONE);
        }

        // Sort the groups into order for business and social contacts
        Collections.sort(grouped, new ComparatorProfile());

        // The user's own profile is added after sorting, so in picker mode it is row 0. An empty
        // own number is first filled in with the account number.
        if (is_returnable) {
            if (SIMPBackgroundService.currentSIMPUser.myProfile.number.equals("")) {
                SIMPBackgroundService.currentSIMPUser.myProfile.number = SIMPBackgroundService.currentSIMPUser.number;
            }
            grouped.add(0, SIMPBackgroundService.currentSIMPUser.myProfile);
        }

        // Record the first list position of each initial for the side index
        dealList.clear();
        // dealList gets the first position of each initial in the sorted rows, with the same name
        // fallback and space skip as the strip. All digits share one entry, at the first numeric
        // row. Example: rows named 1x, 2y, apple, avocado, bean give positions 0, 2 and 4,
        // matching strip labels "#", "a" and "b".
        String lastPrefix = null;
        boolean numberFound = false;
        for (int i = 0; i < this.grouped.size(); i++) {
            ObjectProfile objp = grouped.get(i);
            String compstr = objp.getFullName();
            if (compstr.equals("")) {
                compstr = objp.display;
            }
            if (compstr.equals("")) {
                compstr = objp.number;
            }
            if (compstr.equals("")) {
                compstr = "#";
            }
            if (compstr.startsWith(" ")) {
                continue;
            }
            String prefix = compstr.substring(0, 1).toLowerCase();

            Integer ival = null;
            try {
                ival = Integer.parseInt(prefix);
            } catch (Exception e) {
            }
            if (ival != null && !numberFound) {
                dealList.add(i);
                numberFound = true;
            }
            // lastPrefix starts as null, which equalsIgnoreCase never matches, so the first
            // non-numeric row always opens an entry.
            if (!prefix.equalsIgnoreCase(lastPrefix) && ival == null) {
                dealList.add(i);
                lastPrefix = prefix;
            }
        }

    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate; the two calls must stay paired across the
        // activity's lifetime.
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    // Screen is off, close the list
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        // Finishes this list when the "SIMPScreenOff" broadcast arrives; any failure is sent as a
        // bug report.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ee) {
                SIMPBackgroundService.sendBugReport(ct, ee);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the picker and call extras, sets up buttons, picks the list mode, builds the first
        // list and wires up the search, list and strip listeners.
        super.onCreate(savedInstanceState);
        ct = this;

        registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            this.returnToCall = getIntent().getExtras().getBoolean("fromcall", false);
            this.returnToCallID = getIntent().getExtras().getInt("callid", 0);
        }
        this.is_singlesel = getIntent().getBooleanExtra("single", false);
        if (this.is_singlesel) is_onlyregistered = true;
        this.exclude_sibs = getIntent().getBooleanExtra("excludesibs", false);
        // "simponly" defaults to true, so the list is registered-only unless the caller passes
        // false.
        this.is_onlyregistered = getIntent().getBooleanExtra("simponly", true);
        // A non-null "tag" extra turns on picker mode.
        this.is_tag = getIntent().getStringExtra("tag");
        if (this.is_tag != null) {
            this.is_returnable = true;
        }
        // With no extras the preselection is empty; with extras and no "presel" key it is null.
        if (getIntent().getExtras() != null) {
            this.is_preset = getIntent().getExtras().getString("presel");
        } else {
            this.is_preset = "";
        }


        // Define where everything is on the screen
        setContentView(R.layout.activity_contact_list);

        // Set icons for back/next buttons
        Button next = (Button) findViewById(R.id.contactListNext);
        Button back = (Button) findViewById(R.id.contactListBack);
        Drawable img = getResources().getDrawable(R.drawable.provisionnext);
        // Both button icons are drawn at 64 by 64 on the left side of the text.
        img.setBounds(0, 0, 64, 64);
        next.setCompoundDrawables(img, null, null, null);
        img = getResources().getDrawable(R.drawable.provisionback);
        img.setBounds(0, 0, 64, 64);
        back.setCompoundDrawables(img, null, null, null);

        LinearLayout ps = (LinearLayout) findViewById(R.id.promptScanContacts);

        // The scan prompt is hidden when the phone book is already shared for the current section.
        if ((SIMPBackgroundService.currentSIMPUser.inSection == 1) && (SIMPBackgroundService.currentSIMPUser.b_shared_phonebook == 1)) {
            ps.setVisibility(View.GONE);
        } else if ((SIMPBackgroundService.currentSIMPUser.inSection != 1) && (SIMPBackgroundService.currentSIMPUser.shared_phonebook == 1)) {
            ps.setVisibility(View.GONE);
        }

        // The label must be found before prepareGroups runs, because prepareGroups sets its
        // visibility and text.
        this.lblContactCategory = (TextView) findViewById(R.id.lblContactCategory);

        // Define contact list
        ll2 = (ListView) findViewById(R.id.contact_list);
        this.btg = (ImageButton) findViewById(R.id.contacts_style);

        // Multi-pick forces the flat list and hides the mode button and scan prompt. This writes
        // cttree on the shared user record.
        if (this.is_returnable && !this.is_singlesel) {
            this.btg.setVisibility(View.GONE);
            SIMPBackgroundService.currentSIMPUser.cttree = 1;
            ps.setVisibility(View.GONE);
        }

        LinearLayout msend = (LinearLayout) findViewById(R.id.multisel_send);
        // The send bar only appears in multi-pick mode.
        if (!this.is_returnable || this.is_singlesel) {
            msend.setVisibility(View.GONE);
        }

        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

        // cttree 0 means no mode chosen yet. The screen starts in folder mode when the current
        // section has more than 30 profiles: social ones in section 0, business or directory ones
        // in section 1; otherwise it starts flat. The choice is written to the shared user record.
        if (SIMPBackgroundService.currentSIMPUser.cttree == 0) {
            if ((SIMPBackgroundService.currentSIMPUser.inSection == 0) && (SIMPBackgroundService.currentSIMPUser.socialProfiles.size() > 30)) {
                SIMPBackgroundService.currentSIMPUser.cttree = 2;
                btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_alpha));
            } else if ((SIMPBackgroundService.currentSIMPUser.inSection == 1) && (SIMPBackgroundService.currentSIMPUser.businessProfiles.size() > 30)) {
                SIMPBackgroundService.currentSIMPUser.cttree = 2;
                btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_alpha));
            } else if ((SIMPBackgroundService.currentSIMPUser.inSection == 1) && (SIMPBackgroundService.currentSIMPUser.directoryProfiles.size() > 30)) {
                SIMPBackgroundService.currentSIMPUser.cttree = 2;
                btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_alpha));
            } else {
                btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_folders));
                SIMPBackgroundService.currentSIMPUser.cttree = 1;
            }
        } else if (SIMPBackgroundService.currentSIMPUser.cttree == 2) {
            btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_alpha));
        } else {
            btg.setImageDrawable(getResources().getDrawable(R.drawable.contacts_sort_folders));
        }
        // The adapter is built on the first list; redraw later hands it each new list.
        prepareGroups();
        adapter = new LazyAdapter((Activity) ct, grouped);
        ll2.setAdapter(adapter);

        // Search box
        EditText sb = (EditText) findViewById(R.id.search_contacts);
        // Each edit lower-cases the text into searchString and redraws the list.
        sb.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                EditText sb = (EditText) findViewById(R.id.search_contacts);
                searchString = sb.getText().toString();
                searchString = searchString.toLowerCase();
                redraw();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The swipe detector watches touches on the list and records the last swipe direction,
        // which the click handler reads.
        final SwipeDetector swipeDetector = new SwipeDetector();
        ll2.setOnTouchListener(swipeDetector);


        ll2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos,
                                       long itemID) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ll2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos,
                                    long itemID) {
                // The tapped row's number becomes the list's tag, which onCreateContextMenu reads
                // back into actionNumber.
                ObjectProfile obrx = (ObjectProfile) parent.getItemAtPosition(pos);
                ll2.setTag(obrx.number);
                withProfile = obrx;
                actionNumber = obrx.number;
                // Folder rows toggle: tapping the open folder closes it, tapping any other folder
                // opens that one.
                if ((actionNumber.length() > 5) && (actionNumber.substring(0, 5).equals("     "))) {
                    if (obrx.group_id == inGroup) {
                        inGroup = -99;
                    } else {
                        inGroup = obrx.group_id;
                    }
                    redraw();
                } else {
                    actionNumber = obrx.number;
                    // Single-pick returns this number at once; multi-pick ignores the tap because
                    // each row's checkbox does the selecting.
                    if (is_returnable && is_singlesel) {
                        finishWithResult(obrx.number);
                        return;
                    } else if (is_returnable && !is_singlesel) {
                        return;
                    }
                    // Swipe menu
                    if (swipeDetector.getAction() == SwipeDetector.Action.LR) {
                        callContact();
                        return;
                    }
                    if (swipeDetector.getAction() == SwipeDetector.Action.RL) {
                        messageContact();
                        return;
                    }

                    // The list is registered only around this call, so it has no context menu at
                    // other times.
                    registerForContextMenu(ll2);
                    openContextMenu(ll2);
                    unregisterForContextMenu(ll2);
                }
            }
        });

        ll2.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Tracks the strip label last highlighted by scrolling; it belongs to this listener
            // and is separate from oldChild.
            int oldPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Highlights the strip label matching the initial of the first visible row.
                    // Numeric initials do not match the "#" label, so for them every label turns
                    // grey.
                    ObjectProfile objrb = (ObjectProfile) ll2.getItemAtPosition(firstVisibleItem);
                    if (objrb == null) {
                        return;
                    }
                    String dispName = objrb.getFullName();
                    if (dispName.equals("")) {
                        dispName = objrb.display;
                    }
                    if (dispName.equals("")) {
                        dispName = objrb.number;
                    }
                    if (dispName.equals("")) {
                        dispName = "#";
                    }
                    dispName = dispName.substring(0, 1).toLowerCase(SIMPBackgroundService.defaultLocale);

                    int ti = sideIndex.getChildCount();
                    for (int i = 0; i < ti; i++) {
                        if (dispName.equalsIgnoreCase(((TextView) sideIndex.getChildAt(i)).getText().toString())) {
                            ((TextView) sideIndex.getChildAt(i)).setTextColor(0xFF0000FF);
                            if (i != oldPosition) {
                                if (sideIndex.getChildCount() > oldPosition)
                                    ((TextView) sideIndex.getChildAt(oldPosition)).setTextColor(0xFF888888);
                            }
                            oldPosition = i;
                        } else {
                            ((TextView) sideIndex.getChildAt(i)).setTextColor(0xFF888888);
                        }
                    }

                } catch (Exception ee) {
                }
            }
        });
        mGestureDetector = new GestureDetector(this, new ListIndexGestureListener());

    } // onCreate

    /**
     * Builds the menu for the view that triggered it. A tag of "pr", set by menuLauncher on the
     * mode button, gives the account menu with items 20 to 25; any other tag is taken as a contact
     * number. The item ids here are the cases handled in onContextItemSelected, and failures are
     * sent as bug reports.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            actionNumber = v.getTag().toString();
            menu.clear();
            if (actionNumber.equals("pr")) {
                menu.setHeaderTitle("");
                menu.add(0, 20, 0, getString(R.string.viewyourprofile));
                menu.add(0, 21, 0, getString(R.string.edityourprofile));
                menu.add(0, 22, 0, getString(R.string.managegroups));
                menu.add(0, 23, 0, getString(R.string.settings));
                menu.add(0, 24, 0, getString(R.string.scanphonebook));
                menu.add(0, 25, 0, getString(R.string.viewblockedcontacts));
            } else {    // Displaying a contact
                menu.setHeaderTitle(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, actionNumber));

                String callButton = getString(R.string.call);
                // The call item is relabelled intercom for a profile with more than one device
                // whose number equals SIMPBackgroundService.mobile.
                if ((withProfile.devices.size() > 1) && (withProfile.number.equals(SIMPBackgroundService.mobile))) {
                    callButton = getString(R.string.intercom);
                }

                // A profile counts as a device from its first device's name or from folder id -5
                // or -6, so reclassified profiles get the device menu too.
                boolean is_sib, is_sid;
                is_sib = (withProfile.devices.size() > 0) && withProfile.devices.get(0).name.equals("SIB");
                is_sid = (withProfile.devices.size() > 0) && withProfile.devices.get(0).name.equals("SID");
                if (withProfile.group_id == -5) {
                    is_sib = true;
                }
                if (withProfile.group_id == -6) {
                    is_sid = true;
                }

                // Contacts: accept appears only for group -2, invite for -3, edit for -4 and
                // change group only for non-negative user groups.
                if ((!is_sib) && (!is_sid)) {
                    menu.add(0, 1, 0, callButton);
                    menu.add(0, 2, 0, getString(R.string.sendim));
                    if (withProfile.group_id == -2) {
                        menu.add(0, 4, 0, getString(R.string.acceptinvitation));
                    }
                    if (withProfile.group_id == -3) {
                        menu.add(0, 5, 0, getString(R.string.sendinvitation));
                    }
                    menu.add(0, 6, 0, getString(R.string.block));
                    menu.add(0, 7, 0, getString(R.string.delete));
                    menu.add(0, 8, 0, getString(R.string.viewdetails));
                    if (withProfile.group_id == -4) {
                        menu.add(0, 10, 0, getString(R.string.editcontact));
                    }
                    if (withProfile.group_id >= 0) {
                        menu.add(0, 9, 0, getString(R.string.changegroup));
                    }

                } else {
                    // Devices get the command items instead; which mode switch is offered depends
                    // on whether the profile counts as SIB or SID.
                    menu.add(0, 30, 0, getString(R.string.sendcommand));
                    if (is_sib) {
                        menu.add(0, 31, 0, getString(R.string.switchtosidmode));
                    }
                    if (is_sid) {
                        menu.add(0, 32, 0, getString(R.string.switchtosibmode));
                    }
                    menu.add(0, 33, 0, getString(R.string.authorizeanotheruser));
                    menu.add(0, 37, 0, getString(R.string.renamesib));
                    menu.add(0, 35, 0, getString(R.string.deleteallprograms));
                    menu.add(0, 36, 0, getString(R.string.deleteandfactoryreset));
                }
            }
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(ct, ee);
        }

    }

    /**
     * Puts the user's own profile into SIMPBackgroundService.viewProfile before opening the
     * profile popup.
     */
    public void viewYourProfile() {
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        SIMPBackgroundService.viewProfile = SIMPBackgroundService.currentSIMPUser.myProfile;
        Intent i = new Intent(this, PopupViewProfile.class);
        startActivity(i);
    }

    public void editYourProfile() {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, ActivityProfileEdit.class);
        startActivity(i);
    }


    /**
     * Uses request code 1, so the return reaches onActivityResult and redraws the list unless the
     * result code is 2.
     */
    public void manageGroups() {
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        Intent i = new Intent(ct, GroupList.class);
        startActivityForResult(i, 0x01);
    }


    public void launchSettings() {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        startActivity(new Intent(getBaseContext(), Settings.class));
    }

    public void scanPhoneBook() {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(ct, ActivityScanContacts.class);
        startActivity(i);
    }

    public void viewBlockedContacts() {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, PopupBlockedContacts.class);
        startActivity(i);
    }

    /**
     * Opens the profile editor for the given number.
     */
    public void editContactProfile(String number) {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, ActivityProfileEdit.class);
        i.putExtra("number", number);
        startActivity(i);
    }

    /**
     * Opens the conversation of every chat whose first contact is the device and whose second
     * contact is the fixed value that all device commands here match on; nothing opens when no
     * chat matches.
     */
    void goToIOTChat(ObjectProfile obr) {
        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
            if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1)  && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(obr.number) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                SIMPBackgroundService.inForward = false;
                Intent i1 = new Intent(this, ActivityViewConvo.class);
                i1.putExtra("convoID", SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID);
                skipHint = true;
                SIMPBackgroundService.authorizedResume = true;
                startActivity(i1);
            }
        }
    }

    /**
     * Sends "MODE PROGRAM" to each matching device chat, with message id chat id, "_" and the
     * current milliseconds. The toast is shown even when no chat matched.
     */
    void setIOTDevice(ObjectProfile obr) {
        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
            if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1)  && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(obr.number) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID + "_" + Long.toString((new Date()).getTime()), "MODE PROGRAM", 0, 0, "", "", 0, ">");
            }
        }
        Toast.makeText(ct, getString(R.string.modeswitchedpresssib), Toast.LENGTH_LONG).show();
    }

    /**
     * Same matching and message id as setIOTDevice, but the command sent is "MODE BUTTON".
     */
    void setIOTButton(ObjectProfile obr) {
        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
            if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1)  && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(obr.number) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID + "_" + Long.toString((new Date()).getTime()), "MODE BUTTON", 0, 0, "", "", 0, ">");
            }
        }
        Toast.makeText(ct, getString(R.string.modeswitchedpresssib), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens SearchSelUsers with the "single" and "tag" extras. A result of 1 with users comes back
     * under CODE_RECIPIENT, and onActivityResult then sends the authorization to the device.
     */
    void authorizeIOTUsers(ObjectProfile obr) {
        Intent i = new Intent(ct, SearchSelUsers.class);
        i.putExtra("single", true);
        i.putExtra("tag", obr.number);
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        startActivityForResult(i, CODE_RECIPIENT);
    }

    /**
     * Opens the profile editor for the device's number.
     */
    void editIOTProfile(ObjectProfile obr) {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, ActivityProfileEdit.class);
        i.putExtra("number", obr.number);
        startActivity(i);
    }

    /**
     * Renaming goes through the same profile editor, opened for the device's number.
     */
    void renameIOTDevice(ObjectProfile obr) {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, ActivityProfileEdit.class);
        i.putExtra("number", obr.number);
        startActivity(i);
    }

    /**
     * After confirmation sends "DEL *" to each matching device chat. The parameter hides the
     * withProfile field, so the listener works on the profile passed in.
     */
    void deleteIOTPrograms(ObjectProfile withProfile) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                        if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1)  && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(withProfile.number) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                            SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID + "_" + Long.toString((new Date()).getTime()), "DEL *", 0, 0, "", "", 0, ">");
                        }
                    }
                    Toast.makeText(ct, getString(R.string.sibdeletedallprograms), Toast.LENGTH_LONG).show();
                }
            };
            SIMPBackgroundService.PromptSimple(getString(R.string.sibdeleteallprogramsconfirm), this, dialogClickListener);
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(null, ee);
        }
    }

    /**
     * After confirmation sends "RELEASE" to each matching device chat and deletes the contact once
     * for each chat that matched.
     */
    void factoryResetIOT(ObjectProfile withProfile) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                        if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.size() > 1)  && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(0).equals(withProfile.number) && SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts.get(1).equals("1110000000842326")) {
                            SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID, SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID + "_" + Long.toString((new Date()).getTime()), "RELEASE", 0, 0, "", "", 0, ">");
                            SIMPBackgroundService.deleteContact(withProfile.number);
                        }
                    }
                    Toast.makeText(ct, getString(R.string.factoryresetissued), Toast.LENGTH_LONG).show();
                }
            };
            SIMPBackgroundService.PromptSimple(getString(R.string.factoryresetconfirm), this, dialogClickListener);
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(null, ee);
        }
    }

    // Respond to user choice for a call or message
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            // Ids match those added in onCreateContextMenu; contact actions use withProfile or
            // actionNumber from the last tap. Failures are sent as bug reports, and the method
            // returns true in every case.
            switch (item.getItemId()) {
                // Here we identify the menu item selected and initiate the option
                case 1:    // Call on voice
                    callContact();
                    break;
                case 2:    // Message another SIMP user
                    messageContact();
                    break;
                case 3:    // SMS thread
                    smsContact();
                    break;
                case 4:    // Accept invitation SIMP contact
                    acceptContact();
                    break;
                case 5:    // Invite SIMP contact
                    inviteContact();
                    break;
                case 6:    // Block SIMP contact
                    blockContact();
                    break;
                case 7:    // Delete SIMP contact
                    deleteContact();
                    break;
                case 8:
                    viewContact(withProfile);
                    break;
                case 9:
                    changeGroup();
                    break;
                case 10:
                    editContactProfile(withProfile.number);
                    break;
                case 20:    // View your own profile
                    viewYourProfile();
                    break;
                case 21:    // Edit your own profile
                    editYourProfile();
                    break;
                case 22:    // Manage groups
                    manageGroups();
                    break;
                case 23:    // Settings
                    launchSettings();
                    break;
                case 24:    // Scan phone book
                    scanPhoneBook();
                    break;
                case 25:    // Blocked contacts
                    viewBlockedContacts();
                    break;
                case 30:
                    goToIOTChat(withProfile);
                    break;
                case 31:
                    setIOTDevice(withProfile);
                    break;
                case 32:
                    setIOTButton(withProfile);
                    break;
                case 33:
                    authorizeIOTUsers(withProfile);
                    break;
                case 34:
                    editIOTProfile(withProfile);
                    break;
                case 35:
                    deleteIOTPrograms(withProfile);
                    break;
                case 36:
                    factoryResetIOT(withProfile);
                    break;
                case 37:
                    renameIOTDevice(withProfile);
                    break;
            }
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(ct, ee);
        }

        return true;
    } // contextItemSelected


    // Redraw when mobile contacts change
    private final BroadcastReceiver onBroadcast2 = new BroadcastReceiver() {

        // Redraws when the "ttmobilecontact" broadcast arrives; it is registered only between
        // onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent) {
            redraw();
        }

    };

    final private BroadcastReceiver menuLauncher = new BroadcastReceiver() {
        // On the "ttshowmenu" broadcast, tags the mode button "pr" and opens the account menu from
        // it, registering the button only for that one open.
        public void onReceive(Context context, Intent intent) {
            btg.setTag("pr");
            registerForContextMenu(btg);
            openContextMenu(btg);
            unregisterForContextMenu(btg);
        }
    };


    @Override
    public void onPause() {
        // Unregisters the two receivers that onResume registers. Unregistering a receiver that is
        // not registered throws, so the two methods must stay paired.
        super.onPause();
        unregisterReceiver(this.onBroadcast2);
        unregisterReceiver(this.menuLauncher);
    }

    // New instance, hook in to broadcast messages
    @Override
    public void onResume() {
        super.onResume();
        SIMPBackgroundService.inApp = "";
        // Registered here and removed in onPause, so these broadcasts only reach the list while it
        // is in the foreground.
        registerReceiver(menuLauncher, new IntentFilter("ttshowmenu"));
        registerReceiver(this.onBroadcast2, new IntentFilter("ttmobilecontact"));
        skipHint = false;
        // If leaving the app cleared authorizedResume, the user goes to account selection when
        // there are several accounts or a single password is set, or to the business screen in the
        // business section; this screen then finishes. Otherwise the flag is set again and the
        // list redrawn.
        if (!SIMPBackgroundService.authorizedResume) {
            if ((SIMPBackgroundService.simpUsers.size() > 1) || SIMPBackgroundService.currentSIMPUser.singlePassword) {
                Intent i = new Intent(this, ActivitySelectAccount.class);
                startActivity(i);
                finish();
                return;
            } else {
                if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
                    startActivity(new Intent(this, ActivityBusiness.class));
                    finish();
                    return;
                }
                SIMPBackgroundService.authorizedResume = true;
            }
        }

        redraw();
    }


    public void redraw() {
        // prepareGroups makes a new list, so the adapter must be given it before
        // notifyDataSetChanged. The strip rebuild is posted to the list to run 100 ms later on the
        // UI thread.
        prepareGroups();
        adapter.data = this.grouped;
        adapter.notifyDataSetChanged();
        // Prepare list display for alpha indexing
        ll2.postDelayed(new Runnable() {
            public void run() {
                getDisplayListOnChange();
            }
        }, 100L);
    }

    public void messageContact() {
        try {
            String pid = actionNumber;
            // A verified value of "0" shows the not-a-user message; any other value is handed to
            // DeDupe as the conversation's contacts.
            pid = SIMPBackgroundService.verify(pid);
            if (pid.equals("0")) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), this);
                return;
            } else {
                SIMPBackgroundService.inForward = false;
                Intent i = new Intent(this, DeDupe.class);
                i.putExtra("title", "");
                i.putExtra("contacts", pid);
                skipHint = true;
                SIMPBackgroundService.authorizedResume = true;
                startActivity(i);
            }

        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(null, ee);
        }
    }


    /**
     * Text-message threads are chats whose id is "-" followed by the number. The first such chat
     * whose first contact is this number is reused; otherwise a new unarchived chat of type 2 with
     * no unread messages is added and saved before the conversation opens.
     */
    public void smsContact() {
        try {
            String pid = actionNumber;
            ObjectChat mc = null;
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                ObjectChat mcx = SIMPBackgroundService.currentSIMPUser.chats.get(i);
                if ((mcx.serverID.startsWith("-")) && (mcx.contacts.get(0).equals(pid))) {
                    mc = mcx;
                    break;
                }
            }
            if (mc == null) {
                mc = new ObjectChat();
                mc.archived = false;
                mc.business = false;
                mc.contacts.add(pid);
                mc.last_time = (new Date()).getTime();
                mc.left = false;
                mc.locked = false;
                mc.newMessages = 0;
                mc.serverID = "-" + pid;
                mc.subject = "";
                mc.convo_type = 2;
                mc.meta = "";
                SIMPBackgroundService.currentSIMPUser.chats.add(mc);
                SIMPBackgroundService.saveData(DataType.CONVO, mc.serverID);
            }
            SIMPBackgroundService.inForward = false;
            Intent i = new Intent(this, ActivityViewConvo.class);
            i.putExtra("convoID", mc.serverID);
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            startActivity(i);
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(null, ee);
        }
    }

    /**
     * Hands the number to the service's call popup; both flags are set first because the popup
     * counts as this screen's own switch.
     */
    public void callContact() {
        try {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            SIMPBackgroundService.callNumberPopup(actionNumber, ct);
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(this, ee);
        }
    }

    /**
     * Opens group selection for the current number.
     */
    public void changeGroup() {
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, GroupSelect.class);
        i.putExtra("number", actionNumber);
        startActivity(i);
    }

    public void viewContact(ObjectProfile obe) {
        // Puts the tapped profile into SIMPBackgroundService.viewProfile before opening the
        // profile popup.
        SIMPBackgroundService.viewProfile = obe;
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent i = new Intent(this, PopupViewProfile.class);
        startActivity(i);
    }

    /**
     * After confirmation, blocks the number with the service call for the current section and
     * removes every profile with that number from the local list. i-- repeats the index so the
     * element that shifts into it is checked too.
     */
    public void blockContact() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
                        SIMPBackgroundService.blockBusContact(actionNumber);
                        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
                            if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(actionNumber)) {
                                SIMPBackgroundService.currentSIMPUser.businessProfiles.remove(i);
                                i--;
                            }
                        }
                    } else {
                        SIMPBackgroundService.blockContact(actionNumber);
                        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                            if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(actionNumber)) {
                                SIMPBackgroundService.currentSIMPUser.socialProfiles.remove(i);
                                i--;
                            }
                        }
                    }
                    redraw();
                }


            };    // DialogInterface
            SIMPBackgroundService.PromptSimple("Are you sure you want to permanently block and delete this contact?", this, dialogClickListener);
        } catch (Exception ee) {
            SIMPBackgroundService.sendBugReport(null, ee);
        }
    }

    /**
     * Sends both an invite and an accept for the number, moves matching profiles to group -1, the
     * pending invitations folder, redraws and saves the profiles.
     */
    public void inviteContact() {
        if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
            SIMPBackgroundService.inviteBusContact(actionNumber);
            SIMPBackgroundService.acceptBusContact(actionNumber);
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(actionNumber)) {
                    SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).group_id = -1;
                }
            }
        } else {
            SIMPBackgroundService.inviteContact(actionNumber);
            SIMPBackgroundService.acceptContact(actionNumber);
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(actionNumber)) {
                    SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).group_id = -1;
                }
            }
        }
        redraw();
        SIMPBackgroundService.saveData(DataType.PROFILE, "0");
    }

    /**
     * After accepting, matching profiles move to group 0, the general contacts folder; the list is
     * redrawn and profiles saved.
     */
    public void acceptContact() {
        if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
            SIMPBackgroundService.acceptBusContact(actionNumber);
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(actionNumber)) {
                    SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).group_id = 0L;
                }
            }
        } else {
            SIMPBackgroundService.acceptContact(actionNumber);
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(actionNumber)) {
                    SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).group_id = 0;
                }
            }
        }
        redraw();
        SIMPBackgroundService.saveData(DataType.PROFILE, "0");
    }

    /**
     * After confirmation deletes the number and removes matching profiles, walking backwards so
     * removals do not shift indexes still to be visited.
     */
    public void deleteContact() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
                    SIMPBackgroundService.deleteBusContact(actionNumber);
                    for (int i = SIMPBackgroundService.currentSIMPUser.businessProfiles.size() - 1; i >= 0; i--) {
                        if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(actionNumber)) {
                            SIMPBackgroundService.currentSIMPUser.businessProfiles.remove(i);
                        }
                    }
                } else {
                    SIMPBackgroundService.deleteContact(actionNumber);
                    for (int i = SIMPBackgroundService.currentSIMPUser.socialProfiles.size() - 1; i >= 0; i--) {
                        if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(actionNumber)) {
                            SIMPBackgroundService.currentSIMPUser.socialProfiles.remove(i);
                        }
                    }
                }
                redraw();
            }
        };

        try {
            // A failure to show the prompt is ignored.
            SIMPBackgroundService.PromptSimple(getString(R.string.areyousureyouwanttodeletethiscontact), this, dialogClickListener);
        } catch (Exception ee) {
        }
    }


    // Onscreen action request
    public void addSIB(View view) {
        // Layout button handler that opens the SIB setup popup from this screen's context.
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        Intent i = new Intent(ct, PopupSiBConfigPermissions.class);
        ct.startActivity(i);
    }

    public void addContact(View view) {
        // Uses request code 1, so the return redraws the list or reports a number that is not a
        // registered user.
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        Intent i = new Intent(ct, PopupAddContact.class);
        startActivityForResult(i, 0x01);
    }

    public void sendMulti(View view) {
        // Joins the checked numbers with commas: ["123","456"] gives "123,456", and nothing
        // checked gives an empty string.
        String newset = "";
        for (int i = 0; i < selectedItems.size(); i++) {
            if (!newset.equals("")) newset += ",";
            newset += selectedItems.get(i);
        }
        finishWithResult(newset);
    }


    /**
     * onScroll's distances are the previous position minus the current one, so subtracting them
     * moves the tracked point along with the finger. The jump runs only while both coordinates
     * stay non-negative.
     */
    private class ListIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Numbers ticked in multi-pick mode, without duplicates. It survives redraws, so recycled rows
     * can restore their checkbox.
     */
    public ArrayList<String> selectedItems = new ArrayList<String>();


    // CONTACT LIST ADAPTER
    public class LazyAdapter extends BaseAdapter {

        private Activity activity;
        /**
         * Replaced by redraw with each new list; the item id is just the position.
         */
        private ArrayList<ObjectProfile> data;

        private LayoutInflater inflater = null;

        public LazyAdapter(Activity a, ArrayList<ObjectProfile> arrData) {
            activity = a;
            data = arrData;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every visible part is set again for each row: a reused view may
         * last have shown a folder or another contact.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.dispcontact, null);
            }
            try {

                ObjectProfile obre = (ObjectProfile) data.get(position);
                TextView dispDispName;
                TextView dispDispDetails;
                ImageView picktx;
                dispDispName = (TextView) vi.findViewById(R.id.disp_dispName);
                dispDispDetails = (TextView) vi.findViewById(R.id.disp_dispDetals);
                picktx = (ImageView) vi.findViewById(R.id.contact_image);

                // Folder rows show only their label, hide the details and picture, clear the
                // device lines and return early.
                if ((obre.number.length() > 5)
                        && (obre.number.substring(0, 5).equals("     "))) {
                    dispDispName.setText(obre.display);
                    dispDispDetails.setVisibility(View.GONE);
                    picktx.setVisibility(View.GONE);
                    ((LinearLayout) vi.findViewById(R.id.ct_device_list)).removeAllViews();
                    return vi;
                } else {
                    dispDispDetails.setVisibility(View.VISIBLE);
                    picktx.setVisibility(View.VISIBLE);
                }
                CheckBox cb = (CheckBox) vi.findViewById(R.id.disp_selected);
                LinearLayout ct_dl = (LinearLayout) vi.findViewById(R.id.ct_device_list);

                cb.setVisibility(View.GONE);
                // The new listener is attached before setChecked, so the state change updates this
                // contact's entry; otherwise the listener left from the view's previous contact
                // would fire.
                if (is_returnable && !is_singlesel) { // Might already be in here
                    cb.setVisibility(View.VISIBLE);
                    final ObjectProfile captured = obre;
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                if (!selectedItems.contains(captured.number)) {
                                    selectedItems.add(captured.number);
                                }
                            } else {
                                selectedItems.remove(captured.number);
                            }

                        }

                    });

                    if (selectedItems.contains(obre.number)) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                }

                boolean is_b = (SIMPBackgroundService.currentSIMPUser.inSection == 1);

                // The full name gets the display name in brackets when both exist and differ;
                // otherwise the display name is used if present, else the full name. Example: "Ann
                // Lee" with display "Annie" shows "Ann Lee (Annie)".
                String name = obre.getFullName();
                if (!obre.getFullName().equals(obre.display) && !obre.getFullName().equals("")) {
                    name += " (" + obre.display + ")";
                } else if (!obre.display.equals("")) {
                    name = obre.display;
                }
                dispDispName.setText(name);

                // Numbers starting with "110" or "111" are hidden in both sections.
                if ((is_b)) {
                    String num = obre.number;
                    if (num.startsWith("110") || num.startsWith("111")) {
                        dispDispDetails.setText("");
                    } else {
                        dispDispDetails.setText(num);
                    }
                } else {
                    String num = obre.number;
                    if (num.startsWith("110") || num.startsWith("111")) {
                        dispDispDetails.setText("");
                    } else {
                        dispDispDetails.setText(num);
                    }
                }


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap pico = obre.loadBitmap();

                Bitmap pic2 = BitmapFactory.decodeResource(ActivityContactList.this.ct.getResources(), R.drawable.identity_f);
                Bitmap pic = BitmapFactory.decodeResource(ActivityContactList.this.ct.getResources(), R.drawable.identity);
                Bitmap sib = BitmapFactory.decodeResource(ActivityContactList.this.ct.getResources(), R.drawable.a48sibblack);
                // With no stored picture a default is used: the female variant when sex is
                // "female", replaced by the device icon when the first device is named SIB or SID.
                if (pico == null) {
                    if (obre != null && obre.sex.equals("female"))
                        pic = pic2;
                    if (obre != null && obre.devices.size() > 0 && (obre.devices.get(0).name.equals("SIB") || obre.devices.get(0).name.equals("SID")))
                        pic = sib;
                } else {
                    // Crop to a centred square
                    if (pico.getWidth() >= pico.getHeight()) {

                        // A centred square is cut out. For a 200 by 100 picture the x offset is
                        // 100 - 50 = 50 and the square is 100 by 100; a taller picture is cut
                        // vertically the same way.
                        pic = Bitmap.createBitmap(
                                pico,
                                pico.getWidth() / 2 - pico.getHeight() / 2,
                                0,
                                pico.getHeight(),
                                pico.getHeight()
                        );

                    } else {

                        pic = Bitmap.createBitmap(
                                pico,
                                0,
                                pico.getHeight() / 2 - pico.getWidth() / 2,
                                pico.getWidth(),
                                pico.getWidth()
                        );
                    }
                }

                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(null, pic);
                // A corner radius of half the width turns the square into a circle.
                roundedBitmapDrawable.setCornerRadius(pic.getWidth() * 0.5f);
                roundedBitmapDrawable.getBitmap();

                picktx.setImageDrawable(roundedBitmapDrawable);


                // Devices are listed only if their stamp is within 30 days; days is the whole
                // number of 86,400,000 ms periods since the stamp.
                long ms = (new Date()).getTime();
                ct_dl.removeAllViews();
                for (int dc = 0; dc < obre.devices.size(); dc++) {

                    ObjectProfileDevice devx = obre.devices.get(dc);
                    long dv = ms - devx.stamp;
                    int days = (int) (dv / (24 * 60 * 60 * 1000));
                    if (days <= 30) {
                        TextView line_li = new TextView(ActivityContactList.this.ct);
                        line_li.setVisibility(View.VISIBLE);
                        String online_txt = getString(R.string.onlinelc);
                        // Status 0 is offline, 2 inactive, 3 do-not-disturb and any other value
                        // online. Only offline and inactive get a last-seen part.
                        if (devx.status == 0) {
                            online_txt = getString(R.string.offlinelc);
                        }
                        if (devx.status == 2) {
                            online_txt = getString(R.string.inactivelc);
                        }
                        if (devx.status == 3) {
                            online_txt = getString(R.string.dnd);
                        }

                        String last_seen = "";
                        if ((devx.status == 0) || (devx.status == 2)) {
                            last_seen = ", " + String.format(getString(R.string.lastseendays), days);
                            // Under a day the text switches to hours, adding "s" above one.
                            // Example: 3 hours ago gives days 0, hours 3 and the plural form.
                            if (days <= 0) {
                                int hours = (int) (dv / (60 * 60 * 1000));
                                last_seen = ", " + String.format(getString(R.string.lastseenhours), hours);
                                if (hours > 1) {
                                    last_seen += "s";
                                }
                            }
                        }
                        line_li.setText("(" + online_txt + ") " + devx.name + last_seen);
                        ct_dl.addView(line_li);

                    }
                }

                // The background is cleared on each row, since a recycled view may carry a colour
                // from before.
                vi.setBackgroundColor(0x00000000);
            } catch (Exception ee) {
                SIMPBackgroundService.sendBugReport(ActivityContactList.this.ct, ee);
            }
            return vi;
        }


    }


}
