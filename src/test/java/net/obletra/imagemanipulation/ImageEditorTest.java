/*
 * Runs the image editor as a conversation would, with a red 320 by 240 PNG, and checks
 * annotations, drawing, filters, the text mods file it reads and writes, user locks and saving.
 * start writes the picture and any mods lines, sends the editor's intent from a bare activity, and
 * holds back AsyncTasks until the activity is built, then runs them and idles the looper. The
 * touch helpers go through the static canvas and the checks read the static retaining fragment, so
 * every helper acts on the editor started last. A BitmapFactory shadow is installed for the whole
 * class so that decoded assets carry their nine-patch data.
 */
package net.obletra.imagemanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obletra.app.ActivityViewConvo;
import net.obletra.app.ObjectChat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.obletra.imagemanipulation.utils.NinePatchChunk;

/**
 * Starts the editor the way the conversation screen does (request code 16, extras "file",
 * "file_out", "file_mods", "owner", "fileid", "path_extra", "saveonly", "full_lock").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageEditorTest.NinePatchDecoding.class)
public class ImageEditorTest {

	/**
	 * Android's decoder hands a bitmap the compiled nine-patch chunk ("npTc") of its PNG, with the
	 * integers in the device's byte order; Robolectric's decoder keeps none.
	 */
	@Implements(BitmapFactory.class)
	public static class NinePatchDecoding extends ShadowBitmapFactory {
		/**
		 * Replaces only the InputStream form of decodeStream.
		 */
		@Implementation
		protected static Bitmap decodeStream(InputStream stream) {
			try {
				// All bytes are read once so the same data can be decoded and also scanned for
				// chunks.
				byte[] png = stream.readAllBytes();
				Bitmap bitmap = ShadowBitmapFactory.decodeStream(new ByteArrayInputStream(png));
				ByteBuffer file = ByteBuffer.wrap(png);
				// PNG chunks start after the 8-byte signature. Each holds a length, a type, that
				// many data bytes and a 4-byte CRC, so the next chunk starts 12 plus length bytes
				// on; a 13-byte chunk at 8 is followed by one at 33.
				for (int at = 8; at < png.length; at += 12 + file.getInt(at)) {
					if (new String(png, at + 4, 4, StandardCharsets.US_ASCII).equals("npTc")) {
						// A buffer of the chunk's length in native order, because the file stores
						// its integers big-endian.
						ByteBuffer chunk = ByteBuffer.allocate(file.getInt(at)).order(ByteOrder.nativeOrder());
						// The first four data bytes are copied unchanged; the loop reads the rest
						// as big-endian ints and rewrites them, so it needs a length that is a
						// multiple of four.
						chunk.put(png, at + 8, 4);
						while (chunk.hasRemaining()) {
							chunk.putInt(file.getInt(at + 8 + chunk.position()));
						}
						// setNinePatchChunk is called through reflection.
						ReflectionHelpers.callInstanceMethod(bitmap, "setNinePatchChunk", ClassParameter.from(byte[].class, chunk.array()));
					}
				}
				return bitmap;
			} catch (IOException e) {
				// Wrapped because the shadowed method declares no checked exception.
				throw new UncheckedIOException(e);
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * While this is a list, AsyncTasks are queued in it; when it is null they run at once.
	 */
	private List<Runnable> background;
	private File out, mods;

	@Before
	public void setUp() {
		// AsyncTasks wait until the screen has been laid out (see start), then run at once.
		ShadowPausedAsyncTask.overrideExecutor(r -> { if (background != null) background.add(r); else r.run(); });
		out = new File(tmp.getRoot(), "pic_manip.png");
		// out receives the saved image, and mods is the file passed as file_mods.
		mods = new File(tmp.getRoot(), "3_manip_7");
		// the app opens the editor from a conversation; its receiver sends the locks into that chat
		ActivityViewConvo.myChat = new ObjectChat();
	}

	private MainActivity start(long fileid, String extra, String... modLines) throws Exception {
		// From here until the activity is set up, every AsyncTask is queued.
		background = new ArrayList<>();
		// A solid 200,30,30 picture makes the filter results easy to check.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 30, 30));
		File file = tmp.newFile();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		if (modLines.length > 0) {
			// The lines are joined with CRLF, the separator the saved file is checked for.
			Files.write(mods.toPath(), String.join("\r\n", modLines).getBytes(StandardCharsets.UTF_8));
		}
		// A bare activity launches the editor for a result, so the started intent is exactly what
		// startActivityForResult records.
		Activity conversation = Robolectric.setupActivity(Activity.class);
		Intent intent = new Intent(conversation, MainActivity.class)
				.putExtra("file", file.getPath()).putExtra("file_out", out.getPath()).putExtra("owner", "100")
				.putExtra("fileid", fileid).putExtra("path_extra", tmp.getRoot() + "/m_7").putExtra("file_mods", mods.getPath());
		if (extra != null) {
			intent.putExtra(extra, true);
		}
		conversation.startActivityForResult(intent, 16);
		// setup runs create, start and resume while the tasks are still queued.
		MainActivity editor = Robolectric.buildActivity(MainActivity.class, shadowOf(conversation).getNextStartedActivity()).setup().get();
		// Robolectric lists "borders" as the files under it ("frame/top.png", ...); Android lists
		// the folder "frame".
		MainActivity.mRetainFragment.mBorderNames = new String[] {"frame"};
		List<Runnable> waiting = background;
		background = null;
		// Runs the queued tasks after layout, then idles to drain what they posted.
		waiting.forEach(Runnable::run);
		idle();
		return editor;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the canvas at a point of the picture (the canvas adds the picture's offset). */
	private static void touch(int action, float x, float y) {
		ImageCanvas canvas = MainActivity.mImageCanvas;
		// With the picture drawn from a left edge of 40, x 60 is sent as 100; downTime and
		// eventTime are both 0.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + canvas.mCanvasBounds.left, y + canvas.mCanvasBounds.top, 0));
		idle();
	}

	private static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private static void type(int... keys) {
		for (int key : keys) {
			// Each key is sent as a single ACTION_UP event, with no ACTION_DOWN.
			MainActivity.mImageCanvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void chooseItem(int which) {
		// Picks by position in the latest alert dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** Picks the first picture of the sticker or speech bubble dialog. */
	private static void pickFirstAsset(MainActivity editor) {
		// The sticker and speech bubble dialogs both use the TextAppDialog tag.
		View dialog = editor.getSupportFragmentManager().findFragmentByTag("TextAppDialog").getView();
		ListView list = dialog.findViewById(R.id.stickersPreview);
		// The row is built straight from the adapter, so the click works without the list being
		// laid out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.leftImage).performClick();
		idle();
	}

	private static String lines(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void annotatesAndSaves() throws Exception {
		MainActivity editor = start(0, null);
		RetainingFragment state = MainActivity.mRetainFragment;

		click(editor, R.id.annotateBtn);
		// In annotate mode the first tap places a text box, the keys type into it, and a tap far
		// off at 300,230 ends the editing.
		tap(60, 40);
		type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I);
		tap(300, 230);
		TextAnnotation text = (TextAnnotation) state.mAnnotations.get(0);
		assertEquals("hi", text.getText());
		// nothing in the editor opens this dialog: it is shown the way its newInstance is meant for
		TextAppearanceDialog.newInstance(19, "serif").show(editor.getSupportFragmentManager(), "appearance");
		idle();
		// OK takes the dialog's size 19 and serif font; apply then commits them to the text.
		editor.getSupportFragmentManager().findFragmentByTag("appearance").getView().findViewById(R.id.text_appearance_dialog_ok).performClick();
		click(editor, R.id.applyBtn);
		assertEquals("serif", text.getFontStyle());
		// Expected 48 pixels, which is 0.2 of the picture's 240 height.
		assertEquals(240 * 0.2f, text.getFontPaint().getTextSize(), 0.01f);

		click(editor, R.id.stickerBtn);
		pickFirstAsset(editor);
		click(editor, R.id.speechBubbleBtn);
		pickFirstAsset(editor);
		// The bubble gets its text like the text box: tap, type, tap away.
		tap(200, 150);
		type(KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_O);
		tap(300, 230);
		// The text, the sticker and the bubble.
		assertEquals(3, state.mAnnotations.size());

		click(editor, R.id.borderBtn);
		// Item 1 is expected to be frame, because the saved mods must read Border:frame.
		chooseItem(1);

		click(editor, R.id.enableDrawingBtn);
		click(editor, R.id.brushBtn);
		// Brush item 0, then one stroke from 20,200 to 120,210.
		chooseItem(0);
		touch(MotionEvent.ACTION_DOWN, 20, 200);
		touch(MotionEvent.ACTION_MOVE, 120, 210);
		touch(MotionEvent.ACTION_UP, 120, 210);
		click(editor, R.id.enableDrawingBtn);
		// Drawing mode is turned off again, and one path is kept for the stroke.
		assertEquals(1, state.mPath.size());

		// External storage is marked mounted before the menu actions.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(editor, R.id.menuBtn);
		chooseItem(8); // fix red eyes: a preview of the picture's top left corner
		PreviewAnnotation preview = editor.getRedEyesPreview();
		touch(MotionEvent.ACTION_DOWN, 50, 150);
		// The red 200,30,30 pixel reads 30,30,30 in the preview: red is brought down to the level
		// of the other channels.
		assertEquals(Color.rgb(30, 30, 30), preview.getmImg().getPixel(50, 50));
		click(editor, R.id.applyBtn);

		click(editor, R.id.menuBtn);
		chooseItem(4); // grayscale, shown until applied
		// The filtered image waits in the cache under temp until it is applied.
		Bitmap gray = state.mRetainedCache.get("temp");
		assertNotNull(gray);
		click(editor, R.id.applyBtn);
		// Apply moves the same bitmap object to the main image's key, without copying it.
		assertSame(gray, state.mRetainedCache.get(state.mMainImgPath));

		click(editor, R.id.closeBtn);
		assertTrue(editor.isFinishing());
		// Closing saves and returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String saved = lines(mods);
		// The file starts with a version line and uses CRLF line ends.
		assertTrue(saved, saved.startsWith("Version:1\r\n"));
		// Each annotation line carries the owner 100 before its text or asset name.
		assertTrue(saved, saved.contains(",100,hi\r\n") && saved.contains(",bubble.png,100,yo\r\n")
				&& saved.contains(",100,star.png\r\n") && saved.contains("Border:frame\r\n"));
		Bitmap image = BitmapFactory.decodeFile(out.getPath());
		// The saved image keeps the input's 320 by 240 size.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
	}

	@Test
	public void drawingColourComesFromTheColourPicker() throws Exception {
		MainActivity editor = start(0, null);
		click(editor, R.id.enableDrawingBtn);
		click(editor, R.id.drawingColorBtn);
		// The colour button starts the picker for a result; the request is kept so the result can
		// be handed back to the editor.
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, request.intent).setup().get();
		View wheel = picker.findViewById(R.id.colorPicker);
		// half way out to the left of the wheel's centre: hue 0 (red), half saturated
		float x = wheel.getWidth() / 2f - 0.35f * wheel.getWidth() / 2, y = wheel.getHeight() / 2f;
		// x is 0.35 of the radius left of centre, so for a 400-wide wheel it is 200 − 70 = 130.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		picker.findViewById(R.id.btnDone).performClick();
		// Hands the picker's result to the editor as onActivityResult would receive it.
		shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		float[] hsv = new float[3];
		Color.colorToHSV(MainActivity.mImageCanvas.drawingPaint.getColor(), hsv);
		// Hue within 2 degrees of red, and saturation within 0.02 of 0.5.
		assertEquals(0, hsv[0] % 360, 2);
		assertEquals(0.5f, hsv[1], 0.02f);
	}

	/**
	 * Mods lines in the form the editor writes: three annotations and a border, each annotation
	 * owned by 100.
	 */
	private static final String[] MODS = {"Version:1",
			"Text:0.1875,0.16666667,-855638017,-16777216,0.2,0.0,100,hi",
			"Sticker:10.0,96.0,80.0,80.0,320.0,240.0,0.0,100,star.png",
			"SpeechBubble:0.625,0.625,-855638017,-16777216,0.05,0.0,bubble.png,100,yo",
			"Border:frame"};

	@Test
	public void reopensModsAndRendersThemInSaveOnlyMode() throws Exception {
		MainActivity editor = start(0, null, MODS);
		List<Annotation> back = MainActivity.mRetainFragment.mAnnotations;
		// Three annotations are rebuilt; the border line goes to the canvas instead.
		assertEquals(3, back.size());
		assertEquals("hi", ((TextAnnotation) back.get(0)).getText());
		assertEquals("yo", ((SpeechBubbleAnnotation) back.get(1)).getText());
		assertEquals("star.png", ((ImageAnnotation) back.get(2)).getmKey());
		assertNotNull(MainActivity.mImageCanvas.mBorder);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.imageCanvas).getVisibility());

		// saveonly renders the mods into the output without showing the editor.
		editor = start(0, "saveonly", MODS);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.imageCanvas).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.pleaseWaitTxt).getVisibility());
		// Moves the looper's clock on one second so a delayed save runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(3, MainActivity.mRetainFragment.mAnnotations.size());
		assertEquals(320, BitmapFactory.decodeFile(out.getPath()).getWidth());
		// saveonly finishes with RESULT_CANCELED even though the image was written.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void modsFileRoundTrip() throws Exception {
		MainActivity editor = start(0, null, MODS);
		click(editor, R.id.closeBtn);
		// The saved lines are checked as a set, so order is not tested, but each original line
		// must come back unchanged.
		List<String> saved = Arrays.asList(lines(mods).split("\r\n"));
		for (String line : MODS) {
			assertTrue(line + " in " + saved, saved.contains(line));
		}
	}

	@Test
	public void lockedUsersAnnotationsCannotBeSelected() throws Exception {
		// fileid 7 with a Lock:200 line, so user 200's text is locked for owner 100.
		MainActivity editor = start(7, null, "Version:1", "Text:0.1,0.1,-1,-16777216,0.05,0.0,200,theirs",
				"Text:0.5,0.5,-1,-16777216,0.05,0.0,100,mine", "Lock:200");
		RetainingFragment state = MainActivity.mRetainFragment;
		// 37,29 falls on the locked text at 0.1,0.1 of the picture, which is 32,24, so nothing is
		// selected; 165,125 falls on the owner's text at 160,120.
		tap(37, 29);
		assertNull(state.getSelected());
		tap(165, 125);
		assertEquals("mine", ((TextAnnotation) state.getSelected()).getText());

		// Locking adds the owner's lock after the existing one, turns the button into Unlock and
		// sends a broadcast.
		click(editor, R.id.lockBtn);
		assertEquals("Unlock", ((Button) editor.findViewById(R.id.lockBtn)).getText().toString());
		assertTrue(lines(mods).contains("Lock:200\r\nLock:100\r\n"));
		assertEquals("com.traitel.ttmobile.MANIP_INTENT", shadowOf(editor.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void fullLock() throws Exception {
		// another user's recent full lock closes the editor at once
		MainActivity editor = start(7, null, "Version:1", "FullLock:true,200," + System.currentTimeMillis());
		// A full lock by 200 stamped with the current time keeps owner 100 out.
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		// an own full lock is written with the first update and released on closing
		editor = start(7, "full_lock", "Version:1");
		// The lock button triggers the first update, which writes the owner's full lock.
		click(editor, R.id.lockBtn);
		assertTrue(lines(mods).contains("FullLock:true,100,"));
		click(editor, R.id.closeBtn);
		assertTrue(editor.isFinishing());
		// Closing removes the FullLock line altogether.
		assertFalse(lines(mods).contains("FullLock:"));
	}

	@Test
	public void ninePatchChunkGivesTheBubblePaddings() throws Exception {
		// Decoded through NinePatchDecoding, so the asset's chunk is attached.
		Bitmap bubble = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("speechBubbles/bubble.png"));
		// The Rect holds the left, top, right and bottom paddings.
		assertEquals(new Rect(6, 6, 5, 5), NinePatchChunk.deserialize(bubble.getNinePatchChunk()).mPaddings);
	}
}
