/*
 * Collects the fields of one calendar event, builds a CalendarEvent from them and passes it to
 * Utility.EventCreated. Intent extras seed the start date, start hour, share list, link and
 * initial name. Date and time pickers write into the start fields year/month/day/hour/minute and
 * the end fields year1/month1/day1/hour1/minute1, and saveEvent reads only these fields, not the
 * text boxes. The type spinner holds two fixed entries followed by the stored Type list, so
 * position p maps to Type index p-2. Colors and new types come back from ColorPickerActivity
 * through its static fields, which onResume reads according to the flag set before launch.
 */
package net.obletra.calendar;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Activity for event input and editing
 *
 */

public class EVENTActivity extends Activity {
	
	/**
	 * The activity itself, kept so anonymous listeners can pass it as a Context.
	 */
	Context ct;
	
	/**
	 * share is a "|"-separated list that saveEvent splits. A link of "0" or "" means no link: the
	 * view button is hidden and killMe is not set on save.
	 */
	private String share = "", link="0";
	/**
	 * Read from the intent and only forwarded to DailyActivity; saveEvent takes the business flag
	 * from MainActivity.business.
	 */
	private boolean business = false;
	/**
	 * Set by changeColor just before ColorPickerActivity starts, so onResume applies
	 * ColorPickerActivity.selcolor only after a color pick, then clears it.
	 */
	public boolean colorSel = false;
	
	/**
	 * Four alarm rows, each made of a bar, a label and a remove button; only rows 0 to 2 have an
	 * add button, because row 3 has no row after it to reveal.
	 */
	Button alarmPlus[] = new Button[3];
	Button alarmMinus[] = new Button[4];
	SeekBar alarmBar[] = new SeekBar[4];
	TextView alarmDisp[] = new TextView[4];
	
    /**
     * ecolor shows the chosen color as its background and stores it as an Integer tag, which
     * changeColor and saveEvent cast back.
     */
    EditText eeventname, eeventdet, eeventstart, eeventend, eeventdate, ecolor, eeventdateend, eeventcontact, elocation;
    CheckBox eeventfullday, erepeat;
    Spinner eeventType, efrequency;
    
    Date rawDate;
    TableRow hideFrequency;


	@Override
	protected void onResume() {
	    super.onResume();
	    if (colorSel) {
	    	ecolor.setTag(ColorPickerActivity.selcolor);
	    	ecolor.setBackgroundColor(ColorPickerActivity.selcolor);
	    	colorSel = false;
	    }
	    
	    // The add-type flow returns here with the label typed in the picker. An empty label adds
	    // nothing; otherwise the type is appended, saved, and the spinner is rebuilt with the new
	    // last entry selected.
	    if (inAddType) {
	    	int color = ColorPickerActivity.selcolor;
	    	String label = ColorPickerActivity.selLabel;
	    	if (!label.equals("")) {
	    		ArrayList<Type> types = Type.loadTypes(this);
		    	types.add(new Type(color, label));
		    	Type.saveTypes(this, types);
		    	populateTypes(true);
	    	}
	    	// Cleared in both cases so that a later resume, for example after a color pick, does
	    	// not add the type a second time.
	    	inAddType = false;
	    }
	}
	/**
	 * Seeds the picker with the current tag color both through the static selcolor and as an HSV
	 * extra, and sets colorSel so that onResume copies the result back.
	 */
	public void changeColor() {
		int colorSeek1 = (Integer)ecolor.getTag();
		colorSel = true;
		ColorPickerActivity.selcolor = colorSeek1;
	    Intent i = new Intent(EVENTActivity.this, ColorPickerActivity.class);
	    i.putExtra("caption", "-");
	    float[] hsv = new float[3];
	    Color.colorToHSV(colorSeek1, hsv);
	    i.putExtra("initialColor", hsv);
	    i.putExtra("alpha", 255);
	    startActivity(i);
	}

	
	/**
	 * Relabels all four rows from their progress and shows the sync checkbox only while at least
	 * one bar holds an alarm. Progress below 12 means no alarm, 12 to 23 means at event start, and
	 * from 24 every 4 steps add 5 minutes. For example, progress 40 gives 5*((40-24)/4) = 20
	 * minutes and progress 27 gives 0 minutes.
	 */
	void updateAllBars() {
		
		boolean alarms = false;

		for (int i=0; i<4; i++) {
			int progress = alarmBar[i].getProgress();
			if (progress >= 12)
				alarms = true;
			// A row's add button appears only once that row holds an alarm; the i < 3 check keeps
			// the index inside the three-element alarmPlus array.
			if (progress >= 12 && i < 3)
				alarmPlus[i].setVisibility(View.VISIBLE);
			
			if (progress<12) {
				alarmDisp[i].setText("No Alarm");				
			} else if (progress<24) {
				alarmDisp[i].setText("Alarm on event start");								
			} else {
				int mm = 5*((progress-24)/4);
				alarmDisp[i].setText(mm+" minutes before event");								
			}
			
		}
		
		CheckBox c = (CheckBox) findViewById(R.id.alarmsync);
		if (alarms == false) {
			c.setVisibility(View.GONE);
		} else {
			c.setVisibility(View.VISIBLE);			
		}
	}
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		ct = this;
		
