/*
 * Compound view that shows a zone invite with an image and a clear button. Both constructors
 * inflate the layout into this view and then look up its children, sending a bug report on
 * failure. The owner sets clearAll or clearItem before the button is pressed; a click then removes
 * from the current user's ZoneInvites and broadcasts "ttmobilechat". setDisplayText and loadImage
 * fill the text and picture after construction.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpZoneInviteNotification extends LinearLayout {
    public ImageView img;
    public ImageButton bStop;
    public TextView tName;
    /**
     * When true, the clear button empties the whole ZoneInvites collection; when false, clearItem
     * is passed to remove.
     */
    public boolean clearAll = false;
    public int clearItem = 0;
    Context ct;

    public SimpZoneInviteNotification(Context context) {
        super(context);
        this.ct = context;
        try {
            LayoutInflater.from(context).inflate(R.layout.simpzoneinvitenotification, this, true);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public SimpZoneInviteNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ct = context;
        try {
            LayoutInflater.from(context).inflate(R.layout.simpzoneinvitenotification, this, true);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    private void loadViews() {
        try {
            tName = (TextView) findViewById(R.id.invite_info);
            bStop = (ImageButton) findViewById(R.id.invite_clear);
            img = (ImageView) findViewById(R.id.invite_image);
            bStop.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (clearAll)
                        SIMPBackgroundService.currentSIMPUser.ZoneInvites.clear();
                    else
                        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(clearItem);
                    // The "ttmobilechat" broadcast is sent after every clear so receivers of it
                    // can redraw the invites.
                    ct.sendBroadcast(new Intent("ttmobilechat"));
                }
            });


        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void setDisplayText(String t) {
        tName.setText(t);
    }

    /**
     * Requires loadViews to have succeeded, since img is null otherwise.
     */
    public void loadImage(String s) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Decodes main_path + "/ap_" + s + ".png" at full size (inSampleSize 1); decodeFile
        // returns null for a missing or unreadable file, which leaves the image view empty.
        Bitmap b = BitmapFactory.decodeFile(SIMPBackgroundService.main_path + "/ap_" + s + ".png", options);
        img.setImageBitmap(b);
    }


}
