/*
 * Builds a pop-up card for the profile held in SIMPBackgroundService.viewProfile: fixed rows for
 * number, status, local time and contact type, then one hidden row per entry of
 * SIMPBackgroundService.profileStructure, the device list, award images and the contact picture.
 * onCreate first adds every structure row hidden, and populateFields later looks up value views by
 * id and reveals only the rows that have data in the current section. The activity shares the
 * static authorizedResume flag with the other pop-ups: leaving without skipHint clears it, and
 * onResume then closes the card. A "SIMPScreenOff" broadcast also closes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PopupViewProfile extends Activity {
	Context ct;
	/**
	 * Set only by editProfile so that leaving for the edit screen does not count as the user
	 * leaving; onUserLeaveHint clears it again after one use.
	 */
	boolean skipHint = false;
	
    /**
     * Registered in onCreate and unregistered in onDestroy, so the card closes whenever the
     * "SIMPScreenOff" broadcast arrives while it exists.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
        	try {
        		finish();
        	} catch (Exception ex) {
				SIMPBackgroundService.sendBugReport(PopupViewProfile.this.ct, ex);
        	}
        }
    };
	
	/**
	 * Any leave hint not marked by skipHint clears the shared resume flag, so the next onResume of
	 * this or another pop-up finishes it.
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!skipHint) {
			SIMPBackgroundService.authorizedResume = false;
		}
		skipHint = false;
	}
	
	/**
	 * Setting the flag after going back keeps the screen underneath from closing itself in its own
	 * onResume.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		SIMPBackgroundService.authorizedResume = true;
	}
	
	/**
	 * Closes the card when returning after a leave hint that cleared the shared flag.
	 */
	public void onResume() {
		super.onResume();
		if (!SIMPBackgroundService.authorizedResume) {
			finish();
		}
	}

	/**
	 * Shown for long presses on the award images registered in onCreate; item ids 1 and 2 are
	 * matched in onContextItemSelected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View viewID, ContextMenuInfo menuInfo) {
		   super.onCreateContextMenu(menu, viewID, menuInfo);
		   menu.setHeaderTitle(getString(R.string.awardddetails));
		   menu.add(0, 1, 0, getString(R.string.explainaward));
		   menu.add(0, 2, 0, getString(R.string.viewleaderboard));
	}
	
	/**
	 * Both items only show a fixed message; a failure is reported with a null context.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == 1) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.awardnoexplain), PopupViewProfile.this);
			}
			if (item.getItemId() == 2) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.awardnoleader), PopupViewProfile.this);
			}
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(null, ex);
		}
		return true;
	}
	
	/**
	 * The clicked image's tag holds its index into currentSIMPUser.awards.awards, set when the
	 * images are built, so tag "2" shows the third award's name and description.
	 */
	public void promptAward(View viewID) {
		try {
			int index = Integer.parseInt(viewID.getTag().toString());
			SIMPBackgroundService.MessageBoxSimple(SIMPBackgroundService.currentSIMPUser.awards.awards.get(index).name + ":\n" +
					SIMPBackgroundService.currentSIMPUser.awards.awards.get(index).desc, this);
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}
	
	/**
	 * Runs as one try block: any exception stops the remaining rows, images and title and is sent
	 * through sendBugReport.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;
		String status = "";
		int statusInt = 0;

		try {		
			registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));		
			setContentView(R.layout.popup_view_profile);
			// Centres the window and stretches it to the full screen width.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.gravity = Gravity.CENTER;
			params.width = LayoutParams.FILL_PARENT;
			getWindow().setAttributes((android.view.WindowManager.LayoutParams)params);

			LinearLayout awardsSection = (LinearLayout)findViewById(R.id.profile_awards);
			awardsSection.removeAllViews();
			
			String[] statusSplit;
			ObjectProfile viewProfile = SIMPBackgroundService.viewProfile;		
			// These two objects are shared by many views; header rows change their own generated
			// params instead, so the shared ones never gain a span.
			TableRow.LayoutParams param1 = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT, 1f);
			TableRow.LayoutParams param2 = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT, 1f);
			TableLayout proTbl = (TableLayout) findViewById(R.id.tblProfileStructure);
			TableRow proRow;
			TextView k;
			TextView v;
			
			
			
			//Display Phone Number
			proRow = new TableRow(this);
			proRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			proRow.setVisibility(View.VISIBLE);
			k = new TextView(this);
			k.setVisibility(View.VISIBLE);
			k.setText(getString(R.string.mainnumber));
			k.setTextColor(Color.BLACK);
			proRow.addView(k);
			k.setLayoutParams(param1);
			
			v = new TextView(this);
			v.setTextColor(0xFF303030);
			
			v.setVisibility(View.VISIBLE);
			v.setText(viewProfile.number);
			v.setLayoutParams(param2);
			proRow.addView(v);
			proRow.setVisibility(View.VISIBLE);
			proTbl.addView(proRow);
			
			// newstatus is "code|text" or just "code": "2|At lunch" gives statusInt 2 and status
			// "At lunch", "3" gives 3 with no text, and a non-numeric code resets both to 0 and
			// "".
			statusSplit = viewProfile.newstatus.split("\\|", 2);
			if (statusSplit.length == 2) {
				try {
					statusInt = Integer.parseInt(statusSplit[0]);
					status = statusSplit[1];
				} catch (Exception ex) {
					statusInt = 0;
					status = "";
				}
			} else if (statusSplit.length == 1) {
				try {
					statusInt = Integer.parseInt(statusSplit[0]);
				} catch (Exception ex) {
					statusInt = 0;
					status = "";
				}
			} else {
				statusInt = 0;
				status = "";
			}
			
			// The edit button stays only for group_id -4 or when the number equals
			// SIMPBackgroundService.mobile; viewingNumber is filled only in those cases.
			if ((viewProfile.group_id == -4) || (viewProfile.number.equals(SIMPBackgroundService.mobile))) {
				viewingNumber = viewProfile.number;
			} else {
				ImageButton editProfile = (ImageButton) findViewById(R.id.btnEditProfile);
				editProfile.setVisibility(View.GONE);
			}		
			
			
			
			
			
			
			
			//Display Status
			if (viewProfile.group_id != -4) {
				// Codes outside 0 to 6 keep this default, so the label shows online.
				String statusLabel = getString(R.string.online);
				switch (statusInt) {
					case 0: {
						statusLabel = getString(R.string.online);
					} break;
					case 1: {
						statusLabel = getString(R.string.away);
					} break;
					case 2: {
						statusLabel = getString(R.string.busy);
					} break;
					case 3: {
						statusLabel = getString(R.string.dnd);
					} break;
					case 4: {
						statusLabel = getString(R.string.away);
					} break;
					case 5: {
						statusLabel = getString(R.string.dnd);
					} break;
					case 6: {
						statusLabel = getString(R.string.offline);
					} break;
				}
				
				// Custom text goes on a second line, for example busy followed by At lunch.
				if (!status.equals("")) {
					statusLabel += "\n" + status;
				}
				
				proRow = new TableRow(this);
				proRow.setVisibility(View.VISIBLE);
				k = new TextView(this);
				k.setVisibility(View.VISIBLE);
				k.setText(getString(R.string.statusfield));
				k.setLayoutParams(param1);
				k.setTextColor(Color.BLACK);
				proRow.addView(k);
				v = new TextView(this);
				v.setVisibility(View.VISIBLE);
				v.setText(statusLabel);
				v.setTextColor(0xFF303030);
				v.setLayoutParams(param2);
				proRow.addView(v);
				proRow.setVisibility(View.VISIBLE);
				proTbl.addView(proRow);
				
				proRow = new TableRow(this);
				proRow.setVisibility(View.VISIBLE);
				k = new TextView(this);
				k.setTextColor(Color.BLACK);
				k.setVisibility(View.VISIBLE);
				k.setText(getString(R.string.timezonefield));
				k.setLayoutParams(param1);
				proRow.addView(k);
				v = new TextView(this);
				v.setVisibility(View.VISIBLE);
				v.setLayoutParams(param2);
				v.setTextColor(0xFF303030);
				
				String timeRender = "Unavailable";
				// An empty timezone shows "Unavailable"; an unknown zone ID falls back to GMT
				// through TimeZone.getTimeZone, using the device's date and time formats.
				if (!viewProfile.timezone.equals("")) {
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(viewProfile.timezone));
					Date currentDate = cal.getTime();
					
					java.text.DateFormat dateFormatLocal = android.text.format.DateFormat.getDateFormat(this);
					dateFormatLocal.setTimeZone(cal.getTimeZone());
					java.text.DateFormat timeFormatLocal = android.text.format.DateFormat.getTimeFormat(this);
					timeFormatLocal.setTimeZone(cal.getTimeZone());
					
					timeRender = dateFormatLocal.format(currentDate) + " " + timeFormatLocal.format(currentDate);
				}
				v.setText(timeRender);
				proRow.addView(v);
				proRow.setVisibility(View.VISIBLE);
				proTbl.addView(proRow);
			
			}
			
			
			
			
			
			//Display the Contact Type
			String contactType = getString(R.string.approvedcontact);
			// Each negative group_id picks its own label; any other value stays approved contact.
			if (viewProfile.group_id == -1L) {
				contactType = getString(R.string.pendinginvitation);
			}
			if (viewProfile.group_id == -2L) {
				contactType = getString(R.string.newcontactoffer);
			}
			if (viewProfile.group_id == -3L) {
				contactType = getString(R.string.unsolicitedsender);
			}
			if (viewProfile.group_id == -4L) {
				contactType = getString(R.string.nonregisteredcontact);
			}
			
			proRow = new TableRow(this);
			proRow.setVisibility(View.VISIBLE);
			k = new TextView(this);
			k.setLayoutParams(param1);
			k.setTextColor(Color.BLACK);
			k.setVisibility(View.VISIBLE);
			k.setText(getString(R.string.contacttypefield));
			proRow.addView(k);
			v = new TextView(this);
			v.setLayoutParams(param2);
			v.setTextColor(0xFF303030);
			v.setVisibility(View.VISIBLE);
			v.setText(contactType);
			
			
			proRow.addView(v);
			proRow.setVisibility(View.VISIBLE);
			proTbl.addView(proRow);
			

			
			
			// One row per structure item, in structure order; populateFields relies on these rows
			// and their value view ids existing before it runs.
			for (int i=0;i < SIMPBackgroundService.profileStructure.items.size(); i++) {
				proRow = new TableRow(this);
				proRow.setVisibility(View.VISIBLE);
				DataProfileStructure.Item profItem = SIMPBackgroundService.profileStructure.items.get(i);
				k = new TextView(this);
				k.setVisibility(View.VISIBLE);
				k.setText(profItem.label + ": ");
				k.setTextColor(Color.BLACK);
				proRow.addView(k);
				// Items with id 0 are section headings: a bold label spanning both columns,
				// visible at once and with no value view.
				if (profItem.id == 0) {
					// addView gave k TableRow layout params, so this cast holds and the span
					// change stays on this view alone.
					android.widget.TableRow.LayoutParams laypar = (TableRow.LayoutParams)k.getLayoutParams();
					laypar.span = 2;
					k.setLayoutParams(laypar);
					k.setTypeface(null, Typeface.BOLD);	
					k.setTextColor(Color.BLACK);
					proTbl.addView(proRow);
				} else {
					// Value views get the field id without section flags, offset by 1000
					int fullFieldID = profItem.id;
					// Strips the 32768 and 16384 bits before adding 1000, so id 32773 becomes 5
					// and its value view gets id 1005; populateFields computes the same id.
					if (fullFieldID >= 32768) {
						fullFieldID -= 32768;
					}				
					if (fullFieldID >= 16384) {
						fullFieldID -= 16384;
					}
					fullFieldID += 1000;
					v = new TextView(this);
					v.setVisibility(View.VISIBLE);
					v.setId(fullFieldID);
					v.setTextColor(0xFF303030);
					k.setLayoutParams(param1);
					v.setLayoutParams(param2);
					proRow.addView(v);
					// Value rows start hidden and become visible only when populateFields finds
					// data for them.
					proRow.setVisibility(View.GONE);
					proTbl.addView(proRow);
				}
			}
			
			proRow = new TableRow(this);
			proRow.setVisibility(View.VISIBLE);
			k = new TextView(this);
			k.setVisibility(View.VISIBLE);
			k.setText(getString(R.string.profile_devices));
			k.setTypeface(null, Typeface.BOLD);	
			k.setTextColor(Color.BLACK);
			proRow.addView(k);
			// Same two-column heading as structure items with id 0.
			TableRow.LayoutParams laypar = (TableRow.LayoutParams)k.getLayoutParams();
			laypar.span = 2;
			k.setLayoutParams(laypar);
			proTbl.addView(proRow);
			
			long currentTime = new Date().getTime(); 
			for (int j=0;j < viewProfile.devices.size(); j++) {
				ObjectProfileDevice device = viewProfile.devices.get(j);
				long diff = currentTime - device.stamp;
				// Both are whole units of elapsed milliseconds; a stamp 50 hours old gives
				// diffdays 2 and diffhours 50.
				int diffdays = (int)(diff / (1000 *60 * 60 * 24));
				int diffhours = (int)(diff / (1000 *60 * 60));
				// Devices last stamped more than 30 whole days ago get no row.
				if (diffdays > 30) {
					continue;
				} else {
					String deviceStat = getString(R.string.onlinelc);
					if (device.status == 0) {
						deviceStat = getString(R.string.offlinelc);
					}				
					if (device.status == 2) {
						deviceStat = getString(R.string.inactivelc);
					}	
					if (device.status == 3) {
						deviceStat = getString(R.string.dnd);
					}				
					String diffText = "";
					// Only statuses 0 and 2 get a last-seen suffix: 50 hours shows the days text
					// with 2, 5 hours gives diffdays 0 and switches to the hours text with 5 plus
					// "s".
					if (device.status == 0 || device.status == 2) {
						diffText += ", " + String.format(getString(R.string.lastseendays), diffdays);
						if (diffdays <= 0) {
							diffText = ", " + String.format(getString(R.string.lastseenhours), diffhours);
							if (diffhours > 1) {
								diffText += "s";
							}		
						}
					}
					proRow = new TableRow(this);
					proRow.setVisibility(View.VISIBLE);
					
					k = new TextView(this);
					k.setVisibility(View.VISIBLE);
					k.setText(device.name + ": ");
					k.setLayoutParams(param1);
					k.setTextColor(Color.BLACK);
					proRow.addView(k);
	
					v = new TextView(this);
					v.setVisibility(View.VISIBLE);
					v.setText(deviceStat + diffText);	
					v.setLayoutParams(param1);
					v.setTextColor(0xFF303030);
					proRow.addView(v);
					proRow.setVisibility(View.VISIBLE);
					proTbl.addView(proRow);
				}
			}
			
			
			
			
			
			
			//Display the Awards
			if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
				ImageView inImage;
				// One image per award known to the current user, shown only when inSection is 0;
				// the viewed profile only decides whether each is drawn on or off.
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.awards.awards.size(); i++) {
					int awardID = SIMPBackgroundService.currentSIMPUser.awards.awards.get(i).id;
					inImage = new ImageView(this);
					inImage.setVisibility(View.VISIBLE);
					String onOff = "off";
					// An award id found in viewProfile.awards picks the "on" file, for example
					// award_on_7.png under main_path.
					for (int j=0;j < viewProfile.awards.size(); j++) {
						if (viewProfile.awards.get(j).intValue() == awardID) {
							onOff = "on";
						}
					}
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
		                options.inSampleSize = 1;
		                // The tag is the list index that promptAward parses back; a decode failure
		                // is swallowed and leaves the image empty but still clickable.
		                inImage.setTag(Integer.toString(i));
						inImage.setImageBitmap(BitmapFactory.decodeFile(SIMPBackgroundService.main_path + "award_" + onOff + "_" + awardID + ".png", options));
					} catch (Exception ex) {
					}
					
					inImage.setOnClickListener(new View.OnClickListener() {
			 			public void onClick(View viewID) {
			 				promptAward(viewID);
			 			}
			 	    });
					this.registerForContextMenu(inImage);
					awardsSection.addView(inImage);
				}
			}
			

			
			//Fill in the profile fields of the current section
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				// Section 1 reads fields carrying the 32768 bit, any other section those with the
				// 16384 bit.
				populateFields(32768, viewProfile);
			} else {
				populateFields(16384, viewProfile);
			}
	
			// Section 1 uses bdisplay and the work-profile label, any other section uses display;
			// an empty name falls back to the number.
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				String showName = viewProfile.bdisplay;
				if (showName.equals("")) {
					showName = viewProfile.number;
				}
				setTitle(showName + ": " + getString(R.string.workprofile) + " (" + viewProfile.number + ")");
			} else {
				String showName = viewProfile.display;
				if (showName.equals("")) {
					showName = viewProfile.number;
				}
				setTitle(showName + ": " + getString(R.string.profile) + " (" + viewProfile.number + ")");	
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			
			// Picture prefix: ap_ by default, ab_ in section 1, and au_ for group_id -4 regardless
			// of section.
			String pic = "ap_";
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				pic = "ab_";
			}
			if (viewProfile.group_id == -4L) {
				pic = "au_";
			}
			
			
			File imgFile = new  File(SIMPBackgroundService.main_path + pic + viewProfile.number + ".png");
			ImageView myImage = (ImageView) findViewById(R.id.contact_image);
			if(imgFile.exists()){
			    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			    // The picture is capped at 320 dip converted to pixels, with bounds adjusted to
			    // keep its aspect ratio; without a file the view is hidden.
			    size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

				myImage.setImageBitmap(BitmapFactory.decodeFile(SIMPBackgroundService.main_path + pic + viewProfile.number + ".png", options));  
				myImage.setAdjustViewBounds(true);
				myImage.setMaxWidth(size);
				ViewGroup.LayoutParams IVParams = myImage.getLayoutParams();
				IVParams.width = size;
				myImage.setLayoutParams(IVParams);
			} else {
				myImage.setVisibility(View.GONE);
			}			
			
		} catch (Exception ex) {
			SIMPBackgroundService.sendBugReport(ct, ex);
		}
	}
	
	/**
	 * Each line of profileString is "fieldID,value". Lines whose id has the threshold bit fill the
	 * matching structure row's value view (id plus 1000) and reveal that row; lines without a
	 * comma are skipped.
	 */
	public void populateFields (int threshold, ObjectProfile viewProfile) {
		String[] lines = viewProfile.profileString.split("\n");
		for (int j=0;j<lines.length;j++) {
			String[] lineObject = lines[j].split(",", 2);
			if (lineObject.length >= 2) {
				// A non-numeric id throws out of this method, so onCreate's catch reports it and
				// the title and picture steps after the call do not run.
				int fieldID = Integer.parseInt(lineObject[0]);
				// With threshold 16384, "16389,Paris" passes and strips to field 5; "32773,Paris"
				// fails the test and is ignored.
				if ((fieldID & threshold) > 0) {
					if (fieldID >= 32768) {
						fieldID -= 32768;
					}
					if (fieldID >= 16384) {
						fieldID -= 16384;
					}
					// Looks up the field's type by id; lines with no matching item change nothing.
					for (int k=0;k < SIMPBackgroundService.profileStructure.items.size(); k++) {
						if (SIMPBackgroundService.profileStructure.items.get(k).id == fieldID) {
							String fieldType = SIMPBackgroundService.profileStructure.items.get(k).type;
							if (fieldType.equals("options")) {
								String renderString = lineObject[1];
								// typeExtras alternates stored value and label, as in
								// "a/Alpha/b/Beta", so value "b" shows Beta and an unmatched value
								// shows as stored.
								String[] renderStringsPairs = SIMPBackgroundService.profileStructure.items.get(k).typeExtras.split("/");
								for (int spl = 0; spl < renderStringsPairs.length; spl+=2) {
									if (renderStringsPairs[spl].equals(renderString)) {
										renderString = renderStringsPairs[spl+1];
										break;
									}
								}
								fieldID += 1000;
								View ov = findViewById(fieldID);
								TextView tv = (TextView)ov;
								tv.setText(renderString);
								TableRow tr = (TableRow)ov.getParent();
								tr.setVisibility(View.VISIBLE);
							} else if (fieldType.equals("custom")) {
								// "id,," is a custom field left empty, and its row stays hidden.
								if (lineObject[1].equals(",")) break;
								fieldID += 1000;
								View ov = findViewById(fieldID);
								TextView tv = (TextView)ov;
								String[] customParts = lineObject[1].split(",", 2);
								tv.setText(customParts.length > 1 ? customParts[1] : "");
								TableRow tr = (TableRow)ov.getParent();
								tr.setVisibility(View.VISIBLE);
								tv = (TextView)tr.getChildAt(0);
								tv.setText(customParts[0]);
							} else {
								fieldID += 1000;
								View ov = findViewById(fieldID);
								TextView tv = (TextView)ov;
								tv.setText(lineObject[1]);
								TableRow tr = (TableRow)ov.getParent();
								tr.setVisibility(View.VISIBLE);						
							}
							// Stops at the first structure item with this id.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passed to the edit screen as the "number" extra; stays empty unless onCreate kept the edit
	 * button.
	 */
	String viewingNumber = "";
	public void editProfile(View viewID) {
		// Marks the leave hint caused by starting the edit screen, and keeps the flag set so that
		// screen is not closed when it resumes.
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		Intent i = new Intent(this, ActivityProfileEdit.class);
		i.putExtra("number", viewingNumber);
		startActivity(i);
		finish();
		return;
	}
}
