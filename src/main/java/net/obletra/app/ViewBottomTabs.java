/*
 * A bottom tab bar that colours its chat, contacts, hidden apps and version buttons to show the
 * section held in SIMPBackgroundService.subSection, and wires each tab to open its screen. Both
 * constructors end in refreshAlerts, which looks up the buttons, paints them and attaches click
 * handlers; any exception there goes to SIMPBackgroundService.sendBugReport. A tab click finishes
 * the hosting activity through endUp, records the new section in the shared subSection field, sets
 * authorizedResume and starts the target activity, so the next bar built reads the updated
 * section.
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

public class ViewBottomTabs extends LinearLayout
{
    /**
     * Context given at construction; endUp casts it to Activity, so tab clicks need it to be the
     * hosting activity.
     */
    Context ct;

    public ViewBottomTabs(Context context)
    {
        super(context);
        // Unlike the XML constructor, no layout is inflated here, so refreshAlerts only finds
        // buttons already added as children.
        ct = context;
        loadViews();
    }

    public ViewBottomTabs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            ct = context;

            // Inflates the tab layout into this view itself, so the findViewById calls below
            // search its buttons.
            LayoutInflater.from(context).inflate(
                    R.layout.bottomtabs, this);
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
            Button btnChats = (Button) findViewById(R.id.bottom_chats);
            Button btnApps = (Button) findViewById(R.id.bottom_apps);
            // Every button is reset to its base colour first, so an earlier highlight is cleared
            // before the current section is painted orange.
            btnApps.setBackgroundColor(Color.rgb(0, 160, 0));
            btnContacts.setBackgroundColor(Color.rgb(0, 0, 160));
            btnChats.setBackgroundColor(Color.rgb(0, 0, 160));
            // The apps tab is hidden but is still coloured and given a listener below.
            btnApps.setVisibility(View.GONE);

            // Section 0 lights chats, 1 contacts and 3 apps; any other value, such as 2, leaves
            // every tab unhighlighted.
            if (SIMPBackgroundService.subSection == 0) btnChats.setBackgroundColor(Color.rgb(255, 128, 0));
            else if (SIMPBackgroundService.subSection == 1) btnContacts.setBackgroundColor(Color.rgb(255, 128, 0));
            else if (SIMPBackgroundService.subSection == 3) btnApps.setBackgroundColor(Color.rgb(255, 128, 0));

            btnChats.setPadding(1, 1, 5, 5);
            btnApps.setPadding(1, 1, 5, 5);
            btnContacts.setPadding(1, 1, 5, 5);

            Button btnVersion = (Button) findViewById(R.id.bottom_version);
            btnVersion.setBackgroundColor(Color.rgb(0, 0, 160));
            btnVersion.setPadding(1, 1, 5, 5);
            btnVersion.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                }
            });

            btnChats.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Finishes the current screen before launching; the intent below still uses ct
                    // as its context.
                    endUp();
                    SIMPBackgroundService.subSection = 0;
                    Intent i = new Intent(ct, ActivityViewConvoList.class);
                    SIMPBackgroundService.authorizedResume = true;
                    // CLEAR_TOP reuses an existing ActivityViewConvoList in the task and drops the
                    // activities above it instead of stacking another copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ct.startActivity(i);
                }
            });

            btnApps.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    endUp();
                    // Section 3 opens the same conversation list screen as chats; only subSection
                    // tells them apart.
                    SIMPBackgroundService.subSection = 3;
                    Intent i = new Intent(ct, ActivityViewConvoList.class);
                    SIMPBackgroundService.authorizedResume = true;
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

            // Replaces the empty listener set above; this one opens DebugOptions without finishing
            // the current activity or clearing the stack.
            btnVersion.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(ct, DebugOptions.class);
                    SIMPBackgroundService.authorizedResume = true;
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
        // Throws ClassCastException if ct is not an Activity, and the click handlers calling this
        // are outside any try.
        Activity c = (Activity) ct;
        c.finish();
    }

    public void setVersion(String version)
    {
        // Looks the button up on each call, so it works only once the layout holding
        // bottom_version is present.
        Button btnVersion = (Button) findViewById(R.id.bottom_version);
        btnVersion.setText(version);
    }
}
