/*
 * Row view for one option or attachment, shown as a text label, an image and a delete button.
 * configure marks the row as an expiry, schedule, password-style option or plain attachment, and
 * the delete button's handler clears the matching static setting in SIMPBackgroundService or
 * ActivityViewConvo, then broadcasts ttmobilelabel. The row does not remove itself from its
 * parent.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ObjectAttached extends LinearLayout {

    public ImageView btnDelete;
    public TextView txtDisplay;
    public ImageView att;

    public boolean isExpiry = false;
    public boolean isSchedule = false;
    public boolean isPassword = false;
    /**
     * Holds the option code for password-style rows and the attachment index for plain rows; it
     * stays 0 for expiry and schedule rows.
     */
    public int isAttach = 0;

    Context ct;

    public ObjectAttached(Context context) {
        super(context);
        try {
            ct = context;
            LayoutInflater inflater = LayoutInflater
                    .from(context);
            inflater.inflate(R.layout.attached, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public ObjectAttached(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            ct = context;
            LayoutInflater inflater = LayoutInflater
                    .from(context);
            inflater.inflate(R.layout.attached, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    private void loadViews() {
        try {
            btnDelete = (ImageView) findViewById(R.id.attach_delete);
            txtDisplay = (TextView) findViewById(R.id.attach_text);
            att = (ImageView) findViewById(R.id.att_img);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performDelete(v);
                }
            });
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Only the first true flag, checked in the order expiry, schedule, password, is set; e.g.
     * expiry and password both true give an expiry row and id is ignored. id is kept only for
     * password-style and plain rows, and the display text is set in every case.
     */
    public void configure(boolean expiry, boolean schedule, boolean password, int id, String display) {
        try {
            if (expiry) {
                this.isExpiry = true;
            } else if (schedule) {
                this.isSchedule = true;
            } else if (password) {
                this.isPassword = true;
                this.isAttach = id;
            } else {
                this.isAttach = id;
            }
            this.txtDisplay.setText(display);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Tests the flags in the same order configure set them. For password-style rows the code picks
     * what to reset: 1 fwlock, 2 fwtrack, 3 urgentMessage, 4 withDLR, 5 replaceIM back to "0", 6
     * nextItemSecure, and any other code clears convo_password and its attempt count.
     */
    public void performDelete(View view) {
        try {
            if (isExpiry) {
                SIMPBackgroundService.convo_expiry = 0;
            } else if (isSchedule) {
                SIMPBackgroundService.convo_schedule = 0;
            } else if (isPassword) {
                if (this.isAttach == 1) {
                    SIMPBackgroundService.fwlock = false;
                } else if (this.isAttach == 2) {
                    SIMPBackgroundService.fwtrack = false;
                } else if (this.isAttach == 3) {
                    ActivityViewConvo.urgentMessage = false;
                } else if (this.isAttach == 4) {
                    SIMPBackgroundService.currentSIMPUser.withDLR = false;
                } else if (this.isAttach == 5) {
                    ActivityViewConvo.replaceIM = "0";
                } else if (this.isAttach == 6) {
                    ActivityViewConvo.nextItemSecure = false;
                } else {
                    SIMPBackgroundService.convo_password = "";
                    SIMPBackgroundService.convo_attempts = 0;
                }
            } else {
                SIMPBackgroundService.attachments.remove(this.isAttach);
            }

            // Sent after every delete; only a password row's code goes with it (an attachment's
            // index is no code).
            Intent local = new Intent();
            local.setAction("ttmobilelabel");
            local.putExtra("isAttach", this.isPassword ? this.isAttach : 0);
            ct.sendBroadcast(local);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

}