		Log.e("CALENDAR", "here");
		setContentView(R.layout.activity_event);
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    // The dialog-style window is sized to the display width minus 40 pixels and centred.
	    params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
	    params.gravity = Gravity.CENTER;
	    getWindow().setAttributes(params);
		
		// get intent params
		Intent intentVars = getIntent();
	    String eventdate = intentVars.getStringExtra("eventdate");
	    int eventhour = intentVars.getIntExtra("eventhour", -1);
	    // The eventdate extra is expected as day, full month name and year; rawDate supplies the
	    // initial day, month, year and hour below.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
	    try {
	      rawDate = sdf.parse(eventdate);
		} catch (ParseException e1) {
		  e1.printStackTrace();
		}
	    share = intentVars.getStringExtra("share");
	    if (share==null) share = "";
	    link = intentVars.getStringExtra("link");
	    if (link == null) link = "0";
	    business = intentVars.getBooleanExtra("business", false);
	    
	    String c = intentVars.getStringExtra("content");
	    Log.e("CALENDAR", "GOT c "+c);
	    // Shared content longer than 127 characters is cut to its first 127 characters before it
	    // becomes the event name.
	    if (c!=null && c.length()>=128) {
	    	c = c.substring(0, 127);
	    }

	    
        CalendarEvent inputEvent = (CalendarEvent)getIntent().getSerializableExtra("eventobj");
        
	    // screen widgets
	    Button btnLogin = (Button) findViewById(R.id.login);
	    Button btnView = (Button) findViewById(R.id.sview);
	    Button btnCancelevent = (Button) findViewById(R.id.cancelevent);
	    
	    // editables
	    eeventdate = (EditText)findViewById(R.id.edate);
	    eeventdet = (EditText)findViewById(R.id.edetails);
	    eeventcontact = (EditText)findViewById(R.id.econtact);
	    elocation = (EditText)findViewById(R.id.elocation);
	    eeventend = (EditText)findViewById(R.id.eend);
	    eeventname = (EditText)findViewById(R.id.ename);
	    eeventstart = (EditText)findViewById(R.id.estart);
	    ecolor = (EditText)findViewById(R.id.ecolor);
	    // Default navy color. The tag must hold an Integer from the start, because changeColor
	    // casts it without a check.
	    ecolor.setTag(Color.rgb(0, 0, 128));
	    ecolor.setBackgroundColor(Color.rgb(0, 0, 128));

	    
	    eeventdateend = (EditText)findViewById(R.id.edateend);
	    
