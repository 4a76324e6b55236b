/*
 * Compound view that inflates the multi_chat layout into itself and exposes its go and dismiss
 * buttons and info text as public fields, so whoever creates it sets the text, wires the clicks
 * and fills chatID, none of which happens here. Both constructors run the same inflate-then-lookup
 * sequence, and a failure is sent as a bug report rather than thrown.
 */
package net.obletra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultiChats extends LinearLayout {

    public String chatID;
    public TextView mcInfo;
    public Button mcGo;
    public Button mcDismiss;

    Context ct;

    public MultiChats(Context context) {
        super(context);
        try {
            // Assigned before inflating so that a failure in the later steps still has a context
            // to report with.
            ct = context;
            LayoutInflater inflater = LayoutInflater
                    .from(context);
            inflater.inflate(R.layout.multi_chat, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public MultiChats(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            ct = context;
            LayoutInflater inflater = LayoutInflater
                    .from(context);
            inflater.inflate(R.layout.multi_chat, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * The lookups only find the views after the inflate call has added the layout's children to
     * this view.
     */
    private void loadViews() {
        try {
            mcGo = (Button) findViewById(R.id.mc_goChat);
            mcDismiss = (Button) findViewById(R.id.mc_dismissChat);
            mcInfo = (TextView) findViewById(R.id.mc_info);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

}
