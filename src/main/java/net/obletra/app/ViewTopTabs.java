/*
 * Builds the top tab bar by inflating its layout into this LinearLayout, then colours and wires
 * the buttons in refreshAlerts(). Every button starts blue, and the one matching the current
 * section turns orange. The three section buttons start their screen's activity, and the menu
 * button only sends a broadcast. Any failure, including a missing current account, is sent as a
 * bug report instead of being thrown.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Top tab bar of the sections: social, work and retail. It highlights the tab for
 * currentSIMPUser.inSection, switches screens on click, and its menu button sends "ttshowmenu",
 * which the hosting screen answers by opening its menu.
 */
public class ViewTopTabs extends LinearLayout
{
	Context ct;

	public ViewTopTabs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try
		{
			ct = context;
			// Inflating with this view as the root attaches the buttons, so the lookups in
			// refreshAlerts find them.
			LayoutInflater.from(context).inflate(R.layout.toptabs, this);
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

	/**
	 * Can be called again after inSection changes: it resets all four colours before highlighting
	 * and replaces the listeners. A section outside 0–2 leaves every tab blue.
	 */
	public void refreshAlerts()
	{
		try
		{
			Button btnSocial = (Button) findViewById(R.id.top_social);
			Button btnWork = (Button) findViewById(R.id.top_work);
			Button btnRetail = (Button) findViewById(R.id.top_retail);
			Button btnMenu = (Button) findViewById(R.id.top_menu);
			btnSocial.setBackgroundColor(Color.rgb(0, 0, 160));
			btnWork.setBackgroundColor(Color.rgb(0, 0, 160));
			btnRetail.setBackgroundColor(Color.rgb(0, 0, 160));
			btnMenu.setBackgroundColor(Color.rgb(0, 0, 160));

			// 0 highlights social, 1 work and 2 retail.
			int section = SIMPBackgroundService.currentSIMPUser.inSection;
			if (section == 0) btnSocial.setBackgroundColor(Color.rgb(255, 128, 0));
			else if (section == 1) btnWork.setBackgroundColor(Color.rgb(255, 128, 0));
			else if (section == 2) btnRetail.setBackgroundColor(Color.rgb(255, 128, 0));

			btnSocial.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Each section button sets authorizedResume before switching screens; the menu
					// button does not.
					SIMPBackgroundService.authorizedResume = true;
					ct.startActivity(new Intent(ct, ActivityViewConvoList.class));
				}
			});

			btnWork.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					SIMPBackgroundService.authorizedResume = true;
					ct.startActivity(new Intent(ct, ActivityBusiness.class));
				}
			});

			btnRetail.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					SIMPBackgroundService.authorizedResume = true;
					ct.startActivity(new Intent(ct, ActivityRetail.class));
				}
			});

			btnMenu.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Only a broadcast is sent; whichever screen hosts the bar opens its own menu
					// in response.
					ct.sendBroadcast(new Intent("ttshowmenu"));
				}
			});
		}
		catch(Exception e)
		{
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
}
