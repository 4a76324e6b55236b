/*
 * A voice-clip player widget: a play button, a time label, a seek bar and a speaker toggle. Once
 * pathToVSMS is set, prepareVSMS measures the clip in the background and enables play. playVSMS
 * then starts, resumes or stops playback. The playAudio task pulls blocks of samples from
 * SIMPBackgroundService and writes them to an AndroidAudioDevice. The static playID and
 * currentlyPlaying are shared by every player instance, so starting one clip closes the previous
 * handle and ends any other player's loop.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class VSMSPlayer extends LinearLayout
{
	/**
	 * Cast to Activity in playAudio and playVSMS, so the widget must be built with an Activity
	 * context.
	 */
	Context ct;

	/**
	 * Written on the UI thread and polled by the playAudio loop on its worker thread.
	 */
	public boolean paused = false;

	public ImageView vsmsPlay;
	public TextView vsmsTime;
	public SeekBar vsmsSeek;
	public ToggleButton vsmsToggle;
	/**
	 * Must be set before prepareVSMS or playVSMS is called.
	 */
	public String pathToVSMS;

	/**
	 * Opens a playback handle only to read the clip's length in samples, then closes it.
	 */
	private class PrepVSMS extends AsyncTask<String, Void, String>
	{
    	protected String doInBackground(String... urls)
		{
    		try
    		{

 				// Reset first so a failed open leaves the length at 0 and the seek bar empty.
 				length_in_shorts = 0;

				int id = SIMPBackgroundService.vsmsPlayStart(pathToVSMS);
				if (id != 0)
				{
					length_in_shorts = SIMPBackgroundService.vsmsGetLength(id);
					SIMPBackgroundService.vsmsPlayStop(id);
				}

				// Integer seconds at 8000 samples per second plus one, e.g. 12000 samples gives 1
				// + 1 = 2.
				length_in_seconds = (length_in_shorts / 8000)+1;

    		}
			catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
	        return null;
    	}
    	/**
    	 * Runs on the UI thread. The seek maximum is in samples so it shares units with playPos.
    	 */
    	protected void onPostExecute(String s)
		{
			try
			{ vsmsSeek.setMax(length_in_shorts);

			  vsmsSeek.setProgress(0);
			  updateVSMSTime();
			  vsmsPlay.setEnabled(true);
			}
    		catch (Exception ex) { }
		}
	}

	private class playAudio extends AsyncTask<String, Void, String>
	{
		public short[] audio;

    	protected String doInBackground(String... urls)
		{

		try
		{ 
              // Raising the global flag for 500 ms lets any other player's loop see it and exit
              // before this one starts.
              SIMPBackgroundService.stopAllVSMS = true;
              Thread.sleep(500, 0);
              SIMPBackgroundService.stopAllVSMS = false;


			AudioManager am = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
			// In-call mode sends playback through the voice-call audio path; it is reset to normal
			// after the loop.
			am.setMode(AudioManager.MODE_IN_CALL);

			AndroidAudioDevice aad = new AndroidAudioDevice();

			playing = true;

			while (playPos < length_in_shorts)
			{
			   // Polls every 250 ms while paused, and gives up if another clip has taken
			   // currentlyPlaying.
			   while (paused && (!stop))
			   {
               	   if (SIMPBackgroundService.stopAllVSMS) {  break;  }
			        Thread.sleep(250, 0);
					if (!currentlyPlaying.equals(pathToVSMS))
					{
						stop = true;
						paused = false;
						playPos = length_in_shorts;
						break;
					}
			   }
               if (stop) { break;  }
           	   if (SIMPBackgroundService.stopAllVSMS) {  break;  }

			   // 160 samples is 20 ms of audio at 8000 samples per second.
			   short[] audio = new short[160];

			   SIMPBackgroundService.vsmsPlayGetAudio(playID, audio);

			   aad.writeSamples(audio);

			   playPos += 160;
			   // True once playPos reaches 8000, so progress is published after every block past
			   // the first second.
			   if ((playPos / 8000) != 0)
			   {
				   if (!currentlyPlaying.equals(pathToVSMS))
				   { playPos = length_in_shorts; }
				   publishProgress();
				}
			}

			// Releases the shared handle and the audio track once the loop ends by finishing, stop
			// or the global flag.
			playing = false;

			SIMPBackgroundService.vsmsPlayStop(playID);

			playID = 0;

			aad.track.stop();

			aad.track.release();
		}
		catch (Exception ex)
		{
			SIMPBackgroundService.sendBugReport(ct, ex);
		}

		// Runs even after an exception, so the audio mode is always put back to normal.
		AudioManager am = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		((Activity)ct).setVolumeControlStream(Integer.MIN_VALUE);

	        return null;
    	}
    	/**
    	 * Resets the button and seek bar, and sends "ttmobilestart" to match the "ttmobilestop"
    	 * sent in onPreExecute.
    	 */
    	protected void onPostExecute(String s)
		{
		try
		{
			vsmsPlay.setImageResource(R.drawable.vsms32play);
			stop = true;
			audio = null;
			vsmsSeek.setProgress(0);
			ct.sendBroadcast(new Intent("ttmobilestart"));
		}
    	    catch (Exception ex)
			{
				SIMPBackgroundService.sendBugReport(ct, ex);
			}
		}
	/**
	 * On the UI thread, closes any handle still held in the static playID before opening a new
	 * one, so only one handle is open across instances.
	 */
	protected void onPreExecute()
		{
		try
		{
			ct.sendBroadcast(new Intent("ttmobilestop"));

		if (playID > 0)	
			{
			SIMPBackgroundService.vsmsPlayStop(playID);

			playID = 0;
		}

			playID = SIMPBackgroundService.vsmsPlayStart(pathToVSMS);

			// Uses the length_in_shorts that PrepVSMS left behind.
			length_in_seconds = (length_in_shorts / 8000)+1;

			}
		catch (Exception ex) { }

		}
 /**
  * skipProgress makes the seek listener treat this as a display update rather than a user seek.
  */
 protected void onProgressUpdate(Void... vs) 
		{
		    skipProgress = true;
		    vsmsSeek.setProgress(playPos);
			skipProgress = false;
		}

	}

	public boolean stop = false;
	public boolean playing = false;
	public boolean skipProgress = false;
	public static int playID = 0;
	public int length_in_seconds;
	public int length_in_shorts;
	public int playPos = 0;
	public static String currentlyPlaying = "";

	public VSMSPlayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.ct = context;

		try
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.vsmsplayer, this);
			loadViews();
		}
		catch (Exception ex) { SIMPBackgroundService.sendBugReport(this.ct, ex); }
	}

	public VSMSPlayer(Context context)
	{
		super(context);
		this.ct = context;

		try
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.vsmsplayer, this);
			loadViews();
		}
		catch (Exception ex) { SIMPBackgroundService.sendBugReport(this.ct, ex); }
	}

	/**
	 * Example: playPos 100000 gives 12 s and length_in_seconds 75 gives "0:12 / 1:15".
	 */
	public void updateVSMSTime()
	{
		int seconds_part = playPos / 8000;
		int minutes_part = seconds_part / 60;
		seconds_part = seconds_part % 60;
		int length_minutes_part = length_in_seconds / 60;
		int length_seconds_part = length_in_seconds % 60;
		String time = String.format("%d:%02d / %d:%02d", minutes_part, seconds_part, length_minutes_part, length_seconds_part);
		vsmsTime.setText(time);
	}

	private void loadViews()
	{
		try
		{
			vsmsPlay = (ImageView) findViewById(R.id.vsms_play);
			vsmsTime = (TextView) findViewById(R.id.vsms_time);
			vsmsSeek = (SeekBar) findViewById(R.id.vsms_seek);
			vsmsToggle = (ToggleButton) findViewById(R.id.vsms_toggle);
			vsmsToggle.setChecked(AndroidAudioDevice.getSpeaker(ct));

			vsmsToggle.setOnCheckedChangeListener(
				    new CompoundButton.OnCheckedChangeListener() 
					{
				        public void onCheckedChanged(CompoundButton v, boolean y) 
						{
							AndroidAudioDevice.setSpeaker(y, ct);
				        }
				    });

			// Only user-driven changes move playPos and seek the service handle; all changes
			// refresh the label.
			vsmsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{ 
					if (!skipProgress)
						{
						playPos = vsmsSeek.getProgress();
						SIMPBackgroundService.vsmsPlaySeek(playID, playPos);
						}
						updateVSMSTime();
					} 
					
					public void onStartTrackingTouch(SeekBar seekBar) 
					{ 
					} 
					
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					} 
				});

			vsmsPlay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{ 
				try { playVSMS(view); }
				catch (Exception ex) { SIMPBackgroundService.sendBugReport(ct, ex); }
 				}
			});

			refreshAlerts();
		}
		catch (Exception ex) { SIMPBackgroundService.sendBugReport(ct, ex); }
	}

	/**
	 * Setting stop ends any running playAudio loop at its next check.
	 */
	public void refreshAlerts()
	{
		try
		{
			stop = true;
			vsmsPlay.setImageResource(R.drawable.vsms32play);
		}
		catch (Exception ex) { SIMPBackgroundService.sendBugReport(ct, ex); }
	}

	/**
	 * Play stays disabled until PrepVSMS has read the length.
	 */
	public void prepareVSMS()
	{
		try
		{
		vsmsPlay.setEnabled(false);
   		int index = pathToVSMS.lastIndexOf("/");
		String name = pathToVSMS.substring(index+1);
		PrepVSMS pv = new PrepVSMS();
		pv.execute("");
		}
	catch (Exception ex) { }
	}

	/**
	 * A press stops when playing or when a handle is open, resumes when paused, and otherwise
	 * starts a new playAudio task.
	 */
	public void playVSMS(View view)
	{

	try
	{
		// A press while not paused and a clip is playing or a playback ID is open acts as stop.
		if (!paused && (playing || (playID > 0)))
		{
			stopVSMS(view);
			return;
		}

		File f = new File(pathToVSMS);
		int len = (int)f.length();

		((Activity)ct).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Clearing paused is enough to resume, because the still-running loop is waiting on it.
		if (paused)
		{
			 paused = false;
			 vsmsPlay.setImageResource(R.drawable.vsms32pause);
			 return;
		}

		vsmsPlay.setImageResource(R.drawable.vsms32pause);

		stop = false;
		paused = false;

    	// Claiming currentlyPlaying makes any other player's loop end when it next compares.
    	currentlyPlaying = pathToVSMS;

		vsmsToggle.setChecked(AndroidAudioDevice.getSpeaker(ct));

		playAudio pa = new playAudio();
		pa.execute("");
	}
	catch (Exception ex) { SIMPBackgroundService.sendBugReport(ct, ex); }
	}

	/**
	 * Flips paused; the playAudio loop holds until it is cleared again.
	 */
	public void pauseVSMS(View view)
	{
		if (paused) { paused = false; } else { paused = true; };
	}

	public void stopVSMS(View view)
	{
	try
	{
		vsmsSeek.setProgress(0);
		stop = true;
		paused = false;
		// Clears the shared owner only if this clip holds it, so another player's session is left
		// alone.
		if (currentlyPlaying.equals(pathToVSMS))
			currentlyPlaying = "";

		if (playID > 0)
		{
			SIMPBackgroundService.vsmsPlayStop(playID);
			playID = 0;
		}
	}
	catch (Exception ex) { SIMPBackgroundService.sendBugReport(ct, ex); }
	}

}
