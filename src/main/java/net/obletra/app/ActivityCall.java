package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Implements View.OnClickListener only so startAR can register the activity as the camera
 * surface's click listener; onClick itself does nothing.
 */
@SuppressWarnings("deprecation")
public class ActivityCall extends Activity implements View.OnClickListener {

	public static int[] ARViewsFull = { R.id.callbtn_del, R.id.call_number };
	public static int[] ARViews = { R.id.call_background, R.id.call_timer, R.id.call_ident1, R.id.call_ident2 };

	public ImageButton btnDel = null;
	public ToggleButton btnKeyPad = null;
	public Button callAnswer = null;
	public Button callTransfer = null;
	public Button callLog = null;
	public Button callVoicemail = null;
	ImageButton callEnd = null;
	ImageButton callEnd2 = null;
	public Button btnFinishTransfer = null;
	public EditText txtNumber = null;
	public TextView txtTime = null;
	public ToggleButton callMute = null;
	public ToggleButton callHold = null;
	public ToggleButton recButton = null;
	public Button callMerge = null;
	public Button callIgnore = null;
	public Button callMultiBtn = null;
	public ToggleButton newSpeaker = null;
	public ToggleButton newBT = null;
	public LinearLayout llDialArea = null;
	public LinearLayout llLiveControls1 = null;
	public LinearLayout llLiveControls2 = null;
	public LinearLayout llLiveControls3 = null;
	public LinearLayout llRingControls = null;
	public LinearLayout conferenceInfo = null;
	public LinearLayout lIdent1 = null;
	public LinearLayout lIdent2 = null;
	public LinearLayout tablet = null;
	public LinearLayout lcb = null;
	public TextView txName1 = null;
	public TextView txName2 = null;
	public LinearLayout qp1 = null;
	public LinearLayout qp2 = null;
	/**
	 * Set to this in onCreate and used as the Context by the worker threads, receivers and
	 * dialogs, so it is null before onCreate runs.
	 */
	Context ct = null;
	ImageButton callDial = null;

	/**
	 * Set to true just before the activity opens another screen itself, so the onUserLeaveHint
	 * that follows keeps authorizedResume true; onUserLeaveHint consumes it after one use.
	 */
	public boolean skipHint = false;

