/*
 * Shows a dialog-sized checklist of users to pick from, and returns the picked numbers to the
 * caller. The users are either the current user's contact profiles or the senders found in one
 * chat. onCreate reads the intent extras, sizes the window and schedules a runnable that fills
 * statProfiles and turns each profile into a CheckBox in ll. Every CheckBox carries a lowercased
 * "number|full name|display" tag, which the search filter, the preselection and doStart all split
 * or scan. In single mode the shared lastChecked field lets each listener uncheck the previous
 * choice. The static SIMPBackgroundService.authorizedResume flag, cleared by onUserLeaveHint and
 * set before each deliberate exit, decides whether onResume closes the screen.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class AnnotatedSearchUsers extends Activity {

    TextView txtSearch;
    Context ct;
    /**
     * Holds the add-a-number row when one is requested, plus one CheckBox per listed profile; all
     * selection and search code walks its children.
     */
    LinearLayout ll;
    /**
     * Passed in as the "tag" extra and handed back unchanged in the result intent by doStart.
     */
    String tag = "";
    public String convoID;

    //so you can select just one in case of Radio buttons
    boolean single = false;
    //just SIMP users...
    boolean simponly = false;
    /**
     * Most recently checked box in single mode; a listener unchecks it before taking its place. It
     * can still point to a box the user has since unchecked, which is harmless because unchecking
     * an unchecked box changes nothing.
     */
    CheckBox lastChecked = null;

    /**
     * Profiles gathered by the populate runnable; after sorting, their order is the order in which
     * the boxes are added.
     */
    ArrayList<ObjectProfile> statProfiles = new ArrayList<ObjectProfile>();

    //the chat matching convoID, if any
    ObjectChat myChat;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request code 1 comes from runAddContact. Result code 2 means the popup rejected the
            // number, and 1 means it returned one in the "number" extra.
            if (requestCode == 1 && resultCode == 2) {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.thenumberenteredisnotasimpuser), ct);
            }
            if (requestCode == 1 && resultCode == 1) {
                final String number = data.getStringExtra("number");
                final ObjectProfile profOther = new ObjectProfile(true, number, 0, "", "", "", "", "", "");
                // Put at the front of the profile list, matching the box inserted near the top
                // below.
                statProfiles.add(0, profOther);
                final CheckBox ctx = new CheckBox(this);
                ctx.setText(number);
                ctx.setVisibility(View.VISIBLE);
                ctx.setPadding(0, 0, 1, 1);
                // Only the number forms the tag here, so splitting on "|" still gives the number
                // as the first part for doStart and the preselection.
                ctx.setTag(number.toLowerCase());
                // A newly added number is checked at once; in single mode the previous choice is
                // unchecked first, so only one stays checked.
                if (single && lastChecked != null)
                    lastChecked.setChecked(false);
                lastChecked = ctx;
                ctx.setChecked(true);
                ctx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (single && isChecked) {
                            if (lastChecked != null)
                                lastChecked.setChecked(false);
                            lastChecked = ctx;
                        }
                    }
                });
                // Inserted at position 1, after the list's first child, rather than appended at
                // the end.
                ll.addView(ctx, 1);
            }
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    /**
     * Closes the screen whenever a "SIMPScreenOff" broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ex) {
                SIMPBackgroundService.sendBugReport(ct, ex);
            }
        }
    };

    /**
     * Comma-separated numbers from the "users" extra that start out checked; see isSelected.
     */
    String osel = "";

    public void runAddContact() {
        // skipHint makes the next onUserLeaveHint, which opening the popup triggers, keep
        // authorizedResume true, so onResume does not close this screen when the popup returns.
        skipHint = true;
        SIMPBackgroundService.authorizedResume = true;
        Intent intent = new Intent(AnnotatedSearchUsers.this, PopupAddContact.class);
        startActivityForResult(intent, 1);
    }

    boolean skipHint = false;

    public void onResume() {
        super.onResume();
        // onUserLeaveHint clears authorizedResume when the user leaves by other means, so coming
        // back to this screen afterwards closes it instead of showing it again.
        if (!SIMPBackgroundService.authorizedResume) {
            finish();
        }
    }

    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // skipHint is one-shot: it spares a single leave hint and is then reset, so a later
        // departure clears the flag again.
        if (!skipHint) {
            SIMPBackgroundService.authorizedResume = false;
        } else
            skipHint = false;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Back counts as a deliberate exit, so the flag is set true, as onCancel and doStart also
        // do.
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            SIMPBackgroundService.simpLog(0, "EREC", "FOUR");
            registerReceiver(onScreenOff, new IntentFilter(
                    "SIMPScreenOff"));
            setContentView(R.layout.addtoconvo);

            osel = getIntent().getStringExtra("users");

            // ******************************
            //     UNPACK PASSED DATA
            // ******************************

            single = getIntent().getBooleanExtra("single", false);
            if (single)
                simponly = true;
            simponly = getIntent().getBooleanExtra("simponly", true);
            final boolean addContact = getIntent().getBooleanExtra("addcontact", false);
            tag = getIntent().getStringExtra("tag");

            // A missing "users" extra becomes empty so that isSelected can split it; an empty list
            // matches no number.
            if (osel == null)
                osel = "";

            // ******************************
            //     SET WINDOW LAYOUTS
            // ******************************

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            Display display = getWindowManager().getDefaultDisplay();
            // The window is centred and 40 pixels smaller than the display in each direction; for
            // example, a 1080x1920 display gives a 1040x1880 window.
            params.width = display.getWidth() - 40;
            params.height = display.getHeight() - 40;
            getWindow().setAttributes(params);
            getWindow().setAttributes(params);
            getWindow().setLayout(params.width, params.height);

            // ******************************
            //     WIRE INPUTS AND OUTPUTS
            // ******************************
            ll = (LinearLayout) findViewById(R.id.contactlist);
            txtSearch = (TextView) findViewById(R.id.contact_txtNumber);

            // ******************************
            //       POPULATE USERS
            // ******************************

            convoID = getIntent().getExtras().getString("convoID");

            //add (new) is selected if convoID = 0...
            if (convoID == null)
                convoID = "0";

            // "presel" lists users to select first
            final String presel = getIntent().getExtras().getString("presel");

            // Population runs on the UI thread about 10 ms after onCreate returns, so ll and
            // txtSearch are already wired when it starts; any exception inside is reported instead
            // of crashing.
            ll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        //No convoID: list the user's contacts, otherwise the chat's senders
                        if (convoID.equals("0") || convoID.equals("")) {
                            if (!simponly) {
                                // inSection 0 lists social profiles; any other value lists
                                // business profiles followed by directory profiles.
                                if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                                    for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); k++) {
                                        statProfiles.add(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(k));
                                    }
                                } else {
                                    for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); k++) {
                                        statProfiles.add(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(k));
                                    }
                                    for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); k++) {
                                        statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(k));
                                    }
                                }
                            } else {
                                if (simponly) {
                                    if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                                        for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); k++) {
                                            ObjectProfile p = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(k);
                                            // group_id values from -4 to -1 are left out of social
                                            // and business profiles here; directory profiles are
                                            // added without this check.
                                            if (p.group_id >= 0 || p.group_id < -4) {
                                                statProfiles.add(p);
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); k++) {
                                            ObjectProfile p = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(k);
                                            if (p.group_id >= 0 || p.group_id < -4) {
                                                statProfiles.add(p);
                                            }
                                        }
                                        for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); k++) {
                                            statProfiles.add(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(k));
                                        }
                                    }
                                }
                            }
                        } else {
                            // Every chat whose serverID equals convoID is scanned, and myChat ends
                            // up as the last match.
                            for (int c = 0; c < SIMPBackgroundService.currentSIMPUser.chats.size(); c++) {
                                if (SIMPBackgroundService.currentSIMPUser.chats.get(c).serverID.equals(convoID)) {
                                    myChat = SIMPBackgroundService.currentSIMPUser.chats.get(c);
                                    for (int j = 0; j < myChat.messages.size(); j++) {
                                        boolean found = false;
                                        // Senders are deduplicated by number against the profiles
                                        // already collected, so each sender gets one entry however
                                        // many messages it sent; getAssoc supplies the label for a
                                        // new entry.
                                        for (int k = 0; k < statProfiles.size(); k++) {
                                            if (statProfiles.get(k).number.equals(myChat.messages.get(j).Sender)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            String display = "";
                                            String intNum = myChat.messages.get(j).Sender;
                                            display = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, intNum);
                                            ObjectProfile profOther = new ObjectProfile(intNum, display);
                                            statProfiles.add(profOther);
                                        }
                                    }
                                }
                            }
                        }

                        // Sorting happens before the boxes are built, so the comparator's order is
                        // the on-screen order.
                        Collections.sort(statProfiles, new ComparatorProfileStraight());
                        // The add-a-number row goes into ll before any checkbox, which makes it
                        // the first child.
                        if (addContact) {
                            LinearLayout addvert = new LinearLayout(ct);
                            addvert.setOrientation(LinearLayout.HORIZONTAL);
                            ll.addView(addvert);
                            TextView tplus = new TextView(ct);
                            tplus.setText("+");
                            addvert.addView(tplus);
                            Button addcontact = new Button(ct);
                            addcontact.setVisibility(View.VISIBLE);
                            addcontact.setText(getString(R.string.addanumber));
                            addvert.addView(addcontact);

                            addcontact.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    runAddContact();
                                }
                            });
                        }
                        for (int k = 0; k < statProfiles.size(); k++) {
                            ObjectProfile profOther = statProfiles.get(k);
                            String number = profOther.number;
                            final CheckBox cb = new CheckBox(ct);

                            // The label is the full name if non-empty, else display, else the
                            // number. Unless the number starts with "11" or equals the label, the
                            // number is appended in italics. For example, name "Ann Lee" and
                            // number "5551234" give "Ann Lee<br/><i>5551234</i>", shown on two
                            // lines after Html.fromHtml, which treats the "\n" as plain
                            // whitespace.
                            String display = number;
                            if (profOther != null && !profOther.display.equals(""))
                                display = profOther.display;
                            if (!profOther.getFullName().equals(""))
                                display = profOther.getFullName();

                            if (display.equals(""))
                                display = number;
                            else {
                                if (!number.startsWith("11") && !number.equals(display))
                                    display += "\n<br/><i>" + number + "</i>";
                            }
                            cb.setText(Html.fromHtml(display));
                            // The lowercased tag "number|full name|display" lets the search match
                            // any of the three parts, while doStart and the preselection read only
                            // the first part as the number.
                            String ctag = number + "|" + profOther.getFullName() + "|" + profOther.display;
                            cb.setTag(ctag.toLowerCase());

                            //skip entries whose display starts with "1110" or "1100"
                            if (display.startsWith("1110") || display.startsWith("1100")) {
                                // Removing the profile and stepping k back keeps the loop on the
                                // element that slid into slot k; the unused CheckBox is never
                                // added to ll.
                                statProfiles.remove(k);
                                k--;
                                continue;
                            }

                            // These prechecks are set before the listener is attached, so
                            // lastChecked is updated here directly.
                            if (isSelected(osel, number)) {
                                // In single mode several matching numbers can all be prechecked
                                // here, and lastChecked ends on the last of them.
                                cb.setChecked(true);
                                lastChecked = cb;
                            }
                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    // Only a check in single mode acts. The unchecking this
                                    // triggers on the old box arrives with isChecked false and so
                                    // does nothing, which stops the listeners from calling each
                                    // other in a loop.
                                    if (single && isChecked) {
                                        if (lastChecked != null)
                                            lastChecked.setChecked(false);
                                        lastChecked = cb;
                                    }
                                }
                            });
                            ll.addView(cb);
                        }
                        if (presel == null)
                            SIMPBackgroundService.simpLog(0, "GOT POUPP", "NO PRESEL");
                        if (presel != null) {
                            SIMPBackgroundService.simpLog(0, "GOT POPU", "presel" + presel);
                            // presel is applied after the listeners are attached, so in single
                            // mode each match unchecks the previous one and the last match stays
                            // checked. Each comma-separated value is compared exactly with the
                            // lowercased number part of every box's tag.
                            for (String val : presel.split(",")) {
                                SIMPBackgroundService.simpLog(0, "GOT PART", "part  " + val);
                                SIMPBackgroundService.simpLog(0, "Parsing ", "Trhoguh " + ll.getChildCount());
                                for (int i = 0; i < ll.getChildCount(); i++) {
                                    SIMPBackgroundService.simpLog(0, "Got check", "pre check class");
                                    // The exact class test skips the add-a-number row and any
                                    // other child that is not a plain CheckBox.
                                    if (ll.getChildAt(i).getClass() == CheckBox.class) {
                                        SIMPBackgroundService.simpLog(0, "Got check", "Check box ");
                                        CheckBox ctx = (CheckBox) ll.getChildAt(i);
                                        String[] names = ctx.getTag().toString().split("\\|");
                                        SIMPBackgroundService.simpLog(0, "Got check part", "Part " + names[0]);
                                        if (names[0].equals(val))
                                            ctx.setChecked(true);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        SIMPBackgroundService.sendBugReport(ct, ex);
                    }
                }
            }, 10);

            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Every child is first made visible again, so narrowing or clearing the
                        // query starts from the full list.
                        String search = txtSearch.getText().toString().toLowerCase();
                        for (int i = 0; i < ll.getChildCount(); i++) {
                            ll.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                        if (search.compareTo("") != 0) {
                            // For a non-empty query, an unchecked box is hidden when its tag lacks
                            // the query, and checked boxes always stay visible. For example, "ann"
                            // keeps "5551234|ann lee|" and hides "5559876|bob ray|".
                            for (int i = ll.getChildCount() - 1; i >= 0; i--) {
                                if (ll.getChildAt(i).getClass() == CheckBox.class) {
                                    CheckBox cbx = (CheckBox) ll.getChildAt(i);
                                    if (cbx != null) {
                                        if (!cbx.getTag().toString().contains(search)) {
                                            if (!cbx.isChecked())
                                                cbx.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        SIMPBackgroundService.sendBugReport(ct, ex);
                    }
                }
            });
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    public void onCancel(View v) {
        // Result code 0 with the launching intent signals a cancel; authorizedResume is set before
        // finishing, as in doStart.
        setResult(0, getIntent());
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }

    public void doStart(View v) {
        try {
            String sel = "";
            // Collects the number part of each checked box's tag in list order. Outside single
            // mode each number is followed by a comma and the final comma is trimmed, so
            // "111,222," becomes "111,222". In single mode no separator is added.
            for (int i = 0; i < ll.getChildCount(); i++) {
                if (ll.getChildAt(i).getClass() == CheckBox.class) {
                    CheckBox ctx = (CheckBox) ll.getChildAt(i);
                    if (ctx.isChecked()) {
                        String[] names = ctx.getTag().toString().split("\\|");
                        sel += names[0];
                        if (!this.single)
                            sel += ",";
                    }
                }
            }
            if (sel.endsWith(","))
                sel = sel.substring(0, sel.length() - 1);
            // The picks and the unchanged tag are written into the launching intent, which is
            // returned with result code 1.
            getIntent().putExtra("users", sel);
            getIntent().putExtra("tag", tag);
            setResult(1, getIntent());
            SIMPBackgroundService.authorizedResume = true;
            finish();
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    private boolean isSelected(String list, String number) {
        // An empty number never counts as selected. Otherwise the list is split on commas and
        // matched exactly; for example, "111,222" selects "222" but not "22".
        if (number.equals(""))
            return false;
        for (String s : list.split(",")) {
            if (s.equals(number))
                return true;
        }
        return false;
    }

    /**
     * A second entry point that just calls doStart; both catch and report exceptions.
     */
    public void onStart(View v) {
        try {
            doStart(v);
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }
}
