/*
 * Records a voice message to a file, plays it back, and hands the file path to
 * SIMPBackgroundService as an attachment, optionally flagged for immediate sending. record()
 * starts a thread that reads microphone buffers and passes them in 160-sample frames to
 * SIMPBackgroundService's recorder. play() runs an AsyncTask that pulls 160-sample frames back out
 * and writes them to an audio track. Both workers share playID, startTime, state and the
 * isPlaying/isRecording flags, and clearing a flag is what ends each loop. The timer is refreshed
 * through the "ttmobiletimer" broadcast while recording and through publishProgress while playing.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PopupVSMSRecorder extends Activity {
	
	/**
	 * Target .vsms path: set in onCreate, replaced by the subject watcher, passed to the recorder
	 * and player, and deleted on cancel.
	 */
	String myfile="";
	long startTime = 0;
	/**
	 * Loop counter written by whichever worker runs: the recorder broadcasts a timer tick every 10
	 * reads, and the player publishes progress every 50 frames.
	 */
	int state=0;
	/**
	 * Cleared from the UI thread to tell the worker loops to end.
	 */
	boolean isPlaying=false;
	boolean isRecording=false;
	/**
	 * Set by the recorder thread on a short read; the timer receiver then shows a toast, vibrates
	 * once and clears it.
	 */
	boolean shortAlert=false;
	/**
	 * Set by the recorder thread when every sample of a full buffer is zero.
	 */
	boolean shortAlert2=false;
	TextView txtTimer;
	TextView tvSubject;
	Button   btnPlay;
	Button   btnAttach;
	Button   btnSendNow;
	Button   btnRecord;
	Button   btnStop;
	/**
	 * Proximity wake lock held only while recording; stop() releases it and sets it back to null.
	 */
	PowerManager.WakeLock wakeLock = null;
	Context context;
	PowerManager powerManager;
	/**
	 * Static, so the path outlives this activity instance; onCreate reuses it when it is
	 * non-empty.
	 */
	public static String tempVSMS="";
	/**
	 * One-shot flag that onCreate reads and resets.
	 */
	public static boolean hideSendNow=false;


	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

	    // Touches outside the window are reported as consumed; every other event returns false.
	    if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {

	        return true;

	    }

	    return false;
	}
	
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The receiver is registered in onResume, so it is active only between onResume and
	    // onPause.
	    unregisterReceiver(onTimer);
	    
	    if(isPlaying)
	    {	playTask.cancel(false);
	
	    }else{}
	    // If the pause was not authorized and no recording is running, the file is deleted and the
	    // popup closes; a running recording is left alone.
	    if (!SIMPBackgroundService.authorizedResume)
	    {	if(isRecording)
	    	{}else{	
				    stop(null);
				    File playfile = new File(this.myfile);
					if(playfile.exists())
					{	playfile.delete();
					}
					Toast.makeText(context,getString(R.string.youleftwhilerecording), Toast.LENGTH_SHORT).show();
					finish();    
	    	}
	    	
	    }else{}
	    
	} 

    @Override
	public void onResume() {
		

	    ActivityViewConvo.noScreenOff=true;
	    super.onResume();
	    ActivityViewConvo.noScreenOff=true;
	    
   		registerReceiver(onTimer, new IntentFilter("ttmobiletimer"));
   		// Resuming is allowed only while recording or after an action that set authorizedResume;
   		// otherwise the popup closes itself.
   		if(isRecording || SIMPBackgroundService.authorizedResume)
   		{	
   		}else{	finish();  
   		}	
		
		
	}
	
	@Override
	public void onUserLeaveHint() {
	    super.onUserLeaveHint();
	    // Runs just before onPause, so stop() has already cleared isRecording and the following
	    // onPause deletes the file and finishes, even in mid-recording.
	    SIMPBackgroundService.authorizedResume=false;
	    stop(null);
	}

	
    @Override
    public void onBackPressed() {
    	// Back is refused while recording; otherwise authorizedResume is set once the activity has
    	// started finishing.
    	if(isRecording)
    	{	Toast.makeText(context,getString(R.string.recordinginprogress), Toast.LENGTH_SHORT).show();
    	}else{	
    		super.onBackPressed();	
    		SIMPBackgroundService.authorizedResume=true;
    		}
    	
    }

	
	public void redrawTimer()
 	{	long time_has_elapsed = 0;
 		try{ 			
 			// Derived from the wall clock and startTime, so the value stays correct however often
 			// it is redrawn. Example: 3725 s gives 1 hour, 2 minutes and 5 seconds and shows
 			// 1:02:05; hours are not zero-padded.
 			time_has_elapsed = new Date().getTime() - startTime;
 			time_has_elapsed /= 1000;  			
 	   		long hours = time_has_elapsed / 3600;
 	   		long minutes = (time_has_elapsed - hours *60*60) / 60;
 	   		long seconds = time_has_elapsed - ((hours*60*60) + (minutes*60));
 	   		String addZMin = "";
 	   		String addZSec = "";
 	   		if(minutes<10){addZMin = "0";}
 	   		if(seconds<10){addZSec = "0";}
 	   		String txt = hours +":"+ addZMin + minutes +":"+ addZSec + seconds; 
 	   		txtTimer.setText(txt);
 		}catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}			
  	}



 public void ok(final View view) {
	   try{
		   isPlaying=false;
		   isRecording=false;
		   // ok and sendnow differ only in sendnow also setting convo_send_now.
		   SIMPBackgroundService.attachments.add(this.myfile);
	   }catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}
	  finish();
	  // finish() only schedules closing, so authorizedResume is already set when onPause runs.
	  SIMPBackgroundService.authorizedResume=true;
 }

 
 public void sendnow(final View view) {
	   try{
		   isPlaying=false;
		   isRecording=false;
		   SIMPBackgroundService.attachments.add(this.myfile);
		   SIMPBackgroundService.convo_send_now=true;
	   }catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}
	   finish();
	   SIMPBackgroundService.authorizedResume=true;
  }

 
 
 public void cancel(final View view) {
	   // stop() releases the proximity wake lock of a recording.
	   stop(null);
	   isPlaying=false;
	   isRecording=false;
	   SIMPBackgroundService.authorizedResume=true;
	   // Removes the recorded file so cancelling leaves nothing behind.
	   File playfile = new File(this.myfile);
	   if(playfile.exists())
	   {	playfile.delete();
	   }	
	   finish();
  }

 
 
 public void play(final View view) {  
	 isRecording=false;
	 isPlaying=true;
 	 // A new task is built each time because an AsyncTask can execute only once.
 	 playTask = new playAudio();
 	 playTask.execute("");    
     btnPlay.setEnabled(false);
     btnAttach.setEnabled(true);
     btnSendNow.setEnabled(true);
     // Record is disabled during playback; onPostExecute restores the buttons when playback ends.
     btnRecord.setEnabled(false);
     btnStop.setEnabled(true);
 }

 
 /**
  * Handle from vsmsPlayStart or vsmsRecStart; 0 means no handle is held, and each worker closes
  * any held handle before opening its own.
  */
 public int playID=0;
 playAudio playTask=null;
 
 private class playAudio extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onProgressUpdate(Void... values){
			redrawTimer();
		}
		
		@Override
		protected void onPreExecute(){
	  	}
		
		@Override
		protected String doInBackground(String... arguments) {
			try{
				// Playback uses the in-call stream and mode; both are reset to defaults after the
				// try block, even if the loop threw.
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				AndroidAudioDevice device = new AndroidAudioDevice();
				if(PopupVSMSRecorder.this.playID>0)
				{   SIMPBackgroundService.vsmsRecStop(playID);
					PopupVSMSRecorder.this.playID=0;
	    	    }else{}
				
				PopupVSMSRecorder.this.playID = SIMPBackgroundService.vsmsPlayStart(PopupVSMSRecorder.this.myfile);
				// The loop ends when count, advanced by 160 per frame, reaches this length (a
				// length of 800 gives five frames), or when isPlaying is cleared or the task is
				// cancelled.
				int i=SIMPBackgroundService.vsmsGetLength(playID);
				int count=0;
				short[] send;
				PopupVSMSRecorder.this.startTime = new Date().getTime(); 
				PopupVSMSRecorder.this.state=0;
     			while(isPlaying && !isCancelled() && count < i){
     				send = new short[160];
     				SIMPBackgroundService.vsmsPlayGetAudio(playID, send);
     				device.writeSamples(send);
     				count=count+160;
     				PopupVSMSRecorder.this.state++;
	     			// Every 50 frames, that is every 8000 samples, the timer is redrawn on the UI
	     			// thread through onProgressUpdate.
	     			if(PopupVSMSRecorder.this.state==50)
	     			{	PopupVSMSRecorder.this.state=0;
	     			   	publishProgress();	
	     			}else{}
     				
     			}
 				SIMPBackgroundService.vsmsPlayStop(playID);
 				PopupVSMSRecorder.this.playID=0;
 				device.track.stop();
 				device.track.release();
 				isPlaying=false;	
 				
 			}catch (Exception e){
 			}
		
			setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        audioManager.setMode(AudioManager.MODE_NORMAL);		
			return null;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			try{
				// Runs on the UI thread however playback ended, and re-enables every button except
				// Stop.
				btnPlay.setEnabled(true);
				btnAttach.setEnabled(true);
				btnSendNow.setEnabled(true);
			    btnRecord.setEnabled(true);
			    btnStop.setEnabled(false);
			}catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}		
		}
		

	}
 
 
 private final BroadcastReceiver onTimer = new BroadcastReceiver() {
 	@Override
 	public void onReceive(Context context, Intent intent) {
 		// Runs on the main thread for each tick the recorder thread broadcasts; a pending
 		// short-read alert fires once.
 		if(shortAlert)
 		{	Toast.makeText(PopupVSMSRecorder.this.context,getString(R.string.noaudiorecording), Toast.LENGTH_LONG).show();
 			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
 			// Waits 0 ms, then vibrates 100, pauses 100, vibrates 100, pauses 100 and vibrates 300
 			// ms; -1 means no repeat.
 			v.vibrate(new long[]{0, 100, 100, 100, 100, 300}, -1);
 			shortAlert=false;
	 	}else{}
 		if(shortAlert2)
 		{
	 	}else{}
 		
 		redrawTimer();
 		
 		
 	}
 };
 public void record(final View view) {
	 try{
		 isPlaying=false;
		 isRecording=true;
		 btnPlay.setEnabled(false);
		 btnAttach.setEnabled(false);
		 btnSendNow.setEnabled(false);
		 btnRecord.setEnabled(false);
		 btnStop.setEnabled(true);
		 
		  // The proximity lock turns the screen off while the phone is held to the ear, to go with
		  // the in-call audio mode set below.
		  int LEVEL=PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
		  this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(LEVEL, "SIMPScreenControl");
		  this.wakeLock.acquire();
		 
	     Thread mic = new Thread() {
		     	public void run() {
		     	try{
	         		 startTime=new Date().getTime();
					 state=0;
					 AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					 audioManager.setMode(AudioManager.MODE_IN_CALL);
					 AndroidRecordingDevice RD1 = new AndroidRecordingDevice();
					 // The speaker setting is taken from the toggle when recording starts.
					 AndroidAudioDevice.setSpeaker(vsmsToggle.isChecked(), context);
					 // Any open playback handle is closed first so that playID can hold the
					 // recording handle.
					 if(PopupVSMSRecorder.this.playID>0)
					 {   SIMPBackgroundService.vsmsPlayStop(playID);
	 					 PopupVSMSRecorder.this.playID=0;
					 }else{}
					 PopupVSMSRecorder.this.playID= SIMPBackgroundService.vsmsRecStart(PopupVSMSRecorder.this.myfile);
					 while(isRecording){
						 short[] sData=new short[RD1.AUDIO_SIZE];
						 int siz=RD1.readBuffer(sData);
				
						 // A short buffer is flagged and dropped; only full buffers reach the
						 // encoder.
						 if(siz!=RD1.AUDIO_SIZE)
						 {	shortAlert=true;
						 }else{
							 // hand the buffer to the encoder in 160-sample frames
							 for(int i=0;i<RD1.AUDIO_SIZE/160;i++)
							 {	short[] pass = new short[160];
							 	for(int j=0;j<160;j++)
							 	{	pass[j]=sData[(i*160)+j];
							 	}
							 	SIMPBackgroundService.vsmsRecPutAudio(playID,pass);
						 	 
							 }
							 // Counts zero samples; a buffer made entirely of zeros sets
							 // shortAlert2.
							 int counter=0;
							 for(int k=0;k<RD1.AUDIO_SIZE;k++)
							 {	if(sData[k]==0)
								 {	counter++;
								 }else{}
							 }
							 if(counter==RD1.AUDIO_SIZE)
							 {	shortAlert2=true;
							 }else{
							 }
						 } 
						 // The timer tick goes out every 10 reads, whether each read was full or
						 // short.
						 state++;
						 if(state==10)
						 {	  state=0;
							  PopupVSMSRecorder.this.sendBroadcast(new Intent("ttmobiletimer"));
						 }else{}
						 
					 }
					 
					 // Reached once stop() clears isRecording: the encoder handle is closed, the
					 // static recorder is stopped and released, and normal audio mode is restored.
					 SIMPBackgroundService.vsmsRecStop(playID);
					 PopupVSMSRecorder.this.playID=0;
					 AndroidRecordingDevice.audioRecord.stop();
					 AndroidRecordingDevice.audioRecord.release();
					 AndroidRecordingDevice.audioRecord = null;
					 audioManager.setMode(AudioManager.MODE_NORMAL);
					 isRecording=false;					 
		     	}catch (Exception e){e.printStackTrace();}	
		     }
		};		
		mic.start();
	 }catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}
}
 
 

 
 public void stop(final View view)
 {
	
	 // The null check lets stop() run more than once, since cancel, onPause and onUserLeaveHint
	 // all call it.
	 if(this.wakeLock!=null)
	 {	 this.wakeLock.release();
	 	 this.wakeLock=null;
	 }else{}
	 isPlaying=false;
	 // Buttons are reset here only when a recording ends; after playback, onPostExecute resets
	 // them.
	 if(isRecording)
	 {	btnPlay.setEnabled(true);
		btnAttach.setEnabled(true);
		btnSendNow.setEnabled(true);
		btnRecord.setEnabled(true);
		btnStop.setEnabled(false);
	 }else{}
	  isRecording=false;
 }

 public ToggleButton vsmsToggle;
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context=this;
        try{
           this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            setContentView(R.layout.vsms);
     	   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
     	   
     	   vsmsToggle = (ToggleButton) this.findViewById(R.id.vsms_toggle);
     	   // The toggle shows the speaker setting held by AndroidAudioDevice and writes each
     	   // change back to it.
     	   vsmsToggle.setChecked(AndroidAudioDevice.getSpeaker(context));
     	   vsmsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
     	   {
   		      public void onCheckedChanged(CompoundButton _Button, boolean isChecked)
   			  {
   		    	  AndroidAudioDevice.setSpeaker(isChecked, context);
   			  }
   		   });
            
       	    btnStop = (Button) this.findViewById(R.id.vsms_stop);
       		btnPlay = (Button) this.findViewById(R.id.vsms_play);
       		btnRecord = (Button) this.findViewById(R.id.vsms_record);
       		btnSendNow = (Button) this.findViewById(R.id.vsms_now);
       		btnAttach = (Button) this.findViewById(R.id.vsms_attach);
       		tvSubject = (TextView) this.findViewById(R.id.vsms_subject);
       		
       		// Consuming the flag here means it hides Send now for this one launch only.
       		if(hideSendNow)
       		{  btnSendNow.setVisibility(View.INVISIBLE);
       		   hideSendNow=false;
       		}else{};
       		tvSubject.addTextChangedListener(new TextWatcher() {

       		      public void afterTextChanged(Editable s) {
       		         // Turns the subject into a file name: spaces become underscores, then
       		         // anything other than letters, digits and underscore is dropped. Example: "Hi
       		         // there!" gives "Hi_there".
       		         String newFName=tvSubject.getText().toString().replaceAll(" ", "_").replaceAll("[^A-Za-z0-9_]","");
       		         long now = new Date().getTime();
   		             // The current millisecond time is appended, so each edit yields a new path,
   		             // and any existing file is renamed to it.
   		             String newPath = SIMPBackgroundService.global_path_audio + "/" + newFName + "." + now + ".vsms";
   		             if(!newPath.equals(PopupVSMSRecorder.tempVSMS))
   		             {	File tempF = new File(tempVSMS);
   		                if(tempF.exists())
   		                {	tempF.renameTo(new File(newPath));
   		                }else{}
   		             	PopupVSMSRecorder.this.myfile = newPath;
   		             	PopupVSMSRecorder.tempVSMS=newPath;
   		             }else{}
   		          }

   		      public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
   		      }

   		      public void onTextChanged(CharSequence s, int start, int before, int count) {
   		      }
   		   });
       		
       		
       		btnAttach.setEnabled(false);
       		btnSendNow.setEnabled(false);
       		btnPlay.setEnabled(false);
       		btnStop.setEnabled(false);
       		txtTimer = (TextView) this.findViewById(R.id.vsms_timer);

       		long now = new Date().getTime();
       		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm",Locale.US);
       		String time=formatter.format(now);	
       		// On a first launch the default path uses the mobile value and the time. Setting the
       		// subject to the time fires the watcher, which replaces myfile with a subject-based
       		// path: the space becomes an underscore and the hyphens are dropped.
       		if(tempVSMS.equals(""))
       		{	PopupVSMSRecorder.this.myfile = SIMPBackgroundService.global_path_audio + "/" + SIMPBackgroundService.mobile + "." + time + ".vsms";
		   		
       			tvSubject.setText(time);
       		}else{
       			// A path kept from an earlier instance is reused, and Play, Send now and Attach
       			// are enabled if that file exists.
       			PopupVSMSRecorder.this.myfile=tempVSMS;
       			File tempFile = new File(myfile);
       			if(tempFile.exists())
    	   		{	btnPlay.setEnabled(true);
    	   			btnSendNow.setEnabled(true);
    	       		btnAttach.setEnabled(true);		 
    	   		}else{}
       		}
       		tempVSMS=myfile;
       		
       		WindowManager.LayoutParams params = this.getWindow().getAttributes();
       		// Makes the popup 40 pixels narrower than the display and centres it.
       		params.width = this.getWindowManager().getDefaultDisplay().getWidth() - 40;
       		params.gravity=Gravity.CENTER;
       	   			
   			this.getWindow().setAttributes(params);
           
        }catch (Exception e){SIMPBackgroundService.sendBugReport(context,e);}
    }

}