	/**
	 * The permission dialog counts as navigation the activity caused itself, so both flags are set
	 * and onResume does not close the screen when the dialog returns.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		switch (requestCode) {
			// Request 103 is the one onResume asks for; an empty result or a denial of the first
			// permission closes the call screen, and other request codes are ignored.
			case 103: {
				if (grantResults.length <= 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					finish();
				}
				return;
			}
		}
	}

	/**
	 * Decides authorizedResume when the user leaves: after self-started navigation (skipHint true)
	 * it stays true, while leaving by other means such as the Home key clears it, so onResume
	 * finishes the screen on return if no call is active.
	 */
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if (skipHint) {
			skipHint = false;
			SIMPBackgroundService.authorizedResume = true;
		} else {
			SIMPBackgroundService.authorizedResume = false;
		}
	}

	/**
	 * Returns the microphone gain for tout. It starts from Call.recvolume and, when cob is set and
	 * in use, overrides it with the volume of the first route in CallRouteSelect.routes whose path
	 * equals cob.path and whose ivolume is not -1. Clearing updatevolume first means tout will not
	 * call this again until something sets the flag.
	 */
	public static float getRecVolume() {
		SIMPBackgroundService.Call.updatevolume = false;
		float curvol = SIMPBackgroundService.Call.recvolume;

		// A null or unused cob has no route, so the default gain is returned.
		if (SIMPBackgroundService.Call.cob == null)
			return curvol;
		if (SIMPBackgroundService.Call.cob.used == false)
			return curvol;

		long routeId = SIMPBackgroundService.Call.cob.path;

		// The first matching route wins; later routes with the same path are not consulted.
		for (int i = 0; i < CallRouteSelect.routes.size(); i++) {
			if (CallRouteSelect.routes.get(i).ivolume != -1 && CallRouteSelect.routes.get(i).path == SIMPBackgroundService.Call.cob.path) {
				curvol = CallRouteSelect.routes.get(i).volume;
				break;
			}
		}

		return curvol;
	}

	public void update(String s) {

	}

	/**
	 * oq1 and oq2 hold the most recent qualityFrom and qualityTo readings that tMan judged.
	 */
	int oq1 = 0;

	int oq2 = 0;

	/**
	 * alertv1 and alertv2 record that the long poor-quality message box has been shown, so
	 * redrawTimer shows it at most once per episode.
	 */
	boolean alertv1 = false;

	boolean alertv2 = false;

	/**
	 * alertq1 and alertq2 are raised when a side drops below 300 and cleared when it climbs back
	 * to 500 or more.
	 */
	boolean alertq1 = false;

	boolean alertq2 = false;

	/**
	 * alertmid1 and alertmid2 are raised once a side falls into the 300 to 499 band, which gives a
	 * single short vibration.
	 */
	boolean alertmid1 = false;

	boolean alertmid2 = false;

	public int actionID = 0;

	/**
	 * Monitor thread that runs about once per second while active_call is positive and exits as
	 * soon as it is not. Each pass sends the "ttmobiletimer" broadcast that onTimer forwards to
	 * redrawTimer on the main thread, then judges the two quality readings on cob. Any exception
	 * ends the thread and is passed to sendBugReport.
	 */
	Thread tMan = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				PowerManager pwr = null;
				pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				while (true) {
					if (SIMPBackgroundService.active_call > 0) {

						// tid 1 is read by onTimer and passed to redrawTimer.
						Intent timer = new Intent("ttmobiletimer");
						timer.putExtra("tid", 1);
						sendBroadcast(timer);

						// Both readings must be positive; onCreate resets them to 0, so nothing is
						// judged until both sides have reported.
						if (SIMPBackgroundService.Call.cob != null) {
							if ((SIMPBackgroundService.Call.cob.qualityFrom > 0)
									&& (SIMPBackgroundService.Call.cob.qualityTo > 0)) {
								oq1 = SIMPBackgroundService.Call.cob.qualityFrom;
								oq2 = SIMPBackgroundService.Call.cob.qualityTo;

								// Recovery to 500 or more clears the low alert and its message
								// flag, so a later drop can alert again. Example: qualityTo 250
								// raises alertq2; a later 520 clears alertq2 and alertv2.
								if (alertq2 == true) {
									if (oq2 >= 500) {
										alertq2 = false;
										alertv2 = false;
									}
								}

								if (alertq1 == true && oq1 >= 500) {
									alertq1 = false;
									alertv1 = false;
								}

								// Middle band: a reading from 300 to 499 gives one 300 ms buzz,
								// guarded by alertmid1 so it fires once and not every second.
								if (alertmid1 == false && (alertq1 == false) && (oq1 >= 300) && (oq1 < 500)) {
									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern = { 0, 300 };
									v.vibrate(pattern, -1);
									alertmid1 = true;
								}

								if ((alertmid2 == false) && (alertq2 == false) && (oq2 >= 300) && (oq2 < 500)) {
									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern = { 0, 300 };
									v.vibrate(pattern, -1);
									alertmid2 = true;
								}

								// Low band: below 300 the screen is woken by briefly holding a
								// full wake lock with ACQUIRE_CAUSES_WAKEUP, the phone vibrates a
								// longer pattern, and the thread waits 5 seconds before
								// setProperWakeLock restores the lock that suits the audio route.
								if (alertq1 == false && oq1 < 300) {
									alertq1 = true;
									mwl.release();
									// ON_AFTER_RELEASE keeps the screen lit for a moment after the
									// immediate release, which is enough to show the alert that
									// redrawTimer draws.
									mwl = pwr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPScreenLock");
									mwl.acquire();
									mwl.release();
									mwl = null;

									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern = { 0, 200, 100, 200, 100,
											500 };
									v.vibrate(pattern, -1);
									try {
										// The 5-second sleep also delays the next timer tick, so
										// the clock pauses for that long after an alert.
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									setProperWakeLock();
								}

								if (alertq2 == false && oq2 < 300) {
									alertq2 = true;
									mwl.release();
									mwl = pwr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPScreenLock");
									mwl.acquire();
									mwl.release();
									mwl = null;

									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern = { 0, 200, 100, 200, 100,
											500 };
									v.vibrate(pattern, -1);
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									setProperWakeLock();
								}

							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						break;
					}
				}
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		}
	});
	/**
	 * Static, so a single wake lock is shared by every instance of this screen and by the monitor
	 * thread; each holder releases the previous lock before setting a new one.
	 */
	public static PowerManager.WakeLock mwl = null;
	/**
	 * Created in onCreate to disable the keyguard during the call, and re-enabled in onDestroy.
	 */
	KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Microphone frames waiting to be mixed into the recording; reclen counts the valid samples at
	 * the front.
	 */
	public static short[] recsamples = new short[AndroidRecordingDevice.AUDIO_SIZE_BASE * 12];

	/**
	 * Received frames waiting to be mixed; playlen counts the valid samples at the front.
	 */
	public static short[] playsamples = new short[AndroidRecordingDevice.AUDIO_SIZE_BASE * 112];

	public static int reclen = 0;

	/**
	 * Fill limit for both buffers. An append happens only while the length is below recmax minus
	 * one frame, and lengths change in whole frames, so a buffer holds at most three frames.
	 */
	public static int recmax = AndroidRecordingDevice.AUDIO_SIZE * 4;

	public static int playlen = 0;

	/**
	 * Guards recsamples, playsamples, reclen and playlen, which tout and tin append to and trec
	 * drains.
	 */
	public Lock audioLock = new ReentrantLock();

	/**
	 * Recording mixer. Every 10 ms, while recording and while both buffers hold at least one full
	 * frame, it sums the first frame of each direction, sends the result in 160-sample pieces to
	 * vsmsRecPutAudio with cob.recID, and shifts the leftovers to the front. Waiting for both
	 * sides keeps the two directions aligned frame by frame. If one side stalls, the other fills
	 * up to its cap and further frames from it are dropped.
	 */
	Thread trec = new Thread(new Runnable() {

		@Override
		public void run() {
			while (SIMPBackgroundService.active_call > 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {

				}
				try {

					// A null cob throws here; the catch reports it and the loop keeps polling
					// until active_call ends.
					if (SIMPBackgroundService.Call.cob.recording) {
						if (reclen >= AndroidRecordingDevice.AUDIO_SIZE) {
							if (playlen >= AndroidRecordingDevice.AUDIO_SIZE) {
								audioLock.lock();
								short[] to_write = new short[AndroidRecordingDevice.AUDIO_SIZE];

								// mix both directions into one stream
								for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
									// The two directions are added as ints and narrowed back to
									// short to form one mono stream.
									to_write[i] = (short) ((int) playsamples[i] + (int) recsamples[i]);
								}
								// Integer division sets the piece count; for example, a 480-sample
								// frame is written as three pieces of 160.
								for (int i = 0; i < (AndroidRecordingDevice.AUDIO_SIZE / 160); i++) {
									short[] xout = new short[160];

									for (int j = 0; j < 160; j++) {
										xout[j] = to_write[(i * 160) + j];
									}
									SIMPBackgroundService.vsmsRecPutAudio(SIMPBackgroundService.Call.cob.recID, xout);
								}

								// One frame is removed from each side, and the loops below move
								// what remains, at most three frames' worth, down to index 0.
								playlen -= AndroidRecordingDevice.AUDIO_SIZE;
								reclen -= AndroidRecordingDevice.AUDIO_SIZE;

								for (int i = 0; i < playlen; i++) {
									if (i < (AndroidRecordingDevice.AUDIO_SIZE * 3)) {
										playsamples[i] = playsamples[AndroidRecordingDevice.AUDIO_SIZE + i];
									} else {
										break;
									}
								}
								for (int i = 0; i < reclen; i++) {
									if (i < (AndroidRecordingDevice.AUDIO_SIZE * 3)) {
										recsamples[i] = recsamples[AndroidRecordingDevice.AUDIO_SIZE + i];
									} else {
										break;
									}
								}
								audioLock.unlock();
							}
						}
					}
				} catch (Exception e) {
					SIMPBackgroundService.sendBugReport(ct, e);
				}
			}
		}
	});

	/**
	 * Microphone thread. It waits while an inbound call is still ringing, opens the recording
	 * device, waits until Call.stream is set by redraw or answerCall, then reads one frame at a
	 * time, scales or mutes it and hands it to setAudioBuffer. While recording it also appends the
	 * frame to recsamples. On exit it releases the recorder and audio focus and clears
	 * threadsStarted so a later onCreate can start a fresh set of threads.
	 */
	Thread tout = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				float recvolume = getRecVolume();
				AndroidRecordingDevice chat = null;

				// Resets the shared call state before streaming starts.
				SIMPBackgroundService.Call.state = 0;

				// wait while an inbound call is still ringing
				while (SIMPBackgroundService.Call.cob.used) {

					// Polls every 100 ms until the ringing call is answered or active_call drops,
					// so the microphone is not opened while the phone rings.
					if (SIMPBackgroundService.Call.cob.inbound && !SIMPBackgroundService.Call.cob.answered) {

						if (SIMPBackgroundService.active_call <= 0)
							break;

						Thread.sleep(100);
					} else {
						break;
					}
				}

				chat = new AndroidRecordingDevice();

				// Call.stream is set once the call is outbound or answered; until then no frames
				// are sent.
				while (SIMPBackgroundService.Call.stream == false && SIMPBackgroundService.Call.cob.used) {
					if (SIMPBackgroundService.active_call <= 0)
						break;
					Thread.sleep(40);
				}

				while (SIMPBackgroundService.active_call > 0 && SIMPBackgroundService.Call.cob.used) {

					// While a native phone call is in progress the loop idles in 200 ms steps
					// without reading the microphone.
					if (SIMPBackgroundService.inNativeCall) {
						Thread.sleep(200);
						continue;
					}

					// Set by btRx when the Bluetooth SCO state changes; recreating the recorder
					// makes capture follow the new route.
					if (resetChannelIn) {
						resetChannelIn = false;
						AndroidRecordingDevice.audioRecord.stop();
						AndroidRecordingDevice.audioRecord.release();
						chat = new AndroidRecordingDevice();
					}

					short[] samples = new short[AndroidRecordingDevice.AUDIO_SIZE];

					// A short read is discarded and retried 5 ms later, so setAudioBuffer only
					// receives full frames.
					int bufferRead = chat.readBuffer(samples);
					if (bufferRead != AndroidRecordingDevice.AUDIO_SIZE) {
						Thread.sleep(5);
						continue;
					}

					if (SIMPBackgroundService.active_call <= 0)
						break;

					if (SIMPBackgroundService.Call.cob == null) {
						break;
					} else if (SIMPBackgroundService.Call.cob.used == false) {
						break;
					}

					// While held, frames are still read but dropped, which keeps the recorder
					// drained while hold music is sent instead.
					if (SIMPBackgroundService.Call.cob.isHeld == true) {
						continue;
					}

					// Re-reads the gain only when the updatevolume flag is set, rather than
					// scanning the routes on every frame.
					if (SIMPBackgroundService.Call.updatevolume)
						recvolume = getRecVolume();

					// Mute sends a frame of zeros rather than nothing, so the far end keeps
					// receiving frames.
					if (SIMPBackgroundService.Call.isMute) {
						int i;
						for (i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
							samples[i] = 0;
						}
					} else {
						int i;
						for (i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
							// Example: with Call.recvolume 0.5, a sample of 1000 is sent as 500.
							samples[i] = (short) (samples[i] * recvolume);
						}
					}

					SIMPBackgroundService.setAudioBuffer(samples, AndroidRecordingDevice.AUDIO_SIZE);

					// Copies the frame for trec under audioLock; when recsamples is full the frame
					// is left out of the recording but is still sent.
					if (SIMPBackgroundService.Call.cob.recording) {

						audioLock.lock();
						if (reclen < recmax - AndroidRecordingDevice.AUDIO_SIZE) {
							for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
								recsamples[reclen + i] = samples[i];
							}
							reclen += AndroidRecordingDevice.AUDIO_SIZE;
						}
						audioLock.unlock();
					}

				}

			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}

			// Runs after the loop ends or after an exception, so the recorder, audio focus and
			// media-button registration are released in both cases.
			try {
				AndroidRecordingDevice.audioRecord.stop();
				AndroidRecordingDevice.audioRecord.release();
				AndroidRecordingDevice.audioRecord = null;
				AudioManager am = null;
				am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(afChangeListener);
				am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), ReceiverBluetoothButton.class.getName()));
				// Clearing this lets the next onCreate for a live call start tout, tin, trec and
				// tMan again.
				SIMPBackgroundService.Call.threadsStarted = false;
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}

		}
	});

	/**
	 * Ignores focus changes; the same static instance is passed to requestAudioFocus and
	 * abandonAudioFocus so the abandon matches the request.
	 */
	private static AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * Id of a call to merge into this one, taken from the "onquickmergeid" extra; redrawTimer
	 * merges it once this call is answered, frees its slot and resets this to 0 so the merge
	 * happens once.
	 */
	public int qmid = 0;

	/**
	 * Id of the call to reopen when this one ends. It is set from qmid, then from cob.transfer_to
	 * when that is neither 0 nor -1, and finally from txID if still 0; when it is non-zero, the
	 * back key also hangs up.
	 */
	public int returnid = 0;

	/**
	 * Chooses the screen wake lock from the settings and audio toggles, releasing the old lock
	 * first. With phoneFirst set, a full wake lock keeps the screen on whether or not a call is
	 * active. Otherwise, during a call, an earpiece route gets a proximity lock that blanks the
	 * screen near the face, and speaker or Bluetooth with btScreenOn set gets a full lock.
	 * Example: speaker off, Bluetooth on and btScreenOn false gives the proximity lock; setting
	 * btScreenOn gives the full lock. newSpeaker and newBT must already be bound, which happens in
	 * onCreate after setContentView.
	 */
	public void setProperWakeLock() {
		PowerManager pwr = null;
		pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mwl != null) {
			mwl.release();
		}
		mwl = null;
		// With no active call and phoneFirst off, no lock is taken, so the screen follows the
		// normal timeout.
		if (!phoneFirst) {
			if (!newSpeaker.isChecked() && (!newBT.isChecked() || !btScreenOn)) {
				if (SIMPBackgroundService.active_call > 0) {
					mwl = pwr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SIMPScreenControl");
					mwl.acquire();
				}
			} else {
				if (SIMPBackgroundService.active_call > 0) {
					mwl = pwr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPScreenLock");
					mwl.acquire();
				}
			}
		} else {
			mwl = pwr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPScreenLock");
			mwl.acquire();
		}
	}


	/**
	 * Mirrors the hold toggle into cob.isHeld, which tout and tin check on every frame to stop
	 * sending and playing; starting a hold also starts the hold-music player.
	 */
	public void hold(View v) {
		try {
			SIMPBackgroundService.Call.cob.isHeld = callHold.isChecked();
			if (SIMPBackgroundService.Call.cob.isHeld == true) {
				startHold();
			} else {
				stopHold();
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	public void stopHold() {

	}

	/**
	 * A new thread is started each time, but holdRunnable returns at once if runningHold is
	 * already set, so only one player runs.
	 */
	public void startHold() {
		try {
			new Thread(holdRunnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tout reads Call.isMute on every frame, so the change applies from the next frame.
	 */
	public void mute(View v) {
		try {
			SIMPBackgroundService.Call.isMute = callMute.isChecked();

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Leaves call audio mode only when no call is active, so closing the screen during a call
	 * keeps the audio mode. btRx and hsReceiver are unregistered here because onCreate registered
	 * them.
	 */
	@Override
	public void onDestroy() {
		if (SIMPBackgroundService.active_call <= 0) {
			AndroidAudioDevice.exitCall(ct);
			// Integer.MIN_VALUE is the platform value for the default stream, which hands the
			// volume keys back to normal handling.
			setVolumeControlStream(Integer.MIN_VALUE);
		}
		unregisterReceiver(btRx);
		unregisterReceiver(hsReceiver);
		// Restores the keyguard that onCreate disabled.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		super.onDestroy();
	}

	/**
	 * Undoes what onResume set up: the four receivers registered there are unregistered here, so
	 * the registrations must stay in pairs. The camera preview is stopped on every pause because
	 * onResume starts it again.
	 */
	@Override
	public void onPause() {
		if (SIMPBackgroundService.active_call <= 0) {
			AndroidAudioDevice.exitCall(ct);
			setVolumeControlStream(Integer.MIN_VALUE);
		}
		if (camera != null) {
			stopAR();
		}

		unregisterReceiver(onBroadcast);
		unregisterReceiver(onTimer);
		unregisterReceiver(onBTClick);
		unregisterReceiver(onDspBroadcast);
		try {
			// The wake lock and ringtone are released only when the activity is finishing, so a
			// paused but live call keeps the screen lock and keeps ringing.
			if (isFinishing()) {
				if (mwl != null) {
					mwl.release();
					mwl = null;

				}
			}

			if (r != null && isFinishing()) {
				r.stop();
				r = null;
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
		super.onPause();
	}

	/**
	 * Sets the dial button for the dial view. With text entered it shows the dial icon; with an
	 * empty field it is enabled as a redial button if any of the five last-dialed entries for the
	 * current section is set, and disabled otherwise.
	 */
	public void setupDialButton() {
		if (!txtNumber.getText().toString().equals("")) {
			callDial.setImageResource(R.drawable.digitsdialledphone);
			callDial.setEnabled(true);
		} else {
			// inSection 1 uses the lastDialedB list and any other value uses lastDialedP, the same
			// split used by the redial menu and addToLastDialed.
			boolean anyEntries = false;
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i] != null) {
						anyEntries = true;
						break;
					}
				}
			} else {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i] != null) {
						anyEntries = true;
						break;
					}
				}
			}
			if (!anyEntries) {
				callDial.setImageResource(R.drawable.inactivephone);
				callDial.setEnabled(false);
			} else {
				callDial.setEnabled(true);
				callDial.setImageResource(R.drawable.inactiveredialphone);
			}
		}
	}

	/**
	 * super closes the screen first; if a return call is set, endCall then hangs up this call and
	 * reopens that one.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (returnid != 0) {
			endCall(callTransfer);
		}
	}

	/**
	 * Set by phoneSettings; onResume then relaunches the activity so a changed skin takes effect,
	 * since the layout is chosen only in onCreate.
	 */
	boolean checkThemeChange = false;

	/**
	 * Read from preferences in onCreate and onResume and used by setProperWakeLock to keep the
	 * screen on in every case.
	 */
	boolean phoneFirst = false;

	/**
	 * Preference that keeps the screen on instead of using the proximity lock while audio goes
	 * over Bluetooth.
	 */
	boolean btScreenOn = false;

	/**
	 * Reapplies state each time the screen returns: settings, receivers, redraw, then ringing or
	 * in-call audio, skin handling and the permission check, in that order.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded first so the setProperWakeLock call reached through redraw sees
		// current values.
		SharedPreferences prefs = ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0);
		phoneFirst = prefs.getBoolean("settingPhoneFirst", false);
		btScreenOn = prefs.getBoolean("settingBlueToothScreenOn", false);

		// The receivers are registered before the early finish below so the matching
		// unregisterReceiver calls in onPause, which still runs after finish, have something to
		// remove.
		registerReceiver(onBroadcast, new IntentFilter("ttmobilechat"));
		registerReceiver(onDspBroadcast, new IntentFilter("ttmobilerefreshstatus"));
		registerReceiver(onTimer, new IntentFilter("ttmobiletimer"));

		registerReceiver(onBTClick, new IntentFilter("android.intent.action.MEDIA_BUTTON"));

		// With no active call, the dial screen survives a resume only if the previous exit was one
		// the activity itself caused.
		if (SIMPBackgroundService.active_call == 0 && !SIMPBackgroundService.authorizedResume) {
			finish();
			return;
		}
		redraw();

		// Forces redrawTimer to rebuild the participant or conference area on its next run.
		if (SIMPBackgroundService.active_call > 0) {
			if (SIMPBackgroundService.Call.cob != null) {
				SIMPBackgroundService.Call.cob.conferenceChanged = true;
			}
		}

		// Ringing inbound call: starts the ringtone unless the call will be auto-answered.
		if (SIMPBackgroundService.active_call > 0 && SIMPBackgroundService.Call.cob != null && SIMPBackgroundService.Call.cob.inbound == true
				&& SIMPBackgroundService.Call.cob.answered == false) {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			boolean business = false;
			for (int k = 0; k < SIMPBackgroundService.currentSIMPUser.didList.size(); k++) {
				if (SIMPBackgroundService.currentSIMPUser.didList.get(k).did.equals(SIMPBackgroundService.Call.cob.disp_to)) {
					business = (SIMPBackgroundService.currentSIMPUser.didList.get(k).isBusiness == 1);
				}
			}

			// An existing ringtone is reused so repeated resumes do not start a second one; an
			// empty phonetone setting means the system default ringtone.
			if (r == null) {
				if (SIMPBackgroundService.currentSIMPUser.phonetone.compareTo("") == 0) {
					r = RingtoneManager.getRingtone(getApplicationContext(), uri);
				} else {
					uri = Uri.parse(SIMPBackgroundService.currentSIMPUser.phonetone);
					r = RingtoneManager.getRingtone(getApplicationContext(), uri);
				}
			}

			// Plays on the system stream rather than the ringer stream.
			r.setStreamType(AudioManager.STREAM_SYSTEM);
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// When A2DP is on, the call is moved to Bluetooth SCO and the speaker toggle is
			// cleared, the same switch that answerCall and the first onCreate perform.
			if (audioManager.isBluetoothA2dpOn()) {
				audioManager.setSpeakerphoneOn(false);
				newSpeaker.setChecked(false);
				audioManager.setMode(AndroidAudioDevice.callMode);
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}
			if (autoAnswer == false) {
				AndroidAudioDevice.enterRing(this);
				r.play();
			}
		} else if (SIMPBackgroundService.active_call > 0 && SIMPBackgroundService.Call.cob != null
				&& (SIMPBackgroundService.Call.cob.answered || SIMPBackgroundService.Call.cob.inbound == false)) {
			// The speaker toggle is read before enterCall and reapplied after it, so the user's
			// choice survives re-entering call mode.
			boolean spkr = newSpeaker.isChecked();
			AndroidAudioDevice.enterCall(ct);

			if (spkr)
				AndroidAudioDevice.setSpeaker(true, ct);

		} else if (SIMPBackgroundService.active_call <= 0) {
			AndroidAudioDevice.exitCall(ct);
		}
		// After a settings visit the activity relaunches with its own intent; the flags keep
		// onResume from closing the new instance.
		if (checkThemeChange) {
			skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		} else {
			prefs = getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0);
			boolean invert = prefs.getBoolean("settingPhoneSeeThrough", false);
			// The camera preview starts 50 ms later through a view's handler, after layout, and
			// only if the user has not turned it off with toggleAR.
			if (invert && (AROverride == false)) {
				txtTime.postDelayed(new Runnable() {

					@Override
					public void run() {
						startAR();
					}
				}, 50);
			}
		}
		// Asks for permission 103 if it is missing; the flags keep the dialog from counting as the
		// user leaving.
		if (!ActivityGetPermissions.havePermission(ct, 103)) {
			skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			ActivityGetPermissions.askPermission(ct, 103);

		}
	}

	/**
	 * Fills the country line under the number. "333" and "345" show the voicemail and echo labels;
	 * otherwise the number is normalised with fixNumber, and the line stays empty when its prefix
	 * equals the user's own mobile prefix or no prefix is found. Any exception leaves the line
	 * unchanged.
	 */
	public void showCountry(String e) {
		try {
			TextView cname = (TextView) findViewById(R.id.call_country_info);
			if (e.equals("333")) {
				cname.setText(getString(R.string.voicemail));
			} else if (e.equals("345")) {
				cname.setText(getString(R.string.echo));
			} else {
				String pfx = CountryManager.getPrefixFromNumber(CountryManager.fixNumber(e, SIMPBackgroundService.settings_country));
				if (pfx.equals(CountryManager.getPrefixFromNumber(SIMPBackgroundService.mobile))) {
					cname.setText("");
				} else if (pfx.equals("")) {
					cname.setText("");
				} else {
					cname.setText(CountryManager.getNamesFromPrefix(pfx));
				}
			}
		} catch (Exception k) {
			k.printStackTrace();
		}
	}

	/**
	 * Builds the screen for the call named by the "callid" extra, or the dial pad when it is 0 or
	 * missing. A failure anywhere in the block is reported and the rest of the setup is skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct = this;

		SharedPreferences prefs = getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0);
		phoneFirst = prefs.getBoolean("settingPhoneFirst", false);
		btScreenOn = prefs.getBoolean("settingBlueToothScreenOn", false);

		// hsReceiver and, through verifyBluetoothSupport, btRx are registered here and
		// unregistered in onDestroy.
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(hsReceiver, filter);

			verifyBluetoothSupport();

			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

			// Refreshes CallRouteSelect.routes in the background; getRecVolume reads that list to
			// pick the gain for the current route.
			new Thread() {
				public void run() {
					CallRouteSelect.updateCallRoutes(ct);
				}
			}.start();

			qmid = 0;
			SIMPBackgroundService.Call.currentCall = 0;

			// Extras: "callid" picks the call, "transferid", "transfermode" and "mergeid" are
			// passed on when dialing, "autoanswer" answers after 400 ms, "onanswermergeid" offers
			// a join once answered, and "onquickmergeid" merges automatically.
			if (getIntent() != null) {
				if (getIntent().getExtras() != null) {
					SIMPBackgroundService.Call.currentCall = getIntent().getExtras().getInt("callid", 0);
					txID = getIntent().getIntExtra("transferid", 0);
					autoAnswer = getIntent().getBooleanExtra("autoanswer", false);
					txMode = getIntent().getIntExtra("transfermode", 0);
					mergeID = getIntent().getIntExtra("mergeid", 0);
					onAnswerMergeID = getIntent().getIntExtra("onanswermergeid", 0);

					qmid = getIntent().getIntExtra("onquickmergeid", 0);

					if (qmid > 0) {
						returnid = qmid;
					}
				}
			}

			// If a different call is currently bound and in use, it is put on hold and hold music
			// starts before this screen switches away from it.
			if (SIMPBackgroundService.Call.cob != null) {
				if (SIMPBackgroundService.Call.cob.used) {
					if ((SIMPBackgroundService.Call.cob.id != SIMPBackgroundService.Call.currentCall)) {
						SIMPBackgroundService.Call.cob.isHeld = true;
						startHold();
					}
				}

			}

			// Searches the ten slots for the requested id; if none matches, cob stays bound to
			// whatever it held before.
			if (SIMPBackgroundService.Call.currentCall == 0) {
				SIMPBackgroundService.Call.dialView = false;
			} else {
				for (int i = 0; i < 10; i++) {

					if (SIMPBackgroundService.activeCalls[i].id == SIMPBackgroundService.Call.currentCall) {
						SIMPBackgroundService.Call.cob = SIMPBackgroundService.activeCalls[i];
					}

				}
			}

			// The chosen call becomes active; its quality readings are reset to 0 so tMan waits
			// for fresh values, and it is taken off hold.
			if (SIMPBackgroundService.Call.currentCall != 0) {
				SIMPBackgroundService.callSwitch(SIMPBackgroundService.Call.cob.id);
				SIMPBackgroundService.active_call = SIMPBackgroundService.Call.cob.id;
				SIMPBackgroundService.Call.dialView = true;
				SIMPBackgroundService.Call.cob.qualityFrom = 0;
				SIMPBackgroundService.Call.cob.qualityTo = 0;
				if (SIMPBackgroundService.Call.cob.isHeld) {
					SIMPBackgroundService.Call.cob.isHeld = false;
				}
			} else {
				// Dial view: no call is active, and slot 0 is bound so later code that reads cob
				// fields has an object to read.
				SIMPBackgroundService.callSwitch(0);
				SIMPBackgroundService.active_call = 0;
				SIMPBackgroundService.Call.cob = SIMPBackgroundService.activeCalls[0];
			}

			// A ringing inbound call shows over the lock screen, turns the screen on and keeps it
			// on.
			if (SIMPBackgroundService.Call.currentCall > 0 && SIMPBackgroundService.Call.cob.inbound == true && SIMPBackgroundService.Call.cob.answered == false) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}

			boolean invert = prefs.getBoolean("settingPhoneSeeThrough", false);

			boolean lightskin = prefs.getBoolean("settingPhoneLightSkin", false);

			boolean nonotif = prefs.getBoolean("settingPhoneNoNotif", false);

			// requestWindowFeature must run before setContentView, which is why the full-screen
			// setting is applied here.
			if (nonotif) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			// The see-through setting takes precedence over the light skin; with neither, the
			// simple layout is used.
			if (invert) {
				setContentView(R.layout.call_ar);
			} else {
				if (lightskin) {
					setContentView(R.layout.call);
				} else {
					setContentView(R.layout.call_simple);
				}
			}
			// Loads both redial lists from disk before setupDialButton checks them.
			loadLastDialed();
			tablet = (LinearLayout) findViewById(R.id.tabletll);
			// Only the tablet layout contains tabletll, so phones are locked to portrait.
			if (tablet == null) {
				// Force phone to remain portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			btnKeyPad = (ToggleButton) findViewById(R.id.callKeyPad);
			lcb = (LinearLayout) findViewById(R.id.call_background);
			btnDel = (ImageButton) findViewById(R.id.callbtn_del);
			// A long press on delete clears the whole number; returning false lets the event
			// continue.
			btnDel.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					txtNumber.setText("");
					return false;
				}
			});
			newSpeaker = (ToggleButton) findViewById(R.id.call_newspeaker);
			newBT = (ToggleButton) findViewById(R.id.call_newbt);
			callLog = (Button) findViewById(R.id.call_log);
			callVoicemail = (Button) findViewById(R.id.call_voicemail);
			callDial = (ImageButton) findViewById(R.id.call_dial_button);
			callMute = (ToggleButton) findViewById(R.id.call_mute);
			callHold = (ToggleButton) findViewById(R.id.call_hold);
			callMultiBtn = (Button) findViewById(R.id.call_multi);

			if (SIMPBackgroundService.currentSIMPUser.voicemail_messages > 0) {
				callVoicemail.setText(String.format(getString(R.string.voicemailwithcount), SIMPBackgroundService.currentSIMPUser.voicemail_messages));
			}

			callAnswer = (Button) findViewById(R.id.call_answer);
			callIgnore = (Button) findViewById(R.id.call_ignore);
			recButton = (ToggleButton) findViewById(R.id.call_record);
			callTransfer = (Button) findViewById(R.id.call_transfer);
			callMerge = (Button) findViewById(R.id.call_merge);
			llDialArea = (LinearLayout) findViewById(R.id.call_dial_area);
			llLiveControls1 = (LinearLayout) findViewById(R.id.callLiveControls1);
			llLiveControls2 = (LinearLayout) findViewById(R.id.callLiveControls2);
			llLiveControls3 = (LinearLayout) findViewById(R.id.callLiveControls3);
			llRingControls = (LinearLayout) findViewById(R.id.callRingControls);
			callEnd = (ImageButton) findViewById(R.id.call_end);
			callEnd2 = (ImageButton) findViewById(R.id.call_end_2);
			txtTime = (TextView) findViewById(R.id.call_timer);
			btnFinishTransfer = (Button) findViewById(R.id.call_finish_transfer);
			txtNumber = (EditText) findViewById(R.id.call_number);

			btnFinishTransfer.setVisibility(View.GONE);
			conferenceInfo = (LinearLayout) findViewById(R.id.conferenceInfo);
			lIdent1 = (LinearLayout) findViewById(R.id.call_ident1);
			lIdent2 = (LinearLayout) findViewById(R.id.call_ident2);
			txName1 = (TextView) findViewById(R.id.call_name1);
			txQuality1 = (TextView) findViewById(R.id.call_quality1);
			txName2 = (TextView) findViewById(R.id.call_name2);
			txQuality2 = (TextView) findViewById(R.id.call_quality2);

			qp1 = (LinearLayout) findViewById(R.id.call_qp1);
			qp2 = (LinearLayout) findViewById(R.id.call_qp2);

			// The quality panels stay hidden until redrawTimer has readings to show.
			qp1.setVisibility(View.GONE);
			qp2.setVisibility(View.GONE);
			txQuality1.setVisibility(View.GONE);
			txQuality2.setVisibility(View.GONE);

			registerForContextMenu(txtNumber);

			// The call-switch button and its separator are shown only if at least one slot is in
			// use.
			boolean required = false;
			for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
				if (SIMPBackgroundService.activeCalls[i].used == true) {
					required = true;
				}
			}

			if (required == false) {
				TextView sep = (TextView) findViewById(R.id.call_multi_sep);
				if (sep != null) {
					sep.setVisibility(View.GONE);
				}
				callMultiBtn.setVisibility(View.GONE);
			}

			// For a join on answer, the merge button reads "join" and stays disabled until the
			// call is answered; redrawTimer enables it then.
			if (onAnswerMergeID != 0) {
				if (SIMPBackgroundService.Call.cob != null && SIMPBackgroundService.Call.cob.answered == false) {
					callMerge.setEnabled(false);
				}
				callMerge.setText(getString(R.string.join));
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Handles touches on the number field itself and returns true, so the default
			// handling, including the soft keyboard, does not run. A press places the cursor and
			// schedules longpressVibrate, which opens the edit menu after one second unless the
			// finger lifts first.
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							mHandler_longpress.postDelayed(longpressVibrate, 1000);
							EditText edit = (EditText) v;
							Layout layout = edit.getLayout();
							// Adds the scroll offset so the tap position is measured in text
							// coordinates.
							float x = event.getX() + txtNumber.getScrollX();
							int offset = layout.getOffsetForHorizontal(0, x);
							// A tap beyond the end of the line puts the cursor at the end; a tap
							// inside the text puts it one position before the returned offset.
							// Offset 0 leaves the selection unchanged.
							if (offset > 0) {
								if (x > layout.getLineMax(0)) {
									txtNumber.setSelection(offset); // touch was at end of text
								} else {
									txtNumber.setSelection(offset - 1);
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							mHandler_longpress.removeCallbacks(longpressVibrate);
							break;
					}
					return true;
				}
			};

			// onTextChanged updates the country line; afterTextChanged removes any character other
			// than digits, +, * and #. Example: "(555) 12-3" becomes "55512 3" without the space,
			// that is "555123". The setText call fires the watcher again, and that second pass
			// finds nothing to strip and returns, which ends the recursion.
			txtNumber.setOnTouchListener(touchListener);
			txtNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String e = txtNumber.getText().toString();
					showCountry(e);
				}

				@Override
				public void afterTextChanged(Editable s) {
					String js = txtNumber.getText().toString();
					String zs = js.replaceAll("[^0-9+*#]", "");
					if (js.equals(zs)) {
						return;
					} else {
						txtNumber.setText(zs);
					}
				}

			});
			// Maps the stored integer setting to a gain on a curve that grows exponentially.
			// Example: 0 gives 0, silence; 77 gives 1.009^77 - 1, about 0.99, close to unity.
			SIMPBackgroundService.Call.recvolume = (float) (Math.pow(1.009, SIMPBackgroundService.Call.irecvolume) - 1);
			// Disabling the keyguard through this lock lets the call screen be used without
			// unlocking; onDestroy re-enables it.
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("INFO");
			PowerManager pwr = null;
			pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A ringing call gets a full wake lock so the screen lights up; a live call gets the
			// lock that suits its route; the dial view leaves the current lock as it is.
			if (SIMPBackgroundService.Call.currentCall > 0 && SIMPBackgroundService.Call.cob.inbound == true && SIMPBackgroundService.Call.cob.answered == false) {
				if (mwl != null) {
					mwl.release();
					mwl = null;
				}
				mwl = pwr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SIMPScreenLock");
				mwl.acquire();
			} else {
				if (SIMPBackgroundService.Call.currentCall > 0) {
					setProperWakeLock();

				}
			}
			keyguardLock.disableKeyguard();

			redraw();
			// Dial view: call controls, timer and participant areas are hidden, and a second
			// watcher refreshes the dial button on every edit.
			if (SIMPBackgroundService.Call.currentCall == 0) {
				llRingControls.setVisibility(View.GONE);
				if (llLiveControls1 != null) {
					llLiveControls1.setVisibility(View.GONE);
				}
				if (llLiveControls2 != null) {
					llLiveControls2.setVisibility(View.GONE);
				}
				if (llLiveControls3 != null) {
					llLiveControls3.setVisibility(View.GONE);
				}
				callEnd.setVisibility(View.GONE);
				callEnd2.setVisibility(View.GONE);
				if (tablet == null) {
					txtTime.setVisibility(View.GONE);
					lIdent1.setVisibility(View.GONE);
					lIdent2.setVisibility(View.GONE);
				} else {
					// tablet

					txtTime.setVisibility(View.GONE);
					lIdent1.setVisibility(View.GONE);
					lIdent2.setVisibility(View.GONE);
				}

				setupDialButton();
				txtNumber.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						setupDialButton();
					}
				});
			} else {

				// Call view: on phones, toggleKeys applies the keypad toggle's current state; on
				// tablets the end button in the keypad area is used instead.
				if (tablet == null) {
					toggleKeys(btnKeyPad);
					txtNumber.setVisibility(View.GONE);
					btnDel.setVisibility(View.GONE);
					if (llDialArea != null) {
						llDialArea.setVisibility(View.GONE);
					}
				} else {
					txtNumber.setVisibility(View.GONE);
					btnDel.setVisibility(View.GONE);
					if (llDialArea != null) {
						llDialArea.setVisibility(View.GONE);
					}
					callEnd2.setVisibility(View.VISIBLE);
					btnKeyPad.setVisibility(View.GONE);
					callEnd.setVisibility(View.GONE);
				}
				callDial.setVisibility(View.GONE);
				btnDel.setVisibility(View.GONE);
				callVoicemail.setVisibility(View.GONE);
				// The record toggle mirrors cob.recording, so it is correct when the screen is
				// rebuilt mid-call.
				if (SIMPBackgroundService.Call.cob.recording == true) {
					recButton.setChecked(true);
				} else {
					recButton.setChecked(false);
				}
				redrawParticipants();

				// Looks up the SIMPUser whose number equals cob.from for an outbound call or
				// cob.to for an inbound one, falling back to currentSIMPUser; its auto-record
				// setting decides whether recording starts.
				String e = SIMPBackgroundService.Call.cob.from;
				if (SIMPBackgroundService.Call.cob.inbound) {
					e = SIMPBackgroundService.Call.cob.to;
				}
				SIMPUser c = null;
				for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
					if (SIMPBackgroundService.simpUsers.get(i).number.equals(e)) {
						c = SIMPBackgroundService.simpUsers.get(i);

					}
				}
				if (c == null) {
					c = SIMPBackgroundService.currentSIMPUser;
				}
				// Auto-record starts 200 ms later and checks cob.recording again first, so a
				// recording that is already running is not restarted.
				if (c.setting_auto_record == true) {
					callDial.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (SIMPBackgroundService.Call.cob != null) {
								if (SIMPBackgroundService.Call.cob.recording == false) {
									recButton.setChecked(true);
									toggleRecord(recButton);
								}
							}
						}
					}, 200);
				}
				// Guards against a second set of audio threads when the screen is recreated for a
				// call that is already streaming; tout and tin clear it when they finish.
				if (SIMPBackgroundService.Call.threadsStarted == false) {
					SIMPBackgroundService.Call.threadsStarted = true;

					AudioManager am = null;
					am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The media-button receiver is registered only when focus is granted; tout
					// unregisters it when it exits.
					int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), ReceiverBluetoothButton.class.getName()));
					}

					am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if (am.isBluetoothA2dpOn()) {
						am.setSpeakerphoneOn(false);
						newSpeaker.setChecked(false);
						am.setMode(AndroidAudioDevice.callMode);
						am.setBluetoothScoOn(true);
						am.startBluetoothSco();
					}

					if (SIMPBackgroundService.Call.cob.isHeld) {
						callHold.setChecked(true);
					}
					// All four threads start together; tout and tin then wait on their own for
					// answer and for Call.stream.
					tout.start();
					tin.start();
					trec.start();
					tMan.start();
				}
			}

			Button btnone = (Button) findViewById(R.id.callbtn_1);
			Button btntwo = (Button) findViewById(R.id.callbtn_2);
			Button btnthree = (Button) findViewById(R.id.callbtn_3);
			Button btnfour = (Button) findViewById(R.id.callbtn_4);
			Button btnfive = (Button) findViewById(R.id.callbtn_5);
			Button btnsix = (Button) findViewById(R.id.callbtn_6);
			Button btnseven = (Button) findViewById(R.id.callbtn_7);
			Button btneight = (Button) findViewById(R.id.callbtn_8);
			Button btnnine = (Button) findViewById(R.id.callbtn_9);
			Button btnzero = (Button) findViewById(R.id.callbtn_zero);
			Button btnstar = (Button) findViewById(R.id.callbtn_star);
			Button btnhash = (Button) findViewById(R.id.callbtn_hash);

			final Button btnfit = (Button) findViewById(R.id.call_btnfit);
			if (btnfit != null) {
				btnfit.setText(Html.fromHtml("&nbsp;"));

			}
			// Keypad labels use HTML, with a bold digit and letters in nested small tags to keep
			// them small.
			btnone.setText(Html.fromHtml("&nbsp; &nbsp; <b>1</b> <small><small><small><small><small>&nbsp;&nbsp;&nbsp;&nbsp;</small></small></small></small></small>"));
			btntwo.setText(Html.fromHtml("&nbsp; &nbsp; <b>2</b> <small><small><small><small><small>ABC&nbsp;</small></small></small></small></small>"));
			btnthree.setText(Html.fromHtml("&nbsp; &nbsp; <b>3</b> <small><small><small><small><small>DEF&nbsp;</small></small></small></small></small>"));
			btnfour.setText(Html.fromHtml("&nbsp; &nbsp; <b>4</b> <small><small><small><small><small>GHI&nbsp;</small></small></small></small></small>"));
			btnfive.setText(Html.fromHtml("&nbsp; &nbsp; <b>5</b> <small><small><small><small><small>JKL&nbsp;</small></small></small></small></small>"));
			btnsix.setText(Html.fromHtml("&nbsp; &nbsp; <b>6</b> <small><small><small><small><small>MNO&nbsp;</small></small></small></small></small>"));
			btnseven.setText(Html.fromHtml("&nbsp; &nbsp; <b>7</b> <small><small><small><small><small>PQRS</small></small></small></small></small>"));
			btneight.setText(Html.fromHtml("&nbsp; &nbsp; <b>8</b> <small><small><small><small><small>TUV&nbsp;</small></small></small></small></small>"));
			btnnine.setText(Html.fromHtml("&nbsp; &nbsp; <b>9</b> <small><small><small><small><small>WXYZ</small></small></small></small></small>"));
			btnzero.setText(Html.fromHtml("&nbsp; &nbsp; <b>0</b> <small><small><small>&nbsp;+&nbsp;</small></small></small>"));
			btnhash.setText(Html.fromHtml("<b>#</b>"));
			btnstar.setText(Html.fromHtml("<b>*</b>"));

			// A long press on 0 toggles a leading + instead of entering 0.
			btnzero.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					btnplus(v);
					return true;
				}

			});

			// With a transfer pending, the transfer and merge buttons are hidden; a target of -1
			// leaves returnid unchanged.
			if (SIMPBackgroundService.Call.cob.transfer_to != 0 && SIMPBackgroundService.active_call != 0) {
				callTransfer.setVisibility(View.GONE);
				callMerge.setVisibility(View.GONE);
				if (SIMPBackgroundService.Call.cob.transfer_to != -1) {
					returnid = (int) SIMPBackgroundService.Call.cob.transfer_to;
				}
			}

			// txID is the fallback return call when neither qmid nor a transfer target set one.
			if (returnid == 0) {
				if (txID != 0) {
					returnid = txID;
				}
			}

			// Auto answer waits 400 ms so the layout and call state are in place before answerCall
			// runs.
			if (autoAnswer) {
				callAnswer.postDelayed(new Runnable() {

					@Override
					public void run() {
						answerCall(callAnswer);
					}
				}, 400);
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Shows both parties: names in txName1 and txName2, and pictures from the first matching
	 * profile. One trailing s, b, S or B is removed from each display number before lookup, for
	 * example "5551234b" becomes "5551234".
	 */
	public void redrawParticipants() {

		String ident1 = SIMPBackgroundService.Call.cob.disp_from;
		String ident2 = SIMPBackgroundService.Call.cob.disp_to;

		if (ident1 == null) {
			ident1 = "";
		}
		if (ident2 == null) {
			ident2 = "";
		}

		if (ident1.length() >= 1) {
			if (ident1.charAt(ident1.length() - 1) == 's' || ident1.charAt(ident1.length() - 1) == 'b' || ident1.charAt(ident1.length() - 1) == 'S'
					|| ident1.charAt(ident1.length() - 1) == 'B') {

				ident1 = ident1.substring(0, ident1.length() - 1);
			}
		}

		if (ident2.length() >= 1) {
			if (ident2.charAt(ident2.length() - 1) == 's' || ident2.charAt(ident2.length() - 1) == 'b' || ident2.charAt(ident2.length() - 1) == 'S'
					|| ident2.charAt(ident2.length() - 1) == 'B') {

				ident2 = ident2.substring(0, ident2.length() - 1);
			}
		}

		// getAssoc returning "0" marks an anonymous party, and both the name and the number are
		// replaced by the anonymous string.
		String assoc1 = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, ident1);
		String assoc2 = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, ident2);

		if (assoc1.equals("0")) {
			assoc1 = getString(R.string.anonymouslc);
			ident1 = getString(R.string.anonymouslc);
		}

		if (assoc2.equals("0")) {
			assoc2 = getString(R.string.anonymouslc);
			ident2 = getString(R.string.anonymouslc);
		}

		// When the associated name differs from the number, the number is added below it in
		// smaller text; the tablet and phone branches build the same markup.
		if (tablet != null) {

			if (!assoc1.equals(ident1)) {
				assoc1 = assoc1 + "\n<br/>" + "<small><small>" + ident1 + "</small></small>";
			}
			if (!assoc2.equals(ident2)) {
				assoc2 = assoc2 + "\n<br/>" + "<small><small>" + ident2 + "</small></small>";
			}

		} else {
			if (!assoc1.equals(ident1)) {
				assoc1 = assoc1 + "\n<br/>" + "<small><small>" + ident1 + "</small></small>";
			}

			if (!assoc2.equals(ident2)) {
				assoc2 = assoc2 + "\n<br/>" + "<small><small>" + ident2 + "</small></small>";
			}

		}

		txName1.setText(Html.fromHtml(assoc1));
		txName2.setText(Html.fromHtml(assoc2));

		Bitmap b1 = null;
		Bitmap b2 = null;
		ObjectProfile p1 = null;
		ObjectProfile p2 = null;

		// Side 1 is matched against cob.from and side 2 against cob.to. The user's own profile is
		// checked first, then social, business and directory profiles, and the first match for
		// each side wins.
		if (SIMPBackgroundService.Call.cob.from.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number)) {
			p1 = SIMPBackgroundService.currentSIMPUser.myProfile;
		}

		if (SIMPBackgroundService.Call.cob.to.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number)) {
			p2 = SIMPBackgroundService.currentSIMPUser.myProfile;
		}

		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
			if (p2 == null) {

				if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.to)) {
					p2 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
				}
			}
			if (p1 == null) {
				if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.from)) {
					p1 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
				}
			}
		}

		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); i++) {
			if (p2 == null) {

				if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.to)) {
					p2 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i);
				}
			}
			if (p1 == null) {
				if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.from)) {
					p1 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i);
				}
			}
		}

		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); i++) {
			if (p2 == null) {

				if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.to)) {
					p2 = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i);
				}
			}
			if (p1 == null) {
				if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).number.equals(SIMPBackgroundService.Call.cob.from)) {
					p1 = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i);
				}
			}
		}

		if (p1 != null) {
			b1 = p1.loadBitmap();
		}
		if (p2 != null) {
			b2 = p2.loadBitmap();
		}

		// Without a stored picture, a female profile gets the female placeholder; otherwise the
		// layout's image is left as it is.
		if (b1 == null && p1 != null) {
			if (p1.sex.equals("female")) {
				b1 = BitmapFactory.decodeResource(ct.getResources(), R.drawable.identity_f);
			}
		}

		if (b2 == null && p2 != null) {
			if (p2.sex.equals("female")) {
				b2 = BitmapFactory.decodeResource(ct.getResources(), R.drawable.identity_f);
			}
		}

		ImageView iImage1 = (ImageView) findViewById(R.id.call_image1);
		ImageView iImage2 = (ImageView) findViewById(R.id.call_image2);
		// Fixing the maximum height to the current height keeps a large bitmap from growing the
		// layout.
		iImage1.setMaxHeight(iImage1.getHeight());
		iImage2.setMaxHeight(iImage2.getHeight());
		if (b1 != null) {
			iImage1.setImageBitmap(b1);
		}
		if (b2 != null) {
			iImage2.setImageBitmap(b2);
		}

	}

	/**
	 * Ringtone for a ringing call; onResume creates it, and answerCall or a finishing onPause
	 * stops it and clears it.
	 */
	Ringtone r = null;
	boolean autoAnswer = false;

	/**
	 * Refreshes the time-based parts of the screen: the ring timeout, pending merges, the transfer
	 * button, the elapsed time, the conference list, the quality bars and the quality alerts. tMan
	 * drives it once a second through onTimer, and redraw calls it as well.
	 */
	public void redrawTimer(int t) {
		try {
			long seconds = 0;
			long minutes = 0;
			long hours = 0;
			long longTime = 0;
			if (SIMPBackgroundService.activeCalls == null)
				return;

			// Elapsed milliseconds since cob.stamp; it stays 0 when cob is null.
			long diff = 0;
			Date dt = new Date();
			long stamp = dt.getTime();
			if (SIMPBackgroundService.Call.cob != null) {
				diff = stamp - SIMPBackgroundService.Call.cob.stamp;
			}

			if (SIMPBackgroundService.active_call != 0) {

				if (SIMPBackgroundService.Call.cob != null) {
					// An inbound call still unanswered 60 seconds after its stamp is ended here
					// through endCall.
					if (SIMPBackgroundService.Call.cob.inbound == true && SIMPBackgroundService.Call.cob.answered == false) {

						// unanswered inbound calls give up after a minute
						if (diff >= 60000) {
							endCall(btnDel);
							return;
						}
					}
				}
			}
			// Quick merge runs once the call is answered: the other call is merged into
			// active_call and its slot freed.
			if (qmid > 0 && SIMPBackgroundService.Call.cob.answered) {

				SIMPBackgroundService.callMerge(SIMPBackgroundService.active_call, qmid);
				for (int i = 0; i < 10; i++) {
					if (SIMPBackgroundService.activeCalls[i].id == qmid) {
						SIMPBackgroundService.activeCalls[i].used = false;
					}
				}
				qmid = 0;
			}

			// Once a call with a pending transfer is answered, the timer is replaced by the
			// finish-transfer button.
			if (SIMPBackgroundService.Call.cob.transfer_to != 0 && SIMPBackgroundService.active_call != 0 && SIMPBackgroundService.Call.cob.answered) {
				txtTime.setVisibility(View.GONE);
				btnFinishTransfer.setVisibility(View.VISIBLE);
			}

			if (onAnswerMergeID > 0) {
				if (SIMPBackgroundService.Call.cob.answered) {
					if (callMerge.isEnabled() == false) {
						callMerge.setEnabled(true);
					}
				}
			}

			// Example: diff 3725000 ms gives 3725 s, hours 1, minutes (3725 - 3600) / 60 = 2,
			// seconds 5, shown as "1:02:05"; hours are not zero-padded.
			longTime = diff / 1000;

			hours = (longTime / 3600);
			minutes = (longTime - (hours * 60 * 60)) / 60;
			seconds = longTime - (hours * 60 * 60) - (minutes * 60);
			String minutesTxt = "";
			String secondsTxt = "";

			if (minutes < 10) {
				minutesTxt = "0";
			}
			if (seconds < 10) {
				secondsTxt = "0";
			}
			String displayText = hours + ":" + minutesTxt + minutes + ":" + secondsTxt + seconds;
			txtTime.setText(displayText);

			Button btnnine = (Button) findViewById(R.id.callbtn_9);

			if (SIMPBackgroundService.Call.cob != null) {
				// The conference area is rebuilt only while the keypad is hidden, tested by the 9
				// key's visibility. The flag is cleared only when a rebuild happens, so a change
				// made while the keypad is open is applied once it closes.
				if (SIMPBackgroundService.Call.cob.conferenceChanged && btnnine.getVisibility() != View.VISIBLE) {
					SIMPBackgroundService.Call.cob.conferenceChanged = false;
					// More than two parties switch from the two identity panels to one DispConf
					// row per conference entry.
					if (SIMPBackgroundService.Call.cob.conferenceTotal > 2) {
						lIdent1.setVisibility(View.GONE);
						lIdent2.setVisibility(View.GONE);
						conferenceInfo.setVisibility(View.VISIBLE);
						conferenceInfo.removeAllViews();
						for (int i = 0; i < SIMPBackgroundService.Call.cob.conference.size(); i++) {
							SIMPBackgroundService.ConferenceParty cp = SIMPBackgroundService.Call.cob.conference.get(i);
							DispConf zconf = new DispConf(this);
							zconf.setContact(cp.number, cp.id);
							zconf.setVisibility(View.VISIBLE);

							conferenceInfo.addView(zconf);
						}
					} else {

						conferenceInfo.setVisibility(View.GONE);
						lIdent1.setVisibility(View.VISIBLE);
						lIdent2.setVisibility(View.VISIBLE);

						redrawParticipants();

					}

				}
			}
			// A qualityFrom of 0 means no reading yet, so the labels are blanked and the bars are
			// not drawn.
			if (SIMPBackgroundService.Call.cob != null && SIMPBackgroundService.Call.cob.qualityFrom == 0) {
				txQuality1.setText("");
				txQuality2.setText("");
			} else {

				if (SIMPBackgroundService.Call.cob != null) {

					qp1.setVisibility(View.GONE);
					qp2.setVisibility(View.GONE);
					qp1.removeAllViews();
					qp2.removeAllViews();

					// Below 500 on a call with path 0, a leave-voicemail button is offered on that
					// side; pressing it calls failVoicemail with the call id.
					if (SIMPBackgroundService.Call.cob.qualityFrom < 500 && SIMPBackgroundService.Call.cob.path == 0) {
						Button btnvm = new Button(this);
						btnvm.setText(getString(R.string.leavevoicemail));
						btnvm.setPadding(1, 1, 5, 5);
						btnvm.setBackgroundColor(0xFFB0D0C0);
						btnvm.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								SIMPBackgroundService.failVoicemail(SIMPBackgroundService.Call.cob.id);
							}
						});
						btnvm.setVisibility(View.VISIBLE);
						qp1.addView(btnvm);
						qp1.setVisibility(View.VISIBLE);
					}

					if (SIMPBackgroundService.Call.cob.qualityTo < 500 && SIMPBackgroundService.Call.cob.path == 0) {
						Button btnvm = new Button(this);
						btnvm.setText(getString(R.string.leavevoicemail));
						btnvm.setBackgroundColor(0xFFB0D0C0);
						btnvm.setPadding(1, 1, 5, 5);
						btnvm.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								SIMPBackgroundService.failVoicemail(SIMPBackgroundService.Call.cob.id);
							}
						});
						btnvm.setVisibility(View.VISIBLE);
						qp2.addView(btnvm);
						qp2.setVisibility(View.VISIBLE);
					}

					ImageView iq1 = (ImageView) findViewById(R.id.call_nqp1);
					ImageView iq2 = (ImageView) findViewById(R.id.call_nqp2);

					// Bars are drawn on fresh 100x100 bitmaps, sized from the image view's width
					// and height.
					Bitmap q1 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
					Bitmap q2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

					Paint mBlackPaint = new Paint();
					mBlackPaint.setColor(Color.rgb(40, 40, 40));

					Paint off = new Paint();
					off.setColor(Color.RED);

					Paint mWhitePaint = new Paint();
					mWhitePaint.setColor(Color.YELLOW);

					Paint on = new Paint();
					on.setColor(Color.GREEN);

					Canvas cq1 = new Canvas(q1);
					Canvas cq2 = new Canvas(q2);

					cq1.drawBitmap(q1, 0, 0, null);
					cq2.drawBitmap(q1, 0, 0, null);

					int vLineLength = iq1.getWidth();
					int vLineHeight = iq1.getHeight();

					// Each bar is a tenth of the width wide and one thirteenth of the width taller
					// than the bar before it.
					int barWidth = vLineLength / 10;
					int barStep = vLineLength / 13;

					int vInteval = 100;

					// one bar per 100 quality points, each bar taller than the last
					int cx1 = 0;
					// One bar per 100 points, colored by the value at its start: below 200 red,
					// above 400 green, otherwise yellow. Example: 450 gives five bars, two red and
					// three yellow; 550 gives six, the last green.
					for (int i = 0; i < SIMPBackgroundService.Call.cob.qualityFrom; i = i + vInteval) {
						Paint col = mWhitePaint;
						if (i < 200) {
							col = off;
						} else if (i > 400) {
							col = on;
						}
						int left = barWidth * cx1;
						cx1++;
						int top = vLineHeight - (barStep * cx1);
						int right = left + barWidth;
						cq1.drawRect(left - 1, top - 1, right, vLineHeight, mBlackPaint);
						cq1.drawRect(left, top, right - 2, vLineHeight - 1, col);
					}

					int cx2 = 0;
					for (int i = 0; i < SIMPBackgroundService.Call.cob.qualityTo; i = i + vInteval) {
						Paint col = mWhitePaint;
						if (i < 200) {
							col = off;
						} else if (i > 400) {
							col = on;
						}
						int left = barWidth * cx2;
						cx2++;
						int top = vLineHeight - (barStep * cx2);
						int right = left + barWidth;
						cq2.drawRect(left - 1, top - 1, right, vLineHeight, mBlackPaint);
						cq2.drawRect(left, top, right - 2, vLineHeight - 1, col);
					}

					iq1.setImageDrawable(new BitmapDrawable(getResources(), q1));
					iq2.setImageDrawable(new BitmapDrawable(getResources(), q2));
				}

			}
			// With no alert on a side, its name returns and the quality banner is cleared.
			if (alertq1 == false && alertmid1 == false) {
				txName1.setVisibility(View.VISIBLE);
				txQuality1.setBackgroundColor(0x00000000);
				txQuality1.setText("");
				txQuality1.setVisibility(View.GONE);
			}
			if (alertq2 == false && alertmid2 == false) {
				txName2.setVisibility(View.VISIBLE);
				txQuality2.setBackgroundColor(0x00000000);
				txQuality2.setText("");
				txQuality2.setVisibility(View.GONE);
			}
			if (SIMPBackgroundService.Call.cob != null) {

				if (alertmid1) {
					txName1.setVisibility(View.GONE);
					txQuality1.setText(getString(R.string.poorinternetpoorcall));
					txQuality1.setBackgroundColor(0xFF800000);
					txQuality1.setVisibility(View.VISIBLE);
				}

				if (alertmid2) {
					txName2.setVisibility(View.GONE);
					txQuality2.setText(getString(R.string.poorinternetpoorcall));
					txQuality2.setBackgroundColor(0xFF800000);
					txQuality2.setVisibility(View.VISIBLE);
				}

				if (alertq1) {
					txName1.setVisibility(View.GONE);
					txQuality1.setText(getString(R.string.poorinternetpoorcall));
					txQuality1.setBackgroundColor(0xFF800000);
					txQuality1.setVisibility(View.VISIBLE);
					// The long message box appears at most once until recovery clears alertv1 and
					// alertv2, and only when that side's number is the user's own mobile.
					if (alertv1 == false && alertv2 == false) {
						alertv1 = true;
						if (SIMPBackgroundService.Call.cob.from.equals(SIMPBackgroundService.mobile)) {
							SIMPBackgroundService.MessageBoxSimple(getString(R.string.poorinternetpoorcalllong), ct);
						}
					}
				}

				if (alertq2) {
					txName2.setVisibility(View.GONE);
					txQuality2.setText(getString(R.string.poorinternetpoorcall));
					txQuality2.setBackgroundColor(0xFF800000);
					txQuality2.setVisibility(View.VISIBLE);
					if (alertv2 == false && alertv1 == false) {
						alertv2 = true;
						if (SIMPBackgroundService.Call.cob.to.equals(SIMPBackgroundService.mobile)) {
							SIMPBackgroundService.MessageBoxSimple(getString(R.string.poorinternetpoorcalllong), ct);
						}
					}

				}
			}

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Syncs the Bluetooth and speaker toggles with the AudioManager's current routing, then
	 * recomputes the wake lock, which depends on those toggles.
	 */
	public void setButtonStates() {
		try {
			AudioManager am = null;
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// The Bluetooth toggle is hidden when SCO is not available outside a native call.
			final boolean btH = !am.isBluetoothScoAvailableOffCall();
			newBT.setVisibility(View.VISIBLE);
			if (btH) {
				newBT.setVisibility(View.GONE);
			}
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (am.isBluetoothScoOn()) {
				newBT.setChecked(true);
			} else {
				newBT.setChecked(false);
			}
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean spkr = false;
			if (am.isSpeakerphoneOn()) {
				spkr = true;
			}
			if (spkr) {
				newSpeaker.setChecked(true);
			} else {
				newSpeaker.setChecked(false);
			}
			// Runs after the toggles are updated so the lock reflects the current routing.
			setProperWakeLock();
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Brings the screen in line with the shared call state. onResume, onCreate and the
	 * "ttmobilechat" broadcast call it; it may finish the screen or relaunch it for another call.
	 */
	public void redraw() {
		try {
			if (SIMPBackgroundService.currentSIMPUser.voicemail_messages > 0) {
				callVoicemail.setText(String.format(getString(R.string.voicemailwithcount), SIMPBackgroundService.currentSIMPUser.voicemail_messages));
			}
			setButtonStates();
			if (SIMPBackgroundService.active_call > 0) {
				if (SIMPBackgroundService.Call.cob != null) {
					// Makes the next redrawTimer rebuild the participant area.
					SIMPBackgroundService.Call.cob.conferenceChanged = true;
				}
			}

			redrawTimer(0);

			if (SIMPBackgroundService.Call.currentCall != 0) {
				if (SIMPBackgroundService.Call.cob != null) {
					// The bound call has ended: recording is stopped, the dial screen is reopened
					// if the call involved the user's own mobile, and this screen closes.
					if (!SIMPBackgroundService.Call.cob.used) {

						if (recButton.isChecked()) {
							recButton.setChecked(false);
							toggleRecord(recButton);
						}

						if (SIMPBackgroundService.Call.cob.to.equals(SIMPBackgroundService.mobile)
								|| SIMPBackgroundService.Call.cob.from.equals(SIMPBackgroundService.mobile)) {
							Intent intent = new Intent(ActivityCall.this, ActivityCall.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							skipHint = true;
							SIMPBackgroundService.authorizedResume = true;
							startActivity(intent);

						}
						finish();
						return;
					}
				}
			}

			// If the service switched calls, cob.id no longer matches currentCall, and the screen
			// relaunches for the new call.
			if (SIMPBackgroundService.Call.dialView == true) {
				if (SIMPBackgroundService.Call.currentCall != SIMPBackgroundService.Call.cob.id) {
					Intent intent = new Intent(ActivityCall.this, ActivityCall.class);
					intent.putExtra("callid", SIMPBackgroundService.Call.cob.id);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SIMPBackgroundService.authorizedResume = true;
					startActivity(intent);
					finish();
				} else {
					// Outbound or answered: the live controls are shown, and setting Call.stream
					// releases tout and tin from their wait loops.
					if (!SIMPBackgroundService.Call.cob.inbound || SIMPBackgroundService.Call.cob.answered) {
						llRingControls.setVisibility(View.GONE);
						if (llLiveControls1 != null) {
							llLiveControls1.setVisibility(View.VISIBLE);
						}
						if (llLiveControls2 != null) {
							llLiveControls2.setVisibility(View.VISIBLE);
						}
						if (llLiveControls3 != null) {
							llLiveControls3.setVisibility(View.VISIBLE);
						}

						if (tablet == null) {

							callEnd.setVisibility(View.VISIBLE);

						}
						// Setting Call.stream here lets tout and tin leave their wait loops.
						SIMPBackgroundService.Call.stream = true;
					}
					if (SIMPBackgroundService.Call.cob.inbound == true && SIMPBackgroundService.Call.cob.answered == false) {

						llRingControls.setVisibility(View.VISIBLE);

						btnKeyPad.setChecked(false);
						toggleKeys(btnKeyPad);
						if (llLiveControls1 != null) {
							llLiveControls1.setVisibility(View.GONE);
						}
						if (llLiveControls2 != null) {
							llLiveControls2.setVisibility(View.GONE);
						}
						if (llLiveControls3 != null) {
							llLiveControls3.setVisibility(View.GONE);
						}

					}
				}
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Shows or hides the keypad according to the keypad toggle. While it is shown, the timer,
	 * identity and conference areas and the main end button give way to the keys and the second
	 * end button; tablets keep the timer and identities visible in both states.
	 */
	public void toggleKeys(View v) {

		final Button btnfit = (Button) findViewById(R.id.call_btnfit);
		final Button btnone = (Button) findViewById(R.id.callbtn_1);
		final Button btntwo = (Button) findViewById(R.id.callbtn_2);
		final Button btnthree = (Button) findViewById(R.id.callbtn_3);
		final Button btnfour = (Button) findViewById(R.id.callbtn_4);
		final Button btnfive = (Button) findViewById(R.id.callbtn_5);
		final Button btnsix = (Button) findViewById(R.id.callbtn_6);
		final Button btnseven = (Button) findViewById(R.id.callbtn_7);
		final Button btneight = (Button) findViewById(R.id.callbtn_8);
		final Button btnnine = (Button) findViewById(R.id.callbtn_9);
		final Button btnzero = (Button) findViewById(R.id.callbtn_zero);
		final Button btnstar = (Button) findViewById(R.id.callbtn_star);
		final Button btnhash = (Button) findViewById(R.id.callbtn_hash);

		// call_btnfit exists only in some layouts, so it is null-checked.
		if (btnKeyPad.isChecked()) {
			if (btnfit != null) {
				btnfit.setVisibility(View.INVISIBLE);
			}
			btnone.setVisibility(View.VISIBLE);
			btntwo.setVisibility(View.VISIBLE);
			btnthree.setVisibility(View.VISIBLE);
			btnfour.setVisibility(View.VISIBLE);
			btnfive.setVisibility(View.VISIBLE);
			btnsix.setVisibility(View.VISIBLE);
			btnseven.setVisibility(View.VISIBLE);
			btneight.setVisibility(View.VISIBLE);
			btnnine.setVisibility(View.VISIBLE);
			btnzero.setVisibility(View.VISIBLE);
			btnstar.setVisibility(View.VISIBLE);
			btnhash.setVisibility(View.VISIBLE);

			callEnd2.setVisibility(View.VISIBLE);
			txtTime.setVisibility(View.GONE);
			lIdent1.setVisibility(View.GONE);
			lIdent2.setVisibility(View.GONE);
			conferenceInfo.setVisibility(View.GONE);
		} else {
			if (btnfit != null) {
				btnfit.setVisibility(View.GONE);
			}
			txtTime.setVisibility(View.VISIBLE);
			lIdent1.setVisibility(View.VISIBLE);
			lIdent2.setVisibility(View.VISIBLE);
			btnone.setVisibility(View.GONE);
			btntwo.setVisibility(View.GONE);
			btnthree.setVisibility(View.GONE);
			btnfour.setVisibility(View.GONE);
			btnfive.setVisibility(View.GONE);
			btnsix.setVisibility(View.GONE);
			btnseven.setVisibility(View.GONE);
			btneight.setVisibility(View.GONE);
			btnnine.setVisibility(View.GONE);
			btnzero.setVisibility(View.GONE);
			btnstar.setVisibility(View.GONE);
			btnhash.setVisibility(View.GONE);
			callEnd2.setVisibility(View.GONE);
		}

		if (tablet != null) {
			txtTime.setVisibility(View.VISIBLE);
			lIdent1.setVisibility(View.VISIBLE);
			lIdent2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Accepts the ringing call. The steps run in order: wake lock, accept, clear notifications,
	 * mark answered, set Call.stream to release the audio threads, stop the ringtone, enter call
	 * mode, then show the live controls.
	 */
	public void answerCall(View v) {
		try {
			setProperWakeLock();
			SIMPBackgroundService.callAccept(SIMPBackgroundService.Call.cob.id);

			NotificationManager notificationManager = null;
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Cancels the call notifications by their ids and clears the pending list.
			notificationManager.cancel(10001000);
			notificationManager.cancel(4);
			SIMPBackgroundService.pendingNotifications.clear();
			notificationManager.cancel(-1 * SIMPBackgroundService.ttid);

			AudioManager am = null;
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Marking the call answered before setting Call.stream lets tout and tin leave their
			// ringing loops.
			SIMPBackgroundService.Call.cob.answered = true;
			callAnswer.setVisibility(View.GONE);
			callIgnore.setVisibility(View.GONE);

			SIMPBackgroundService.Call.stream = true;
			if (r != null) {
				r.stop();
				r = null;
			}
			AndroidAudioDevice.enterCall(ct);
			llRingControls.setVisibility(View.GONE);
			// Tablets open the keypad on answer, since their end button sits in the keypad area.
			if (tablet != null) {
				btnKeyPad.setChecked(true);
				toggleKeys(btnKeyPad);
			}
			if (llLiveControls1 != null) {
				llLiveControls1.setVisibility(View.VISIBLE);
			}
			if (llLiveControls2 != null) {
				llLiveControls2.setVisibility(View.VISIBLE);
			}
			if (llLiveControls3 != null) {
				llLiveControls3.setVisibility(View.VISIBLE);
			}
			if (tablet == null) {

				callEnd.setVisibility(View.VISIBLE);
			}

			setButtonStates();

			// With A2DP on, audio moves to Bluetooth SCO and the speaker toggle is cleared.
			if (am.isBluetoothA2dpOn()) {
				am.setSpeakerphoneOn(false);
				newSpeaker.setChecked(false);
				am.setMode(AndroidAudioDevice.callMode);
				am.setBluetoothScoOn(true);
				am.startBluetoothSco();
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Hangs up and decides where to go next; the screen finishes even if a step throws.
	 */
	public void endCall(View v) {
		try {

			// Only a call that is the active call, with active_call non-zero, is rejected;
			// otherwise the screen just navigates away.
			if (SIMPBackgroundService.Call.cob.id == SIMPBackgroundService.active_call) {
				if (SIMPBackgroundService.active_call != 0) {
					// Clearing active_call first makes the worker loops see the end of the call.
					SIMPBackgroundService.active_call = 0;
					SIMPBackgroundService.callReject(SIMPBackgroundService.Call.cob.id);
					SIMPBackgroundService.Call.cob.used = false;
					// A running recording is stopped and logged before the toggle is cleared.
					if (SIMPBackgroundService.Call.cob.recording == true) {
						try {
							if (SIMPBackgroundService.Call.cob.recID > 0) {
								SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.Call.cob.recID);
								SIMPBackgroundService.Call.cob.recID = 0;
								logRecording();
							}
							recButton.setChecked(false);
							toggleRecord(recButton);
						} catch (Exception e) {

						}
						SIMPBackgroundService.Call.cob.recording = false;
					}
				}
			}
			// With no return call, the bare dial screen is reopened for an outbound call or an
			// inbound call to the user's own mobile; otherwise the screen simply closes.
			if (returnid == 0) {
				if (SIMPBackgroundService.Call.cob.inbound && SIMPBackgroundService.Call.cob.to.equals(SIMPBackgroundService.mobile)
						|| SIMPBackgroundService.Call.cob.inbound == false) {
					Intent intent = new Intent(ActivityCall.this, ActivityCall.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SIMPBackgroundService.authorizedResume = true;
					skipHint = true;
					startActivity(intent);
				}

			} else {
				// With a return call, that call's screen is opened.
				Intent intent = new Intent(ActivityCall.this, ActivityCall.class);
				intent.putExtra("callid", returnid);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SIMPBackgroundService.authorizedResume = true;
				skipHint = true;
				startActivity(intent);
			}

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}

		finish();
	}

	/**
	 * During a call, sends the tone code to genDTMF, with 11 for * and 12 for #. In the dial view,
	 * inserts the matching character at the cursor; example: "12" with the cursor at 1, pressing 5
	 * gives "152" with the cursor at 2.
	 */
	public void dtmfPress(int where) {

		if (SIMPBackgroundService.Call.currentCall > 0) {

			SIMPBackgroundService.genDTMF(where);
		} else {
			String txt = txtNumber.getText().toString();
			int cp = txtNumber.getSelectionStart();
			String ins = "";
			// Codes other than 0 to 9, 11 and 12 insert nothing.
			if (where < 10) {
				ins = Integer.toString(where);
			} else if (where == 11) {
				ins = "*";
			} else if (where == 12) {
				ins = "#";
			}
			txt = txt.substring(0, cp) + ins + txt.substring(cp);
			txtNumber.setText(txt);
			txtNumber.setSelection(cp + 1);

		}
	}

	public void btnone(View v) {
		dtmfPress(1);
	}

	public void btntwo(View v) {
		dtmfPress(2);
	}

	public void btnthree(View v) {
		dtmfPress(3);
	}

	public void btnfour(View v) {
		dtmfPress(4);
	}

	public void btnfive(View v) {
		dtmfPress(5);
	}

	public void btnsix(View v) {
		dtmfPress(6);
	}

	public void btnseven(View v) {
		dtmfPress(7);
	}

	public void btneight(View v) {
		dtmfPress(8);
	}

	public void btnnine(View v) {
		dtmfPress(9);
	}

	public void btnzero(View v) {
		dtmfPress(0);
	}

	public void btnstar(View v) {
		dtmfPress(11);
	}

	public void btnhash(View v) {
		dtmfPress(12);
	}

	/**
	 * Toggles a leading + and keeps the cursor on the same digit. Example: "4412" with the cursor
	 * at 4 becomes "+4412" with the cursor at 5; pressing again returns to "4412" at 4.
	 */
	public void btnplus(View v) {
		String txt = txtNumber.getText().toString();
		int cp = txtNumber.getSelectionStart();
		boolean containsPlus = txt.startsWith("+");
		if (containsPlus == true) {
			txt = txt.substring(1);
			cp--;
			if (cp < 0) {
				cp = 0;
			}
		} else {
			txt = "+" + txt;
			cp++;
		}
		txtNumber.setText(txt);
		txtNumber.setSelection(cp);
	}

	/**
	 * Deletes the character before the cursor. Example: "123" with the cursor at 2 becomes "13"
	 * with the cursor at 1; with the cursor at 0 nothing changes.
	 */
	public void btndel(View v) {
		String txt = txtNumber.getText().toString();

		int cp = txtNumber.getSelectionStart();
		if (cp == 0)
			return;
		txt = txt.substring(0, cp - 1) + txt.substring(cp);
		txtNumber.setText(txt);
		cp = cp - 1;
		if (cp < 0) {
			cp = 0;
		}
		txtNumber.setSelection(cp);
	}

	/**
	 * Builds one of two menus: an edit menu for the number field, or a redial list for the dial
	 * button.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Edit menu items use ids 10 for copy, 11 for paste and 12 for clear.
			if (v == txtNumber) {
				menu.clear();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				menu.setHeaderTitle(getString(R.string.edit));
				if (txtNumber.getText().equals("") == false) {
					menu.add(0, 10, 0, getString(R.string.copy));
				}
				if (clipboard.hasText()) {
					menu.add(0, 11, 0, getString(R.string.paste));
				}
				menu.add(0, 12, 0, getString(R.string.clear));
			} else {
				// Redial items use ids 1 to 5, one more than the list slot, so they stay below the
				// edit ids.
				menu.clear();
				menu.setHeaderTitle(getString(R.string.redial));
				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					for (int i = 0; i < 5; i++) {
						if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i] != null) {
							menu.add(0, i + 1, 0, SIMPBackgroundService.currentSIMPUser.lastDialedB[i]);
						}
					}

				} else {
					for (int i = 0; i < 5; i++) {
						if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i] != null) {
							menu.add(0, i + 1, 0, SIMPBackgroundService.currentSIMPUser.lastDialedP[i]);
						}
					}
				}
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Handles both menus, told apart by item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {

			int cid = item.getItemId();
			// Ids of 10 and above are edit actions.
			if (cid >= 10) {
				if (cid == 10) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(txtNumber.getText().toString());
				} else if (cid == 11) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						txtNumber.setText(clipboard.getText().toString());
					}
				} else if (cid == 12) {
					txtNumber.setText("");
				}
			} else {
				// Redial ids are one-based, so subtracting 1 gives the list slot; the number is
				// placed in the field and dialed.
				cid--;
				String e = "";
				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					e = SIMPBackgroundService.currentSIMPUser.lastDialedB[cid];
				} else {
					e = SIMPBackgroundService.currentSIMPUser.lastDialedP[cid];
				}
				if (e.equals("")) {
					return true;
				}
				txtNumber.setText(e);
				dialCall(callDial);
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}

		return true;
	}

	/**
	 * Dials the number in the field. "123" opens the amplifier screen. An empty field shows the
	 * redial menu if any entry exists. Other input may first be swapped for a directory number by
	 * extension, then 333 and 345 open voicemail and echo, and anything else is normalised with
	 * fixNumber before callNumberPopup places the call.
	 */
	public void dialCall(View v) {
		String e = txtNumber.getText().toString();
		if (e.equals("123")) {
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;

			ActivityAmplifier.amILive = true;
			Intent intent = new Intent(ActivityCall.this, ActivityAmplifier.class);
			startActivity(intent);
			finish();
			return;
		}
		boolean anyEntries = false;

		if (e.equals("")) {
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i] != null) {
						anyEntries = true;
					}
				}
			} else {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i] != null) {
						anyEntries = true;
					}
				}
			}
			if (anyEntries == true) {
				// The dial button is registered for the context menu only long enough to open it,
				// so a long press on the button does not open the menu.
				registerForContextMenu(callDial);

				openContextMenu(callDial);
				unregisterForContextMenu(callDial);
			}
		} else {
			try {
				// An exact extension match, other than "0", is replaced by "+" and that directory
				// entry's number.
				for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); i++) {
					if ((SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).extension.equals(e) == true)
							&& (!SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).extension.equals("0"))) {
						e = "+" + SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).number;
						break;
					}
				}
				if (e.equals("333")) {
					viewVoicemail(null);
					return;
				} else if (e.equals("345")) {
					viewEcho(null);
					return;
				} else {
					// A failure while normalising is printed and the number is dialed as it
					// stands.
					CountryManager.init();
					String gdisp = CountryManager.fixNumber(e, SIMPBackgroundService.settings_country);
					e = gdisp;
				}
			} catch (Exception k) {
				k.printStackTrace();
			}
			skipHint = true;
			SIMPBackgroundService.authorizedResume = true;
			// Passes the transfer id, merge id and transfer mode from the intent, so a new call
			// can complete a transfer or merge.
			SIMPBackgroundService.callNumberPopup(e, ct, txID, mergeID, txMode);
		}
	}

	/**
	 * Moves a number to the top of the five-entry list for the current section, saving both lists
	 * afterwards. Example: from [A,B,C,D,E], dialing C gives [C,A,B,D,E], while dialing F gives
	 * [F,A,B,C,D] and E drops off.
	 */
	public static void addToLastDialed(String number) {
		try {
			loadLastDialed();
			boolean matchFound = false;
			int matchIndex = 0;
			if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i] != null) {
						if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i].equals(number)) {
							matchFound = true;
							matchIndex = i;
						}
					}

				}
			} else {
				for (int i = 0; i < 5; i++) {
					if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i] != null) {
						if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i].equals(number)) {
							matchFound = true;
							matchIndex = i;
						}
					}
				}
			}
			// Existing entry: the entries above it shift down one place, so the list holds no
			// duplicate of it.
			if (matchFound == true) {
				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					for (int i = matchIndex; i > 0; i--) {
						SIMPBackgroundService.currentSIMPUser.lastDialedB[i] = SIMPBackgroundService.currentSIMPUser.lastDialedB[i - 1];
					}
					SIMPBackgroundService.currentSIMPUser.lastDialedB[0] = number;
				} else {
					for (int i = matchIndex; i > 0; i--) {
						SIMPBackgroundService.currentSIMPUser.lastDialedP[i] = SIMPBackgroundService.currentSIMPUser.lastDialedP[i - 1];
					}
					SIMPBackgroundService.currentSIMPUser.lastDialedP[0] = number;
				}
			}
			// New number: every entry shifts down and the fifth is discarded.
			if (matchFound == false) {
				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					for (int i = 4; i > 0; i--) {
						SIMPBackgroundService.currentSIMPUser.lastDialedB[i] = SIMPBackgroundService.currentSIMPUser.lastDialedB[i - 1];
					}
					SIMPBackgroundService.currentSIMPUser.lastDialedB[0] = number;
				} else {
					for (int i = 4; i > 0; i--) {
						SIMPBackgroundService.currentSIMPUser.lastDialedP[i] = SIMPBackgroundService.currentSIMPUser.lastDialedP[i - 1];
					}
					SIMPBackgroundService.currentSIMPUser.lastDialedP[0] = number;
				}
			}
			// The list is reloaded at the start and saved here, so the disk copy is the one
			// updated.
			saveLastDialed();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false and offers account selection when the bound call is an in-use inbound call to
	 * a number other than the user's own mobile; call log and voicemail are blocked in that case.
	 */
	public boolean checkSafety() {
		if (SIMPBackgroundService.Call.cob != null) {
			if (SIMPBackgroundService.Call.cob.used == true) {
				if (SIMPBackgroundService.Call.cob.inbound == true) {
					if (SIMPBackgroundService.Call.cob.to.equals(SIMPBackgroundService.mobile) == false) {
						DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									skipHint = true;
									SIMPBackgroundService.authorizedResume = true;
									startActivity(new Intent(ct, ActivitySelectAccount.class));
								} catch (Exception e) {
									SIMPBackgroundService.sendBugReport(ct, e);
								}
							}
						};
						try {
							SIMPBackgroundService.PromptSimple(getString(R.string.callrequireslogin), this, dialogClick);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Opens the call-log conversation, using the same ids that logRecording posts recordings
	 * under.
	 */
	public void viewCallLog(View v) {
		if (!checkSafety())
			return;
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		String chatName = "voicelog";
		if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			chatName = "voicelog_business_0";
		}
		SIMPBackgroundService.inForward = false;
		ActivityViewConvoList.activeChats.clear();
		Intent intent = new Intent(ActivityCall.this, ActivityViewConvo.class);
		intent.putExtra("convoID", chatName);
		intent.putExtra("reverse", true);
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		startActivity(intent);
	}

	/**
	 * Writes each list to its own file as an int 1 followed by five UTF strings, with null slots
	 * written as "". loadLastDialed reads the same layout, so both must change together.
	 */
	public static void saveLastDialed() {

		File afile = null;
		afile = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "last_dialed_p.xml");
		FileOutputStream saveFile = null;
		ObjectOutputStream out = null;
		try {
			saveFile = new FileOutputStream(afile);
			out = new ObjectOutputStream(saveFile);
			out.writeInt(1);
			for (int i = 0; i < 5; i++) {
				if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i] != null) {
					out.writeUTF(SIMPBackgroundService.currentSIMPUser.lastDialedP[i]);
				} else {
					out.writeUTF("");
				}
			}

			out.close();

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(null, e);
		}

		// The business list is written in the same format as the personal list.
		afile = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "last_dialed_b.xml");
		saveFile = null;
		out = null;
		try {
			saveFile = new FileOutputStream(afile);
			out = new ObjectOutputStream(saveFile);
			out.writeInt(1);
			for (int i = 0; i < 5; i++) {
				if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i] != null) {
					out.writeUTF(SIMPBackgroundService.currentSIMPUser.lastDialedB[i]);
				} else {
					out.writeUTF("");
				}
			}

			out.close();

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(null, e);
		}

	}

	/**
	 * Three cases on cob.transfer_to: -1 just ends the call; another non-zero id completes the
	 * transfer to that call; 0 opens transfer selection.
	 */
	public void callTransfer(View v) {
		if (SIMPBackgroundService.Call.cob.transfer_to == -1) {
			endCall(v);
			return;
		} else if (SIMPBackgroundService.Call.cob.transfer_to != 0) {
			// Frees the target's slot before handing both ids to the service, then releases this
			// call and closes the screen.
			for (int i = 0; i < 10; i++) {
				if (SIMPBackgroundService.activeCalls[i].used) {
					if (SIMPBackgroundService.activeCalls[i].id == SIMPBackgroundService.Call.cob.transfer_to) {
						SIMPBackgroundService.activeCalls[i].used = false;
						break;
					}
				}
			}
			SIMPBackgroundService.callTransfer(SIMPBackgroundService.Call.cob.transfer_to, SIMPBackgroundService.Call.cob.id);
			SIMPBackgroundService.Call.cob.used = false;
			SIMPBackgroundService.active_call = 0;
			SIMPBackgroundService.authorizedResume = true;
			finish();
			return;
		} else {
			// No transfer yet: CallTransferSelect lets the user choose a target.
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent intent = new Intent(ActivityCall.this, CallTransferSelect.class);
			startActivity(intent);
		}
	}

	/**
	 * With a join pending, merges it into the active call, frees its slot and relabels the button;
	 * otherwise opens merge selection.
	 */
	public void callMerge(View v) {
		if (onAnswerMergeID > 0) {
			SIMPBackgroundService.callMerge(SIMPBackgroundService.active_call, onAnswerMergeID);

			for (int i = 0; i < 10; i++) {
				if (SIMPBackgroundService.activeCalls[i].id == onAnswerMergeID) {
					SIMPBackgroundService.activeCalls[i].used = false;
				}
			}
			onAnswerMergeID = 0;
			callMerge.setText("Conference");
		} else {
			// CallMergeSelect lets the user choose which call to merge.
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent intent = new Intent(ActivityCall.this, CallMergeSelect.class);
			startActivity(intent);
		}

	}

	/**
	 * Places a call to "333" and opens it. callNumber returning 0 means the call could not be
	 * placed, and a message is shown instead.
	 */
	public void viewVoicemail(View v) {
		if (!checkSafety())
			return;
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		int cid = SIMPBackgroundService.callNumber("333", 0, SIMPBackgroundService.currentSIMPUser.inSection, SIMPBackgroundService.mobile);
		if (cid == 0) {
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.voicemailnotavailable), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;

		}
		int i = 0;
		// Claims the first free of the ten slots and fills it as a new outbound, unanswered call
		// stamped now; if all ten are in use, no slot is filled.
		for (i = 0; i < 10; i++) {
			if (SIMPBackgroundService.activeCalls[i].used == false) {
				SIMPBackgroundService.activeCalls[i].used = true;
				SIMPBackgroundService.activeCalls[i].from = SIMPBackgroundService.mobile;
				SIMPBackgroundService.activeCalls[i].to = "voicemail";
				SIMPBackgroundService.activeCalls[i].transfer_to = 0;
				SIMPBackgroundService.activeCalls[i].disp_from = SIMPBackgroundService.mobile;
				SIMPBackgroundService.activeCalls[i].disp_to = "voicemail";
				SIMPBackgroundService.activeCalls[i].isHeld = false;
				SIMPBackgroundService.activeCalls[i].transfer_to = 0;
				SIMPBackgroundService.activeCalls[i].path = 0;
				SIMPBackgroundService.activeCalls[i].inbound = false;
				SIMPBackgroundService.activeCalls[i].id = cid;
				SIMPBackgroundService.activeCalls[i].answered = false;
				SIMPBackgroundService.activeCalls[i].recording = false;
				// A recording left in the reused slot is stopped and logged first.
				if (SIMPBackgroundService.activeCalls[i].recID > 0) {
					SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.activeCalls[i].recID);
					SIMPBackgroundService.activeCalls[i].recID = 0;
					logRecording();
				}

				Date dt = new Date();

				SIMPBackgroundService.activeCalls[i].stamp = dt.getTime();

				break;
			} else {
				continue;
			}

		}
		// Clears the per-call values before the screen relaunches for the new call id.
		SIMPBackgroundService.Call.resetValues();
		Intent intent = new Intent(ct, ActivityCall.class);

		intent.putExtra("callid", cid);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		skipHint = true;
		startActivity(intent);
		finish();
	}

	/**
	 * Same steps as viewVoicemail for the echo test number "345", but without the checkSafety
	 * check.
	 */
	public void viewEcho(View v) {
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		int cid = SIMPBackgroundService.callNumber("345", 0, SIMPBackgroundService.currentSIMPUser.inSection, SIMPBackgroundService.mobile);
		if (cid == 0) {
			try {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.echotestnotavailable), ct);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;

		}
		int i = 0;
		for (i = 0; i < 10; i++) {
			if (SIMPBackgroundService.activeCalls[i].used == false) {
				SIMPBackgroundService.activeCalls[i].used = true;
				SIMPBackgroundService.activeCalls[i].from = SIMPBackgroundService.mobile;
				SIMPBackgroundService.activeCalls[i].to = "echo";
				SIMPBackgroundService.activeCalls[i].transfer_to = 0;
				SIMPBackgroundService.activeCalls[i].disp_from = SIMPBackgroundService.mobile;
				SIMPBackgroundService.activeCalls[i].disp_to = "echo";
				SIMPBackgroundService.activeCalls[i].isHeld = false;
				SIMPBackgroundService.activeCalls[i].transfer_to = 0;
				SIMPBackgroundService.activeCalls[i].path = 0;
				SIMPBackgroundService.activeCalls[i].inbound = false;
				SIMPBackgroundService.activeCalls[i].id = cid;
				SIMPBackgroundService.activeCalls[i].answered = false;
				SIMPBackgroundService.activeCalls[i].recording = false;
				if (SIMPBackgroundService.activeCalls[i].recID > 0) {
					SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.activeCalls[i].recID);
					SIMPBackgroundService.activeCalls[i].recID = 0;
					logRecording();
				}

				Date dt = new Date();

				SIMPBackgroundService.activeCalls[i].stamp = dt.getTime();

				break;
			} else {
				continue;
			}

		}
		SIMPBackgroundService.Call.resetValues();
		Intent intent = new Intent(ct, ActivityCall.class);
		SIMPBackgroundService.simpLog(0, "FAIL FAIL", "Create 7");

		intent.putExtra("callid", cid);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		skipHint = true;
		startActivity(intent);
		finish();
	}

	/**
	 * Hold-music player. It opens the user's hold-music MP3, then a timer every 60 ms decodes and
	 * downsamples enough audio for three base frames and sends it to every used call that is on
	 * hold; with no music file, silence is sent. The thread polls every 60 ms and stops once no
	 * used call is held, then closes the stream and cancels the timer.
	 */
	Runnable holdRunnable = new Runnable() {
		@Override
		public void run() {
			// runningHold makes a second start return at once while one player is already running.
			if (runningHold)
				return;
			runningHold = true;

			// If the file is not found, the assignment is skipped and no decoder is created here.
			try {
				SIMPBackgroundService.Call.holdMusic = new Bitstream(new FileInputStream(SIMPBackgroundService.currentSIMPUser.holdMusic));
			} catch (FileNotFoundException e2) {
			}

			if (SIMPBackgroundService.Call.holdMusic != null) {
				SIMPBackgroundService.Call.holdDecoder = new Decoder();
			}

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			TimerTask doHold = new TimerTask() {
				@Override
				public void run() {
					try {
						short[] playToChat = new short[AndroidRecordingDevice.AUDIO_SIZE_BASE * 3];

						// Without a music stream, a frame of zeros is sent.
						if (SIMPBackgroundService.Call.holdMusic == null) {

							for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE_BASE * 3; i++) {
								playToChat[i] = 0;
							}
						} else {

							for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE_BASE * 3; i++) {
								// Decodes a new MP3 frame whenever the buffered samples are used
								// up or none have been decoded yet.
								if (holdBufferPos == holdBufferHolds || holdBufferHolds == 0) {
									holdBufferPos = 0;
									SIMPBackgroundService.Call.holdHeader = SIMPBackgroundService.Call.holdMusic.readFrame();
									// At end of file the stream is reopened and read again, so the
									// music loops.
									if (SIMPBackgroundService.Call.holdHeader == null) {
										// end of file reached, restart the hold music
										SIMPBackgroundService.Call.holdMusic.close();
										SIMPBackgroundService.Call.holdMusic = null;
										SIMPBackgroundService.Call.holdMusic = new Bitstream(new FileInputStream(SIMPBackgroundService.currentSIMPUser.holdMusic));
										SIMPBackgroundService.Call.holdHeader = SIMPBackgroundService.Call.holdMusic.readFrame();
										SIMPBackgroundService.Call.holdDecoder = new Decoder();
									}
									SampleBuffer output = ((SampleBuffer) SIMPBackgroundService.Call.holdDecoder.decodeFrame(SIMPBackgroundService.Call.holdHeader, SIMPBackgroundService.Call.holdMusic));
									short[] shorts = output.getBuffer();
									int sampleRate = SIMPBackgroundService.Call.holdHeader.frequency();

									int channels = SIMPBackgroundService.Call.holdDecoder.getOutputChannels();

									// downSample returns how many converted samples it wrote to
									// holdBufferSamples, and that count becomes the refill point.
									holdBufferHolds = UtilAudioDownSample.downSample(shorts, shorts.length, sampleRate, channels, holdBufferSamples);
									holdBufferPos = 0;

									SIMPBackgroundService.Call.holdMusic.closeFrame();

								}
								playToChat[i] = holdBufferSamples[holdBufferPos];
								holdBufferPos++;
							}
						}

						// The same buffer goes to every used call that is on hold.
						for (int i = 0; i < 10; i++) {
							if (SIMPBackgroundService.activeCalls[i].used) {

								if (SIMPBackgroundService.activeCalls[i].isHeld == true) {
									SIMPBackgroundService.setAudioBufferHold(playToChat, AndroidRecordingDevice.AUDIO_SIZE_BASE * 3, SIMPBackgroundService.activeCalls[i].id);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			};
			// scheduleAtFixedRate keeps a steady 60 ms cadence; if scheduling fails the thread
			// returns and runningHold stays set.
			Timer t = new Timer();
			try {
				t.scheduleAtFixedRate(doHold, 0, 60);
			} catch (Exception e) {
				return;
			}

			// Keeps the thread alive while any used slot is on hold; an exception also ends the
			// loop.
			while (true) {
				try {
					try {
						Thread.sleep(60);
					} catch (Exception e) {
					}

					boolean stillHolding = false;
					for (int i = 0; i < 10; i++) {
						if (SIMPBackgroundService.activeCalls[i].used == true) {
							if (SIMPBackgroundService.activeCalls[i].isHeld == true) {
								stillHolding = true;
							}
						}
					}
					if (!stillHolding) {
						break;
					}
				} catch (Exception e) {
					break;
				}
			}

			if (SIMPBackgroundService.Call.holdMusic != null) {
				try {
					SIMPBackgroundService.Call.holdMusic.close();
				} catch (BitstreamException e) {
				}
				SIMPBackgroundService.Call.holdMusic = null;
			}
			t.cancel();
			runningHold = false;
		}
	};

	/**
	 * Decoded, downsampled hold music shared by the timer task; holdBufferHolds is the valid count
	 * and holdBufferPos the next sample to send.
	 */
	static short[] holdBufferSamples = new short[10000];

	static int holdBufferHolds = 0;

	static int holdBufferPos = 0;

	/**
	 * Set while a hold player runs, so startHold never runs two at once.
	 */
	static boolean runningHold = false;

	/**
	 * Playback thread. It waits out ringing, opens the audio track, waits for Call.stream, then
	 * plays frames from getAudioBuffer and copies them for recording. An empty read is taken as
	 * the end of the call. Each path after the first pass through the outer loop ends with a
	 * return, so the outer loop repeats only during the ringing wait.
	 */
	Thread tin = new Thread(new Runnable() {

		@Override
		public void run() {

			while (true) {

				AndroidAudioDevice finishedDevice = null;
				AndroidAudioDevice chat = null;

				try {

					// The continue restarts the outer loop, making it a 100 ms poll until the call
					// is answered or ends.
					if (SIMPBackgroundService.Call.cob.used == true && SIMPBackgroundService.Call.cob.inbound == true
							&& SIMPBackgroundService.Call.cob.answered == false && SIMPBackgroundService.active_call > 0) {
						Thread.sleep(100);
						continue;
					}

					chat = new AndroidAudioDevice();

					// Waits until redraw or answerCall sets Call.stream, or the call ends.
					while (SIMPBackgroundService.Call.stream == false) {
						if (SIMPBackgroundService.Call.cob.used == false)
							break;
						if (SIMPBackgroundService.active_call <= 0)
							break;
						Thread.sleep(100);
					}

					while ((SIMPBackgroundService.active_call > 0) && SIMPBackgroundService.Call.cob.used) {

						// While a native call is in progress the loop idles without reading
						// frames.
						if (SIMPBackgroundService.inNativeCall) {
							Thread.sleep(200);
							continue;
						}

						short[] samples = new short[AndroidRecordingDevice.AUDIO_SIZE];

						// A read of 0 samples ends the call locally: it is rejected, recording is
						// stopped and logged, the slot is freed, and "ttmobilechat" makes the
						// screen redraw and close.
						if (SIMPBackgroundService.getAudioBuffer(samples, AndroidRecordingDevice.AUDIO_SIZE) == 0) {
							// We didn't get any samples
							if (SIMPBackgroundService.Call.cob.id == SIMPBackgroundService.active_call) {
								// active_call is cleared only if this call is still the active
								// one, so a switch to another call is not undone.
								SIMPBackgroundService.active_call = 0;
							}
							SIMPBackgroundService.callReject(SIMPBackgroundService.Call.cob.id);
							if (SIMPBackgroundService.Call.cob.recording == true) {
								if (SIMPBackgroundService.Call.cob.recID > 0) {
									SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.Call.cob.recID);
									SIMPBackgroundService.Call.cob.recID = 0;
									logRecording();
								}
								// The button belongs to the UI thread; this is the playback thread.
								runOnUiThread(new Runnable() {
									public void run() {
										recButton.setChecked(false);
										toggleRecord(recButton);
									}
								});
								SIMPBackgroundService.Call.cob.recording = false;
							}
							SIMPBackgroundService.Call.cob.used = false;
							Intent refresh = new Intent("ttmobilechat");
							ct.sendBroadcast(refresh);

							break;
						}

						// Set by btRx on an SCO change; rebuilding the track moves playback to the
						// new route.
						if (resetChannelOut) {
							resetChannelOut = false;
							chat.track.stop();
							chat.track.flush();
							chat.track.release();
							chat = new AndroidAudioDevice();
						}

						// While held, received frames are discarded instead of played.
						if (SIMPBackgroundService.Call.cob.isHeld && SIMPBackgroundService.Call.cob.used) {
							continue;
						}

						chat.writeSamples(samples);
						// Appends the played frame for trec; when the buffer is full the frame is
						// left out of the recording.
						if (SIMPBackgroundService.Call.cob.recording == true) {

							audioLock.lock();
							if (playlen < recmax - AndroidRecordingDevice.AUDIO_SIZE) {
								for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE; i++) {
									playsamples[playlen + i] = samples[i];
								}
								playlen += AndroidRecordingDevice.AUDIO_SIZE;
							}
							audioLock.unlock();

						}

					}
					// Reaching here without an exception hands the track to the release step
					// below.
					finishedDevice = chat;
				} catch (Exception e) {
					SIMPBackgroundService.sendBugReport(ct, e);
					if (chat != null) {
						chat.track.stop();
						chat.track.flush();
						chat.track.release();
					}
				}

				// After an exception the catch already released the track and finishedDevice is
				// null, so it is not released twice.
				if (finishedDevice != null) {
					try {
						finishedDevice.track.stop();
						finishedDevice.track.flush();
						finishedDevice.track.release();
					} catch (Exception e) {
						SIMPBackgroundService.sendBugReport(ct, e);
						return;
					}
				}

				// Leaves call mode and clears threadsStarted so the next live onCreate can start
				// new threads.
				try {
					AndroidAudioDevice.exitCall(ct);
					SIMPBackgroundService.Call.threadsStarted = false;

					if (SIMPBackgroundService.Call.cob.recording) {
						SIMPBackgroundService.Call.cob.recording = false;
						if (SIMPBackgroundService.Call.cob.recID > 0) {
							SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.Call.cob.recID);
							SIMPBackgroundService.Call.cob.recID = 0;
							logRecording();
						}
						recButton.setChecked(false);
						toggleRecord(recButton);
					}

					return;
				} catch (Exception e) {
					SIMPBackgroundService.sendBugReport(ct, e);
					return;
				}
			}

		}
	});

	/**
	 * Transfer id from "transferid", passed to callNumberPopup and used as the fallback return
	 * call.
	 */
	public int txID = 0;

	public int txMode = 0;

	public int mergeID = 0;

	/**
	 * txQuality1 and txQuality2 show the poor-quality banner in place of the party names.
	 */
	public TextView txQuality1 = null;

	public TextView txQuality2 = null;

	/**
	 * Call to join once this call is answered; callMerge uses it and resets it to 0.
	 */
	public int onAnswerMergeID = 0;

	private final BroadcastReceiver onDspBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

		}
	};

	/**
	 * "ttmobilechat" broadcasts, such as the one tin sends when a call ends, cause a redraw on the
	 * main thread.
	 */
	private final BroadcastReceiver onBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			redraw();

		}
	};

	private final BroadcastReceiver onBTClick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

		}
	};

	/**
	 * When a wired headset is plugged in (state 1), speakerphone is turned off unless A2DP is
	 * active; an unplug or a missing state changes nothing.
	 */
	private class HeadSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int headSetState = intent.getIntExtra("state", -1);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (am.isBluetoothA2dpOn()) {
					return;
				}
				if (headSetState == 1) {
					am.setSpeakerphoneOn(false);
				}
			}
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	HeadSetReceiver hsReceiver = new HeadSetReceiver();

	/**
	 * Receives tMan's once-a-second broadcast on the main thread, so redrawTimer can touch views.
	 */
	private final BroadcastReceiver onTimer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int tid = intent.getIntExtra("tid", 0);

			redrawTimer(tid);

		}
	};

	private final Handler mHandler_longpress = new Handler();

	/**
	 * Runs one second into a press on the number field: it opens the edit menu and gives a short
	 * buzz; ACTION_UP removes it first if the finger lifts in time.
	 */
	private Runnable longpressVibrate = new Runnable() {
		@Override
		public void run() {
			try {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				openContextMenu(txtNumber);
				long[] pattern = { 0, 100 };
				v.vibrate(pattern, -1);
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);

			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		}
	};

	/**
	 * Closes the call screen and opens the conversation list with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public void gotoChats(View v) {
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;

		skipHint = true;
		finish();
		Intent intent = new Intent(ct, ActivityViewConvoList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ct.startActivity(intent);
	}

	/**
	 * Follows Bluetooth SCO state changes. On connect and on disconnect it updates the toggle,
	 * sets both reset flags so tout and tin rebuild their devices on the new route, and recomputes
	 * the wake lock. Failures are reported only if toggleBT asked for the connection.
	 */
	BroadcastReceiver btRx = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

			// Connected: the request is satisfied, and media buttons are routed to
			// ReceiverBluetoothButton.
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
				requestedBT = false;

				newBT.setChecked(true);

				final AudioManager am;

				am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), ReceiverBluetoothButton.class.getName()));
				resetChannelIn = true;
				resetChannelOut = true;
				setProperWakeLock();

			} else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == state) {

			} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state) {

				// Disconnected: the toggle is cleared, and a message is shown only when the user
				// had asked for Bluetooth; call mode is then reapplied.
				if (newBT != null) {
					newBT.setChecked(false);
				}
				if (requestedBT) {
					try {
						SIMPBackgroundService.MessageBoxSimple(getString(R.string.nocompatiblebluetoothfound), context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				requestedBT = false;
				AudioManager am = null;
				am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AndroidAudioDevice.callMode);
				resetChannelIn = true;
				resetChannelOut = true;
				setProperWakeLock();

			} else if (AudioManager.SCO_AUDIO_STATE_ERROR == state) {

				// Error: the toggle is cleared, and the user is told only if Bluetooth was
				// requested.
				if (newBT != null) {
					newBT.setChecked(false);
				}
				if (requestedBT) {
					try {
						SIMPBackgroundService.MessageBoxSimple(getString(R.string.errortobtdevice), context);
						requestedBT = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setProperWakeLock();

			}
		}
	};

	/**
	 * Stops and releases the camera, and setting camera to null keeps onPause from stopping it
	 * again; errors are printed and ignored.
	 */
	public void stopAR() {

		try {
			camera.stopPreview();
			camera.release();
			camera = null;
			surfaceView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	SurfaceView surfaceView;

	SurfaceHolder surfaceHolder;

	Camera camera = null;

	/**
	 * Returns the index of the first back-facing camera, or 0 when none is back-facing or no
	 * camera is reported.
	 */
	private int findRearFacingCamera() {
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		if (cameraId == -1) {
			cameraId = 0;
		}
		return cameraId;
	}

	/**
	 * Static switch set by toggleAR when the user turns off the camera view without changing
	 * settings; onResume then skips startAR, and choosing the see-through skin clears it.
	 */
	public static boolean AROverride = false;

	/**
	 * Shows the camera preview behind the see-through layout, after checking the API level, the
	 * layout's call_background view and the camera feature, with a message for each failure.
	 */
	public void startAR() {
		try {
			// Level 9 is the first platform level with Camera.open taking an id and camera info
			// queries.
			if (Build.VERSION.SDK_INT < 9) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.featurerequiresandroid23), ct);
				return;
			}
			if (lcb == null) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.skindoesnotsupportar), ct);
				return;
			}
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.arisnotavailable), ct);
				return;
			}

			int camidx = findRearFacingCamera();
			if (camidx < 0) {
				SIMPBackgroundService.MessageBoxSimple(getString(R.string.arisnotavailable), ct);
				return;
			}
			camera = Camera.open(camidx);

			surfaceView = (SurfaceView) findViewById(R.id.call_surface);
			surfaceView.setVisibility(View.VISIBLE);
			surfaceHolder = surfaceView.getHolder();
			// Push-buffer surfaces are required for camera preview on older platforms.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceView.setOnClickListener(this);

			camera.setPreviewDisplay(surfaceHolder);
			// A 90-degree rotation matches the portrait orientation this screen is locked to on
			// phones.
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Switches the speakerphone. Turning it on first drops any Bluetooth SCO link and clears that
	 * toggle so the two outputs are not both selected; the wake lock is then recomputed, since the
	 * speaker moves it from proximity to full.
	 */
	public void toggleSpeaker(View v) {
		ToggleButton tb = (ToggleButton) v;
		AudioManager am = null;
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		PowerManager pwr = null;
		pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (tb.isChecked()) {
			if (am.isBluetoothScoOn()) {
				am.stopBluetoothSco();
				am.setBluetoothScoOn(false);
				newBT.setChecked(false);
			}

			am.setSpeakerphoneOn(true);
		} else {
			am.setSpeakerphoneOn(false);
		}
		setProperWakeLock();
	}

	/**
	 * Registers btRx for SCO state updates; onDestroy unregisters it.
	 */
	private void verifyBluetoothSupport() {
		registerReceiver(btRx, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Cycles the three skins: see-through, light, simple, then back to see-through. While the
	 * camera runs in the see-through skin, the first press only stops it and sets AROverride; the
	 * next press saves the light skin. Each settings change relaunches with the same intent, since
	 * the layout is chosen in onCreate.
	 */
	public void toggleAR(View v) {

		SharedPreferences prefs = ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0);
		boolean invert = prefs.getBoolean("settingPhoneSeeThrough", false);
		boolean lightskin = prefs.getBoolean("settingPhoneLightSkin", false);
		// First press in see-through: stops the camera without changing settings.
		if (invert == true && AROverride == false) {
			stopAR();
			AROverride = true;
		} else {
			// See-through to light: both flags saved, then relaunch.
			if (invert) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("settingPhoneSeeThrough", false);
				editor.putBoolean("settingPhoneLightSkin", true);
				editor.commit();
				skipHint = true;
				SIMPBackgroundService.authorizedResume = true;
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			} else {
				// Light to simple: both flags cleared.
				if (lightskin) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("settingPhoneSeeThrough", false);
					editor.putBoolean("settingPhoneLightSkin", false);
					editor.commit();
					skipHint = true;
					SIMPBackgroundService.authorizedResume = true;
					Intent intent = getIntent();
					finish();
					startActivity(intent);

				} else {
					// Simple to see-through: both flags set and AROverride cleared, so onResume
					// starts the camera.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("settingPhoneSeeThrough", true);
					editor.putBoolean("settingPhoneLightSkin", true);
					editor.commit();
					AROverride = false;
					skipHint = true;
					SIMPBackgroundService.authorizedResume = true;
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * Opens settings at position 1 and marks the screen for a relaunch on return, so skin changes
	 * apply.
	 */
	public void phoneSettings(View v) {
		checkThemeChange = true;
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		Intent intent = new Intent(getBaseContext(), Settings.class);
		intent.putExtra("startPosition", 1);
		skipHint = true;
		startActivity(intent);
	}

	/**
	 * Set by btRx and cleared by tout and tin after they recreate their recording and playback
	 * devices.
	 */
	public boolean resetChannelIn = false;

	public boolean resetChannelOut = false;

	/**
	 * Opens the contact list with the current call id and "fromcall" set, then closes this screen.
	 */
	public void callContacts(View v) {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		SIMPBackgroundService.subSection = 1;
		Intent intent = new Intent(ActivityCall.this, ActivityContactList.class);
		intent.putExtra("fromcall", true);
		intent.putExtra("callid", SIMPBackgroundService.Call.currentCall);
		skipHint = true;
		startActivity(intent);
		finish();
	}

	/**
	 * Requests or drops Bluetooth SCO. The outcome arrives later through btRx, which sets the
	 * toggle to the real state.
	 */
	public void toggleBT(View v) {
		ToggleButton tb = (ToggleButton) v;
		AudioManager am = null;
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// requestedBT marks a user request, so btRx can report a failure to connect.
		if (tb.isChecked()) {
			requestedBT = true;
			am.setSpeakerphoneOn(false);

			newSpeaker.setChecked(false);
			am.setMode(AndroidAudioDevice.callMode);
			am.setBluetoothScoOn(true);
			am.startBluetoothSco();
		} else {

			// Turning Bluetooth off reapplies call mode and stops SCO; the route change then
			// reaches btRx.
			am.setMode(AndroidAudioDevice.callMode);
			am.stopBluetoothSco();
			am.setBluetoothScoOn(false);
		}
	}

	/**
	 * True between a user request for Bluetooth and btRx's result.
	 */
	boolean requestedBT = false;

	/**
	 * Starts or stops recording of the bound call according to the toggle's state. Starting when
	 * already recording, or stopping when not, does nothing, and exceptions are swallowed.
	 */
	public void toggleRecord(View v) {

		if (SIMPBackgroundService.Call.cob != null) {
			if (recButton.isChecked()) {
				try {
					if (SIMPBackgroundService.Call.cob.recording) {
						return;
					}
					// The file name is disp_from-disp_to-now-elapsed.vsms. Example: "100" and
					// "200", with now 1000000 and the call stamped at 940000, give
					// "100-200-1000000-60000.vsms".
					long stamp = new Date().getTime();
					long dif = stamp - SIMPBackgroundService.Call.cob.stamp;

					SIMPBackgroundService.Call.cob.stamp_rec = stamp;
					String xname = SIMPBackgroundService.Call.cob.disp_from + "-" + SIMPBackgroundService.Call.cob.disp_to + "-" + stamp + "-" + dif + ".vsms";
					SIMPBackgroundService.Call.cob.recname = xname;

					// Both mix buffers are emptied so the two directions start aligned with the
					// new recording.
					reclen = 0;
					playlen = 0;
					// recID from vsmsRecStart is the handle that trec, endCall and the stop path
					// below pass to the recording calls.
					SIMPBackgroundService.Call.cob.recID = SIMPBackgroundService.vsmsRecStart(SIMPBackgroundService.global_path_record + "/" + xname);
					SIMPBackgroundService.Call.cob.recording = true;
					SIMPBackgroundService.Call.cob.stamp_rec = new Date().getTime();
				} catch (Exception e) {
				}
			} else {
				try {

					SIMPBackgroundService.simpLog(0, "IN TOGGLE", "UNCHECK");

					// Clearing recording first stops tout, tin and trec from feeding more audio
					// before the file is closed.
					if (SIMPBackgroundService.Call.cob.recording == false) {
						return;
					}
					SIMPBackgroundService.Call.cob.recording = false;

					if (SIMPBackgroundService.Call.cob.recID > 0) {
						SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.Call.cob.recID);
						SIMPBackgroundService.Call.cob.recID = 0;

						logRecording();
					}

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Posts a finished recording to the call-log conversation as a text entry plus the audio file.
	 * It uses cob.recname and stamp_rec from toggleRecord, so it must run before another recording
	 * starts on the same call.
	 */
	public void logRecording() {
		try {
			long stamp = new Date().getTime();
			long dif = stamp - SIMPBackgroundService.Call.cob.stamp_rec;
			// Recordings shorter than 30 seconds on unanswered calls are not logged.
			if (!SIMPBackgroundService.Call.cob.answered) {
				if (dif < 30000) {
					return;
				}
			}

			// The owner is the SIMPUser matching cob.from for an outbound call or cob.to for an
			// inbound one, with currentSIMPUser as the fallback.
			String e = SIMPBackgroundService.Call.cob.from;
			if (SIMPBackgroundService.Call.cob.inbound) {
				e = SIMPBackgroundService.Call.cob.to;
			}
			SIMPUser c = null;
			for (int i = 0; i < SIMPBackgroundService.simpUsers.size(); i++) {
				if (SIMPBackgroundService.simpUsers.get(i).number.equals(e)) {
					c = SIMPBackgroundService.simpUsers.get(i);

				}
			}
			if (c == null) {
				c = SIMPBackgroundService.currentSIMPUser;
			}

			int inSection = SIMPBackgroundService.currentSIMPUser.inSection;

			// Looks for the conversation whose business flag matches the current section and whose
			// id is one of the two call-log ids.
			ObjectChat co = null;
			for (int i = 0; i < c.chats.size() && co == null; i++) {
				ObjectChat ex = c.chats.get(i);
				if ((ex.business ? 1 : 0) == inSection) {
					if (ex.serverID.equals("voicelog") || ex.serverID.equals("voicelog_business_0")) {
						co = ex;
					}
				}
			}
			// If none exists, a new call-log conversation is created with that user as its only
			// contact and added to their chats.
			if (co == null) {
				co = new ObjectChat();

				co.archived = false;
				co.business = inSection == 1;
				co.contacts = new ArrayList<>();
				co.contacts.add(c.number);
				co.convo_type = 0;
				co.drafts = 0;
				co.isLoaded = true;
				co.last_time = new Date().getTime();
				co.left = false;
				co.locked = false;
				co.messages = new ArrayList<>();
				co.meta = "";
				co.needSave = true;
				co.newMessages = 0;
				co.retail = false;
				co.scheduled = new ArrayList<>();
				if (inSection != 1) {
					co.serverID = "voicelog";
				} else {
					co.serverID = "voicelog_business_0";
				}
				co.stickyMessages = 0;
				co.subject = "voicelog";

				c.chats.add(co);

			}
			String from = SIMPBackgroundService.Call.cob.from;
			if (SIMPBackgroundService.Call.cob.inbound) {
				from = SIMPBackgroundService.Call.cob.to;
			}

			String meta_load = c.fileLocationsSocial;

			// The entry body is key=value lines, for example
			// "Type=recording\nDirection=outbound\nAnswered=yes\nFrom=...\nTo=...\nTime=...\nDuration=..."
			// with Duration in milliseconds.
			String track = "Type=recording\nDirection=";
			if (!SIMPBackgroundService.Call.cob.inbound) {
				track += "outbound";
			} else {
				track += "inbound";
			}
			track += "\nAnswered=";
			if (SIMPBackgroundService.Call.cob.answered) {
				track += "yes";
			} else {
				track += "no";
			}
			track += "\nFrom=" + SIMPBackgroundService.Call.cob.disp_from;
			track += "\nTo=" + SIMPBackgroundService.Call.cob.disp_to;
			track += "\nTime=" + SIMPBackgroundService.Call.cob.stamp_rec;
			track += "\nDuration=" + dif;

			// The same uid ties the text entry to its attachment, which is sent under uid plus
			// "_attach".
			String uid = SIMPBackgroundService.Call.cob.stamp_rec + "-" + SIMPBackgroundService.Call.cob.from + "-" + SIMPBackgroundService.Call.cob.to + "-" + dif;

			SIMPBackgroundService.message(from, co.serverID, uid, track, 0, 0, "", "", 0, ">>voicelog>>");
			long attach = new Date().getTime();
			SIMPBackgroundService.sendFile(from, co.serverID, uid + "_attach", SIMPBackgroundService.global_path_record + "/" + SIMPBackgroundService.Call.cob.recname, 0, 0, uid, "",
					0, "", attach, meta_load);

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(null, e);
		}
	}

	/**
	 * Reads both redial lists back from the files written by saveLastDialed.
	 */
	public static void loadLastDialed() {

		// Both lists are cleared first, so a missing file leaves that list empty.
		for (int i = 0; i < 5; i++) {
			SIMPBackgroundService.currentSIMPUser.lastDialedP[i] = null;
			SIMPBackgroundService.currentSIMPUser.lastDialedB[i] = null;
		}

		File afile = null;
		afile = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "last_dialed_p.xml");
		FileInputStream saveFile = null;
		ObjectInputStream in = null;

		if (afile.exists()) {
			try {
				saveFile = new FileInputStream(afile);
				in = new ObjectInputStream(saveFile);
				// The leading int is read so the five strings that follow line up.
				int cycle = in.readInt();
				for (int i = 0; i < 5; i++) {
					SIMPBackgroundService.currentSIMPUser.lastDialedP[i] = in.readUTF();
					// An empty string means an empty slot, the reverse of saveLastDialed.
					if (SIMPBackgroundService.currentSIMPUser.lastDialedP[i].equals("")) {
						SIMPBackgroundService.currentSIMPUser.lastDialedP[i] = null;
					}
				}
				in.close();

			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(null, e);
			}
		}
		// The business list is read in the same format; a read error stops it and keeps the slots
		// already filled.
		afile = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "last_dialed_b.xml");
		saveFile = null;
		in = null;
		if (afile.exists()) {
			try {
				saveFile = new FileInputStream(afile);
				in = new ObjectInputStream(saveFile);
				int cycle = in.readInt();
				for (int i = 0; i < 5; i++) {
					SIMPBackgroundService.currentSIMPUser.lastDialedB[i] = in.readUTF();
					if (SIMPBackgroundService.currentSIMPUser.lastDialedB[i].equals("")) {
						SIMPBackgroundService.currentSIMPUser.lastDialedB[i] = null;
					}
				}
				in.close();

			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(null, e);
			}
		}
	}

	/**
	 * Lets the call-switch dialog's listener close this activity.
	 */
	public void endIt() {
		finish();
	}

	/**
	 * Shows a chooser with "New Call" first and then each used slot, captioned with its parties
	 * and elapsed seconds and tagged as ringing or current. The chosen entry relaunches this
	 * screen for that call, or as the dial pad for a new call.
	 */
	public void callMulti(View v) {
		int[] caID = new int[50];
		int maxEntries = 0;

		for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
			if (SIMPBackgroundService.activeCalls[i].used == true) {
				maxEntries++;
			}
		}
		// One item per used slot plus the "New Call" entry at position 0.
		CharSequence[] items = new CharSequence[maxEntries + 1];
		items[0] = "New Call";
		caID[0] = 0;

		Date current = new Date();
		int index = 1;
		for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
			SIMPBackgroundService.CallObject ck = SIMPBackgroundService.activeCalls[i];
			if (ck.used == true) {
				long dif = current.getTime() - ck.stamp;
				dif = dif / 1000;
				String status = String.format(getString(R.string.callcaption), ck.disp_from, ck.disp_to, dif);
				if (ck.answered == false) {
					status += getString(R.string.callstatusringing);
				}

				if (SIMPBackgroundService.active_call == ck.id) {
					status += getString(R.string.callstatuscurrent);
				}
				// caID maps each list position to its call id; position 0 keeps 0.
				caID[index] = ck.id;
				items[index] = status;

				index++;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setTitle(R.string.changetocall).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				skipHint = true;
				SIMPBackgroundService.authorizedResume = true;
				SIMPBackgroundService.Call.resetValues();
				Intent intent = new Intent(ct, ActivityCall.class);
				// Without a call id, onCreate opens the dial view.
				if (caID[which] != 0) {
					intent.putExtra("callid", caID[which]);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				skipHint = true;
				startActivity(intent);
				endIt();
			}
		});
		builder.show();
	}
}
