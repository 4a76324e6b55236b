/*
 * Captures mono 16-bit audio at 44100 Hz from one static AudioRecord shared by all instances and
 * downsamples each read into the caller's buffer. Each new instance stops and releases the
 * previous recorder before starting its own. setAudioSize sets the packet count here and in
 * SIMPBackgroundService, and readBuffer sizes its reads from it.
 */
package net.obletra.app;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

@SuppressLint("InlinedApi")
public class AndroidRecordingDevice {

	// Record at 44100
	public static AudioRecord audioRecord;
	public final int SAMPPERSEC = 44100;
	public static int AUDIO_PACKETS = 1;
	public static int AUDIO_SIZE_BASE = 160;
	/**
	 * AUDIO_SIZE is 160 samples per packet: 1 packet gives 160, 3 give 480.
	 */
	public static int AUDIO_SIZE = 160 * AUDIO_PACKETS;
	public static void setAudioSize(int packets) {
		AndroidRecordingDevice.AUDIO_PACKETS = packets;
		AndroidRecordingDevice.AUDIO_SIZE = AndroidRecordingDevice.AUDIO_SIZE_BASE * packets;
		SIMPBackgroundService.setAudioSize(packets);
	}
	public AndroidRecordingDevice() { 
		init();
	}
	
	void init() {
		
		// Stop errors and release errors are ignored so that init can always replace the recorder.
		if(audioRecord != null) {
			try {
				try { audioRecord.stop(); } catch(IllegalStateException e){}
				audioRecord.release();
			} catch(Exception e){}
			audioRecord = null;
		}
		
		int minSize = AudioRecord.getMinBufferSize(
				SAMPPERSEC,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.DEFAULT, SAMPPERSEC,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize);
		audioRecord.startRecording();
	}

	public int readBuffer(short[] buffer) {
		// Read at 44100 and downsample into the caller's buffer
		int min = (int)((float)AUDIO_SIZE * 5.5125 );
		short[] copy = new short[min];
		int ret = audioRecord.read(copy, 0, min);
		if(ret == AudioRecord.ERROR_BAD_VALUE)
			SIMPBackgroundService.simpLog(0, "RECORD", "BAD VALUE " + min);
		else if(ret == AudioRecord.ERROR_INVALID_OPERATION)
			SIMPBackgroundService.simpLog(0, "RECORD", "INVALID OPERATION");
		else
			SIMPBackgroundService.simpLog(0, "Record", "Got " + ret);
		// Only a positive count is downsampled; negative AudioRecord error codes are returned to
		// the caller unchanged.
		if(ret > 0)
			ret = UtilAudioDownSample.downSample(copy, ret, 44100, 1, buffer);
		SIMPBackgroundService.simpLog(0, "Record after", "Got " + ret);
		return ret;
	}
}
