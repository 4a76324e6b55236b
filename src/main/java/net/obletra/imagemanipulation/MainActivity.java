/*
 * Loads a base image into an ImageCanvas and lets the user add text, images, stickers, speech
 * bubbles, borders, freehand paths, mold meshes and colour filters, then writes the result as a
 * PNG plus a line-based mods file. Intent extras fill static paths, owner and lock state. A
 * retained fragment holds the annotations, paths, meshes and an LruCache of bitmaps keyed by file
 * path, where the key "temp" holds an edit waiting for Apply or Cancel. BitmapWorkerTask decodes
 * bitmaps off the UI thread; the first load then calls loadMods so annotations are rebuilt on top
 * of the background. Changes are written by saveMods and announced with a broadcast, and a
 * matching incoming broadcast makes the activity reload the mods file.
 */
package net.obletra.imagemanipulation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.obletra.imagemanipulation.brushes.BrushStyles;
import net.obletra.imagemanipulation.brushes.Chooser;

/**
 * Acts as the single click listener for every toolbar button, with onClick dispatching to the
 * onClick* methods, and as the brush Chooser callback through onChoiceMade. Most state is static
 * so the static helpers saveMods and toast can reach it, and each onCreate reassigns that state.
 */
public class MainActivity extends FragmentActivity implements OnClickListener,
		Chooser.Listener {
	public static final String MODS_FILE_NAME = "mods.ini";
	public static final String PATH_FILE_NAME = "paths.png";
	
	/**
	 * saveMods writes "Version:" plus this value as the first line. loadMods reads no other line
	 * unless the first line matches exactly, so changing the value makes files written with the
	 * old value load as empty.
	 */
	public static final String MOD_FORMAT_VERSION = "1";

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on bare numbers, so each
	 * value here must stay unique and equal to its case label; for example REQUEST_CROP_IMAGE is
	 * handled by case 4 and REQUEST_GALLERY_CROPPED_ANNOTATION2 by case 9.
	 */
	private static final int REQUEST_BG_COLOR = 8;
	private static final int REQUEST_DRAWING_COLOR = 7;
	private static final int REQUEST_COLOR_MASK = 6;
	private static final int REQUEST_ANNOTATION_COLOR_MASK = 10;
	private static final int REQUEST_GALLERY_CROPPED_ANNOTATION = 5;
	private static final int REQUEST_GALLERY_CROPPED_ANNOTATION2 = 9;
	private static final int REQUEST_CROP_IMAGE = 4;

	/**
	 * Codes 0 to 3 are instance fields. Some callers pass the bare literals instead: the
	 * background menu starts the gallery with 0, and the font and text-background colour pickers
	 * use 2 and 3, which land in the matching cases of onActivityResult.
	 */
	final int REQUEST_GALLERY_MAIN = 0;
	final int REQUEST_GALLERY_ANNOTATION = 1;
	final int REQUEST_FONTPICKER = 2;
	final int REQUEST_BGPICKER = 3;
	/**
	 * Same text as the literal "temp" used as a cache key by the colour tasks, the crop result and
	 * onClickApply and onClickCancel.
	 */
	public final String TEMP = "temp";
	// Cache key of the filtered background, applied or dropped with the other "temp" edits.
	public String tmpImagePath = TEMP;

	/**
	 * After onCreate this is the same LruCache object as mRetainFragment.mRetainedCache. On
	 * finish, onPause evicts every entry and sets the field to null, after which
	 * addBitmapToMemoryCache and getBitmapFromMemCache do nothing.
	 */
	public LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Static so that the static saveMods can read the background paint, rotation values and path
	 * order. Each onCreate reassigns it from the layout.
	 */
	public static ImageCanvas mImageCanvas;
	public Button mCancelBtn, mApplyBtn, mFontColorBtn,
			mBackGroundColorBtn, mMoveTopButton, mMoveBottomButton, mLock;
	public ImageButton backgroundMenuBtn, mFontSizeBtn,
			mImageAnnotationMenuBtn, mEnableDrawingBtn, mMoldBtn;

	public LinearLayout mColorBtnLayout;
	public SeekBar mBrightnessSeekbar, mImageAnnotationOpacitySeekBar;
	
	public TextView mPleaseWait;
	
	/**
	 * Survives configuration changes. It owns the annotations, drawing paths, mold meshes, border
	 * index, toolbar state, image paths and bitmap cache, and it is static so saveMods can walk
	 * its annotation list.
	 */
	static RetainingFragment mRetainFragment;
	
	public boolean viaCloseButton = false;
	
	// Progress dialog used while loading,saving the image.
    public static ProgressDialog progressDialog;
	private RelativeLayout mLayout;
	private Button mBrowseButton, mSaveImageButton, mSaveModsButton, mLoadModsButton;
	private ImageButton mAddTextButton, mAddImageButton, mAddStickerButton, 
		mAddSpeechBubbleButton, mSelectBorderButton, mBrushStyleBtn,
		mDrawingColorBtn, mLineWidthBtn, mEraseBtn, mBrushUndoBtn,
		mBrushRedoBtn, mUndoMoldBtn, mRedoMoldBtn, mUndoBtnRedEyes,
		mPortraitSaveButton, mPortraitLoadModsButton, mCloseToolbarButton;
	private SeekBar mMoldLevelSeekBar;
	private Chooser mBrushChooser;
	/**
	 * The bitmap that showRedEyesPreview crops from. It is either an ImageAnnotation built over
	 * the whole canvas from the background bitmap with key "Background", or the currently selected
	 * image annotation.
	 */
	ImageAnnotation fixEyesImageAnnotation;
	PreviewAnnotation previewAnnotation;
	
	/**
	 * True while a red-eye preview may be on the canvas. hideRedEyesPreview acts only while this
	 * is set, and showRedEyesPreview sets it after removing any earlier preview.
	 */
	boolean fixRedEyesEnabled;
	
	/**
	 * Names of prompts the user chose to skip. loadSkipPrefs and saveSkipPrefs keep the list in
	 * step with a file at a fixed path.
	 */
	public static ArrayList<String> skipPrefs = new ArrayList<String>();
	
	private static final String TAG = "SIMP-ANNOT";

	// Modes flags.
	public static boolean full_lock = false;
	/**
	 * Copied from the "full_lock" extra. The next saveMods that writes turns it into full_lock and
	 * stamps the owner and time.
	 */
	public static boolean myLock = false;
	/**
	 * True while loadMods rebuilds annotations. sendUpdate neither saves nor broadcasts while it
	 * is set.
	 */
	public static boolean dontUpdate = false;
	/**
	 * Taken from the "saveonly" extra. In this mode the image and mods are loaded, rendered to
	 * file_out and shown in a viewer, and the activity finishes with the editing UI hidden.
	 */
	public static boolean saveOnly;
	/**
	 * Owner name from the "owner" extra. It is stamped on new annotations and compared with
	 * full_lock_owner and lockedUsers.
	 */
	public static String self_owner = "";
	public static String full_lock_owner = "";
	/**
	 * Zero selects local mode in onClickCloseToolbar, where the image is saved on close and no
	 * broadcasts go out. A nonzero value enables sendUpdate and must equal the "manip" extra of an
	 * incoming broadcast.
	 */
	public static long fileid;
	/**
	 * Time in milliseconds at which the lock was written. loadMods uses it to decide whether
	 * another owner's lock is still honoured.
	 */
	public static long full_lock_time;
	/**
	 * Base path from the intent. Inserted images are saved as path_extra + "_" + millis + ".png",
	 * and Image lines read from the mods file are looked up in path_extra's directory.
	 */
	public static String path_extra = "";
	/**
	 * Destination of the PNG written by SaveTask; it is also the file opened by the viewer in
	 * save-only mode.
	 */
	public static String file_out = "";
	/**
	 * Path of the mods text file. onCreate turns a missing extra into an empty string, and an
	 * empty string makes both saveMods and loadMods return without touching any file.
	 */
	public static String file_mods = "";
	/**
	 * Annotation that was selected when the long-press dialog opened. If it is null,
	 * showLongPressDialog shows nothing.
	 */
	public static Annotation actionSel;

	/**
	 * Owners who pressed Lock. saveMods writes one Lock: line per entry, and loadMods clears the
	 * list and rebuilds it from those lines.
	 */
	public static ArrayList<String> lockedUsers;
	private LinearLayout mToolbarLayout;

	/**
	 * Display density and size captured in onCreate. winw and winh set the size of inserted
	 * gallery images.
	 */
	public static float DPI;
	public static int winh;
	public static int winw;
	/**
	 * Callback for the text appearance dialog, which supplies a font name and a size given as a
	 * percentage of the canvas height. It is created in onCreate.
	 */
	public static TextAppearanceDialog.OnUserSelectedValueListener oUSL;

	/**
	 * When this is set, toggleKeyBoard(false) sends one update and clears it.
	 */
	public static boolean typed;

	/**
	 * Static, so it is created once by setStickerListener and then reused by later sticker and
	 * speech-bubble dialogs.
	 */
	public static StickersDialog.OnStickerSelectedListener stickerSelectionListener;
	private StickersDialog mStickerDialog;
	private String mAssetType;

	/**
	 * The most recently created instance. Static helpers, dialogs and tasks reach the activity
	 * through it.
	 */
	static MainActivity thisActivity;

	private boolean backgroundChanged;
	
	/**
	 * Paths of crop output files. saveMods leaves out image annotations whose key is in this list,
	 * and background menu item 10 deletes the MediaStore rows for these paths. Being static, the
	 * list outlives a single activity instance.
	 */
	private static ArrayList<String> tempFileList = new ArrayList<String>();

	/**
	 * The clean-up runs only when the activity is finishing, so a pause for rotation keeps the
	 * retained bitmaps. The receiver registered in onResume is unregistered on every pause, which
	 * keeps the register and unregister calls paired.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (this.isFinishing()) {
			
			toggleToolBar(false, false);
			thisActivity.setResult(RESULT_CANCELED);

			// Only the owner of an active lock releases it. Both flags are cleared before saveMods
			// because saveMods returns at once while full_lock is true, and it would otherwise
			// turn myLock back into a FullLock line.
			if (fileid != 0 && full_lock && full_lock_owner.equals(self_owner) == true) {
				full_lock = false;
				myLock = false;
				
				saveMods();

				Intent myintent = new Intent();
				myintent.setAction("com.traitel.ttmobile.MANIP_INTENT");
				sendBroadcast(myintent);
			}
			
			// Release resources.
			
			if(mImageCanvas != null){
				
				// The canvas is static, so the background bitmap is recycled and its reference
				// dropped here rather than left on a canvas that outlives the finishing activity.
				if(mImageCanvas.mBackGroundBitmap != null){
					mImageCanvas.mBackGroundBitmap.recycle();
					mImageCanvas.mBackGroundBitmap = null;
					
					Log.e(TAG, "CLEARING MEM");
				}
				
				mImageCanvas.setRetainFragment(null);
				
				if(mRetainFragment != null){
					
					Log.e(TAG, "CLEARING FRAGMET");
					
					if(mRetainFragment.mCachedCanvas != null){
						Log.e(TAG, "CLEARING FRAGMET BITAMP");
						mRetainFragment.mCachedCanvas.recycle();
						mRetainFragment.mCachedCanvas = null;
					}
				}
			}
			
			// evictAll reports every entry as evicted, so the entryRemoved override set up in
			// onCreate recycles each cached bitmap. Setting the field to null afterwards makes the
			// cache helpers return early.
			if(mMemoryCache != null){
				mMemoryCache.evictAll();
				mMemoryCache = null;
			}
		}
		
		this.unregisterReceiver(onAction);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter matches only the receiver's action string. onReceive then checks the action
		// code and file id itself before acting.
		this.registerReceiver(this.onAction, new IntentFilter("ttmobileaction"));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before everything else so that isTablet, the listeners and the dialogs built during
		// setup all refer to this instance.
		thisActivity = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.annotate_activity_main);
		
		lockedUsers = new ArrayList<String>();
		
		// Set orientation according to devices' size.
		if(isTablet(thisActivity)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Before changing anything, the listener records the annotation's current size, typeface
		// and style in UndoParams and puts them on the Cancel tag, so Cancel can restore them. The
		// size is a percentage of the canvas height: a value of 5 on an 800 px canvas gives 40 px.
		oUSL = new TextAppearanceDialog.OnUserSelectedValueListener() {

			@Override
			public void onUserSelectedValue(String selectedValue, int value) {
				TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations
						.get(mRetainFragment.getSelectedTextIndex()));
				
				UndoParams params = new UndoParams(annotation)
						.setFontSize(annotation.getFontPaint().getTextSize())
						.setTypeface(annotation.getFontPaint().getTypeface())
						.setFontStyle(annotation.getFontStyle());

				annotation.getFontPaint().setTextSize((float)mImageCanvas.mCanvasBounds.height() * (value/100.0f));

				// Choosing the "choose font" entry keeps the current typeface. Any other name
				// loads assets/mfonts/<name>.ttf and also becomes the stored font style.
				if (!selectedValue.equals(getString(R.string.choose_font))) {
					Typeface tf = Typeface.createFromAsset(
							getAssets(), "mfonts/" + selectedValue + ".ttf");
					annotation.getFontPaint().setTypeface(tf);
					
					annotation.setFontStyle(selectedValue);
				}

				// The cached bounds depend on text size and typeface, so they are recomputed
				// before the redraw.
				annotation.cacheBounds();
				mImageCanvas.invalidate();

				// Do not allow any UI changes.
				setButtonsEnabled(false);
				
				mApplyBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setTag(params);
			}

		};

		// Get usable screensize, density DPI for text size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		MainActivity.DPI = metrics.densityDpi;
		MainActivity.winw = metrics.widthPixels;
		MainActivity.winh = metrics.heightPixels;

		mLayout = (RelativeLayout) findViewById(R.id.layout);
		mImageCanvas = (ImageCanvas) findViewById(R.id.imageCanvas);
		
		mImageCanvas.setFocusable(true);
		mImageCanvas.setFocusableInTouchMode(true);

		// assign buttons
		mBrowseButton = (Button) findViewById(R.id.browseBtn);
		mBrowseButton.setOnClickListener(this);
		// The background menu, drawing and mold buttons stay hidden until a background bitmap has
		// loaded; BitmapWorkerTask.onPostExecute makes them visible.
		backgroundMenuBtn = (ImageButton) findViewById(R.id.menuBtn);
		backgroundMenuBtn.setVisibility(View.GONE);
		backgroundMenuBtn.setOnClickListener(this);

		mLock = (Button) findViewById(R.id.lockBtn);
		mLock.setOnClickListener(this);

		mToolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
		
		mAddTextButton = (ImageButton) findViewById(R.id.annotateBtn);
		mAddTextButton.setOnClickListener(this);
		mAddImageButton = (ImageButton) findViewById(R.id.pictureBtn);
		mAddImageButton.setOnClickListener(this);
		
		mAddStickerButton = (ImageButton) findViewById(R.id.stickerBtn);
		mAddStickerButton.setOnClickListener(this);
		
		mAddSpeechBubbleButton = (ImageButton) findViewById(R.id.speechBubbleBtn);
		mAddSpeechBubbleButton.setOnClickListener(this);
		
		mSelectBorderButton = (ImageButton) findViewById(R.id.borderBtn);
		mSelectBorderButton.setOnClickListener(this);
		
		mPortraitLoadModsButton = (ImageButton) findViewById(R.id.loadModsBtn);
		mPortraitLoadModsButton.setOnClickListener(this);
		
		mPortraitSaveButton = (ImageButton) findViewById(R.id.saveBtn);
		mPortraitSaveButton.setOnClickListener(this);
		
		mCloseToolbarButton = (ImageButton) findViewById(R.id.closeBtn);
		mCloseToolbarButton.setOnClickListener(this);

		mColorBtnLayout = (LinearLayout) findViewById(R.id.colorLayout);
		mFontColorBtn = (Button) findViewById(R.id.fontColorBtn);
		mFontColorBtn.setOnClickListener(this);
		mBackGroundColorBtn = (Button) findViewById(R.id.bgColorBtn);
		mBackGroundColorBtn.setOnClickListener(this);
		mFontSizeBtn = (ImageButton) findViewById(R.id.fontSizeBtn);
		mFontSizeBtn.setOnClickListener(this);
		mImageAnnotationMenuBtn = (ImageButton) findViewById(R.id.imageAnnotationMenuBtn);
		mImageAnnotationMenuBtn.setOnClickListener(this);
		mBrightnessSeekbar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		mImageAnnotationOpacitySeekBar = (SeekBar) findViewById(R.id.imageAnnotationOpacitySeekBar);
		mImageAnnotationOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Moving the slider while no image annotation is selected does nothing.
						// Otherwise the progress value becomes the alpha directly, with no undo
						// record and no Apply step.
						int imageIndex = mRetainFragment.getSelectedImageIndex();
						if (imageIndex == -1) {
							return;
						}
						ImageAnnotation annotation = ((ImageAnnotation) mRetainFragment.mAnnotations
								.get(imageIndex));
						annotation.alpha = progress;
						mImageCanvas.invalidate();
					}
				});
		mEnableDrawingBtn = (ImageButton) findViewById(R.id.enableDrawingBtn);
		mEnableDrawingBtn.setVisibility(View.GONE);
		mEnableDrawingBtn.setOnClickListener(this);
		mDrawingColorBtn = (ImageButton) findViewById(R.id.drawingColorBtn);
		mDrawingColorBtn.setOnClickListener(this);
		mLineWidthBtn = (ImageButton) findViewById(R.id.lineWidthBtn);
		mLineWidthBtn.setOnClickListener(this);
		mBrushStyleBtn = (ImageButton) findViewById(R.id.brushBtn);
		mBrushStyleBtn.setOnClickListener(this);
		mEraseBtn = (ImageButton) findViewById(R.id.eraseBtn);
		mEraseBtn.setOnClickListener(this);
		
		mBrushUndoBtn = (ImageButton) findViewById(R.id.undoBtn);
		mBrushUndoBtn.setOnClickListener(this);
		mBrushRedoBtn = (ImageButton) findViewById(R.id.redoBtn);
		mBrushRedoBtn.setOnClickListener(this);
		mMoldBtn = (ImageButton) findViewById(R.id.moldBtn);
		mMoldBtn.setOnClickListener(this);
		mMoldBtn.setVisibility(View.GONE);
		mMoldLevelSeekBar = (SeekBar) findViewById(R.id.moldLevel);
		// A fixed offset is subtracted from the mold seekbar progress so the canvas receives a
		// signed level; for example, progress 25000 gives 0 and progress 0 gives -25000. The
		// listener below applies the same mapping.
		mImageCanvas.moldLevel = mMoldLevelSeekBar.getProgress() - 25000;
		mMoldLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mImageCanvas.moldLevel = mMoldLevelSeekBar.getProgress() - 25000;
				
			}
		});
		mUndoMoldBtn = (ImageButton) findViewById(R.id.undoMoldBtn);
		mUndoMoldBtn.setOnClickListener(this);
		mRedoMoldBtn = (ImageButton) findViewById(R.id.redoMoldBtn);
		mRedoMoldBtn.setOnClickListener(this);
		mUndoBtnRedEyes = (ImageButton) findViewById(R.id.undoBtnRedEyes);
		mUndoBtnRedEyes.setOnClickListener(this);
		mMoveTopButton = (Button) findViewById(R.id.topBtn);
		mMoveTopButton.setOnClickListener(this);
		mMoveBottomButton = (Button) findViewById(R.id.bottomBtn);
		mMoveBottomButton.setOnClickListener(this);

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an int in
		// its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// The fragment is found by tag or created, so after a rotation the same annotations, paths
		// and cache come back.
		mRetainFragment = RetainingFragment.findOrCreateRetainingFragment(getSupportFragmentManager());
		mRetainFragment.disableEditing();
		mImageCanvas.setRetainFragment(mRetainFragment);

		mMemoryCache = mRetainFragment.mRetainedCache;
		// A null cache means the fragment was just created. A non-null cache means it survived a
		// configuration change, and the main image is placed again from its path, usually straight
		// from the cache.
		if (mMemoryCache == null) {

			// Only evictions recycle. remove() and put() over an existing key report evicted as
			// false, so a bitmap that Apply moves from "temp" to a path key is still valid after
			// the old key is dropped.
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected void entryRemoved(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					super.entryRemoved(evicted, key, oldValue, newValue);
					if (evicted) {
						oldValue.recycle();
					}
				}
			};
			mRetainFragment.mRetainedCache = mMemoryCache;

			toggleToolBar(false, true);
		} else {
			if (mRetainFragment.mMainImgPath != null) {
				new BitmapWorkerTask().execute(
						new String[] { mRetainFragment.mMainImgPath, "0" });
				toggleToolBar(mRetainFragment.mToolBarShown, true);
			} else {
				toggleToolBar(false, true);
			}
		}

		// Restores the border that was chosen before a configuration change; index 0 means no
		// border.
		mImageCanvas.borderSelected(mRetainFragment.mBorderIndex);

		// The brush chooser lists the BrushStyles values, and the user's pick comes back through
		// onChoiceMade.
		mBrushChooser = new Chooser(BrushStyles.class,
				"Select brush style:", this, this);

		mBrightnessSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress is shifted by 255, so progress 0 gives -255 and progress 255
						// gives 0.
						mImageCanvas.brightnessLevel = progress - 255;
						mImageCanvas.onBrightnessChanged();
					}
				});

		mApplyBtn = (Button) findViewById(R.id.applyBtn);
		mApplyBtn.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mCancelBtn.setOnClickListener(this);
		mPleaseWait = (TextView) findViewById(R.id.pleaseWaitTxt);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras file, file_out, file_mods and path_extra set the paths; owner, fileid and
		// full_lock set the locking state; saveonly selects the mode without UI.
		String initialImage = bundle.getString("file");
		file_out = bundle.getString("file_out");
		file_mods = bundle.getString("file_mods");
		path_extra = bundle.getString("path_extra");

		// No mods file.
		if (file_mods == null) {
			file_mods = "";
		}

		// saveOnly is static, so it is reset before reading the extra and a value left by an
		// earlier instance is not reused.
		saveOnly = false;
		saveOnly = bundle.getBoolean("saveonly", false);

		if (saveOnly == true) {
			clearMods();
		}

		// The lock fields are static as well, so all of them are reset before the extra sets
		// myLock.
		mRetainFragment.mMainImgPath = initialImage;
		self_owner = bundle.getString("owner");
		fileid = bundle.getLong("fileid", 0);
		myLock = false;
		full_lock = false;
		full_lock_time = 0;
		full_lock_owner = "";
		
		myLock = bundle.getBoolean("full_lock", false);

		// Load initial image from path.
		new BitmapWorkerTask(true).execute(new String[] { mRetainFragment.mMainImgPath, "0" });
		
		if (saveOnly == true) {
			// In save-only mode the toolbar, canvas and lock button are hidden and a "please wait"
			// text is shown. The canvas is INVISIBLE rather than GONE, so it keeps its layout and
			// can still be rendered for saving.
			mToolbarLayout.setVisibility(View.GONE);
			mImageCanvas.setVisibility(View.INVISIBLE);
			
			mPleaseWait.setVisibility(View.VISIBLE);
			mLock.setVisibility(View.GONE);
		} else {
			toggleToolBar(true, false);
		}
		
		TextView txtPermWarn = (TextView) findViewById(R.id.txtPermWarn);
		
		// Without a file id, outside save-only mode, locking cannot be used; the lock button is
		// hidden and a warning text is shown instead.
		if (saveOnly == false && fileid == 0) {
			mLock.setVisibility(View.GONE);
			txtPermWarn.setVisibility(View.VISIBLE);
		} else {
			txtPermWarn.setVisibility(View.GONE);
		}
		mPortraitSaveButton.setVisibility(View.GONE);
		mPortraitLoadModsButton.setVisibility(View.GONE);
		
	}

	/**
	 * Shows "Unlock" when the current owner is in lockedUsers and "Lock" otherwise; loadMods calls
	 * this after reading the Lock lines.
	 */
	public void setLocks() {
		if(lockedUsers.contains(self_owner)) {
			mLock.setText("Unlock");
		} else {
			mLock.setText("Lock");
		}
	}
	
	/**
	 * Toggles the current owner's entry in lockedUsers, relabels the button and calls sendUpdate.
	 * When a file id is set, that rewrites the Lock lines through saveMods.
	 */
	public void onClickLock(View v) {
		
		
		// Update file mods.
		if(lockedUsers.contains(self_owner)) {
			lockedUsers.remove(self_owner);
			Toast.makeText(this, "Unlocked!", Toast.LENGTH_SHORT).show();
			setLocks();
			sendUpdate();
		} else {
			lockedUsers.add(self_owner);
			Toast.makeText(this, "Locked for: " + self_owner, Toast.LENGTH_SHORT).show();
			setLocks();
			sendUpdate();
		}
		
	}
	
	/**
	 * Hiding the toolbar deselects all annotations before the new text is placed.
	 */
	public void onClickAddText(View v) {
		// Close the toolbar.
		toggleToolBar(false, false);
		// Add text annotation to canvas.
		mImageCanvas.placeTextAnnotation();
	}
	
	/**
	 * Item 0 picks an image that comes back as request 1 and is inserted directly. Item 1 picks an
	 * image that comes back as request 5, where a crop activity is then started.
	 */
	public void onClickAddImage(View v) {
		// Make sure that drawings are not available, and turn off mold.
		disableMoldDrawingEffects();
		
		AlertDialog.Builder builderInner = new AlertDialog.Builder(thisActivity);
				builderInner.setItems(R.array.insert_image_menu,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									// Open file from SD-card.
									Intent intent = new Intent(Intent.ACTION_PICK);
									intent.setType("image/*");
									startActivityForResult(intent, REQUEST_GALLERY_ANNOTATION);
									break;
								case 1:
									// Pick an image to be cropped.
									Intent i = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									i.setType("image/*");
									i.putExtra("outputFormat",
											CompressFormat.JPEG.toString());
									// Do not return the data of a big picture.
									// It could
									// cause OutOfMemoryException.
									i.putExtra("return-data", false);

									// When external storage is not mounted, the pick intent is
									// pinned by class name to the first activity that can handle
									// it, if there is one.
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {

										if (getPackageManager()
												.queryIntentActivities(
														i,
														PackageManager.MATCH_DEFAULT_ONLY)
												.size() > 0) {

											ResolveInfo info = getPackageManager()
													.queryIntentActivities(
															i,
															PackageManager.MATCH_DEFAULT_ONLY)
													.get(0);

											ActivityInfo activityInfo = info.activityInfo;
											i.setClassName(
													activityInfo.packageName,
													activityInfo.name);
										}

									}

									startActivityForResult(i,
											REQUEST_GALLERY_CROPPED_ANNOTATION);
									break;
								}
								dialog.dismiss();
							}
						}).show();
	}
	
	/**
	 * Index 0 of the dialog is "No Border", so the chosen index goes straight to borderSelected
	 * and entry i corresponds to mBorderNames[i - 1]. saveMods and loadMods use the same offset.
	 */
	public void onClickSelectBorder(View v) {
		// Create a new array.
		CharSequence[] tempArray = new CharSequence[mRetainFragment.mBorderNames.length + 1];
		int counter = 0;
		tempArray[counter++] = "No Border";
		for (CharSequence item : mRetainFragment.mBorderNames) {
			tempArray[counter++] = item;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				thisActivity);
		builder.setTitle("Select a border:").setItems(tempArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						mImageCanvas.borderSelected(which);
					}
				});
		builder.setIcon(R.drawable.ic_border_light);
		builder.show();
	}
	
	/**
	 * In local mode (fileid 0) the mods are saved. If any annotation exists, the image is saved
	 * and SaveTask finishes the activity with RESULT_OK; with none, the activity finishes as
	 * cancelled. In shared mode the lock is released and the mods saved only when no other owner
	 * holds the lock, and the activity then finishes.
	 */
	public void onClickCloseToolbar(View v) {
		viaCloseButton = true;
		toggleToolBar(false, false);
		mImageCanvas.invalidate();
		thisActivity.setResult(RESULT_CANCELED);

		if (fileid == 0) {
			// make sure drawings and mold are disabled
			disableMoldDrawingEffects();

			// save the annotation
			toggleToolBar(false, false);
			mImageCanvas.invalidate();
			saveMods();

			// if there are annotations, we set as if we are finished so
			// the
			// calling activity refreshes the view

			if (mRetainFragment.mAnnotations.size() > 0) {
				thisActivity.setResult(RESULT_OK);
				// they may have done something with the image, so save it
				saveImage();
				// Returns without calling finish because SaveTask.onPostExecute finishes the
				// activity once the file has been written.
				return;
			}
			// no annots, so just exit as cancel
			thisActivity.finish();
		} else {
			// ttmobile live mode annotation
			// check for full_lock

			if ((full_lock && full_lock_owner.equals(self_owner)) || full_lock == false) {
				full_lock = false;
				myLock = false;

				// save mods file
				saveMods();
				// send broadcast message
				Intent myintent = new Intent();
				myintent.setAction("com.traitel.ttmobile.MANIP_INTENT");
				sendBroadcast(myintent);
			}
			// managed lock with saveonly false means DO NOT SAVE - IT WAS
			// NOT YOURS!
			thisActivity.finish();
		}
	}
	
	/**
	 * Sends the current font colour as HSV plus alpha to the picker; the chosen colour comes back
	 * in case 2 of onActivityResult.
	 */
	public void onClickFontColor(View v) {
		if (mRetainFragment.getSelectedTextIndex() != -1) {
			TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations
					.get(mRetainFragment.getSelectedTextIndex()));
			Intent intent = new Intent(thisActivity, ColorPickerActivity.class);
			intent.putExtra("caption", "Select a font color");

			// Convert the color to an
			// HSVColor array.
			float[] colorHSV = new float[3];
			Color.colorToHSV(annotation.getFontPaint().getColor(), colorHSV);
			intent.putExtra("initialColor", colorHSV);
			intent.putExtra("alpha", annotation.getFontPaint().getAlpha());
			startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * Same flow as the font colour, but for the text background paint, with the result in case 3.
	 */
	public void onClickBackgroundColor(View v) {
		if (mRetainFragment.getSelectedTextIndex() != -1) {
			TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations
					.get(mRetainFragment.getSelectedTextIndex()));
			Intent intent = new Intent(thisActivity, ColorPickerActivity.class);
			intent.putExtra("caption", "Select a background color");

			// Convert the color to an HSVColor
			// array.
			float[] colorHSV = new float[3];
			Color.colorToHSV(annotation.getBackgroundPaint().getColor(), colorHSV);
			intent.putExtra("initialColor", colorHSV);
			intent.putExtra("alpha", annotation.getBackgroundPaint().getAlpha());
			startActivityForResult(intent, 3);
		}
	}
	
	/**
	 * Offers sizes 1 to 50 as percentages of the canvas height: choosing "10" (index 9) on an 800
	 * px canvas sets 80 px. Unlike the appearance dialog, this path records no UndoParams.
	 */
	public void onClickFontSize(View v) {
		CharSequence[] fontSizeArry = new CharSequence[50];
		for (int i = 0; i < 50; i++) {
			fontSizeArry[i] = Integer.toString(i + 1);
		}

		AlertDialog.Builder builderfontSize = new AlertDialog.Builder(
				thisActivity);
		builderfontSize.setTitle("Select font size:").setItems(
				fontSizeArry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRetainFragment.getSelectedTextIndex() != -1) {
							TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations
									.get(mRetainFragment.getSelectedTextIndex()));
							annotation
									.getFontPaint()
									.setTextSize((float) mImageCanvas.mCanvasBounds
											.height()
											* ((1 + which) / 100.0f));
							annotation.cacheBounds();
							mImageCanvas.invalidate();
						}
					}
				});
		builderfontSize.show();
	}

	/**
	 * The menu items by index are: 0 reload, 1 crop, 2 and 3 flips, 4 grayscale, 5 sepia, 6 colour
	 * mask, 7 auto colour balance, 8 red-eye preview, 9 canvas background colour, and 10 delete
	 * the crop files and leave.
	 */
	public void onClickBackgroundMenu(View v) {
		// Make sure that drawing elements and mold is disabled.
		disableMoldDrawingEffects();
		
				new AlertDialog.Builder(thisActivity)
				.setTitle(getString(R.string.background_menu))
				.setItems(R.array.background_menu_items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0: // Reload image from SD-card.
									Intent intent = new Intent(
											Intent.ACTION_PICK);
									intent.setType("image/*");
									if (!Environment
											.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {

										if (getPackageManager()
												.queryIntentActivities(
														intent,
														PackageManager.MATCH_DEFAULT_ONLY)
												.size() > 0) {

											ResolveInfo info = getPackageManager()
													.queryIntentActivities(
															intent,
															PackageManager.MATCH_DEFAULT_ONLY)
													.get(0);

											ActivityInfo activityInfo = info.activityInfo;
											intent.setClassName(
													activityInfo.packageName,
													activityInfo.name);
										}

									}

									startActivityForResult(intent, 0);
									break;

								case 1: // Crop image.

									AlertDialog.Builder builder2 = new AlertDialog.Builder(
											thisActivity);
									builder2.setTitle(
											getString(R.string.choose_image_size))
											.setItems(R.array.image_sizes,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

															Intent intent = new Intent(
																	"com.android.camera.action.CROP");
															// If edited
															// already,
															// crop on top of
															// previous
															// crop:
															if (mRetainFragment.mBgImgPath != null) {
																// If the background was edited before, the cached
																// bitmap is written over mBgImgPath as JPEG at
																// quality 100 so the crop activity reads the edited
																// pixels. Otherwise the main image file is cropped.
																Bitmap tempCachedBitmap = mRetainFragment.mRetainedCache
																		.get(mRetainFragment.mBgImgPath);
																FileOutputStream out;
																try {
																	out = new FileOutputStream(
																			mRetainFragment.mBgImgPath);
																	BufferedOutputStream bos = new BufferedOutputStream(
																			out);
																	tempCachedBitmap
																			.compress(
																					CompressFormat.JPEG,
																					100,
																					bos);
																	bos.flush();
																	bos.close();
																} catch (FileNotFoundException e) {
																	Log.w("TAG",
																			"Error saving image file: "
																					+ e.getMessage());
																} catch (IOException e) {
																	Log.w("TAG",
																			"Error saving image file: "
																					+ e.getMessage());
																}
															}

															try {
																if (mRetainFragment.mBgImgPath != null) {
																	intent.setDataAndType(
																			Uri.fromFile(new File(
																					mRetainFragment.mBgImgPath)),
																			"image/*");
																} else {
																	intent.setDataAndType(
																			Uri.fromFile(new File(
																					mRetainFragment.mMainImgPath)),
																			"image/*");
																}
																intent.putExtra(
																		"crop",
																		"true");

																// Item 0 asks for a 1:1 aspect, item 1 for 4:3 and
																// item 2 for 16:9. Any other index sends no aspect
																// extras.
																switch (which) {
																case 0:
																	intent.putExtra(
																			"aspectX",
																			1);
																	intent.putExtra(
																			"aspectY",
																			1);
																	break;
																case 1:
																	intent.putExtra(
																			"aspectX",
																			4);
																	intent.putExtra(
																			"aspectY",
																			3);
																	break;
																case 2:
																	intent.putExtra(
																			"aspectX",
																			16);
																	intent.putExtra(
																			"aspectY",
																			9);
																	break;
																}

																// Not return
																// Uri for big
																// image.
																intent.putExtra(
																		"return-data",
																		false);

																// Try the Google+ crop activity first.
																Intent changedIntent = new Intent(
																		intent);
																// A crop activity named by a fixed component is
																// tried first. If it is not installed,
																// ActivityNotFoundException falls back to any
																// handler of the crop action. On a
																// SecurityException, the second resolved handler is
																// used when more than one exists.
																changedIntent
																		.setComponent(new ComponentName(
																				"com.google.android.apps.plus",
																				"com.google.android.apps.photoeditor.fragments.PlusCropActivity"));
																startActivityForResult(
																		changedIntent,
																		REQUEST_CROP_IMAGE);
															} catch (ActivityNotFoundException ex) {
																intent.putExtra(
																		"return-data",
																		false);
																Intent changedIntent = new Intent(
																		intent);

																startActivityForResult(
																		changedIntent,
																		REQUEST_CROP_IMAGE);
															} catch (java.lang.SecurityException se) {
																intent.putExtra(
																		"return-data",
																		false);
																Intent changedIntent = new Intent(
																		intent);

																if (getPackageManager()
																		.queryIntentActivities(
																				changedIntent,
																				PackageManager.MATCH_DEFAULT_ONLY)
																		.size() > 1) {
																	ResolveInfo info = getPackageManager()
																			.queryIntentActivities(
																					changedIntent,
																					PackageManager.MATCH_DEFAULT_ONLY)
																			.get(1);

																	android.content.pm.ActivityInfo activityInfo = info.activityInfo;
																	changedIntent
																			.setClassName(
																					activityInfo.packageName,
																					activityInfo.name);
																}

																startActivityForResult(
																		changedIntent,
																		REQUEST_CROP_IMAGE);
															}

														}
													}).show();
									break;

								case 2: // Flip horizontally.
									// Flipping only toggles the canvas flag, and
									// onBackgroundSelected redraws the background with it. It
									// takes effect immediately, with no Apply step.
									mImageCanvas.isHorizontallyFlipped = !mImageCanvas.isHorizontallyFlipped;
									mImageCanvas.onBackgroundSelected();
									break;

								case 3: // Flip vertically.
									mImageCanvas.isVerticallyFlipped = !mImageCanvas.isVerticallyFlipped;
									mImageCanvas.onBackgroundSelected();
									break;

								case 4: // Automatically convert background to
										// grayscale.
									mImageCanvas.convertBackgroundToGrayScale();
									// The filtered background waits for Apply or Cancel, and the
									// other buttons stay disabled until then.
									mApplyBtn.setVisibility(View.VISIBLE);
									mCancelBtn.setVisibility(View.VISIBLE);
									setButtonsEnabled(false);
									break;

								case 5: // Automatically convert background to
										// sepia.
									mImageCanvas.convertBackgroundToSepia();
									mApplyBtn.setVisibility(View.VISIBLE);
									mCancelBtn.setVisibility(View.VISIBLE);
									setButtonsEnabled(false);
									break;

								case 6: // Pick specific color mask.
									Intent intent2 = new Intent(
											getApplicationContext(),
											ColorPickerActivity.class);
									intent2.putExtra("caption",
											"Select color");
									intent2.putExtra("initialColor",
											mImageCanvas.colorMask);
									intent2.putExtra(
											"alpha",
											mImageCanvas.colorMaskAlpha);
									// The current mask, held as HSV floats, is passed as the
									// starting colour. The chosen colour comes back in case 6,
									// which starts MakeColorMask.
									startActivityForResult(intent2, REQUEST_COLOR_MASK);
									break;

								case 7: // Automatic color balance.
									// Create progress dialog.
									progressDialog = new ProgressDialog(
											thisActivity);
									progressDialog
											.setCanceledOnTouchOutside(false);
									progressDialog.setCancelable(false);
									progressDialog.show();

									mApplyBtn.setVisibility(View.VISIBLE);
									mCancelBtn.setVisibility(View.VISIBLE);
									setButtonsEnabled(false);

									// Use AsyncTask to avoid locking UI.
									new AutoColorBalanceTask().execute();
									break;

								case 8:
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED))
										Toast.makeText(MainActivity.this,
												"Function unavailable without SD-card", Toast.LENGTH_LONG).show();
									else {
									// The red-eye preview uses an ImageAnnotation that wraps the
									// whole background bitmap under the key "Background";
									// showRedEyesPreview treats that key as meaning canvas
									// coordinates.
									fixEyesImageAnnotation = new ImageAnnotation(
											0,
											0,
											mImageCanvas.getWidth(),
											mImageCanvas.getHeight(),
											mImageCanvas.getCanvasWidth(),
											mImageCanvas.getCanvasHeight(),
											mImageCanvas.mBackGroundBitmap,
											"Background",
											mImageCanvas,
											MainActivity.self_owner);
									showRedEyesPreview(0, 0);
									}
									break;

								case 9: // Image background color.
									Intent intent3 = new Intent(
											getApplicationContext(),
											ColorPickerActivity.class);
									intent3.putExtra("caption",
											"Select color");

									// Convert the color to an HSVColor array.
									float[] colorHSV = new float[3];
									Color.colorToHSV(
											mImageCanvas.mBgPaint.getColor(),
											colorHSV);
									intent3.putExtra("initialColor", colorHSV);
									intent3.putExtra("alpha",
											mImageCanvas.mBgPaint.getAlpha());
									startActivityForResult(intent3, REQUEST_BG_COLOR);
									break;

								case 10:
									// Deletes the MediaStore row for each crop output listed in
									// tempFileList, one delete per path, logging any failure and
									// carrying on, and then closes the editor.
									for (String file: tempFileList) {
										try {
											getContentResolver()
												.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														MediaStore.Images.Media.DATA + "=?", new String[] { file });
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									finish();
									break;
								}
								
								dialog.dismiss();
							}
						}).show();
	}
	
	/**
	 * The sticker and speech-bubble dialogs share the static listener. The asset type the dialog
	 * reports decides whether a bubble is placed or a sticker bitmap is decoded.
	 */
	public void onClickAddSticker(View v) {
		// Make sure that drawings and mold are not enabled.
		disableMoldDrawingEffects();
		
		// Init sticker dialog with category.
		mStickerDialog = StickersDialog
				.newInstance("stickers");
		mAssetType = "stickers";
		setStickerListener();
		mStickerDialog.show(getSupportFragmentManager(), "TextAppDialog");
	}
	
	public void onClickAddSpeechBubble(View v) {
		// Make sure that drawings and mold are not enabled.
		disableMoldDrawingEffects();
		
		// Init speech bubble dialog with category.
		mStickerDialog = StickersDialog
				.newInstance("speechBubbles");
		mAssetType = "speechBubbles";
		setStickerListener();
		mStickerDialog.show(getSupportFragmentManager(), "TextAppDialog");
	}
	
	/**
	 * Flips take effect immediately and store the flip method's name in UndoParams, so Cancel
	 * calls it once more. Colour balance and colour mask run in tasks that keep the earlier bitmap
	 * for Cancel. Item 3 starts the red-eye preview on the selected image.
	 */
	public void onClickAnnotationMenu(View v) {
		// Make sure that drawing elements and mold are not enabled.
		disableMoldDrawingEffects();
		
				new AlertDialog.Builder(thisActivity)
				.setTitle(getString(R.string.image_annotation_menu))
				.setItems(R.array.image_annotation_menu,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing if there is no image selected.
								if (mRetainFragment.getSelectedImageIndex() == -1) {
									return;
								}
								ImageAnnotation annotation = ((ImageAnnotation) mRetainFragment.mAnnotations
										.get(mRetainFragment.getSelectedImageIndex()));
								// The annotation is fetched before the item is examined, so every
								// item acts on the image that was selected when the menu was
								// tapped.
								if (which == 0) {
									annotation.flipHorizontally();
									setButtonsEnabled(false);
									mApplyBtn.setVisibility(View.VISIBLE);
									mCancelBtn.setVisibility(View.VISIBLE);
									
									UndoParams params = new UndoParams(
											annotation).setMethod("flipHorizontally");
									
									mCancelBtn.setTag(params);
								} else if (which == 1) {
									annotation.flipVertically();
									setButtonsEnabled(false);
									mApplyBtn.setVisibility(View.VISIBLE);
									mCancelBtn.setVisibility(View.VISIBLE);
									
									UndoParams params = new UndoParams(
											annotation).setMethod("flipVertically");
									
									mCancelBtn.setTag(params);
								} else if (which == 2) {
									progressDialog = new ProgressDialog(
											thisActivity);
									progressDialog
											.setCanceledOnTouchOutside(false);
									progressDialog.setCancelable(false);
									progressDialog.show();
									// Use AsyncTask to avoid locking the UI.
									new AnnotationAutoColorBalanceTask().execute();
								} else if (which == 3 ) {
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED))
										Toast.makeText(MainActivity.this,
												"Function unavailable without SD-card", Toast.LENGTH_LONG).show();
									else {
									fixEyesImageAnnotation = (ImageAnnotation) mRetainFragment.mAnnotations
											.get(mRetainFragment.getSelectedImageIndex());
									showRedEyesPreview(0, 0);
									}
								} else if (which == 4) { // Set color mask.
									Intent intent2 = new Intent(
											getApplicationContext(),
											ColorPickerActivity.class);
									intent2.putExtra("caption",
											"Select color");
									intent2.putExtra("initialColor", annotation.colorMask);
									intent2.putExtra(
											"alpha",
											255);
									startActivityForResult(intent2, REQUEST_ANNOTATION_COLOR_MASK);
								}
								dialog.dismiss();
							}
						}).show();
	}
	
	/**
	 * Mold is always switched off first. The brush tools and the order buttons are shown when
	 * drawing turns on and hidden when it turns off.
	 */
	public void onClickEnableDrawing(View v) {
		// Make sure that none of the image annotations is selected.
		mRetainFragment.deselectAll();

		// Disable mold when drawing is enabled.
		mImageCanvas.shouldMold = false;
		mImageCanvas.invalidate();
		mMoldBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_emoticon_disabled));
		mMoldLevelSeekBar.setVisibility(View.GONE);
		mUndoMoldBtn.setVisibility(View.GONE);
		mRedoMoldBtn.setVisibility(View.GONE);

		if (mImageCanvas.shouldDraw) {
			mEnableDrawingBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_brush_disabled));
			mDrawingColorBtn.setVisibility(View.GONE);
			mLineWidthBtn.setVisibility(View.GONE);
			mBrushStyleBtn.setVisibility(View.GONE);
			mEraseBtn.setVisibility(View.GONE);
			mBrushUndoBtn.setVisibility(View.GONE);
			mBrushRedoBtn.setVisibility(View.GONE);
			mMoveTopButton.setVisibility(View.GONE);
			mMoveBottomButton.setVisibility(View.GONE);

		} else {
			mEnableDrawingBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_brush));
			mDrawingColorBtn.setVisibility(View.VISIBLE);
			mLineWidthBtn.setVisibility(View.VISIBLE);
			mBrushStyleBtn.setVisibility(View.VISIBLE);
			mEraseBtn.setVisibility(View.VISIBLE);
			mBrushUndoBtn.setVisibility(View.VISIBLE);
			mBrushRedoBtn.setVisibility(View.VISIBLE);
			mMoveTopButton.setVisibility(View.VISIBLE);
			mMoveBottomButton.setVisibility(View.VISIBLE);
		}
		// The flag flips last, so the branch above tested the state from before the tap.
		mImageCanvas.shouldDraw = !mImageCanvas.shouldDraw;
	}
	
	public void onClickDrawingColor(View v) {
		Intent drawingColorIntent = new Intent(
				getApplicationContext(), ColorPickerActivity.class);
		drawingColorIntent.putExtra("caption",
				"Select a color to draw");

		// Convert the color to an HSVColor array.
		float[] colorHSV = new float[3];
		Color.colorToHSV(mImageCanvas.drawingPaint.getColor(),
				colorHSV);
		drawingColorIntent.putExtra("initialColor", colorHSV);
		drawingColorIntent.putExtra("alpha",
				mImageCanvas.drawingPaint.getAlpha());
		startActivityForResult(drawingColorIntent,
				REQUEST_DRAWING_COLOR);
	}
	
	public void onClickDrawingLineWidth(View v) {
		CharSequence[] lineWidthArray = new CharSequence[25];
		for (int i = 0; i < 25; i++) {
			lineWidthArray[i] = Integer
					.toString(i + 1);
		}

		AlertDialog.Builder lwbuilder = new AlertDialog.Builder(
				MainActivity.this);
		lwbuilder
				.setTitle("Select line width:")
				.setItems(lineWidthArray,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {

								mImageCanvas.drawingPaint
										.setStrokeWidth(1 + which);
							}
						});
		lwbuilder.show();
	}
	
	public void onClickBrushStyle(View v) {
		mBrushChooser.getTheDialog().show();
	}
	
	/**
	 * Moves all paths, widths and colours into the undone lists and sets shouldUndoAll, so the
	 * next undo restores everything at once. The bitmap cached under imagePath is removed, and
	 * undo decodes it again from that file.
	 */
	public void onClickErase(View v) {
		shouldUndoAll = true;
		
		mRetainFragment.mUndoneLineWidth.clear();
		mRetainFragment.mUndonePath.clear();
		mRetainFragment.mUndonePathColors.clear();
		mRetainFragment.mUndoneLineWidth
				.addAll(mRetainFragment.mLineWidth);
		mRetainFragment.mUndonePath
				.addAll(mRetainFragment.mPath);
		mRetainFragment.mUndonePathColors
				.addAll(mRetainFragment.mPathColors);
		mRetainFragment.mLineWidth.clear();
		mRetainFragment.mPath.clear();
		mRetainFragment.mPathColors.clear();	
		
		if (mRetainFragment.imagePath != null) {
			mRetainFragment.mRetainedCache.remove(mRetainFragment.imagePath);
		}
		
		mImageCanvas.invalidate();
	}
	
	
	/**
	 * True after Erase until the next undo. Redo is refused while it is set, so the erased paths
	 * cannot be pushed back one at a time.
	 */
	private boolean shouldUndoAll;
	
	/**
	 * mPath, mLineWidth and mPathColors are parallel lists, and each undo moves the last entry of
	 * all three into the undone lists, so the three must always hold the same number of entries.
	 */
	public void onClickBrushUndo(View v) {
		if (shouldUndoAll) {
			mRetainFragment.mPath.addAll(mRetainFragment.mUndonePath);
			mRetainFragment.mLineWidth.addAll(mRetainFragment.mUndoneLineWidth);
			mRetainFragment.mPathColors.addAll(mRetainFragment.mUndonePathColors);
			mRetainFragment.mUndoneLineWidth.clear();
			mRetainFragment.mUndonePath.clear();
			mRetainFragment.mUndonePathColors.clear();
			if (mRetainFragment.imagePath != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(mRetainFragment.imagePath);
				mRetainFragment.mRetainedCache.put(mRetainFragment.imagePath, bitmap);				
			}
			shouldUndoAll = false;
			mImageCanvas.invalidate();
		} else {
			if (mRetainFragment.mPath.size() > 0) {
				mRetainFragment.mUndonePath.add(mRetainFragment.mPath
						.remove(mRetainFragment.mPath.size() - 1));
				mRetainFragment.mUndoneLineWidth.add(mRetainFragment.mLineWidth
						.remove(mRetainFragment.mLineWidth.size() - 1));
				mRetainFragment.mUndonePathColors.add(mRetainFragment.mPathColors.remove(mRetainFragment.mPathColors.size()-1));
				mImageCanvas.invalidate();
			} else {
				toast("Nothing to undo", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Redo moves the last entry of each undone list back, in the same parallel order that undo
	 * used.
	 */
	public void onClickBrushRedo(View v) {
		if (mRetainFragment.mUndonePath.size() > 0 && !shouldUndoAll) {
			mRetainFragment.mPath.add(mRetainFragment.mUndonePath
					.remove(mRetainFragment.mUndonePath.size() - 1));
			mRetainFragment.mLineWidth
					.add(mRetainFragment.mUndoneLineWidth
							.remove(mRetainFragment.mUndoneLineWidth
									.size() - 1));
			mRetainFragment.mPathColors.add(mRetainFragment.mUndonePathColors.remove(mRetainFragment.mUndonePathColors.size()-1));
			mImageCanvas.invalidate();
		} else {
			toast("Nothing to redo", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Turning on mold deselects annotations and switches drawing off first. The mold slider and
	 * its undo and redo buttons are shown only while mold is on.
	 */
	public void onClickMold(View v) {
		// Deselect all annotations.
		mRetainFragment.deselectAll();

		mImageCanvas.invalidate();

		mImageCanvas.shouldDraw = false;
		mEnableDrawingBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_brush_disabled));
		mDrawingColorBtn.setVisibility(View.GONE);
		mLineWidthBtn.setVisibility(View.GONE);
		mBrushStyleBtn.setVisibility(View.GONE);
		mEraseBtn.setVisibility(View.GONE);
		mBrushUndoBtn.setVisibility(View.GONE);
		mBrushRedoBtn.setVisibility(View.GONE);

		if (mImageCanvas.shouldMold) {
			mMoldBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_emoticon_disabled));
			mMoldLevelSeekBar.setVisibility(View.GONE);
			mUndoMoldBtn.setVisibility(View.GONE);
			mRedoMoldBtn.setVisibility(View.GONE);
		} else {
			mMoldBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_emoticon));
			mMoldLevelSeekBar.setVisibility(View.VISIBLE);
			mUndoMoldBtn.setVisibility(View.VISIBLE);
			mRedoMoldBtn.setVisibility(View.VISIBLE);
		}

		mImageCanvas.shouldMold = !mImageCanvas.shouldMold;
	}
	
	/**
	 * At least one mesh always stays, because undo runs only while more than one exists; with 3
	 * meshes, two undos are allowed.
	 */
	public void onClickMoldUndo(View v) {
		if (mRetainFragment.mVertsList.size() > 1) {
			mRetainFragment.mUndoneVertsList.add(mRetainFragment.mVertsList
					.remove(mRetainFragment.mVertsList.size() - 1));
			mImageCanvas.invalidate();
		} else {
			toast("Nothing to undo", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Redo is possible only after a mesh undo. Apply clears the undone list, so nothing can be
	 * redone across an Apply.
	 */
	public void onClickMoldRedo(View v) {
		if (mRetainFragment.mUndoneVertsList.size() > 0) {
			mRetainFragment.mVertsList.add(mRetainFragment.mUndoneVertsList
					.remove(mRetainFragment.mUndoneVertsList.size() - 1));
			mImageCanvas.invalidate();
		} else {
			toast("Nothing to redo", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Reverts the last red-eye change on the preview and hides the button until
	 * showmUndoBtnRedEyes is called again.
	 */
	public void onClickUndoRedEyes(View v) {
		if (previewAnnotation != null) {
			previewAnnotation.undoRedEyes();
			mUndoBtnRedEyes.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With no tags set, the pending "temp" bitmap is promoted. If a background path exists or a
	 * crop mesh is pending, it is stored under mBgImgPathTemp as the new background; otherwise it
	 * replaces the main image entry. Only the latest mold mesh is kept after that. With an
	 * UndoParams tag, the saved earlier state is discarded instead.
	 */
	public void onClickApply(View v){
		// Re-enable the buttons
		setButtonsEnabled(true);

		// Hide apply/cancel buttons.
		
		mApplyBtn.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);
		
		// remove() reports evicted as false here, so dropping the old entries does not recycle
		// their bitmaps, and the "temp" bitmap stays valid under its new key.
		if(mApplyBtn.getTag() == null && mCancelBtn.getTag() == null) {
			// Delete old background from cache.
			if (mRetainFragment.mBgImgPath != null || shouldDeleteMesh) {
				if(mRetainFragment.mBgImgPath != null) {
					mRetainFragment.mRetainedCache.remove(mRetainFragment.mBgImgPath);
				}
				mRetainFragment.mBgImgPath = mBgImgPathTemp;
				// This is used when cropping or changing gallery.
				mRetainFragment.mRetainedCache.put(mRetainFragment.mBgImgPath,
						mRetainFragment.mRetainedCache.get("temp"));
				shouldDeleteMesh = false;
			} else {
				// Delete old main bitmap from cache.
				if (mRetainFragment.mMainImgPath != null) {
					mRetainFragment.mRetainedCache.remove(mRetainFragment.mMainImgPath);
				}
				if (mRetainFragment.mMainImgPath != null && mRetainFragment.mRetainedCache.get("temp") != null) {
					mRetainFragment.mRetainedCache.put(mRetainFragment.mMainImgPath,
							mRetainFragment.mRetainedCache.get("temp"));
				}
			}
			
			
			mRetainFragment.mRetainedCache.remove("temp");
			// Keep only the most recent mold mesh.
			float[] tempArry = mRetainFragment.mVertsList.get(mRetainFragment.mVertsList.size() - 1);
			mRetainFragment.mVertsList = new ArrayList<float[]>();
			mRetainFragment.mUndoneVertsList = new ArrayList<float[]>();
			mRetainFragment.mVertsList.add(tempArry);
			mImageCanvas.onBackgroundSelected();
			mImageCanvas.invalidate();
		} else if(mCancelBtn.getTag() != null && mCancelBtn.getTag() instanceof UndoParams) {
			((UndoParams) mCancelBtn.getTag()).remove();
		} else {
			mApplyBtn.setTag(null);
			mCancelBtn.setTag(null);
		}
		
		
	}
	
	/**
	 * Drops the "temp" bitmap, forgets mBgImgPath if its bitmap is no longer cached, removes a
	 * mesh built for a crop preview, redraws, and finally restores any values saved in an
	 * UndoParams tag.
	 */
	public void onClickCancel(View v) {
		// Re-enable the buttons
		setButtonsEnabled(true);

		// Hide apply/cancel buttons.
		mApplyBtn.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);

		// Delete altered cropped background from cache
		mRetainFragment.mRetainedCache.remove("temp");
		
		// Delete old background path if older version of cropped BG was deleted from cache
		if (mRetainFragment.mBgImgPath != null) {
			// Clearing the path makes later lookups, such as those in the colour tasks, fall back
			// to mMainImgPath.
			if (mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath) == null) {
				mRetainFragment.mBgImgPath = null;
			}
		}


		// Remove the most recently constructed mesh.
		if (shouldDeleteMesh) {
			mRetainFragment.mVertsList
					.remove(mRetainFragment.mVertsList.size() - 1);
			shouldDeleteMesh = false;
		}
		mImageCanvas.onBackgroundSelected();
		mImageCanvas.invalidate();
		
		if(mCancelBtn.getTag() != null && mCancelBtn.getTag() instanceof UndoParams) {
			((UndoParams) mCancelBtn.getTag()).apply();
		}
		
		// After the background changes back, the border bitmaps are scaled again to match it.
		if (mImageCanvas.mBorder != null) {
			mImageCanvas.mBorder.scaleBitmaps();
		}
		
	}
	
	/**
	 * In drawing mode this sets whether paths are drawn above the annotations, which saveMods
	 * writes as DrawPathsOnTop. Otherwise it moves the selected annotation to the top.
	 */
	public void onClickMoveToTop(View v) {
		// if we're drawing, then set the path top on top
		if (mImageCanvas.shouldDraw == true) {
			mImageCanvas.drawOnTopOfAll = true;
			mImageCanvas.invalidate();
		} else {
			mRetainFragment.moveTopSelected();
		}
	}
	
	public void onClickMoveToBottom(View v) {
		if (mImageCanvas.shouldDraw == true) {
			mImageCanvas.drawOnTopOfAll = false;
			mImageCanvas.invalidate();
		} else {
			mRetainFragment.moveBottomSelected();
		}
	}
	
	/**
	 * Dispatches by comparing v with each button field and calling the matching onClick* method.
	 */
	@Override
	public void onClick(View v) {
		System.gc();
		// Hide any existing Red Eyes preview if user switches tool.
		if(v != mUndoBtnRedEyes)
			hideRedEyesPreview();
		
		boolean portrait = mToolbarLayout.getTag().equals("landscape") ? false : true;

		if (v == mLock) {
			// Lock the mod file, or unlock it if already locked
			onClickLock(v);
		}
		
		if (v == mAddTextButton) {
			// Place a new text annotation.
			onClickAddText(v);
		}
		
		if (v == mAddImageButton) {
			// Add image button.
			onClickAddImage(v);
		}
		if (v == mSelectBorderButton) {
			// Select border button.
			onClickSelectBorder(v);
		}
		if (v == mCloseToolbarButton) {
			// Close the toolbar.
			onClickCloseToolbar(v);
		}
		
		if (v == mFontColorBtn) {
			// Font color button.
			onClickFontColor(v);
		}
		if (v == mBackGroundColorBtn) {
			// Background color button.
			onClickBackgroundColor(v);
		}
		
		if (v == mFontSizeBtn) {
			// Font size button.
			onClickFontSize(v);
		}
		
		if (v == backgroundMenuBtn) {
			// Background menu button.
			onClickBackgroundMenu(v);
		}
		
		if (v == mAddStickerButton) {
			// Add sticker button.
			onClickAddSticker(v);
		}
		
		if (v == mAddSpeechBubbleButton) {
			// Add speech bubble button.
			onClickAddSpeechBubble(v);
		}
		
		if (v == mImageAnnotationMenuBtn) {
			// Show sub-menu for image annotation.
			onClickAnnotationMenu(v);
		}
		
		if (v == mEnableDrawingBtn) {
			// Enable drawing button.
			onClickEnableDrawing(v);
		}
		
		if (v == mDrawingColorBtn) {
			// Set drawing color.
			onClickDrawingColor(v);
		}
		
		if (v == mLineWidthBtn) {
			// Set line width. Line width is between 1 to 25 pixels.
			onClickDrawingLineWidth(v);
		}
		
		if (v == mBrushStyleBtn) {
			// Set brush style.
			onClickBrushStyle(v);
		}
		if (v == mEraseBtn) {
			// Erase drawing.
			onClickErase(v);
		}
		
		if (v == mBrushUndoBtn) {
			// Undo.
			onClickBrushUndo(v);
		}
		
		if (v == mBrushRedoBtn) {
			// Redo.
			onClickBrushRedo(v);
		}

		if (v == mMoldBtn) {
			// Enable mold.
			onClickMold(v);
		}
		
		if (v == mUndoMoldBtn) {
			// Undo mold effect.
			onClickMoldUndo(v);
		}
		
		if (v == mRedoMoldBtn) {
			// Redo mold effect.
			onClickMoldRedo(v);
		}
		
		if (v == mUndoBtnRedEyes) {
			// Undo red eyes annotation on preview window
			onClickUndoRedEyes(v);
		}
		
		if (v == mApplyBtn) {
			onClickApply(v);
		}
		
		if (v == mCancelBtn) {
			onClickCancel(v);
		}
		
		if (v == mMoveTopButton) {
			// Move select drawing to top.
			onClickMoveToTop(v);
		}
		
		if (v == mMoveBottomButton) {
			// Move selected drawing to bottom.
			onClickMoveToBottom(v);
		}
	}

	/**
	 * Hiding the keyboard also ends a typing session: if typed is set, one sendUpdate goes out and
	 * the flag is cleared.
	 */
	public void toggleKeyBoard(boolean show) {
		if (show == true) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(mImageCanvas.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mImageCanvas.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if (typed == true) {
				sendUpdate();
				typed = false;
			}
		}
	}

	/**
	 * Path picked or cropped in onActivityResult. onClickApply promotes it to mBgImgPath.
	 */
	private String mBgImgPathTemp;
	/**
	 * Set when a "temp" background has been placed. Cancel then removes the mesh built for it, and
	 * Apply promotes the "temp" bitmap.
	 */
	private boolean shouldDeleteMesh = false;

	/**
	 * The first sendUpdate under a full lock clears this; after that, sendUpdate returns at once
	 * while the lock stays on.
	 */
	boolean repeatUpdate = true;

	/**
	 * Only RESULT_OK results are handled, so a cancelled picker or colour dialog changes nothing.
	 * The case labels match the request codes above.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // Image load from SD-card.
				// Resolves the picked URI to a file path through the DATA column. For two provider
				// prefixes the content is copied into Downloads by getTempImagePath instead, and
				// the resulting path is then loaded as the new main image (task "0").
				Uri photoUri = data.getData();
				// Get the cursor
				Cursor cursor = getContentResolver().query(photoUri,
						new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				mBgImgPathTemp = cursor.getString(columnIndex);
				
				// Rewrites one provider authority into another so that the prefix check below
				// matches it.
				if (photoUri.toString().startsWith("content://com.android.gallery3d.provider")) {
					
					photoUri = Uri.parse(photoUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
				}
				
				
				if (photoUri.toString().startsWith("content://com.google.android.gallery3d")) {
					mBgImgPathTemp = getTempImagePath(photoUri, columnIndex, "content://com.google.android.gallery3d");
				}else{
					mBgImgPathTemp = cursor.getString(columnIndex);
				}
				
				if (photoUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
					mBgImgPathTemp = getTempImagePath(photoUri, columnIndex, "content://com.google.android.apps.photos.content");
				}


				cursor.close();

				// Show profile background menu button.
				toggleToolBar(true, false);

				// Load bitmap from file path.
				new BitmapWorkerTask().execute(new String[] { mBgImgPathTemp, "0"});
				
				break;
			case 1: // Insert image picked from the gallery.
				// Create image bitmap to be added to canvas.
				Uri tempImageUri = data.getData();

				// Some pickers return the URI in the action string rather than as data, so the
				// action is parsed when getData is null.
				if(tempImageUri == null){
					tempImageUri = Uri.parse(data.getAction());
				}

				String path = "";
				
				cursor = null;
				
				// This request is for photos picked from the gallery.
				if (tempImageUri != null) {
					cursor = getContentResolver()
							.query(tempImageUri,
									new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
									null, null, null);
					cursor.moveToFirst();
					columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					path = cursor.getString(columnIndex);
					
					if (tempImageUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
						path = getTempImagePath(tempImageUri, columnIndex, "content://com.google.android.apps.photos.content");
					}
					
					cursor.close();
				} else {
					Toast.makeText(this, "There is an error during image opening", Toast.LENGTH_SHORT).show();
					break;
				}

				// Decode and adjust image size.
				Options options = new Options();
				// Decodes at half resolution in RGB_565 and scales to half the window size
				// whatever the source proportions, for example 540x960 on a 1080x1920 window. The
				// result is saved as a PNG next to path_extra so an Image line in the mods file
				// can find it again.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 2;
				options.inPurgeable = true;
				Bitmap bitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeFile(path, options),
						(int) MainActivity.winw / 2,
						(int) MainActivity.winh / 2, true);
				// Save it on sdcard.
				path = path_extra + "_" + new Date().getTime() + ".png";
				// The save path is path_extra + "_" + millis + ".png", e.g. dir/base_<millis>.png
				// for path_extra dir/base. Task type "2" later rebuilds the same path from the
				// file name and path_extra's directory.
				FileOutputStream outsd = null;
				try {
					outsd = new FileOutputStream(path);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, outsd);
					outsd.close();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "There is an error during image opening", Toast.LENGTH_SHORT).show();
					break;
				} finally {
					closeQuietly(outsd);
				}

				// Load image bitmap to canvas.
				new BitmapWorkerTask().execute(new String[] { path, "1" });
				break;
			// The old colour and alpha are recorded for Cancel, the picked HSV colour and alpha
			// are applied, and an update is sent at once, before the user chooses Apply or Cancel.
			case 2: // Font Color
				if (mRetainFragment.getSelectedTextIndex() != -1) {
					TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations.get(mRetainFragment.getSelectedTextIndex()));
					
					UndoParams params = new UndoParams(
							annotation)
							.setAlpha(annotation.getFontPaint().getAlpha())
							.setColor(annotation.getFontPaint().getColor());
					
					int alpha = data.getExtras().getInt("alpha");
					int color = Color.HSVToColor(data.getExtras().getFloatArray("color"));
					annotation.getFontPaint().setColor(color);
					annotation.getFontPaint().setAlpha(alpha);

					mRetainFragment.updateColorButtons();
					mImageCanvas.invalidate();
					
					setButtonsEnabled(false);
					mApplyBtn.setVisibility(View.VISIBLE);
					mCancelBtn.setVisibility(View.VISIBLE);
					mCancelBtn.setTag(params);

					sendUpdate();
				}
				break;
			case 3: // Background color
				if (mRetainFragment.getSelectedTextIndex() != -1) {
					
					TextAnnotation annotation = ((TextAnnotation) mRetainFragment.mAnnotations.get(mRetainFragment.getSelectedTextIndex()));
					
					UndoParams params = new UndoParams(
							annotation)
							.setBgalpha(annotation.getBackgroundPaint().getAlpha())
							.setBgcolor(annotation.getBackgroundPaint().getColor());
					
					int alpha = data.getExtras().getInt("alpha");
					int color = Color.HSVToColor(data.getExtras().getFloatArray("color"));
					annotation.getBackgroundPaint().setColor(color);
					annotation.getBackgroundPaint().setAlpha(alpha);

					mRetainFragment.updateColorButtons();
					mImageCanvas.invalidate();
					
					setButtonsEnabled(false);
					mApplyBtn.setVisibility(View.VISIBLE);
					mCancelBtn.setVisibility(View.VISIBLE);
					mCancelBtn.setTag(params);

					sendUpdate();
				}
				break;
			// The crop output path is decoded into the cache under "temp", added to tempFileList
			// and shown through task "5"; Apply later stores it under mBgImgPathTemp. If no path
			// can be read, a bitmap in the "data" extra is cached under mBgImgPath instead. With
			// neither, Cancel is clicked in code to reset the buttons.
			case 4: // Crop image - load image from SD-card.
				// Show apply/cancel buttons.
				mCancelBtn.setVisibility(View.VISIBLE);
				mApplyBtn.setVisibility(View.VISIBLE);
				setButtonsEnabled(false);

				String cropImgPath = mRetainFragment.mBgImgPath;
				cursor = null;
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Uri tempUri = data.getData();
					if (tempUri == null)
						tempUri = Uri.parse(data.getAction());
					cursor = getContentResolver().query(tempUri,
							filePathColumn, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToFirst();
					mBgImgPathTemp = cursor.getString(column_index);

					// Cache background image.
					Bitmap tempBitmap = BitmapFactory.decodeFile(mBgImgPathTemp);
					// addBitmapToMemoryCache leaves an existing key alone, so this relies on the
					// last Apply or Cancel having removed "temp".
					addBitmapToMemoryCache("temp", tempBitmap);
					tempFileList.add(cursor.getString(column_index));
					// Update image canvas.
					new BitmapWorkerTask().execute(new String[]{"temp", "5"});

				} catch (Exception e) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// We didnt get Uri - probably the PlusPhotoEditor -
						// get the uuencoded bitmap data from extras.
						Bitmap tempPhoto = (Bitmap) extras.getParcelable("data");
						// Here too the bitmap is stored only if mBgImgPath has no cached entry
						// yet.
						addBitmapToMemoryCache(mRetainFragment.mBgImgPath, tempPhoto);
						
						// Update image canvas.
						new BitmapWorkerTask().execute(new String[]{mRetainFragment.mBgImgPath, "0"});
					} else {
						Toast.makeText(this, "There was an error loading cropped image." , Toast.LENGTH_LONG).show();
						mCancelBtn.performClick();
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}

				break;
			// The DATA column is looked up only to get its index. For one provider prefix the
			// image is copied to a local file, and the crop intent then points at that file. The
			// crop result comes back as request 9, with the same fallbacks as the background crop.
			case 5: // Image picked for cropping into a new image annotation.
				
				// Get image file path.
				
				photoUri = data.getData();
				String[] projection = new String[] { android.provider.MediaStore.Images.ImageColumns.DATA };
				cursor = getContentResolver().query(photoUri, projection,
						null, null, null);
				cursor.moveToFirst();
				columnIndex = cursor.getColumnIndex(projection[0]);
				cursor.close();
				String imageFilePath = null;

				if (photoUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
					imageFilePath = getTempImagePath(photoUri, columnIndex, "content://com.google.android.apps.photos.content");
				}

				if (imageFilePath != null) {
					photoUri = Uri.fromFile(new File(imageFilePath));
				}

				try {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(photoUri, "image/*");
					
					intent.putExtra("crop", "true");
					intent.putExtra("return-data", false);
					intent.setComponent(new ComponentName("com.google.android.apps.plus",
							    "com.google.android.apps.photoeditor.fragments.PlusCropActivity"));
					startActivityForResult(intent, REQUEST_GALLERY_CROPPED_ANNOTATION2);
					
				} catch (ActivityNotFoundException ex) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(photoUri, "image/*");
					intent.putExtra("crop", "true");
					
					if (getPackageManager()
							.queryIntentActivities(
									intent,
									PackageManager.MATCH_DEFAULT_ONLY)
							.size() > 1) {
						ResolveInfo info = getPackageManager()
								.queryIntentActivities(
										intent,
										PackageManager.MATCH_DEFAULT_ONLY)
								.get(1);

						android.content.pm.ActivityInfo activityInfo = info.activityInfo;
						intent.setClassName(
								activityInfo.packageName,
								activityInfo.name);
					}

					startActivityForResult(intent, REQUEST_GALLERY_CROPPED_ANNOTATION2);
				} catch (java.lang.SecurityException e) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(photoUri, "image/*");
					intent.putExtra("crop", "true");
					
					if (getPackageManager()
							.queryIntentActivities(
									intent,
									PackageManager.MATCH_DEFAULT_ONLY)
							.size() > 1) {
						ResolveInfo info = getPackageManager()
								.queryIntentActivities(
										intent,
										PackageManager.MATCH_DEFAULT_ONLY)
								.get(1);

						android.content.pm.ActivityInfo activityInfo = info.activityInfo;
						intent.setClassName(
								activityInfo.packageName,
								activityInfo.name);
					}

					startActivityForResult(intent, REQUEST_GALLERY_CROPPED_ANNOTATION2);
				}
						
				break;
			// The picked colour becomes the canvas mask, and MakeColorMask builds the masked
			// "temp" background behind a progress dialog that cannot be cancelled.
			case 6: // Color mask
				mImageCanvas.colorMask = data.getExtras().getFloatArray("color");
				// Create progress dialog.
				progressDialog = new ProgressDialog(
						thisActivity);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				mApplyBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.VISIBLE);
				setButtonsEnabled(false);

				new MakeColorMask().execute();
				break;

			// The drawing colour takes effect at once, with no Apply step.
			case 7: // Set Drawing Color
				int alpha = data.getExtras().getInt("alpha");
				int color = Color.HSVToColor(data.getExtras().getFloatArray("color"));

				mImageCanvas.drawingPaint.setColor(color);
				mImageCanvas.drawingPaint.setAlpha(alpha);

				break;

			case 8: // Background color.
				mImageCanvas.mBgPaint.setColor(Color.HSVToColor(data.getExtras().getFloatArray("color")));
				mImageCanvas.mBgPaint.setAlpha(data.getExtras().getInt("alpha"));
				mImageCanvas.invalidate();

				break;
				
				
			// Loads the cropped file as a new image annotation (task "1"). The third argument
			// "temp" forces a fresh decode, and the path goes into tempFileList so saveMods leaves
			// this annotation out.
			case 9: // Cropped image for a new image annotation.
				if (data.getData() == null && data.getAction() == null) {
					Toast.makeText(this, "There is an error during image opening", Toast.LENGTH_SHORT).show();
					return;
				}
				Uri tempImageUri2 = data.getData();
				if(tempImageUri2 == null){
					tempImageUri2 = Uri.parse(data.getAction());
				}
				
				if (tempImageUri2 != null) {
					cursor = getContentResolver()
							.query(tempImageUri2,
									new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
									null, null, null);
					cursor.moveToFirst();
					columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					String imageFilePathLocal = cursor.getString(columnIndex);
					cursor.close();
					
					tempFileList.add(imageFilePathLocal);

					// Load bitmap from file path.
					new BitmapWorkerTask().execute(new String[] { imageFilePathLocal, "1", "temp"});
				} else {
					Toast.makeText(this, "There is an error during image opening", Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			// Precondition: an image annotation is selected. Its mask is set here, and
			// AnnotationColorMaskTask applies it.
			case 10:
				
				// Create progress dialog.
				progressDialog = new ProgressDialog(
						thisActivity);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				ImageAnnotation annotation = ((ImageAnnotation) mRetainFragment.mAnnotations
						.get(mRetainFragment.getSelectedImageIndex()));
				annotation.colorMask = data.getExtras().getFloatArray("color");
				
				new AnnotationColorMaskTask().execute();
				break;
			}
		}
	}

	/**
	 * Adds a bitmap to memory cache. It is safe to append already cached
	 * bitmaps to memory cache.
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Safety checks...
		if (key == null) {
			// A null key, a null bitmap or a cache already released by onPause makes the call do
			// nothing.
			return;
		}

		if (bitmap == null) {
			return;
		}

		if (mMemoryCache == null) {
			return;
		}

		// Add to cache only if not already cached.
		if (getBitmapFromMemCache(key) == null) {
			// An existing key is left as it is, so callers that replace an entry must remove it
			// first, as Apply and Cancel do for "temp".
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Reads a bitmap from memory cache.
	 * 
	 * @param key
	 *            The unique identifier for the bitmap. (The file path used as
	 *            key in the cache.)
	 * @return Bitmap, if found in cache, otherwise null.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		// Returns null for a null key and after onPause has released the cache.
		if (mMemoryCache != null && key != null) {
			return mMemoryCache.get(key);
		}

		return null;
	}
	
	/**
	 * A slow show fades the toolbar from alpha 0 to 0.75 over 500 ms, while a quick show only
	 * makes it visible. The views are made visible before the fade starts, so the end listener
	 * only sets visibility again.
	 */
	@SuppressLint("NewApi")
	public void toggleToolBarOn(boolean quick) {
		if (quick == false && Build.VERSION.SDK_INT >= 11) {
			mToolbarLayout.setAlpha(0.0f);
		}
		
		mToolbarLayout.setVisibility(View.VISIBLE);
		mBrightnessSeekbar.setVisibility(View.VISIBLE);
		if (quick == false && Build.VERSION.SDK_INT >= 11) {
			mToolbarLayout.animate().setDuration(500).alpha(0.75f).setListener(new AnimatorListenerAdapter() { 
				@Override 
				public void onAnimationEnd(Animator animation) { 
					mToolbarLayout.setVisibility(View.VISIBLE);
					mBrightnessSeekbar.setVisibility(View.VISIBLE);
				} 
			});

		}
	}
	
	/**
	 * Returns early when the toolbar is already in the requested state, unless quick is true,
	 * which forces the views to be set again. The state is stored in the fragment so it survives
	 * rotation, and hiding also deselects all annotations.
	 */
	@SuppressLint("NewApi")
	public void toggleToolBar(boolean isShow, boolean quick) {
		if (mRetainFragment.mToolBarShown == isShow && quick == false) {
			return;
		}

		mRetainFragment.mToolBarShown = isShow;
		if (isShow) {
			toggleToolBarOn(quick);
		} else {
			mRetainFragment.deselectAll();
			if (quick == false && Build.VERSION.SDK_INT >= 11) {

				// fade animation
				mToolbarLayout.setAlpha(1.0f);
				// After the 200 ms fade the views are hidden and alpha is set back to 0.75, which
				// a later quick show keeps.
				mToolbarLayout.animate().setDuration(200).alpha(0.0f).setListener(new AnimatorListenerAdapter() { 
					@Override 
					public void onAnimationEnd(Animator animation) { 
						mToolbarLayout.setVisibility(View.GONE);
						mBrightnessSeekbar.setVisibility(View.GONE);
						mToolbarLayout.setAlpha(0.75f);
					}
				});

			} else {
				mToolbarLayout.setVisibility(View.GONE);
				mBrightnessSeekbar.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= 11){
					mToolbarLayout.setAlpha(1.0f);
				}
			}
		}
	}

	/**
	 * Copies the content behind photoUri into the external Downloads folder and returns that
	 * file's path, or null when columnIndex is -1 or the copy fails. The name is the URI's last
	 * segment plus .jpg, so .../media/42 becomes Downloads/42.jpg. URIs starting with searchString
	 * are opened through the content resolver, and all others as a URL.
	 */
	private String getTempImagePath(Uri photoUri, int columnIndex, String searchString) {
		if (columnIndex != -1) {

			File outputDir = new File(Environment.getExternalStorageDirectory() +
					File.separator + Environment.DIRECTORY_DOWNLOADS);

			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			// Output file for image grab
			File outputFile = new File(outputDir, photoUri.toString().substring(photoUri.toString().lastIndexOf("/")) + ".jpg");

			InputStream in = null;
			OutputStream outputStream = null;
			try {
				if (photoUri.toString().startsWith(searchString)) {
					in = getContentResolver().openInputStream(photoUri);
				} else {
					in = new URL(photoUri.toString()).openStream();
				}
				outputStream = new FileOutputStream(outputFile);

				int read = 0;
				byte[] bytes = new byte[1024];

				// Copies through a 1 KB buffer until read returns -1.
				while ((read = in.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				outputStream.close();
				
				return outputFile.getPath();


			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "Can't load image", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} finally {
				closeQuietly(in);
				closeQuietly(outputStream);
			}
		} 
		return null;
	}

	/**
	 * arg[0] is a path, a cache key or a mods line and arg[1] the task type; an optional arg[2] of
	 * "temp" forces a fresh decode for the crop and default branches. doInBackground reuses or
	 * decodes a bitmap and caches it under key, and onPostExecute places it on the canvas
	 * according to the type.
	 */
	class BitmapWorkerTask extends AsyncTask<String, String, Bitmap> {
		String key, taskType;
		float percentageX, percentageY, percentageWidth, percentageHeight, rotation, oldHeight, oldWidth;
		private String assetType;

		String owner;
		
		/**
		 * Callers pass these values as plain literals, for example "2" from loadMods for Image
		 * lines and "4" for Sticker lines.
		 */
		public static final String MAIN_IMG_TASK = "0";
		public static final String INSERTED_IMG_TASK = "1";
		public static final String LOADED_FROM_FILE_TASK = "2";
		public static final String LOADED_FROM_ASSET = "3";
		public static final String LOADED_FROM_ASSET_STICKER_TASK = "4";
		public static final String CROP_IMG_TASK = "5";
		/**
		 * errorAppear is set only when a main-image load fails. isPreloadMods makes onPostExecute
		 * call loadMods.
		 */
		boolean errorAppear, isPreloadMods;

		/**
		 * -1 marks placement values that did not come from a mods line.
		 */
		public BitmapWorkerTask(){
			key = ""; 
			percentageX = percentageY = percentageWidth = percentageHeight = rotation = -1;
			oldWidth = oldHeight = -1;
			owner = "";
		}
		
		/**
		 * assetType is the assets folder, such as stickers, that key is opened from.
		 */
		public BitmapWorkerTask(String assetType) {
			key = ""; 
			percentageX = percentageY = percentageWidth = percentageHeight = rotation = -1;
			oldWidth = oldHeight = -1;
			owner = "";
			this.assetType = assetType;
		}
		
		public BitmapWorkerTask(boolean isPreloadMods) {
			key = ""; 
			percentageX = percentageY = percentageWidth = percentageHeight = rotation = -1;
			oldWidth = oldHeight = -1;
			owner = "";
			this.isPreloadMods = isPreloadMods;
		}
		
		@Override
		protected Bitmap doInBackground(String... arg) {
			Bitmap bitmap;
			taskType = arg[1];

			// The asset is decoded in two passes: first only the bounds, to choose inSampleSize,
			// then the real decode from a reopened stream, because the first pass has already read
			// the stream.
			if (taskType.equals(LOADED_FROM_ASSET)) {
				key = arg[0];
				if (key == null) {
					return null;
				}

				bitmap = getBitmapFromMemCache(key);

				if (bitmap == null) {
					AssetManager assetManager = getAssets();
					InputStream inputStream;

					try {
						inputStream = assetManager.open(assetType + "/" + key);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(inputStream, null, options);

						options.inSampleSize = calculateInSampleSize(options);
						options.inJustDecodeBounds = false;

						inputStream.close();
						inputStream = assetManager.open(assetType + "/" + key);

						bitmap = BitmapFactory.decodeStream(inputStream, null,
								options);
						bitmap = getExifOrientation(key, bitmap);
						inputStream.close();

					} catch (IOException e) {
						this.publishProgress("There was an error loading the selected sticker.");
					}
				}

				// Check if the bitmap is really there to be used.
				if (bitmap == null) {
					this.publishProgress("There was an error loading the selected image.");
					if (taskType.equals(MAIN_IMG_TASK)) {
						errorAppear = true;
					}
					return null;
				}

				addBitmapToMemoryCache(key, bitmap);
			} else if (taskType.equals(LOADED_FROM_ASSET_STICKER_TASK)) {
				// Sticker lines hold x, y, width and height percentages, the earlier width and
				// height, and rotation at indexes 0 to 6, with the asset name at index 8.
				// parseFloat throws on a field that is not a number.
				String[] elements = arg[0].replace("Sticker:", "").split(",");
				this.percentageX = Float.parseFloat(elements[0]);
				this.percentageY = Float.parseFloat(elements[1]);
				this.percentageWidth = Float.parseFloat(elements[2]);
				this.percentageHeight = Float.parseFloat(elements[3]);
				this.oldWidth = Float.parseFloat(elements[4]);
				this.oldHeight = Float.parseFloat(elements[5]);
				this.rotation = Float.parseFloat(elements[6]);

				String path = elements[8];
				key = path;

				bitmap = getBitmapFromMemCache(key);

				if (bitmap == null) {
					try {
						bitmap = BitmapFactory.decodeStream(getAssets().open(assetType + "/" + key));
						bitmap = MainActivity.getExifOrientation(key, bitmap);
					} catch (IOException e) {
						this.publishProgress("There was an error loading the selected sticker.");
					}
				}
				
				// Check if the bitmap is really there to be used.
				if (bitmap == null) {
					this.publishProgress("There was an error loading the selected image.");
					if (taskType.equals(MAIN_IMG_TASK)) {
						errorAppear = true;
					}
					return null;
				}

				addBitmapToMemoryCache(key, bitmap);
			} else if (taskType.equals(LOADED_FROM_FILE_TASK)) {
				// Image lines hold x, y, width and height percentages, rotation, owner and path.
				// Only the path's file name is used, joined to path_extra's directory: path_extra
				// dir/base and path a/b/img.png give the key dir/img.png.
				String[] elements = arg[0].replace("Image:", "").split(",");
				this.percentageX = Float.parseFloat(elements[0]);
				this.percentageY = Float.parseFloat(elements[1]);
				this.percentageWidth = Float.parseFloat(elements[2]);
				this.percentageHeight = Float.parseFloat(elements[3]);
				this.rotation = Float.parseFloat(elements[4]);
				this.owner = elements[5];

				String path = elements[6];

				path = path.substring(path.lastIndexOf("/") + 1);

				key = path_extra.substring(0, path_extra.lastIndexOf("/"))
						+ "/" + path;

				bitmap = getBitmapFromMemCache(key);

				// Decoded with the same two passes: bounds first to choose the sample size, then
				// the pixels, followed by the EXIF rotation.
				if (bitmap == null) {
					Options options = new Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(key, options);

					options.inSampleSize = calculateInSampleSize(options);
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(key, options);
					bitmap = getExifOrientation(key, bitmap);
				}
				
				// Check if the bitmap is really there to be used.
				if (bitmap == null) {
					this.publishProgress("There was an error loading the selected image.");
					if (taskType.equals(MAIN_IMG_TASK)) {
						errorAppear = true;
					}
					return null;
				}

				addBitmapToMemoryCache(key, bitmap);
			} else if (taskType.equals(CROP_IMG_TASK)) {
				key = arg[0];
				if (key == null) {
					return null;
				}

				bitmap = null;
				if (arg.length == 3) {
					if (!arg[2].equals("temp")) {
						bitmap = getBitmapFromMemCache(key);
					} 
				} else {
					bitmap = getBitmapFromMemCache(key);
				}
				
				if (bitmap == null) {
					Options options = new Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(key, options);
					options.inSampleSize = calculateInSampleSize(options);
					options.inJustDecodeBounds = false;
					bitmap = getExifOrientation(key, BitmapFactory.decodeFile(key, options));

				}
				if (bitmap == null) {
					this.publishProgress("There was an error loading the cropped image.");
					return null;
				}
				addBitmapToMemoryCache(key, bitmap);
			} else {
				key = arg[0];
				if (key == null) {
					return null;
				}

				bitmap = null;
				if (arg.length == 3) {
					if (!arg[2].equals("temp")) {
						bitmap = getBitmapFromMemCache(key);
					} 
				} else {
					bitmap = getBitmapFromMemCache(key);
				}

				if (bitmap == null) {
					Options options = new Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(key, options);
					options.inSampleSize = calculateInSampleSize(options);
					options.inJustDecodeBounds = false;

					bitmap = BitmapFactory.decodeFile(key, options);
		
					if (bitmap != null) {
						bitmap = getExifOrientation(key, bitmap);
					}
				}
				// Check if the bitmap is really there to be used.
				if (bitmap == null) {
					this.publishProgress("There was an error loading the background image.");
					if(taskType.equals(MAIN_IMG_TASK)){
						errorAppear = true;
					}
					return null;
				}
				addBitmapToMemoryCache(key, bitmap);
				
				// For a new main image, cached entries for a different earlier background or main
				// path are dropped, the main path becomes key, and an existing background path is
				// pointed at key too, so later lookups find the new bitmap.
				if (taskType.equals(MAIN_IMG_TASK)) {
					if (mRetainFragment.mBgImgPath != null && mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath) != null) {
						// Image path has been changed, so the older one should be deleted.
						if (!mRetainFragment.mBgImgPath.equals(key)) {
							mRetainFragment.mRetainedCache.remove(mRetainFragment.mBgImgPath);
							mRetainFragment.mBgImgPath = null;
						}
					}
					
					// Image path has been changed, so the older one should be deleted.
					if (mRetainFragment.mMainImgPath != null && mRetainFragment.mRetainedCache.get(mRetainFragment.mMainImgPath) != null) {
						if (!mRetainFragment.mMainImgPath.equals(key)) {
							mRetainFragment.mRetainedCache.remove(mRetainFragment.mMainImgPath);
						}
					}
					
					mRetainFragment.mMainImgPath = key;
					if (mRetainFragment.mBgImgPath != null) {
						mRetainFragment.mBgImgPath = key;
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(MainActivity.this, values[0], Toast.LENGTH_SHORT).show();
		}

		/**
		 * Runs on the UI thread after doInBackground, so it is the only part of the task that
		 * touches views and the canvas.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			// When the bitmap is loaded into memory cache, add it to canvas as
			// background or image annotation.
			if (bitmap == null) {
				// When the first load fails and no main path is known, the toolbar is hidden.
				if (errorAppear == true && taskType.equals(MAIN_IMG_TASK) && mRetainFragment.mMainImgPath == null) {
					toggleToolBar(false, false);
				}
			} else {
				// Load bitmap to background.
				if (taskType.equals(MAIN_IMG_TASK) || taskType.equals(CROP_IMG_TASK)) {
					// A background bitmap (types "0" and "5") rebuilds the canvas background and a
					// fresh mold mesh, then shows the tools that need a background.
					mImageCanvas.onBackgroundSelected();
					mImageCanvas.constructMesh();
					if (key.equals("temp")) {
						shouldDeleteMesh = true;
					}
					
					if (mImageCanvas.mBorder != null) {
						mImageCanvas.mBorder.scaleBitmaps();
					}
					
					mBrowseButton.setVisibility(View.GONE);
					backgroundMenuBtn.setVisibility(View.VISIBLE);
					mEnableDrawingBtn.setVisibility(View.VISIBLE);
					mMoldBtn.setVisibility(View.VISIBLE);
					backgroundChanged = true;
				} else if (taskType.equals(INSERTED_IMG_TASK)) {
					// Inserted images, images from mods lines, assets and stickers each use the
					// addImage overload that matches the placement data they carry.
					mImageCanvas.addImageAnnotation(key, bitmap, "", MainActivity.self_owner);
				} else if (taskType.equals(LOADED_FROM_FILE_TASK)) {
					mImageCanvas.addImageFromFile(percentageX, percentageY, percentageWidth, percentageHeight, rotation, bitmap, key, owner);
				} else if (taskType.equals(LOADED_FROM_ASSET)) {
					mImageCanvas.addImageAnnotation(key, bitmap, assetType, MainActivity.self_owner);
				} else if (taskType.equals(LOADED_FROM_ASSET_STICKER_TASK)) {
					mImageCanvas.addImageAnnotation(key, bitmap, assetType, percentageX, percentageY, percentageWidth, 
						percentageHeight, oldWidth, oldHeight, rotation, MainActivity.self_owner);
				}
				
			}
			
			if(isPreloadMods) {
				loadMods();
			}

		}

		/**
		 * Calculates resampling size for bitmap. This is important for very
		 * large bitmap files that might exceed the memory limitations of the
		 * device.
		 * */
		private int calculateInSampleSize(Options options) {
			// Aims for a quarter of the screen in each direction, capped at the image size. For a
			// 1080x1920 screen and a 4000x3000 image, reqWidth is 270 and reqHeight 480, giving
			// max(round(3000/480)=6, round(4000/270)=15) = 15.
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;

			// Raw height and width of image
			int height = options.outHeight;
			int width = options.outWidth;

			// Target a quarter of the screen size, never more than the image itself.
			int reqWidth = Math.min(width, screenWidth / 4);
			int reqHeight = Math.min(height, screenHeight / 4);

			// An image no larger than a quarter screen in either direction is decoded at full
			// size.
			if (height <= reqHeight && width <= reqWidth) {
				return 1;
			}
			return Math.max(Math.round((float) height / reqHeight),
					Math.round((float) width / reqWidth));
		}
	}

	/**
	 * Static so that the static saveMods can report errors. It shows the toast through the latest
	 * instance.
	 */
	public static void toast(String msg, int duration) {
		Toast.makeText(thisActivity, msg, duration).show();
	}

	/**
	 * Closes c if it is not null and only logs an IOException, so it can be called in finally
	 * blocks on streams that may already be closed or were never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites the mods file from scratch: a Version line, an optional FullLock line, one line per
	 * annotation, then Border, Lock, BackgroundColor, BackgroundImage and DrawPathsOnTop lines,
	 * each ending with CRLF. It writes nothing while full_lock is set or when no mods path was
	 * given.
	 */
	public static void saveMods() {
		if (full_lock == true) {
			return;
		}

		if (file_mods.equals("")) {
			return;
		}

		File file = new File(file_mods);
		FileOutputStream out = null;
		OutputStreamWriter outwrite = null;

		try {
			if (full_lock && full_lock_owner.equals(self_owner) == false) {
				return;
			}

			// The old file is deleted and recreated, so no line of the previous content is kept.
			file.delete();
			file.createNewFile();

			out = new FileOutputStream(file);
			outwrite = new OutputStreamWriter(out);
			ArrayList<String> modsFile = new ArrayList<String>();

			// add the mod version
			modsFile.add("Version:" + MOD_FORMAT_VERSION);

			// if we're fullLocking, then set the time and add it
			if (myLock == true) {
				// On the first write, myLock becomes a full lock stamped with the current owner
				// and time, and later calls stop at the check at the top.
				full_lock = true;
			}

			if (full_lock == true) {
				full_lock_owner = self_owner;
				full_lock_time = new Date().getTime();

				modsFile.add("FullLock:" + Boolean.toString(full_lock) + ","
						+ full_lock_owner + "," + full_lock_time);
			}

			// Text annotations serialise themselves. Every other annotation is cast to
			// ImageAnnotation, and ones keyed by a path in tempFileList are left out.
			for (Annotation annotation : mRetainFragment.mAnnotations) {
				if (annotation instanceof TextAnnotation) {
					modsFile.add(((TextAnnotation) annotation)
							.getSerializableString());
				} else {
					if (tempFileList.contains(((ImageAnnotation) annotation).getmKey())== false)  {
						modsFile.add(((ImageAnnotation) annotation)
								.getSerializableString());
					} 
				}
			}
			
			
			
			// Index 0 means no border, so index i is written as the name at i - 1.
			if(mRetainFragment.mBorderIndex > 0) {
				modsFile.add("Border:" + mRetainFragment.mBorderNames[mRetainFragment.mBorderIndex - 1]);
			}
			
			// add the locked users
			for (int i = 0; i < lockedUsers.size(); i++) {
				modsFile.add("Lock:" + lockedUsers.get(i));
			}

			// The background colour is written only when it differs from the initial colour, as
			// alpha and then the signed ARGB int, e.g. "BackgroundColor:255,-16777216" for opaque
			// black.
			if (mImageCanvas.mBgPaint.getColor() != ImageCanvas.INITIAL_BG_COLOR) {
				int color = mImageCanvas.mBgPaint.getColor();

				modsFile.add("BackgroundColor:"
						+ mImageCanvas.mBgPaint.getAlpha() + "," + color);
			}

			// loadMods has no branch for BackgroundImage or DrawPathsOnTop lines; like any other
			// unknown prefix, they are skipped when the file is read.
			modsFile.add("BackgroundImage:"
					+ mImageCanvas.getRotationCenterX() + ","
					+ mImageCanvas.getRotationCenterY() + ","
					+ mImageCanvas.getRotationAngle() + "," + "");
			
			if (mImageCanvas.drawOnTopOfAll) {
				modsFile.add("DrawPathsOnTop:1");
			} else {
				modsFile.add("DrawPathsOnTop:0");
			}

			// Each line is logged and then written with CRLF.
			for (String line : modsFile) {
				Log.e("ANNOT", line);
				outwrite.append(line + "\r\n");
			}

			outwrite.flush();
			outwrite.close();
		} catch (Exception e) {
			e.printStackTrace();
			toast("Error saving annotations.", Toast.LENGTH_SHORT);
		} finally {
			closeQuietly(outwrite);
			closeQuietly(out);
		}
	}

	/**
	 * Empties the annotation list and redraws. Drawing paths, meshes and the border are not
	 * touched.
	 */
	public void clearMods() {
		mRetainFragment.mAnnotations.clear();
		mImageCanvas.invalidate();
	}

	/**
	 * Clears the annotations and lock list, then rebuilds them from the mods file, reading nothing
	 * more unless the first line is the expected Version line. Image and Sticker lines start
	 * decoding tasks, so their annotations appear only when each task finishes.
	 */
	public void loadMods() {
		clearMods();
		lockedUsers.clear();
		dontUpdate = true;

		Log.e("IMAGM", "Load called");
		// With no mods path there is nothing to read; dontUpdate is reset before returning so
		// sendUpdate works again.
		if (file_mods.equals("")) {
			dontUpdate = false;

			return;
		}

		File file = new File(file_mods);
		Log.e("IMAGM", file_mods);
		FileInputStream fstream = null;
		BufferedReader br = null;
		try {
			// Creates an empty file when none exists. Its first line then reads as null and
			// nothing is loaded.
			file.createNewFile();

			fstream = new FileInputStream(file);

			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));

			// first line should be version
			String strLine = br.readLine();
			if (strLine != null && strLine.equals("Version:" + MOD_FORMAT_VERSION) == true) {
				while ((strLine = br.readLine()) != null) {

					Log.e("IMAGM", strLine);
					if (strLine.startsWith("Text:") == true) {
						mImageCanvas.addTextFromFile(strLine, self_owner);
					} else if (strLine.startsWith("SpeechBubble:") == true) {
						mImageCanvas.addSpeechBubbleFromLine(strLine);
					} else if (strLine.startsWith("FullLock:") == true) {
						strLine = strLine.replace("FullLock:", "");
						String[] properties = strLine.split(",");

						// The fields are the flag, owner and time, stored as read; the check after
						// the loop decides whether the lock is honoured.
						full_lock = Boolean.parseBoolean(properties[0]);
						full_lock_owner = properties[1];
						full_lock_time = Long.parseLong(properties[2]);
					} else if (strLine.startsWith("Image:") == true) {
						BitmapWorkerTask task = new BitmapWorkerTask();
						task.execute(new String[] { strLine, "2" });

						if (saveOnly == true) {
							// In save-only mode each image task is waited on for up to 5 seconds,
							// so its decode is done before the save is scheduled. A
							// TimeoutException goes to the outer catch, which stops reading the
							// remaining lines.
							task.get(5000, TimeUnit.MILLISECONDS);
						}
					} else if (strLine.startsWith("Sticker:") == true) {
						BitmapWorkerTask task = new BitmapWorkerTask("stickers");
						task.execute(new String[] { strLine, "4" });

						if (saveOnly == true) {
							task.get(5000, TimeUnit.MILLISECONDS);
						}
					} else if (strLine.startsWith("Lock:") == true) {
						strLine = strLine.replace("Lock:", "");
						// The rest of the line after the prefix is the owner name, and setLocks
						// relabels the button once reading ends.
						lockedUsers.add(strLine);
					} else if (strLine.startsWith("BackgroundColor:") == true) {
						strLine = strLine.replace("BackgroundColor:", "");
						String[] properties = strLine.split(",");

						// setColor also sets alpha from the stored ARGB int, which already
						// includes the saved alpha.
						mImageCanvas.mBgPaint.setAlpha(Integer
								.parseInt(properties[0]));
						mImageCanvas.mBgPaint.setColor(Integer
								.parseInt(properties[1]));
					} else if (strLine.startsWith("Border:") == true) {
						String borderName = strLine.replace("Border:", "");
						
						// Name i in the list selects border index i + 1, reversing the offset that
						// saveMods applies.
						for(int i = 0; i < mRetainFragment.mBorderNames.length; i++) {
							if(mRetainFragment.mBorderNames[i].equals(borderName)) {
								mImageCanvas.borderSelected(i + 1);
							}
						}
					}
				}
			}

			br.close();

			mImageCanvas.invalidate();

			// In save-only mode, render and save the image shortly after loading.
			if (saveOnly == true) {
				// The save is delayed by one second, and saveImage then leads to SaveTask
				// finishing the activity.
				mImageCanvas.postDelayed(new Runnable() {
					@Override
					public void run() {
						saveImage();
					}
				}, 1000);
			}

			dontUpdate = false;
			
			// Another owner's lock is honoured for ten minutes from full_lock_time: written 9
			// minutes ago, it shows a toast and finishes the activity; written 11 minutes ago, it
			// is cleared and editing goes on. In both cases the return skips setLocks.
			if (full_lock && full_lock_owner.equals(self_owner) == false) {
				long currentTime = new Date().getTime();
				// 10 minute timeout
				if (currentTime - full_lock_time > 60000 * 10) {
					full_lock = false;
				} else {
					// somebody else has us locked, dont edit
					Toast.makeText(thisActivity,
							"Editing is disabled - locked by " + full_lock_owner,
							Toast.LENGTH_LONG).show();

					// immediately goodbye!
					thisActivity.setResult(RESULT_CANCELED);
					thisActivity.finish();
				}
				return;
			}
		} catch (Exception e) {
			// note continue on error but log it
			e.printStackTrace();
			dontUpdate = false;
		} finally {
			closeQuietly(br);
			closeQuietly(fstream);
		}
		setLocks();
	}
	
	/**
	 * Deselects first so the render shows nothing selected. The canvas is rendered on the UI
	 * thread, and the file is written in SaveTask.
	 */
	public void saveImage() {
	  mRetainFragment.deselectAll();
	  new SaveTask().execute(mImageCanvas.renderFullCanvas());
	}
	
	/**
	 * doInBackground returns a message that starts with "Error" on failure, and onPostExecute
	 * tests that prefix, so a success message must never begin with it.
	 */
	class SaveTask extends AsyncTask<Bitmap, Void, String> {
		@Override
		protected String doInBackground(Bitmap...bitmaps) {
			Bitmap bitmap = bitmaps[0];
			// Compresses as PNG at quality 100 into file_out, replacing any earlier file.
			String filePath = file_out;
			FileOutputStream out;
			try {
			  out = new FileOutputStream(filePath);
			  BufferedOutputStream bos = new BufferedOutputStream(out);
			  bitmap.compress(CompressFormat.PNG, 100, bos);
			  bos.flush();
			  bos.close();
			} catch (FileNotFoundException e) {
			  Log.w("TAG", "Error saving image file: " + e.getMessage());
			  return "Error saving image to file.";
			} catch (IOException e) {
			  Log.w("TAG", "Error saving image file: " + e.getMessage());
			  return "Error saving image to file.";
			}
            // Return success message.
			return "File " + filePath + " saved.";
		}
		
		@Override
		protected void onPostExecute(String result) {
		  if (result.startsWith("Error")) {
			  Toast.makeText(thisActivity, result, Toast.LENGTH_LONG).show();
			  thisActivity.setResult(RESULT_CANCELED);
			  thisActivity.finish();
			  return;
		  }
		  // The mods are saved only after the image file was written.
		  saveMods();
		  
		  // Save-only mode opens the written PNG in a viewer through a file URI and still reports
		  // RESULT_CANCELED.
		  if (saveOnly == true) {
				final String ext = "png";
				 
				final MimeTypeMap mime = MimeTypeMap.getSingleton();
				final String contentType  = mime.getMimeTypeFromExtension(ext);
				 
				// viewing an image can be done like this:
				final Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + file_out), contentType);
				startActivity(i);
				
				thisActivity.setResult(RESULT_CANCELED);
			} else {
				thisActivity.setResult(RESULT_OK);
			}
			
			thisActivity.finish();
		}
	}
	
	/**
	 * Offers Duplicate and Delete for the selected annotation, and shows its owner in the title.
	 * Either choice is followed by sendUpdate so the mods file reflects it.
	 */
	public void showLongPressDialog () {
		
		// Check that we have something selected, if not, just return (safety)
		actionSel = mRetainFragment.getSelected();

		if (actionSel == null)
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

		builder.setTitle("Annotation by: " + mRetainFragment.getSelected().owner
						+ "\nDelete or duplicate the selected annotation?  Press Back to Cancel.");

		builder.setPositiveButton("Duplicate",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mRetainFragment.duplicateSelected();
						sendUpdate();
					}
				});
		builder.setNegativeButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mRetainFragment.deleteSelected();
						sendUpdate();
					}
				});

		builder.show();
	}

	/**
	 * Rotates the decoded bitmap by the file's EXIF orientation. Values other than 90, 180 and
	 * 270, mirrored ones included, and read errors return the input unchanged. A rotation returns
	 * a new bitmap whose width and height are swapped for 90 and 270.
	 */
	private static Bitmap getExifOrientation(String filePath, Bitmap orgBitmap) {
		Bitmap tempBitmap = null;
		
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int exifOrientation = exif.getAttributeInt(
			        ExifInterface.TAG_ORIENTATION,
			        ExifInterface.ORIENTATION_NORMAL);

			switch (exifOrientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					tempBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix = new Matrix();
					matrix.postRotate(180);
					tempBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix = new Matrix();
					matrix.postRotate(270);
					tempBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
					break;
				default:
			}
			
			if (tempBitmap != null) {
				return tempBitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return orgBitmap;
	}

	/**
	 * Nothing is sent in save-only mode. Under a full lock only the first call gets through, and
	 * it clears repeatUpdate. With a file id and outside loadMods, the mods are saved and the
	 * fixed manipulation action is broadcast.
	 */
	public void sendUpdate() {				
		if (saveOnly) {
			return;
		}
				
		if (repeatUpdate == false && full_lock ==  true) {
			return;
		} 
		
		if (full_lock) {
			// Prevent further updates after full lock.
			repeatUpdate = false;
		}

		if (fileid != 0 && !dontUpdate) {
			// Save mods to file-
			saveMods();

			// Send TTM local action intent.
			Intent myIntent = new Intent();
			myIntent.setAction("com.traitel.ttmobile.MANIP_INTENT");
			sendBroadcast(myIntent);
		}
	}

	/**
	 * Acts only on action code 5 for this file id: it hides the keyboard, clears the editing index
	 * and rebuilds the annotations from the mods file.
	 */
	private final BroadcastReceiver onAction = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("action", 0);
			long manip = intent.getLongExtra("manip", 0);

			if (action == 5 && manip == fileid) {
				Toast.makeText(thisActivity, "Updated remotely!",
						Toast.LENGTH_SHORT).show();

				// unselect any selected
				toggleKeyBoard(false);
				mRetainFragment.mEditingIndex = -1;

				clearMods();
				loadMods();
			}
		}
	};

	/**
	 * Reads a count and then that many UTF strings from an object stream at a fixed path. A
	 * missing file leaves the list unchanged, and a read error is ignored, keeping the entries
	 * read so far.
	 */
	public void loadSkipPrefs() {
		File file = new File("/data/data/com.traitel.ttmobile/skip_prefs");
		if (file.exists()==false) {
			return;
		}
		
		skipPrefs.clear();
		
		try {
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			
			int count = in.readInt();

			for (int i = 0; i < count; i++) {
				skipPrefs.add(in.readUTF());
			}

			in.close();
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Writes the format loadSkipPrefs reads: an int count, then each name with writeUTF. Errors
	 * are ignored.
	 */
	public void saveSkipPrefs() {
		File file = new File("/data/data/com.traitel.ttmobile/skip_prefs");

		try {
			FileOutputStream fileOut = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeInt(skipPrefs.size());

			for (int i = 0; i < skipPrefs.size(); i++) {
				out.writeUTF(skipPrefs.get(i));
			}

			out.close();
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Reloads the file first, so the answer reflects the last save, possibly made by another
	 * instance.
	 */
	public boolean skipPrompt(String name) {
		loadSkipPrefs();

		for (int i = 0; i < skipPrefs.size(); i++) {
			if (skipPrefs.get(i).equals(name) == true) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reloads, drops entries equal to name, adds it back when skipper is true and writes the list
	 * out again.
	 */
	public void setSkipPrompt(String name, boolean skipper) {
		loadSkipPrefs();
		
		for (int i = 0; i < skipPrefs.size(); i++) {
			if (skipPrefs.get(i).equals(name) == true) {
				skipPrefs.remove(i);
			}
		}
		
		if (skipper) {
			skipPrefs.add(name);
		}
		
		saveSkipPrefs();
	}
	
	
	/**
	 * The listener is static and built once. A speechBubbles pick places a bubble at the canvas
	 * centre; any other asset type is decoded as task "3" from that asset folder.
	 */
	private void setStickerListener() {
		if (stickerSelectionListener == null) {
			stickerSelectionListener = new StickersDialog.OnStickerSelectedListener() {

				@Override
				public void stickerSelected(String assetType, String stickerName) {
					
					if (assetType.equals("speechBubbles")) {
						toggleToolBar(false, false);
						
						// Place speech bubble to the center of canvas.
						mImageCanvas.placeSpeechBubbleAnnotation(stickerName);
					} else {
						new BitmapWorkerTask(assetType).execute(new String[] { stickerName, "3" });
					}
					
				}

				@Override
				public void nothingSelected() {
				}
				
			};
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);

	  if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
		  int orientation = newConfig.orientation;
	  }
	}
	
	/**
	 * Removes the preview annotation from the list and hides its undo button, but only while a
	 * preview is active.
	 */
	@SuppressLint("NewApi")
	public void hideRedEyesPreview() {
		
		if (fixRedEyesEnabled) {
			if (previewAnnotation != null) {
				mImageCanvas.mRetainFragment.mAnnotations.remove(previewAnnotation);
				previewAnnotation = null;
				mImageCanvas.invalidate();
			}
			mUndoBtnRedEyes.setVisibility(View.GONE);
			
			fixRedEyesEnabled = false;
		}
	}
	
	/**
	 * Places a 100x100 preview of the source bitmap near the touch point: below it in the top half
	 * of the canvas and above it in the bottom half, 50 px to the left. deltaX and deltaY are the
	 * crop origin in bitmap pixels, clamped so the window stays inside the image.
	 */
	@SuppressWarnings("deprecation")
	public void showRedEyesPreview(float eventX, float eventY) {
		hideRedEyesPreview();
		
		fixRedEyesEnabled = true;
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		float previewAnnotationX;
		float previewAnnotationY;
		
		// Example: with a canvas height of 800 and a touch at (300, 100), 100 < 400, so the
		// preview goes to (250, 200).
		if (eventY < mImageCanvas.mCanvasBounds.height() / 2.0f) {  
			previewAnnotationX = eventX - 50; 
			previewAnnotationY = eventY + 100; 
		} else {
			previewAnnotationX = eventX - 50; 
			previewAnnotationY = eventY - 200; 
		}

		float paWidth = 100, paHeight = 100;

		// Image size on canvas
		float imageWidth = fixEyesImageAnnotation.getmImg().getWidth();
		float imageHeight = fixEyesImageAnnotation.getmImg().getHeight();

		int deltaX = 0;
		int deltaY = 0;

		// The "Background" key marks a whole-canvas source, so canvas coordinates are used
		// directly: the crop origin is the preview x and the touch y minus 50.
		if (fixEyesImageAnnotation.getmKey() == "Background") {

			deltaX = (int) previewAnnotationX; 
			deltaY = (int) (eventY - 50);
			
			if (previewAnnotationX - 50 < 0) {
				previewAnnotationX = 0;
			}
			
			if (previewAnnotationY - 50 < 0) {
				previewAnnotationY = 0;
			}
			
			if (previewAnnotationX > imageWidth ) {
				previewAnnotationX = (int) (imageWidth - 100);
			}
			if (previewAnnotationY > imageHeight) {
				previewAnnotationY = (int) (imageHeight - 100);
			}
			

		} else {
			
			// For an image annotation the touch is mapped into bitmap pixels and centred:
			// annotation x 100, width 200, bitmap width 400 and touch x 200 give (200 - 100) * 400
			// / 200 - 50 = 150.
			deltaY = Math.round((eventY - fixEyesImageAnnotation.getY())
					* imageHeight / (float) fixEyesImageAnnotation.getHeight() - 50f);

			deltaX = Math.round(((eventX - fixEyesImageAnnotation.getX())
					* imageWidth / (float) fixEyesImageAnnotation.getWidth()) - 50f);
		}

		// Keeps a 100 px window inside the bitmap: with a bitmap width of 180, deltaX 120 becomes
		// 80. Negative origins become 0, and bitmaps smaller than 100 px shrink the window to
		// their own size.
		if (100 + deltaX > imageWidth) {
			deltaX = Math.round(imageWidth) - 100;
		}
		if (100 + deltaY > imageHeight) {
			deltaY = Math.round(imageHeight) - 100;
		}

		if (deltaX < 0) {
			deltaX = 0;
		}
		if (deltaY < 0) {
			deltaY = 0;
		}

		if (paWidth > imageWidth)  {
			paWidth = imageWidth;
		}
		if (paHeight > imageHeight)  {
			paHeight = imageHeight;
		}

		// Cuts the window out of the source bitmap at the clamped origin. The preview annotation
		// shows it, and the canvas adds it to the annotation list.
		Bitmap bmp = Bitmap.createBitmap(
				fixEyesImageAnnotation.getmImg(), 
				deltaX, 
				deltaY,
				Math.round(paWidth), 
				Math.round(paHeight));

		previewAnnotation  = new PreviewAnnotation(
				previewAnnotationX, 
				previewAnnotationY,
				paWidth, 
				paHeight, 
				bmp, 
				fixEyesImageAnnotation.getmKey(),
				MainActivity.self_owner);

		// The preview keeps its crop origin within the source bitmap.
		previewAnnotation.setDeltaX(deltaX);
		previewAnnotation.setDeltaY(deltaY);

		mImageCanvas.addPreviewAnnotation(previewAnnotation);
	}

	public Bitmap getSavedRedEyesRect() {
		return savedRedEyesRect;
	}

	/**
	 * Stores a bitmap only while none is held, and null clears it. A non-null argument while one
	 * is held is ignored, so the first saved region is kept until it is cleared.
	 */
	public void setSavedRedEyesRect(Bitmap savedRedEyesRect) {
		if (savedRedEyesRect == null && this.savedRedEyesRect != null) {
			this.savedRedEyesRect = null;
		} else if (this.savedRedEyesRect == null && savedRedEyesRect != null) {
			this.savedRedEyesRect = Bitmap.createBitmap(savedRedEyesRect);
		}
	}

	public PointF getSavedRedEyesRectCoordinates() {
		return savedRedEyesRectCoordinates;
	}

	public void setSavedRedEyesRectCoordinates(
			PointF savedRedEyesRectCoordinates) {
		this.savedRedEyesRectCoordinates = savedRedEyesRectCoordinates;
	}

	public void showmUndoBtnRedEyes() {
		mUndoBtnRedEyes.setVisibility(View.VISIBLE);
	}

	public void hidemUndoBtnRedEyes() {
		mUndoBtnRedEyes.setVisibility(View.GONE);
	}

	private Bitmap savedRedEyesRect;
	private PointF savedRedEyesRectCoordinates;
	
	/**
	 * Enables or disables the editing buttons together, which keeps the toolbar locked while an
	 * edit waits for Apply or Cancel. The save and load-mods buttons are hidden either way.
	 */
	@SuppressLint("NewApi")
	public void setButtonsEnabled(boolean value) {
		backgroundMenuBtn.setEnabled(value);
		mAddTextButton.setEnabled(value);
		mAddImageButton.setEnabled(value);
		mAddStickerButton.setEnabled(value);
		mAddSpeechBubbleButton.setEnabled(value);
		mSelectBorderButton.setEnabled(value);
		if (mToolbarLayout.getTag().equals("landscape") && mSaveImageButton != null) {
			mSaveImageButton.setEnabled(value);
			mSaveModsButton.setEnabled(value);
			mLoadModsButton.setEnabled(value);
			
			mSaveImageButton.setVisibility(View.GONE);
			mSaveModsButton.setVisibility(View.GONE);
			mLoadModsButton.setVisibility(View.GONE);
		} else {
			mPortraitLoadModsButton.setEnabled(value);
			mPortraitSaveButton.setEnabled(value);
			mPortraitSaveButton.setVisibility(View.GONE);
			mPortraitLoadModsButton.setVisibility(View.GONE);
		}
		mCloseToolbarButton.setEnabled(value);
		
		mBrightnessSeekbar.setEnabled(value);
		
		mEnableDrawingBtn.setEnabled(value);
		mMoldBtn.setEnabled(value);
		
		mMoveTopButton.setEnabled(value);
		mMoveBottomButton.setEnabled(value);
		
		mFontColorBtn.setEnabled(value);
		mBackGroundColorBtn.setEnabled(value);
		mFontSizeBtn.setEnabled(value);
	}
	
	/**
	 * Large and extra-large screen size classes (4 is the extra-large value) count as tablets,
	 * which onCreate fixes to landscape.
	 */
	public boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	/**
	 * Switches drawing and mold off and hides their tools and the order buttons. Tools that must
	 * not run while brushes or meshes are active call this first.
	 */
	private void disableMoldDrawingEffects() {
		// Disable the effects.
		mImageCanvas.shouldDraw = false;
		mImageCanvas.shouldMold = false;
		mMoldBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_emoticon_disabled));
		mMoldLevelSeekBar.setVisibility(View.GONE);
		mUndoMoldBtn.setVisibility(View.GONE);
		mRedoMoldBtn.setVisibility(View.GONE);
		
		mEnableDrawingBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_brush_disabled));
		mDrawingColorBtn.setVisibility(View.GONE);
		mLineWidthBtn.setVisibility(View.GONE);
		mBrushStyleBtn.setVisibility(View.GONE);
		mEraseBtn.setVisibility(View.GONE);
		mBrushUndoBtn.setVisibility(View.GONE);
		mBrushRedoBtn.setVisibility(View.GONE);
		
		mMoveBottomButton.setVisibility(View.GONE);
		mMoveTopButton.setVisibility(View.GONE);
	}
	
	/**
	 * Back asks for confirmation. finish then passes through the clean-up in onPause for a
	 * finishing activity.
	 */
	@Override
	public void onBackPressed() {
		// Confirmation dialog for exiting.
		new AlertDialog.Builder(thisActivity)
				.setTitle("Exit")
				.setMessage("Do you really want to exit?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
	
	public PreviewAnnotation getRedEyesPreview() {
		return previewAnnotation;
	}
	
	/**
	 * onPreExecute runs on the UI thread before the work and keeps the selected annotation and its
	 * current bitmap in UndoParams. doInBackground then balances that annotation, and
	 * onPostExecute shows Apply and Cancel with the undo data on the Cancel tag. Precondition: an
	 * image annotation is selected.
	 */
	class AnnotationAutoColorBalanceTask extends AsyncTask<Void, Void, String> {
		
		ImageAnnotation annotation;
		UndoParams undo;
		
		@Override
		protected void onPreExecute() {
			annotation = ((ImageAnnotation) mRetainFragment.mAnnotations
					.get(mRetainFragment.getSelectedImageIndex()));
			
			undo = new UndoParams(
					annotation).setBitmap(annotation.getmImg());
			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			annotation.autoColorBalance();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mImageCanvas.invalidate();
			progressDialog.dismiss();
			
			setButtonsEnabled(false);
			
			mApplyBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.VISIBLE);
			
			mCancelBtn.setTag(undo);
		}
		
	}
	
	/**
	 * Builds a colour-balanced copy of the current background, using mBgImgPath if it is set and
	 * the main image otherwise, one pixel at a time. The copy is stored as "temp" for Apply or
	 * Cancel.
	 */
	class AutoColorBalanceTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			Bitmap bitmap = null;
			if (mRetainFragment.mBgImgPath != null) {
				bitmap = mRetainFragment.mRetainedCache
						.get(mRetainFragment.mBgImgPath);
			} else {
				bitmap = mRetainFragment.mRetainedCache
						.get(mRetainFragment.mMainImgPath);
			}

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap tempBitmap = Bitmap.createBitmap(width, height,
					bitmap.getConfig());

			// The reference colour #F6FADE has channels 246, 250 and 222, and each channel is
			// scaled by 255 over its reference: red 123 becomes 127, red 246 or more becomes 255,
			// and blue 200 becomes 229.
			int desiredColor = Color.parseColor("#F6FADE");

			int rC = Color.red(desiredColor);
			int gC = Color.green(desiredColor);
			int bC = Color.blue(desiredColor);

			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {

					int pixel = bitmap.getPixel(i, j);

					int a = Color.alpha(pixel);
					int r = Color.red(pixel);
					int g = Color.green(pixel);
					int b = Color.blue(pixel);

					// Scale each channel so that the reference color maps to white.
					r = 255 * r / rC;

					if (r > 255) {
						r = 255;
					} else if (r < 0) {
						r = 0;
					}

					g = 255 * g / gC;

					if (g > 255) {
						g = 255;
					} else if (g < 0) {
						g = 0;
					}

					b = 255 * b / bC;

					if (b > 255) {
						b = 255;
					} else if (b < 0) {
						b = 0;
					}

					// Put color pixel in the new bitmap.
					tempBitmap.setPixel(i, j, Color.argb(a, r, g, b));
				}
			}
			
			// put replaces any earlier "temp" entry, and because put reports evicted as false, the
			// replaced bitmap is not recycled.
			mRetainFragment.mRetainedCache.put("temp", tempBitmap);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mImageCanvas.onBackgroundSelected();
			progressDialog.dismiss();
		}
		
	}
	
	/**
	 * Same flow as AnnotationAutoColorBalanceTask, but the background step applies the
	 * annotation's colour mask.
	 */
	class AnnotationColorMaskTask extends AsyncTask<Void, Void, String> {
		
		ImageAnnotation annotation;
		UndoParams undo;
		
		@Override
		protected void onPreExecute() {
			annotation = ((ImageAnnotation) mRetainFragment.mAnnotations
					.get(mRetainFragment.getSelectedImageIndex()));
			
			undo = new UndoParams(
					annotation).setBitmap(annotation.getmImg());
		}
		
		@Override
		protected String doInBackground(Void... params) {
			annotation.setColorMask();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mImageCanvas.invalidate();
			progressDialog.dismiss();
			
			setButtonsEnabled(false);
			
			mApplyBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.VISIBLE);
			
			mCancelBtn.setTag(undo);
		}
		
	}
	
	/**
	 * Adds the picked colour's RGB to every pixel of the current background, clamps each channel
	 * at 255 and keeps alpha: pixel red 200 with mask red 100 gives 255, and red 50 gives 150. The
	 * result is stored as "temp".
	 */
	class MakeColorMask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			Bitmap bitmap = null;
			if (mRetainFragment.mBgImgPath != null) {
				bitmap = mRetainFragment.mRetainedCache
						.get(mRetainFragment.mBgImgPath);
			} else {
				bitmap = mRetainFragment.mRetainedCache
						.get(mRetainFragment.mMainImgPath);
			}

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			int desiredColor = Color.HSVToColor(mImageCanvas.colorMask);

			Bitmap tempBitmap = Bitmap.createBitmap(width, height,
					bitmap.getConfig());

			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {

					int pixel = bitmap.getPixel(i, j);

					int a = Color.alpha(pixel);
					int r = Color.red(pixel);
					int g = Color.green(pixel);
					int b = Color.blue(pixel);

					r += Color.red(desiredColor);

					if (r > 255) {
						r = 255;
					} else if (r < 0) {
						r = 0;
					}

					g += Color.green(desiredColor);

					if (g > 255) {
						g = 255;
					} else if (g < 0) {
						g = 0;
					}

					b += Color.blue(desiredColor);

					if (b > 255) {
						b = 255;
					} else if (b < 0) {
						b = 0;
					}
					tempBitmap.setPixel(i, j, Color.argb(a, r, g, b));
				}
			}
			
			mRetainFragment.mRetainedCache.put("temp", tempBitmap);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mImageCanvas.onBackgroundSelected();
			progressDialog.dismiss();
		}
	}

	/**
	 * The name of the chosen enum constant is passed to the canvas as the brush style.
	 */
	@Override
	public <T extends Enum<T>> void onChoiceMade(T choice) {
		mImageCanvas.setBrushStyle(choice.name());
	}
	
	/**
	 * Connects on construction, asks for the scan only once the connection is up, and disconnects
	 * when the scan reports completion, so the object must stay reachable until then.
	 */
	public class SingleMediaScanner implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.d("Scan completed", path);
			mMs.disconnect();
		}
	}
	
	/**
	 * Holds earlier values of one annotation for Cancel: each setter records a value and sets its
	 * flag, apply restores only the flagged values, and remove discards the saved state. Text
	 * setters need the TextAnnotation constructor, and method and bitmap setters the
	 * ImageAnnotation one, because apply uses the matching field.
	 */
	class UndoParams {
		public UndoParams(ImageAnnotation annotation){
			selectedImageAnnotation = annotation;
		}
		
		public UndoParams(TextAnnotation annotation) {
			selectedAnnotation = annotation;
		}
		
		public UndoParams setColor(int value) {
			color = value;
			hasColor = true;
			return this;
		}
		
		public UndoParams setBgcolor(int value) {
			bgcolor = value;
			hasBgcolor = true;
			return this;
		}
		
		public UndoParams setAlpha(int value) {
			alpha = value;
			hasAlpha = true;
			return this;
		}
		
		public UndoParams setBgalpha(int value) {
			bgalpha = value;
			hasBgalpha = true;
			return this;
		}
		
		public UndoParams setTypeface(Typeface value) {
			typeface = value;
			hasTypeface = true;
			return this;
		}
		
		public UndoParams setFontSize(float value) {
			fontSize = value;
			hasFontSize = true;
			return this;
		}
		
		/**
		 * Looks up a public no-argument ImageAnnotation method by name. If there is none, the flag
		 * stays false and apply skips it.
		 */
		public UndoParams setMethod(String value) {
			try {
				method = ImageAnnotation.class.getMethod(value);
				hasMethod = true;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public UndoParams setBitmap(Bitmap value) {
			bitmap = value;
			hasBitmap = true;
			return this;
		}
		
		boolean hasColor = false;
		int color;
		boolean hasBgcolor = false;
		int bgcolor;
		boolean hasAlpha = false;
		int alpha;
		boolean hasBgalpha = false;
		int bgalpha;
		boolean hasTypeface = false;
		Typeface typeface;
		boolean hasFontSize = false;
		float fontSize;
		boolean hasMethod = false;
		Method method;
		boolean hasBitmap = false;
		Bitmap bitmap;
		
		ImageAnnotation selectedImageAnnotation;
		TextAnnotation selectedAnnotation;

		private boolean hasFontStyle = false;
		String fontStyle;
		
		/**
		 * Called by Cancel. Each restored value affects only the annotation passed to the
		 * constructor, and both button tags are cleared at the end so the next Apply or Cancel
		 * starts fresh.
		 */
		public void apply() {
			if(hasColor) {
				selectedAnnotation.getFontPaint().setColor(color);
			}
			
			if(hasAlpha) {
				selectedAnnotation.getFontPaint().setAlpha(alpha);
			}
			
			if(hasBgcolor) {
				selectedAnnotation.getBackgroundPaint().setColor(bgcolor);
			}
			
			if(hasBgalpha) {
				selectedAnnotation.getBackgroundPaint().setAlpha(bgalpha);
			}
			
			if(hasTypeface) {
				selectedAnnotation.getFontPaint().setTypeface(typeface);
			}
			
			if(hasFontSize) {
				selectedAnnotation.getFontPaint().setTextSize(fontSize);
			}
			
			if(hasFontStyle) {
				selectedAnnotation.setFontStyle(fontStyle);
			}
			
			if(hasMethod) {
				try {
					// Calls the recorded method once more on the image annotation, for example
					// flipHorizontally a second time.
					method.invoke(selectedImageAnnotation, null);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
			// The edited bitmap is recycled, and the saved earlier bitmap is put back and scaled
			// again.
			if (hasBitmap) {
				Bitmap oldBitmap = selectedImageAnnotation.getmImg();
				if (oldBitmap != null && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
				selectedImageAnnotation.setmImg(bitmap);
				selectedImageAnnotation.scaleImage();
			}
			
			if(selectedAnnotation != null) {
				selectedAnnotation.cacheBounds();
			}
			
			mRetainFragment.updateColorButtons();
			mImageCanvas.invalidate();
			
			thisActivity.mApplyBtn.setTag(null);
			thisActivity.mCancelBtn.setTag(null);
		}
		
		/**
		 * Called by Apply: the saved earlier bitmap is no longer needed, so it is recycled and the
		 * tags are cleared.
		 */
		public void remove() {
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmap = null;
			}
			
			thisActivity.mApplyBtn.setTag(null);
			thisActivity.mCancelBtn.setTag(null);
		}
		
		public UndoParams setFontStyle(String fontStyle) {
			this.fontStyle = fontStyle;
			hasFontStyle = true;
			return this;
		}
	}

}
