/*
 * Searches for add-on apps through SIMPBackgroundService.appQuery and lists each result as a
 * ViewAppSearchResult plus a TextView whose click installs that app. The install runs on a
 * background thread: it reuses or creates an APP chat on the server, sends a hidden install
 * message, follows the service's download count in a progress dialog, then records the app as
 * installed, saves and finishes. Started with a "pre" extra, the search runs at once and the input
 * is hidden.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class ActivityAppSearch extends Activity {
	EditText searchText;
	LinearLayout searchResults;
	ArrayList<ObjectApp> apps = new ArrayList<ObjectApp>();
	Context ct;
	public void searchZone(View v) {
		searchResults.removeAllViews();
		String data = SIMPBackgroundService.appQuery(searchText.getText().toString());
		// The reply is pipe-separated: result count, total matches, then an id and a field string
		// per result. For example "2|15|7|Title=Chess\Min=2|9|Title=Go" gives count 2, total 15,
		// then apps 7 and 9; fewer than two parts shows the no-results label.
		final String[] searchReturns = data.split("\\|");
		if (searchReturns.length < 2) {
			TextView label = new TextView(this);
			label.setVisibility(View.VISIBLE);
			label.setText(getString(R.string.noresultsmatchsearch));
			searchResults.addView(label);
		} else {
			final int count = Integer.parseInt(searchReturns[0]);
			final long total = Long.parseLong(searchReturns[1]);
			TextView label = new TextView(this);
			label.setVisibility(View.VISIBLE);
			label.setText(String.format(getString(R.string.searchreturnedcount), total, count, total));
			searchResults.addView(label);
			int dex = 2;
			for (int i = 0; i < count; i++) {
				final long id = Long.parseLong(searchReturns[dex++]);
				final String[] raw = searchReturns[dex++].split("\\\\");
				final ObjectApp app = new ObjectApp();
				app.id=Long.toString(id);

				for (String data1 : raw) {
					String[] components = data1.split("=");
					// Only fields with exactly one "=" are used, so a value containing "=" is
					// dropped; unknown keys are ignored.
					if (components.length==2) {
						if (components[0].equals("Title"))
							app.title=components[1];
						if (components[0].equals("Min"))
							app.minContacts=Integer.parseInt(components[1]);
						if (components[0].equals("Max"))
							app.maxContacts=Integer.parseInt(components[1]);
						if (components[0].equals("Author"))
							app.author=components[1];
						if (components[0].equals("Description"))
							app.description=components[1];
					}
				}
				ViewAppSearchResult ras = new ViewAppSearchResult(this);
				ras.setup(app.title, app.author, app.description, app.id, app.minContacts, app.maxContacts);
				searchResults.addView(ras);
				final TextView btn = new TextView(this);
				btn.setVisibility(View.GONE);
				btn.setBackgroundColor(0x1F1F2F80);
				btn.setPadding(5, 5, 2, 2);
				btn.setText(app.title+"\n"+app.author+"\n"+app.description);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final ProgressDialog pxd = new ProgressDialog(ct);
						SIMPBackgroundService.authorizedResume=true;
						new Thread() {
							public void run() {
								// Dialog changes are posted through btn because this code runs off
								// the UI thread.
								btn.post(new Runnable() {
									@Override
									public void run() {
										pxd.setTitle(ActivityAppSearch.this.getString(R.string.installingapp));
										pxd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										pxd.setMax(100);
										pxd.show();
									}
								});
								int begin = SIMPBackgroundService.getDownloadCount();
								ObjectChat found = null;
								for (int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++) {
									final ObjectChat chatIT = SIMPBackgroundService.currentSIMPUser.chats.get(i);
									// An existing app chat has meta APP and this app's id as its
									// first contact; when one is found no chat is created and the
									// thread only waits 4 seconds.
									if ((chatIT.meta.equals("APP"))&&(chatIT.contacts.get(0).equals(Long.toString(id)))) {
										found=chatIT;
										break;
									}
								}
								if (found != null) {
									try {
										Thread.sleep(4000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								if (found == null) {
									final ObjectChat saveChat2 = new ObjectChat();
									saveChat2.contacts.add(Long.toString(id));
									saveChat2.convo_type=0;
									saveChat2.meta="APP";
									saveChat2.subject=app.title;
									saveChat2.business=SIMPBackgroundService.currentSIMPUser.inSection==1;
									// The chat gets its server id before being added locally, and
									// that id, with the current time in milliseconds, forms the
									// install message id.
									saveChat2.serverID = SIMPBackgroundService.serverCreateChat(saveChat2.business,saveChat2.contacts,saveChat2.subject,saveChat2.meta,saveChat2.convo_type);
									SIMPBackgroundService.currentSIMPUser.chats.add(saveChat2);
									final String install = saveChat2.serverID+ "-install-"+
									new Date().getTime();
									SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,saveChat2.serverID,install,"install", 0L, 0L, "", "", 0, ">APPIM>HIDE>");
									try {
										Thread.sleep(4000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Downloads counted since begin after the 4-second wait become
									// the dialog maximum; zero or less skips the polling loop.
									final int disp2 = SIMPBackgroundService.getDownloadCount()-begin;
									btn.post(new Runnable() {
										@Override
										public void run() {
											pxd.setMax(disp2);
											pxd.show();
										}
									});
									int i = disp2;
									// Polls every 200 ms and stops once the count falls back to
									// begin or below: with begin 3 and a count of 8 the maximum is
									// 5, a drop to 6 shows progress 3, and a drop to 3 ends the
									// loop.
									while (i > 0) {
										final int disp = SIMPBackgroundService.getDownloadCount()-begin;
										if (disp != i) {
											btn.post(new Runnable() {
												@Override
												public void run() {
													pxd.setProgress(disp);
												}
											});
										}
										i = disp;
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}

								// Removes every stored entry with this id, stepping a back after
								// each removal so the shifted element is not skipped; the app is
								// then added once as installed.
								for (int a=0;a<SIMPBackgroundService.currentSIMPUser.apps.size();a++) {
									final ObjectApp remIT = SIMPBackgroundService.currentSIMPUser.apps.get(a);
									if (remIT.id.equals(app.id)) {
										SIMPBackgroundService.currentSIMPUser.apps.remove(a);
										a--;
									}
								}
								app.installed=true;
								SIMPBackgroundService.currentSIMPUser.apps.add(app);
								SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "");
								btn.post(new Runnable() {
									@Override
									public void run() {
										pxd.dismiss();
										finishMe();
									}
								});

							}
						}.start();
					}
				});
			}
		}

	}
	public void finishMe() {
		this.finish();
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		SIMPBackgroundService.authorizedResume=false;
	}
	
	@Override 
	public void onBackPressed(){
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume=true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct=this;
		try{
			setContentView(R.layout.zonesearch);
			searchText = (EditText) findViewById(R.id.search_text);
			searchResults = (LinearLayout) findViewById(R.id.search_results);
	
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The window is made 40 pixels narrower than the display and centred.
			lp.width = getWindowManager().getDefaultDisplay().getWidth()-40;
			lp.gravity = Gravity.CENTER;
			getWindow().setAttributes(lp);
			
			final String prekey = getIntent().getStringExtra("pre");
			// A preset query searches immediately and hides the text field and search button,
			// leaving only the results.
			if (prekey != null){
				searchText.setText(prekey);
				searchZone(searchText);
				searchText.setVisibility(View.GONE);
				((Button)findViewById(R.id.search_button)).setVisibility(View.GONE);
			}
		}catch(Exception e){SIMPBackgroundService.sendBugReport(ct, e);}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	public void cancel(){
		SIMPBackgroundService.authorizedResume=true;
		finish();
	}
}
