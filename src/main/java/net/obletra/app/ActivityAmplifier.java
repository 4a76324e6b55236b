/*
 * Amplifies live sound on a call-style screen. While amILive is set, a background thread reads
 * microphone buffers, zeroes them when muted or scales them by a seek-bar gain, and writes them to
 * playback. The seek bar, the mute toggle and that thread share state only through static fields
 * on SIMPBackgroundService.Call, so new settings apply from the next buffer. onCreate keeps the
 * screen awake and unlocked and starts at most one audio thread, and endCall stops it by clearing
 * amILive.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityAmplifier extends Activity {
	public ToggleButton callMute;
	public Button callEnd;
	public TextView txtVolDisp;
	public boolean resetChannelIn=false;
	public boolean resetChannelOut=false;
	public Lock audioLock = new ReentrantLock();
	public SeekBar seekrecvolume;
	public boolean skipHint = false;
	Context ct;
	Thread tout = null;
	Thread tin = null;
	Thread trec = null;
	static boolean threadsLive = false;
	static boolean amILive = false;

	
	
	
	/**
	 * Copies the toggle into Call.isMute, which the audio thread checks on each buffer.
	 */
	public void mute(View v) {
		try{
			SIMPBackgroundService.Call.isMute=callMute.isChecked();
		}catch(Exception e){SIMPBackgroundService.sendBugReport(ct, e);}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate acquired, nulling each field so a second call does nothing.
		if(kl != null){kl.reenableKeyguard(); kl = null;}
		if(mwl != null){mwl.release(); mwl = null;}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;


		try{

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			setContentView(R.layout.amp);
			this.callMute = (ToggleButton) findViewById(R.id.call_mute);
			this.callEnd = (Button) findViewById(R.id.call_end);
			this.seekrecvolume = (SeekBar) findViewById(R.id.call_rec_volume);
			this.seekrecvolume.setMax(200);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Progress is set before the listener is attached, so no callback fires here; the gain
			// and label are therefore computed directly with the listener's formula,
			// 1.009^progress − 1: progress 0 gives 0, 100 about 1.45 (label 145), 200 about 5.0
			// (label 500).
			this.seekrecvolume.setProgress(SIMPBackgroundService.Call.irecvolume);
			SIMPBackgroundService.Call.recvolume = (float) (Math.pow(1.009,
					(SIMPBackgroundService.Call.irecvolume)) - 1);
			txtVolDisp = (TextView)findViewById(R.id.call_vol_disp);
			txtVolDisp.setText(Integer.toString((int) (SIMPBackgroundService.Call.recvolume * 100)));
			seekrecvolume
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Runs for programmatic changes as well as drags, since fromUser is
							// not checked.
							SIMPBackgroundService.Call.irecvolume = seekrecvolume
									.getProgress();
							SIMPBackgroundService.Call.recvolume = (float) (Math.pow(1.009,
									(SIMPBackgroundService.Call.irecvolume)) - 1);
							SIMPBackgroundService.Call.updatevolume = true;
							SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN,"0");
							txtVolDisp.setText(Integer.toString((int) (SIMPBackgroundService.Call.recvolume * 100)));
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			
			//keep awake
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			KeyguardManager km = (KeyguardManager)getSystemService( Context.KEYGUARD_SERVICE );
			kl = km.newKeyguardLock( "INFO" );
			// The wake lock is static; any earlier one is released before it is replaced, and
			// it is released when the activity is destroyed.
			if(mwl != null){mwl.release();}
			mwl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"SIMPScreenControl");
			mwl.acquire();
			kl.disableKeyguard();
			
			// The static flag keeps a repeated onCreate from starting a second audio thread; the
			// thread clears it when its loop ends.
			if(threadsLive==false){
				threadsLive=true;
				AndroidAudioDevice.enterCall(ct);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AudioManager.MODE_NORMAL);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						AndroidRecordingDevice recd = new AndroidRecordingDevice();
						AndroidAudioDevice play = new AndroidAudioDevice();
						while (amILive) {
							try {
								short samples[] = new short[AndroidRecordingDevice.AUDIO_SIZE];
								// A short read means no full buffer was ready, so the thread waits
								// 5 ms and reads again instead of playing part of a buffer.
								if (recd.readBuffer(samples) != AndroidRecordingDevice.AUDIO_SIZE){
									Thread.sleep(5);
									continue;
								}
								if (SIMPBackgroundService.Call.isMute) {
									for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
										samples[i] = 0;
									}

								} else {
									for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
										// Gain is recvolume times 4, so at progress 100 a sample
										// of 1000 becomes about 5800; the cast to short keeps only
										// the low 16 bits of larger products.
										samples[i] = (short) (samples[i] * SIMPBackgroundService.Call.recvolume * 4);
									}
								}
								play.writeSamples(samples);
							} catch (Exception e) {
								
							}
						}
						// Teardown runs only after amILive goes false: the shared recorder is
						// stopped and released, and threadsLive is cleared so a later onCreate may
						// start a new thread.
						AndroidRecordingDevice.audioRecord.stop();
						AndroidRecordingDevice.audioRecord.release();
						threadsLive=false;
						AndroidAudioDevice.exitCall(ct);
					}
				}).start();
			}
		}catch(Exception e){SIMPBackgroundService.sendBugReport(ct, e);}

	}

	@SuppressWarnings("deprecation")
	public static PowerManager.WakeLock mwl;
	KeyguardManager.KeyguardLock kl;


	public void endCall(View v) {
		try{
			// Clearing amILive ends the audio loop after its current buffer.
			amILive = false;
			SIMPBackgroundService.authorizedResume=true;
			endIt();
		}catch(Exception e){SIMPBackgroundService.sendBugReport(ct, e);}
	}


	public void endIt() {
		finish();

	}


}
