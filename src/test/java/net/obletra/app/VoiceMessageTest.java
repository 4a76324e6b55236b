/*
 * Drives the voice recorder, the call-recording player and the raw vsms calls against a simulated
 * microphone and speaker. The Speaker shadow logs one sample per write and blocks for the frame's
 * real duration. The microphone source in start hands out 50 paced buffers and then reports no
 * data. waitFor advances the main looper while the recording and playback threads run in real
 * time. The shared static state of the service and player is reset in start so that each test
 * begins unused.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Voice messages: the recording screen, the player, and the .vsms file between them. The test's
 * microphone gives 50 buffers (one second), buffer k holding the value 100 * (k + 1); the speaker
 * keeps the first sample of each 160-sample frame written to it, at the pace a real one plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessageTest.Speaker.class)
public class VoiceMessageTest {

	/**
	 * Static because Robolectric creates the shadow instances itself. The list is filled from
	 * whichever thread writes audio and read by the test, so both sides lock on it.
	 */
	static final List<Short> played = new ArrayList<Short>();

	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] audio, int offset, int size, int format, boolean blocking) throws InterruptedException {
			synchronized (played) {
				played.add(audio[offset]);
			}
			// 160 samples / 8 = 20 ms, the length of one frame at 8000 samples per second, so
			// playback takes real time and can be paused or seeked partway.
			Thread.sleep(size / 8);
			return size;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppHost host;
	/**
	 * Counts every read, including the ones past the 50th that return 0; a count above 50 means
	 * the source ran dry at least once.
	 */
	final AtomicInteger micBuffers = new AtomicInteger();

	@Before
	public void start() throws Exception {
		host = new AppHost();
		played.clear();
		// Points recordings into this test's temporary folder.
		SIMPBackgroundService.global_path_audio = folder.getRoot().getPath();
		SIMPBackgroundService.mobile = "555";
		SIMPBackgroundService.attachments.clear();
		SIMPBackgroundService.stopAllVSMS = false;
		VSMSPlayer.playID = 0;
		VSMSPlayer.currentlyPlaying = "";
		// Without this source the shadowed AudioRecord would have nothing to hand back to the
		// recorder.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				try {
					// One 20 ms buffer per read, so 50 buffers take about one second, as a real
					// microphone would.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				int k = micBuffers.getAndIncrement();
				// 0 samples read once the clip is over.
				if (k >= 50) return 0;
				// Buffer 0 is all 100 and buffer 49 is all 5000, so any sample identifies its
				// buffer.
				for (int i = 0; i < size; i++) audio[offset + i] = (short) (100 * (k + 1));
				return size;
			}
		});
	}

	@After
	public void stop() {
		// Cleared so the source and its counter do not feed later tests.
		ShadowAudioRecord.clearSource();
		host.stop();
	}

	/**
	 * Polls the condition while idling the main looper for 20 ms of virtual time and sleeping 20
	 * ms of real time, so posted UI work and background threads both progress. It returns the
	 * final check, which is false on timeout; with a condition that is always false it is simply a
	 * timed wait.
	 */
	static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		return done.getAsBoolean();
	}

	static int playedCount() {
		synchronized (played) {
			return played.size();
		}
	}

	/** Writes a one-second clip as the microphone above would have recorded it. */
	static String clip(File dir) {
		// Bypasses the screens and writes the same 50 frames of 160 samples (8000 samples) through
		// the service's record calls.
		String path = new File(dir, "555.clip.vsms").getPath();
		int id = SIMPBackgroundService.vsmsRecStart(path);
		for (int k = 0; k < 50; k++) {
			short[] frame = new short[160];
			Arrays.fill(frame, (short) (100 * (k + 1)));
			SIMPBackgroundService.vsmsRecPutAudio(id, frame);
		}
		SIMPBackgroundService.vsmsRecStop(id);
		return path;
	}

	@Test
	public void theRecorderRecordsTheMicrophoneIntoAVsmsFilePlaysItAndHandsItToTheConversation() throws Exception {
		// as ActivityViewConvo.takeVSMSRecording starts it
		SIMPBackgroundService.authorizedResume = true;
		PopupVSMSRecorder.tempVSMS = "";
		PopupVSMSRecorder rec = (PopupVSMSRecorder) host.open(new Intent(host.app, PopupVSMSRecorder.class));
		rec.findViewById(R.id.vsms_record).performClick();
		// Waits until the source has been exhausted, that is, until all 50 buffers have been
		// delivered.
		assertTrue(waitFor(() -> micBuffers.get() > 50, 10000));
		rec.findViewById(R.id.vsms_stop).performClick();
		// Recording is finished once the recorder's id is back to 0 and the AudioRecord has been
		// released.
		assertTrue(waitFor(() -> rec.playID == 0 && AndroidRecordingDevice.audioRecord == null, 5000));

		File file = new File(rec.myfile);
		assertTrue(file.getName().endsWith(".vsms"));
		// 50 buffers × 160 samples × 2 bytes = 16000 bytes, so every buffer was written whole.
		assertEquals(50 * 160 * 2, file.length());
		byte[] data = Files.readAllBytes(file.toPath());
		// The last two bytes, read little-endian, give the last sample: buffer 49, that is, 100 ×
		// 50 = 5000.
		assertEquals(5000, (short) ((data[data.length - 1] << 8) | (data[data.length - 2] & 0xff)));

		Button play = rec.findViewById(R.id.vsms_play);
		assertTrue(play.isEnabled());
		play.performClick();
		// Play is re-enabled only after playback ends, so this waits for the whole clip.
		assertTrue(waitFor(() -> !rec.isPlaying && play.isEnabled(), 10000));
		assertEquals(50, playedCount());
		// One speaker write per recorded buffer, in order, with no frame lost or repeated.
		for (int k = 0; k < 50; k++) assertEquals(100 * (k + 1), (int) played.get(k));

		// attach: the file goes to the conversation's pending attachments (sending is the convo's)
		rec.findViewById(R.id.vsms_attach).performClick();
		assertTrue(rec.isFinishing());
		assertEquals(rec.myfile, SIMPBackgroundService.attachments.get(SIMPBackgroundService.attachments.size() - 1));
	}

	@Test
	public void theSubjectNamesTheFileInTheAudioFolderAndCancelReleasesTheScreenLock() {
		SIMPBackgroundService.authorizedResume = true;
		PopupVSMSRecorder.tempVSMS = "";
		PopupVSMSRecorder rec = (PopupVSMSRecorder) host.open(new Intent(host.app, PopupVSMSRecorder.class));
		((TextView) rec.findViewById(R.id.vsms_subject)).setText("Trip/Notes");
		// The file name is derived from the subject and placed in the audio folder; the slash is
		// dropped, so the subject cannot name a subfolder.
		assertEquals(SIMPBackgroundService.global_path_audio, new File(rec.myfile).getParent());
		assertTrue(new File(rec.myfile).getName().startsWith("TripNotes."));
		rec.findViewById(R.id.vsms_record).performClick();
		assertTrue(waitFor(() -> micBuffers.get() > 5, 10000));
		rec.cancel(null);
		// Cancelling mid-recording must release the wake lock taken for recording.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(rec.isFinishing());
	}

	@Test
	public void thePlayerShowsTheLengthPausesSeeksAndPlaysToTheEnd() {
		// as ViewCallLog opens a call recording
		PhoneRecPlayer.pathToVSMS = clip(folder.getRoot());
		PhoneRecPlayer screen = (PhoneRecPlayer) host.open(new Intent(host.app, PhoneRecPlayer.class));
		VSMSPlayer player = screen.player;
		assertTrue(waitFor(() -> player.vsmsPlay.isEnabled(), 5000));
		// The seek bar counts samples: 8000 for this clip.
		assertEquals(8000, player.vsmsSeek.getMax());
		assertEquals("0:00 / 0:02", player.vsmsTime.getText().toString());

		player.vsmsPlay.performClick();
		assertTrue(waitFor(() -> playedCount() >= 3, 5000));
		// Pausing after at least three frames have played leaves the clip mid-way.
		player.pauseVSMS(player.vsmsPlay);
		// The first wait lets any frame already in flight finish; the count must then stay fixed
		// through the second wait.
		waitFor(() -> false, 300);
		int before = playedCount();
		waitFor(() -> false, 300);
		assertEquals(before, playedCount());

		// the user drags the bar to 0.8 s: play resumes there
		player.vsmsSeek.setProgress(6400);
		// The same call toggles, so here it resumes from the new position.
		player.pauseVSMS(player.vsmsPlay);
		// At the end of the clip, playing turns off and the bar rewinds to 0.
		assertTrue(waitFor(() -> !player.playing && player.vsmsSeek.getProgress() == 0, 5000));
		// Frames 40 to 49 give exactly 10 more writes after the seek.
		assertEquals(before + 10, playedCount());
		for (int k = 0; k < before; k++) assertEquals(100 * (k + 1), (int) played.get(k));
		for (int k = 0; k < 10; k++) assertEquals(100 * (41 + k), (int) played.get(before + k));
	}

	@Test
	public void aVsmsFileIsPlainLittleEndianPcmAndReadsBackSampleForSample() throws Exception {
		String path = new File(folder.getRoot(), "a.vsms").getPath();
		int rec = SIMPBackgroundService.vsmsRecStart(path);
		assertTrue(rec > 0);
		// Sample values chosen to exercise the byte order: the sign bit, both extremes and two
		// distinct bytes.
		SIMPBackgroundService.vsmsRecPutAudio(rec, new short[] { 1, -2, 0x1234 });
		SIMPBackgroundService.vsmsRecPutAudio(rec, new short[] { Short.MIN_VALUE, Short.MAX_VALUE });
		SIMPBackgroundService.vsmsRecStop(rec);
		// Each sample becomes two little-endian bytes: 1 → 1,0; −2 → −2,−1; 0x1234 → 0x34 (52),
		// 0x12 (18); MIN → 0,−128; MAX → −1,127. There is no header.
		assertEquals("[1, 0, -2, -1, 52, 18, 0, -128, -1, 127]", Arrays.toString(Files.readAllBytes(new File(path).toPath())));

		int id = SIMPBackgroundService.vsmsPlayStart(path);
		// The length is given in samples: 10 bytes / 2 = 5.
		assertEquals(5, SIMPBackgroundService.vsmsGetLength(id));
		short[] two = new short[2];
		SIMPBackgroundService.vsmsPlayGetAudio(id, two);
		assertEquals("[1, -2]", Arrays.toString(two));
		// Positions by sample index, so the next read starts at Short.MIN_VALUE.
		SIMPBackgroundService.vsmsPlaySeek(id, 3);
		short[] four = new short[] { 9, 9, 9, 9 };
		// past the end is silence
		SIMPBackgroundService.vsmsPlayGetAudio(id, four);
		// Only two samples remain, and the rest of the buffer is overwritten with 0 rather than
		// left at 9.
		assertEquals("[-32768, 32767, 0, 0]", Arrays.toString(four));
		SIMPBackgroundService.vsmsPlayStop(id);

		// a new recording on the same path starts empty; a missing file does not open
		SIMPBackgroundService.vsmsRecStop(SIMPBackgroundService.vsmsRecStart(path));
		assertEquals(0, new File(path).length());
		// 0 marks failure, which is why a real id is checked above to be greater than 0.
		assertEquals(0, SIMPBackgroundService.vsmsPlayStart(new File(folder.getRoot(), "none.vsms").getPath()));
	}
}
