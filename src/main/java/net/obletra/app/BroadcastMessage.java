/*
 * Shows one broadcast message from SIMPBackgroundService.broadcasts with a close button. Both
 * constructors inflate the layout and wire the views, and setDisplay fills in the text and id.
 * Closing drops that message from the shared list and announces the change with a
 * "ttglobalwarning" broadcast.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BroadcastMessage extends LinearLayout {

    Context ct;
    TextView txtMessage;
    /**
     * Id of the shown message, 0 until setDisplay runs; cancelBroadcastMessage removes the entries
     * that match it.
     */
    long warning_id = 0;

    Button btnClose;

    public BroadcastMessage(Context context) {
        super(context);
        ct = context;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.broadcast_message, this);
            loadViews();
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    public BroadcastMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        ct = context;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.broadcast_message, this);
            loadViews();
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    private void loadViews() {
        try {
            btnClose = (Button) findViewById(R.id.broadcastMessage_Close);
            txtMessage = (TextView) findViewById(R.id.broadcastMessage_Text);
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelBroadcastMessage(v);
                }
            });
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void cancelBroadcastMessage(View v) {
        // Walking backwards keeps indexes valid while removing, so every entry with this id is
        // dropped, not only the first.
        for (int i = SIMPBackgroundService.broadcasts.size() - 1; i >= 0; i--) {
            SIMPBackgroundService.BroadcastMessage bm = SIMPBackgroundService.broadcasts.get(i);
            if (bm.message_id == warning_id)
                SIMPBackgroundService.broadcasts.remove(bm);
        }
        // Sent after the list is updated, so anything reacting to it reads the list without this
        // message.
        ct.sendBroadcast(new Intent("ttglobalwarning"));
    }

    public void setDisplay(String text, long warningid) {
        txtMessage.setText(text);
        warning_id = warningid;
    }

}
