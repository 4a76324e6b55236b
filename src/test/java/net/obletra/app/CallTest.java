package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.obletra.stubs.SimpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calls from the app's start: this device's account ME on the dial pad (settingPhoneFirst), the
 * other account OTHER played through the server's own operations acting for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	static final String ME = "15551230001";
	static final String OTHER = "15551230002";
	static final String THIRD = "15551230003";

	AppHost host;
	/** Reads from the microphone so far. */
	volatile int micReads;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// a fresh process: no routes fetched yet
		CallRouteSelect.last_update = 0;
		CallRouteSelect.resetCallRoutes();
		// the user allows the microphone (and the rest) when the app asks
		String[] asked = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(host.app).grantPermissions(asked);
		// the other accounts, registered on their own devices
		host.server.addAccount(OTHER, "secret");
		host.server.addAccount(THIRD, "secret");
		// the microphone: a 440 Hz tone, at the pace of real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				micReads++;
				try {
					Thread.sleep(sizeInShorts * 1000L / 44100);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
				}
				return sizeInShorts;
			}
		});
	}

	/**
	 * Registers ME through the app's screens; at its next start the app opens on the dial pad
	 * with the phone first (a setting), else on the chats.
	 */
	void start(Class<? extends Activity> first) {
		host.register(ME, "secret");
		host.app.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid, 0).edit().putBoolean("settingPhoneFirst", first == ActivityCall.class).commit();
		host.restart();
		assertTrue(first.isInstance(host.run(first, 20000)));
	}

	@After
	public void stop() {
		// the app's call threads (audio, hold music, amplifier) end with the process's calls
		SIMPBackgroundService.active_call = 0;
		for (int i = 0; i < SIMPBackgroundService.activeCalls.length; i++) {
			SIMPBackgroundService.activeCalls[i].used = false;
		}
		ActivityAmplifier.amILive = false;
		// and the next test's call starts its own audio threads
		host.runUntil(() -> !SIMPBackgroundService.Call.threadsStarted, 5000);
		ShadowAudioRecord.clearSource();
		host.stop();
	}

	static final int[] KEYS = { R.id.callbtn_zero, R.id.callbtn_1, R.id.callbtn_2, R.id.callbtn_3, R.id.callbtn_4, R.id.callbtn_5, R.id.callbtn_6,
			R.id.callbtn_7, R.id.callbtn_8, R.id.callbtn_9 };

	/** Types the number on the dial pad and presses dial. */
	void dial(String number) {
		for (char c : number.toCharArray()) {
			host.screen.findViewById(KEYS[c - '0']).performClick();
		}
		host.screen.findViewById(R.id.call_dial_button).performClick();
	}

	/** The in-call screen of the call placed or rung last. */
	SimpServer.Call inCall() {
		final ActivityCall pad = (ActivityCall) host.screen;
		assertTrue(host.runUntil(() -> host.screen != pad && host.screen instanceof ActivityCall && SIMPBackgroundService.active_call != 0, 10000));
		return host.server.calls.get(Integer.toString(SIMPBackgroundService.active_call));
	}

	/** The other account's device posts the operation. */
	String as(String op, String... params) {
		String[] all = new String[params.length + 2];
		all[0] = "number";
		all[1] = OTHER;
		System.arraycopy(params, 0, all, 2, params.length);
		return host.server.call(op, all);
	}

	/** Waits for the dial pad, which the app shows again once a call ends. */
	void backOnThePad() {
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityCall && !host.screen.isFinishing() && SIMPBackgroundService.Call.currentCall == 0, 5000));
	}

	/** Places a call to OTHER through the route choice; OTHER answers. */
	SimpServer.Call callOther() {
		return call(OTHER);
	}

	/** Places a call to the account through the route choice; it answers. */
	SimpServer.Call call(String account) {
		final Activity pad = host.screen;
		dial(account);
		assertTrue(host.run(CallRouteSelect.class, 5000) instanceof CallRouteSelect);
		assertTrue(host.runUntil(() -> host.describe().contains("SIMP call"), 5000));
		host.screen.findViewById(R.id.btnIoTDone).performClick();
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityCall && host.screen != pad && SIMPBackgroundService.active_call != 0, 10000));
		SimpServer.Call call = host.server.calls.get(Integer.toString(SIMPBackgroundService.active_call));
		// the account's phone rings: the push for the call waits for it
		assertEquals(Integer.toString(call.id), host.server.pushes.get(account).get(0).get("call_id"));
		host.server.pushes.remove(account);
		host.server.call("callAccept", "number", account, "id", Integer.toString(call.id));
		assertTrue(host.runUntil(() -> SIMPBackgroundService.Call.cob.answered, 5000));
		return call;
	}

	/** Samples of sound (not silence) the other account hears on the call during the next ms. */
	int otherHears(SimpServer.Call call, long ms) throws Exception {
		return hears(OTHER, call, ms, null);
	}

	/**
	 * Samples of sound (not silence) the account hears on the call during the next ms, while
	 * speaker (if any) speaks on its own call.
	 */
	int hears(String account, SimpServer.Call call, long ms, SimpServer.Leg speaker) throws Exception {
		String id = Integer.toString(call.id);
		String[] drain = { "number", account, "id", id, "size", "40000" };
		// what was said before
		host.server.call("getAudio", drain);
		Thread.sleep(200);
		host.server.call("getAudio", drain);
		byte[] voice = new byte[960];
		Arrays.fill(voice, (byte) 20);
		int loud = 0;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			if (speaker != null) {
				host.server.call("setAudio", "number", speaker.account, "id", Integer.toString(speaker.call.id), "data", Base64.encodeToString(voice, Base64.NO_WRAP));
			}
			String reply = host.server.call("getAudio", "number", account, "id", id, "size", "480");
			byte[] b = Base64.decode(reply.substring(reply.indexOf('\n') + 1), 0);
			for (int i = 0; i + 1 < b.length; i += 2) {
				if (b[i] != 0 || b[i + 1] != 0) loud++;
			}
		}
		return loud;
	}

	@Test
	public void inCallMuteHoldMusicSpeakerDtmfAndSwitchingCalls() throws Exception {
		start(ActivityCall.class);
		// the hold music, an MP3 on the device, chosen in its popup (the file picker returns it)
		File mp3 = new File(host.app.getFilesDir(), "hold.mp3");
		Files.copy(getClass().getResourceAsStream("hold.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.open(new Intent(host.app, PopupOnHoldMusic.class));
		net.obletra.fileselector.MainActivity.selectionMade = true;
		net.obletra.fileselector.MainActivity.selectionPath = mp3.getPath();
		host.controller.pause().resume();
		host.tap("OK");
		assertEquals(mp3.getPath(), SIMPBackgroundService.currentSIMPUser.holdMusic);
		host.open(new Intent(host.app, ActivityCall.class));

		SimpServer.Call call = callOther();
		assertTrue(otherHears(call, 500) > 0);
		host.screen.findViewById(R.id.call_mute).performClick();
		assertEquals(0, otherHears(call, 500));
		host.screen.findViewById(R.id.call_mute).performClick();
		// the phone's own call takes over the audio until it hangs up
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		host.run(null, 100);
		assertEquals(0, otherHears(call, 500));
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		host.run(null, 100);
		assertTrue(otherHears(call, 500) > 0);
		// on hold the microphone is cut and the music decoded from the MP3 plays instead
		host.screen.findViewById(R.id.call_hold).performClick();
		assertTrue(otherHears(call, 500) > 0);
		assertTrue(SIMPBackgroundService.Call.holdHeader != null);
		host.screen.findViewById(R.id.call_hold).performClick();
		host.screen.findViewById(R.id.call_newspeaker).performClick();
		assertTrue(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		host.screen.findViewById(R.id.callKeyPad).performClick();
		host.screen.findViewById(R.id.callbtn_5).performClick();
		host.screen.findViewById(R.id.callbtn_hash).performClick();
		assertTrue(host.runUntil(() -> call.dtmf.toString().equals("5#"), 5000));
		// a recording of both sides, logged in the account's voicelog chat
		host.screen.findViewById(R.id.call_record).performClick();
		File recording = new File(SIMPBackgroundService.global_path_record, SIMPBackgroundService.Call.cob.recname);
		assertTrue(host.runUntil(() -> recording.length() > 8000, 5000));
		host.screen.findViewById(R.id.call_record).performClick();
		assertEquals("voicelog", SIMPBackgroundService.currentSIMPUser.chats.get(0).serverID);
		String recname = SIMPBackgroundService.Call.cob.recname;
		assertTrue(host.runUntil(() -> host.server.files.values().stream().anyMatch(f -> f.name.equals(recname) && f.data.size() == recording.length()), 5000));

		// a second call rings while in this one: the waiting popup; answering it holds the first
		String third = host.server.call("callNumber", "number", THIRD, "to", ME, "path", "0", "from", THIRD);
		host.deliverPushes(ME);
		assertTrue(host.run(PopupCallWaiting.class, 5000) instanceof PopupCallWaiting);
		host.tap("Answer");
		assertTrue(host.runUntil(() -> host.server.calls.get(third).state.equals("answered"), 5000));
		assertEquals(Integer.parseInt(third), SIMPBackgroundService.active_call);
		assertTrue(SIMPBackgroundService.activeCalls[0].isHeld);
		// switching back to the first call holds the second
		host.screen.findViewById(R.id.call_multi).performClick();
		AlertDialog calls = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(calls).clickOnItem(1);
		assertTrue(host.runUntil(() -> SIMPBackgroundService.active_call == call.id, 5000));
		assertTrue(SIMPBackgroundService.activeCalls[1].isHeld);
		assertTrue(!SIMPBackgroundService.activeCalls[0].isHeld);
	}

	@Test
	public void conferenceOfThreeThenAttendedTransfer() throws Exception {
		start(ActivityCall.class);
		SimpServer.Call first = callOther();
		// merge: a new call, which joins once answered
		host.screen.findViewById(R.id.call_merge).performClick();
		assertTrue(host.run(CallMergeSelect.class, 5000) instanceof CallMergeSelect);
		// the list of calls shows, "New call" checked
		assertTrue(host.runUntil(() -> host.screen.findViewById(R.id.btnIoTDone).getVisibility() == View.VISIBLE, 5000));
		host.click(R.id.btnIoTDone);
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityCall && SIMPBackgroundService.Call.currentCall == 0, 5000));
		SimpServer.Call second = call(THIRD);
		host.screen.findViewById(R.id.call_merge).performClick();
		// all three hear each other: the conference list shows them, OTHER hears THIRD
		LinearLayout parties = host.screen.findViewById(R.id.conferenceInfo);
		assertTrue(host.runUntil(() -> parties.getChildCount() == 3, 5000));
		host.screen.findViewById(R.id.call_mute).performClick();
		assertTrue(hears(OTHER, first, 500, second.callee) > 0);
		host.screen.findViewById(R.id.call_mute).performClick();
		// THIRD dropped from the list
		for (int i = 0; i < parties.getChildCount(); i++) {
			if (((DispConf) parties.getChildAt(i)).txtName.getText().toString().equals(THIRD)) {
				parties.getChildAt(i).findViewById(R.id.contact_kill).performClick();
			}
		}
		assertTrue(host.runUntil(() -> host.server.call("getAudio", "number", THIRD, "id", Integer.toString(second.id), "size", "1") == null, 5000));

		// attended transfer of OTHER to THIRD
		host.screen.findViewById(R.id.call_transfer).performClick();
		assertTrue(host.run(CallTransferSelect.class, 5000) instanceof CallTransferSelect);
		host.tap("Attended transfer");
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityCall && SIMPBackgroundService.Call.currentCall == 0, 5000));
		SimpServer.Call third = call(THIRD);
		assertTrue(host.runUntil(() -> host.screen.findViewById(R.id.call_finish_transfer).getVisibility() == View.VISIBLE, 5000));
		host.screen.findViewById(R.id.call_finish_transfer).performClick();
		assertTrue(host.runUntil(() -> host.server.call("getAudio", "number", ME, "id", Integer.toString(third.id), "size", "1") == null, 5000));
		assertEquals(0, SIMPBackgroundService.active_call);
		// OTHER and THIRD talk on without this device
		assertTrue(hears(OTHER, first, 500, third.callee) > 0);
	}

	@Test
	public void echoTestSendsTheMicrophoneBackAndVoicemailRecordsIt() {
		start(ActivityCall.class);
		dial("345");
		SimpServer.Call echo = inCall();
		assertEquals("echo", echo.mode);
		// the tone went up and came back down to the speaker
		assertTrue(host.runUntil(() -> echo.caller.heard > 1000, 10000));
		host.screen.findViewById(R.id.call_end).performClick();
		// the system tells the screen that the user leaves it, as it starts the dial screen again
		host.controller.userLeaving();
		assertTrue(host.runUntil(() -> echo.state.equals("ended"), 5000));
		backOnThePad();

		dial("333");
		SimpServer.Call voicemail = inCall();
		assertTrue(host.runUntil(() -> voicemail.recorded.size() > 8000, 10000));
		host.screen.findViewById(R.id.call_end).performClick();
		// the voice message comes into the account's voicelog chat: its record, then its audio
		assertTrue(host.runUntil(() -> SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, "voicelog") != null
				&& SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, "voicelog").messages.size() == 2, 5000));
		ObjectChat log = SIMPBackgroundService.findChat(SIMPBackgroundService.currentSIMPUser, "voicelog");
		assertTrue(log.messages.get(0).Message.startsWith("Type=voicemail\nDirection=inbound"));
		assertTrue(log.messages.get(1).isfile && log.messages.get(1).Message.endsWith(".vsms"));
		byte[] pcm = host.server.files.get(log.messages.get(1).fileid).data.toByteArray();
		assertTrue(pcm.length > 8000 && !Arrays.equals(pcm, new byte[pcm.length]));
		backOnThePad();

		// OTHER does not answer: its side's link shows none, and the caller leaves a voicemail there
		Activity pad = host.screen;
		dial(OTHER);
		host.run(CallRouteSelect.class, 5000);
		assertTrue(host.runUntil(() -> host.describe().contains("SIMP call"), 5000));
		host.screen.findViewById(R.id.btnIoTDone).performClick();
		assertTrue(host.runUntil(() -> host.screen instanceof ActivityCall && host.screen != pad && SIMPBackgroundService.active_call != 0, 10000));
		SimpServer.Call unanswered = host.server.calls.get(Integer.toString(SIMPBackgroundService.active_call));
		assertTrue(host.runUntil(() -> AttachTest.find(host.screen.findViewById(R.id.call_qp2), Button.class, "Leave") != null, 5000));
		AttachTest.find(host.screen.findViewById(R.id.call_qp2), Button.class, "Leave").performClick();
		assertTrue(host.runUntil(() -> unanswered.recorded.size() > 8000, 10000));
		host.screen.findViewById(R.id.call_end).performClick();
		assertTrue(host.runUntil(() -> unanswered.state.equals("ended"), 5000));
		String events = as("getEvents");
		assertTrue(events.contains("chat=voicelog") && events.contains("ev=file") && events.contains(".vsms"));
	}

	@Test
	public void callLogListsTheCallAndPlaysItsRecordingAndInboundRingSettingsReachTheServer() {
		// on the chats, the Bluetooth headset's button opens the call screen
		start(ActivityViewConvoList.class);
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(host.app, ReceiverBluetoothButton.class);
		button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		host.app.sendBroadcast(button);
		assertTrue(host.run(ActivityCall.class, 5000) instanceof ActivityCall);
		dial("345");
		inCall();
		assertTrue(host.runUntil(() -> SIMPBackgroundService.Call.cob.answered, 5000));
		host.screen.findViewById(R.id.call_record).performClick();
		File recording = new File(SIMPBackgroundService.global_path_record, SIMPBackgroundService.Call.cob.recname);
		assertTrue(host.runUntil(() -> recording.length() > 8000, 5000));
		host.screen.findViewById(R.id.call_end).performClick();
		backOnThePad();
		// the ended call's last redraw may reopen the dial pad once more; it settles first
		host.run(null, 1000);

		host.open(new Intent(host.app, ViewCallLog.class));
		// the call's row (for its context menu), shown, and its recording's row
		assertTrue(host.runUntil(() -> host.screen.getWindow().getDecorView().findViewWithTag("echo") != null, 5000));
		assertTrue(host.screen.getWindow().getDecorView().findViewWithTag("echo").isShown());
		host.tap("Play");
		assertTrue(host.run(PhoneRecPlayer.class, 5000) instanceof PhoneRecPlayer);
		PhoneRecPlayer player = (PhoneRecPlayer) host.screen;
		assertTrue(host.runUntil(() -> player.player.length_in_shorts > 4000, 5000));

		host.open(new Intent(host.app, PopupInboundSettings.class));
		host.screen.findViewById(R.id.inboundThisDevice).performClick();
		host.tap("OK");
		assertTrue(host.runUntil(() -> Boolean.TRUE.equals(host.server.ringOnly.get(ME)), 5000));
		assertTrue(SIMPBackgroundService.simpUsers.get(0).ringOnly);
		// the call log is kept for the next start
		host.restart();
		assertTrue(host.run(ActivityViewConvoList.class, 20000) instanceof ActivityViewConvoList);
		assertEquals("echo", SIMPBackgroundService.currentSIMPUser.callLog.get(1).disp_to);
		assertTrue(SIMPBackgroundService.currentSIMPUser.ringOnly);
	}

	@Test
	public void aPushedCallRingsAfterTheAccountsRingDelay() {
		start(ActivityCall.class);
		host.open(new Intent(host.app, PopupInboundSettings.class));
		host.type(R.id.inboundDelay, "2");
		host.tap("OK");
		String id = host.server.call("callNumber", "number", OTHER, "to", ME, "path", "0", "from", OTHER);
		long pushed = System.currentTimeMillis();
		host.deliverPushes(ME);
		assertTrue(host.runUntil(() -> host.screen.getIntent().getIntExtra("callid", 0) == Integer.parseInt(id), 5000));
		assertTrue(System.currentTimeMillis() - pushed >= 2000);
	}

	@Test
	public void withTheServerDownTheEchoTestIsNotAvailable() {
		start(ActivityCall.class);
		host.server.stop();
		dial("345");
		assertEquals(host.screen.getString(R.string.echotestnotavailable), shadowOf(host.dialog(5000)).getMessage());
		assertEquals(0, SIMPBackgroundService.active_call);
	}

	@Test
	public void dialling123OpensTheHearingAmplifierInsteadOfACall() {
		start(ActivityCall.class);
		dial("123");
		assertTrue(host.run(ActivityAmplifier.class, 5000) instanceof ActivityAmplifier);
		assertEquals(0, host.server.calls.size());
		// the microphone runs into the speaker at the saved gain
		int before = micReads;
		assertTrue(host.runUntil(() -> micReads > before + 5, 5000));
		assertEquals("101", ((TextView) host.screen.findViewById(R.id.call_vol_disp)).getText().toString());
		host.screen.findViewById(R.id.call_end).performClick();
		assertTrue(host.runUntil(() -> !ActivityAmplifier.threadsLive, 5000));
	}

	@Test
	public void dialledAccountRingsAnswersTalksAndHangsUp() {
		start(ActivityCall.class);
		SimpServer.Call call = callOther();
		// audio both ways: the other side hears the tone, and what it says reaches this device
		byte[] voice = new byte[960];
		for (int i = 0; i < voice.length; i += 2) {
			voice[i + 1] = 20;
		}
		assertTrue(host.runUntil(() -> {
			as("setAudio", "id", Integer.toString(call.id), "data", Base64.encodeToString(voice, Base64.NO_WRAP));
			as("getAudio", "id", Integer.toString(call.id), "size", "480");
			return call.callee.heard > 0 && call.caller.heard > 0;
		}, 10000));
		// the link quality is known: its bars are drawn, and the redraws file no crash report
		assertTrue(host.runUntil(() -> ((ImageView) host.screen.findViewById(R.id.call_nqp2)).getDrawable() != null, 5000));
		assertTrue(host.server.bugReports.isEmpty());
		// the other side hangs up: this device's call ends and the dial pad comes back
		as("callReject", "id", Integer.toString(call.id));
		assertTrue(host.runUntil(() -> !SIMPBackgroundService.Call.cob.used && SIMPBackgroundService.active_call == 0, 5000));
		assertEquals("ended", call.state);
	}
}
