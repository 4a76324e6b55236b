/*
 * Robolectric tests drive the messaging app through an AppHost and the server object it holds. ME
 * is registered on the device, while OTHER exists only as a server account and acts purely through
 * server calls. Before each test the static state of the background service, the conversation
 * screen and the file-location popup is reset, and a chat from OTHER is created and opened, so
 * each test starts on ActivityViewConvo. Helpers search the view tree for shown views, scroll the
 * chat to its newest row, have OTHER post a message with a one-chunk file, and have ME download
 * it. The tests combine these to cover picked documents, camera pictures, stopped and resumed
 * downloads, button images, voice messages and image annotations.
 */
package net.obletra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.obletra.imagemanipulation.ImageCanvas;
import net.obletra.imagemanipulation.TextAnnotation;
import net.obletra.stubs.SimpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Attachments between this device's account (ME) and another (OTHER, played through the SIMP
 * server stand-in's operations): files and photos, voice messages, button images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessageTest.Speaker.class)
public class AttachTest {

	/**
	 * Account numbers used in every server call; only ME gets a device registration.
	 */
	static final String ME = "15550001";
	static final String OTHER = "15550002";

	/**
	 * Gives each test its own files, removed after the test, so picked attachments never collide
	 * across tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppHost host;
	/**
	 * Server id of the chat OTHER creates in setup; otherSends and sendManip always post to it.
	 */
	String chat;

	@Before
	public void openChat() throws Exception {
		host = new AppHost();
		// These statics outlive a single test in the same JVM, so each is reset; a leftover
		// attachment would, for example, break the exact count of 5 asserted in
		// removingAPendingAttachmentKeepsTheTypedText.
		SIMPBackgroundService.subSection = 0;
		SIMPBackgroundService.attachments.clear();
		SIMPBackgroundService.downloadCounter = 0;
		SIMPBackgroundService.pendingImages.clear();
		ActivityViewConvo.players.clear();
		PopupFileLocation.locations.clear();
		PopupFileLocation.last_time = 0;
		// OTHER is added on the server only; no screen ever runs for it.
		host.server.addAccount(OTHER, "secret");
		host.register(ME, "secret");
		ActivityViewConvoList.activeChats.clear();
		// The call returns the new chat's id; OTHER creates it with ME as the sole contact.
		chat = host.server.call("createChat", "number", OTHER, "contacts", ME, "subject", "Files", "type", "1");
		// The chat needs a message before a row for it appears in ME's list, which the next lines
		// wait for.
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "o1", "text", "Hi");
		ListView list = (ListView) host.screen.findViewById(R.id.convolist_list);
		// Polls up to 10000 ms for the first row, then clicks it and waits for the chat screen to
		// be current.
		host.runUntil(() -> list.getChildCount() > 0, 10000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run(ActivityViewConvo.class, 5000);
	}

	@After
	public void stop() {
		ShadowAudioRecord.clearSource();
		host.stop();
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Every string starts with the empty prefix, so this overload matches any shown view of
		// the type.
		return find(v, type, "");
	}

	/** The first shown view of the type (a TextView: whose text starts so). */
	static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first, in child order; the first match wins, so with two matching views the one
		// earlier in the tree is returned.
		if (v == null) return null;
		// Button extends TextView, so the text prefix also filters buttons; views that are not
		// TextViews are matched by type and visibility alone.
		if (type.isInstance(v) && v.isShown() && (!(v instanceof TextView) || ((TextView) v).getText().toString().startsWith(text))) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	/** The view of the type once it shows, the user scrolling the chat to its end. */
	<T extends View> T shown(Class<T> type) {
		// A ListView only creates views for rows on screen, so a view in the newest message may
		// not exist until the list is scrolled to it.
		ListView chat = (ListView) host.screen.findViewById(R.id.chatitems);
		host.runUntil(() -> {
			// Scrolls only when the last row is not yet visible, leaving the list alone once it
			// is.
			if (chat.getLastVisiblePosition() < chat.getCount() - 1) chat.setSelection(chat.getCount() - 1);
			return find(host.screen.getWindow().getDecorView(), type) != null;
		}, 10000);
		// Searches again after the wait, so this returns null if nothing matched within 10000 ms.
		return find(host.screen.getWindow().getDecorView(), type);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		AppHost.collectTexts(v, sb);
		return sb.toString();
	}

