/*
 * Plays 8 kHz mono 16-bit PCM on the voice-call stream and moves the system audio mode between
 * call, ring and normal. Each instance owns one AudioTrack that starts playing in the constructor;
 * writeSamples feeds it, stop halts and flushes it, and play restarts it. The static enterCall and
 * enterRing set AndroidRecordingDevice to 3 packets per read, and exitCall restores 1, so capture
 * size follows the call state.
 */
package net.obletra.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class AndroidAudioDevice {

	AudioTrack track;
	int minSize = 0;
	/**
	 * Mode applied by enterCall; it is static, so changing it affects every later call.
	 */
	public static int callMode = AudioManager.MODE_IN_COMMUNICATION;
	/**
	 * Focus changes are received but ignored.
	 */
	public static AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	    }
	};
	
	public AndroidAudioDevice() { 
		// The smallest buffer the platform allows for this format is used as the track's buffer
		// size.
		minSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack( AudioManager.STREAM_VOICE_CALL, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize,
				AudioTrack.MODE_STREAM );
		track.flush();
		track.play();
	}
	
	public static boolean getSpeaker(Context ct) {
		AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}
	
    public static void enterCall(Context ct) {
    	Log.e("DEBUGCALL2", "ENTER CALL IN ANDRIOD AUDIO DEVICE");
    	// Get the device in and out of call mode...
    	AndroidRecordingDevice.setAudioSize(3);
    	TelephonyManager tele_manager= (TelephonyManager)ct.getSystemService(Context.TELEPHONY_SERVICE);
    	AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
    	
        int audiomode = audioManager.getMode();
        
        // The mode is set only when it differs from the current one.
        if(audiomode != callMode)
        	audioManager.setMode(callMode);
        
        
        // Speakerphone only on devices without telephony and without a wired headset
        if(tele_manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && audioManager.isWiredHeadsetOn() == false) {
        	setSpeaker(true, ct);
        } else {	
        	setSpeaker(false, ct);
        }
        // Raises the priority of the thread that called enterCall, not of any audio thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
    }
    
    public static void enterRing(Context ct) {
    	Log.e("DEBUGCALL2", "ENTER RING IN ANDRIOD AUDIO DEVICE");
    	AndroidRecordingDevice.setAudioSize(3);
		AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
		
		if(audioManager.getMode() != AudioManager.MODE_RINGTONE)
        	audioManager.setMode(AudioManager.MODE_RINGTONE);
		setSpeaker(true, ct);
        
    }
    
    public static void exitCall(Context ct) {
    	Log.e("DEBUGCALL2", "EXIT CALL IN ANDRIOD AUDIO DEVICE");
    	AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
    	if(audioManager.getMode() != AudioManager.MODE_NORMAL)
    		audioManager.setMode(AudioManager.MODE_NORMAL);
    	setSpeaker(false, ct);
    	// Bluetooth SCO is stopped and switched off only if it is on when the call ends.
    	if(audioManager.isBluetoothScoOn()) {
    		audioManager.stopBluetoothSco();
    		audioManager.setBluetoothScoOn(false);
    	}
    	AndroidRecordingDevice.setAudioSize(1);
    	// Drops the calling thread back to default priority, undoing enterCall.
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
    }
    
    public static void setSpeaker(boolean on, Context ct) {
    	Log.e("DEBUGCALL2", "SET SPEAKER IN ANDRIOD AUDIO DEVICE");
        AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
    	AudioManager audioManagera = audioManager;
    	audioManagera.setSpeakerphoneOn(on);
    }
	
	public void stop() {
		track.stop();
		track.flush();
	}
	
	public void play() {
		track.play();
	}  	
	
	public void writeSamples(short s[]) {
		// Writes the whole array in streaming mode. The return count is ignored, so a short or
		// failed write goes unnoticed.
		track.write(s, 0, s.length);
	}
}
