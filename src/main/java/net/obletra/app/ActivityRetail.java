/*
 * Lists ad banners for the current user with their wallet balance. It also holds static helpers
 * that persist the wallet and the ads in files under main_path + ttid. wallet2.xml is read and
 * written as a version int, a balance long, an item count long, then the items; ads3.xml holds a
 * version int, adVersion long, an int count, then the ads. updateAds replaces the ad list from a
 * service string and drops cached images. onCreate starts loadAllBanners, which downloads missing
 * banner images, binds LazyAdapter and starts a one-second timer that redraws the rows so expiry
 * countdowns tick.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ActivityRetail extends Activity {

	Context ct;
	ListView lvRetail;
	TextView tvEmpty;
	CharSequence emptyText;
	/**
	 * Set true before this activity opens its own screens and reset to false in onResume.
	 */
	public boolean skipHint = false;
	LazyAdapter adapter;
	/**
	 * Static and set in onCreate: true when the display is wider than tall. LazyAdapter uses it to
	 * pick the landscape or portrait image file.
	 */
	public static boolean orientation_h = false;
	/**
	 * Display width in pixels, which is the target width for every scaled banner.
	 */
	static int windowLen;

	/**
	 * The "ttshowmenu" broadcast opens the options menu. It is registered in onResume and
	 * unregistered in onPause.
	 */
	private final BroadcastReceiver menuLauncher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			openOptionsMenu();
		}
	};

	/**
	 * The "ttretailupdate" broadcast reruns the banner download and rebinds the list.
	 */
	private final BroadcastReceiver retailUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new loadAllBanners().execute();
		}
	};

	/**
	 * Clears balance and items first, so a missing file leaves a zero balance and no items. A read
	 * failure is reported, and any items read before it stay in the list.
	 */
	public static void loadWallet(SIMPUser smpu){
		smpu.wallet = 0;
		smpu.walletItems.clear();
		File obj0 = new File(SIMPBackgroundService.main_path
				+ smpu.ttid + "/"+"wallet2.xml");
		if (obj0.exists()) {
			FileInputStream fis = null;
			ObjectInputStream in = null;
			try {
				fis = new FileInputStream(obj0);
				in = new ObjectInputStream(fis);

				// The version is read only to advance the stream; it is not checked.
				int xversion = in.readInt();
				smpu.wallet = in.readLong();

				long liSize = in.readLong();
				for (int i = 0; i < liSize; i++) {
					smpu.walletItems.add(new SIMPUser.WalletItem(in));
				}
				in.close();
			} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(null, ex);
			} finally {
				try { if (fis != null) fis.close(); } catch (Exception e) { }
			}
		}
	}
	/**
	 * Keeps walletItems sorted after each insert. Nothing is written here; updateWallet persists
	 * the list.
	 */
	public static void addToWallet(SIMPUser smpu, long wlt_id, long wlt_time, String wlt_desc){
		smpu.walletItems.add(new SIMPUser.WalletItem(wlt_time,wlt_desc,wlt_id));
		Collections.sort(smpu.walletItems, new WalletComparator());
	}
	/**
	 * Rewrites the whole file from the new balance and the current items. The field order must
	 * match loadWallet.
	 */
	public static void updateWallet(SIMPUser smpu, long credits){
			smpu.wallet = credits;
			File obj0 = new File(SIMPBackgroundService.main_path
					+ smpu.ttid + "/"+"wallet2.xml");
			FileOutputStream fos = null;
			ObjectOutputStream out = null;
			try {
				fos = new FileOutputStream(obj0);
				out = new ObjectOutputStream(fos);

				int xversion = 1;
				out.writeInt(xversion);
				out.writeLong(smpu.wallet);

				out.writeLong(smpu.walletItems.size());
				for (int i = 0; i < smpu.walletItems.size(); i++) {
					smpu.walletItems.get(i).save(out);
				}
				out.close();
			} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(null, ex);
			} finally {
				try { if (fos != null) fos.close(); } catch (Exception e) { }
			}
	}
	/**
	 * Unlike the wallet file, the item count here is an int, and the ad version goes into
	 * smpu.adVersion.
	 */
	public static void loadAds(SIMPUser smpu){
		int xversion = 0;
		smpu.ads.clear();
		File obj0 = new File(SIMPBackgroundService.main_path
				+ smpu.ttid + "/"+"ads3.xml");
		if (obj0.exists()) {
			FileInputStream fis = null;
			ObjectInputStream in = null;
			try {
				fis = new FileInputStream(obj0);
				in = new ObjectInputStream(fis);

				xversion = in.readInt();
				smpu.adVersion = in.readLong();

				int liSize = (int) in.readInt();
				for(int i=0; i<liSize; i++)
					smpu.ads.add(new SIMPUser.Ad(in));

				in.close();
			} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(null, ex);
			} finally {
				try { if (fis != null) fis.close(); } catch (Exception e) { }
			}
		}
	}
	/**
	 * Returns false with nothing changed when the version is unchanged or the service returns an
	 * empty string. Otherwise it deletes each old ad's cached landscape and portrait images, so
	 * loadAllBanners fetches fresh ones.
	 */
	public static boolean updateAds(SIMPUser smpu, int new_version){
		//update ads
		if(new_version==smpu.adVersion)
			return false;

		String rcvList = SIMPBackgroundService.getAdList();
		if(rcvList.equals(""))
			return false;

		for(int i=0; i<smpu.ads.size(); i++){
			File obj0 = new File(smpu.ads.get(i).getHFile());
			if (obj0.exists()) {
				obj0.delete();
			}
			obj0 = new File(smpu.ads.get(i).getVFile());
			if (obj0.exists()) {
				obj0.delete();
			}
		}
		smpu.ads.clear();
		// first entry is the ad count, followed by one "|"-separated record per ad
		String[] ss = rcvList.split(",");
		int rcvListLen = Integer.parseInt(ss[0]);
		for(int i=0; i<rcvListLen; i++){
			// Fields 0, 1 and 5 are parsed as longs, and 2 to 4 are kept as strings. For example
			// "1,5|3|x|y|z|0" gives one ad built from 5, 3, "x", "y", "z", 0. Parse errors are not
			// caught here and propagate to the caller.
			String[] ads = ss[i+1].split("\\|");
			smpu.ads.add(new SIMPUser.Ad(
					Long.parseLong(ads[0])
					,Long.parseLong(ads[1])
					,ads[2]
					,ads[3]
					,ads[4]
					,Long.parseLong(ads[5])
					));
		}
		// The new version is stored and saveAds called only after the whole list has parsed.
		smpu.adVersion = new_version;
		smpu.saveAds();
		return true;
	}
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Leaving through Home or another user action marks the next resume as unauthorized. Back
		// sets it true instead.
		SIMPBackgroundService.authorizedResume = false;

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	@Override
	public void onDestroy() { 
		super.onDestroy();
		// Pairs with the registration in onCreate and stops the repeating row timer.
		this.unregisterReceiver(onScreenOff);
		if (lvRetail != null)
			lvRetail.removeCallbacks(timerUpdate);
	}
	/**
	 * The "SIMPScreenOff" broadcast closes this activity.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		} 
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		try {
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff")); 
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int windowWidth = mDisplay.getWidth();
			int windowHeight = mDisplay.getHeight();
			if (windowWidth > windowHeight) {
				orientation_h = true;
			} else {
				orientation_h = false;
			}
			windowLen = windowWidth;
			setContentView(R.layout.retail);
			lvRetail = (ListView) findViewById(R.id.retail_list);
			tvEmpty = (TextView) findViewById(R.id.retail_empty);
			emptyText = tvEmpty.getText();

			// The balance is shown only when ads exist. The wallet counts hundredths, so 1234
			// prints "12.34" and 5 prints "0.05".
			if(SIMPBackgroundService.currentSIMPUser.ads.size() > 0){
				long credits = 0;
				long usd_amount = 0;
				long cents = 0;
				credits = SIMPBackgroundService.currentSIMPUser.wallet;
				usd_amount = (credits / 100);
				cents = (credits % 100);

				String printStr = String.format(
						"%d.%02d",
						usd_amount, cents);
				tvEmpty.setText("$IMPLETS: " + printStr);
			}

			// Tapping the balance line opens the wallet history as an authorized navigation.
			tvEmpty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipHint = true;
					SIMPBackgroundService.authorizedResume = true;
					startActivity(new Intent(ct,WalletHistory.class));
				}
			});

			new loadAllBanners().execute();

		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(retailUpdate);
		unregisterReceiver(menuLauncher);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			skipHint = false;
			SIMPBackgroundService.currentSIMPUser.inSection = 2;
			ViewTopTabs tabs = (ViewTopTabs) findViewById(R.id.traiTelTabs1);
			// Without the tabs view this returns before registering receivers and before the
			// account check.
			if (tabs == null)
				return;
			registerReceiver(menuLauncher, new IntentFilter("ttshowmenu"));
			registerReceiver(retailUpdate, new IntentFilter("ttretailupdate"));
			tabs.refreshAlerts();
			// An unauthorized resume with several saved users, or with singlePassword set, goes to
			// account selection and closes this screen. Otherwise the flag is set true.
			if (!SIMPBackgroundService.authorizedResume
					&& (SIMPBackgroundService.simpUsers.size() > 1
							|| SIMPBackgroundService.currentSIMPUser.singlePassword)) {
				startActivity(new Intent(this, ActivitySelectAccount.class));
				finish();
				return;
			}
			SIMPBackgroundService.authorizedResume = true;
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}

	private class loadAllBanners extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The label shows a wait message until onPostExecute restores the balance or the empty
			// text.
			tvEmpty.setText(getString(R.string.pleasewaitupdatingdata));
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... until) {
			// For each ad, the landscape image (image_long) and portrait image (image_tall) are
			// downloaded only when their cache file is missing, and each is saved as a PNG at
			// quality 100. A failure skips only that image.
			for(int i=0; i < SIMPBackgroundService.currentSIMPUser.ads.size(); i++){
				SIMPUser.Ad ad = SIMPBackgroundService.currentSIMPUser.ads.get(i);
				File objH = new File(ad.getHFile());
				File objV = new File(ad.getVFile());
				
				Bitmap myBitmap;
				
				if(!objH.exists()){
					try{
						InputStream is = new URL(ad.image_long).openStream();
						try {
							myBitmap =BitmapFactory.decodeStream(is);
						} finally {
							is.close();
						}
						// decodeStream gives null for undecodable data. No file is then written,
						// so the next run tries again.
						if (myBitmap != null) {
							FileOutputStream out = new FileOutputStream(objH);
							try {
								myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							} finally {
								out.close();
							}
						}
					} catch (FileNotFoundException e) {
					}  catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(!objV.exists()){
				try{
					InputStream is = new URL(ad.image_tall).openStream();
					try {
						myBitmap =BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					if (myBitmap != null) {
						FileOutputStream out = new FileOutputStream(objV);
						try {
							myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} finally {
							out.close();
						}
					}
				} catch (FileNotFoundException e) {
				}  catch (Exception e) {
					e.printStackTrace();
				}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			super.onPostExecute(unused);
			

			if(SIMPBackgroundService.currentSIMPUser.ads.size() > 0){
				long credits = 0;
				long usd_amount = 0;
				long cents = 0;
				credits = SIMPBackgroundService.currentSIMPUser.wallet;
				usd_amount = (credits / 100);
				cents = (credits % 100);

				String printStr = String.format(
						"%d.%02d",
						usd_amount, cents);
				tvEmpty.setText("$IMPLETS: " + printStr);
			}
		
			if(SIMPBackgroundService.currentSIMPUser.ads.size() == 0)
				tvEmpty.setText(emptyText);
			// The adapter holds the live ads list rather than a copy, so later changes show on the
			// next redraw.
			adapter = new LazyAdapter(
					(Activity) ct,
					SIMPBackgroundService.currentSIMPUser.ads);
			lvRetail.setAdapter(adapter);
			lvRetail
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							parent.getChildAt(position);
							String url = SIMPBackgroundService.currentSIMPUser.ads.get(position).url;
							// Reports the click with the ad's uid and version, then opens the ad's
							// url in the in-app web view.
							SIMPBackgroundService.adClicked(SIMPBackgroundService.currentSIMPUser.ads.get(position).uid, SIMPBackgroundService.currentSIMPUser.ads.get(position).version);
							Intent intent = new Intent(ct, RetailWebViewActivity.class);
							intent.putExtra("url", url);
							skipHint = true;
							SIMPBackgroundService.authorizedResume = true;
							startActivity(intent);
						}
					});
			// Starts the one-second row refresh once the list is bound.
			lvRetail.postDelayed(timerUpdate, 1000);

		}

	}

	/**
	 * Redraws every visible row, then reschedules itself until onDestroy removes the callback.
	 */
	Runnable timerUpdate = new Runnable() {
		public void run() {
			lvRetail.invalidateViews();
			lvRetail.postDelayed(timerUpdate, 1000);
		}
	};

	public static class LazyAdapter extends BaseAdapter {

		private Activity activity;
		private ArrayList<SIMPUser.Ad> data;
		/**
		 * Static, so each new adapter replaces the inflater shared by all instances.
		 */
		private static LayoutInflater inflater = null;

		public LazyAdapter(Activity a,
				ArrayList<SIMPUser.Ad> advertisement) {
			activity = a;
			data = advertisement;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the ad. getView reads the ad from data itself.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.retail_item, null);
			ImageView retailImageBanner = (ImageView) vi
					.findViewById(R.id.retailImageBanner);
			TextView retail_timer = (TextView) vi
					.findViewById(R.id.retail_timer);
			SIMPUser.Ad advrt = null;

			advrt = data.get(position);
			Bitmap myBitmap;
			int myBitmapHeight;
			int myBitmapWidth;
			// If the cached file is missing or cannot be decoded, the row is returned with its
			// image cleared and its timer hidden.
			try{
				// decodeFile returns null for a missing or unreadable file, so getHeight throws
				// and the catch below returns a blank row.
				if(orientation_h)
					myBitmap = BitmapFactory.decodeFile(advrt.getHFile());
				else
					myBitmap = BitmapFactory.decodeFile(advrt.getVFile());
				myBitmapHeight = myBitmap.getHeight();
				myBitmapWidth = myBitmap.getWidth();
			} catch (Exception ex) {
				retailImageBanner.setImageDrawable(null);
				retail_timer.setVisibility(View.GONE);
				return vi;
			}

			// Keeps the aspect ratio at the screen width. For example, an 800×200 image gives
			// 0.25, which scales to 1080×270 on a 1080-pixel display.
			final double dRatio = (double)myBitmapHeight / (double)myBitmapWidth;
			
			try{
				Bitmap bitmap = Bitmap.createScaledBitmap(myBitmap, windowLen, (int)(windowLen * dRatio), false);

				BitmapDrawable newBitmap = new BitmapDrawable(bitmap);

				newBitmap.setBounds(0, 0,windowLen, (int)(windowLen * dRatio));
				retailImageBanner.setImageDrawable(newBitmap);

				// An expiry of zero or less means the ad has no countdown.
				if(advrt.expiry <= 0){
					retail_timer.setVisibility(View.GONE);
					return vi;
				}
				retail_timer.setVisibility(View.VISIBLE);
				Date dt = new Date();
				String hintStr = "";
				if (dt.getTime() > advrt.expiry) {
					hintStr = "EXPIRED";
				} else {
					// Splits the remaining milliseconds into days, hours, minutes and seconds. For
					// example, 90061000 ms is 90061 s, which gives 1 day, then 3661 s, which gives
					// 1 hour, 1 minute and 1 second, shown as "01:01:01" after the day text.
					long ms = advrt.expiry - dt.getTime();
					long days = ms / 1000 / (24 * 60 * 60);
					ms = ms / 1000 - (days * 24 * 60 * 60);
					long hours = ms / (60 * 60);
					ms = ms - (hours * 60 * 60);
					long minutes = ms / (60);
					ms = ms - (minutes * 60);
	
					hintStr = String.format(SIMPBackgroundService.myct.getString(R.string.expiresindays),
							days)
							+ String.format("%02d:%02d:%02d", hours,
									minutes, ms);
				}
				retail_timer.setText(hintStr);
			} catch (Exception ex) {
				return vi;
			}
			return vi;
		}
	}
}
