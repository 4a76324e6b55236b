/*
 * Shows one contact as a row with a name line, a detail line, an optional round photo and a
 * collapsible list of the contact's devices and their status. setProfile fills the row from an
 * ObjectProfile and rebuilds the device list. Tapping the row calls focus, which collapses the
 * device lists of the other rows of this class in the same parent LinearLayout and expands its
 * own. setCheckable and setReallyCheckable turn the row into a checkbox row and set nofocus, after
 * which focus does nothing. Exceptions in most steps are caught and passed to
 * SIMPBackgroundService.sendBugReport instead of being thrown.
 */
package net.obletra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.Date;

public class ViewContactItem extends LinearLayout {
    /**
     * Profile last given to setProfile; focus reads its group_id, so a focus before any setProfile
     * fails on null and is reported, not thrown.
     */
    ObjectProfile mp;
    /**
     * Set only by setProfile for group_id -2, and only when the image is displayed; nothing shown
     * here clears it.
     */
    boolean showAccept = false;
    boolean showInvite = false;
    /**
     * Once set by either checkable method, focus returns at once, so tapping can no longer expand
     * the device list.
     */
    boolean nofocus = false;

    TextView tdisp;
    TextView tdet;

    CheckBox select;
    LinearLayout devices;

    ImageView dimage;
    Context ct;


    public ViewContactItem(Context context) {
        super(context);
        this.ct = context;
        try {
            // Inflating into this view comes first because loadViews looks the children up inside
            // the inflated layout.
            LayoutInflater.from(this.ct).inflate(R.layout.dispcontact, this);
            loadViews();
        }
        catch(Exception f)
        {

            SIMPBackgroundService.sendBugReport(ct,f);
        }
    }

    public ViewContactItem(Context context, AttributeSet attr) {
        super(context,attr);
        this.ct = context;
        try
        {
            LayoutInflater.from(ct).inflate(R.layout.dispcontact, this);
            loadViews();
        }
        catch(Exception f)
        {

            SIMPBackgroundService.sendBugReport(ct,f);
        }
    }


    public void setWhite()
    {
        // 0xFFFFFFFF is opaque white in ARGB.
        tdisp.setTextColor(0xFFFFFFFF);
        tdet.setTextColor(0xFFFFFFFF);
    }

    public void focus()
    {
        try {
            if(nofocus)return;
            LinearLayout aview = (LinearLayout) this.getParent();
            if (aview == null) return;
            // Comparing the exact class skips other child types and also subclasses of this row,
            // whose lists stay as they are.
            for (int i = 0; i < aview.getChildCount(); i++) {
                if (aview.getChildAt(i).getClass() == ViewContactItem.class) {
                    ViewContactItem vd = (ViewContactItem) aview.getChildAt(i);
                    if (vd == this) {/* do nothing*/} else {
                        vd.unfocus();
                    }
                }
            }

            devices.setVisibility(View.VISIBLE);

            // Group -4 rows are hidden again right after being shown, so they never expand.
            if(mp.group_id == -4) {
                // non-registered contacts have no device list to show
                devices.setVisibility(View.GONE);
            }
        }
        catch(Exception er)
        {
            SIMPBackgroundService.sendBugReport(ct,er);
        }
    }


    public void unfocus()
    {
        try  {
            devices.setVisibility(View.GONE);
        }
        catch(Exception s)
        {
            SIMPBackgroundService.sendBugReport(ct,s);
        }
    }