	Button button(String text) {
		// Waits first for any button, so the chat has rendered rows before the text search starts.
		shown(Button.class);
		// A one-element array lets the lambda hand back the match it found.
		Button[] found = new Button[1];
		// the user scrolls the chat down to its newest message
		ListView chat = (ListView) host.screen.findViewById(R.id.chatitems);
		host.runUntil(() -> {
			chat.setSelection(chat.getCount() - 1);
			return (found[0] = find(host.screen.getWindow().getDecorView(), Button.class, text)) != null;
		}, 10000);
		return found[0];
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40×30 image encoded as real PNG bytes, so anything that decodes thumbnails or
		// pictures gets a valid image.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The user picks the file locations once (the screen's own list from the server). */
	void chooseFileLocation() {
		// Fills the popup's list before it opens, so the first checkbox below exists.
		PopupFileLocation.updateLocations();
		SIMPBackgroundService.authorizedResume = true;
		host.open(new Intent(host.app, PopupFileLocation.class));
		((CheckBox) ((LinearLayout) host.screen.findViewById(R.id.chatwindow)).getChildAt(0)).setChecked(true);
		host.click(R.id.btnIoTDone);
		host.run(ActivityViewConvo.class, 5000);
	}

	void tapSend() {
		View send = host.screen.findViewById(R.id.chat_btn_send);
		long now = SystemClock.uptimeMillis();
		// A down and an up event 100 ms apart reach the button's touch handling, which
		// performClick would bypass.
		send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** OTHER uploads a file (in one chunk) after a text message. */
	void otherSends(String mid, String name, byte[] data, byte[] thumb) {
		// The text message comes first; the upload below names it as parent.
		host.server.call("message", "number", OTHER, "chat", chat, "mid", mid, "text", "");
		// The file message gets the id mid + "-f" (e.g. "o2" gives "o2-f"), and since size equals
		// the data length, this single chunk at offset 0 completes the file.
		host.server.call("uploadFile", "number", OTHER, "chat", chat, "mid", mid + "-f", "parent", mid, "name", name, "size", Integer.toString(data.length), "file", "0",
				"offset", "0", "data", Base64.getEncoder().encodeToString(data), "thumb", Base64.getEncoder().encodeToString(thumb));
	}

	/** ME taps Download on the offered file and waits for it to arrive. */
	ObjectChatMessage download(String mid) {
		// Scrolls to the offered file's preview before tapping its Download button.
		ViewDownloadPreview preview = shown(ViewDownloadPreview.class);
		preview.downloadButton.performClick();
		ObjectChatMessage m = ActivityViewConvo.myChat.lookup.get(mid);
		// A received message reading "|1|" plus a path counts as downloaded; callers strip the
		// prefix with substring(3) to get the local file.
		assertTrue(host.runUntil(() -> m.Message.startsWith("|1|"), 10000));
		return m;
	}

	@Test
	public void sendAPhotoAndDownloadAndOpenAFileFromTheOtherSide() throws Exception {
		chooseFileLocation();
		assertEquals("1", SIMPBackgroundService.currentSIMPUser.fileLocationsSocial);
		assertTrue(host.runUntil(() -> "1".equals(host.server.fileLocations.get(ME + "|0")), 5000));

		// attach a document: the picker's answer shows as a pending row, then it is sent
		File photo = folder.newFile("photo.png");
		Files.write(photo.toPath(), png());
		// The menu item must start the document picker, which the next assertion checks by its
		// action.
		host.screen.onContextItemSelected(new RoboMenuItem(44));
		Intent picker = shadowOf(host.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// The result is delivered while the screen is paused, as when returning from a picker, and
		// resume then redraws the pending attachment row.
		host.controller.pause();
		shadowOf(host.screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		host.controller.resume();
		assertTrue(texts(host.screen.findViewById(R.id.chatextras)).contains("Attached: photo.png"));
		tapSend();
		// Server file ids start at 1; waiting for the full length ensures every chunk has arrived
		// before the bytes are compared.
		assertTrue(host.runUntil(() -> host.server.files.size() == 1 && host.server.files.get(1L).data.size() == photo.length(), 10000));
		SimpServer.StoredFile up = host.server.files.get(1L);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), up.data.toByteArray());
		assertTrue(up.thumb.length > 0);
		assertTrue(host.server.call("getEvents", "number", OTHER).contains("name=photo.png"));
		ObjectChatMessage sent = ActivityViewConvo.myChat.messages.get(ActivityViewConvo.myChat.messages.size() - 1);
		// A sent file's message turns into "|2|" plus its local path and takes the server's file
		// id.
		assertTrue(host.runUntil(() -> sent.Message.equals("|2|" + photo.getPath()) && sent.fileid == 1, 5000));

		// OTHER sends a file: a preview with its thumbnail; the download waits while the queue is
		// held, stops, starts again, and then the file opens
		byte[] notes = new byte[100000];
		// 100000 bytes repeating 0..255, so any misplaced or missing chunk changes the content and
		// fails the comparison below.
		for (int i = 0; i < notes.length; i++) notes[i] = (byte) i;
		otherSends("o2", "notes.txt", notes, png());
		ViewDownloadPreview preview = shown(ViewDownloadPreview.class);
		assertTrue(preview.downloadDetails.getText().toString().contains("notes.txt"));
		assertTrue(host.runUntil(() -> preview.downloadPreview.getDrawable() != null, 5000));
		// Holding the queue keeps the download from finishing, so the progress view with its Stop
		// button can be reached.
		SIMPBackgroundService.pauseQueue();
		preview.downloadButton.performClick();
		ViewDownloadProgress progress = shown(ViewDownloadProgress.class);
		assertEquals("notes.txt", progress.tName.getText().toString());
		progress.bStop.performClick();
		// Stopping asks for confirmation; idling the main looper runs whatever the positive button
		// posts before the queue is released.
		host.dialog(2000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SIMPBackgroundService.resumeQueue();
		ObjectChatMessage got = ActivityViewConvo.myChat.lookup.get("o2-f");
		// After the stop, the message is back to the bare file name, the state of a file that is
		// offered but not yet downloaded.
		assertEquals("notes.txt", got.Message);
		download("o2-f");
		assertArrayEquals(notes, Files.readAllBytes(new File(got.Message.substring(3)).toPath()));
		// (named after its id when the stopped download's file is still there)
		Button open = button("Open File: " + new File(got.Message).getName());
		open.performClick();
		assertTrue(host.runUntil(() -> host.shown.contains(Intent.ACTION_VIEW), 5000));

		// a video plays in VideoDisplay from its thumbnail
		otherSends("o3", "clip.mp4", new byte[5000], new byte[0]);
		// Strips "|1|" to get the clip's local path, which the video screen must receive as its
		// "path" extra.
		String clip = download("o3-f").Message.substring(3);
		TextView label = find(host.screen.getWindow().getDecorView(), TextView.class, "Video: Click thumbnail to play");
		ViewGroup row = (ViewGroup) label.getParent();
		// The thumbnail is the view just before the label in its row, so clicking it starts
		// playback.
		row.getChildAt(row.indexOfChild(label) - 1).performClick();
		assertTrue(host.run(VideoDisplay.class, 5000) instanceof VideoDisplay);
		assertEquals(clip, host.screen.getIntent().getStringExtra("path"));
	}

	@Test
	public void aPictureFromTheCameraIsAttachedAndReachesTheOtherSide() throws Exception {
		// a camera app: it writes its picture to the output it is given
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE gives that intent something to resolve
		// to on the device.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		host.screen.onContextItemSelected(new RoboMenuItem(27));
		// Answers the permission request raised by the menu item, after which the capture intent
		// is started for a result.
		host.grantRequestedPermissions();
		Intent shoot = shadowOf(host.screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		byte[] picture = png();
		// Acts as the camera: the picture is written to the output URI the app supplied, so the
		// result below carries no data.
		try (OutputStream out = host.app.getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(picture);
		}
		host.controller.pause();
		shadowOf(host.screen).receiveResult(shoot, Activity.RESULT_OK, null);
		host.controller.resume();
		assertTrue(texts(host.screen.findViewById(R.id.chatextras)).contains("Attached: "));
		tapSend();
		assertTrue(host.runUntil(() -> host.server.files.size() == 1 && host.server.files.get(1L).data.size() == picture.length, 10000));
		assertArrayEquals(picture, host.server.files.get(1L).data.toByteArray());
		// OTHER's events name the file under the name the server stored it with.
		assertTrue(host.server.call("getEvents", "number", OTHER).contains("name=" + host.server.files.get(1L).name));
	}

	@Test
	public void openWithHandsOnTheReceivedFile() throws Exception {
		byte[] picture = png();
		otherSends("o5", "photo.png", picture, png());
		download("o5-f");
		imageMenu();
		// This image-menu item must start ACTION_VIEW on a URI whose bytes equal the received
		// file, as checked below.
		host.screen.onContextItemSelected(new RoboMenuItem(102));
		Intent view = shadowOf(host.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(picture, in.readAllBytes());
		}
	}

	@Test
	public void aReceivedFilesNameKeepsItInTheImagesFolder() throws Exception {
		// Only the last segment of a name containing a slash is kept, so the file lands directly
		// in the images folder as notes.txt.
		otherSends("o7", "minutes/notes.txt", "notes".getBytes(), png());
		ObjectChatMessage got = download("o7-f");
		assertEquals("|1|" + new File(SIMPBackgroundService.global_path_images, "notes.txt").getPath(), got.Message);
	}

	@Test
	public void aDocumentPickedFromAProviderIsCopiedAndAttached() throws Exception {
		Uri doc = Uri.parse("content://net.example.documents/document/7");
		// The provider answers the display-name query with minutes.pdf, and the URI's stream
		// yields "agenda"; the app must copy it under that name into the images folder.
		ShadowContentResolver.registerProviderInternal("net.example.documents", ContactsTest.provider(new String[] { OpenableColumns.DISPLAY_NAME }, "minutes.pdf"));
		shadowOf(host.screen.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("agenda".getBytes()));
		host.screen.onContextItemSelected(new RoboMenuItem(44));
		Intent picker = shadowOf(host.screen).getNextStartedActivity();
		host.controller.pause();
		shadowOf(host.screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
		host.controller.resume();
		// The copy is the newest pending attachment, the last element of the list.
		File attached = new File(SIMPBackgroundService.attachments.get(SIMPBackgroundService.attachments.size() - 1));
		assertEquals(new File(SIMPBackgroundService.global_path_images, "minutes.pdf"), attached);
		assertEquals("agenda", new String(Files.readAllBytes(attached.toPath())));
	}

	@Test
	public void aButtonImageInAMessageIsFetchedFromTheServerAndShown() throws Exception {
		byte[] image = png();
		host.server.images.put("yes.png", image);
		// OTHER's message carries button markup whose src points at the server's image and whose
		// srchash is yes1.
		host.server.call("message", "number", OTHER, "chat", chat, "mid", "o3", "text", "Coming? [[button src=\"" + host.server.address() + "/images/yes.png\" srchash=yes1 message=Yes]]");
		// The fetched image is stored under main_path as "interactive_", the chat id, "_", the
		// srchash and ".png".
		File local = new File(SIMPBackgroundService.main_path + "interactive_" + chat + "_yes1.png");
		// Waits for both the file and a zero download counter, so no fetch is still running.
		assertTrue(host.runUntil(() -> local.exists() && SIMPBackgroundService.downloadCounter == 0, 10000));
		assertArrayEquals(image, Files.readAllBytes(local.toPath()));
		shown(TextView.class);
		TextView[] bubble = new TextView[1];
		// The bubble with the text must show exactly one ImageSpan, the button image set into the
		// text.
		assertTrue(host.runUntil(() -> (bubble[0] = find(((ListView) host.screen.findViewById(R.id.chatitems)).findViewWithTag("o3"), TextView.class, "Coming?")) != null
				&& bubble[0].getText() instanceof Spanned && ((Spanned) bubble[0].getText()).getSpans(0, bubble[0].length(), ImageSpan.class).length == 1, 10000));
	}

	@Test
	public void sendAVoiceMessageAndPlayOneFromTheOtherSide() throws Exception {
		// a new account: its first file location, its own audio folder
		shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the microphone: 25 buffers (half a second) of 300
		AtomicInteger buffers = new AtomicInteger();
		// Each read sleeps 20 ms and fills the buffer with 300; after 25 reads it returns 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				SystemClock.sleep(20);
				if (buffers.getAndIncrement() >= 25) return 0;
				Arrays.fill(audio, offset, offset + size, (short) 300);
				return size;
			}
		});
		host.screen.onContextItemSelected(new RoboMenuItem(13));
		PopupVSMSRecorder rec = (PopupVSMSRecorder) host.run(PopupVSMSRecorder.class, 5000);
		rec.findViewById(R.id.vsms_record).performClick();
		// More than 25 reads means the recorder has already read past the end of the audio.
		assertTrue(host.runUntil(() -> buffers.get() > 25, 10000));
		rec.findViewById(R.id.vsms_stop).performClick();
		// Stopping is complete once playback is cleared and the recording device is released.
		assertTrue(host.runUntil(() -> rec.playID == 0 && AndroidRecordingDevice.audioRecord == null, 5000));
		assertTrue(rec.myfile.startsWith(host.app.getExternalFilesDir(null) + "/" + SIMPBackgroundService.ttid + "/audio/"));
		rec.findViewById(R.id.vsms_attach).performClick();
		host.run(ActivityViewConvo.class, 5000);
		tapSend();
		// The "offered" field appears once the upload is done and announced.
		assertTrue(host.runUntil(() -> host.server.files.size() == 1 && host.server.files.get(1L).fields.containsKey("offered"), 10000));
		assertTrue(host.server.files.get(1L).name.endsWith(".vsms"));
		// 25 buffers of 160 samples at 2 bytes each: 8000 bytes.
		assertEquals(25 * 160 * 2, host.server.files.get(1L).data.size());

		// OTHER answers with 10 frames: 100, 200, ... 1000
		ByteBuffer pcm = ByteBuffer.allocate(10 * 160 * 2).order(ByteOrder.LITTLE_ENDIAN);
		// Sample k holds 100 × (k / 160 + 1): k = 0..159 gives 100, k = 160..319 gives 200, up to
		// 1000 for the last frame.
		for (int k = 0; k < 1600; k++) pcm.putShort((short) (100 * (k / 160 + 1)));
		otherSends("o4", "reply.vsms", pcm.array(), new byte[0]);
		String path = download("o4-f").Message.substring(3);
		shown(VSMSPlayer.class);
		// Several players may exist; the one for the downloaded path is chosen.
		VSMSPlayer player = ActivityViewConvo.players.stream().filter(p -> p.pathToVSMS.equals(path)).findFirst().get();
		assertTrue(player.isShown());
		assertTrue(host.runUntil(() -> player.vsmsPlay.isEnabled(), 5000));
		// The seek bar spans the 1600 samples, one step per sample.
		assertEquals(1600, player.vsmsSeek.getMax());
		// Playback is allowed again and earlier samples are cleared, so exactly the 10 frames of
		// this message are counted.
		SIMPBackgroundService.stopAllVSMS = false;
		VoiceMessageTest.played.clear();
		player.vsmsPlay.performClick();
		assertTrue(host.runUntil(() -> VoiceMessageTest.playedCount() == 10 && !player.playing, 10000));
		// Each frame must play in order, 100 through 1000.
		for (int k = 0; k < 10; k++) assertEquals(100 * (k + 1), (int) VoiceMessageTest.played.get(k));
	}

	/** ME taps the photo: its image menu opens. */
	void imageMenu() {
		shown(AnnotatedImage.class);
		AnnotatedImage.ImageCanvas[] canvas = new AnnotatedImage.ImageCanvas[1];
		// The tap must hit the canvas inside the image, which can appear after the image view
		// itself.
		assertTrue(host.runUntil(() -> (canvas[0] = find(host.screen.getWindow().getDecorView(), AnnotatedImage.ImageCanvas.class)) != null, 10000));
		long now = SystemClock.uptimeMillis();
		canvas[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		canvas[0].dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** ME annotates the photo with others from the image menu: the editor opens. */
	net.obletra.imagemanipulation.MainActivity annotate(ObjectChatMessage photo) {
		imageMenu();
		host.screen.onContextItemSelected(new RoboMenuItem(104));
		// the editor's picture loads once its screen is laid out, as on a device
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks started while the editor opens are held and run only after its screen is current.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		net.obletra.imagemanipulation.MainActivity editor = (net.obletra.imagemanipulation.MainActivity) host.run(net.obletra.imagemanipulation.MainActivity.class, 5000);
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		// The editor's static fileid must name the photo being annotated.
		assertEquals(photo.fileid, net.obletra.imagemanipulation.MainActivity.fileid);
		// Gives the editor time to process the tasks just run before the test touches it.
		host.runUntil(null, 2500);
		return editor;
	}

	/** OTHER's events until one holds the text. */
	boolean otherGets(String text) {
		// Events from each poll are appended, and the whole text is URL-decoded, so a match can
		// span several polls.
		StringBuilder got = new StringBuilder();
		return host.runUntil(() -> URLDecoder.decode(got.append(host.server.call("getEvents", "number", OTHER)).toString(), StandardCharsets.UTF_8).contains(text), 10000);
	}

	@Test
	public void aNewAccountAnnotatesAnImageAndTheOtherSideGetsIt() throws Exception {
		otherSends("o5", "photo.png", png(), png());
		net.obletra.imagemanipulation.MainActivity editor = annotate(download("o5-f"));
		// ME writes "hi" on it; closing the editor sends the annotations
		editor.findViewById(R.id.annotateBtn).performClick();
		// Tapping the middle of the canvas places the text, and the two key-ups type "hi".
		ImageCanvas canvas = net.obletra.imagemanipulation.MainActivity.mImageCanvas;
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, canvas.mCanvasBounds.centerX(), canvas.mCanvasBounds.centerY(), 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, canvas.mCanvasBounds.centerX(), canvas.mCanvasBounds.centerY(), 0));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
		editor.findViewById(R.id.closeBtn).performClick();
		// OTHER must receive a line with ME's number and the text "hi".
		assertTrue(otherGets("," + ME + ",hi\r\n"));
	}

	@Test
	public void theOtherSidesAnnotationShowsInTheOpenEditorAndHere() throws Exception {
		otherSends("o5", "photo.png", png(), png());
		ObjectChatMessage photo = download("o5-f");
		String id = Long.toString(photo.fileid);
		net.obletra.imagemanipulation.MainActivity editor = annotate(photo);
		// OTHER writes on the photo meanwhile: it shows in the editor, and closing it sends it back
		host.server.call("sendManip", "number", OTHER, "chat", chat, "mid", "o5-f", "file", id, "data", id + "\nVersion:1\r\nText:0.5,0.5,-1,-16777216,0.05,0.0,100,hello", "thumb", "");
		// The editor's annotations are read through reflection from its static retained fragment.
		List<TextAnnotation> annotations = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(net.obletra.imagemanipulation.MainActivity.class, "mRetainFragment"), "mAnnotations");
		assertTrue(host.runUntil(() -> annotations.size() == 1 && annotations.get(0).getText().equals("hello"), 10000));
		editor.findViewById(R.id.closeBtn).performClick();
		// Closing the editor sends the annotation it received back, ending in ",100,hello".
		assertTrue(otherGets(",100,hello"));
		// and, back in the chat, it shows on the photo
		shown(AnnotatedImage.class);
		AnnotatedImage[] image = new AnnotatedImage[1];
		// Back in the chat, the image view must also hold exactly that one annotation.
		assertTrue(host.runUntil(() -> (image[0] = find(host.screen.getWindow().getDecorView(), AnnotatedImage.class)) != null && image[0].mTextAnnotations.size() == 1, 10000));
		assertEquals("hello", image[0].mTextAnnotations.get(0).getText());
	}

	@Test
	public void removingAPendingAttachmentKeepsTheTypedText() throws Exception {
		// the sixth: its index is 5, the code of the edit row that clears the text
		for (int i = 0; i < 6; i++) SIMPBackgroundService.attachments.add(folder.newFile("f" + i + ".txt").getPath());
		// Pausing and resuming makes the screen rebuild its pending rows from the six paths.
		host.controller.pause().resume();
		host.type(R.id.convo_textmessage, "Caption");
		// Climbs from the row's label to the ObjectAttached that owns the delete button.
		View row = find(host.screen.findViewById(R.id.chatextras), TextView.class, "Attached: f5.txt");
		while (!(row instanceof ObjectAttached)) row = (View) row.getParent();
		((ObjectAttached) row).btnDelete.performClick();
		// Runs whatever the delete posts before the list and the screen are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, SIMPBackgroundService.attachments.size());
		assertTrue(texts(host.screen.findViewById(R.id.chatextras)).contains("f4.txt") && !texts(host.screen.findViewById(R.id.chatextras)).contains("f5.txt"));
		assertEquals("Caption", ((EditText) host.screen.findViewById(R.id.convo_textmessage)).getText().toString());
	}
}
