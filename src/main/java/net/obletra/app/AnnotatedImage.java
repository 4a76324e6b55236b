package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;

import net.obletra.fileselector.MainActivity;

/**
 * Inflates R.layout.annotated_image into itself; every widget created by the script, and the
 * ImageCanvas, is added to the RelativeLayout with id img_background, so that layout's children
 * are what setRoute, contactResult, Hide, Show, AppendText and RemoveText search by tag.
 */
public class AnnotatedImage extends LinearLayout {

    public ImageCanvas mImageCanvas;			// UI element that does all canvas drawing and drawing logic.
    public long file_id;						// The file id used to locate the mods file of this image.
    public int setWidth;
    public int setHeight;
    Context ct;									// Copy of the current context.
    /**
     * Static, so it is shared by every AnnotatedImage in the process: once one instance in app
     * mode has pinned its canvas height to ActivityAppViewer.dheight, later loadModsOnly calls on
     * any instance skip that pinning step.
     */
    public static boolean fixedHeight;			// Set once the canvas height has been fixed to the app viewer height.

    /**
     * Divides every y coordinate, image height and font size built by addTextFromFile and
     * addImageFromFile, so that fractions stay relative to the screen height after a Height line
     * makes the canvas taller. loadModsOnly resets it to 1.0 before each parse.
     */
    public float scaleFactor = 1.0f;			// The scale factor of the overall image. Can be a value that is changed in the mods.
    public static int CODE_FILE = 1;			// Unique identifier for processing activity results that expect a file selection.
    public static int CODE_VSMS = 2;			// Unique identifier for processing activity results that get a recorder pop-up.
    public static int CODE_ROUTE = 11;			// Unique identifier for processing activity results that get a route selection.
    /**
     * Set to CODE_VSMS by the AttachVSMS action and to CODE_FILE by AttachFile just before the
     * recorder or file selector is started; nothing in this class clears it again.
     */
    public int expectingFileSelector = 0;		// Which selector (CODE_FILE or CODE_VSMS) the image is currently waiting on.
    public boolean firstView = false;			// When set, a FirstView line decides the first rendered view.
    /**
     * Lets the AppVersion line send its hidden version message just once per instance, even though
     * loadModsOnly re-reads the annotation on every re-render.
     */
    boolean firstVersionCheck = true;

    /**
     * Dialog handed in through setRemoveSpinner; loadMods dismisses it 100 ms after a full render
     * and then drops the reference, so it is dismissed at most once.
     */
    ProgressDialog removeSpinner = null;
    /**
     * Indeterminate dialog created by the ShowSpinner action; a HideSpinner line or a failing
     * verifyForm cancels it and sets it back to null.
     */
    ProgressDialog ppd;
    /**
     * Self-rescheduling once a second on wifiText, started by a WifiMeasure line. Each pass shows
     * the service's current reading, stores it as the form value under the label's tag so
     * SubmitForm sends it, and keeps a rolling window of the last ten readings in wifiLastTen. The
     * label turns green when the window is stable and red when any of the ten readings differs
     * from the newest by more than 5.
     */
    public Runnable wifiRunner = new Runnable() {
        @Override
        public void run() {
            // A value of -1 means no reading yet; WifiMeasure resets the service value to -1
            // before starting this runner, so the label first shows the scanning text.
            if (SIMPBackgroundService.wifiValue == -1) {
                wifiText.setText("Scanning... ");
            } else {
                wifiText.setText("" + SIMPBackgroundService.wifiValue + "%");
            }

            // Rescheduled before the rest of the body runs, so the one-second loop keeps going
            // even if the later steps throw.
            wifiText.postDelayed(wifiRunner, 1000);
            // Removing before adding keeps a single form entry for the tag, because removeFormData
            // drops the first entry with that name and getFormData returns the first match.
            removeFormData(wifiText.getTag().toString());
            formValues.add(new FormData(wifiText.getTag().toString(), Integer.toString(SIMPBackgroundService.wifiValue)));

            // Negative readings are neither stored in the history nor used to change the text
            // colour, so the colour from the last real reading stays.
            if (SIMPBackgroundService.wifiValue > -1) {

                int addNew = 0;

                // Slots holding -1 are empty (WifiMeasure fills all ten with -1); the new reading
                // goes into the first empty slot and addNew records that the window was not yet
                // full.
                for (int i = 0; i < 10; i++) {
                    if (wifiLastTen[i] == -1) {
                        wifiLastTen[i] = SIMPBackgroundService.wifiValue;
                        addNew = 1;
                        break;
                    }
                }

                // With all ten slots used, the oldest reading at index 0 is dropped by shifting
                // left and the newest goes into index 9.
                if (addNew == 0) {
                    for (int i = 1; i < 10; i++) {
                        wifiLastTen[i - 1] = wifiLastTen[i];
                    }

                    wifiLastTen[9] = SIMPBackgroundService.wifiValue;
                }

                int stable;

                // Stability is only judged once the window is full; while slots are still empty
                // the label is treated as stable. Example: window 60,61,62,63,64,65,66,67,68 and
                // new reading 70 shifted in gives 70-60 = 10 > 5, so the text turns red; with all
                // ten between 65 and 70 it stays green. The newest reading is itself in the
                // window, giving a distance of 0.
                if (addNew == 0) {
                    stable = 1;

                    for (int i = 0; i < 10; i++) {
                        int dist = SIMPBackgroundService.wifiValue - wifiLastTen[i];

                        if (dist > 5 || dist < -5) {
                            stable = 0;
                        }
                    }
                } else {
                    stable = 1;
                }
                if (stable == 1) {
                    wifiText.setTextColor(Color.rgb(0,255, 0));
                } else {
                    wifiText.setTextColor(Color.rgb(255,0, 0));
                }
            }
        }
    };
    /**
     * Rolling history used by wifiRunner; -1 marks an unused slot.
     */
    public int[] wifiLastTen = new int[10];
    public TextView wifiText = null;

    /**
     * View name taken from a BackPress line; backPressed renders it. refreshApp clears it before
     * re-parsing, so it holds only while the view that set it stays current.
     */
    public String backKey = "";
    public String currentView = "";			// What view is currently being displayed? (Only displayed if RenderView matches this value). This is unset at the beginning of the render process so all static elements (which don't have conditionals) are placed onto the image.
    public String defaultView = "";
    public String renderView = "";			// What view is currently intended to be rendered.
    /**
     * Chosen by a Version line in the annotation text; when it is 2, Image and Text lines carry a
     * leading tag field and optional hide flag, which changes how skipTaskLoad, BitmapWorkerTask
     * and addTextFromFile index their fields.
     */
    public int version = 1;						// What version is the current app? Version 1 is the legacy mods format.
    public boolean fullscreen = false;			// True if this mod is fullscreen in the appviewer
    public boolean appMode = false;				// True if this should load as a mods-driven application (regardless of whether an image backing exists).
    public String annotation = "";				// Mods text of this image, rendered in app mode when no mods file exists.
    public ImageView tempView = null;			// Placeholder view that is shown until the canvas has been loaded.

    public String message_id = "";				// Id of the message this image belongs to.
    public String convoID = "";					// Conversation that app messages are sent to.
    /**
     * Static timestamp read by loadMods only to log the time elapsed since it was set.
     */
    static long reportIn;

    public String ext = "";
    public String pfinal = "";

    /**
     * Also set by the Stop action and at the end of refreshApp and replace;
     * ImageCanvas.onTouchEvent stops walking the click areas of a tap as soon as it is true, then
     * clears it again after the tap. TextAnnotation.reset and ACTION_DOWN clear it as well.
     */
    public boolean stopped = false;				// Flag that's used to abort out of clickAction activities that are no longer due.
    /**
     * Filled from Required lines as (field name, error message) pairs and checked in list order by
     * verifyForm.
     */
    public ArrayList<FormRequired> formRequired = new ArrayList<FormRequired>();
    /**
     * Loaded from disk by loadCookies and written back by saveCookies after each SetCookieValue;
     * IfCookie lines test it and SubmitForm sends its pairs with the form.
     */
    public ArrayList<CookieData> cookieValues = new ArrayList<CookieData>();
    public ArrayList<TextLimit> textLimits = new ArrayList<TextLimit>();			// Name/value arrangement that lists the minimum and maximum allowed lengths of fields, as modified.
    public ArrayList<FormData> formValues = new ArrayList<FormData>();				// Name/value arrangement that tracks all of the current data related to this image.
    public ArrayList<ClickAction> actions = new ArrayList<ClickAction>();			// Click handlers that are parsed from modifications, and registered on top of areas during loads.
    /**
     * Coordinates are canvas pixels, so onTouchEvent can compare them with the touch position
     * directly.
     */
    public ArrayList<ClickArea> areas = new ArrayList<ClickArea>();					// Clickable areas that are parsed from modifications, and used along with ClickActions during loads.

    String tbfilepath = "";										// Thumbnail path of the image to load.
    long tbfileid = 0;											// Thumbnail ID of the image to load.

    boolean thloaded = false;									// Indicates whether loading of the background of the image has been started.
    boolean loaded = false;										// Indicates whether modifications have been loaded yet for this current view.
    boolean updateOnly = false;									// Used for determining whether an update is in progress (so that conflicting updates aren't called multiple times at once).

    /**
     * Timestamps from SystemClock.elapsedRealtime: reportStart when widget removal begins in
     * loadModsOnly, reportClick on each finger lift; loadMods logs the time elapsed since each.
     */
    long reportStart = 0;
    long reportClick = 0;

    /**
     * inVideoError is set by the video error listener; videoStarted is set when the thumbnail over
     * an embedded video is tapped, and only then does a playback error show a message box.
     */
    public boolean inVideoError = false;
    public boolean videoStarted = false;