    private void loadViews()
    {
        try {
            tdisp = (TextView) this.findViewById(R.id.disp_dispName);
            tdet = (TextView) this.findViewById(R.id.disp_dispDetals);
            dimage = (ImageView) this.findViewById(R.id.contact_image);

            select = (CheckBox) this.findViewById(R.id.disp_selected);
            devices = (LinearLayout) this.findViewById(R.id.ct_device_list);
            // The checkbox stays hidden until one of the checkable methods shows it.
            select.setVisibility(View.GONE);
            this.setClickable(true);


            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    focus();
                }
            });
        }
        catch(Exception g)
        {
            SIMPBackgroundService.sendBugReport(ct,g);
        }
    }

    public void setReallyCheckable(boolean check)
    {
        // Passing false does nothing, and no shown method undoes checkable mode.
        if(check == false) return;

        this.setClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);

        dimage.setVisibility(View.GONE);
        select.setVisibility(View.VISIBLE);
        // Unlike setCheckable, the checkbox itself takes taps here; setCheckable leaves it
        // unclickable.
        select.setClickable(true);
        unfocus();
        nofocus = true;

    }

    public void setCheckable(boolean check)
    {
        if(check == false) return;
        try {
            this.setClickable(false);
            this.setFocusable(false);
            this.setFocusableInTouchMode(false);

            dimage.setVisibility(View.GONE);
            devices.setVisibility(View.GONE);
            select.setVisibility(View.VISIBLE);
            select.setClickable(false);
            unfocus();
            nofocus = true;
        }
        catch(Exception j)
        {
            SIMPBackgroundService.sendBugReport(ct,j);
        }
    }

    public void setProfile(ObjectProfile mp, boolean showInvite)
    {
        setProfile(mp,showInvite,true);
    }

    public void setProfile(ObjectProfile mp, boolean showInvite,boolean displayimage)
    {
        try {
            boolean ro = false;

            // With inSection 1 the detail line also carries role, company and the group status
            // text.
            if (SIMPBackgroundService.currentSIMPUser.inSection == 1) ro = true;

            this.mp = mp;
            String nm = mp.getFullName();
            // Example: full name "Ann Lee" with display "ann" gives "Ann Lee (ann)"; an equal full
            // name stays as is; an empty full name falls back to display.
            if ((!nm.equals(mp.display)) && (!nm.equals(""))) {
                nm = nm + " (" + mp.display + ")";
            } else if (nm.equals("")) {
                nm = mp.display;
            }

            tdisp.setText(nm);

            // The status text is only appended in the inSection 1 branch below.
            String det = "";
            if (mp.group_id == -1) det = "\n" + SIMPBackgroundService.myct.getString(R.string.pendinginvitation);
            if (mp.group_id == -2) det = "\n" + SIMPBackgroundService.myct.getString(R.string.newcontactoffer);
            if (mp.group_id == -3) det = "\n" + SIMPBackgroundService.myct.getString(R.string.unsolicitedsender);
            if (mp.group_id == -4) det = "\n" + SIMPBackgroundService.myct.getString(R.string.nonregisteredcontact);

            String usenumber = mp.number;
            // Numbers beginning with "111" are shown as an empty line.
            if (usenumber.startsWith("111")) usenumber = "";

            if (ro) {
                tdet.setText(usenumber + "\n" + mp.getRole() + ", " + mp.getCompany() + det);
            } else {
                tdet.setText(usenumber);
            }

            int isconnected = SIMPBackgroundService.isConnected;

            if (displayimage) {

                        Bitmap bt = mp.loadBitmap();
                        if(bt!=null) {
                            RoundedBitmapDrawable bx = RoundedBitmapDrawableFactory.create(null, bt);
                            // Half the width as radius makes a square bitmap a circle, e.g. 96 px
                            // wide gives radius 48 (integer division).
                            bx.setCornerRadius(bt.getWidth() / 2);// display it circular
                            bx.getBitmap();
                            dimage.setImageDrawable(bx);
                        }
                        Date n = new Date();
                        long nown = n.getTime();
                        // Clearing first keeps repeated setProfile calls from stacking duplicate
                        // device lines.
                        devices.removeAllViews();


                        for (int i = 0; i < mp.devices.size(); i++) {
                            ObjectProfileDevice opd = mp.devices.get(i);

                            // Age in milliseconds since the device's stamp; days and hours both
                            // truncate, e.g. 5.5 hours gives days 0 and hours 5.
                            long o = nown - opd.stamp;
                            int days = (int) (o / (1000 * 60 * 60 * 24));
                            int hours = (int) (o / (1000 * 60 * 60));
                            // Devices last stamped more than 30 whole days ago get no line.
                            if (days <= 30)//don't bother displaying if over 30 days
                            {
                                TextView th = new TextView(ct);
                                th.setVisibility(VISIBLE);
                                String statusdisplay = SIMPBackgroundService.myct.getString(R.string.onlinelc);
                                // Status 0 reads offline, 2 inactive, 3 do-not-disturb and any
                                // other value online.
                                if (opd.status == 0)
                                    statusdisplay = SIMPBackgroundService.myct.getString(R.string.offlinelc);
                                if (opd.status == 2)
                                    statusdisplay = SIMPBackgroundService.myct.getString(R.string.inactivelc);
                                if (opd.status == 3)
                                    statusdisplay = SIMPBackgroundService.myct.getString(R.string.dnd);
                                String set = "";
                                // Offline and inactive devices add a last-seen part, in days, or
                                // in hours when under one whole day, e.g. 3 hours ago uses the
                                // hours string with 3.
                                if ((opd.status == 0) || (opd.status == 2)) {
                                    set = ", " + String.format(SIMPBackgroundService.myct.getString(R.string.lastseendays), days);
                                    if (days <= 0)
                                        set = ", " + String.format(SIMPBackgroundService.myct.getString(R.string.lastseenhours), hours);
                                }
                                String ds = "(" + statusdisplay + ") " + opd.name + set;
                                th.setText(ds);
                                devices.addView(th);
                            }
                        }


                // These flags are set only inside the displayimage branch; with displayimage false
                // they are left untouched.
                if (mp.group_id == -2) {
                    showAccept = true;
                    this.setBackgroundColor(0xFF008000);
                }
                if (mp.group_id == -3) {
                    this.showInvite = true;
                }
            } else {
                // Without an image the device list is not rebuilt either and keeps whatever it
                // held before.
                dimage.setVisibility(View.GONE);
            }
        }
        catch(Exception k)
        {
            SIMPBackgroundService.sendBugReport(ct,k);
        }
    }
}