	    // event type spinner
	    eeventType = (Spinner) findViewById(R.id.etype);
	    final Button bDelType = (Button) findViewById(R.id.btnDelType);
	    bDelType.setVisibility(View.GONE);
	    // Final copy of the content for the listener. When content was passed, choosing a type or
	    // Alarm leaves the name alone.
	    final String cFinal = c;
	    // This callback uses eeventfullday and alarmBar, which are assigned further down in
	    // onCreate. It relies on the spinner reporting its selection only after onCreate has
	    // returned.
	    eeventType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	        {
	        	// Positions 0 ("-- Select") and 1 ("Alarm") are fixed. The Type list is reloaded
	        	// on each selection and indexed at position-2, which is also the index delType
	        	// removes.
	        	if (position>=2) {
	        		ArrayList<Type> types = Type.loadTypes(ct);
	        		int c = types.get(position-2).getColor();
	        		ecolor.setTag(c);
	            	ecolor.setBackgroundColor(c);
	        		bDelType.setVisibility(View.VISIBLE);
	        		if (cFinal==null) {
		        		eeventname.setText(types.get(position-2).getName());
	        		}
	        	} else {
	        		bDelType.setVisibility(View.GONE);
	        	}
	        	// An Alarm entry needs only a name, a start date and time, and alarms, so every
	        	// other field and its label is hidden and full day is unchecked.
	        	if (position==1) {

	        		eeventfullday.setChecked(false);
	            	findViewById(R.id.lblContacts).setVisibility(View.GONE);
	            	eeventcontact.setVisibility(View.GONE);
	            	findViewById(R.id.lblDetails).setVisibility(View.GONE);
	            	eeventdet.setVisibility(View.GONE);
	            	findViewById(R.id.lblEndDate).setVisibility(View.GONE);
	            	eeventdateend.setVisibility(View.GONE);
	            	findViewById(R.id.lblEndTime).setVisibility(View.GONE);
	            	eeventend.setVisibility(View.GONE);
	            	findViewById(R.id.lblFullDay).setVisibility(View.GONE);
	            	eeventfullday.setVisibility(View.GONE);
	            	findViewById(R.id.lblLocation).setVisibility(View.GONE);
	            	elocation.setVisibility(View.GONE);
	            	
	            	// An untouched first bar is raised to 12 so that an Alarm entry rings at its
	            	// start by default.
	            	if (alarmBar[0].getProgress() == 0) {
	            		alarmBar[0].setProgress(12);
	            	}
	            	
	            	if (cFinal == null) {
			    		eeventname.setText("Alarm");	            		
	            	}
	            	
	        	} else {
	            	findViewById(R.id.lblContacts).setVisibility(View.VISIBLE);
	            	eeventcontact.setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblDetails).setVisibility(View.VISIBLE);
	            	eeventdet.setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblEndDate).setVisibility(View.VISIBLE);
	            	eeventdateend.setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblEndTime).setVisibility(View.VISIBLE);
	            	eeventend.setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblFullDay).setVisibility(View.VISIBLE);
	            	eeventfullday.setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblLocation).setVisibility(View.VISIBLE);
	            	elocation.setVisibility(View.VISIBLE);
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent)
	        {
	        }
	    });
		// The adapter has to be filled before the setSelection call below can pick a stored
		// position.
		populateTypes(false);

	    eeventfullday = (CheckBox)findViewById(R.id.efullday);
	    
	    // Remember last set values
	    int initialEventType = 0;
	    // The file holds two ints written by saveEvent: a constant 1 followed by the last spinner
	    // position. The first read skips the 1. A missing file throws an IOException, which is
	    // logged, and the value stays 0.
	    try {
	      FileInputStream fis = ct.openFileInput(MainActivity.author + ".default_cal_type");
	      ObjectInputStream ois = new ObjectInputStream(fis);
	      initialEventType = ois.readInt();
	      initialEventType = ois.readInt();
	      ois.close();
	      fis.close();
	    }
	    catch(IOException e) {
	      e.printStackTrace();
	    }
	    
	    // Position 0 is the placeholder, so without a saved choice the spinner starts at 3, which
	    // is stored type 1.
	    if (initialEventType == 0) {
	    	initialEventType = 3;
	    }
	    eeventType.setSelection(initialEventType);
	    
	    // A full-day event takes no times or alarms: the end date and both time fields are
	    // disabled, and every alarm control is hidden. Unchecking shows all four rows and all
	    // three add buttons again.
	    eeventfullday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
            	eeventdateend.setEnabled(!isChecked);
                eeventstart.setEnabled(!isChecked);
                eeventend.setEnabled(!isChecked);
                
            	for (int i=0; i<4; i++) {
                	alarmBar[i].setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                	alarmDisp[i].setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                	alarmMinus[i].setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                	if (i<3) {
                		alarmPlus[i].setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                	}
            	}            	
            	
            }
        });

	    
	    // repeater and frequency
	    efrequency = (Spinner)findViewById(R.id.efrequency);
		hideFrequency = (TableRow)findViewById(R.id.rowFrequency);
	    erepeat = (CheckBox)findViewById(R.id.erepeat);
	    // The frequency row stays hidden until repeat is checked.
	    hideFrequency.setVisibility(View.GONE);
	    erepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked) {
	        		hideFrequency.setVisibility(View.VISIBLE);
	        	} else {
	        		hideFrequency.setVisibility(View.GONE);
	        	}
	        	
	        }
	    });
	    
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
	    
	    // Initially only row 0 shows its bar, label and remove button. Its add button stays hidden
	    // until updateAllBars sees an alarm on it.
	    alarmPlus[0].setVisibility(View.GONE);
	    for (int i=1; i<4; i++) {
	    	alarmDisp[i].setVisibility(View.GONE);
	    	if (i<3) {
	    		alarmPlus[i].setVisibility(View.GONE);
	    	}
	    	alarmMinus[i].setVisibility(View.GONE);
	    	alarmBar[i].setVisibility(View.GONE);
	    }
	    
	    for (int i=0; i<4; i++) {
	    	
	    	if (i<3) {
		    	// The clicked row is found by comparing the view with the array entries. The next
		    	// row is shown with progress 0, and it gets its own add button unless it is row 3.
		    	alarmPlus[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						int cur=0;
						
						if (v == alarmPlus[1]) {
							cur = 1;
						} else if (v == alarmPlus[2]) {
							cur = 2;
						}
						
						int toShow = cur+1;
						alarmBar[toShow].setVisibility(View.VISIBLE);
						alarmBar[toShow].setProgress(0);
						alarmMinus[toShow].setVisibility(View.VISIBLE);
						
						if (toShow!=3) {
							alarmPlus[toShow].setVisibility(View.VISIBLE);
						}
						alarmDisp[toShow].setVisibility(View.VISIBLE);
					}
				});
	    	}

	    	// Removing a row shifts every lower row up by copying its visibility, text and
	    	// progress, then hides row 3. For example, with rows 0 to 2 shown, removing row 1
	    	// copies row 2 into row 1 and the hidden row 3 into row 2. Removing row 0 re-shows row
	    	// 0 with progress 0, so the first row never disappears.
	    	alarmMinus[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					int cur=0;
					if (v == alarmMinus[1]) {
						cur = 1;
					} else if (v == alarmMinus[2]) {
						cur = 2;
					} else if (v == alarmMinus[3]) {
						cur = 3;
					}
					
					for (int j=cur; j<3; j++) {
						alarmDisp[j].setVisibility(alarmDisp[j+1].getVisibility());
						alarmBar[j].setVisibility(alarmBar[j+1].getVisibility());
						alarmMinus[j].setVisibility(alarmMinus[j+1].getVisibility());
						if (j<2) {
							alarmPlus[j].setVisibility(alarmPlus[j+1].getVisibility());
						} else if (j==2) {
							alarmPlus[j].setVisibility(View.GONE);
						}
						alarmDisp[j].setText(alarmDisp[j+1].getText());
						// setProgress fires the bar listener, so labels and the sync checkbox are
						// recomputed during the shift.
						alarmBar[j].setProgress(alarmBar[j+1].getProgress());
					}
					
					alarmPlus[2].setVisibility(View.GONE);
					alarmMinus[3].setVisibility(View.GONE);
					alarmBar[3].setVisibility(View.GONE);
					alarmDisp[3].setVisibility(View.GONE);
					
					if (cur==0) { 
						alarmMinus[0].setVisibility(View.VISIBLE);
						alarmBar[0].setVisibility(View.VISIBLE);
						alarmDisp[0].setVisibility(View.VISIBLE);
						alarmBar[0].setProgress(0);
					}
				}
			});
	    	
	        // Any change on any bar recomputes all labels, because a single alarm decides whether
	        // the sync checkbox is shown.
	        alarmBar[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress,
	                    boolean fromUser) {
	            	updateAllBars();
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	        });
	    }
	    
	    // An eventhour of -1 means no hour was passed. The text is not padded, so 9 shows as
	    // "9:00".
	    if (eventhour>=0) {
	    		eeventstart.setText(eventhour + ":00");
	    		hour = eventhour;
	    	}
	    
	    eeventdate.setText(eventdate);
	      
	    // set date values	      
	    day = rawDate.getDate();
	    month = rawDate.getMonth();
	    year = rawDate.getYear() + 1900;
	    // This overwrites the value set above. Without an hour extra it takes the hour of the
	    // parsed date until a time is picked.
	    hour = eventhour >= 0 ? eventhour : rawDate.getHours();
	    minute = 0;

	    // The end date and time start equal to the start, so an unchanged form passes the
	    // end-after-start check.
	    day1 = day;
	    month1 = month;
	    year1 = year;
	    hour1 = eventhour >= 0 ? eventhour : rawDate.getHours();
	    minute1 = 0;
	      
	    final Intent backIntent = new Intent(this, MainActivity.class);
	  
	    // Start time pickerDialog
	    eeventstart.setInputType(InputType.TYPE_NULL);
	    eeventstart.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        showDialog(TIME_DIALOG_ID);
	      }
	    });
	    eeventstart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus) {
	          showDialog(TIME_DIALOG_ID);
	        }
	      }
	    });
	    
	    // Vary TimeDialog for different boxes
	    eeventend.setInputType(InputType.TYPE_NULL);
	    eeventend.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        showDialog(TIME_DIALOG_ID1);
	      }
	    });
	    eeventend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus) {
	          showDialog(TIME_DIALOG_ID1);
	        }
	      }
	    });

	    // Start dateDialog
	    eeventdate.setInputType(InputType.TYPE_NULL);
	    eeventdate.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        showDialog(DATE_DIALOG_ID);
	      }
	    });
	    eeventdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus) {
	          showDialog(DATE_DIALOG_ID);
	        }
	      }
	    });
	      
	    // Vary DateDialog for different boxes
	    eeventdateend.setInputType(InputType.TYPE_NULL);
	    eeventdateend.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        showDialog(DATE_DIALOG_ID2);
	      }
	    });
	    eeventdateend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus) {
	          showDialog(DATE_DIALOG_ID2);
	        }
	      }
	    });


	    ecolor.setInputType(InputType.TYPE_NULL);
	    ecolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	changeColor();
			}
		});
	    ecolor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	      public void onFocusChange(View v, boolean hasFocus) {
	    	  if (hasFocus) {
	    		  changeColor();
	    	  }
	      }
	    });
	    
	    // The view button appears only for a linked event.
	    if (link.equals("0") || link.equals("")) {
	    	btnView.setVisibility(View.GONE);
	    } else {
	    	btnView.setVisibility(View.VISIBLE);
	    }
	    
	    btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveEvent returns false after a validation toast, and then no navigation
				// happens. saveEvent itself sets killMe to true for linked events, and this
				// handler sets it back to false before opening the day view.
				if(saveEvent()== true) {
					
					MainActivity.killMe  = false;

					// jump to daily view
				    Intent returnIntent = new Intent(ct, DailyActivity.class);
				    returnIntent.putExtra("business", business);
						returnIntent.putExtra("year", year);
						returnIntent.putExtra("month", month);
						returnIntent.putExtra("day", day);
					ct.startActivity(returnIntent);
				
				}
			}
		});
	    
      // Save the event
      btnLogin.setOnClickListener(new View.OnClickListener() {
    	  @Override
    	  public void onClick(View arg0) {
    		  // The result is ignored; on a failed check the toast is shown and the form stays
    		  // open.
    		  saveEvent();
    	  };
      });
	  
      btnCancelevent.setOnClickListener(new View.OnClickListener() {
    	  @Override
    	  public void onClick(View arg0) {
    		  // Cancel starts MainActivity without finishing this activity or saving anything.
    		  startActivity(backIntent);
    	  };
      });
      
      // Sets the initial "No Alarm" labels and hides the sync checkbox before any bar is moved.
      updateAllBars();
      
      if (c!=null) {
    	  eeventname.setText(c);
      }
      
		
	}
		
	/**
	 * Validates the form, builds the CalendarEvent, hands it to Utility.EventCreated and finishes.
	 * It returns false only when a validation check fails.
	 */
	public boolean saveEvent() {
		
		boolean isFullDay = eeventfullday.isChecked();
    	int isAlarm = (eeventType.getSelectedItemPosition()==1?1:0);
		
	    int et = eeventType.getSelectedItemPosition();			    		
	    try {
	      // The type position is saved before validation, so it is remembered even when the save
	      // is rejected. The leading 1 matches the value onCreate skips.
	      FileOutputStream fos = ct.openFileOutput(MainActivity.author + ".default_cal_type", Context.MODE_PRIVATE);
	      ObjectOutputStream oos = new ObjectOutputStream(fos);
	      oos.writeInt(1);
	      oos.writeInt(et);
	      oos.close();
	      fos.close();
	    }
	    catch(IOException e) {
	      e.printStackTrace();
	    }
			
		Date selectedDatetime = new Date();
		Date selectedDateTimeEnd = new Date();

		
		// The day is set to 1 before the year and month so that no rollover occurs. For example,
		// on the 31st, setting the month to February would otherwise spill into March. Seconds and
		// milliseconds keep the values of the current clock.
		selectedDatetime.setDate(1);
		selectedDateTimeEnd.setDate(1);
		selectedDatetime.setYear(year-1900);
		selectedDateTimeEnd.setYear(year1-1900);
		
		selectedDatetime.setMonth(month);
		selectedDateTimeEnd.setMonth(month1);
		
		selectedDatetime.setDate(day);
		selectedDateTimeEnd.setDate(day1);
		
		selectedDatetime.setHours(hour);
		selectedDateTimeEnd.setHours(hour1);
		selectedDatetime.setMinutes(minute);
		selectedDateTimeEnd.setMinutes(minute1);

 	    
				
		// Frequency positions 4, 5 and 6 are treated as monthly, so a start on the 29th, 30th or
		// 31st is rejected with a toast.
		int intFreq = efrequency.getSelectedItemPosition();
		if ((intFreq == 4 || intFreq == 5 || intFreq == 6) && day>28) {
			Toast.makeText(ct, "You tried to set a monthly event on a date that does not occur every month.  The date selected must be the 28th or earlier.", Toast.LENGTH_LONG).show();
            return false;
		}
				
		// Alarm entries ignore the end fields; the end is the start plus 3,600,000 ms, which is
		// one hour.
		if (isAlarm==1)
			selectedDateTimeEnd = new Date(selectedDatetime.getTime()+1000*60*60);
		
		// Full-day events skip the order check, and their times are then fixed to 12:00 to 13:00
		// on their start and end dates.
		if (!isFullDay && selectedDatetime.getTime()>selectedDateTimeEnd.getTime()) {
	      Toast.makeText(getApplicationContext()
	        , "The event must end after it starts", Toast.LENGTH_LONG).show();
          return false;
		} 
		
			
		CalendarEvent ce = new CalendarEvent();
		ce.setEventname(eeventname.getText().toString());
		ce.setEventDetails(eeventdet.getText().toString());
		ce.setFullDay(eeventfullday.isChecked());
		ce.setEventType("");
		if (isAlarm == 1)
			ce.setEventType("alarm");
		else
			ce.setEventType(eeventType.getSelectedItem().toString());
		ce.setRepeat(erepeat.isChecked());
		ce.setFrequency(efrequency.getSelectedItemPosition());
		if (isFullDay) {
			selectedDatetime.setHours(12);
			selectedDatetime.setMinutes(0);
			selectedDateTimeEnd.setHours(13);
			selectedDateTimeEnd.setMinutes(0);
		}
		// Date and time are stored as the same millisecond value.
		ce.setEventDate(selectedDatetime.getTime());
		ce.setEventTime(selectedDatetime.getTime());

		ce.setEventEnd(selectedDateTimeEnd.getTime());

		ce.setLinkID(link);
		ce.setBusiness(MainActivity.business); // Set private or business
		ce.setEventContact(eeventcontact.getText().toString());
		ce.setLocation(elocation.getText().toString());
		
		CheckBox synccheck = (CheckBox) findViewById(R.id.alarmsync);
		if (synccheck.isChecked()) {
			ce.setSync(true);
		} else {
			ce.setSync(false);
		}
		
		// A failed cast is logged, and the event keeps whatever color CalendarEvent sets by
		// default.
		try {
			ce.setColor((Integer)ecolor.getTag());
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Hidden rows are stored as -1. Visible rows use the same mapping as updateAllBars; for
		// example, progress 30 gives 5*(6/4) = 5 minutes. A visible row below 12 also stores -1.
		for (int i=0; i<4; i++) {
			if (alarmBar[i].getVisibility() == View.VISIBLE) {

				int progress = alarmBar[i].getProgress();
				int min = -1; // no alarm
				
				if (progress<12) {
					min = -1;				// no alarm
				} else if (progress<24) {
					min = 0; 				// on event start
				} else {
					int mm = 5*((progress-24)/4);
					min = mm;				// mins before start
				}
				
				ce.setAlarm(i,min);
				
			} else {
				ce.setAlarm(i,-1L);
			}
		}
		
		try {
			// The creation time is the moment of saving, not the event time.
			long created = (new Date()).getTime();

        	String[] sSplit = share.split("\\|");
        	ArrayList<String> al = new ArrayList<String>();
        	for (int i=0; i<sSplit.length; i++)
        		al.add(sSplit[i]);
        	
        	ce.setEventShare(al);
        	Utility.EventCreated(created, MainActivity.author, ce, getApplicationContext());

			// Info has been entered correctly
			if (!link.equals("0") && !link.equals("")) {
				MainActivity.killMe = true;
			}

			// Finish runs only when EventCreated does not throw. After a FileNotFoundException the
			// form stays open, but the method still returns true.
			finish();
			
        
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		}
		
		return true;
	}
	
	
	
	// timepicker dialog
    static final int TIME_DIALOG_ID = 999;
    static final int TIME_DIALOG_ID1 = 99;
	
    // datepicker dialog
    static final int DATE_DIALOG_ID = 899;
    static final int DATE_DIALOG_ID2 = 898;
  
  /**
   * Managed dialogs are created once per id and cached, so the values passed here are read only on
   * the first showDialog call for that id.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case TIME_DIALOG_ID:
      return new TimePickerDialog(this, timePickerListener, hour, minute,
          false);
        
    case DATE_DIALOG_ID:
      return new DatePickerDialog(this, datePickerListener, year, month, day);
      
      // Vary values for dialogs
    case DATE_DIALOG_ID2:
        return new DatePickerDialog(this, datePickerListener1, year1, month1, day1);
        
    case TIME_DIALOG_ID1:
        return new TimePickerDialog(this, timePickerListener1, hour1, minute1,
                false);  
        
    }
    return null;
  }

  // updates the date in the TextBox
  int year, month, day;
  int year1, month1, day1;

  /**
   * Picking a start date also copies it into the end date and its text box, so the end never stays
   * before a newly chosen start date.
   */
  private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int selectedYear,
        int selectedMonth, int selectedDay) {
		  year = selectedYear;
		  month = selectedMonth;
		  day = selectedDay;
		  // The text uses a numeric month, unlike the full-month-name format parsed from the
		  // intent. Only the int fields are saved, so this format is for display.
		  SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		  Date date = new Date();
		  date.setHours(12);
		  date.setDate(1);
		  // Day set to 1 first for the same rollover reason as in saveEvent; the hour of 12 only
		  // affects this display Date.
		  date.setYear(year-1900);
		  date.setMonth(month);
		  date.setDate(day);
		  eeventdate.setText(df.format(date));
		  
		// Current set to do same for end date to be same day as start
		  year1 = selectedYear;
		  month1 = selectedMonth;
		  day1 = selectedDay;
		  eeventdateend.setText(df.format(date));
    }
  };
  
  /**
   * Changes only the end date fields and their text box.
   */
  private DatePickerDialog.OnDateSetListener datePickerListener1 = new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int selectedYear,
	        int selectedMonth, int selectedDay) {
			  year1 = selectedYear;
			  month1 = selectedMonth;
			  day1 = selectedDay;
			  SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
			  Date date = new Date();
			  date.setHours(12);
			  date.setDate(1);
			  date.setYear(year1-1900);
			  date.setMonth(month1);
			  date.setDate(day1);
			  eeventdateend.setText(df.format(date));
	    }
	  };
  
  // Set time for text boxes
  int hour, minute;
  /**
   * Stores the start time for saveEvent and shows it zero-padded, for example 9 and 5 as "09:05".
   */
  private TimePickerDialog.OnTimeSetListener timePickerListener =
      new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour,
            int selectedMinute) {
          hour = selectedHour;
          minute = selectedMinute;
          // set current time into textview
          eeventstart.setText(new StringBuilder().append(pad(hour))
        		  .append(":").append(pad(minute)));
          
        }
      };
  // set time for second textBox
  int hour1, minute1;
  /**
   * Same as the start listener, but writes the end time fields and the end box.
   */
  private TimePickerDialog.OnTimeSetListener timePickerListener1 =
      new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour1,
            int selectedMinute1) {
          hour1 = selectedHour1;
          minute1 = selectedMinute1;
          // set current time into textview
          eeventend.setText(new StringBuilder().append(pad(hour1)).append(":")
          .append(pad(minute1)));
          
        }
      };
  /**
   * Adds a leading zero to one-digit values: 7 gives "07", while 12 stays "12".
   */
  private static String pad(int c) {
    return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
  }
  /**
   * Marks that the picker was opened to create a type, so onResume reads selLabel instead of
   * applying a color.
   */
  boolean inAddType = false;
	/**
	 * Opens the picker in text mode, starting from black, so that a label and a color come back
	 * together through ColorPickerActivity's static fields.
	 */
	public void addType(View v) {
		inAddType = true;
		ColorPickerActivity.selcolor = Color.rgb(0, 0, 0);
	    Intent i = new Intent(EVENTActivity.this, ColorPickerActivity.class);
	    i.putExtra("caption", "-");
	    float[] hsv = new float[3];
	    Color.colorToHSV(Color.rgb(0, 0, 0), hsv);
	    i.putExtra("initialColor", hsv);
	    i.putExtra("alpha", 255);
	    i.putExtra("withtext", true);
	    startActivity(i);
	}
	
	/**
	 * pos is an index into the stored Type list, not a spinner position. Rebuilding the adapter
	 * resets the spinner selection.
	 */
	public void doDelType(final int pos) {
		ArrayList<Type> types = Type.loadTypes(this);
		types.remove(pos);
    	Type.saveTypes(this, types);
    	populateTypes(false);
	}
	/**
	 * Deletion happens only when Yes is pressed; No and dismissal leave the list unchanged.
	 */
	public void promptDelType(final int pos) {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	doDelType(pos);
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to remove this type?").setPositiveButton("Yes", dialogClickListener)
	        .setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Only stored types, at spinner position 2 and above, can be deleted; the two fixed entries
	 * are ignored.
	 */
	public void delType(View v) {
		int pos = eeventType.getSelectedItemPosition();
		if (pos>1) promptDelType(pos-2);
	}
	
	/**
	 * The list order, two fixed entries followed by the stored types in file order, is what every
	 * position-2 lookup depends on.
	 */
	public void populateTypes(boolean select_last) {
    	ArrayList<Type> types = Type.loadTypes(this);
		List<String> list = new ArrayList<String>();
    	list.add("-- Select");
        list.add("Alarm");
    	for (int i=0; i<types.size(); i++) {
    		list.add(types.get(i).getName());
    	}
    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
   	            android.R.layout.simple_spinner_item, list);
   	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   	    eeventType.setAdapter(dataAdapter);
   	    
   	    if (select_last) {
   	    	final int last = list.size()-1;
   	    	// select the newly added type once the spinner has taken the new adapter
   	    	eeventType.postDelayed(new Runnable() {
   	    		public void run() {
   	    			eeventType.setSelection(last, true);
   	    		}
   	    	}, 50);
   	    }
	}
	
}
