/*
 * A two-tab bottom bar with chats and contacts plus a version button, highlighting the tab that
 * matches SIMPBackgroundService.subSection and wiring each button to its screen. Both constructors
 * call refreshAlerts, which returns early when either tab button is missing and otherwise paints
 * the buttons and attaches listeners, reporting any exception through sendBugReport. Each click
 * finishes the hosting activity via endUp before starting the next one, setting authorizedResume
 * and, for the tabs, the shared subSection.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ViewBusinessBottomTabs extends LinearLayout
{
    Context ct;

    public ViewBusinessBottomTabs(Context context)
    {
        super(context);
        ct = context;
        loadViews();
    }

    public ViewBusinessBottomTabs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Assigned before the try, so sendBugReport gets a context even if inflation throws.
        ct = context;
        try
        {
            LayoutInflater.from(context).inflate(
                    R.layout.businessbottomtabs, this);
            loadViews();
        }
        catch(Exception e)
        {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    private void loadViews()
    {
        refreshAlerts();
    }

    public void refreshAlerts()
    {
        try
        {
            Button btnContacts = (Button) findViewById(R.id.bottom_contacts);
            // Returns quietly when the view has no tab buttons, as happens after the one-argument
            // constructor, which inflates nothing.
            if (btnContacts == null) return;
            Button btnChats = (Button) findViewById(R.id.bottom_chats);
            if (btnChats == null) return;

            btnContacts.setBackgroundColor(Color.rgb(0, 0, 160));
            btnChats.setBackgroundColor(Color.rgb(0, 0, 160));

            // Only sections 0 and 1 are highlighted; any other value, such as 3, leaves both tabs
            // blue.
            if (SIMPBackgroundService.subSection == 0) btnChats.setBackgroundColor(Color.rgb(255, 128, 0));
            else if (SIMPBackgroundService.subSection == 1) btnContacts.setBackgroundColor(Color.rgb(255, 128, 0));

            btnChats.setPadding(1, 1, 5, 5);
            btnContacts.setPadding(1, 1, 5, 5);

            // Not null-checked, so a layout with tabs but no bottom_version throws here into the
            // catch, after the tab colours are set but before any listener is attached.
            Button btnVersion = (Button) findViewById(R.id.bottom_version);
            btnVersion.setBackgroundColor(Color.rgb(0, 0, 160));
            btnVersion.setPadding(1, 1, 5, 5);
            btnVersion.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // The version button also finishes the current activity before opening
                    // DebugOptions, and its intent carries no CLEAR_TOP flag.
                    endUp();
                    Intent i = new Intent(ct, DebugOptions.class);
                    SIMPBackgroundService.authorizedResume = true;
                    ct.startActivity(i);
                }
            });

            btnChats.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    endUp();
                    SIMPBackgroundService.subSection = 0;
                    Intent i = new Intent(ct, ActivityViewConvoList.class);
                    SIMPBackgroundService.authorizedResume = true;
                    // CLEAR_TOP brings an existing ActivityViewConvoList forward and removes the
                    // activities above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ct.startActivity(i);
                }
            });

               btnContacts.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    endUp();
                    SIMPBackgroundService.subSection = 1;
                    Intent i = new Intent(ct, ActivityContactList.class);
                    SIMPBackgroundService.authorizedResume = true;
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ct.startActivity(i);
                }
            });
        }
        catch(Exception e)
        {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void endUp()
    {
         // ct must be an Activity; the cast runs inside click handlers that catch nothing.
         Activity c = (Activity) ct;
        c.finish();
    }

    public void setVersion(String version)
    {
        // Fetched fresh on each call, so it needs the inflated layout to be present.
        Button btnVersion = (Button) findViewById(R.id.bottom_version);
        btnVersion.setText(version);
    }
}
