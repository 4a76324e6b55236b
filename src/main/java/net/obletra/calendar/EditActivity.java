/*
 * Edits one calendar event in a centered dialog-sized window and saves it as a new CalendarEvent.
 * The event arrives as the serializable extra "eventobj". onCreate fills the form and seeds the
 * start and end date/time int fields, which the picker dialogs later overwrite. The save button
 * rebuilds the start and end times from those ints, turns up to four alarm seek bars into minute
 * offsets and hands the result to Utility.EventEdited. Colors and new event types are chosen in
 * ColorPickerActivity through its static selcolor and selLabel fields, which onResume reads
 * according to the colorSel and inAddType flags.
 */
package net.obletra.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditActivity extends Activity {
	Context context;
	/**
	 * Set by changeColor just before the picker starts; onResume copies
	 * ColorPickerActivity.selcolor into ecolor only while this is true, then clears it, so coming
	 * back from any other screen leaves the color alone.
	 */
	public boolean colorSel = false;

	// To keep track of # alarms ---------------------------------------------------------------------------------
	Button[] alarmPlus = new Button[3];
	/**
	 * The four alarm slots share index i across these arrays; alarmPlus has only three entries
	 * because slot 3 has no following slot to open.
	 */
	Button[] alarmMinus = new Button[4];
	/**
	 * Progress encodes the alarm: below 12 means none, 12 to 23 means at event start, and 24 or
	 * more means ((p - 24) / 4) * 5 minutes before, so 36 gives 12 / 4 = 3, which is 15 minutes.
	 */
	SeekBar[] alarmBar = new SeekBar[4];
	TextView[] alarmDisp = new TextView[4];

	int eventId;
	TableRow hideFrequency;
	CalendarEvent eventObj;

	/**
	 * Start of the event, with month zero-based as Date and DatePicker use it and year as the full
	 * four-digit value; the save handler builds the start time from these.
	 */
	int hour, minute, day, month, year;

	/**
	 * Same layout as the start fields, but for the event end.
	 */
	int hour1, minute1, day1, month1, year1;

	EditText eeventdate;
	EditText ecolor;
	EditText eeventdateend;
	Spinner eeventType;
	CheckBox eeventfullday;
	EditText eeventdet;
	EditText eeventcontact;
	EditText elocation;
	
	EditText eeventname;
	EditText eeventstart;
	EditText eeventend;

	Spinner efrequency;
	CheckBox erepeat;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog to choose which picker and listener
	 * to build.
	 */
	static final int TIME_DIALOG_ID = 999;
	static final int TIME_DIALOG_ID1 = 99;
	static final int DATE_DIALOG_ID2 = 898;
	static final int DATE_DIALOG_ID = 899;

	// Applies the color or the new type chosen in ColorPickerActivity:
	@Override
	protected void onResume() {
		super.onResume();
		// Applies the color that changeColor asked the picker for, storing it in the tag so save
		// can read it back.
		if (colorSel) {
			ecolor.setTag(ColorPickerActivity.selcolor);
			ecolor.setBackgroundColor(ColorPickerActivity.selcolor);
			colorSel = false;
		}
		// A new type is stored only when the picker left a non-empty label; the flag is cleared
		// either way so the next resume does not add it twice.
		if ( inAddType ){
			int c = ColorPickerActivity.selcolor;
			String l = ColorPickerActivity.selLabel;
			if ( !l.equals("") ){
				ArrayList<Type> list = Type.loadTypes(this);
				list.add( new Type( c, l ) );
				Type.saveTypes(this, list);
				// Passing true selects the entry just appended, which is last because add puts it
				// at the end of the stored list.
				populateTypes(true);
			}
			inAddType = false;
		}
	}

	public void changeColor() {
		// The tag always holds an Integer here because onCreate sets it to 0 before any color is
		// chosen.
		int c = (Integer) ecolor.getTag();
		colorSel = true;
		ColorPickerActivity.selcolor = c;
		
		Intent i = new Intent(EditActivity.this,
				net.obletra.calendar.ColorPickerActivity.class);

		i.putExtra("caption", "-");
		float[] hsv = new float[3];
		// The picker receives the current color as HSV, so it opens on the color already shown.
		Color.colorToHSV(c, hsv);
		i.putExtra("initialColor", hsv);

		i.putExtra("alpha", 255);
		startActivity(i);
	}

	// to update the bar:
	void updateAllBars() {
		// Despite its name, this becomes true when any bar, visible or not, holds an alarm
		// (progress 12 or more); it decides whether the alarm sync checkbox is shown.
		boolean someNeg = false;
		for (int i = 0; i < 4; i++) {
			int cSeek = alarmBar[i].getProgress();
			if (cSeek >= 12)
				someNeg = true;
			// A slot holding an alarm shows its plus button so another slot can be opened; slot 3
			// has none.
			if (cSeek >= 12 && i < 3)
				alarmPlus[i].setVisibility(View.VISIBLE);
			if (cSeek < 12)
				alarmDisp[i].setText("No Alarm");
			else if (cSeek < 24)
				alarmDisp[i].setText("Alarm on event start");
			else {
				cSeek -= 24;
				// cSeek / 4 is already integer division, so floor changes nothing: progress 33
				// gives 9, then 9 / 4 = 2, and 2 * 5 = 10 minutes.
				int nDisp = (int) Math.floor(cSeek / 4) * 5;
				alarmDisp[i].setText(nDisp + " minutes before event");
			}
		}
		CheckBox c = (CheckBox) findViewById(R.id.alarmsync);
		// With no alarm set in any slot, syncing alarms has no meaning, so the checkbox is hidden.
		if (!someNeg)
			c.setVisibility(View.GONE);
		else
			c.setVisibility(View.VISIBLE);
	}

	// callback for setting date:
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Stores the picked start date so the save handler and later picker openings use it.
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			@SuppressWarnings("deprecation")
			Date d = new Date();
			d.setHours(12);
			// The day is set to 1 before year and month change because Date setters are lenient:
			// starting from the 31st, setting a 30-day month would roll over into the next month
			// before setDate(day) runs.
			d.setDate(1);
			d.setYear(year - 1900);
			d.setMonth(month);
			d.setDate(day);
			eeventdate.setText(sdf.format(d));

			// This also sets the end date to the same day:

			year1 = selectedYear;
			month1 = selectedMonth;
			day1 = selectedDay;
			eeventdateend.setText(sdf.format(d));

		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_edit);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window is 40 pixels narrower than the display and centered.
		params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		eventObj = (CalendarEvent) getIntent().getSerializableExtra("eventobj");

		Button b1 = (Button) findViewById(R.id.login);
		Button b2 = (Button) findViewById(R.id.canceledit);
		eeventdate = (EditText) findViewById(R.id.edate);
		ecolor = (EditText) findViewById(R.id.ecolor);
		// A default Integer tag keeps the cast in changeColor and in the save handler valid before
		// any color is picked.
		ecolor.setTag(0);
		eeventdet = (EditText) findViewById(R.id.edetails);
		eeventcontact = (EditText) findViewById(R.id.econtact);
		elocation = (EditText) findViewById(R.id.elocation);
		eeventend = (EditText) findViewById(R.id.eend);
		eeventname = (EditText) findViewById(R.id.ename);
		eeventstart = (EditText) findViewById(R.id.estart);
		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		efrequency = (Spinner) findViewById(R.id.efrequency);
		hideFrequency = (TableRow) findViewById(R.id.rowFrequency);
		erepeat = (CheckBox) findViewById(R.id.erepeat);
		// The frequency row stays hidden until the repeat checkbox is checked.
		hideFrequency.setVisibility(View.GONE);
		
		Button bDelType = (Button) findViewById(R.id.btnDelType);
		bDelType.setVisibility(View.GONE);
		
		eeventdateend = (EditText) findViewById(R.id.edateend);
		eeventType = (Spinner) findViewById(R.id.etype);
		// Spinner positions 0 and 1 are the fixed "-- Select" and "Alarm" entries; positions 2 and
		// up map to stored type pos - 2.
		eeventType.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int pos, long arg3) {
				// Choosing a stored type adopts that type's color and shows the delete-type
				// button, which is hidden for the two fixed entries.
				if ( pos >= 2 ){
					ArrayList<Type> list = Type.loadTypes(context);
					int c = list.get(pos-2).getColor();
					ecolor.setTag( c );
					ecolor.setBackgroundColor( c );
					
					bDelType.setVisibility(View.VISIBLE);
				} else {
					bDelType.setVisibility(View.GONE);
				}
				// The Alarm entry clears full day and hides the contact, details, end date, end
				// time, full-day and location fields; any other entry shows them again.
				if ( pos == 1 ){
					eeventfullday.setChecked(false);
					
					(findViewById(R.id.lblContacts)).setVisibility(View.GONE);
					eeventcontact.setVisibility(View.GONE);
					(findViewById(R.id.lblDetails)).setVisibility(View.GONE);
					eeventdet.setVisibility(View.GONE);
					(findViewById(R.id.lblEndDate)).setVisibility(View.GONE);
					eeventdateend.setVisibility(View.GONE);
					(findViewById(R.id.lblEndTime)).setVisibility(View.GONE);
					eeventend.setVisibility(View.GONE);
					(findViewById(R.id.lblFullDay)).setVisibility(View.GONE);
					eeventfullday.setVisibility(View.GONE);
					(findViewById(R.id.lblLocation)).setVisibility(View.GONE);
					elocation.setVisibility(View.GONE);
					// Progress 0 means no alarm, so an alarm event gets a first alarm at event
					// start (progress 12).
					if ( alarmBar[0].getProgress() == 0 )
						alarmBar[0].setProgress(12);
					if ( eeventname.getText().toString().equals("") )
						eeventname.setText("Alarm");
				} else {
					(findViewById(R.id.lblContacts)).setVisibility(View.VISIBLE);
					eeventcontact.setVisibility(View.VISIBLE);
					(findViewById(R.id.lblDetails)).setVisibility(View.VISIBLE);
					eeventdet.setVisibility(View.VISIBLE);
					(findViewById(R.id.lblEndDate)).setVisibility(View.VISIBLE);
					eeventdateend.setVisibility(View.VISIBLE);
					(findViewById(R.id.lblEndTime)).setVisibility(View.VISIBLE);
					eeventend.setVisibility(View.VISIBLE);
					(findViewById(R.id.lblFullDay)).setVisibility(View.VISIBLE);
					eeventfullday.setVisibility(View.VISIBLE);
					(findViewById(R.id.lblLocation)).setVisibility(View.VISIBLE);
					elocation.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		// The adapter must be filled before the selection below can point into it.
		populateTypes(false);
		// Stored types "alarm" in any case, or exactly "SNOOZE", map to the fixed Alarm entry.
		if (eventObj.getEventType().equalsIgnoreCase("alarm") || eventObj.getEventType().equals("SNOOZE") ) {
			eeventType.setSelection(1);
		} else {
			ArrayList<Type> list = Type.loadTypes(this);
			// If no stored type name matches, the spinner stays on "-- Select"; if several match,
			// the last one wins.
			for ( int i = 0; i < list.size(); i++ ){
				if (list.get(i).getName().equals(eventObj.getEventType()) ) {
					String tn = (String.valueOf(list.get(i)));
					int ii = i+2;
					Log.e("EVENTTYPE", "SET AT " + tn + " location " + ii );
					eeventType.setSelection(ii);
				}
			}
		}
		
		eeventfullday = (CheckBox) findViewById(R.id.efullday);
		erepeat.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1)
					hideFrequency.setVisibility(View.VISIBLE);
				else
					hideFrequency.setVisibility(View.GONE);
			}
		});

		if (eventObj != null) {
			if (eventObj.getRepeat()) {
				erepeat.setChecked(true);
				// The frequency is stored as a spinner position, the same value the save handler
				// writes back.
				efrequency.setSelection(eventObj.getFrequency());
				hideFrequency.setVisibility(View.VISIBLE);
			} else
				erepeat.setChecked(false);

			ecolor.setTag(eventObj.getColor());
			ecolor.setBackgroundColor(eventObj.getColor());
			eeventdate.setText(sdf.format(new Date(eventObj.getEventTime())));
			eeventdateend.setText(sdf.format(new Date(eventObj.getEventEnd())));
			eeventdet.setText(eventObj.getEventDetails());
			eeventcontact.setText(eventObj.getEventContact());
			elocation.setText(eventObj.getLocation());
			// Start and end times are shown as zero-padded HH:mm in 24-hour form, matching what
			// the time listeners write.
			eeventstart.setText(String.format("%02d:%02d", new Date(
					eventObj.getEventTime()).getHours(), new Date(
					eventObj.getEventTime()).getMinutes()));
			eeventend.setText(String.format("%02d:%02d", new Date(
					eventObj.getEventEnd()).getHours(), new Date(
					eventObj.getEventEnd()).getMinutes()));
			eeventname.setText(eventObj.getEventname());

			// This block of code initializes all the date/times properly:
			Date d = new Date(eventObj.getEventTime());
			day = d.getDate();
			month = d.getMonth();
			year = d.getYear() + 1900;
			hour = d.getHours();
			minute = d.getMinutes();

			Date d1 = new Date(eventObj.getEventEnd());
			day1 = d1.getDate();
			month1 = d1.getMonth();
			year1 = d1.getYear() + 1900;
			hour1 = d1.getHours();
			minute1 = d1.getMinutes();
			// For an event whose author is not MainActivity.author, the text and date fields are
			// disabled; type, color, repeat, alarms and sync stay editable.
			if ( !eventObj.getAuthor().equals(MainActivity.author) ){
				eeventdate.setEnabled(false);
				eeventdateend.setEnabled(false);
				eeventdet.setEnabled(false);
				eeventcontact.setEnabled(false);
				elocation.setEnabled(false);
				eeventname.setEnabled(false);
				eeventstart.setEnabled(false);
				eeventend.setEnabled(false);
			}
		}

		// To keep track of # alarms ---------------------------------------------------------------------------------
		final Button alarmPlus[] = this.alarmPlus;
		final Button alarmMinus[] = this.alarmMinus;
		final SeekBar alarmBar[] = this.alarmBar;
		final TextView alarmDisp[] = this.alarmDisp;

		alarmPlus[0] = (Button) findViewById(R.id.alarmAdd1);
		alarmPlus[1] = (Button) findViewById(R.id.alarmAdd2);
		alarmPlus[2] = (Button) findViewById(R.id.alarmAdd3);

		alarmMinus[0] = (Button) findViewById(R.id.alarmDel1);
		alarmMinus[1] = (Button) findViewById(R.id.alarmDel2);
		alarmMinus[2] = (Button) findViewById(R.id.alarmDel3);
		alarmMinus[3] = (Button) findViewById(R.id.alarmDel4);

		alarmBar[0] = (SeekBar) findViewById(R.id.alarmSeek1);
		alarmBar[1] = (SeekBar) findViewById(R.id.alarmSeek2);
		alarmBar[2] = (SeekBar) findViewById(R.id.alarmSeek3);
		alarmBar[3] = (SeekBar) findViewById(R.id.alarmSeek4);

		alarmDisp[0] = (TextView) findViewById(R.id.alarmTime1);
		alarmDisp[1] = (TextView) findViewById(R.id.alarmTime2);
		alarmDisp[2] = (TextView) findViewById(R.id.alarmTime3);
		alarmDisp[3] = (TextView) findViewById(R.id.alarmTime4);

		// At first only slot 0's bar, label and minus button are visible; the alarm loading loop
		// below reopens slots that hold stored alarms.
		alarmPlus[0].setVisibility(View.GONE);
		for (int i = 1; i < 4; i++) {
			alarmDisp[i].setVisibility(View.GONE);
			if (i < 3)
				alarmPlus[i].setVisibility(View.GONE);
			alarmMinus[i].setVisibility(View.GONE);
			alarmBar[i].setVisibility(View.GONE);
		}

		for (int i = 0; i < 4; i++) {
			if (i < 3)
				alarmPlus[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int a = 0;
						if (v == alarmPlus[0])
							a = 0;
						else if (v == alarmPlus[1])
							a = 1;
						else if (v == alarmPlus[2])
							a = 2;
						int next = a + 1;
						alarmBar[next].setVisibility(View.VISIBLE);
						alarmBar[next].setProgress(0);
						alarmMinus[next].setVisibility(View.VISIBLE);
						if (a + 1 != 3)
							alarmPlus[next].setVisibility(View.VISIBLE);
						alarmDisp[next].setVisibility(View.VISIBLE);
					}
				});
			// Removing slot a copies the visibility, text and progress of each slot after it one
			// place down, then hides slot 3. With slots 0 to 2 open and slot 1 removed, slot 2
			// moves to 1 and hidden slot 3 moves to 2, leaving slots 0 and 1.
			alarmMinus[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// We hide everything .. then shift everything back up
					int a = 0;
					if (v == alarmMinus[0])
						a = 0;
					else if (v == alarmMinus[1])
						a = 1;
					else if (v == alarmMinus[2])
						a = 2;
					else if (v == alarmMinus[3])
						a = 3;
					for (int i = a; i < 3; i++) {
						alarmDisp[i].setVisibility(alarmDisp[i + 1]
								.getVisibility());
						alarmBar[i].setVisibility(alarmBar[i + 1]
								.getVisibility());
						alarmMinus[i].setVisibility(alarmMinus[i + 1]
								.getVisibility());
						if (i < 2)
							alarmPlus[i].setVisibility(alarmPlus[i + 1]
									.getVisibility());
						else if (i == 2) {
							alarmPlus[i].setVisibility(View.GONE);
						}
						alarmDisp[i].setText(alarmDisp[i + 1].getText());
						// setProgress fires onProgressChanged, so the labels are recomputed by
						// updateAllBars as each slot shifts.
						alarmBar[i].setProgress(alarmBar[i + 1].getProgress());
					}
					alarmPlus[2].setVisibility(View.GONE);
					alarmMinus[3].setVisibility(View.GONE);
					alarmBar[3].setVisibility(View.GONE);
					alarmDisp[3].setVisibility(View.GONE);
					// Removing slot 0 would otherwise leave no row when it was the only one, so
					// slot 0 is forced back, reset to no alarm.
					if (a == 0) {
						alarmMinus[0].setVisibility(View.VISIBLE);
						alarmBar[0].setVisibility(View.VISIBLE);
						alarmDisp[0].setVisibility(View.VISIBLE);
						alarmBar[0].setProgress(0);
					}
				}
			});
			// Each change on any bar relabels all four and updates the sync checkbox's visibility.
			alarmBar[i].setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seek,
								int progress, boolean fromUser) {
							updateAllBars();
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
						}

					});
		}

		for (int i = 0; i < 4; i++) {
			// A stored -1 means no alarm; ProgressBar clamps -1 to its minimum, which decodes as
			// no alarm as well.
			long aAlarm = eventObj.getAlarm(i);
			if (aAlarm == -1) {
				alarmBar[i].setProgress(-1);
			} else if (aAlarm == 0) {
				alarmBar[i].setProgress(12);
			} else {
				// Minutes are encoded back into progress as (m / 5) * 4 + 24, so 15 gives 3 * 4 +
				// 24 = 36, which updateAllBars decodes back to 15.
				alarmBar[i].setProgress((int) ((aAlarm / 5) * 4 + 24));
			}
			// Only slots holding an alarm are reopened here, so the rows shown match the stored
			// alarms, apart from slot 0, which is always visible.
			if (aAlarm != -1) {
				alarmBar[i].setVisibility(View.VISIBLE);
				alarmDisp[i].setVisibility(View.VISIBLE);
				alarmMinus[i].setVisibility(View.VISIBLE);
				if (i < 3)
					alarmPlus[i].setVisibility(View.VISIBLE);
			}
		}

		CheckBox sCheck = (CheckBox) findViewById(R.id.alarmsync);
		if (eventObj.getSync()) {
			sCheck.setChecked(true);
		} else {
			sCheck.setChecked(false);
		}

		eeventfullday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Checking full day disables the end date and both time fields and hides every
				// alarm row; unchecking shows all four rows, whichever were open before.
				boolean b = !arg1;
				eeventdateend.setEnabled(b);
				eeventdateend.setEnabled(b);
				eeventstart.setEnabled(b);
				eeventend.setEnabled(b);
				for (int i = 0; i < 4; i++) {
					alarmBar[i].setVisibility(b ? View.VISIBLE : View.GONE);
					alarmDisp[i].setVisibility(b ? View.VISIBLE : View.GONE);
					alarmMinus[i].setVisibility(b ? View.VISIBLE : View.GONE);
					if (i < 3)
						alarmPlus[i].setVisibility(b ? View.VISIBLE : View.GONE);
				}
			}
		});
		// Setting the stored value runs the listener above only when it changes the box's state.
		eeventfullday.setChecked(eventObj.getFullDay());
		// end to keep track of # alarms ---------------------------------------------------------------------------------

		// perform edit time:
		eeventstart.setInputType(InputType.TYPE_NULL);
		eeventstart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// showDialog builds each dialog once through onCreateDialog and then reuses it, so
				// later openings show the dialog's last state, not the current int fields.
				showDialog(TIME_DIALOG_ID);
			}
		});

		// perform edit time Event on focus
		eeventstart.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(TIME_DIALOG_ID);
				}
			}
		});

		eeventend.setInputType(InputType.TYPE_NULL);
		eeventend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID1);
			}
		});

		// perform edit time Event on focus
		eeventend.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(TIME_DIALOG_ID1);
				}
			}
		});
		// setup the date
		eeventdate.setInputType(InputType.TYPE_NULL);
		eeventdate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Code to open date viewer:
				showDialog(DATE_DIALOG_ID);
			}
		});

		// perform edit event on focus
		eeventdate.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Code to open date viewer
					showDialog(DATE_DIALOG_ID);
				}
			}
		});

		// setup the date
		eeventdateend.setInputType(InputType.TYPE_NULL);
		eeventdateend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID2);
			}
		});

		// perform edit event on focus
		eeventdateend.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(DATE_DIALOG_ID2);
				}
			}
		});
		
		// The color field is read-only too; a click or gaining focus opens the color picker
		// through changeColor.
		ecolor.setInputType(InputType.TYPE_NULL);
		ecolor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeColor();
			}
		});

		// perform edit event on focus
		ecolor.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					changeColor();
				}
			}
		});

		// Save Button
		b1.setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
				boolean fullDay = eeventfullday.isChecked();
				Date dstart = new Date();
				Date dend = new Date();

				// Day 1 first, for the same month-rollover reason as in the date listener; only
				// the date, hour and minute are set, so seconds and milliseconds come from the
				// current clock.
				dstart.setDate(1);
				dend.setDate(1);
				dstart.setYear(year - 1900);
				dend.setYear(year1 - 1900);
				dstart.setMonth(month);
				dend.setMonth(month1);
				dstart.setDate(day);
				dend.setDate(day1);
				dstart.setHours(hour);
				dend.setHours(hour1);
				dstart.setMinutes(minute);
				dend.setMinutes(minute1);
				
				// Frequency positions 4, 5 and 6 are refused when the start day is after the 28th,
				// with a toast, and nothing is saved.
				int fN = efrequency.getSelectedItemPosition();
				if ( (fN == 4 || fN == 5 || fN == 6) && day > 28 ){
					Toast.makeText(
							context,
							"You tried to set a monthly event on a date that does not occur every month.  The date selected must be the 28th or earlier.",
							Toast.LENGTH_LONG).show();
					return;
				}

				// For a full-day event the clock times are replaced below, so the end-before-start
				// check applies only to timed events.
				if (!fullDay && (dstart.getTime() > dend.getTime())) {
					Toast.makeText(getApplicationContext(),
							"The event must end after it starts", Toast.LENGTH_LONG)
							.show();
					return;
				}
				// A new object is built; id, author, business, link ID and share value are carried
				// over from the loaded event, and the rest comes from the form.
				CalendarEvent cal = new CalendarEvent();
				cal.setBusiness(eventObj.getBusiness());
				cal.setLinkID(eventObj.getLinkID());
				cal.setEventname(eeventname.getText().toString());
				cal.setEventDetails(eeventdet.getText().toString());
				cal.setFullDay((boolean) eeventfullday.isChecked());
				cal.setEventType("");
				// The spinner's display text is stored as the type, so the fixed entry saves as
				// "Alarm", which the case-insensitive check on load maps back to position 1.
				cal.setEventType(eeventType.getSelectedItem().toString());
				for (int i = 0; i < 4; i++) {
					// Hidden slots save as -1; visible ones decode their progress the same way
					// updateAllBars labels them.
					if (alarmBar[i].getVisibility() != View.VISIBLE) {
						cal.setAlarm(i, -1);
					} else { // Visible:
						int progress = alarmBar[i].getProgress();
						int l = 0;
						if (progress < 12)
							l = -1;
						else if (progress < 24)
							l = 0;
						else {
							progress -= 24;
							int nLengthAway = (int) Math.floor(progress / 4) * 5;
							l = nLengthAway;
						}
						cal.setAlarm(i, l);
					}
				}
				// Full-day events are saved as 12:00 to 13:00 on their start and end dates,
				// whatever the time fields show.
				if (fullDay) {
					dstart.setHours(12);
					dstart.setMinutes(0);
					dend.setHours(13);
					dend.setMinutes(0);
				}
				// The event date and the event time both take the start time in milliseconds.
				cal.setEventDate(dstart.getTime());
				cal.setEventTime(dstart.getTime());
				cal.setEventEnd(dend.getTime());
				cal.setRepeat(erepeat.isChecked());
				cal.setFrequency(efrequency.getSelectedItemPosition());
				cal.setAuthor(eventObj.getAuthor());
				cal.setId(eventObj.getId());
				cal.setEventShare(eventObj.getEventShare());
				try {
					cal.setColor((Integer) ecolor.getTag());
				} catch (Exception e) {
					e.printStackTrace();
				}

				CheckBox cSync = (CheckBox) findViewById(R.id.alarmsync);
				if (cSync.isChecked())
					cal.setSync(true);
				else
					cal.setSync(false);
				cal.setEventContact(eeventcontact.getText().toString());
				cal.setLocation(elocation.getText().toString());
				// Any exception from EventEdited is swallowed and the activity finishes anyway.
				try {
					Utility.EventEdited(cal,
							getApplicationContext());
				} catch (Exception e) {
				}
				finish();
			}
		});

		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		updateAllBars();

	}

	// listeners for above:
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			eeventstart.setText(pad(hour) + ":" + pad(minute));
		}
	};

	private TimePickerDialog.OnTimeSetListener timePickerListener1 = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour1,
				int selectedMinute1) {
			hour1 = selectedHour1;
			minute1 = selectedMinute1;
			eeventend.setText(pad(hour1) + ":" + pad(minute1));
		}
	};

	private DatePickerDialog.OnDateSetListener datePickerListener1 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year1 = selectedYear;
			month1 = selectedMonth;
			day1 = selectedDay;
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			@SuppressWarnings("deprecation")
			Date d = new Date();
			d.setHours(12);
			d.setDate(1);
			d.setYear(year1 - 1900);
			d.setMonth(month1);
			d.setDate(day1);
			eeventdateend.setText(sdf.format(d));
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id pairs a picker with its listener and opens it on the current start or end
		// values; an unknown id yields null.
		switch (id) {
		case TIME_DIALOG_ID:
			// time picker starts at the event start time
			return new TimePickerDialog(this, timePickerListener, hour, minute,
					false);
		case DATE_DIALOG_ID:
			// date picker starts at the event start date
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		case TIME_DIALOG_ID1:
			// time picker starts at the event end time
			return new TimePickerDialog(this, timePickerListener1, hour1,
					minute1, false);

		case DATE_DIALOG_ID2:
			// date picker starts at the event end date
			return new DatePickerDialog(this, datePickerListener1, year1,
					month1, day1);
		}
		return null;
	}

	/**
	 * Zero-pads to two digits for the HH:mm text, so 7 becomes "07".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	public void callMenu(View V) {
		int id = V.getId();
		// Opens the monthly, daily or weekly view according to the button's id; any other id does
		// nothing.
		if (id == R.id.Monthly) {
			startActivity(new Intent(this, MainActivity.class));
		} else if (id == R.id.Daily) {
			startActivity(new Intent(this, DailyActivity.class));
		} else if (id == R.id.Weekly) {
			startActivity(new Intent(this, WeeklyActivity.class));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Set by addType so that onResume turns the picker's color and label into a new stored type.
	 */
	boolean inAddType = false;
	
	public void addType(View v){
		inAddType = true;
		// The picker opens on black, and "withtext" is passed along with the color so it also
		// collects a label.
		ColorPickerActivity.selcolor = Color.rgb(0, 0, 0);
		Intent i = new Intent(EditActivity.this,
				net.obletra.calendar.ColorPickerActivity.class);
		i.putExtra("caption", "-");
		float[] hsv = new float[3];
		Color.colorToHSV(Color.rgb(0, 0, 0), hsv);
		i.putExtra("initialColor", hsv);
		i.putExtra("alpha", 255);
		i.putExtra("withtext", true);
		startActivity(i);
		return;
	}
	
	/**
	 * The index addresses the stored type list, not the spinner; after saving, the spinner is
	 * rebuilt without selecting anything.
	 */
	public void doDelType( final int pos){
		ArrayList<Type> list = Type.loadTypes(this);
		list.remove(pos);
		Type.saveTypes(this, list);
		populateTypes(false);
	}
	
	public void promptDelType( final int pos ){
		// Only the Yes button deletes; No closes the dialog without changes.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	doDelType(pos);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to remove this type?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
	}
	
	public void delType( final View v ){
		int p = eeventType.getSelectedItemPosition();
		if ( p > -1 ){
			// the first two spinner entries are not stored types
			p -= 2;
			promptDelType(p);
		}
	}
	
	public void populateTypes( boolean selectLast ){
		ArrayList<Type> list = Type.loadTypes(this);
		List<CharSequence> list2 = new ArrayList<CharSequence>();
		// These two fixed entries come first, which is why stored types sit at spinner position
		// index + 2 throughout this class.
		list2.add("-- Select");
		list2.add("Alarm");
		for ( int i = 0; i < list.size(); i++ ){
			list2.add(list.get(i).getName());
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				EditActivity.this,
				android.R.layout.simple_spinner_item, list2);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		eeventType.setAdapter(adapter);
		if ( selectLast ){
			final int lastPos = list2.size()-1;
			// Selecting the last entry is posted to run 50 ms later instead of right after
			// setAdapter; the selection then runs the item listener, which copies the new type's
			// color.
			eeventType.postDelayed(new Runnable() {
				@Override
				public void run() {
					eeventType.setSelection(lastPos, true);
				}
			}, 50);
		}
	}

	public void startAlert(Calendar calendar, int alarmN, boolean customSnooze) {
	}

}
