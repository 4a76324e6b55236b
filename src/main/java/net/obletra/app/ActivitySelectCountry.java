package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Country picker. The chosen name is left in overSelCountry, which the calling screen applies on
 * its next resume and then clears back to "".
 */
public class ActivitySelectCountry extends Activity
{
	public static String overSelCountry = "";

	Context ct;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ct = this;
		try
		{
			setTitle(getString(R.string.firstidentity_selcountry));

			final ArrayList<String> names = new ArrayList<String>();
			if (!CountryManager.isInit) CountryManager.init();
			if (CountryManager.countries != null)
			{
				for (int i = 0; i < CountryManager.countries.size(); i++)
					names.add(CountryManager.countries.get(i).name);
			}

			ListView list = new ListView(this);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
				{
					overSelCountry = names.get(pos);
					SIMPBackgroundService.authorizedResume = true;
					finish();
				}
			});
			setContentView(list);
		}
		catch (Exception e) { SIMPBackgroundService.sendBugReport(ct, e); }
	}
}
