/*
 * Shows one calendar event, received as a serialized extra, and lets the user edit its four alarm
 * offsets through seek bars, open the edit, share, delete, calendar or conversation screens, or
 * snooze it. When started with the wake flag it becomes the ringing alarm screen: it turns the
 * display on over the lock screen, holds a wake lock, plays a ringtone, and finishes on a
 * clear-alarm broadcast, releasing all of these when it ends. Saving goes through okClick, which
 * converts bar positions back to minutes, moves a dismissed repeating event to its next
 * occurrence, and stores it under the viewing user by temporarily swapping the shared
 * MainActivity.author. onCreate runs before onResume, which overwrites the OK button label that
 * bar setup may have changed.
 */
package net.obletra.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ViewActivity extends Activity {

	/**
	 * The event being shown; onResume replaces it with a fresh copy from storage after linking,
	 * and okClick and onSnooze change it in place before saving.
	 */
	public CalendarEvent obj;
	/**
	 * True when started with the wake extra; it selects the ringing path in onCreate, onResume,
	 * onPause and okClick.
	 */
	public boolean isAlarmRinging = false;
	/**
	 * Profile the event is stored under when it differs from the current one; empty means
	 * MainActivity.author is used as it is. Each storage call swaps this into MainActivity.author
	 * and restores the old value afterwards.
	 */
	public String viewingUser = "";
	/**
	 * Conversation link id sent by openConvo and the add-photo broadcast; it is refreshed from obj
	 * after the reload in onResume.
	 */
	private String link = "0";
	Context context;
	KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock wakeLock;
	Ringtone ringtone = null;
	/**
	 * Set when the user agrees to link the event in showMenu, so the next onResume reloads obj and
	 * picks up the new link id.
	 */
	boolean afterUpdate = false;
	/**
	 * Events whose author is regional are read-only: the menu and alarm controls are hidden and
	 * okClick only closes the screen.
	 */
	boolean isPublic = false;

	/**
	 * The four alarm slots share index i across these arrays; plus button i reveals slot i+1, so
	 * the last slot has no plus button and this array holds one fewer.
	 */
	Button[] alarmPlus = new Button[3];
	Button[] alarmMinus = new Button[4];
	SeekBar[] alarmBar = new SeekBar[4];
	TextView[] alarmDisp = new TextView[4];
	public Button btnOk;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// reopen from update and need to update profile
		if(afterUpdate){
			// Storage lookups are keyed by MainActivity.author, so the viewing user is swapped in
			// for the reload and the previous value is restored even when the read fails.
			String tempUser = MainActivity.author;
			if(!viewingUser.equals(""))
				MainActivity.author = viewingUser;
			try {
				obj = Utility.getCalendarEvent(this, obj.getId(), obj.getAuthor());
			} catch (IOException e) {
				e.printStackTrace();
			}
			MainActivity.author = tempUser;
			link = obj.getLinkID();
			afterUpdate = false;
		}

		// The ringing screen is rebuilt on each resume, and onPause unregisters this receiver each
		// time, so it is registered here again.
		if (isAlarmRinging) {
		  registerReceiver(onClearAlarm, new IntentFilter("SIMPClearAlarm"));
		  
		  final TableRow alarmRow = (TableRow) findViewById(R.id.tableRowAlarm);
		  alarmRow.setVisibility(View.GONE);
		  Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		  vibrate.vibrate(2000);
		  
		  final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		  // A non-null ringtone was already started on an earlier resume, so it is not restarted.
		  if(ringtone == null){
			  // select correct ringtone for event
			  if(obj.getBusiness() && !MainActivity.ringToneBus.equals("")){
				  ringtone = RingtoneManager.getRingtone(this, Uri.parse(MainActivity.ringToneBus));
			  } else{
				  if(!obj.getBusiness() && !MainActivity.ringTone.equals("")){
					  ringtone = RingtoneManager.getRingtone(this, Uri.parse(MainActivity.ringTone));
				  }
			  }
			  
			  if(ringtone == null){
				  ringtone = RingtoneManager.getRingtone(this, alarmSound);
			  }
			  if(ringtone == null){
				  ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			  }
			  
			  ringtone.play();
		  }
		  MainActivity.setAllAlarms(this);
		  // Runs after onCreate, whose seek bar setup may have switched the label to Set; okClick
		  // checks for this Dismiss label before moving a repeating event to its next occurrence.
		  btnOk.setText("Dismiss");
		  
		  // While ringing, the menu and the calendar button are hidden, so the event cannot be
		  // edited, shared or deleted from this screen.
		  ImageButton bmore = (ImageButton) findViewById(R.id.bmore);
		  bmore.setVisibility(View.GONE);
		  Button conv = (Button) findViewById(R.id.btnGoToCalendar);
		  conv.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Log.e("CREATED ALARM", "ALARM CREATED");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view);

		Intent intent = getIntent();
		// Extras read here: eventobj (the event), user (owning profile), wake (alarm is ringing)
		// and fromconvo (opened from a conversation).
		obj = (CalendarEvent) intent.getSerializableExtra("eventobj");
		try{
			viewingUser = intent.getStringExtra("user");
		} catch( Exception e){ }
		if(viewingUser == null) viewingUser = "";
		isAlarmRinging =intent.getBooleanExtra("wake", false);
		boolean fromConvo = intent.getBooleanExtra("fromconvo", false);
		// The calendar button stays visible only when opened from a conversation without ringing;
		// the ringing case hides it later in onResume.
		boolean backCal = !fromConvo && !isAlarmRinging;

		Button snooze = (Button) findViewById(R.id.btnSnooze);
		snooze.setVisibility(View.GONE);

		if (isAlarmRinging) {
			snooze.setVisibility(View.VISIBLE);
			registerReceiver(onClearAlarm, new IntentFilter("SIMPClearAlarm"));
			// The window flags show this screen over the lock screen and turn the display on; the
			// wake lock and disabled keyguard keep it so while ringing and are undone in onPause
			// and onDestroy.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			keyguardLock = keyguard.newKeyguardLock("INFO");
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPCalendarAlarm");
			wakeLock.acquire();
			keyguardLock.disableKeyguard();
		}

		if(backCal){
			Button conv = (Button) findViewById(R.id.btnGoToCalendar);
			conv.setVisibility(View.GONE);
		}
		if(fromConvo){
			Button conv = (Button) findViewById(R.id.btnGoToConvo);
			conv.setVisibility(View.GONE);
		}
		Button convo = (Button) findViewById(R.id.btnGoToConvo);
		btnOk = (Button) findViewById(R.id.btnOk);
		final TextView date = (TextView) findViewById(R.id.edate);
		final TextView owner = (TextView) findViewById(R.id.eowner);
		final TextView details = (TextView) findViewById(R.id.edetails);
		final TextView contact = (TextView) findViewById(R.id.econtact);
		final TextView location = (TextView) findViewById(R.id.elocation);
		final TextView end = (TextView) findViewById(R.id.eend);
		final TextView eTitle = (TextView) findViewById(R.id.ename);
		final TextView start = (TextView) findViewById(R.id.estart);
		final TextView repeats = (TextView) findViewById(R.id.erepeat);

		SimpleDateFormat stringFormat = new SimpleDateFormat("dd-MMM-yyyy");
		if(obj!=null){
			Log.e("ALARM", "NOT NULL EVENT");

			// The date shown is the next occurrence from MainActivity.getNextEventDate, and the
			// end keeps the stored duration; a next occurrence at 23:00 lasting two hours
			// therefore ends on the following day.
			long nextDate = MainActivity.getNextEventDate(obj);
			java.text.DateFormat fmat = DateFormat.getDateFormat(this);
			String dateString = fmat.format(new Date(nextDate));
			long duration = obj.getEventEnd() - obj.getEventTime();
			String endDate = fmat.format(new Date(nextDate + duration));
			stringFormat = new SimpleDateFormat("EEEE");
			date.setText(stringFormat.format(new Date(nextDate)) + "\n" + dateString );
			// Times of day come from the stored start and end, not from the next occurrence.
			String startTime = DateFormat.getTimeFormat(this).format(new Date( obj.getEventTime()));
			String endTime = DateFormat.getTimeFormat(this).format(new Date( obj.getEventEnd()));
			if( obj.getFullDay() ){
				start.setText("Full Day");
				endTime = "";
				end.setText(endTime);
			} else{
				// The end date is added only when its formatted day differs from the start's, as
				// in the 23:00 example, which reads as date at time.
				if(endDate.equals(dateString))
					end.setText(endTime);
				else
					end.setText(endDate + " at " + endTime);
				start.setText(startTime);	
			}
			owner.setText(obj.getAuthor() + " - " + (obj.getBusiness() ? "Business":"Social") );
			details.setText(obj.getEventDetails());
			contact.setText(obj.getEventContact());
			eTitle.setText(obj.getEventname());
			if(obj.getRepeat()){
				// The stored frequency is used directly as an index into frequency_array.
				repeats.setText(  	getResources().getStringArray(R.array.frequency_array)[obj.getFrequency()]);
			}
			location.setText(obj.getLocation());

			// The conversation button appears only for a linked event, whose id is neither 0 nor
			// empty, that was not opened from a conversation.
			if(!obj.getLinkID().equals("0") &&  !obj.getLinkID().equals("")  && !fromConvo){
				convo.setVisibility(View.VISIBLE);
			} else{
				convo.setVisibility(View.GONE);
			}
			link = obj.getLinkID();
		}

		CheckBox sync = (CheckBox) findViewById(R.id.alarmsync);
		if(obj.getSync()){
			sync.setChecked(true);
		} else{
			sync.setChecked(false);
		}

		// create arrays for each view of each alarm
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

		// Start with only slot 0 shown, without its plus button; slots holding stored alarms are
		// revealed further down.
		alarmPlus[0].setVisibility(View.GONE);
		for(int i = 1; i < 4; i++){
			alarmDisp[i].setVisibility(View.GONE);
			if(i<3) alarmPlus[i].setVisibility(View.GONE);
			alarmMinus[i].setVisibility(View.GONE);
			alarmBar[i].setVisibility(View.GONE);
		}	

		for(int i = 0; i < 4; i++){
			if(i < 3){
				alarmPlus[i].setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View arg0) {
								// Plus button k reveals slot k+1 set to position 0, which reads as
								// no alarm; slot 3 gets no plus button because none exists for it.
								int showing = 0;
								if(arg0 == alarmPlus[0]) showing = 0;
								if(arg0 == alarmPlus[1]) showing = 1;
								if(arg0 == alarmPlus[2]) showing = 2;
								showing++;
								alarmBar[showing].setVisibility(View.VISIBLE);
								alarmBar[showing].setProgress(0);
								alarmMinus[showing].setVisibility(View.VISIBLE);
								if(showing != 3) alarmPlus[showing].setVisibility(View.VISIBLE);
								alarmDisp[showing].setVisibility(View.VISIBLE);

							}

						}
						);

			}
			alarmMinus[i].setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							int delete = 0;
							if(arg0 == alarmMinus[0]) delete = 0;
							if(arg0 == alarmMinus[1]) delete = 1;
							if(arg0 == alarmMinus[2]) delete = 2;
							if(arg0 == alarmMinus[3]) delete = 3;
							// Deleting slot k copies each later slot's visibility, text and
							// position down by one and then hides slot 3. With slots 0 to 2 shown,
							// deleting slot 1 moves slot 2 into 1 and hidden slot 3 into 2. When
							// slot 0 is deleted it is then forced visible and reset to position 0.
							for(int i = delete; i < 3; i++){
								alarmDisp[i].setVisibility(alarmDisp[i+1].getVisibility());
								alarmBar[i].setVisibility(alarmBar[i+1].getVisibility());
								alarmMinus[i].setVisibility(alarmMinus[i+1].getVisibility());
								if(i < 2){
									alarmPlus[i].setVisibility(alarmPlus[i+1].getVisibility());
								} else if ( i == 2){
									alarmPlus[i].setVisibility(View.GONE);
								}
								alarmDisp[i].setText(alarmDisp[i+1].getText());
								alarmBar[i].setProgress(alarmBar[i+1].getProgress());
							}
							alarmPlus[2].setVisibility(View.GONE);
							alarmMinus[3].setVisibility(View.GONE);
							alarmBar[3].setVisibility(View.GONE);
							alarmDisp[3].setVisibility(View.GONE);
							if( delete == 0){
								alarmMinus[0].setVisibility(View.VISIBLE);
								alarmBar[0].setVisibility(View.VISIBLE);
								alarmDisp[0].setVisibility(View.VISIBLE);
								alarmBar[0].setProgress(0);
							}


						}

					}
					);
			alarmBar[i].setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Any bar change rewrites every slot's text and relabels the button
							// Set, so okClick no longer treats the press as a dismiss.
							updateAllBars();
							btnOk.setText("Set");
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					}
					);
		}

		// read alarms from event
		for(int i = 0; i < 4 ; i++){
			// Stored alarms are minutes before the start, -1 for none and 0 for at start, and map
			// to bar positions: none below 12, at start 12, otherwise minutes/5*4+24. For 15
			// minutes that is 15/5*4+24 = 36, which reads back as (36-24)/4*5 = 15; integer
			// division rounds other values down to a multiple of 5, so 17 also gives 36.
			long alarm = obj.getAlarm(i);

			if(alarm == -1)
				alarmBar[i].setProgress(-1);
			else{
				if(alarm ==0)
					alarmBar[i].setProgress(12);
				else
					alarmBar[i].setProgress((int) ( alarm / 5 * 4 + 24 ));
				alarmBar[i].setVisibility(View.VISIBLE);
				alarmDisp[i].setVisibility(View.VISIBLE);
				alarmMinus[i].setVisibility(View.VISIBLE);
				if(i < 3) alarmPlus[i].setVisibility(View.VISIBLE);
			}
		}

		if(obj.getAuthor().equals("regional"))
			isPublic = true;

		if(isPublic){
			View more = (View) findViewById(R.id.bmore);
			more.setVisibility(View.GONE);

			for(int i = 0; i < 4; i ++){
				alarmBar[i].setVisibility(View.GONE);
				if(i < 3)
					alarmPlus[i].setVisibility(View.GONE);
				alarmMinus[i].setVisibility(View.GONE);
				alarmDisp[i].setVisibility(View.GONE);
			}
		}

		if (isAlarmRinging){
			// make sure the alarms are reset to off
			if(!obj.getRepeat()){
				for(int i=0;i<4;i++)
					alarmBar[i].setProgress(0);
				updateAllBars();
			}
		}
	}

	/**
	 * Recomputes each slot's label from its bar position with the mapping used in onCreate and
	 * okClick: below 12 no alarm, 12 to 23 at start, and from 24 each 4 steps add 5 minutes, so
	 * position 44 gives (44-24)/4*5 = 25. It also shows the plus button of each set slot and shows
	 * the sync checkbox only while at least one slot is set.
	 */
	void updateAllBars(){
		boolean set = false;
		for(int i = 0 ; i<4;i++ ){
			int pos = alarmBar[i].getProgress();
			if(pos >= 12) set = true;
			if( pos >=12 && i <3)
				alarmPlus[i].setVisibility(View.VISIBLE);
			if(pos < 12) 
				alarmDisp[i].setText("No Alarm");
			else{
				if(pos < 24)
					alarmDisp[i].setText("Alarm on event start");
				else{
					pos -= 24;
					int period = pos / 4 * 5;
					alarmDisp[i].setText(period + " minutes before event");
				}
			}
		}
		CheckBox sync = (CheckBox) findViewById(R.id.alarmsync);
		if(!set)
			sync.setVisibility(View.GONE);
		else
			sync.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();	
	}	

	public void finishMe()
	{
		finish(); 
	}

    /**
     * Finishes the screen when the SIMPClearAlarm broadcast arrives; it is registered only on the
     * ringing path.
     */
    private final BroadcastReceiver onClearAlarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	finishMe();
        }
    };

	@Override
	public void onPause() {
		super.onPause();
		Log.e("ALARM AT", "on pause called?");
		// Releasing waits until the activity is finishing, so a pause that does not end the screen
		// keeps the ringtone, wake lock and disabled keyguard.
		if (isAlarmRinging){
		unregisterReceiver(onClearAlarm); 
		if(this.isFinishing()){
			keyguardLock.reenableKeyguard();
			if(ringtone != null && ringtone.isPlaying()){
				ringtone.stop();
			}
			ringtone = null;
			if(wakeLock != null){
				wakeLock.release();
				wakeLock = null;
				keyguardLock.reenableKeyguard();
			}
		}
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(ringtone != null && ringtone.isPlaying()){
			ringtone.stop();
		}
		ringtone = null;
		if(wakeLock != null){
			if(wakeLock.isHeld()) wakeLock.release();
			wakeLock = null;
		}
		if(keyguardLock != null){
			keyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Order: stop the sound, close read-only events, delete snooze events without saving, store
	 * slot values unless ringing, then save under the viewing user and close.
	 */
	public void okClick(View view){
		if(ringtone != null && ringtone.isPlaying()){
			ringtone.stop();
		}
		if(isPublic){
			finish();
			return;
		}
		// A snooze event is the one-off copy made by onSnooze, so dismissing it deletes it instead
		// of saving it.
		if( obj.getEventType().equals("SNOOZE")){
			String profile = MainActivity.author;
			if(!viewingUser.equals(""))
				MainActivity.author = viewingUser;
			// delete snooze event
			try {
				Utility.EventDeleted(obj, context);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			MainActivity.author = profile;
			// end and do nothing to other events
			finish();
			return;
		}
		if( !isAlarmRinging){

			// remember alarm settings
			for(int i = 0; i < 4 ; i++){
				// Hidden slots store -1; visible ones convert bar position back to minutes with
				// the inverse of the mapping in onCreate.
				long val = -1;
				if(alarmBar[i].getVisibility() == View.VISIBLE){
					val = alarmBar[i].getProgress();
					if(val < 12) val = -1;
					else if( val < 24 ) val = 0;
					else{
						val -= 24;
						val = val / 4 * 5;
					}
				}
				obj.setAlarm(i, val);
			}
		}
		String profile = MainActivity.author;
		try {

			CheckBox sync = (CheckBox) findViewById(R.id.alarmsync);
			if(sync.isChecked()){
				obj.setSync(true);
			} else{
				obj.setSync(false);
			}
			// Both author and mainProfile point at the viewing user during the save and are
			// restored or cleared after both success and failure.
			if(!viewingUser.equals("")){
				MainActivity.author = viewingUser;
				MainActivity.mainProfile = viewingUser;
			}

			// Only a Dismiss of a repeating event reschedules; the label becomes Set as soon as
			// any bar moves.
			if(btnOk.getText().toString().equals("Dismiss") && obj.getRepeat()){				
				// this means reset alarm for next time
				// need to find date of next occurence...
				long present = (new Date()).getTime();

				long newDate = obj.getEventTime();
				long oldDate = newDate;

				// Steps forward one day at a time from today, asks Utility.decodeRepeat whether
				// that day fits the repeat pattern, and takes the first fitting day whose time of
				// day, with seconds set to 1, lies after now. A start still in the future is kept.
				// The loop ends only at such a day.
				if(obj.getEventTime() < present){
					// check each day to see if matches the date format 
					Date now = new Date();

					SimpleDateFormat stringFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.getDefault());
					for (;;){
						String date1 = stringFormat.format(now);
						Date recur = new Date(obj.getEventTime());

						boolean isRecur = Utility.decodeRepeat(now, recur, date1, stringFormat, 
								obj.getRepeat(), obj.getFrequency());		
						if(isRecur){
							// found pattern match, is it after now?	
							now.setHours(recur.getHours());
							now.setMinutes(recur.getMinutes());
							now.setSeconds(1);	
							
							if(now.getTime() > present){
								newDate = now.getTime();
								break;
							}
						}
						now = new Date(now.getTime() + 24 * 3600000);
					}
				}
				Log.e("ALARMC", "Changing event time to " + newDate + " from " + oldDate);
				obj.setEventTime(newDate);
				obj.setEventDate(newDate);
				long eventEnd = obj.getEventEnd();
				// The end keeps its distance from the old start, so an event from 09:00 to 10:30
				// moved to a new day at 09:00 ends at 10:30 that day.
				long diff = eventEnd - oldDate;
				eventEnd = newDate + diff;
				obj.setEventEnd(eventEnd);
			}
			
			Utility.EventEdited(obj, this);
			MainActivity.mainProfile = "";
			MainActivity.author = profile;
		} catch (IOException e) {
			e.printStackTrace();
			MainActivity.mainProfile = "";
			MainActivity.author = profile;
		}
		finish();
	}

	/**
	 * Edit, share and delete hand the event to their screen and close this one without saving
	 * alarm changes, unlike the calendar and conversation buttons.
	 */
	public void openEdit(View view){
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("eventobj", obj);
		startActivity(intent);

		finish();
	}

	public void openShare(View view){
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("eventobj", obj);
		startActivity(intent);

		finish();
	}

	public void openDelete(View view){
		Intent intent = new Intent(this, DeleteActivity.class);
		intent.putExtra("eventobj", obj);
		startActivity(intent);

		finish();
	}

	/**
	 * okClick runs after the daily view is started, so alarm changes are saved before this screen
	 * closes.
	 */
	public void openCalendar(View view){
		Intent intent = new Intent(this, DailyActivity.class);
		SimpleDateFormat stringFormat = new SimpleDateFormat("dd-MMMM-yyyy");
		intent.putExtra("edate", stringFormat.format(obj.getEventDate()));
		intent.putExtra("business", obj.getBusiness());
		startActivity(intent);

		okClick(view);

	}

	public void openConvo(View view){
		Intent intent = new Intent();
		// Asks the app's own receiver, with action 3, to open the conversation for link, then
		// saves and closes through okClick.
		intent.setAction("net.obletra.app.CALENDAR_EVENT");
		intent.setPackage(getPackageName());
		intent.putExtra("link", link);
		intent.putExtra("action", 3);
		this.sendBroadcast(intent);
		okClick(view);
	}

	public void showMenu ( final View v){

		final CharSequence[] items;
		// Share is offered only when the current profile is the author; items keep fixed positions
		// 0 Edit, 1 Add Photos, 2 Delete, 3 Share, so which is matched directly.
		if( ! obj.getAuthor().equals(MainActivity.author))
			items = new CharSequence[]{"Edit", "Add Photos", "Delete" };
		else
			items =  new CharSequence[]{"Edit", "Add Photos", "Delete", "Share" }; 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Options:").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					openEdit(v);
				} else if(which == 2){
					openDelete(v);
				} else if(which == 3){
					openShare(v);
				} else if(which == 1){

					// Linked events send the conversation broadcast with addimage; unlinked ones
					// are offered a link through ShareActivity without contacts, and afterUpdate
					// makes onResume reload the now linked event.
					if(!obj.getLinkID().equals("0") && !obj.getLinkID().equals("")){
						Intent intent = new Intent();
						intent.setAction("net.obletra.app.CALENDAR_EVENT");
						intent.setPackage(getPackageName());
						intent.putExtra("link", link);
						intent.putExtra("addimage", true);
						intent.putExtra("action", 3);
						sendBroadcast(intent);		
					} else{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									afterUpdate = true;
									Intent intent = new Intent(context, ShareActivity.class);
									intent.putExtra("eventobj", obj);
									intent.putExtra("skipcontacts", true);
									startActivity(intent);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						};
						AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
						builder1.setMessage("This event is not linked to any conversation.  In order to add images, messages or notes," +
								" you must first link this event to a conversation.  Do you wish to do that now?").setPositiveButton("Yes", dialogClickListener)
								.setNegativeButton("No", dialogClickListener).show();						
					}

				}
			}
		});
		builder.show();			
	}

	/**
	 * An existing snooze event is deleted first, so snoozing again replaces it. The event is then
	 * rewritten as a one-off SNOOZE event starting 600000 ms, ten minutes, from now, keeping its
	 * duration, with a single alarm at start and no shares. It is stored under the viewing user
	 * before alarms are rescheduled.
	 */
	public void onSnooze(View view){
		if(ringtone != null && ringtone.isPlaying()){
			ringtone.stop();
		}
		if( obj.getEventType().equals("SNOOZE")){
			String profile = MainActivity.author;
			if(!viewingUser.equals(""))
				MainActivity.author = viewingUser;
			// delete snooze event
			try {
				Utility.EventDeleted(obj, context);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			MainActivity.author = profile;
		}
		
		// turn the event into a snooze event ringing 10 minutes later without repetition
		new CalendarEvent();
		obj.setAlarm(0, 0);
		Long now = new Date().getTime();
		Long alarm = now + 600000; // 10 minute snooze
		long duration = obj.getEventEnd() - obj.getEventTime();
		obj.setEventTime(alarm);
		obj.setEventDate(alarm);
		obj.setEventEnd(alarm + duration);
		// The suffix is added only once, so snoozing a snooze does not repeat it.
		if(! obj.getEventType().equals("SNOOZE"))
			obj.setEventname(obj.getEventname() + " - snoozed");
		obj.setEventType("SNOOZE");
		obj.setRepeat(false);
		obj.setEventShare(new ArrayList<String>());
		Long val = (new Date()).getTime();
		// A fresh id taken from the clock is passed to Utility.EventCreated together with the
		// event.
		obj.setId(val);

		String profile = MainActivity.author;
		if(!viewingUser.equals("")){
			MainActivity.author = viewingUser;
		}
		try {
			Utility.EventCreated(val, viewingUser, obj, context);			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MainActivity.setAllAlarms(context);
		MainActivity.author = profile;
		finish();
	}

}