    /**
     * Inflates the layout into this view; a failure is reported through sendBugReport instead of
     * being thrown, leaving an empty layout.
     */
    public AnnotatedImage(Context context) {
        super(context);

        try {
            ct = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.annotated_image, this);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Layout-inflation constructor with the same behaviour as the one above.
     */
    public AnnotatedImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            ct = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.annotated_image, this);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }
    /**
     * The dialog is dismissed by loadMods after the next full render, not immediately.
     */
    public void setRemoveSpinner(ProgressDialog d) {
        removeSpinner = d;
    }

    /**
     * Stores the chosen route id as the form value for the field and shows the route name in every
     * EditText and TextView whose tag equals the field, so SubmitForm sends the id while the user
     * sees the name.
     */
    void setRoute(String field, long id, String name) {
        removeFormData(field);
        formValues.add(new FormData(field, Long.toString(id)));

        RelativeLayout parent = ((RelativeLayout) findViewById(R.id.img_background));

        for (int i = 0; i < parent.getChildCount(); i++) {
            // getClass() == compares exact classes, so only plain EditText children reach the tag
            // test; the canvas, video and web views are passed over before getTag is called.
            if (parent.getChildAt(i).getClass() == EditText.class) {
                if (parent.getChildAt(i).getTag().toString().equals(field)) {
                    ((EditText) parent.getChildAt(i)).setText(name);
                }
            }
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getClass() == TextView.class) {
                if (parent.getChildAt(i).getTag().toString().equals(field)) {
                    ((TextView) parent.getChildAt(i)).setText(name);
                }
            }
        }
    }

    Handler handler = new Handler();
    /**
     * Polls every second until the profile of the given user shows a device type matching mode
     * ("sib" needs type 1, "sid" type 2), then switches renderView to view and rebuilds the app.
     * It keeps polling until a match is found or loadModsOnly clears the handler's callbacks.
     */
    void verifyTargetDevice(final String user, final String mode, final String view) {
        int deviceType = 0;     // 1 for an SIB device, 2 for an SID device; the last matching profile wins.

        // The last profile whose number equals user decides deviceType. A first device named "SIB"
        // or "SID" on a profile whose group_id is not -1 or -2 sets the type, rewrites group_id to
        // -5 or -6, and fills an empty display name, or one equal to the number, through getAssoc.
        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); i++) {
            ObjectProfile pt = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
            if (pt.number.equals(user)) {
                if (pt.devices.size() > 0 && pt.devices.get(0).name.equals("SIB") && (pt.group_id != -1 && pt.group_id != -2)) {
                    deviceType = 1;
                    pt.group_id = -5;
                    if (pt.display.equals("") || pt.display.equals(pt.number)) {
                        pt.display = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, pt.number);
                    }
                } else {
                    if (pt.devices.size() > 0 && pt.devices.get(0).name.equals("SID") && (pt.group_id != -1 && pt.group_id != -2)) {
                        deviceType = 2;
                        pt.group_id = -6;
                        if (pt.display.equals("") || pt.display.equals(pt.number)) {
                            pt.display = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, pt.number);
                        }
                    } else {
                        // When the first device no longer names a type, the -5 or -6 written on an
                        // earlier poll still yields type 2 or 1.
                        if (pt.group_id == -6) {
                            deviceType = 2;
                        } else if (pt.group_id == -5) {
                            deviceType = 1;
                        }
                    }
                }
            }
        }

        // A match re-renders and returns without scheduling another poll; refreshApp itself runs
        // loadModsOnly, which clears any other pending handler callbacks.
        if (deviceType == 1 && mode.equals("sib")) {
            renderView = view;
            refreshApp();
            return;
        }
        if (deviceType == 2 && mode.equals("sid")) {
            renderView = view;
            refreshApp();
            return;
        }

        // Retries after 1000 ms on the shared handler; a re-render calls
        // handler.removeCallbacksAndMessages(null) in loadModsOnly, which drops this pending
        // retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyTargetDevice(user, mode, view);
            }
        }, 1000);
    }

    /**
     * Returns false when no BackPress line has set backKey, leaving the back press to the caller;
     * otherwise renders the view named by backKey and reports the press as handled. refreshApp
     * empties backKey, so the newly rendered view has to supply its own BackPress line.
     */
    public boolean backPressed() {
        if (backKey.equals("")) {
            return false;
        }

        renderView = backKey;
        refreshApp();
        return true;
    }

    /**
     * Stores the picked id or comma-separated id list as the raw form value, then shows a display
     * string in matching EditText and TextView children. Example: "12345" is passed through
     * getAssoc before display, while "12345,67890" is shown unchanged because it contains a comma.
     */
    public void contactResult(String tag, String id) {
        removeFormData(tag);
        formValues.add(new FormData(tag, id));

        RelativeLayout parent = ((RelativeLayout) findViewById(R.id.img_background));

        if (!id.contains(",")) {
           id = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, id);
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getClass() == EditText.class) {
                if (parent.getChildAt(i).getTag().toString().equals(tag)) {
                    ((EditText) parent.getChildAt(i)).setText(id);
                }
            }
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getClass() == TextView.class) {
                if (parent.getChildAt(i).getTag().toString().equals(tag)) {
                    ((TextView) parent.getChildAt(i)).setText(id);
                }
            }
        }
    }

    /**
     * Called by ImageCanvas.onTouchEvent after a finger lift when no click area ran an action;
     * setOnPopupListener must have been called before the first tap, since onTouchEvent calls it
     * without a null check.
     */
    public interface OnPopupListener {
        void onPopup();
    }
    private OnPopupListener onPopupListener;
    public void setOnPopupListener(OnPopupListener listener) {
        onPopupListener = listener;
    }


    /**
     * Removes every child of the background layout, recycles the background bitmap and drops the
     * canvas, then clears loaded and updateOnly and shows the placeholder again through loadGUI.
     * thloaded is left as it was, so a later loadThumb call does nothing unless refreshApp has
     * cleared it.
     */
    public void reset() {
        RelativeLayout parent = ((RelativeLayout) findViewById(R.id.img_background));
        parent.removeAllViews();

        if (mImageCanvas != null) {
            // recycle frees the bitmap's pixel memory; both canvas references are nulled right
            // after so no later draw touches the recycled bitmap.
            if (mImageCanvas.mBackGroundBitmap != null) {
                mImageCanvas.mBackGroundBitmap.recycle();
            }
            mImageCanvas.mBackGroundBitmap = null;
            mImageCanvas.mBackgroundImage = null;
            mImageCanvas = null;
        }

        loaded = false;
        updateOnly = false;
        loadGUI();
    }
    /**
     * Only records the path and id; nothing is decoded until loadThumb runs AsyncLoadThumb with
     * them.
     */
    public void loadImage(String filepath, long fileid) {
        tbfilepath = filepath;
        tbfileid = fileid;
    }

    /**
     * thloaded makes repeated calls start at most one AsyncLoadThumb until refreshApp clears the
     * flag; the task reads tbfilepath and tbfileid, so loadImage must come first.
     */
    public void loadThumb() {
        if (thloaded) {
            return;
        }

        thloaded = true;

        try {
            AsyncLoadThumb task = new AsyncLoadThumb();
            task.fileid = tbfileid;
            task.path = tbfilepath;
            task.execute(tbfilepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads cookies before any parsing so IfCookie lines see persisted values, then replaces all
     * children with a black placeholder; tempView must exist before AsyncLoadThumb finishes,
     * because its onPostExecute hides it.
     */
    public void loadGUI() {
        loadCookies();
        RelativeLayout parent = ((RelativeLayout) findViewById(R.id.img_background));
        parent.removeAllViews();
        tempView = new ImageView(ct);
        tempView.setImageResource(R.drawable.black);
        tempView.setVisibility(View.VISIBLE);
        parent.addView(tempView);
        requestLayout();
    }

    /**
     * Clears updateOnly and calls loadModsOnly directly, so the script is re-parsed without the
     * resizing that loadMods performs.
     */
    public void updateMods() {
        updateOnly = false;
        loadModsOnly();
    }

    /**
     * Parses the mods script and builds the current view. It first pins the app canvas height
     * once, removes widgets from the previous parse, cancels pending handler runnables and empties
     * the annotation, requirement, limit, area and action lists. While downloads are pending it
     * shows a progress panel and retries later; otherwise it reads the annotation text in app mode
     * when no mods file exists, or the mods file when it does.
     */
    public void loadModsOnly() {
        currentView = "";
        SIMPBackgroundService.simpLog(0, "RELOAD", "Reload here!");

        scaleFactor = 1.0f;
        // Returns early when the canvas or its bounds are not built yet; AsyncLoadThumb later
        // calls loadMods, which calls this method again once initialSize has created the bounds.
        if (appMode && fixedHeight == false) {
            if (mImageCanvas == null) {
                return;
            }

            if (mImageCanvas.mCanvasBounds == null) {
                return;
            }

            try {
                float hgt = ActivityAppViewer.dheight;
                fixedHeight = true;
                // Sets both the layout height and the drawing bounds, since addTextFromFile and
                // addImageFromFile derive pixel positions from mCanvasBounds rather than from the
                // view size.
                ViewGroup.LayoutParams params = mImageCanvas.getLayoutParams();
                params.height = (int) hgt;
                mImageCanvas.setLayoutParams(params);
                mImageCanvas.mCanvasBounds.bottom = (int)hgt;
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(null, e, true);
            }
        }


        RelativeLayout parent = ((RelativeLayout) findViewById(R.id.img_background));

        try {
            reportStart = SystemClock.elapsedRealtime();
            // Removes by exact class; after removeViewAt(i) the next child slides into index i, so
            // i-- makes the loop test that index again. The ImageCanvas, MediaController and
            // LinearLayout children are not among these classes and stay in place.
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i).getClass() == WebView.class) {
                    parent.removeViewAt(i);
                    i--;
                    continue;
                }
                if (parent.getChildAt(i).getClass() == EditText.class) {
                    parent.removeViewAt(i);
                    i--;
                    continue;
                }
                if (parent.getChildAt(i).getClass() == TextView.class) {
                    parent.removeViewAt(i);
                    i--;
                    continue;
                }
                if (parent.getChildAt(i).getClass() == ImageView.class) {
                    parent.removeViewAt(i);
                    i--;
                    continue;
                }
                if (parent.getChildAt(i).getClass() == VideoView.class) {
                    parent.removeViewAt(i);
                    i--;
                    continue;
                }
            }
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(null, e, true);
        }
        // Drops SetTimedAction and verifyTargetDevice runnables from an earlier parse so their
        // actions cannot fire into the view about to be built.
        handler.removeCallbacksAndMessages(null);
        mTextAnnotations.clear();
        mImageAnnotations.clear();
        formRequired.clear();
        textLimits.clear();
        areas.clear();
        actions.clear();


        // While the service reports pending downloads, a progress panel is shown and parsing is
        // postponed. A background thread checks the count every 100 ms, posts progress updates to
        // the UI thread and, at zero, removes the panel, clears imageCache so newly downloaded
        // files are decoded fresh, and calls loadModsOnly again. Example: max 5 with 3 still
        // pending shows progress 2.
        if (SIMPBackgroundService.getManipCount() > 0) {
            Log.e("Manip big", "ENTERING MANIP COUNT");
            LinearLayout l = new LinearLayout(ct);
            l.setOrientation(LinearLayout.VERTICAL);
            final ProgressBar progress = new ProgressBar(ct, null, android.R.attr.progressBarStyleHorizontal);
            progress.setVisibility(View.VISIBLE);
            progress.setMax(SIMPBackgroundService.getManipCount());

            TextView tv = new TextView(ct);
            tv.setText("Please wait while necessary application components download.");
            progress.setProgress(SIMPBackgroundService.getManipCount());
            l.addView(tv);
            l.addView(progress);
            parent.addView(l);

            final RelativeLayout fparent = parent;
            final LinearLayout fl = l;

            // View.postDelayed hands the runnables to the UI thread, which is required because the
            // progress bar and layout are touched from this worker thread.
            new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        fparent.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(progress.getMax() - SIMPBackgroundService.getManipCount());
                                Log.e("DLCOUNT", "Download count is " + SIMPBackgroundService.getManipCount());
                            }
                        }, 10);

                        // The thread returns here, so it runs until the pending count reaches
                        // zero.
                        if (SIMPBackgroundService.getManipCount() == 0) {
                            fparent.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fparent.removeView(fl);
                                    imageCache.clear();
                                    loadModsOnly();
                                }
                            }, 10);

                            return;
                        }
                    }
                }
            }.start();

            return;
        }

        // The mods file is named from the service's main_path and ttid plus this image's file_id.
        String fmods = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + file_id;
        if (fmods.equals("")) {
            return;
        }

        File fmodsFile = new File(fmods);

        // Without a mods file, app images are rendered from the annotation text.
        if (fmodsFile.exists() == false && appMode == true) {
            // Each line is matched by prefix in a fixed order. Control lines (Version, AppVersion,
            // FirstView, RenderView, Orientation, HideSpinner, EnterView) are handled while no
            // IfCookie block is skipping, and they apply whatever view is current. Content lines
            // then pass the skipping and view filters below.
            String[] tokens = annotation.split("\n");
            boolean skipping = false;
            for (String line: tokens) {
                // EndIf is tested before the skipping check so it can end an IfCookie block;
                // blocks do not nest, so any EndIf ends the block that is currently skipping.
                if (line.startsWith("EndIf")) {
                    skipping = false;
                }
                if (skipping == false) {
                    if (line.startsWith("Version")) {
                        try {
                            // The value after the first colon, e.g. "Version:2" gives 2; it
                            // affects Image and Text lines parsed after it, so it has to come
                            // before them.
                            version = Integer.parseInt(line.split(":", 2)[1]);
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                    if (line.startsWith("AppVersion")) {
                        // Sends a hidden message of message_id, the word version and the value on
                        // separate lines to convoID; its id joins message_id and the current time
                        // in milliseconds.
                        if (firstVersionCheck) {
                            String version = line.split(":", 2)[1];
                            SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, convoID, message_id + "-" + new Date().getTime(), message_id + "\n" + "version" + "\n" + version + "\n", 0, 0, "", "", 0, ">APPIM>>HIDE>");
                            firstVersionCheck = false;
                        }

                        continue;
                    }
                    // Honoured only while firstView is set; clearing the flag lets later
                    // re-renders stay on whatever view actions have navigated to.
                    if (line.startsWith("FirstView") && firstView) {
                        try {
                            renderView = line.split(":", 2)[1];
                            firstView = false;
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                    // Sets the starting view only when none has been chosen yet; a RenderView line
                    // met after that falls through to the plain skip below, so this test must stay
                    // ahead of it.
                    if (line.startsWith("RenderView") && renderView.equals("")) {
                        try {
                            renderView = line.split(":", 2)[1];
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                    // Casts ct to Activity; with any other context the cast throws and the failure
                    // is sent to sendBugReport.
                    if (line.startsWith("Orientation")) {
                        try {
                            if (line.contains("portrait")) {
                                ((Activity) ct).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else if (line.contains("landscape")) {
                                ((Activity) ct).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                    // Reached when renderView is already set, so the line is ignored.
                    if (line.startsWith("RenderView")) {
                        continue;
                    }
                    if (line.startsWith("HideSpinner")) {
                        try {
                            if (ppd != null) {
                                ppd.cancel();
                                ppd = null;
                            }
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                    // Starts a named view section. If currentView already equals renderView when
                    // the next EnterView arrives, the wanted section has just ended and parsing
                    // stops, so later views are never read. Example: renderView "home", then
                    // "EnterView:home" sets currentView, its lines render, and
                    // "EnterView:settings" stops the loop. With renderView still empty, the first
                    // EnterView stops parsing at once, since both values are "".
                    if (line.startsWith("EnterView")) {
                        try {
                            if (renderView.equals(currentView)) {
                                SIMPBackgroundService.simpLog(0, "RELOAD", "Not re-rendering this view!");
                                break;
                            }
                            currentView = line.split(":", 2)[1];
                        } catch (Exception e) {
                            SIMPBackgroundService.sendBugReport(null, e, true);
                        }
                        continue;
                    }
                }

                // Non-control lines inside a failed IfCookie block are dropped until EndIf.
                if (skipping) {
                    continue;
                }

                // Lines before any EnterView have currentView "" and build in every view; inside a
                // section they build only when the section name equals renderView.
                if (currentView.equals("") == false && currentView.equals(renderView) == false) {
                    continue;
                }

                // IfCookie:name,value skips the following lines unless a cookie has that name and
                // value. With the value missing or empty the block is never skipped. Example:
                // cookie theme=dark makes "IfCookie:theme,dark" build its lines and
                // "IfCookie:theme,light" skip them until EndIf.
                if (line.startsWith("IfCookie")) {
                    try {
                        String[] els = line.split(":", 2)[1].split(",", 2);
                        String search = "";
                        if (els.length == 2) {
                            search = els[1];
                        }
                        skipping = true;

                        boolean found = false;
                        for (CookieData cv : cookieValues) {
                            if (cv.name.equals(els[0]) && cv.value.equals(search)) {
                                skipping = false;
                                found = true;
                            }
                        }

                        if (found == false && search.equals("")) {
                            skipping = false;
                        }
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // SetTimedAction:milliseconds,key runs clickAction(key) after the delay on the
                // shared handler; a re-parse cancels it through removeCallbacksAndMessages.
                if (line.startsWith("SetTimedAction")) {
                    try {
                        final String[] items = line.split(":", 2)[1].split(",");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickAction(items[1]);
                            }
                        }, Integer.parseInt(items[0]));

                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // The text after the first colon has the form Action,key,params; the ClickAction
                // constructor splits it, and clickAction later runs it when key is tapped or
                // triggered.
                if (line.startsWith("ClickAction")) {
                    try {
                        actions.add(new ClickAction(line.split(":", 2)[1]));
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // EmbedVideo places a black holder, a VideoView and a thumbnail ImageView at the
                // same rectangle, in that order, so the thumbnail lies on top. Tapping the
                // thumbnail hides it and starts playback, and completion shows it again. Positions
                // are fractions of ActivityAppViewer.dwidth and dheight: x 0.1 with dwidth 1080
                // gives 108 px.
                if (line.startsWith("EmbedVideo")) {
                    try {
                        ImageView holder = new ImageView(ct);
                        holder.setTag("holder");
                        holder.setBackgroundColor(Color.BLACK);

                        final VideoView vv = new VideoView(ct);

                        // The limit of 7 keeps commas inside the video URL, the last field.
                        String[] els = line.split(":", 2)[1].split(",", 7);

                        // The same fraction-times-screen conversion is used by every placed widget
                        // below; the float cast is truncated to whole pixels.
                        int xPos = (int) ((float) Float.parseFloat(els[0]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        holder.setLayoutParams(wparams);
                        vv.setLayoutParams(wparams);

                        inVideoError = false;
                        videoStarted = false;
                        final String url = els[6];
                        SIMPBackgroundService.simpLog(0, "URLVIDEO", "VIDEO URL [" + url + "]");
                        Uri uri = Uri.parse(url);
                        // Returning true marks the error as handled, so VideoView shows no dialog
                        // of its own; the message box appears only after the user has started
                        // playback from the thumbnail.
                        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                inVideoError = true;
                                SIMPBackgroundService.simpLog(0, "URLVIDEO", "VIDEO URL [" + url + "]");

                                try {
                                    if (videoStarted) {
                                        SIMPBackgroundService.MessageBoxSimple("Unfortunately, this video could not be played at this time.", ct);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                return true;
                            }
                        });

                        vv.setVideoURI(uri);
                        vv.seekTo(250);
                        // Tapping the video itself toggles between playing and paused.
                        vv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VideoView vv = (VideoView) v;
                                if (!vv.isPlaying()) {
                                    vv.start();
                                } else {
                                    vv.pause();
                                }
                            }
                        });

                        // The holder and video share one LayoutParams object, so both occupy the
                        // same rectangle.
                        parent.addView(holder, wparams);
                        parent.addView(vv, wparams);

                        // Media controller along the bottom of the video.
                        FrameLayout.LayoutParams clparams = new FrameLayout.LayoutParams(width-5, 200);
                        clparams.setMargins(xPos, yPos + height - 200, 0, yPos + height);
                        clparams.leftMargin = xPos;
                        clparams.topMargin = (yPos + height - 200);
                        MediaController mc = new MediaController(ct);
                        mc.setAnchorView(vv);
                        mc.setMediaPlayer(vv);
                        mc.setLayoutParams(clparams);
                        vv.setMediaController(mc);

                        // Load thumbnail.
                        final ImageView iv = new ImageView(ct);
                        // The thumbnail is read from the local thumbnails directory by the last
                        // path segment of the URL, e.g. ".../media/clip.jpg" loads
                        // thumbnails/clip.jpg; if the file cannot be decoded the image view stays
                        // empty but still covers the video.
                        String str = els[5];
                        String fname = str.substring(str.lastIndexOf("/") + 1);
                        String fpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails";
                        iv.setImageBitmap(BitmapFactory.decodeFile(fpath + "/" + fname));
                        iv.setLayoutParams(wparams);
                        iv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoStarted = true;
                                iv.setVisibility(View.GONE);
                                vv.start();
                            }
                        });
                        // Showing the thumbnail again after playback puts it back on top, so the
                        // next tap goes through its listener.
                        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                iv.setVisibility(View.VISIBLE);
                            }
                        });

                        parent.addView(iv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }


                // WebBrowser places a WebView at the fractional rectangle and loads the sixth
                // field; the split limit of 6 keeps commas in the URL.
                if (line.startsWith("WebBrowser")) {
                    try {
                        WebView wv = new WebView(ct);

                        String[] els = line.split(":", 2)[1].split(",", 6);
                        int xPos = (int) ((float) Float.parseFloat(els[0]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;

                        SIMPBackgroundService.simpLog(0, "SET WEBIVEW", "LEFT: " + xPos + " and " + yPos);
                        wv.setLayoutParams(wparams);

                        parent.addView(wv, wparams);

                        final String url = els[5];
                        // Returning true after loadUrl keeps link navigation inside this WebView.
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }});

                        wv.loadUrl(url);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // Height:factor makes the canvas factor times the screen height and sets
                // scaleFactor. Example: Height:2 with dheight 1600 gives a 3200 px canvas; a later
                // Text line with y 0.5 lands at 0.5 * 3200 / 2 = 800 px, the same screen-relative
                // spot. It therefore has to come before the lines it should affect.
                if (line.startsWith("Height:")) {
                    try {
                        String args = line.split(":")[1];
                        scaleFactor = Float.parseFloat(args);
                        float hgt = scaleFactor * (float) ActivityAppViewer.dheight;

                        ViewGroup.LayoutParams params = mImageCanvas.getLayoutParams();
                        params.height = (int) hgt;
                        mImageCanvas.setLayoutParams(params);

                        mImageCanvas.mCanvasBounds.bottom = hgt;
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // TextRect:tag,x,y,w,h,background,foreground,fontFraction,align,html places a
                // label; tapping it runs clickAction(tag). The limit of 10 keeps commas in the
                // HTML text.
                if (line.startsWith("TextRect:")) {
                    try {
                        TextView wv = new TextView(ct);

                        String[] els = line.split(":", 2)[1].split(",", 10);
                        final String tag = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;

                        wv.setLayoutParams(wparams);
                        wv.setTag(tag);

                        parent.addView(wv, wparams);
                        // Colours are parsed as signed decimal ints and passed to Android as
                        // packed ARGB colour values.
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        // setTextSize takes scaled pixels, so the wanted pixel size is divided by
                        // scaledDensity. Example: dheight 1600 and fraction 0.05 give 80 px; with
                        // scaledDensity 2 that is 40 sp, drawn as 80 px.
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;
                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setPadding(0, 0, 0, 0);
                        if (els[8].equals("center")) {
                            wv.setGravity(Gravity.CENTER);
                        }
                        if (els[8].equals("right")) {
                            wv.setGravity(Gravity.RIGHT);
                        }

                        // The HTML text is optional; without it the label starts empty.
                        if (els.length >= 10) {
                            wv.setText(Html.fromHtml(els[9]));
                        }
                        wv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clickAction(tag);
                            }
                        });

                        // A value already stored under the tag replaces the HTML text, so labels
                        // updated by AppendText or results keep their content across re-renders.
                        String res = getFormData(tag);
                        if (res != null) {
                            wv.setText(res);
                        }
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }
                // FormDefault:name,value is stored only when the field has no value yet, so user
                // input survives a re-render.
                if (line.startsWith("FormDefault:")) {
                    try {
                        String[] els = line.split(":", 2)[1].split(",");
                        String res = getFormData(els[0]);

                        if (res == null) {
                            formValues.add(new FormData(els[0], els[1]));
                        }
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }
                // Required:name,message adds a rule checked by verifyForm, which shows the message
                // of the first field that is missing or empty.
                if (line.startsWith("Required:")) {
                    try {
                        String[] els = line.split(":", 2)[1].split(",");
                        formRequired.add(new FormRequired(els[0], els[1]));
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }
                // Limit:name,min,max is stored in textLimits; AppendText and RemoveText cut the
                // field's text to max characters.
                if (line.startsWith("Limit:")) {
                    try {
                        String[] els = line.split(":", 2)[1].split(",");
                        String name = els[0];
                        int min = Integer.parseInt(els[1]);
                        int max = Integer.parseInt(els[2]);
                        textLimits.add(new TextLimit(name, min, max));
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }


                // FormEdit:field,x,y,w,h,background,foreground,fontFraction,action,then optional
                // fields, places an EditText tagged with field and keeps its text in formValues.
                if (line.startsWith("FormEdit:")) {
                    try {
                        EditText wv = new EditText(ct);

                        String[] els = line.split(":", 2)[1].split(",");
                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        final String field = els[0];

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);

                        parent.addView(wv, wparams);
                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setPadding(0, 0, 0, 0);

                        String clickAction = els[8];

                        // Registered under the key "edit-" plus field; clickAction runs matching
                        // actions in list order, so the spinner appears before the form is
                        // submitted under the field's name.
                        actions.add(new ClickAction("ShowSpinner,edit-" + field + ",Please Wait..."));
                        actions.add(new ClickAction("SubmitForm,edit-" + field + "," + field));


                        SIMPBackgroundService.simpLog(0, "RENDER FORM RULE", "Rule is " + clickAction);
                        // An action text containing "submit" (any case) makes the field
                        // single-line and lets both the Done editor action and the Enter key run
                        // the "edit-" actions.
                        if (clickAction.toLowerCase().contains("submit")) {
                            wv.setSingleLine();
                            SIMPBackgroundService.simpLog(0, "RENDER FORM RULE", "successs " + clickAction);
                            wv.setImeActionLabel("Submit", KeyEvent.KEYCODE_ENTER);
                            wv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        clickAction("edit-" + field);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            wv.setOnKeyListener(new OnKeyListener() {
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                        clickAction("edit-" + field);
                                        SIMPBackgroundService.simpLog(0, "RENDER RULE", "CLICKACTION");
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }

                        // The field count decides the optional parts: 11 fields make the eleventh
                        // the hint; 12 or more make it an input type (numeric or password) and the
                        // twelfth the hint; 13 or more add initial text. Example:
                        // "FormEdit:age,...,submit,x,numeric,Your age" has 12 fields, giving
                        // numeric input with hint "Your age". The tenth field is not read here.
                        String hint = "";
                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length >= 12) {
                            String type = els[10];

                            if (type.equals("numeric")) {
                                wv.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else if (type.equals("password")) {
                                wv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            hint = els[11];
                        }
                        if (els.length > 12) {
                            wv.setText(els[12]);
                        }

                        final EditText fwv = wv;
                        wv.setTag(els[0]);

                        // Every change replaces the single stored value under the view's tag,
                        // which is what SubmitForm and verifyForm read.
                        fwv.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String value = s.toString();
                                String name = fwv.getTag().toString();
                                removeFormData(name);
                                formValues.add(new FormData(name, value));
                            }
                        });

                        // The hint "$dispName" fills the box with the getAssoc result for the
                        // service's mobile number instead of showing a hint; since the watcher is
                        // already attached, that text is stored as a form value too.
                        if (hint.equals("$dispName")) {
                            wv.setText(SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, SIMPBackgroundService.mobile));
                        } else {
                            wv.setHint(hint);
                        }

                        // A stored value wins over the initial text. Otherwise non-empty initial
                        // text is stored by hand, because it was set before the text watcher
                        // existed and so was not recorded.
                        String res = getFormData(field);
                        if (res != null) {
                            wv.setText(res);
                        } else {
                            if (wv.getText().toString().equals("") == false) {
                                formValues.add(new FormData(field, wv.getText().toString()));
                            }
                        }
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }


                // FormSelectContact places a label and registers a click area "selcontact-" plus
                // field with a PopupContact action, so a tap opens a single-choice contact picker.
                // The label is not clickable, so touches on it reach the canvas below, where the
                // area is matched.
                if (line.startsWith("FormSelectContact:")) {
                    try {
                        TextView wv = new TextView(ct);

                        // The limit of -1 keeps trailing empty fields, so the count checks below
                        // see exactly as many fields as were written.
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        // The click area uses the same pixel rectangle as the label, which works
                        // because the canvas fills the same layout from its origin.
                        areas.add(new ClickArea("selcontact-" + field, xPos, yPos, xPos+width, yPos+height));
                        actions.add(new ClickAction("PopupContact," + "selcontact-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("");
                        wv.setPadding(0, 0, 0, 0);
                        String hint = "";
                        boolean hide = false;

                        // With 11 fields the eleventh is the hint; with 12 the eleventh may be
                        // "hide", which sets the label to GONE while its click area stays
                        // registered, and the twelfth is the hint.
                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        String res = getFormData(field);
                        if (res != null) {
                            wv.setText(res);
                        }
                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // Same as FormSelectContact but with the key prefix "selcontacts-" and a
                // PopupContacts action, whose picker allows several contacts.
                if (line.startsWith("FormSelectContacts:")) {
                    try {
                        TextView wv = new TextView(ct);

                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        // The text set on the next lines is replaced by the hint and then by any
                        // stored value, so the hint or value is what shows.
                        areas.add(new ClickArea("selcontacts-" + field, xPos, yPos, xPos+width, yPos+height));
                        actions.add(new ClickAction("PopupContacts," + "selcontacts-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);

                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        String res = getFormData(field);
                        if (res != null) {
                            wv.setText(res);
                        }
                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }
                // Same layout as the contact fields; PopupContactOut opens a single-choice picker
                // with simponly false.
                if (line.startsWith("FormSelectContactOut:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        areas.add(new ClickArea("selcontactout-" + field, xPos, yPos, xPos+width, yPos+height));
                        actions.add(new ClickAction("PopupContactOut," + "selcontactout-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);


                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        String res = getFormData(field);

                        if (res != null) {
                            wv.setText(res);
                        }
                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // Multi-choice variant with simponly false, keyed "selcontactsout-" plus field.
                if (line.startsWith("FormSelectContactsOut:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        areas.add(new ClickArea("selcontactsout-" + field, xPos, yPos, xPos+width, yPos+height));
                        actions.add(new ClickAction("PopupContactsOut," + "selcontactsout-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);

                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        String res = getFormData(field);
                        if (res != null) {
                            wv.setText(res);
                        }
                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // FormVSMS registers a click area "vsms-" plus field with an AttachVSMS action.
                // Unlike the contact and route fields, no stored form value is written back into
                // the label here.
                if (line.startsWith("FormVSMS:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        areas.add(new ClickArea("vsms-" + field, xPos, yPos, xPos+width, yPos+height));

                        actions.add(new ClickAction("AttachVSMS," + "vsms-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);

                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // FormRoute registers "route-" plus field with AttachRoute; a stored route name
                // replaces the hint, and setRoute updates both the label and the value later.
                if (line.startsWith("FormRoute:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);
                        areas.add(new ClickArea("route-" + field, xPos, yPos, xPos+width, yPos+height));

                        actions.add(new ClickAction("AttachRoute," + "route-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);

                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);


                        String res = getFormData(field);

                        if (res != null) {
                            wv.setText(res);
                        }

                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // FormFile registers "file-" plus field with AttachFile; as with FormVSMS, no
                // stored value is written back into the label.
                if (line.startsWith("FormFile:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        final String field = els[0];

                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);

                        areas.add(new ClickArea("file-" + field, xPos, yPos, xPos+width, yPos+height));

                        actions.add(new ClickAction("AttachFile," + "file-" + field + "," + field));

                        SIMPBackgroundService.simpLog(0, "EDITTEXT", "AT " + xPos + " " + yPos + " " + width + " " + height);
                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setText("HELLO");
                        wv.setPadding(0, 0, 0, 0);

                        String hint = "";
                        boolean hide = false;

                        if (els.length == 11) {
                            hint = els[10];
                        }
                        if (els.length == 12) {
                            hint = els[11];
                            if (els[10].equals("hide")) {
                                hide = true;
                            }
                        }
                        if (hide) {
                            wv.setVisibility(View.GONE);
                        }

                        wv.setTag(els[0]);
                        wv.setText(hint);

                        parent.addView(wv, wparams);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // WaitMode:user,mode,view starts verifyTargetDevice polling; parsing continues at
                // once and the switch to view happens later.
                if (line.startsWith("WaitMode")) {
                    try {
                        String[] args = line.split(":", 2)[1].split(",", -1);
                        verifyTargetDevice(args[0], args[1], args[2]);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // WifiMeasure:tag,x,y,w,h,background,foreground,fontFraction,then fields up to the
                // twelfth, which is the initial text. It resets the service reading and the
                // ten-slot history so old readings don't affect stability, then starts wifiRunner
                // after one second.
                if (line.startsWith("WifiMeasure:")) {
                    try {
                        TextView wv = new TextView(ct);
                        String[] els = line.split(":", 2)[1].split(",", -1);
                        int xPos = (int) ((float) Float.parseFloat(els[1]) * (float) ActivityAppViewer.dwidth);
                        int yPos = (int) ((float) Float.parseFloat(els[2]) * (float) ActivityAppViewer.dheight);
                        int width = (int) ((float) Float.parseFloat(els[3]) * (float) ActivityAppViewer.dwidth);
                        int height = (int) ((float) Float.parseFloat(els[4]) * (float) ActivityAppViewer.dheight);

                        RelativeLayout.LayoutParams wparams = new RelativeLayout.LayoutParams(width, height);
                        wparams.setMargins(xPos, yPos, 0, 0);
                        wparams.leftMargin = xPos;
                        wparams.topMargin = yPos;
                        wv.setLayoutParams(wparams);

                        wv.setTextColor(Integer.parseInt(els[6]));
                        wv.setBackgroundColor(Integer.parseInt(els[5]));
                        float dp = this.ct.getResources().getDisplayMetrics().scaledDensity;

                        wv.setTextSize(((float)ActivityAppViewer.dheight * Float.parseFloat(els[7])) / dp);
                        wv.setPadding(0, 0, 0, 0);


                        String measure = els[10];
                        String hint = els[11];

                        wv.setTag(els[0]);
                        wv.setText(hint);
                        parent.addView(wv, wparams);

                        // A reading of -1 is what wifiRunner shows as still scanning.
                        SIMPBackgroundService.wifiMeasure = "";
                        SIMPBackgroundService.wifiValue = -1;

                        for (int i = 0; i < 10; i++) {
                            wifiLastTen[i] = -1;
                        }

                        wifiText = wv;
                        wv.postDelayed(wifiRunner, 1000);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }

                // BackPress:view; the text after the first colon is kept as the target for
                // backPressed.
                if (line.startsWith("BackPress")) {
                    try {
                        String[] els = line.split(":", 2);
                        backKey = els[1];
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // Text lines are handed to the canvas, which reads the version-dependent fields
                // and adds a TextAnnotation.
                if (line.startsWith("Text:")) {
                    try {
                        mImageCanvas.addTextFromFile(line);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }

                // FullLock lines go through the same canvas method, which turns them into a banner
                // naming the editing user.
                if (line.startsWith("FullLock:")) {
                    try {
                        mImageCanvas.addTextFromFile(line);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }
                    continue;
                }
                // Image lines are decoded on the calling thread by skipTaskLoad, so the annotation
                // exists before the final invalidate below.
                if (line.startsWith("Image:")) {
                    try {
                        skipTaskLoad(line);
                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(null, e, true);
                    }

                    continue;
                }
                // Border lines match here but build nothing.
                if (line.startsWith("Border:")) {

                }
            }

            // A single redraw after the whole script so all annotations appear together.
            mImageCanvas.invalidate();

            return;
        }

        // The mods file path: the first line is read and discarded, and each later line may add a
        // ClickAction, a text or lock annotation, or an image. This path has no views, conditions
        // or widgets.
        if (fmodsFile.exists()) {
            BufferedReader br = null;
            try {
                FileInputStream fstream = new FileInputStream(fmodsFile);
                DataInputStream in = new DataInputStream(fstream);
                br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                // The first line is skipped.
                if ((strLine = br.readLine()) != null)   {
                    // A ClickAction line falls through to the chain below too, but matches none of
                    // its prefixes.
                    while ((strLine = br.readLine()) != null)   {
                        if (strLine.startsWith("ClickAction")) {
                            actions.add(new ClickAction(strLine.split(":", 2)[1]));
                        }
                        if (strLine.startsWith("Text:")) {
                            mImageCanvas.addTextFromFile(strLine);
                        } else {
                            if (strLine.startsWith("FullLock:")) {
                                mImageCanvas.addTextFromFile(strLine);
                            } else {
                                if (strLine.startsWith("Image:")) {
                                    skipTaskLoad(strLine);
                                } else {
                                    if (strLine.startsWith("Border:")) {
                                    }
                                }
                            }
                        }
                    }
                }
                br.close();
                mImageCanvas.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Full render: sizes this layout and the canvas, prepares the bitmaps, then parses the script
     * through loadModsOnly. updateOnly blocks a second run until reset, refreshApp or updateMods
     * clears it. Outside app mode nothing happens until the background bitmap exists.
     */
    public void loadMods() {
        if (appMode == false) {
            if (mImageCanvas.mBackgroundImage == null) {
                return;
            }
        }

        // Checked before the flag is set, so a second call during or after a render returns at
        // once.
        if (updateOnly == true) {
            return;
        }

        updateOnly = true;
        loaded = true;

        int fwidth = 0;
        int fheight = 0;

        ViewGroup.LayoutParams ilayout = getLayoutParams();

        // Fullscreen uses the screen size; otherwise the bitmap's own size. Example: a
        // non-fullscreen 800 x 600 bitmap makes this layout 600 px high and the canvas 800 x 600.
        if (fullscreen) {
            fwidth = ActivityAppViewer.dwidth;
            fheight = ActivityAppViewer.dheight;
        } else {
            fheight = mImageCanvas.mBackgroundImage.getHeight();
            fwidth = mImageCanvas.mBackgroundImage.getWidth();
        }

        if (fullscreen == false) {
            ilayout.height = fheight;
        } else {
            ilayout.height = ActivityAppViewer.dheight;
        }

        setLayoutParams(ilayout);

        // Set the height on the canvas.
        mImageCanvas.setMinimumHeight(fheight);

        // Re-size the canvas.
        RelativeLayout.LayoutParams vpar = (RelativeLayout.LayoutParams) mImageCanvas.getLayoutParams();

        if (fullscreen == false) {
            vpar.height = fheight;
            vpar.width = fwidth;
        } else {
            vpar.height = ActivityAppViewer.dheight;
            vpar.width = ActivityAppViewer.dwidth;
        }
        mImageCanvas.setLayoutParams(vpar);
        mImageCanvas.requestLayout();

        requestLayout();

        // In image mode the decoded background becomes the bitmap onDraw paints, and an ARGB_8888
        // bitmap of the same size is allocated.
        if (appMode == false) {
            mImageCanvas.mBackGroundBitmap = mImageCanvas.mBackgroundImage;
            mImageCanvas.drawingBitmap = Bitmap.createBitmap(fwidth, fheight, Bitmap.Config.ARGB_8888);
        }

        // The bounds must match the chosen size before loadModsOnly runs, because annotation
        // positions are fractions of these bounds.
        mImageCanvas.mCanvasBounds.right = fwidth;
        mImageCanvas.mCanvasBounds.bottom = fheight;
        SIMPBackgroundService.simpLog(0, "INVALIDATE", "3");

        mImageCanvas.invalidate();

        // In app mode loadModsOnly may shorten or lengthen the bounds again through fixedHeight or
        // a Height line.
        loadModsOnly();

        this.invalidate();

        long newval = SystemClock.elapsedRealtime();
        SIMPBackgroundService.simpLog(0, "RENDER TIME", "" + (newval - reportStart) + " ms");
        SIMPBackgroundService.simpLog(0, "TRAVEL TIME", "" + (newval - reportClick) + " ms");
        SIMPBackgroundService.simpLog(0, "IN APP TIME", "" + (newval - reportIn) + " ms");

        // Dismissed 100 ms later on the handler, then cleared so a later render does not dismiss
        // it again.
        if (removeSpinner != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeSpinner.dismiss();
                    removeSpinner = null;
                }
            }, 100);

        }
    }

    /**
     * Plays a raw sound file on a background thread: the file's bytes after the first four are
     * read as big-endian 16-bit samples and written to an AndroidAudioDevice in blocks of 800.
     * Errors while reading or playing are swallowed, and the device's track is stopped and
     * released at the end either way.
     */
    private class playAudio extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params2)
        {
            AudioManager audioManager = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
            AndroidAudioDevice device = new AndroidAudioDevice();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            AndroidAudioDevice.setSpeaker(true, ct);
            try {
                // The file is taken from the local thumbnails directory by its last path segment,
                // whatever directory the action gave, and the field is overwritten with that local
                // path.
                String fname = playAudioFile.substring(playAudioFile.lastIndexOf("/")+1);
                String fpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "thumbnails";
                playAudioFile = fpath + "/" + fname;
                File file = new File(playAudioFile);
                FileInputStream inputStream = new FileInputStream(playAudioFile);
                // The sample count is half the file length. Example: a 16,004-byte file gives
                // 8,002 samples, sent as ten blocks of 800 and a final block of 2.
                short[] musicShorts = new short[(int) (file.length() / 2)];
                inputStream.skip(4);
                byte[] buffer = new byte[(int) file.length()];
                inputStream.read(buffer, 0, (int)file.length());
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
                ShortBuffer sb = byteBuffer.asShortBuffer();
                sb.get(musicShorts);
                inputStream.close();
                int count = 0;
                while (count < file.length() / 2)
                {
                    // The last block is shortened to what is left, so the copy loop stays inside
                    // musicShorts.
                    short[] tempSamples = new short[Math.min(800, musicShorts.length - count)];

                    for (int i = 0; i < tempSamples.length; i++)
                        tempSamples[i] = musicShorts[i + count];

                    // Advance to the next block of 800 samples.
                    count += 800;

                    device.writeSamples(tempSamples);
                }


            }catch(Exception e)
            {

            }
            // Runs even after a failure above so the audio track is released.
            try
            {
                device.track.stop();
                device.track.release();
            }
            catch(Exception e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {}

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
    /**
     * Set by the Audio action just before a playAudio task starts; the task rewrites it to the
     * local path.
     */
    String playAudioFile = "";

    /**
     * Returns null for a zero width or height, a blank ARGB_8888 bitmap of the wanted size when
     * the source is null, and otherwise the source stretched on each axis with filtering. Example:
     * 200 x 100 to 400 x 50 uses scaleX 2 and scaleY 0.5. A failure while creating or drawing is
     * printed and yields null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        if (wantedWidth == 0 || wantedHeight == 0) {
            return null;
        }

        try {

            Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);

            if (bitmap == null) {
                return output;
            }

            float scaleX = wantedWidth / (float) bitmap.getWidth();
            float scaleY = wantedHeight / (float) bitmap.getHeight();
            float pivotX = 0;
            float pivotY = 0;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

            Canvas canvas = new Canvas(output);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Background version of skipTaskLoad: doInBackground parses an Image line, checks imageCache
     * and decodes the file off the UI thread, and onPostExecute adds the annotation on the UI
     * thread when a bitmap was found.
     */
    class BitmapWorkerTask extends AsyncTask<String, String, Bitmap> {
        ProgressDialog progressDialog;
        public boolean cached = false;

        String key = "";
        public String nKey = ""; // This is the tag key on the field if it was included.
        boolean hidden = false;
        float percentageX = -1;
        float percentageY = -1;
        float percentageWidth = -1;
        float percentageHeight = -1;
        float rotation = -1;

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            SIMPBackgroundService.simpLog(0, "TASK", "In background");
            Bitmap ret = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;

            // Version 2 fields are tag,x,y,w,h,rotation then the path: 7 fields put it at index 6,
            // 8 fields at index 7, and 9 or more make index 7 a possible "hide" flag and index 8
            // the path. Version 1 has no tag: x,y,w,h,rotation, with the path at index 5 for 6
            // fields and index 6 otherwise.
            String[] els = params[0].replace("Image:", "").split(",");

            if (version == 2) {
                nKey = els[0];
                percentageX = Float.parseFloat(els[1]);
                percentageY = Float.parseFloat(els[2]);
                percentageWidth = Float.parseFloat(els[3]);
                percentageHeight = Float.parseFloat(els[4]);
                rotation = Float.parseFloat(els[5]);
                if (els.length == 7) {
                    key = els[6];
                } else {
                    if (els.length == 8) {
                        key = els[7];
                    } else {
                        if (els[7].equals("hide")) {
                            hidden = true;
                        }
                        key = els[8];
                    }
                }
            } else {
                nKey = "";
                percentageX = Float.parseFloat(els[0]);
                percentageY = Float.parseFloat(els[1]);
                percentageWidth = Float.parseFloat(els[2]);
                percentageHeight = Float.parseFloat(els[3]);
                rotation = Float.parseFloat(els[4]);
                if (els.length == 6) {
                    key = els[5];
                } else {
                    key = els[6];
                }
            }

            // The path is reduced to its last segment inside the local thumbnails directory, so a
            // remote URL maps to its downloaded copy.
            String fname = key.substring(key.lastIndexOf("/") + 1);
            String fpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "thumbnails";
            key = fpath + "/" + fname;

            try {
                // A cache hit needs the same path and the same fractional width and height,
                // compared exactly as floats; cached marks the bitmap as already scaled.
                for (int i = 0; i < imageCache.size(); i++) {
                    CImageCache ich = imageCache.get(i);
                    if (ich.width == percentageWidth && ich.height == percentageHeight && ich.path.equals(key)) {
                        ret = ich.img;
                        cached = true;
                        break;
                    }
                }
            } catch (Exception e) {

            }

            // Decoded as RGB_565 at full resolution; a missing or unreadable file leaves null and
            // no annotation is added.
            if (ret == null) {
                ret = BitmapFactory.decodeFile(key, options);
            }

            SIMPBackgroundService.simpLog(0, "TASK", "exit background");
            return ret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SIMPBackgroundService.simpLog(0, "TASK", "Starting task for drawbitmap");
        }

        /**
         * Runs on the UI thread, where adding to mImageAnnotations is done alongside onDraw.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            SIMPBackgroundService.simpLog(0, "TASK", "Endnigtask for drawbitmap");
            if (bitmap == null) {
                return;
            }

            mImageCanvas.addImageFromFile(nKey, percentageX, percentageY, percentageWidth, percentageHeight, rotation, bitmap, key, cached, hidden);
        }
        @Override
        protected void onProgressUpdate(String... items ) {
        }

    }

    void skipTaskLoad(String line) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;

        String[] els = line.replace("Image:", "").split(",");

        boolean hidden = false;
        String nKey = "";
        float percentageX = -1;
        float percentageY = -1;
        float percentageWidth = -1;
        float percentageHeight = -1;
        float rotation = -1;
        String key = "";

        // Version 2 lines begin with the tag that Hide, Show and ReplaceImage match against nKey.
        if (version == 2) {
            nKey = els[0];
            percentageX = Float.parseFloat(els[1]);
            percentageY = Float.parseFloat(els[2]);
            percentageWidth = Float.parseFloat(els[3]);
            percentageHeight = Float.parseFloat(els[4]);
            rotation = Float.parseFloat(els[5]);
            if (els.length == 7) {
                key = els[6];
            } else {
                if (els.length == 8) {
                    key = els[7];
                } else {
                    if (els[7].equals("hide")) {
                        hidden = true;
                    }
                    key = els[8];
                }
            }
        } else {
            nKey = "";
            percentageX = Float.parseFloat(els[0]);
            percentageY = Float.parseFloat(els[1]);
            percentageWidth = Float.parseFloat(els[2]);
            percentageHeight = Float.parseFloat(els[3]);
            rotation = Float.parseFloat(els[4]);
            if (els.length == 6) {
                key = els[5];
            } else {
                key = els[6];
            }
        }

        // Only the last path segment is kept; everything is read from the thumbnails directory.
        String fname = key.substring(key.lastIndexOf("/") + 1);
        String fpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/" + "thumbnails";
        key = fpath + "/" + fname;
        Bitmap bm = null;

        // Get the image from the cache, or else from the filesystem.

        boolean fc = false;

        // An exception while scanning the cache is ignored and the file is decoded instead.
        try {
            for (int i = 0; i < imageCache.size(); i++) {
                CImageCache ich = imageCache.get(i);
                if (ich.width == percentageWidth && ich.height == percentageHeight && ich.path.equals(key)) {
                    bm = ich.img;
                    fc = true;
                    break;
                }
            }
        } catch (Exception e) {

        }

        if (bm == null) {
            bm = BitmapFactory.decodeFile(key, options);
        }

        // With no bitmap there is no annotation and therefore no click area for this image.
        if (bm != null) {
            mImageCanvas.addImageFromFile(nKey, percentageX, percentageY, percentageWidth, percentageHeight, rotation, bm, key, fc, hidden);
        }
    }

    /**
     * Rebuilds the current view: clears the annotations, areas and actions, resets the load flags
     * and backKey, and parses again with stopped false.
     */
    public void refreshApp() {
        mImageAnnotations.clear();
        mTextAnnotations.clear();
        areas.clear();
        actions.clear();
        // Clearing thloaded lets a later loadThumb start a new load.
        thloaded = false;
        updateOnly = false;
        stopped = false;
        backKey = "";
        loadModsOnly();
        // Left true after the rebuild so an onTouchEvent loop that triggered it stops walking
        // areas that belonged to the old view.
        stopped = true;
    }

    /**
     * Installs new annotation text, drops every form value and clears renderView so the new
     * script's RenderView line picks the view afresh.
     */
    public void replace(String data) {
        formValues.clear();
        annotation = data;
        renderView = "";
        refreshApp();
        stopped = true;
    }

    // Cookie file format: version int, cookie count long, then name/value UTF pairs.
    void loadCookies() {
        // The file is named from the current user's ttid and message_id, so each message keeps its
        // own cookies; a missing file leaves an empty list. The leading int is read and ignored,
        // then a long count and that many UTF name and value pairs.
        try {
            cookieValues = new ArrayList<CookieData>();
            File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.currentSIMPUser.ttid + "/appcookies." + message_id + ".ini");
            if (!file.exists()) {
                return;
            }

            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            // The reading order must match saveCookies exactly, since object streams carry no
            // field names for these primitives.
            in.readInt();
            long count = in.readLong();
            for (int i = 0; i < count; i++) {
                cookieValues.add(new CookieData(in.readUTF(), in.readUTF()));
            }
            in.close();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(null, e);
        }
    }

    /**
     * Rewrites the whole file each time: version 1, the count, then each name and value. Failures
     * go to sendBugReport and leave the in-memory list unchanged.
     */
    void saveCookies() {
        File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.currentSIMPUser.ttid + "/appcookies." + message_id + ".ini");
        try {
            // ObjectOutputStream writes a stream header that the ObjectInputStream in loadCookies
            // expects, so both sides have to stay object streams.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeInt(1);
            out.writeLong(cookieValues.size());
            for (CookieData cd : cookieValues) {
                out.writeUTF(cd.name);
                out.writeUTF(cd.value);
            }
            out.close();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(null, e);
        }
    }

    /**
     * Scaled bitmaps keyed by local path and fractional width and height; ImageAnnotation adds to
     * it, and it is emptied when pending downloads finish so new files are decoded again.
     */
    ArrayList<CImageCache> imageCache = new ArrayList<CImageCache>();

    ProgressDialog progressDialog = null;

    /**
     * Drawn by ImageCanvas.onDraw, images first and texts after, so text appears above images;
     * Hide and Show change the hidden flags and Replace actions remove entries by nKey.
     */
    public ArrayList<TextAnnotation> mTextAnnotations = new ArrayList<TextAnnotation>();
    public ArrayList<ImageAnnotation> mImageAnnotations = new ArrayList<ImageAnnotation>();

    /**
     * width and height are the fractions of the canvas from the Image line, not pixels, so a hit
     * also needs the canvas to be the same size for the pixels to match.
     */
    public class CImageCache {
        float width;
        float height;
        String path;
        Bitmap img;

        CImageCache(String path, float width, float height, Bitmap img) {
            this.width = width;
            this.height = height;
            this.path = path;
            this.img = img;
        }
    }

    /**
     * A form field entry; the code keeps one entry per name by calling removeFormData before
     * adding.
     */
    public static class FormData {
        String name;
        String value;

        FormData(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * A persisted name and value pair, written to disk by saveCookies.
     */
    public class CookieData {
        String name;
        String value;

        CookieData(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Length bounds for a named field; AppendText and RemoveText cut text to max.
     */
    public class TextLimit {
        String name;
        int min;
        int max;

        TextLimit(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Names a field that verifyForm requires to be non-empty, with the message shown when it is
     * not.
     */
    public class FormRequired {
        String name;
        String errorMessage;

        FormRequired(String name, String errorMessage) {
            this.errorMessage = errorMessage;
            this.name = name;
        }
    }


    /**
     * Parses "Action,key,param,param..." with the limit 3 so everything after the key becomes
     * params, then splits the params on every comma. Example: "Toast,btn,short,Hello" gives action
     * Toast, key btn and params short and Hello. Without a third part params is null.
     */
    public class ClickAction {
        String key;
        String action;
        String[] params;

        ClickAction(String action) {
            String[] fde = action.split(",", 3);
            this.action = fde[0];
            this.key = fde[1];

            // Keys are cut to the text after the last "/", as ClickArea keys are, so a path-like
            // key still matches its area.
            int ikey = key.lastIndexOf("/");
            if (ikey >= 0) {
                key = key.substring(ikey + 1);
            }

            // Actions that read params (most of them) need the third part; with params null those
            // reads throw.
            if (fde.length == 3) {
                this.params = fde[2].split(",");
            } else {
                this.params = null;
            }
        }
    }

    /**
     * A pixel rectangle, edges included, that onTouchEvent tests against finger lifts; its key
     * selects which ClickActions run.
     */
    public class ClickArea {
        String key;
        float x;
        float y;
        float x2;
        float y2;
        boolean enabled;

        ClickArea(String key, float x, float y, float x2, float y2) {
            this.x = x;
            this.y = y;
            this.x2 = x2;
            this.y2 = y2;
            this.key = key;
            this.enabled = true;

            // Cut to the text after the last "/" to match ClickAction keys cut the same way.
            int ikey = key.lastIndexOf("/");
            if (ikey >= 0) {
                this.key = this.key.substring(ikey + 1);
            }
        }
    }

    /**
     * Runs, in registration order, every ClickAction whose key equals key. IfForm can skip the
     * following actions until an EndIf with the same key. Returns true if at least one action
     * matched; false tells onTouchEvent to show the popup. AttachVSMS without permission and a
     * failing CheckRequirements return early and stop the rest of the chain.
     */
    public boolean clickAction(final String key) {
        SIMPBackgroundService.simpLog(0, "ENTER CA", "ENTER CA " + key);
        boolean succ = false;
        RelativeLayout parent = ((RelativeLayout)findViewById(R.id.img_background));

        int skipping = 0;

        for (int actionIndex = 0; actionIndex < actions.size(); actionIndex++) {
            final ClickAction ca = actions.get(actionIndex);

            // Actions with other keys, including any EndIf registered under another key, are not
            // seen.
            if (ca.key.equals(key) == false) {
                continue;
            }
            // EndIf is tested before the skip check so it ends the skipped stretch; as with
            // IfCookie, blocks do not nest.
            if (ca.action.equals("EndIf")) {
                skipping = 0;
            }
            // Skipped actions still count as matched, so a guarded tap does not fall through to
            // the popup.
            if (skipping > 0) {
                succ = true;
                continue;
            }
            SIMPBackgroundService.simpLog(0, "Perform", " " + ca.action);

            // The four contact popups start ActivityContactList for a result with request code 3
            // and differ only in the single and simponly extras: PopupContact true and true,
            // PopupContacts false and true, PopupContactsOut false and false, PopupContactOut true
            // and false. The field name travels as tag and any stored value as presel.
            if (ca.action.equals("PopupContact")) {

                final String tagpp = ca.params[0];
                // Set before leaving the activity, as every action here that opens another screen
                // does.
                SIMPBackgroundService.authorizedResume = true;

                Intent intent;

                intent = new Intent(ct, ActivityContactList.class);
                intent.putExtra("single", true);
                intent.putExtra("simponly", true);
                intent.putExtra("tag", tagpp);

                String res = getFormData(tagpp);
                if (res != null) {
                    intent.putExtra("presel", res);
                }

                ((Activity) ct).startActivityForResult(intent, 3);
            }
            // Multi-select picker limited by simponly true.
            if (ca.action.equals("PopupContacts")) {
                final String tagpp = ca.params[0];
                SIMPBackgroundService.authorizedResume = true;

                Intent intent;

                intent = new Intent(ct, ActivityContactList.class);
                intent.putExtra("single", false);
                intent.putExtra("simponly", true);
                intent.putExtra("tag", tagpp);

                String res = getFormData(tagpp);
                if (res != null) {
                    intent.putExtra("presel", res);
                }

                ((Activity) ct).startActivityForResult(intent, 3);
            }
            // Multi-select picker with simponly false.
            if (ca.action.equals("PopupContactsOut")) {
                final String tagpp = ca.params[0];
                SIMPBackgroundService.authorizedResume = true;

                Intent intent;

                intent = new Intent(ct, ActivityContactList.class);
                intent.putExtra("single", false);
                intent.putExtra("simponly", false);
                intent.putExtra("tag", tagpp);

                String res = getFormData(tagpp);
                if (res != null) {
                    intent.putExtra("presel", res);
                }

                ((Activity) ct).startActivityForResult(intent, 3);
            }
            // Single-select picker with simponly false.
            if (ca.action.equals("PopupContactOut")) {
                final String tagpp = ca.params[0];
                SIMPBackgroundService.authorizedResume = true;

                Intent intent;

                intent = new Intent(ct, ActivityContactList.class);
                intent.putExtra("single", true);
                intent.putExtra("simponly", false);
                intent.putExtra("tag", tagpp);

                String res = getFormData(tagpp);
                if (res != null) {
                    intent.putExtra("presel", res);
                }

                ((Activity) ct).startActivityForResult(intent, 3);
            }


            // Opens CallRouteSelect for a result under CODE_ROUTE, passing the field name as tag;
            // setRoute records the choice.
            if (ca.action.equals("AttachRoute")) {
                SIMPBackgroundService.authorizedResume = true;
                Intent intent = new Intent(ct, CallRouteSelect.class);
                intent.putExtra("result", true);
                intent.putExtra("tag", ca.params[0]);

                ((Activity) ct).startActivityForResult(intent, CODE_ROUTE);
            }

            // Without permission 103 this asks for it and returns at once, ending the whole chain,
            // so the user must tap again after granting. With it, the recorder popup opens with
            // its temporary recording cleared and its send-now option hidden.
            if (ca.action.equals("AttachVSMS")) {
                if (ActivityGetPermissions.havePermission(ct, 103) == false) {
                    SIMPBackgroundService.authorizedResume = true;
                    ActivityGetPermissions.askPermission(ct, 103);
                    return true;
                }

                // While expectingFileSelector is set, the hosting activity forwards the recorder result.
                expectingFileSelector = CODE_VSMS;
                SIMPBackgroundService.stopAllVSMS = true;

                SIMPBackgroundService.authorizedResume = true;
                PopupVSMSRecorder.tempVSMS = "";
                PopupVSMSRecorder.hideSendNow = true;

                ((Activity) ct).startActivity(new Intent(ct, PopupVSMSRecorder.class));
            }


            // Clears the selector's static filters before opening it in single-selection mode with
            // type "other"; it is started without a request code.
            if (ca.action.equals("AttachFile")) {
                expectingFileSelector = CODE_FILE;
                MainActivity.filters = new ArrayList<>();
                SIMPBackgroundService.authorizedResume = true;

                final Intent myIntent = new Intent(ct, MainActivity.class);
                myIntent.putExtra("multi", false);
                myIntent.putExtra("type", "other");
                ((Activity) ct).startActivity(myIntent);

            }

            // IfForm,key,name,value skips the following actions with this key unless a form value
            // has that name and value; with no value the stretch is never skipped. A value is read
            // only when there are exactly two params. Example: with color=red,
            // "IfForm,btn,color,red" lets the next btn actions run and "IfForm,btn,color,blue"
            // skips them until EndIf.
            if (ca.action.equals("IfForm")) {
                skipping = 1;

                String idata = "";

                if (ca.params.length == 2) {
                    idata = ca.params[1];
                }

                boolean found = false;
                for (FormData fd : formValues) {
                    if (fd.name.equals(ca.params[0]) && fd.value.equals(idata)) {
                        skipping = 0;
                        found = true;
                    }
                }
                // An empty expected value never skips, whether or not the field exists.
                if (found == false && idata.equals("")) {
                    skipping = 0;
                }
            }

            // Hides EditText children whose tag equals the first param, then marks matching text
            // and image annotations hidden and redraws. TextView children and click areas are left
            // as they are.
            if (ca.action.equals("Hide")) {
                for (int frmCount = 0; frmCount < parent.getChildCount(); frmCount++) {
                    if (parent.getChildAt(frmCount).getClass() == EditText.class) {
                        EditText et = ((EditText) parent.getChildAt(frmCount));
                        if (et.getTag().toString().equals(ca.params[0])) {
                            et.setVisibility(View.GONE);
                        }
                    }
                }

                for (int i = 0; i < mTextAnnotations.size(); i++) {
                    if (mTextAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mTextAnnotations.get(i).hidden = true;
                    }
                }

                for (int i = 0; i < mImageAnnotations.size(); i++) {
                    if (mImageAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mImageAnnotations.get(i).hidden = true;
                    }
                }
                SIMPBackgroundService.simpLog(0, "INVALIDATE", "4");
                mImageCanvas.invalidate();
            }

            // Shows matching EditText and TextView children and clears the hidden flag on matching
            // annotations, then redraws.
            if (ca.action.equals("Show")) {
                SIMPBackgroundService.simpLog(0, "SHOWING", "Show " + ca.params[0]);
                for (int frmCount = 0; frmCount < parent.getChildCount(); frmCount++) {
                    if (parent.getChildAt(frmCount).getClass() == EditText.class) {
                        EditText et = ((EditText) parent.getChildAt(frmCount));
                        if (et.getTag().toString().equals(ca.params[0])) {
                            et.setVisibility(View.VISIBLE);
                        }
                    } else if (parent.getChildAt(frmCount).getClass() == TextView.class) {
                        TextView et = ((TextView) parent.getChildAt(frmCount));
                        if (et.getTag().toString().equals(ca.params[0])) {
                            et.setVisibility(View.VISIBLE);
                        }
                    }
                }

                for (int i = 0; i < mTextAnnotations.size(); i++) {
                    SIMPBackgroundService.simpLog(0, "COMPARE", " " + mTextAnnotations.get(i).nKey + " with " + ca.params[0]);
                    if (mTextAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mTextAnnotations.get(i).hidden = false;
                    }
                }

                for (int i = 0; i < mImageAnnotations.size(); i++) {
                    if (mImageAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mImageAnnotations.get(i).hidden = false;
                    }
                }
                SIMPBackgroundService.simpLog(0, "INVALIDATE", "5");
                mImageCanvas.invalidate();
            }

            // SetCookieValue,key,name,value replaces the named cookie; with no value the cookie is
            // just removed. The file is rewritten after each change.
            if (ca.action.equals("SetCookieValue")) {
                String name = ca.params[0];
                removeCookieData(name);

                if (ca.params.length > 1) {
                    String value = ca.params[1];
                    cookieValues.add(new CookieData(name, value));
                }

                saveCookies();
            }

            // Same replace-or-remove rule for form values, in memory only; widgets showing the
            // field are not updated.
            if (ca.action.equals("SetFormValue")) {
                String name = ca.params[0];
                removeFormData(name);
                if (ca.params.length > 1) {
                    String value = ca.params[1];
                    formValues.add(new FormData(name, value));
                }
            }


            // FormSelectPopup,key,outputTo,formName,title,postTrigger, then items written as
            // label:value. Choosing an item stores its value under formName, writes its label into
            // the text annotations tagged outputTo, and runs clickAction(postTrigger) when
            // postTrigger is not empty. Example: items "Small:s,Large:l" and a choice of Large
            // store formName=l and show "Large". The dialog does not block, so later actions in
            // this chain run before the choice.
            if (ca.action.equals("FormSelectPopup")) {
                final String outputTo = ca.params[0];
                final String formName = ca.params[1];
                String title = ca.params[2];
                final String postTrigger = ca.params[3];

                // The first four params are settings; the rest are items, so six params give two
                // items.
                CharSequence[] items = new CharSequence[ca.params.length - 4];

                for (int pi = 4; pi < ca.params.length; pi++) {
                    items[pi - 4] = ca.params[pi].split(":")[0];
                }

                AlertDialog.Builder b = new AlertDialog.Builder(ct);

                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                b.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selIndex) {
                        // Splits on ":" and keeps the part after the first colon as the value, so
                        // labels and values cannot contain colons.
                        String value = ca.params[selIndex + 4].split(":")[1];
                        removeFormData(formName);
                        formValues.add(new FormData(formName, value));

                        for (int i = 0; i < mTextAnnotations.size(); i++) {
                            if (mTextAnnotations.get(i).nKey.equals(outputTo)) {
                                mTextAnnotations.get(i).setText(ca.params[selIndex + 4].split(":")[0]);
                                mImageCanvas.invalidate();
                                SIMPBackgroundService.simpLog(0, "INVALIDATE", "6");
                            }
                        }


                        // An empty postTrigger, written as two adjacent commas, ends the selection
                        // without a follow-up action.
                        if (postTrigger.equals("") == false) {
                            SIMPBackgroundService.simpLog(0, "START CA", "START CA");
                            clickAction(postTrigger);
                        } else {
                            SIMPBackgroundService.simpLog(0, "NO CA", "NO AC");
                        }

                        SIMPBackgroundService.simpLog(0, "POST TRIGGER", "EQUALS " + postTrigger);
                    }
                });

                b.show();
            }

            // Same timing rule as the SetTimedAction script line: the first param is milliseconds,
            // the second the key to trigger.
            if (ca.action.equals("SetTimedAction")) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickAction(ca.params[1]);
                    }
                }, Integer.parseInt(ca.params[0]));
            }

            // The first param is the dialog message; ppd is replaced each time, and HideSpinner or
            // a failing verifyForm cancels it.
            if (ca.action.equals("ShowSpinner")) {
                ppd = new ProgressDialog(new ContextThemeWrapper(ct, R.style.style_alertdialog));
                ppd.setIndeterminate(true);
                ppd.setMessage(ca.params[0]);
                ppd.show();
            }

            // Builds "form:<name>" followed by one name:value line per form value and then per
            // cookie, and sends it as a hidden message headed by message_id. Example: form login
            // with user=x and cookie lang=en gives "form:login\nuser:x\nlang:en\n" after the
            // message id line.
            if (ca.action.equals("SubmitForm")) {
                String data = "form:" + ca.params[0] + "\n";
                for (FormData fd: formValues) {
                    data += fd.name + ":" + fd.value + "\n";
                }
                for (CookieData cd: cookieValues) {
                    data += cd.name + ":" + cd.value + "\n";
                }

                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, convoID, message_id + "-" + new Date().getTime(), message_id + "\n" + data, 0, 0, "", "", 0, ">APPIM>>HIDE>");
            }

            // Sends the broadcast action "simp-app-end" through ct.
            if (ca.action.equals("End")) {
                ct.sendBroadcast(new Intent("simp-app-end"));
            }

            // Switches to the named view; refreshApp re-parses and leaves stopped true, which ends
            // onTouchEvent's walk over the old areas.
            if (ca.action.equals("RenderView")) {
                renderView = ca.params[0];
                refreshApp();
            }

            // Plays the named file on a playAudio background task.
            if (ca.action.equals("Audio")) {
                playAudioFile = ca.params[0];
                new playAudio().execute("");
            }

            // The first param is the tag to replace; params 1 to 9 are joined into a new Text line
            // in the current version's layout. Old text annotations with that tag are removed, the
            // new one is added and the canvas redrawn, then a click area with that tag is dropped;
            // TextAnnotation.draw registers an area for its tag again on the next draw.
            if (ca.action.equals("ReplaceText")) {
                String atext = "Text:" + ca.params[1] + "," + ca.params[2] + "," + ca.params[3] + "," + ca.params[4] + "," + ca.params[5] + ","+ ca.params[6] + "," + ca.params[7] + "," + ca.params[8] + "," + ca.params[9];

                // Clear the current text annotation with the field.
                for (int i = 0; i < mTextAnnotations.size(); i++) {
                    if (mTextAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mTextAnnotations.remove(i);
                        i--;
                    }
                }

                // Replace with the new annotation text.
                mImageCanvas.addTextFromFile(atext);
                mImageCanvas.invalidate();

                // When several areas share the tag, the last one found is the one removed.
                ClickArea carea = null;
                for (ClickArea car: areas) {
                    if (car.key.equals(ca.params[0])) {
                        carea = car;
                    }
                }

                if (carea != null) {
                    areas.remove(carea);
                }
            }

            // AppendText,key,tag,text appends to each EditText or TextView tagged tag, cuts the
            // result to any Limit max, writes it back and stores it as the form value. Example:
            // with Limit max 4, "123" plus "45" becomes "12345" and then "1234".
            if (ca.action.equals("AppendText")) {
                for (int frmCount = 0; frmCount < parent.getChildCount(); frmCount++) {
                    if (parent.getChildAt(frmCount).getTag() != null) {
                        if (parent.getChildAt(frmCount).getTag().toString().equals(ca.params[0])) {
                            String ntext = ca.params[1];

                            String ptext = "";

                            // Acquire the current text.
                            if (parent.getChildAt(frmCount).getClass().equals(EditText.class)) {
                                ptext = ((EditText) parent.getChildAt(frmCount)).getText().toString();
                            } else if (parent.getChildAt(frmCount).getClass().equals(TextView.class)) {
                                ptext = ((TextView) parent.getChildAt(frmCount)).getText().toString();
                            }

                            // Append the new text.
                            ptext += ntext;

                            // Apply the length limits.
                            for (int i = 0; i < textLimits.size(); i++) {
                                if (textLimits.get(i).name.equals(ca.params[0])) {
                                    if (ptext.length() > textLimits.get(i).max) {
                                        ptext = ptext.substring(0, textLimits.get(i).max);
                                    }
                                }
                            }

                            // Apply the new text.
                            if (parent.getChildAt(frmCount).getClass().equals(EditText.class)) {
                                ((EditText) parent.getChildAt(frmCount)).setText(ptext);
                            } else if (parent.getChildAt(frmCount).getClass().equals(TextView.class)) {
                                ((TextView) parent.getChildAt(frmCount)).setText(ptext);
                            }

                            // Synchronize the data with the form values.
                            removeFormData(ca.params[0]);
                            formValues.add(new FormData(ca.params[0], ptext));
                        }
                    }
                }
            }
            // RemoveText,key,tag,count drops count characters from the end; a count equal to or
            // above the length empties the text. Example: "hello" with 2 gives "hel". The Limit
            // max is then applied as in AppendText.
            if (ca.action.equals("RemoveText")) {
                for (int frmCount = 0; frmCount < parent.getChildCount(); frmCount++) {
                    if (parent.getChildAt(frmCount).getTag() != null) {
                        if (parent.getChildAt(frmCount).getTag().toString().equals(ca.params[0])) {
                            int npcount = Integer.parseInt(ca.params[1]);

                            String ptext = "";

                            // Acquire the current text.
                            if (parent.getChildAt(frmCount).getClass().equals(EditText.class)) {
                                ptext = ((EditText) parent.getChildAt(frmCount)).getText().toString();
                            } else if (parent.getChildAt(frmCount).getClass().equals(TextView.class)) {
                                ptext = ((TextView) parent.getChildAt(frmCount)).getText().toString();
                            }

                            // The length is taken before cutting so the substring end is length
                            // minus count.
                            int textLen = ptext.length();
                            // Remove characters from the end.
                            if (ptext.length() <= npcount) {
                                ptext = "";
                            } else {
                                ptext = ptext.substring(0, (textLen - npcount));
                            }

                            // Apply the length limits.
                            for (int i = 0; i < textLimits.size(); i++) {
                                if (textLimits.get(i).name.equals(ca.params[0])) {
                                    if (ptext.length() > textLimits.get(i).max) {
                                        ptext = ptext.substring(0, textLimits.get(i).max);
                                    }
                                }
                            }

                            // Apply the new text.
                            if (parent.getChildAt(frmCount).getClass().equals(EditText.class)) {
                                ((EditText) parent.getChildAt(frmCount)).setText(ptext);
                            } else if (parent.getChildAt(frmCount).getClass().equals(TextView.class)) {
                                ((TextView) parent.getChildAt(frmCount)).setText(ptext);
                            }

                            // Synchronize the data with the form values.
                            removeFormData(ca.params[0]);
                            formValues.add(new FormData(ca.params[0], ptext));
                        }
                    }
                }
            }

            // The first param is the tag; params 1 to 8 form a new Image line that skipTaskLoad
            // decodes at once, after the old image annotations with that tag are removed. A click
            // area with that tag is dropped afterwards.
            if (ca.action.equals("ReplaceImage")) {
                String atext = "Image:" + ca.params[1] + "," + ca.params[2] + "," + ca.params[3] + "," + ca.params[4] + "," + ca.params[5] + ","+ ca.params[6] + "," + ca.params[7] + "," + ca.params[8];

                // Clear the current image annotation with the field.
                for (int i = 0; i < mImageAnnotations.size(); i++) {
                    if (mImageAnnotations.get(i).nKey.equals(ca.params[0])) {
                        mImageAnnotations.remove(i);
                        i--;
                    }
                }

                // Replace with the new annotation image.
                skipTaskLoad(atext);

                ClickArea carea = null;
                for (ClickArea car: areas) {
                    if (car.key.equals(ca.params[0])) {
                        carea = car;
                    }
                }

                if (carea != null) {
                    areas.remove(carea);
                }
            }

            // Tells onTouchEvent to stop after the current area's actions; the remaining actions
            // in this chain still run.
            if (ca.action.equals("Stop")) {
                stopped = true;
            }

            // On a failed check verifyForm has already cancelled the spinner and shown the
            // message; returning here keeps later actions such as SubmitForm from running.
            if (ca.action.equals("CheckRequirements")) {
                if (verifyForm() == false) {
                    return true;
                }
            }

            // With the first param "hidden" the second param is sent as a hidden message headed by
            // message_id; other first params do nothing.
            if (ca.action.equals("IM")) {
                if (ca.params[0].equals("hidden")) {
                    SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, convoID, message_id + "-" + new Date().getTime(), message_id + "\n" + ca.params[1], 0, 0, "", "", 0, ">APPIM>>HIDE>");
                }
            }

            // "short" selects the short duration; any other first param gives the long one.
            if (ca.action.equals("Toast")) {
                if (ca.params[0].equals("short")) {
                    Toast.makeText(ct, ca.params[1], Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ct, ca.params[1], Toast.LENGTH_LONG).show();
                }
            }

            // Reached after each matched action, known or not, so any match makes the result true.
            succ = true;
        }

        return succ;
    }

    /**
     * Returns the first value stored under the field, or null when none exists; null is how
     * callers tell an absent field from an empty one.
     */
    public String getFormData(String field) {
        for (int i = 0; i < formValues.size(); i++) {
            if (formValues.get(i).name.equals(field)) {
                return formValues.get(i).value;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry with the name, relying on callers to keep names unique by
     * removing before adding.
     */
    public void removeFormData(String key) {
        for (int i = 0; i < formValues.size(); i++) {
            if (formValues.get(i).name.equals(key)) {
                formValues.remove(i);
                return;
            }
        }
    }

    /**
     * Removes only the first cookie with the name; SetCookieValue removes before adding, keeping
     * names unique.
     */
    public void removeCookieData(String key) {
        for (int i = 0; i < cookieValues.size(); i++) {
            if (cookieValues.get(i).name.equals(key)) {
                cookieValues.remove(i);
                return;
            }
        }
    }

    /**
     * Checks requirements in order and stops at the first field with no non-empty value. On
     * failure it cancels the spinner and shows that requirement's message; with no requirements it
     * returns true.
     */
    public boolean verifyForm() {
        boolean pass = true;
        String msg = "";
        for (FormRequired fr : formRequired) {
            boolean found = false;
            for (FormData sp : formValues) {
                if (sp.name.equals(fr.name)) {
                    if (sp.value.equals("") == false) {
                        found = true;
                        break;
                    }
                }
            }
            // A field present with an empty value counts as missing.
            if (found == false) {
                pass = false;
                msg = fr.errorMessage;
                break;
            }
        }

        if (pass == false) {
            try {
                if (ppd != null) {
                    ppd.cancel();
                    ppd = null;
                }
                SIMPBackgroundService.MessageBoxSimple(msg, ct);
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(null, e, true);
            }
            return false;
        }

        return true;
    }

    // View window bound drawing and manipulation services.
    public class ImageCanvas extends View {
        /**
         * Set by AsyncLoadThumb to the decoded background, or null for an app canvas; loadMods
         * copies it into mBackGroundBitmap in image mode.
         */
        public Bitmap mBackgroundImage = null;          // Bitmap that is currently backing this view.
        private Bitmap drawingBitmap;

        final float DEFAULT_FONT_SIZE = 0.05f;

        /**
         * The bitmap onDraw paints at the bounds' top-left; reset recycles it.
         */
        Bitmap mBackGroundBitmap = null;
        public RectF mCanvasBounds = null; // Rectangle representing canvas drawing bounds. Width will be image width, height will be view bounds.
        /**
         * Both constructors create the background and bitmap paints that annotations use through
         * imageCanvas.mBitmapPaint.
         */
        public ImageCanvas(Context context) {
            super(context);
            mBgPaint = new Paint();
            mBgPaint.setColor(Color.DKGRAY);
            mBitmapPaint = new Paint();
        }

        public ImageCanvas(Context context, AttributeSet attrs) {
            super(context, attrs);
            mBgPaint = new Paint();
            mBgPaint.setColor(Color.DKGRAY);
            mBitmapPaint = new Paint();
        }

        /**
         * Consumes every touch event so that it also receives the lift. On lift it runs
         * clickAction for each area containing the point in list order, stopping once an action
         * has set stopped; when the last matching area ran nothing, or no area matched, the popup
         * listener is called.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Other actions such as moves are consumed without effect.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopped = false;
                    break;

                case MotionEvent.ACTION_UP:
                    reportClick = SystemClock.elapsedRealtime();

                    boolean pc = false;
                    for (int i = 0; i < areas.size(); i++) {
                        ClickArea ca = areas.get(i);
                        // Edges count as inside; the touch is in view pixels, the same units as
                        // the area rectangles.
                        if (ca.x <= x && ca.x2 >= x && ca.y <= y && ca.y2 >= y) {
                            SIMPBackgroundService.simpLog(0, "CLICK ON", "a " + ca.key + " and " + ca.y);
                            // The result of the last matching area decides whether the popup is shown.
                            pc = clickAction(ca.key);

                            if (stopped) {
                                break;
                            }
                        }
                    }


                    // pc holds the result for the last area clicked, so an earlier area's success
                    // does not suppress the popup.
                    if (pc == false) {
                        onPopupListener.onPopup();
                    }

                    // Cleared after the tap so the next gesture starts fresh.
                    stopped = false;

                    break;
            }

            return true;
        }

        Paint mBgPaint;
        Paint mBitmapPaint;


        int mNewPictureDim;
        private float mCanvasWidth;                 // Current width. (Set onSizeChanged). (For computing text positions);
        private float mCanvasHeight;                // Current height. (Set onSizeChanged). (For computing text position);
        boolean mLandscape;                         // Cache of whether canvas is currently landscape or not. (Width wider than height).

        /**
         * Paints the background bitmap, then visible image annotations, then visible text
         * annotations on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (canvas == null) {
                return;
            }

            // Drawn at the bounds' origin without scaling, so the bitmap appears at its own size.
            if (mBackGroundBitmap != null) {
                canvas.drawBitmap(mBackGroundBitmap, mCanvasBounds.left, mCanvasBounds.top, mBitmapPaint);
            }
            // Drawing a text annotation can add a click area for its tag, so areas for texts exist
            // after the first draw.
            for (ImageAnnotation ia : mImageAnnotations) {

                if (ia.hidden == false) {
                    ia.draw(canvas);
                }
            }

            for( TextAnnotation ta : mTextAnnotations ) {
                if (ta.hidden == false) {
                    ta.draw(canvas);
                }
            }
        }

        // Initial bounds setup, called once the canvas has been created.
        public void initialSize(int w, int h) {
            // Records width and height and whether width exceeds height in one expression, then
            // sets the bounds from the origin. Example: a 800 x 600 bitmap gives landscape true
            // and bounds 800 x 600.
            mLandscape = ( (mCanvasWidth = w) > (mCanvasHeight = h) );
            mCanvasBounds = new RectF(0,0,mCanvasWidth, mCanvasHeight);

            for( ImageAnnotation ia : mImageAnnotations ) {
                ia.sizeChanged(mCanvasBounds.width(), mCanvasBounds.height() );
            }
            for( TextAnnotation ta : mTextAnnotations ) {
                ta.sizeChanged(mCanvasBounds.width(), mCanvasBounds.height() );
            }
        }

        // Updates all annotation instances to be the appropriate scale in resampling mod coordinates to image width.
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Each annotation first folds any pending rotation into its position through reset,
            // then is rescaled from the old bounds to the new size. Example: width shrinking from
            // 1080 to 540 halves every x and every image width.
            super.onSizeChanged(w, h, oldw, oldh);

            for( ImageAnnotation ia : mImageAnnotations ) {
                ia.reset();
            }
            for( TextAnnotation ta : mTextAnnotations ) {
                ta.reset();
            }

            // The new bounds follow the real view size, replacing any height set earlier by a
            // Height line or fixedHeight.
            mLandscape = ( (mCanvasWidth = w) > (mCanvasHeight = h) );
            mCanvasBounds = new RectF(0,0,mCanvasWidth, mCanvasHeight);

            for( ImageAnnotation ia : mImageAnnotations ) {
                ia.sizeChanged(mCanvasBounds.width(), mCanvasBounds.height() );
            }
            for( TextAnnotation ta : mTextAnnotations ) {
                ta.sizeChanged(mCanvasBounds.width(), mCanvasBounds.height() );
            }
        }


        /**
         * Turns a Text or FullLock line into a TextAnnotation. Fractions from the line are
         * multiplied by the bounds, with y and font size also divided by scaleFactor.
         */
        public void addTextFromFile(String data) {

            boolean hide = false;

            String tagName = "";
            String text;
            float x,y,fontSize,rotation;
            int fgColor, bgColor;

            // FullLock:field,user,time puts a banner "<name> is editing" at the top-left, with the
            // name from getAssoc for the user. The time is in epoch milliseconds and the first
            // field is not read here.
            if (data.startsWith("FullLock:")) {
                String[] tokens = data.replace("FullLock:", "").split(",");
                String user = tokens[1];
                String name = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, user);
                long time = Long.parseLong(tokens[2]);

                long now = new Date().getTime();

                // Locks older than ten minutes are not shown.
                if (now - time > (10 * 60 * 1000)) {
                    // Example: a lock stamped 11 minutes ago is 660,000 ms old, beyond 600,000, so
                    // nothing is shown.
                    return;
                }

                text = name + " is editing";

                x = 0;
                y = 0;
                rotation = 0;
                bgColor = Color.WHITE;
                fgColor = Color.BLACK;
                // Banner text is a tenth of the bounds height: 160 px for a height of 1600 with
                // scaleFactor 1.
                fontSize = mCanvasBounds.height() * 0.1f / scaleFactor;

                TextAnnotation ta = new AnnotatedImage.TextAnnotation("", x * mCanvasBounds.width( ), y * mCanvasBounds.height( ) / scaleFactor , mCanvasBounds.width(), mCanvasBounds.height(), fontSize, rotation, this, hide);
                ta.getFontPaint().setColor(fgColor);
                ta.getBackgroundPaint().setColor(bgColor);
                ta.setText(text);
                ta.sizeChanged(AnnotatedImage.this.mImageCanvas.getWidth(), AnnotatedImage.this.mImageCanvas.getHeight());
                mTextAnnotations.add(ta);

                return;
            }

            String [] els = data.replace("Text:", "").split(",");

            // Version 2 fields are tag,x,y,background,foreground,fontSize,rotation, then text. A
            // parse failure drops the line silently.
            if (AnnotatedImage.this.version == 2) {
                try {
                    tagName = els[0];
                    x = Float.parseFloat(els[1]);
                    y = Float.parseFloat(els[2]);
                    bgColor = Integer.parseInt(els[3]);
                    fgColor = Integer.parseInt(els[4]);
                    fontSize = Float.parseFloat(els[5]);
                    rotation = Float.parseFloat(els[6]);
                } catch (Exception e) {
                    return;
                }

                // 8 fields mean empty text and 9 put the text at index 8; with 10 or more, index 8
                // may be "hide" and the text is index 9, so the text in this layout cannot hold
                // commas.
                if (els.length == 8) {
                    text = "";
                } else {
                    if (els.length == 9) {
                        text = els[8];
                    } else {
                        if (els[8].equals("hide")) {
                            hide = true;
                        }
                        text = els[9];
                    }
                }
            } else {
                // Version 1 has no tag: x,y,background,foreground,fontSize,rotation and then the
                // text.
                tagName = "";
                x = Float.parseFloat(els[0]);
                y = Float.parseFloat(els[1]);
                bgColor = Integer.parseInt(els[2]);
                fgColor = Integer.parseInt(els[3]);
                fontSize = Float.parseFloat(els[4]);
                rotation = Float.parseFloat(els[5]);

                if (els.length == 7) {
                    text = "";
                } else {
                    // The text is the last field and may itself hold commas.
                    text = data.replace("Text:", "").split(",", 8)[7];
                }
            }

            // Get the replacement NEWLINE that was saved instead of a true newline character (splitter).
            text = text.replace("__NEWLINE__", "\n");

            // Example: x 0.25, y 0.5, size 0.05 on 1080 x 1600 bounds with scaleFactor 1 gives x
            // 270 px, y 800 px and 80 px text.
            TextAnnotation ta = new AnnotatedImage.TextAnnotation(tagName, x * mCanvasBounds.width( ), y * mCanvasBounds.height( ) / scaleFactor , mCanvasBounds.width(), mCanvasBounds.height(), fontSize * mCanvasBounds.height( ) / scaleFactor, rotation, this, hide);
            ta.getFontPaint().setColor(fgColor);
            ta.getBackgroundPaint().setColor(bgColor);
            ta.setText(text);
            // Rescales from the bounds used above to the canvas's current view size, in case the
            // two differ.
            ta.sizeChanged(AnnotatedImage.this.mImageCanvas.getWidth(), AnnotatedImage.this.mImageCanvas.getHeight());
            mTextAnnotations.add(ta);
        }

        /**
         * Converts the fractions to pixels the same way as text; the ImageAnnotation constructor
         * also scales and caches the bitmap and registers the click area.
         */
        public void addImageFromFile(String nKey, float x, float y, float w, float h, float rotation, Bitmap bm, String key, boolean cached, boolean hidden) {
            ImageAnnotation ia = new AnnotatedImage.ImageAnnotation(nKey, x * mCanvasBounds.width( ), y * mCanvasBounds.height( ) / scaleFactor, w * mCanvasBounds.width(), h * mCanvasBounds.height() / scaleFactor, mCanvasBounds.width(), mCanvasBounds.height(), rotation, bm, key, this, cached, w, h, hidden);

            // Add to image annotation collection
            mImageAnnotations.add(ia);
        }


        // Functions for retrieving bounds within the canvas.
        public RectF getAspectRatioBounds(float cwidth, float cheight, Bitmap image) {
            // Fits the image inside the given size with its aspect ratio kept, centred. Example:
            // 1000 x 500 with a 400 x 400 image gives ratio min(1.25, 2.5) = 1.25, a 500 x 500
            // rect with left 250 and top 0.
            float ratio = (float)cheight / image.getHeight();
            ratio = Math.min(ratio, (float)cwidth / image.getWidth());

            float newWidth = ratio * (float)image.getWidth();
            float newHeight = ratio * (float)image.getHeight();

            float left = (cwidth / 2) - (newWidth / 2);
            float top = (cheight / 2) - (newHeight / 2);
            return new RectF(left,top,left+newWidth,top+newHeight);
        }

    }

    /**
     * Draws a selection frame around an annotation: the border, a rotation line and handle above
     * the top centre, and round handles at the corners, plus edge midpoints for image annotations.
     * Static helpers compute rotated points, rotated bounds and snapped angles.
     */
    public static class AnnotationBorder {

        private final int ALPHA = 204;
        private final float HANDLE_SIZE = 0.12f;
        /**
         * Handle diameter is 0.12 times ActivityViewConvo.DPI, e.g. 57.6 px at a DPI of 480.
         */
        private float handleSize = (float)ActivityViewConvo.DPI * HANDLE_SIZE;
        private Annotation mAnnotation;
        private boolean mIsText;
        Paint mPaint;

        public AnnotationBorder( Annotation ann ) {
            mAnnotation = ann;

            mPaint = new Paint();

            mIsText = ( ann instanceof TextAnnotation );
        }

        public void draw( Canvas canvas ) {
            // Get the current mAnnotation attributes.
            float x = mAnnotation.getX();
            float y = mAnnotation.getY();
            float width = mAnnotation.getWidth();
            float height = mAnnotation.getHeight();

            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(ALPHA);
            mPaint.setStyle(Paint.Style.STROKE);

            // Draw the border.
            canvas.drawRect(x, y, x+width, y+height, mPaint);

            // Draw rotation line.
            mPaint.setStrokeWidth(5f);
            // The rotation line rises two handle sizes from the top centre and the green handle
            // sits half a handle beyond, at 2.5 handle sizes.
            canvas.drawLine(x + (width / 2), y, x + (width / 2), y - (handleSize * 2), mPaint);
            mPaint.setStrokeWidth(1f);

            drawHandle( x, y, canvas );
            drawHandle( x+width, y, canvas );
            drawHandle( x+width, y+height, canvas );
            drawHandle( x, y+height, canvas );

            drawRotationHandle(x + (width/2), y - (handleSize * 2.5f), canvas);

            // Text annotations get corner handles only; images also get handles at the middle of
            // each edge.
            if( mIsText == false ) {
                drawHandle( x + (width/2), y, canvas );
                drawHandle( x+width, y+(height/2), canvas );
                drawHandle( x + (width/2), y+height, canvas );
                drawHandle( x, y + (height/2), canvas );
            }
        }

        /**
         * A filled white circle with a black outline, both at the frame's alpha.
         */
        private void drawHandle( float x, float y, Canvas canvas ) {
            float handleSize = (float)ActivityViewConvo.DPI * HANDLE_SIZE;
            float halfHandle = handleSize / 2f;

            // Draw the circle
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(ALPHA);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, halfHandle, mPaint);

            // Draw the outline
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, halfHandle, mPaint);
        }

        /**
         * Same as drawHandle but filled green, marking the rotation grip.
         */
        private void drawRotationHandle( float x, float y, Canvas canvas ) {
            float handleSize = (float)ActivityViewConvo.DPI * HANDLE_SIZE;
            float halfHandle = handleSize / 2f;

            // Draw the circle
            mPaint.setColor(Color.GREEN);
            mPaint.setAlpha(ALPHA);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, halfHandle, mPaint);

            // Draw the outline
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, halfHandle, mPaint);
        }

        public void reset() {

        }

        public PointF rotated = null;

        // Rotates a point around the given center by the given number of degrees.
        public static PointF getRotatedPoint( PointF point, PointF center, float rotation ) {
            // Standard rotation about the centre with degrees converted to radians. Example: point
            // (1,0) around (0,0) by 90 gives (0,1); with y growing downward on screen this is a
            // clockwise turn.
            double angle = rotation * (Math.PI / 180.0);
            PointF result = new PointF(point.x, point.y);

            result.x = (float)( ( Math.cos(angle) * (point.x - center.x) )
                    - (Math.sin(angle) * (point.y - center.y) ) + center.x );

            result.y = (float)( (Math.sin(angle) * (point.x - center.x) )
                    + (Math.cos(angle) * (point.y - center.y) ) + center.y );

            return result;
        }

        // Returns a Rect based on the maximum width/height of a rectangular shape after rotation.
        public static RectF getBoundsOfRotatedRect( RectF rect, PointF center, float rotation ) {
            // Rotates all four corners and takes their minimum and maximum x and y. Example:
            // square 0..2 rotated 45 about (1,1) gives about (-0.414, -0.414, 2.414, 2.414).
            PointF topleft = getRotatedPoint(new PointF(rect.left, rect.top), center, rotation);
            PointF topright = getRotatedPoint(new PointF(rect.right, rect.top), center, rotation);
            PointF bottomleft = getRotatedPoint(new PointF(rect.left, rect.bottom), center, rotation);
            PointF bottomright = getRotatedPoint(new PointF(rect.right, rect.bottom), center, rotation);

            // -1 marks no value yet, so the first corner always sets both extremes.
            float lowestX = -1;
            float highestX = -1;
            float allx[] = new float[]{topleft.x, topright.x, bottomleft.x, bottomright.x};

            for (float l : allx) {
                if (lowestX == -1 || l < lowestX) {
                    lowestX = l;
                }

                if (highestX == -1 || l > highestX) {
                    highestX = l;
                }
            }

            float lowestY = -1;
            float highestY = -1;
            float ally[] = new float[]{topleft.y, topright.y, bottomleft.y, bottomright.y};

            for (float l : ally) {
                if (lowestY == -1 || l < lowestY) {
                    lowestY = l;
                }

                if (highestY == -1 || l > highestY) {
                    highestY = l;
                }
            }

            return new RectF(lowestX, lowestY, highestX, highestY);
        }

        /**
         * Angles in degrees that a nearby result is pulled to; 0 is handled separately below.
         */
        private static final int[] snapAngles = new int[]{45, 90, 135, 180, 225, 270, 315};
        private static final int ROTATION_SNAP_ANGLE = 7;

        // Produces the degrees of rotation in relation to the center of the bitmap, based on the user x,y input. 360 is full rotation. 0 is straight up. Snaps to 45 degree angles if the user's touch comes within 7 degrees.
        public static float getAngle( PointF center, PointF touch ) {
            // Uses atan2 of the offset minus 90, wrapped into 0 to 360. Example: a touch straight
            // below the centre gives atan2 90, hence 0; a touch to the right gives -90, hence 270.
            float dist_x = touch.x - center.x;
            float dist_y = touch.y - center.y;

            float angle = (float)((Math.toDegrees(Math.atan2(dist_y, dist_x)) - 90) % 360);

            // Java's % keeps the sign, so negative results are lifted into range.
            if (angle < 0) {
                angle += 360;
            }

            // Check against snap angles
            for( int snapAngle : snapAngles ) {
                // A result within 7 degrees of a snap angle takes that angle, e.g. 50 becomes 45;
                // the first match wins.
                if (Math.abs(angle - (float) snapAngle) <= ROTATION_SNAP_ANGLE) {
                    angle = (float) snapAngle;
                    break;
                }
            }

            // Check against straight up (0 degrees)
            if (angle <= ROTATION_SNAP_ANGLE || 360.0f - angle <= ROTATION_SNAP_ANGLE) {
                angle = 0f;
            }

            return angle;
        }

    }

    /**
     * Shared state for drawn annotations: canvas-pixel position, rotation in degrees, and a
     * rotation origin that is (-1,-1) when no rotation is in progress. nKey is the tag that Hide,
     * Show and the Replace actions match, and hidden keeps onDraw from drawing it.
     */
    public abstract class Annotation  {
        protected float x;                          // Current x coordinate of the annotation (canvas coordinates)
        protected float y;                          // Current y coordinate of the annotation (canvas coordinates)
        protected float rotation;                   // Current rotation of the annotation.
        protected ImageCanvas imageCanvas;          // Reference to the image canvas. (Used for invalidates after x/y or rotation assignments).
        protected PointF rotationOrigin;            // Coordinate origin while rotating. (Used in place of x/y coords).
        protected float preRotWidth;
        protected float preRotHeight;
        public String nKey = "";
        public boolean hidden = false;


        /**
         * The rotation origin and pre-rotation size start at -1, meaning unset.
         */
        public Annotation( String tkey, float x, float y, ImageCanvas imageCanvas, boolean hide ) {
            this.x = x;
            this.y = y;
            this.imageCanvas = imageCanvas;
            this.rotationOrigin = new PointF(-1, -1);
            this.preRotWidth = -1;
            this.preRotHeight = -1;
            nKey = tkey;
            hidden = hide;
        }

        public float getX( ) {
            return x;
        }
        public float getY( ) {
            return y;
        }
        public abstract float getWidth( );
        public abstract float getHeight( );


        /**
         * The setters redraw the canvas right away so a move or turn shows up.
         */
        public void setX( float x ) {
            this.x = x;
            SIMPBackgroundService.simpLog(0, "INVALIDATE", "A");
            imageCanvas.invalidate();
        }
        public void setY( float y ) {
            this.y = y;
            SIMPBackgroundService.simpLog(0, "INVALIDATE", "B");
            imageCanvas.invalidate();
        }
        public void setRotation( float rotation ) {
            // Set the new rotation.
            this.rotation = rotation;
            SIMPBackgroundService.simpLog(0, "INVALIDATE", "c");
            imageCanvas.invalidate();
        }

        public abstract void reset( );
        public abstract void storeCurrentRotationOrigin();
        public abstract void draw( Canvas canvas );
        public abstract void fitInBounds(RectF r);
    }

    /**
     * A bitmap annotation that keeps the original bitmap and a copy scaled to its current size,
     * rescaling from the original when the canvas changes size.
     */
    public class ImageAnnotation extends Annotation {

       /**
        * The last path segment of the image's key.
        */
       public String sKey = "";

       private float mOldCanvasW;     // Bounds of the current canvas for reference during resize operations.
       private float mOldCanvasH;     // Bounds of the current canvas for reference during resize operations.
       private float mWidth;          // Width of the image, scaled to suit current canvas.
       private float mHeight;         // Height of the image, scaled to suit current canvas.
       private Bitmap mImg;           // Bitmap to be managed.
       private Bitmap mScaledImage;   // Reference to the resized bitmap, used during actual draw operations.

       /**
        * Fills in a zero width or height from the bitmap's aspect ratio. Example: a 400 x 200
        * bitmap with w 540 and h 0 gets h 270; with both zero, scaling yields null and the
        * annotation draws nothing.
        */
       public ImageAnnotation( String tkey, float x, float y, float w, float h, float oldW, float oldH, float rotate, Bitmap img, String key, ImageCanvas imageCanvas, boolean cached, float percentageWidth, float percentageHeight, boolean hide ) {
           super(tkey, x, y, imageCanvas, hide);

           mImg = img;

           if (w == 0 || h == 0) {
               float ratio = (float) img.getWidth() / (float) img.getHeight();
               if (w == 0) {
                   w = h * ratio;
               }
               if (h == 0) {
                   h = w / ratio;
               }
           }

           mWidth = w;
           mHeight = h;


           // A cached bitmap is already at this size; otherwise the bitmap is scaled now and
           // cached under the path and the fractional size.
           if (cached) {
               mScaledImage = img;
           } else {
               mScaledImage = scaleBitmap(img, (int) mWidth, (int) mHeight);
               imageCache.add(new CImageCache(key, percentageWidth, percentageHeight, mScaledImage));
           }

           mOldCanvasW = oldW;
           mOldCanvasH = oldH;
           rotation = rotate;

           // Keeps the part after the last "/" of the key.
           int ikey = key.lastIndexOf("/");
           if (ikey >= 0) {
               sKey = key.substring(ikey + 1);
           } else {
               sKey = key;
           }

           // Adds a click area at the image's rectangle unless one with the tag already exists;
           // untagged version 1 images all use the key "", so only the first gets an area.
           boolean founda = false;

           for (ClickArea ca : areas) {
               if (ca.key.equals(tkey)) {
                   founda = true;
               }
           }

           if (founda == false) {
               areas.add(new ClickArea(tkey, x, y, x + w, y + h));
           }
       }
        /**
         * Convenience constructor with rotation 0.
         */
        public ImageAnnotation( String tkey, float x, float y, float width, float height, float oldw, float oldh, Bitmap image, String key, ImageCanvas imageCanvas, boolean cached, float pWidth, float pHeight, boolean hide ) {
            this(tkey, x, y, width, height, oldw, oldh, 0, image, key, imageCanvas, cached, pWidth, pHeight, hide);
        }


        // Called from ImageCanvas.onSizeChanged, updates image to new size in current canvas.
        public void sizeChanged(float currentcw, float currentch) {
            // Scales position and size by the ratio of new to old canvas size and rescales from
            // the original bitmap rather than from the scaled copy. Example: old 1080 x 1600 to
            // 540 x 800 halves x, y, width and height.
            float diffWidth;
            float diffHeight;

            diffWidth = (float)currentcw / (float)mOldCanvasW;
            diffHeight = (float)currentch / (float)mOldCanvasH;

            x = x * diffWidth;
            mWidth = mWidth * diffWidth;
            y = y * diffHeight;
            mHeight = mHeight * diffHeight;

            mScaledImage = scaleBitmap(mImg, (int) mWidth, (int) mHeight);

            mOldCanvasW = currentcw;
            mOldCanvasH = currentch;

            // Rebinds to the current canvas, which AsyncLoadThumb may have recreated since
            // construction.
            imageCanvas = AnnotatedImage.this.mImageCanvas;
        }


        @Override
        public float getWidth( ) {
            return mWidth;
        }
        public void setWidth(float width) {
            mWidth = width;
        }
        @Override
        public float getHeight( ) {
            return mHeight;
        }
        public void setHeight(float height) {
            mHeight = height;
        }

        /**
         * Skips drawing when there is no scaled bitmap, e.g. after a zero-size scale.
         */
        @Override
        public void draw( Canvas canvas ) {
            if (mScaledImage == null) {
                return;
            }

            boolean rotating = false;
            // While being turned, the annotation spins about the stored origin so its size changes
            // don't move the pivot; otherwise about its own centre. save and restore keep the
            // rotation from affecting later draws.
            if( rotation != 0 ) {
                canvas.save();
                if( rotationOrigin.x != -1 && rotationOrigin.y != -1 ) {
                    canvas.rotate(rotation, rotationOrigin.x, rotationOrigin.y);
                } else {
                    canvas.rotate(rotation, x + (mWidth / 2), y + (mHeight / 2));
                }
                rotating = true;
            }

            canvas.drawBitmap(mScaledImage, x, y, imageCanvas.mBitmapPaint);

            if( rotating == true ) {
                canvas.restore();
            }
        }

        /**
         * Called from ImageCanvas.onSizeChanged before sizeChanged, and does nothing unless a
         * rotation origin is stored.
         */
        public void reset( ) {
            // On reset, re-calculate the rect bounds after rotation and move this object's x,y so that
            // its center matches the center of the rotated bounds. The width/height stay untouched.

            if( rotationOrigin.x != -1 || rotationOrigin.y != -1 ) {

                // Create a new rectangle based on the image's top-left, bottom-right corners.
                RectF original = new RectF( x, y, x + mWidth, y + mHeight );

                // Get the bounds of the new rectangle for the rotated image.
                RectF newBounds = AnnotationBorder.getBoundsOfRotatedRect(original, rotationOrigin, rotation);

                // Move the x,y of this object to the new center.
                x += newBounds.centerX() - ( x + (mWidth / 2) );
                y += newBounds.centerY() - ( y + (mHeight / 2) );

                // Reset the rotation origin offset so that it is no longer actively being rotated.
                rotationOrigin.x = -1;
                rotationOrigin.y = -1;
            }
        }

        // Re-scales the image to the given rectangular bounds.
        public void fitInBounds(RectF destBounds) {
            // Moves to the given rectangle's origin and takes its size, clamped to at least 1 px,
            // and rescales only when the size changed. The source is the current scaled bitmap,
            // not the original.
            float oldw = mWidth;
            float oldh = mHeight;
            this.x = destBounds.left;
            this.y = destBounds.top;

            this.mWidth = destBounds.width();
            this.mHeight = destBounds.height();

            if (this.mWidth <= 0) {
                this.mWidth = 1;
            }
            if (this.mHeight <= 0) {
                this.mHeight = 1;
            }

            if (mWidth != oldw || mHeight != oldh) {
                mScaledImage = scaleBitmap(mScaledImage, (int) mWidth, (int) mHeight);
            }

            SIMPBackgroundService.simpLog(0, "INVALIDATE", "F");
            imageCanvas.invalidate();
        }
        // Set rotation origin so that re-drawing of this width and height don't change while actively being rotated. Offset of drawing is handled in draw function.
        public void storeCurrentRotationOrigin() {
            // Pivot at the current centre plus the size at that moment, used by draw and reset
            // while rotating.
            rotationOrigin.x = x + (mWidth / 2);
            rotationOrigin.y = y + (mHeight / 2);

            preRotWidth = mWidth;
            preRotHeight = mHeight;
        }

        /**
         * Rescales from the original bitmap to the current size.
         */
        public void scaleImage() {
            mScaledImage = scaleBitmap(mImg, (int) mWidth, (int) mHeight);
        }


        /**
         * Position and size as fractions of the last canvas size. Example: x 270 on a canvas 1080
         * wide gives 0.25.
         */
        public float getPercentageX() {
            return x / mOldCanvasW;
        }
        public float getPercentageY() {
            return y / mOldCanvasH;
        }
        public float getPercentageWidth() {
            return mWidth / mOldCanvasW;
        }
        public float getPercentageHeight() {
            return mHeight / mOldCanvasH;
        }

        // Draws the image scaled to the given canvas.
        public void drawUnscaled(Canvas canvas) {
            // Redraws on another canvas by converting the fractions to that canvas's pixels;
            // rotation is not applied, and a new scaled bitmap is made on each call.
            float x = getPercentageX() * (float)canvas.getWidth();
            float y = getPercentageY() * (float)canvas.getHeight();
            float width = getPercentageWidth() * (float)canvas.getWidth();
            float height = getPercentageHeight() * (float)canvas.getHeight();

            canvas.drawBitmap( scaleBitmap(mImg, (int)width, (int)height), x, y, new Paint());
        }
    }

    /**
     * Multi-line text drawn on a background box, sized from its font and margins; it rescales its
     * font with the canvas height and registers its own click area when drawn.
     */
    public class TextAnnotation extends Annotation {
        // onDraw() painting utilities.
        private Paint mFontPaint;
        private float mOldCanvasW;      // Bounds of the current canvas for reference during resize operations.
        private float mOldCanvasH;      // Bounds of the current canvas for reference during resize operations.
        private String mText;					// Text that has been entered for this annotation.

        /**
         * Margin on each side is 30% of the text size and line spacing 10% of it: 24 px and 8 px
         * for 80 px text.
         */
        public float MARGIN_RATIO = 0.30f;
        public float BACKGROUND_ALPHA = 0.80f;
        public float LINE_SPACING = 0.10f; 		// Ratio to text size.

        /**
         * Sets up the font, a white background paint and a selection paint, and stores the canvas
         * size the coordinates refer to.
         */
        public TextAnnotation( String ikey, float x, float y, float oldW, float oldH, float textSize, float rotate, ImageCanvas imageCanvas, boolean hide ) {
            super( ikey, x, y, imageCanvas, hide);

            mFontPaint = new Paint();
            mFontPaint.setTextSize(textSize);
            mFontPaint.setColor(Color.BLACK);
            mFontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mBgPaint = new Paint();
            mBgPaint.setColor(Color.WHITE);
            // 0.80 times 255 gives alpha 204; a later setColor on this paint replaces the alpha
            // with the colour's own alpha channel.
            mBgPaint.setAlpha( (int)( BACKGROUND_ALPHA * 255.0f ) );
            mText = "";
            mSelectionPaint = new Paint();
            mSelectionPaint.setColor(Color.DKGRAY);
            mSelectionPaint.setStrokeWidth(15f);
            mSelectionPaint.setStyle( Paint.Style.STROKE );
            mOldCanvasW = oldW;
            mOldCanvasH = oldH;

            // Computed while the text is still empty; sizeChanged recomputes it after
            // addTextFromFile sets the text.
            mBounds = getBoundsOfText();
            rotation = rotate;
        }

        /**
         * Convenience constructor with rotation 0.
         */
        public TextAnnotation ( String ikey, float x, float y, float oldW, float oldH, float textSize, ImageCanvas imageCanvas, boolean hide) {
            this(ikey, x, y, oldW, oldH, textSize, 0, imageCanvas, hide);
        }

        private Paint mBgPaint;
        private Paint mSelectionPaint;
        /**
         * Cached text bounds, rebuilt on sizeChanged, reset, fitInBounds and cacheBounds; width
         * and height read it.
         */
        private RectF mBounds = null;

        /**
         * Rotates as ImageAnnotation does, draws the background box from the current text bounds,
         * registers a click area for its tag if none exists, then draws each line.
         */
        public void draw( Canvas canvas ) {
            boolean rotating = false;
            // Is the annotation rotated, possibly around a stored rotation origin?
            if( rotation != 0 ) {
                canvas.save();
                if( rotationOrigin.x != -1 && rotationOrigin.y != -1 ) {
                    canvas.rotate(rotation, rotationOrigin.x, rotationOrigin.y);
                } else {
                    canvas.rotate(rotation, x + (getWidth() / 2), y + (getHeight() / 2));
                }
                rotating = true;
            }

            canvas.drawRect(getBoundsOfText(), mBgPaint);

            // The area spans from the annotation's position to the bounds' right and bottom and is
            // added once per tag.
            boolean founda = false;

            for (ClickArea ca : areas) {
                if (ca.key.equals(nKey)) {
                    founda = true;
                }
            }

            if (founda == false) {
                areas.add(new ClickArea(nKey, x, y, getBoundsOfText().right, getBoundsOfText().bottom));
            }

            String[] lines = mText.split( "\n" );
            for( int i = 0; i < lines.length; i++ ) {
                String l = lines[i];

                // Spacing is added from the third line on, (i-1) times the spacing.
                float newLine = (i > 0) ? (((float)i-1)*getLineSpacing()) : 0.0f;
                canvas.drawText( l, x + getMargin(), y + getMargin() + ((float)i * mFontPaint.getTextSize()) + newLine + mFontPaint.getTextSize(),
                        mFontPaint);
            }

            if( rotating == true ) {
                canvas.restore();
            }

        }
        // Updates all annotation instances to be the appropriate scale in resampling mod coordinates to image width.
        public void sizeChanged(float currentcw, float currentch) {
            // Scales x by the width ratio, and y and font size by the height ratio, only when the
            // canvas size differs from the stored one. Example: height 1600 to 800 turns 80 px
            // text into 40 px.
            if( mOldCanvasH != currentch || currentcw != mOldCanvasW ) {
                float diffWidth = (float)currentcw / (float)mOldCanvasW;
                float diffHeight = (float)currentch / (float)mOldCanvasH;

                x = x * diffWidth;
                mFontPaint.setTextSize( mFontPaint.getTextSize() * diffHeight );
                y = y * diffHeight;

                mOldCanvasW = currentcw;
                mOldCanvasH = currentch;
            }

            // Update the bound.
            mBounds = getBoundsOfText();

            // Rebinds to the current canvas, as ImageAnnotation does.
            imageCanvas = AnnotatedImage.this.mImageCanvas;
        }

        // Getters/Setters
        public String getText( ) {
            return mText;
        }
        public void setText( String text ) {
            mText = text;
        }
        public Paint getFontPaint( ) {
            return mFontPaint;
        }
        public Paint getBackgroundPaint( ) {
            return mBgPaint;
        }

        // Get the bounds of the given text, including the margins.
        public RectF getBoundsOfText( ) {
            // Bounds are the widest line plus two margins across, and the line count times text
            // size plus spacing between lines plus two margins down. Example: two lines of 80 px
            // text give 160 + 8 + 48 = 216 px high.
            float paddingW = 0.0f;
            float paddingH = 0.0f;

            float startX = x;
            float startY = y;

            // Get the lines.
            float width = 0;
            // Empty text still yields one empty line, so the box has one line's height.
            String[] lines = mText.split("\n");
            for (String line : lines) {
                float tw = mFontPaint.measureText(line);
                if( tw > width ) {
                    width = tw;
                }
            }
            paddingW = width;

            // split drops a trailing empty line, so text ending in a newline counts one more line,
            // making room for the cursor row.
            int lineCount = lines.length;
            if (lines.length != 0) {
                if( mText.endsWith("\n")) {     // split() drops the final empty line, so count it here.
                    lineCount++;
                }
            }

            // Starts at one line's height, then is recomputed from the line count.
            float height = mFontPaint.getTextSize();
            if( lineCount > 0 ) {
                height = (lineCount * mFontPaint.getTextSize() );
                height = height + ( (float)(lineCount-1) * getLineSpacing());
            }

            paddingH = height;

            // The box starts at the annotation's position; the margins are added to its size, not
            // subtracted from its origin.
            RectF result = new RectF( startX, startY, startX + getMargin() + getMargin() + paddingW,
                    startY + getMargin() + getMargin() + paddingH );

            return result;
        }


        /**
         * Both values scale with the current font size, so they follow fitInBounds and
         * sizeChanged.
         */
        public float getMargin( ) {
            return mFontPaint.getTextSize() * MARGIN_RATIO;
        }
        public float getLineSpacing( ) {
            return mFontPaint.getTextSize() * LINE_SPACING;
        }
        
        // Return the y coordinate of where the cursor should be drawn (appended to the end of the text annotation).
        public float getCursorRow( ) {
            // Text that is only newline characters splits into nothing and counts as one line.
            // Example: three lines of 80 px text give y + 24 + 160 + 16.
            float lineCount = mText.split("\n").length == 0 ? 1 : (float)mText.split("\n").length;
            float lineSpacing = 0;

            if( lineCount > 1.0f ) {
                lineSpacing = getLineSpacing() * (lineCount-1);
            }
        
            return y + getMargin() + ( (lineCount-1) * mFontPaint.getTextSize() ) + lineSpacing;
        }


        @Override
        public void reset( ) {
            // Recompute the text bounds and, if the annotation was being rotated, move its x,y so that
            // its center matches the center of the rotated bounds.
            stopped = false;
            // Also clears the outer stopped flag; ImageCanvas.onSizeChanged calls this for every
            // text annotation.
            mBounds = getBoundsOfText();

            if( rotationOrigin.x != -1 || rotationOrigin.y != -1 ) {

                // Create a new rectangle based on the text's top-left, bottom-right corners.
                RectF original = new RectF( x, y, x + getWidth(), y + getHeight() );

                // Get the bounds of the new rectangle for the rotated text.
                RectF newBounds = AnnotationBorder.getBoundsOfRotatedRect(original, rotationOrigin, rotation);

                // Move the x,y of this object to the new center.
                x += newBounds.centerX() - ( x + (getWidth() / 2) );
                y += newBounds.centerY() - ( y + (getHeight() / 2) );

                // Reset the rotation origin offset so that it is no longer actively being rotated.
                rotationOrigin.x = -1;
                rotationOrigin.y = -1;
            }
        }


        // Set rotation origin so that re-drawing of this width and height don't change while actively being rotated. Offset of drawing is handled in draw function.
        public void storeCurrentRotationOrigin() {
            // Pivot at the text box's current centre, used by draw while rotating.
            rotationOrigin.x = x + (getWidth() / 2);
            rotationOrigin.y = y + (getHeight() / 2);
        }

        /**
         * Uses the cached bounds, computing them once if missing.
         */
        @Override
        public float getWidth( ) {
            if( mBounds == null ) {
                mBounds = getBoundsOfText();
            }
            return mBounds.width();
        }
        @Override
        public float getHeight( ) {
            if( mBounds == null ) {
                mBounds = getBoundsOfText();
            }
            return mBounds.height();
        }

        /**
         * Drops the last character of the text; empty text is left unchanged.
         */
        public void backspace( ) {
            if( mText.length() > 0 ) {
                int numToRemove = 1;

                if( mText.substring( mText.length()-1 ).equals("n") ) {
                    if( mText.length() >= 2 ) {
                        if( mText.substring( mText.length()-2 ).equals("\n") ) {
                            numToRemove = 2;
                        }
                    }
                }

                setText(mText.substring(0, mText.length() - numToRemove));
            }

        }

        /**
         * Appends a newline; the bounds count it as an extra line.
         */
        public void enter( ) {
            setText( mText + "\n");
        }

        /**
         * Appends the input without refreshing the cached bounds; cacheBounds or sizeChanged
         * refreshes them.
         */
        public void addCharacter( String input ) {
            setText(mText + input);
        }
        
        // Proportionally re-scales the text to suit the given rectangular bounds.
        public void fitInBounds(RectF destBounds) {
            // Moves to the rectangle's origin and scales the font by the smaller of the height and
            // width ratios, keeping proportions.
            this.x = destBounds.left;
            this.y = destBounds.top;
            
            RectF cbounds = getBoundsOfText();
            
            // Example: current box 200 x 100 at 50 px text and target 100 x 100 gives ratio min(1,
            // 0.5) = 0.5.
            float ratio = (float)destBounds.height() / (float)cbounds.height();
            ratio = Math.min(ratio, (float)destBounds.width() / (float)cbounds.width());
            
            float newWidth = ratio * (float)cbounds.width();
            float widthRatio = (float)cbounds.width() / mFontPaint.getTextSize();
            
            // newWidth divided by box width per font pixel equals ratio times the old size: 100 /
            // (200 / 50) = 25 px.
            mFontPaint.setTextSize(newWidth / widthRatio);

            // Rebinds to the current canvas before redrawing.
            imageCanvas = AnnotatedImage.this.mImageCanvas;
            SIMPBackgroundService.simpLog(0, "INVALIDATE", "D");
            imageCanvas.invalidate();
            
            mBounds = getBoundsOfText();
        }

        /**
         * Position and font size as fractions of the stored canvas size, used by drawUnscaled.
         */
        public float getPercentageX() {
            return x / mOldCanvasW;
        }
        public float getPercentageY() {
            return y / mOldCanvasH;
        }
        public float getPercentageFont() {
            return mFontPaint.getTextSize() / mOldCanvasH;
        }

        // Draws the text scaled to the given canvas.
        public void drawUnscaled(Canvas canvas) {
            // Recomputes the whole layout in the target canvas's pixels with a fresh paint of the
            // same colour; rotation is not applied.
            float x = getPercentageX() * canvas.getWidth();
            float y = getPercentageY() * canvas.getHeight();
            float fontSizePixels = getPercentageFont() * canvas.getHeight();

            Paint paint = new Paint();
            paint.setColor(mFontPaint.getColor());
            paint.setTextSize(fontSizePixels);

            float paddingW = 0;

            String[] lines = mText.split("\n");

            for (String line : lines) {
                float tw = paint.measureText(line);
                if (tw > paddingW) {
                    paddingW = tw;
                }
            }

            // Counts a trailing newline as a line, as getBoundsOfText does.
            int lineCount = lines.length;
            if (lines.length != 0) {
                if (mText.endsWith("\n")) {     // split() drops the final empty line, so count it here.
                    lineCount++;
                }
            }

            float lineSpacing = paint.getTextSize() * LINE_SPACING;
            float margin = paint.getTextSize() * MARGIN_RATIO;
            float height = fontSizePixels;
            if (lineCount > 0) {
                height = (lineCount * fontSizePixels);
                height = height + ((float) (lineCount - 1) * lineSpacing);
            }

            RectF mBounds = new RectF(x, y, x + (margin + margin) + paddingW, y + (margin + margin) + height);

            canvas.drawRect(mBounds, mBgPaint);

            for (int i = 0; i < lines.length; i++) {
                String l = lines[i];

                float newLine = (i > 0) ? (((float)i-1)*lineSpacing) : 0.0f;
                canvas.drawText( l, x + margin, y + margin + ((float)i * fontSizePixels) + newLine + fontSizePixels,
                        paint );
            }
        }
        
        /**
         * Rebuilds the cached bounds after text changes made through addCharacter, enter or
         * backspace.
         */
        public void cacheBounds() {
            mBounds = getBoundsOfText();
        }
        
    }

    /**
     * Decodes the background image off the UI thread, then on the UI thread creates the
     * ImageCanvas, hides the placeholder and schedules initialSize followed by loadMods.
     */
    public class AsyncLoadThumb extends AsyncTask<String, Integer, Integer>    {
        long fileid;
        String path;
        Bitmap bm = null;

        protected void onPreExecute() {
        }
        protected void onProgressUpdate(Integer... values ) {
        }


        protected Integer doInBackground(final String... params) {
            try {
                // A cancelled task returns at once, leaving bm null.
                if (isCancelled()) {
                    return 0;
                }


                // An empty path leaves bm null, which leads to the blank app-canvas branch below.
                if (path.equals("")) {
                    return 0;
                }

                // Fullscreen asks ImageCache for screen-sized output.
                if (fullscreen) {
                    bm = ImageCache.getImage(path, ActivityAppViewer.dwidth, ActivityAppViewer.dheight, fileid);
                    return 0;
                }

                // Otherwise the request is for 80% of the conversation view's size, e.g. 864 px
                // for a width of 1080.
                bm = ImageCache.getImage(path, (int)((double) ActivityViewConvo.dwidth * 0.80), (int)((double) ActivityViewConvo.dheight * 0.80), fileid);

            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }

            return 0;
        }

        protected void onPostExecute( final Integer itemCount ) {
            try {
                // With no bitmap the canvas is a blank app screen: all children are removed,
                // including the placeholder, and the canvas is sized to the screen.
                if (bm == null) {
                    mImageCanvas = new ImageCanvas(ct);
                    LinearLayout.LayoutParams vpar = null;
                    // Fullscreen fills the parent at screen height; otherwise the canvas is
                    // centred at 80% of the conversation view height.
                    if (fullscreen) {
                        vpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        vpar.height = ActivityAppViewer.dheight;
                    } else {
                        vpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        vpar.height = (int) ((double) ActivityViewConvo.dheight * 0.80);
                        vpar.gravity = Gravity.CENTER;
                    }

                    mImageCanvas.setLayoutParams(vpar);

                    RelativeLayout rel = ((RelativeLayout) findViewById(R.id.img_background));
                    // Clearing first leaves the canvas as the only child before the script adds
                    // widgets.
                    rel.removeAllViews();
                    rel.addView(mImageCanvas, vpar);
                    mImageCanvas.mBackgroundImage = null;
                    mImageCanvas.setVisibility(View.VISIBLE);
                    tempView.setVisibility(View.GONE);

                    // Runs once the canvas has been added. The null check covers reset dropping
                    // the canvas during the 50 ms wait; bounds come from the screen size because
                    // there is no bitmap.
                    mImageCanvas.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mImageCanvas == null) {
                                return;
                            }
                            mImageCanvas.initialSize(ActivityAppViewer.dwidth, ActivityAppViewer.dheight);
                            SIMPBackgroundService.simpLog(0, "AENGINE", "POST 1");
                            loadMods();
                        }
                    }, 50);

                } else {
                    // With a bitmap the canvas is added beside the hidden placeholder instead of
                    // replacing the children.
                    mImageCanvas = new ImageCanvas(ct);
                    LinearLayout.LayoutParams vpar = null;

                    if (fullscreen) {
                        vpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        vpar.height = ActivityAppViewer.dheight;
                    } else {
                        vpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        vpar.height = (int) ((double) ActivityViewConvo.dheight * 0.80);
                        vpar.gravity = Gravity.CENTER;
                    }

                    mImageCanvas.setLayoutParams(vpar);

                    RelativeLayout rel = ((RelativeLayout) findViewById(R.id.img_background));
                    // mBackgroundImage must be set before loadMods runs, because outside app mode
                    // loadMods returns when it is null.
                    rel.addView(mImageCanvas, vpar);

                    mImageCanvas.mBackgroundImage = bm;

                    mImageCanvas.setVisibility(View.VISIBLE);
                    tempView.setVisibility(View.GONE);
                    // After 100 ms the bounds are set to the bitmap's size, so annotation
                    // fractions refer to the image, and loadMods sizes everything to it.
                    mImageCanvas.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mImageCanvas == null) {
                                return;
                            }
                            mImageCanvas.initialSize(bm.getWidth(), bm.getHeight());
                            SIMPBackgroundService.simpLog(0, "AENGINE", "POST 0");
                            loadMods();
                        }
                    }, 100);
                }
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    }

}
