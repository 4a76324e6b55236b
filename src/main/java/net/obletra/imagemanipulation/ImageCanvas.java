/*
 * Composes a photo-editing canvas in a custom Android view: a background bitmap drawn as a
 * warpable mesh and rotated by a two-finger gesture, with image, text and speech-bubble
 * annotations, freehand brush paths and an optional border layered on top. Most shared state lives
 * in a RetainingFragment (annotations, finished paths with their colors and widths, the history of
 * mesh vertices, cached bitmaps and mode flags), which this view reads on every draw and touch.
 * onSizeChanged records the view size and calls onBackgroundSelected, which fits the chosen bitmap
 * into aspect-ratio bounds and allocates the off-screen drawing and border bitmaps that onDraw and
 * touch_up write into. onTouchEvent tracks rotation first, then passes the gesture to brush
 * drawing, mesh warping, or annotation placement and selection. renderFullCanvas and cacheCanvas
 * repeat the drawing into off-screen bitmaps for export.
 */
package net.obletra.imagemanipulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import net.obletra.imagemanipulation.brushes.Brush;
import net.obletra.imagemanipulation.brushes.BrushStyles;
import net.obletra.imagemanipulation.brushes.CircleBrush;
import net.obletra.imagemanipulation.brushes.PenBrush;

/**
 * Holds both per-view drawing state (paints, matrices, rotation, brush) and references into the
 * retained fragment, so the fragment must be attached through setRetainFragment before the first
 * layout, draw or touch reaches this view.
 */
public class ImageCanvas extends View {

    //Increase/decrease this value for larger/smaller granularity of the undulate FX
    private static final int WIDTH = 20;
    /**
     * The mesh has WIDTH by HEIGHT cells, so it has one more vertex than cells along each axis.
     */
    private static final int HEIGHT = 20;
    /**
     * With 20 by 20 cells this is 21 * 21 = 441 vertices, which is 882 floats in every vertex
     * array.
     */
    private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    /**
     * Fraction of the longer view side used for mBorderSize, e.g. 0.075 * 1920 = 144 pixels on a
     * 1080x1920 portrait view.
     */
    static final float BORDER_SIZE = 0.075f;

    /**
     * Both are fractions of a view or bounds dimension: the placeholder icon is 0.25 of the longer
     * side, and a new text annotation's font is 0.05 of the bounds height, e.g. 60 pixels for a
     * 1200-pixel-high bounds.
     */
    final float NEW_PICTURE_SIZE = 0.25f, DEFAULT_FONT_SIZE = 0.05f;
    /**
     * Fills the view behind the image and also colors the strips that drawAnnotationsInOrder
     * paints outside mCanvasBounds.
     */
    public static int INITIAL_BG_COLOR = Color.DKGRAY;
    final int ROTATION_SPEED = 20;
    /**
     * mBgPaint clears the whole view each frame; mBitmapPaint is a default paint used to blit the
     * off-screen bitmaps.
     */
    Paint mBgPaint, mBitmapPaint;

    public static final long MOVEMENT_TIME_DELAY = 20, TAP_TIME_PERIOD = 300, LONG_PRESS_TIME_PERIOD = 1000;
    boolean mLandscape;
    /**
     * The icon is drawn centered only while mBackGroundBitmap is null; it is rebuilt in
     * onSizeChanged, so onDraw relies on a size change having happened first.
     */
    Bitmap mNewPictureIcon, mBackGroundBitmap = null;
    /**
     * Null means no border; borderSelected creates or clears it.
     */
    Border mBorder = null;
    int mNewPictureDim;
    /**
     * Read without a null check in onDraw, onSizeChanged, onTouchEvent and most other methods;
     * only onBackgroundSelected tolerates null.
     */
    RetainingFragment mRetainFragment = null;
    /**
     * Rectangle in view coordinates where the fitted background sits; annotations store their
     * positions relative to its top-left corner, and touches are shifted into that frame before
     * annotations see them.
     */
    public RectF mCanvasBounds = null;
    /**
     * Set on ACTION_DOWN only when no annotation took the touch, so the following ACTION_UP can
     * tell a background tap from a tap that began on an annotation.
     */
    boolean mBGTouched = false;
    /**
     * Passed to scaleBitmap whenever the background or the placeholder icon is rescaled, so
     * changing them takes effect on the next rescale.
     */
    public boolean isHorizontallyFlipped = false, isVerticallyFlipped = false;
    //sentinel value meaning "brightness untouched"
    public int brightnessLevel = Color.YELLOW;
    public float[] colorMask = new float[]{0, 0, 0};
    public int colorMaskAlpha = 255;
    /**
     * When true, onTouchEvent hands events to the brush and consumes them before any warp or
     * annotation handling.
     */
    public boolean shouldDraw = false;
    /**
     * Strength of warp: each vertex is pulled by moldLevel divided by the cube of its distance
     * from the tap.
     */
    public int moldLevel;
    public boolean shouldMold;
    /**
     * Makes the first ACTION_MOVE after a pointer goes down only record positions, so no rotation
     * is computed from positions taken before the second finger settled.
     */
    private boolean firstTouch;
    /**
     * sX/sY and fX/fY are the last seen positions of the first and second pointer; mBkgrAngle
     * accumulates the rotation in degrees around rotationCenterX/Y.
     */
    private float sX, sY, fX, fY, mBkgrAngle, rotationCenterX, rotationCenterY;
    /**
     * Pointer ids of the two fingers in a rotation gesture; INVALID_POINTER_ID marks a slot with
     * no finger.
     */
    private int ptrID1, ptrID2;
    /**
     * constructMesh resets this to identity and stores its inverse in mInverse, which onTouchEvent
     * uses to map a tap back into mesh coordinates.
     */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    /**
     * Starts far outside any view so the first undulate tap never matches the previous one.
     */
    private int mLastWarpX = -9999;
    /**
     * Set from onSizeChanged; canvasWidth/canvasHeight further down are instead read from the
     * canvas in each onDraw.
     */
    private float mCanvasWidth, mCanvasHeight;
    /**
     * Only its length is used, as the size of each fresh vertex array built by constructMesh.
     */
    private final float[] mVerts = new float[COUNT * 2];
    private int mLastWarpY;
    /**
     * Computed from the full view size in onSizeChanged before onBackgroundSelected narrows
     * mCanvasBounds.
     */
    public float mBorderSize;
    /**
     * True draws brush paths above the annotations; false draws annotations above the paths.
     * onDraw forces it false while a text annotation is being typed and restores it afterwards.
     */
    public boolean drawOnTopOfAll = true;
    /**
     * Zero until the first onDraw; the public getters return these.
     */
    private int canvasHeight, canvasWidth;
    /**
     * -1 in both coordinates means no annotation is currently moved for typing; otherwise they
     * hold the position to restore once the keyboard is lowered.
     */
    private TextAnnotation tmp_keyboard_up_draw_text_annotation;
    private float tmp_keyboard_up_draw_X = -1, tmp_keyboard_up_draw_Y = -1;
    private static final int INVALID_POINTER_ID = -1;

    /**
     * drawingPaint starts as a black, anti-aliased, 6-pixel round stroke, and the brush defaults
     * to a CircleBrush; the off-screen drawing bitmap is not created here but in
     * onBackgroundSelected.
     */
    public ImageCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgPaint = new Paint();
        mBgPaint.setColor(INITIAL_BG_COLOR);
        mBitmapPaint = new Paint();
        drawingPaint = new Paint();
        drawingPaint.setAntiAlias(true);
        drawingPaint.setDither(true);
        drawingPaint.setColor(Color.BLACK);
        drawingPaint.setStyle(Paint.Style.STROKE);
        drawingPaint.setStrokeJoin(Paint.Join.ROUND);
        drawingPaint.setStrokeCap(Paint.Cap.ROUND);
        drawingPaint.setStrokeWidth(6);
        mPath = new Path();
        mCurrentBrush = new CircleBrush();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored for getCanvasHeight/getCanvasWidth; these come from the canvas handed to onDraw,
        // not from onSizeChanged.
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();


        // Returning here keeps the layout editor from reaching mRetainFragment, which is never set
        // in design mode.
        if (this.isInEditMode() /* true, if in design mode */) {
            return;
        }

        //=======================
        //clean the bg.
        //draw the selected bg.
        //=======================

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mBgPaint);

        // Without a background the placeholder icon is centered, e.g. a 480-pixel icon on a
        // 1080x1920 view goes to (300, 720).
        if (mBackGroundBitmap == null) {
            canvas.drawBitmap(mNewPictureIcon, mCanvasWidth / 2 - mNewPictureDim / 2, mCanvasHeight / 2 - mNewPictureDim / 2, mBitmapPaint);
        } else {

            // While typing, the annotation being edited is moved once: the first frame saves its
            // position and places it horizontally centered a quarter of the way down the view.
            // Example: view 1080x1800, annotation 400x100, bounds left 40 gives x = 540 - 200 - 40
            // = 300 in bounds coordinates and y = 450 - 50 = 400.
            if (mRetainFragment.mKeyboardIsTyping) {
                if (this.mRetainFragment.mEditingIndex != -1 && (this.mRetainFragment.mAnnotations.get(this.mRetainFragment.mEditingIndex) instanceof TextAnnotation)) {
                    if (tmp_keyboard_up_draw_X == -1 && tmp_keyboard_up_draw_Y == -1) {

                        //save user preference, whether he/she would like to draw on top of all annotations.
                        setTag(R.string.drawOnTopSavedKey, drawOnTopOfAll);
                        //Ensure no drawing on top of all is performed while editing.
                        drawOnTopOfAll = false;
                        //save text placement while user is editing it.
                        tmp_keyboard_up_draw_text_annotation = (TextAnnotation) this.mRetainFragment.mAnnotations.get(this.mRetainFragment.mEditingIndex);
                        tmp_keyboard_up_draw_X = tmp_keyboard_up_draw_text_annotation.getX();
                        tmp_keyboard_up_draw_Y = tmp_keyboard_up_draw_text_annotation.getY();
                        tmp_keyboard_up_draw_text_annotation.setX((canvas.getWidth() / 2) - (tmp_keyboard_up_draw_text_annotation.getWidth() / 2) - this.mCanvasBounds.left);
                        tmp_keyboard_up_draw_text_annotation.setY((canvas.getHeight() / 4) - (tmp_keyboard_up_draw_text_annotation.getHeight() / 2));
                        // The three menu buttons are hidden together, and only when the drawing
                        // button is showing.
                        if (MainActivity.thisActivity.mEnableDrawingBtn.isShown()) {
                            //===================
                            //Remove any of the menu buttons occluding view.
                            //Only if they are shown, otherwise ignore.
                            //===================
                            MainActivity.thisActivity.mEnableDrawingBtn.setVisibility(View.GONE);
                            MainActivity.thisActivity.mMoldBtn.setVisibility(View.GONE);
                            MainActivity.thisActivity.backgroundMenuBtn.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (!mRetainFragment.mKeyboardIsTyping) {
                // Runs once after typing ends, because it resets both saved coordinates to -1; it
                // puts the annotation back and shows the menu buttons again.
                if (tmp_keyboard_up_draw_X != -1 && tmp_keyboard_up_draw_Y != -1) {
                    //after keyboard is lowered, restore normal behaviour.
                    if (getTag(R.string.drawOnTopSavedKey) != null) {
                        // The tag holds the Boolean saved when typing began; clearing it keeps a
                        // later restore from reusing a stale value.
                        drawOnTopOfAll = (Boolean) getTag(R.string.drawOnTopSavedKey);
                        setTag(R.string.drawOnTopSavedKey, null);
                    }
                    tmp_keyboard_up_draw_text_annotation.setX(tmp_keyboard_up_draw_X);
                    tmp_keyboard_up_draw_text_annotation.setY(tmp_keyboard_up_draw_Y);
                    tmp_keyboard_up_draw_X = -1;
                    tmp_keyboard_up_draw_Y = -1;
                    MainActivity.thisActivity.mEnableDrawingBtn.setVisibility(View.VISIBLE);
                    MainActivity.thisActivity.mMoldBtn.setVisibility(View.VISIBLE);
                    MainActivity.thisActivity.backgroundMenuBtn.setVisibility(View.VISIBLE);

                    MainActivity.thisActivity.backgroundMenuBtn.setVisibility(View.VISIBLE);

                }
            }

            //draw the user-defined background.
            canvas.save();
            // The rotation is applied around the last gesture midpoint before mMatrix; the mesh
            // vertices already include the bounds offset from constructMesh, so no extra
            // translation is needed.
            canvas.rotate(mBkgrAngle, rotationCenterX, rotationCenterY);
            canvas.concat(mMatrix);
            // Draws the newest entry of mVertsList, so the list must be non-empty (constructMesh
            // adds the first entry) and each entry must hold (21 * 21) * 2 floats for the 20 by 20
            // grid.
            canvas.drawBitmapMesh(mBackGroundBitmap, WIDTH, HEIGHT, mRetainFragment.mVertsList.get(mRetainFragment.mVertsList.size() - 1), 0, null, 0, null);
            canvas.restore();

            //=======================
            //Handle enabled features.
            //Currently text/drawing.
            //=======================
            //Eagerly clean contents from previous draw move.
            drawingBitmap.eraseColor(Color.TRANSPARENT);
            //handle batch annotation drawing & drawing enabled.
            //drawOnTopOfAll ==True implies : draw all annotations and drawing on bitmap, then draw bitmap on screen.
            //otherwise: draw each one separately on screen canvas.
            drawAnnotationsInOrder(canvas);
            //==================================
            //border display.
            //==================================
            if (mBorder != null) {
                // The border is redrawn into its own bitmap every frame and then blitted at the
                // bounds offset, because it is drawn in bounds coordinates.
                borderBitmap.eraseColor(Color.TRANSPARENT);
                mBorder.draw(borderCanvas);
                canvas.drawBitmap(borderBitmap, mCanvasBounds.left, mCanvasBounds.top, mBitmapPaint);
            }
        }
    }

    /**
     * Draws annotations, the cached image, finished paths and the stroke in progress, in one of
     * two orders chosen by drawOnTopOfAll. Annotations go through drawingBitmap in bounds
     * coordinates, while paths are drawn straight onto the screen canvas in view coordinates. Both
     * orders end by painting over everything outside mCanvasBounds.
     */
    private void drawAnnotationsInOrder(Canvas canvas) {

        // idx walks mLineWidth and mPathColors in step with mPath; the three lists must stay the
        // same length and order, which touch_up keeps by appending to all three together.
        int idx = 0;
        if (drawOnTopOfAll) {
            //draw annotations on a bitmap image, later to be drawn on top.
            for (Annotation annotation : mRetainFragment.mAnnotations) {
                // Anything that is not a TextAnnotation is cast to ImageAnnotation, so every list
                // entry must be one of these two types or a subtype, or the cast throws
                // ClassCastException.
                if (annotation instanceof TextAnnotation) {
                    ((TextAnnotation) annotation).draw(drawingCanvas);
                } else {
                    ((ImageAnnotation) annotation).draw(drawingCanvas);
                }
            }
            //finally draw the bitmap after getting all annotations on it.
            canvas.drawBitmap(drawingBitmap, mCanvasBounds.left, mCanvasBounds.top, mBitmapPaint);

            // The cached bitmap for imagePath is drawn at the view origin, not at the bounds
            // offset.
            if (mRetainFragment.imagePath != null && mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath) != null)
                canvas.drawBitmap(mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath), 0, 0, null);

            // Each finished path gets a fresh paint built from its stored width and color, so
            // later changes to drawingPaint leave earlier strokes unchanged.
            for (Path path : mRetainFragment.mPath) {
                Paint tmpPaint = new Paint();
                tmpPaint.setStrokeWidth(mRetainFragment.mLineWidth.get(idx));
                tmpPaint.setColor(mRetainFragment.mPathColors.get(idx++));
                tmpPaint.setAntiAlias(true);
                tmpPaint.setDither(true);
                tmpPaint.setStyle(Paint.Style.STROKE);
                tmpPaint.setStrokeJoin(Paint.Join.ROUND);
                tmpPaint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(path, tmpPaint);
            }
            //draw the path currently in progress
            setStrokeWidth(this.getStrokeWidth());
            // Only the stroke in progress uses drawingPaint, so it shows the current color and
            // width while the finger is still down.
            canvas.drawPath(mPath, drawingPaint);

            //black-out rectangles to prevent painting beyond borders
            Paint bPaint = new Paint();
            // Four strips cover left, right, top and bottom of the area outside mCanvasBounds.
            // Example: view 1080x1920 with bounds (0, 555, 1080, 1365) gives zero-width side
            // strips, a top strip from 0 to 555 and a bottom strip from 1365 to 1920.
            bPaint.setColor(INITIAL_BG_COLOR);
            canvas.drawRect(0, 0, mCanvasBounds.left, mCanvasHeight, bPaint);
            canvas.drawRect(mCanvasBounds.right, 0, mCanvasWidth, mCanvasHeight, bPaint);
            canvas.drawRect(mCanvasBounds.left, 0, mCanvasBounds.right, mCanvasBounds.top, bPaint);
            canvas.drawRect(mCanvasBounds.left, mCanvasBounds.bottom, mCanvasBounds.right, mCanvasHeight, bPaint);


        } else {
            //draw annotations in order, not necessarily above background image.
            //Draw background image on screen canvas.
            if (mRetainFragment.imagePath != null && mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath) != null)
                canvas.drawBitmap(mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath), 0, 0, null);

            //draw line paths on canvas
            for (Path path : mRetainFragment.mPath) {
                // Same path loop as above; here the annotations are composited after it, so they
                // cover the strokes.
                Paint tmpPaint = new Paint();
                tmpPaint.setStrokeWidth(mRetainFragment.mLineWidth.get(idx));
                tmpPaint.setColor(mRetainFragment.mPathColors.get(idx++));
                tmpPaint.setAntiAlias(true);
                tmpPaint.setDither(true);
                tmpPaint.setStyle(Paint.Style.STROKE);
                tmpPaint.setStrokeJoin(Paint.Join.ROUND);
                tmpPaint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(path, tmpPaint);
            }
            //draw the path currently in progress
            setStrokeWidth(this.getStrokeWidth());
            canvas.drawPath(mPath, drawingPaint);

            //black-out rectangles to prevent text painting beyond borders!
            Paint bPaint = new Paint();
            // The strips are drawn only after the annotation bitmap, so anything beyond the bounds
            // is hidden in this order as well.
            bPaint.setColor(INITIAL_BG_COLOR);

            //draw annotations on a bitmap image, later to be drawn on top.
            for (Annotation annotation : mRetainFragment.mAnnotations) {
                if (annotation instanceof TextAnnotation) {
                    ((TextAnnotation) annotation).draw(drawingCanvas);
                } else {
                    ((ImageAnnotation) annotation).draw(drawingCanvas);
                }
            }
            //finally draw the bitmap after getting all annotations on it.
            canvas.drawBitmap(drawingBitmap, mCanvasBounds.left, mCanvasBounds.top, mBitmapPaint);

            canvas.drawRect(0, 0, mCanvasBounds.left, mCanvasHeight, bPaint);
            canvas.drawRect(mCanvasBounds.right, 0, mCanvasWidth, mCanvasHeight, bPaint);
            canvas.drawRect(mCanvasBounds.left, 0, mCanvasBounds.right, mCanvasBounds.top, bPaint);
            canvas.drawRect(mCanvasBounds.left, mCanvasBounds.bottom, mCanvasBounds.right, mCanvasHeight, bPaint);
        }
    }

    /**
     * Both are sized to mCanvasBounds and are reallocated in onBackgroundSelected and
     * onBrightnessChanged only while the keyboard is down; onDraw erases and refills them every
     * frame.
     */
    private Bitmap borderBitmap, drawingBitmap;
    private Canvas borderCanvas, drawingCanvas;


    /**
     * Snapshots the plain background bitmap, the image annotations and the border into a
     * bounds-sized bitmap on the fragment. Text annotations, brush paths, the mesh warp and the
     * rotation are not part of it. onTouchEvent calls it just before a new text or speech-bubble
     * annotation is created.
     */
    public void cacheCanvas() {

        mRetainFragment.mCachedCanvas = Bitmap.createBitmap((int) mCanvasBounds.width(), (int) mCanvasBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas tmpCanvas = new Canvas(mRetainFragment.mCachedCanvas);

        tmpCanvas.drawBitmap(mBackGroundBitmap, 0, 0, mBitmapPaint);
        for (Annotation a : mRetainFragment.mAnnotations) {
            if (a instanceof ImageAnnotation)
                a.draw(tmpCanvas);
        }
        if (mBorder != null)
            mBorder.draw(tmpCanvas);
    }

    /**
     * Renders the fully composed canvas.
     *
     * @return A bitmap of the canvas including:
     * the background image.
     * the annotations.
     * any drawing on canvas.
     */
    public Bitmap renderFullCanvas() {

        // Uses the laid-out view size, so it also works while the view is hidden (save-only mode).
        Bitmap completeCanvas = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        // Renders at the full laid-out view size with the same rotation and mesh as onDraw, then
        // crops to mCanvasBounds, e.g. bounds (40, 300, 1040, 1600) give a 1000x1300 result.
        Canvas tmpCanvas = new Canvas(completeCanvas);

        // Indexes the width and color lists in step with mPath, as in drawAnnotationsInOrder.
        int idx = 0;

        tmpCanvas.drawRect(new Rect(0, 0, tmpCanvas.getWidth(), tmpCanvas.getHeight()), mBgPaint);

        tmpCanvas.save();
        // Same pivot, angle and matrix as onDraw, so the export matches what is on screen.
        tmpCanvas.rotate(mBkgrAngle, rotationCenterX, rotationCenterY);
        tmpCanvas.concat(mMatrix);
        tmpCanvas.drawBitmapMesh(mBackGroundBitmap, WIDTH, HEIGHT, mRetainFragment.mVertsList.get(mRetainFragment.mVertsList.size() - 1), 0, null, 0, null);
        tmpCanvas.restore();

        // Annotations keep bounds-relative coordinates, so each one is shifted by the bounds
        // offset to draw on the view-size bitmap and then shifted back. Example: left 40, x 100
        // draws at 140 and is restored to 100. Unlike cacheCanvas, every annotation type is drawn
        // here.
        for (Annotation a : mRetainFragment.mAnnotations) {
            a.setX(a.getX() + mCanvasBounds.left);
            a.setY(a.getY() + mCanvasBounds.top);
            a.draw(tmpCanvas);
            a.setX(a.getX() - mCanvasBounds.left);
            a.setY(a.getY() - mCanvasBounds.top);
        }

        // The cached image and the paths are drawn after the annotations, so in the export strokes
        // lie above annotations whatever drawOnTopOfAll is.
        if (mRetainFragment.imagePath != null && mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath) != null)
            tmpCanvas.drawBitmap(mRetainFragment.mRetainedCache.get(mRetainFragment.imagePath), 0, 0, null);

        for (Path path : mRetainFragment.mPath) {
            Paint tmpPaint = new Paint();
            tmpPaint.setStrokeWidth(mRetainFragment.mLineWidth.get(idx));
            tmpPaint.setColor(mRetainFragment.mPathColors.get(idx++));
            tmpPaint.setAntiAlias(true);
            tmpPaint.setDither(true);
            tmpPaint.setStyle(Paint.Style.STROKE);
            tmpPaint.setStrokeJoin(Paint.Join.ROUND);
            tmpPaint.setStrokeCap(Paint.Cap.ROUND);
            tmpCanvas.drawPath(path, tmpPaint);
        }
        // The border is drawn without the background rotation, so the border stays axis-aligned
        // with the crop.
        if (mBorder != null)
            mBorder.drawWithMargins(tmpCanvas, mCanvasBounds.left, mCanvasBounds.top);

        //crop canvas to fit saved aspect ratio
        return Bitmap.createBitmap(completeCanvas, (int) mCanvasBounds.left, (int) mCanvasBounds.top, (int) (mCanvasBounds.right - mCanvasBounds.left), (int) (mCanvasBounds.bottom - mCanvasBounds.top));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Must run with mRetainFragment already set, since the typing check below reads it.
        super.onSizeChanged(w, h, oldW, oldH);

        if (this.isInEditMode() /* true, if in design mode */) {
            return;
        }

        //skip resolution change while the keyboard is typing.
        if (mRetainFragment.mKeyboardIsTyping) {
            return;
        }

        // Annotations are reset before the new size is recorded.
        for (Annotation a : mRetainFragment.mAnnotations) {
            if (a instanceof TextAnnotation) {
                //when screen size changes for flick up/down keyboard display behaviour:
                //reset text annotations
                ((TextAnnotation) a).reset();
            } else {
                ((ImageAnnotation) a).reset();
            }
        }
        // Bounds start as the whole view; onBackgroundSelected at the end narrows them to the
        // aspect-fitted area once a background is available.
        mCanvasWidth = w;
        mCanvasHeight = h;
        mLandscape = mCanvasWidth > mCanvasHeight;
        mCanvasBounds = new RectF(0, 0, mCanvasWidth, mCanvasHeight);
        // Landscape uses the width and portrait the height, so both sizes come from the longer
        // side. Example: 1080x1920 gives an icon of 480 and a border of 144.
        mNewPictureDim = (int) (NEW_PICTURE_SIZE * mCanvasWidth);
        mBorderSize = (int) (mCanvasBounds.width() * BORDER_SIZE);
        if (!mLandscape) {
            mNewPictureDim = (int) (NEW_PICTURE_SIZE * mCanvasHeight);
            mBorderSize = (int) (mCanvasBounds.height() * BORDER_SIZE);
        }

        // The icon resource is decoded again on each size change and scaled to a square of
        // mNewPictureDim.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_picture_bg);
        mNewPictureIcon = ImageCanvas.scaleBitmap(bitmap, mNewPictureDim, mNewPictureDim, isHorizontallyFlipped, isVerticallyFlipped);
        // TextAnnotation is checked first, and these annotations receive the full-view size,
        // because the bounds are narrowed only by the onBackgroundSelected call below.
        for (Annotation a : mRetainFragment.mAnnotations) {
            if (a instanceof TextAnnotation) {
                ((TextAnnotation) a).sizeChanged(mCanvasBounds.width(), mCanvasBounds.height());
            } else if (a instanceof SpeechBubbleAnnotation) {
                ((SpeechBubbleAnnotation) a).sizeChanged(mCanvasBounds.width(), mCanvasBounds.height());
            }
        }
        // Border bitmaps are rescaled here, before onBackgroundSelected may change mCanvasBounds.
        if (mBorder != null) mBorder.scaleBitmaps();
        onBackgroundSelected();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //nothing to interact with until a main image is loaded.
        if (mRetainFragment.mMainImgPath == null) {
            return false;
        }

        //for rotation, find angle coordinates.
        switch (event.getActionMasked()) {
            // Any new gesture starts by taking its first finger as the rotation anchor.
            case MotionEvent.ACTION_DOWN:
                //get the first finger coordinates to calc the initial angle.
                ptrID1 = event.getPointerId(0);
                firstTouch = true;
                break;
            // A second finger records start positions for both pointers, but only while the first
            // is still tracked and the new finger is a different one.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.findPointerIndex(ptrID1) != -1) {
                    if (event.getPointerId(event.getActionIndex()) != ptrID1) {
                        ptrID2 = event.getPointerId(event.getActionIndex());
                        sX = event.getX(event.findPointerIndex(ptrID1));
                        sY = event.getY(event.findPointerIndex(ptrID1));
                        fX = event.getX(event.findPointerIndex(ptrID2));
                        fY = event.getY(event.findPointerIndex(ptrID2));
                    }
                }
                // Forces the next move to sync positions only, because a pointer was just added.
                firstTouch = true;
                break;
            // Rotation runs only when both pointers are tracked, distinct and present in this
            // event; this block runs before the drawing, warp and annotation branches, so two
            // fingers rotate the image in every mode.
            case MotionEvent.ACTION_MOVE:
                //only rotate if it's a valid gesture.
                if ((ptrID1 != INVALID_POINTER_ID) && (ptrID2 != INVALID_POINTER_ID) && (ptrID1 != ptrID2)
                        && (event.findPointerIndex(ptrID1) != -1) && (event.findPointerIndex(ptrID2) != -1)) {
                    float nsX = event.getX(event.findPointerIndex(ptrID1));
                    float nsY = event.getY(event.findPointerIndex(ptrID1));
                    float nfX = event.getX(event.findPointerIndex(ptrID2));
                    float nfY = event.getY(event.findPointerIndex(ptrID2));
                    if (firstTouch) {
                        firstTouch = false;
                    } else {
                        // angleBetweenLines returns old angle minus new angle, so subtracting it
                        // adds the rotation the fingers made. Example: the finger line turns from
                        // 0 to 10 degrees, the delta is -10 and mBkgrAngle grows by 10.
                        mBkgrAngle -= angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                        // The pivot moves to the current midpoint of the two fingers on every
                        // move.
                        rotationCenterX = getMidpoint(nfX, nsX);
                        rotationCenterY = getMidpoint(nfY, nsY);
                    }
                    fX = nfX;
                    fY = nfY;
                    sX = nsX;
                    sY = nsY;
                    invalidate();
                }
                break;
            // If the first finger lifts, the second becomes the anchor; either way the second slot
            // is cleared until another finger goes down.
            case MotionEvent.ACTION_POINTER_UP:
                // When the first finger lifts, the second one takes its place.
                if (event.getPointerId(event.getActionIndex()) == ptrID1) {
                    ptrID1 = ptrID2;
                }
                ptrID2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
                // When the last finger lifts the anchor is cleared, so a later ACTION_MOVE cannot
                // rotate until a new gesture starts.
                ptrID1 = INVALID_POINTER_ID;
                break;
        }

        // Uses getAction rather than the masked action, so pointer down and up events of a second
        // finger match none of these cases; coordinates are in view space.
        if (shouldDraw) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    invalidate();
                    break;
            }
            // Drawing consumes every event, so annotations and warping get no events while
            // shouldDraw is set.
            return true;
        }

        //== Undulate ==
        if (shouldMold && event.getAction() == MotionEvent.ACTION_UP) {

            // Undulate acts once per finger release, not while moving.
            float[] pt = {event.getX(), event.getY()};
            // Maps the touch from view coordinates into mesh coordinates through the inverse of
            // the background rotation and of mMatrix.
            Matrix unrotate = new Matrix();
            // Undoes the background rotation and then mMatrix, bringing the tap into the same
            // space as the mesh vertices. The vertices already include the bounds offset, so at
            // angle 0 with an identity mMatrix the point is unchanged.
            unrotate.setRotate(-mBkgrAngle, rotationCenterX, rotationCenterY);
            unrotate.mapPoints(pt);
            mInverse.mapPoints(pt);
            // Comparing whole-pixel positions skips a second warp at the same spot right after the
            // first, and each warp appends a whole vertex array to the history.
            int x = (int) pt[0];
            int y = (int) pt[1];

            if (mLastWarpX != x || mLastWarpY != y) {

                mLastWarpX = x;
                mLastWarpY = y;
                // The unrounded coordinates are used for the warp itself.
                warp(pt[0], pt[1]);
                invalidate();
            }
            return true;

        } else {

            int action = event.getAction();
            if (mBackGroundBitmap != null) {
                // While typing, every touch is consumed, and releasing the finger ends the edit.
                if (mRetainFragment.mKeyboardIsTyping) {
                    if (action == MotionEvent.ACTION_UP) {
                        mRetainFragment.disableEditing();
                    }
                    return true;
                } else {
                    // Moves the event itself into bounds-relative coordinates, so every onTouch
                    // call below sees the frame annotations use. Example: bounds left 40, top 300,
                    // touch (100, 500) becomes (60, 200).
                    event.setLocation(event.getX() - this.mCanvasBounds.left, event.getY() - mCanvasBounds.top);

                    // Touches beyond the right or bottom edge of the bounds reset all annotations
                    // and are not consumed.
                    if (event.getX() > mCanvasBounds.width() || event.getY() > mCanvasBounds.height()) {
                        for (Annotation a : mRetainFragment.mAnnotations) {
                            if (a instanceof TextAnnotation) {
                                ((TextAnnotation) a).reset();
                            } else {
                                ((ImageAnnotation) a).reset();
                            }
                        }
                        invalidate();
                        return false;
                    }
                }
            }

            // Bounds-relative when a background exists, otherwise still view coordinates.
            int _x = (int) event.getX();
            int _y = (int) event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Cleared at the start of each gesture and set again only if no annotation
                    // takes the ACTION_DOWN.
                    mBGTouched = false;
                    break;
            }

            // The position is taken on release; the canvas snapshot must be made before the new
            // annotation exists, so cacheCanvas runs first.
            if (mRetainFragment.mAddingAnnotation && action == MotionEvent.ACTION_UP) {
                //user has selected a position to add a text annotation.
                mRetainFragment.mAddingAnnotation = false;
                mRetainFragment.mNewAnnotationX = (int) _x;
                mRetainFragment.mNewAnnotationY = (int) _y;
                //cache canvas before placing the annotation
                this.cacheCanvas();
                this.onTextAnnotationPlaced();
                return true;
            } else if (mRetainFragment.mAddingSpeechBubbleAnnotation && action == MotionEvent.ACTION_UP) {
                //user has selected a position to add a speech bubble annotation.
                mRetainFragment.mAddingSpeechBubbleAnnotation = false;
                // Same placement flow as the text annotation above, using the bubble name stored
                // by placeSpeechBubbleAnnotation.
                mRetainFragment.mNewAnnotationX = (int) _x;
                mRetainFragment.mNewAnnotationY = (int) _y;
                //cache canvas before placing the annotation
                this.cacheCanvas();
                this.onSpeechBubbleAnnotationPlaced();
                return true;
            }

            //==== Search for highlighted annotations ====//
            if (this.mRetainFragment.mToolBarShown) {
                for (Annotation a : mRetainFragment.mAnnotations) {
                    if ((a.selected) &&
                            ((a instanceof SpeechBubbleAnnotation && ((SpeechBubbleAnnotation) a).onTouch(event)) ||
                                    (a instanceof TextAnnotation && ((TextAnnotation) a).onTouch(event)) ||
                                    (a instanceof ImageAnnotation && ((ImageAnnotation) a).onTouch(event)))) {
                        return true;
                    }
                }
            }
            if (this.mRetainFragment.mToolBarShown) {
                // Walks from the end of the list, which is drawn last and so lies on top. Example:
                // with [A, B] both hit and neither selected, B gets the touch.
                for (int i = mRetainFragment.mAnnotations.size() - 1; i > -1; --i) {
                    Annotation a = mRetainFragment.mAnnotations.get(i);
                    if (((a instanceof SpeechBubbleAnnotation && ((SpeechBubbleAnnotation) a).onTouch(event)) ||
                            (a instanceof TextAnnotation && ((TextAnnotation) a).onTouch(event)) ||
                            (a instanceof ImageAnnotation && ((ImageAnnotation) a).onTouch(event)))) {
                        return true;
                    }
                }
            }

            //====== Background touch: deselect annotations =======//
            switch (action) {
                // Reached only when no annotation consumed the ACTION_DOWN, so it marks a gesture
                // that began on the background.
                case MotionEvent.ACTION_DOWN:
                    mBGTouched = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Selection is dropped only if the gesture began on the background; a gesture that
                // began on an annotation still resets every annotation and refreshes the toolbar.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    //the background was touched, so drop the selection
                    if (mBGTouched) {
                        mRetainFragment.deselectAll();
                    }
                    mBGTouched = false;
                    for (Annotation a : mRetainFragment.mAnnotations) {
                        if (a instanceof TextAnnotation) {
                            ((TextAnnotation) a).reset();
                        } else {
                            ((ImageAnnotation) a).reset();
                        }
                    }
                    // The toolbar is left alone while the keyboard is up.
                    if (!mRetainFragment.mKeyboardIsTyping)
                        MainActivity.thisActivity.toggleToolBar(true, false);
                    invalidate();
                    break;
            }
            return true;
        }
    }

    /**
     * Builds a new vertex array from the newest one and appends it, so mVertsList is a history and
     * onDraw shows the last entry. pull equals moldLevel divided by the cube of the distance.
     * Vertices close enough for pull to reach 1 snap onto the tap; others move that fraction of
     * the way toward it. Example: moldLevel 1000 snaps a vertex at distance 10 and moves one at
     * distance 20 by 0.125 of 20, which is 2.5 pixels.
     */
    private void warp(float cx, float cy) {
        float[] src = mRetainFragment.mVertsList.get(mRetainFragment.mVertsList.size() - 1);
        // The loop covers COUNT * 2 floats, so the source array must be at least that long, as
        // arrays from constructMesh are.
        float[] dst = new float[src.length];
        for (int i = 0; i < COUNT * 2; i += 2) {
            float dx = cx - src[i + 0];
            float dy = cy - src[i + 1];
            float dd = dx * dx + dy * dy;
            float d = (float) Math.sqrt(dd);
            // The tiny constant avoids dividing by zero for a vertex right on the tap, which then
            // gets a huge pull and snaps; moldLevel 0 copies the mesh, and a negative value pushes
            // vertices away.
            float pull = moldLevel / (dd + 0.000001f);

            pull /= (d + 0.000001f);

            if (pull >= 1) {
                dst[i + 0] = cx;
                dst[i + 1] = cy;
            } else {
                dst[i + 0] = src[i + 0] + dx * pull;
                dst[i + 1] = src[i + 1] + dy * pull;
            }
        }
        mRetainFragment.mVertsList.add(dst);
    }

    /**
     * Moves smaller than 4 pixels on both axes are ignored to keep tiny jitters out of the path.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Stroke in progress; touch_up hands it to the fragment list and swaps in a new Path, so
     * stored strokes are never reset by the next touch_start.
     */
    private Path mPath;
    private Brush mCurrentBrush;
    /**
     * Its color and width are copied into the parallel lists each time a stroke finishes.
     */
    public Paint drawingPaint;

    /**
     * Last point accepted by touch_move, not the last point seen.
     */
    private float mX, mY;

    private void touch_start(float x, float y) {
        mPath.reset();
        // The path is reset before the brush starts it, so a stroke never joins the previous one.
        mCurrentBrush.mouseDown(mPath, x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Either axis can pass the threshold. Example: from (100, 100), (102, 103) is ignored but
        // (100, 105) is accepted because dy is 5.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mCurrentBrush.mouseMove(mPath, x, y);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
        // When the finger lifts exactly at the last accepted point, the brush gets one more point
        // there; otherwise the stroke ends at the last accepted point, not at the lift point.
        if (x == mX && y == mY) {
            touch_move(x, y);
            mCurrentBrush.mouseMove(mPath, x, y);
        } else {
            mCurrentBrush.mouseMove(mPath, mX, mY);
        }

        // drawingBitmap is erased at the start of the next frame, so the lasting copy is the one
        // appended to the fragment lists below.
        drawingCanvas.drawPath(mPath, drawingPaint);
        //store the finished path with its color and width
        mRetainFragment.mPath.add(mPath);
        mRetainFragment.mPathColors.add(drawingPaint.getColor());
        mRetainFragment.mLineWidth.add(this.getStrokeWidth());
        //we need a new path
        mPath = new Path();
    }

    public float getStrokeWidth() {
        return drawingPaint.getStrokeWidth();
    }

    /**
     * Affects the stroke in progress and strokes finished later; earlier strokes keep their stored
     * widths.
     */
    public void setStrokeWidth(float width) {
        drawingPaint.setStrokeWidth(width);
    }

    /**
     * Must be called before the view is laid out or touched, since most methods read this field
     * directly.
     */
    public void setRetainFragment(RetainingFragment ret) {
        this.mRetainFragment = ret;
    }

    /**
     * Adds a selected image annotation at x 10, vertically centered, sized relative to a quarter
     * of the bounds width. With bounds 1000x1200, a 2000x3000 bitmap becomes 250x375 at y 412. A
     * 100x60 bitmap is scaled up to 250x150, but keeps y 570 from its unscaled height. Sizes in
     * between are kept.
     */
    public void addImageAnnotation(String path, Bitmap bitmap, String assetType, String owner) {
        //place annotation in vertical center of canvas.
        //user might change this later though.
        int centerY = (int) (mCanvasBounds.height() / 2 - bitmap.getHeight() / 2);

        // Either dimension reaching the bounds puts the image in the scale-down branch, which sets
        // the width to exactly a quarter of the bounds.
        if (bitmap.getWidth() >= mCanvasBounds.width() || bitmap.getHeight() >= mCanvasBounds.height()) {
            //is the image larger than canvas? if yes, scale it for ease of access.
            float widthCanvasQuarter = mCanvasBounds.width() * 0.25f;
            float scaleFactor = (float) bitmap.getWidth() / widthCanvasQuarter;
            float newWidth = widthCanvasQuarter;
            float newHeight = ((float) bitmap.getHeight() / scaleFactor);
            centerY = (int) (mCanvasBounds.height() / 2 - newHeight / 2);
            ImageAnnotation imgAnn = new ImageAnnotation(10, centerY,
                    newWidth, newHeight,
                    mCanvasBounds.width(), mCanvasBounds.height(), bitmap, path, this, owner);
            mRetainFragment.mAnnotations.add(imgAnn);
            imgAnn.setAssetType(assetType);
            imgAnn.select();
        } else {
            ImageAnnotation imgAnn;
            if (bitmap.getWidth() < mCanvasBounds.width() * 0.25f) {
                //is the drawable too small? if yes, scale it for ease of access.
                float widthCanvasQuarter = mCanvasBounds.width() * 0.25f;
                float scaleFactor = widthCanvasQuarter / (float) bitmap.getWidth();
                float newWidth = bitmap.getWidth() * scaleFactor;
                float newHeight = bitmap.getHeight() * scaleFactor;

                imgAnn = new ImageAnnotation(10, centerY,
                        newWidth, newHeight,
                        mCanvasBounds.width(), mCanvasBounds.height(), bitmap, path, this, owner);
            } else {
                imgAnn = new ImageAnnotation(10, centerY,
                        bitmap.getWidth(), bitmap.getHeight(),
                        mCanvasBounds.width(), mCanvasBounds.height(), bitmap, path, this, owner);
            }
            mRetainFragment.mAnnotations.add(imgAnn);
            imgAnn.setAssetType(assetType);
            imgAnn.select();
        }
        invalidate();
    }

    /**
     * Restores an annotation with known geometry: no resizing, and no invalidate, so the caller
     * must request a redraw.
     */
    public void addImageAnnotation(String path, Bitmap bitmap, String assetType, float x, float y, float width, float height, float originalWidth, float originalHeight, float angle, String owner) {
        ImageAnnotation imgAnn = new ImageAnnotation(x, y,
                width, height, originalWidth, originalHeight, angle, bitmap, path, this, owner);
        mRetainFragment.mAnnotations.add(imgAnn);
        imgAnn.setAssetType(assetType);
        imgAnn.select();
    }

    /**
     * The preview is drawn by the same loops, so its runtime type must satisfy the
     * TextAnnotation/ImageAnnotation casts there.
     */
    public void addPreviewAnnotation(PreviewAnnotation preview) {
        mRetainFragment.mAnnotations.add(preview);
        preview.select();
        invalidate();
    }


    /**
     * Loads the selected background image and scales it to the canvas.
     */
    public void onBackgroundSelected() {
        // mBackGroundBitmap is cleared before the early returns, so on any exit without a bitmap
        // onDraw shows the placeholder icon.
        Bitmap bmp = null;
        mBackGroundBitmap = null;

        if (mRetainFragment == null) return;
        // Needs a size from onSizeChanged before it can fit the bitmap.
        if (mCanvasWidth <= 0 || mCanvasHeight <= 0) return;

        if (mRetainFragment.mMainImgPath == null) {
            return;
        } else {
            // The filtered bitmap under tmpImagePath takes precedence, then the separate
            // background image, then the main image.
            if (mRetainFragment.mRetainedCache.get(MainActivity.thisActivity.tmpImagePath) != null) {
                bmp = mRetainFragment.mRetainedCache.get(MainActivity.thisActivity.tmpImagePath);
            } else {
                if (mRetainFragment.mBgImgPath != null) {
                    bmp = mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath);
                } else {
                    bmp = mRetainFragment.mRetainedCache.get(mRetainFragment.mMainImgPath);
                }
            }
        }

        if (bmp != null) {
            // Bounds are recomputed from the full view size, so repeated calls do not shrink them.
            mCanvasBounds = getAspectRatioBounds(mCanvasWidth, mCanvasHeight, bmp);
            // Flips are applied while scaling, so a flip change needs this method to run again.
            mBackGroundBitmap = ImageCanvas.scaleBitmap(bmp, (int) mCanvasBounds.width(), (int) mCanvasBounds.height(), isHorizontallyFlipped, isVerticallyFlipped);

            // Color.YELLOW marks the untouched brightness, and that value skips the color filter.
            if (this.brightnessLevel != Color.YELLOW) {
                mBackGroundBitmap = changeBgBrightness(mBackGroundBitmap, this.brightnessLevel);
            }

            //create a backing bitmap the size of the restricted canvas.
            //this is the bitmap upon which all annotations would be drawn.
            if (!mRetainFragment.mKeyboardIsTyping) {
                // Reallocating is skipped while typing, so the off-screen bitmaps keep their
                // pre-keyboard size.
                drawingBitmap = Bitmap.createBitmap((int) mCanvasBounds.width(), (int) mCanvasBounds.height(), Bitmap.Config.ARGB_8888);
                drawingCanvas = new Canvas(drawingBitmap);
                borderBitmap = Bitmap.createBitmap((int) mCanvasBounds.width(), (int) mCanvasBounds.height(), Bitmap.Config.ARGB_8888);
                borderCanvas = new Canvas(borderBitmap);
            }
            invalidate();
        }
    }

    /**
     * Appends a regular grid spanning the background bitmap, offset by the bounds' top-left, as
     * the newest mesh, so earlier warps stop showing until entries are removed. Example: a
     * 1000x1300 bitmap at (40, 300) puts vertex column 5, row 10 at (290, 950).
     */
    public void constructMesh() {
        if (mBackGroundBitmap == null) return;

        final float bmpWidth = mBackGroundBitmap.getWidth();
        final float bmpHeight = mBackGroundBitmap.getHeight();

        int index = 0;
        // A fresh array per call, so earlier entries in the history are not overwritten.
        float[] verts = new float[mVerts.length];
        for (int y = 0; y <= HEIGHT; y++) {
            float fy = bmpHeight * y / HEIGHT;
            for (int x = 0; x <= WIDTH; x++) {
                float fx = bmpWidth * x / WIDTH;
                setXY(verts, index, mCanvasBounds.left + fx, mCanvasBounds.top + fy);
                index += 1;
            }
        }
        mRetainFragment.mVertsList.add(verts);
        // Identity, so mInverse is identity too and undulate taps map only through the rotation
        // undo.
        mMatrix.setTranslate(0, 0);
        mMatrix.invert(mInverse);
    }

    /**
     * Rebuilds the background from the background or main image with the current flips and
     * brightness. It does not read the tmpImagePath entry, so a grayscale or sepia result is not
     * used here.
     */
    public void onBrightnessChanged() {
        Bitmap bmp = null;

        if (mRetainFragment.mBgImgPath != null) {
            bmp = mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath);
        } else if (mRetainFragment.mMainImgPath != null) {
            bmp = mRetainFragment.mRetainedCache.get(mRetainFragment.mMainImgPath);
        }

        if (bmp != null) {
            // Returns without change until bounds have a positive size.
            if (mCanvasBounds == null || mCanvasBounds.width() <= 0 || mCanvasBounds.height() <= 0)
                return;
            mCanvasBounds = getAspectRatioBounds(mCanvasWidth, mCanvasHeight, bmp);
            mBackGroundBitmap = ImageCanvas.scaleBitmap(bmp, (int) mCanvasBounds.width(), (int) mCanvasBounds.height(), isHorizontallyFlipped, isVerticallyFlipped);
            if (this.brightnessLevel != Color.YELLOW) {
                mBackGroundBitmap = changeBgBrightness(mBackGroundBitmap, this.brightnessLevel);
            }
            //create a backing bitmap the size of the restricted canvas.
            //this is the bitmap upon which all annotations would be drawn.
            if (!mRetainFragment.mKeyboardIsTyping) {
                drawingBitmap = Bitmap.createBitmap((int) mCanvasBounds.width(), (int) mCanvasBounds.height(), Bitmap.Config.ARGB_8888);
                drawingCanvas = new Canvas(drawingBitmap);
                borderBitmap = Bitmap.createBitmap((int) mCanvasBounds.width(), (int) mCanvasBounds.height(), Bitmap.Config.ARGB_8888);
                borderCanvas = new Canvas(borderBitmap);
            }
            invalidate();
        }
    }

    /**
     * Vertex i occupies floats 2i and 2i+1, e.g. index 5 goes to slots 10 and 11.
     */
    private static void setXY(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    /**
     * Only sets a flag; the next ACTION_UP that reaches the placement check in onTouchEvent
     * creates the annotation there.
     */
    public void placeTextAnnotation() {
        mRetainFragment.mAddingAnnotation = true;
        MainActivity.toast("Choose where you wish to place the text annotation.", Toast.LENGTH_SHORT);
    }

    /**
     * Uses the position recorded by onTouchEvent, in bounds coordinates, and a font of 0.05 of the
     * bounds height.
     */
    public void onTextAnnotationPlaced() {
        TextAnnotation textAnnotation = new TextAnnotation(mRetainFragment.mNewAnnotationX, mRetainFragment.mNewAnnotationY, this.mCanvasBounds.width(), this.mCanvasBounds.height(), this.mCanvasBounds.height() * DEFAULT_FONT_SIZE, this, MainActivity.self_owner);
        mRetainFragment.addTextAnnotation(textAnnotation);
    }

    /**
     * Held from placeSpeechBubbleAnnotation until the tap that places the bubble.
     */
    private String speechBubbleName;

    public void placeSpeechBubbleAnnotation(String bubbleName) {
        speechBubbleName = bubbleName;
        mRetainFragment.mAddingSpeechBubbleAnnotation = true;
        MainActivity.toast("Choose where you wish to place the text annotation.", Toast.LENGTH_SHORT);
    }

    public void onSpeechBubbleAnnotationPlaced() {
        SpeechBubbleAnnotation bubbleAnnotation = new SpeechBubbleAnnotation(mRetainFragment.mNewAnnotationX, mRetainFragment.mNewAnnotationY, this.mCanvasBounds.width(), this.mCanvasBounds.height(), this.mCanvasBounds.height() * DEFAULT_FONT_SIZE, this, speechBubbleName, MainActivity.self_owner);
        mRetainFragment.addTextAnnotation(bubbleAnnotation);
    }

    /**
     * Scales src into a new width x height bitmap. A flip negates that axis's scale and shifts the
     * origin by the full size so the image still lands inside. Example: src width 1000, width 500
     * flipped gives scale -0.5 with a shift of 500, mapping x 0 to 500 and x 1000 to 0. width and
     * height must be positive for createBitmap.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, boolean flipHorizontally, boolean flipVertically) {
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        float scaleX = width / (float) src.getWidth();
        float scaleY = height / (float) src.getHeight();
        float originX = 0, originY = 0;

        if (flipHorizontally) {
            scaleX *= -1;
            originX = dest.getWidth();
        }
        if (flipVertically) {
            scaleY *= -1;
            originY = dest.getHeight();
        }
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, 0, 0);
        m.postTranslate(originX, originY);
        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(m);
        // The blank destination is created before this check, so a recycled source yields a
        // transparent bitmap of the requested size.
        if (src.isRecycled()) {
            //a recycled source can't be drawn; return the blank bitmap.
            return dest;
        }
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    /**
     * Selects a border.
     *
     * @param borderIndex the index of the selected border, 0 for none
     */
    public void borderSelected(int borderIndex) {
        //save this to the retained static fragment
        mRetainFragment.mBorderIndex = borderIndex;
        // The index is stored even when it matches neither branch; a negative index leaves mBorder
        // as it was.
        if (borderIndex == 0) {
            //user has selected no border.
            mBorder = null;
        } else if (borderIndex >= 1) {
            // Border names are offset by one because index 0 means no border.
            CharSequence borderName = mRetainFragment.mBorderNames[borderIndex - 1];

            mBorder = new Border(borderName.toString(), this);
            // Bitmaps are scaled at once so the next onDraw can draw the border at the current
            // size.
            mBorder.scaleBitmaps();
        }

        invalidate();
    }

    public static boolean touchIntersectsRect(PointF touch, RectF rect) {
        // The touch becomes a square padded by 5% of MainActivity.DPI, e.g. 16 pixels at 320, and
        // any overlap with rect counts, including edges that just touch.
        int pad = (int) (0.05f * MainActivity.DPI);
        RectF touchRect = new RectF(touch.x - pad, touch.y - pad, touch.x + pad, touch.y + pad);
        return !((touchRect.left > rect.right)
                || (touchRect.right < rect.left)
                || (touchRect.top > rect.bottom)
                || (touchRect.bottom < rect.top));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While typing, keys go to the annotation at mEditingIndex, which must be a TextAnnotation
        // for the cast to succeed.
        if (mRetainFragment.mKeyboardIsTyping) {
            TextAnnotation mTextAnnotation = (TextAnnotation) this.mRetainFragment.mAnnotations.get(this.mRetainFragment.mEditingIndex);
            String c = "";
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    mTextAnnotation.backspace();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    mTextAnnotation.enter();
                    return true;
                case KeyEvent.KEYCODE_SPACE:
                    mTextAnnotation.addCharacter(" ");
                    return true;
                default:
                    //don't allow characters out of the drawable printing range.
                    if (event.isPrintingKey()) {
                        // Printing keys are converted from their Unicode value; other keys break
                        // out of the switch and fall through to the default handling below.
                        c = Character.toString((char) event.getUnicodeChar());
                    } else {
                        break;
                    }
                    mTextAnnotation.addCharacter(c);
                    return true;
            }
        }

        // Reports the key as unhandled whatever the superclass returns.
        super.onKeyUp(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keycode, KeyEvent event) {
        // Catching BACK before the input method handles it ends the edit and consumes the key;
        // other keys go on unchanged.
        if (keycode == KeyEvent.KEYCODE_BACK && this.mRetainFragment.mKeyboardIsTyping) {
            mRetainFragment.disableEditing();
            return true;
        }
        return false;
    }

    /**
     * Parses x, y, background color, text color, size, angle, owner and text. The split limit of 8
     * lets the text keep its commas, e.g. "0.5,0.25,-1,-16777216,0.05,0,me,Hi, there" gives text
     * "Hi, there". Position and size are fractions of the bounds, so x 0.5 on a 1000-wide bounds
     * is 500. Fewer fields throw ArrayIndexOutOfBoundsException, and bad numbers throw
     * NumberFormatException.
     */
    public void addTextFromFile(String line, String filePath) {
        line = line.replace("Text:", "");
        String[] params = line.split(",", 8);
        float X = Float.parseFloat(params[0]);
        float Y = Float.parseFloat(params[1]);
        int bgColor = Integer.parseInt(params[2]);
        int textColor = Integer.parseInt(params[3]);
        float textSize = Float.parseFloat(params[4]);
        float annAngle = Float.parseFloat(params[5]);
        String owner = (params[6]);
        String text = (params[7]).replace("__NEWLINE__", "\n");
        // The font size is a fraction of the bounds height, e.g. 0.05 * 1200 = 60.
        TextAnnotation texAnn = new TextAnnotation(X * mCanvasBounds.width(), Y * mCanvasBounds.height(), //annotation coordinates (already saved as floats)
                this.mCanvasBounds.width(), this.mCanvasBounds.height(),//current canvas dimensions
                textSize * mCanvasBounds.height(), annAngle, this, owner);//font-size
        texAnn.getFontPaint().setColor(textColor);
        texAnn.getBackgroundPaint().setColor(bgColor);
        texAnn.setText(text);
        mRetainFragment.mAnnotations.add(texAnn);
        texAnn.select();
        texAnn.deselect();
    }

    /**
     * Same format as addTextFromFile with the bubble name inserted before the owner, so nine
     * fields and a split limit of 9 keep commas in the text.
     */
    public void addSpeechBubbleFromLine(String line) {
        line = line.replace("SpeechBubble:", "");
        String[] params = line.split(",", 9);
        float X = Float.parseFloat(params[0]);
        float Y = Float.parseFloat(params[1]);
        int bgColor = Integer.parseInt(params[2]);
        int textColor = Integer.parseInt(params[3]);
        float textSize = Float.parseFloat(params[4]);
        float annAngle = Float.parseFloat(params[5]);
        String bubbleName = (params[6]);
        String owner = (params[7]);
        String text = (params[8]).replace("__NEWLINE__", "\n");

        SpeechBubbleAnnotation texAnn = new SpeechBubbleAnnotation(X * mCanvasBounds.width(), Y * mCanvasBounds.height(), //annotation coordinates (already saved as floats)
                this.mCanvasBounds.width(), this.mCanvasBounds.height(),//current canvas dimensions
                textSize * mCanvasBounds.height(), annAngle, this, bubbleName, owner);
        texAnn.getFontPaint().setColor(textColor);
        texAnn.getBackgroundPaint().setColor(bgColor);
        texAnn.setText(text);
        mRetainFragment.mAnnotations.add(texAnn);
        texAnn.select();
        texAnn.deselect();
    }

    /**
     * Position and size are fractions of the current bounds; unlike the other add methods, the
     * annotation is not selected.
     */
    public void addImageFromFile(float imgX, float imgY, float imgWidth, float imgHeight, float imgAngle, Bitmap image, String imgPath, String owner) {
        ImageAnnotation imgAnn = new ImageAnnotation(imgX * mCanvasBounds.width(), imgY * mCanvasBounds.height(), //annotation coordinates (already saved as floats)
                imgWidth * mCanvasBounds.width(), imgHeight * mCanvasBounds.height(), mCanvasBounds.width(), mCanvasBounds.height(), imgAngle,
                image, imgPath, this, owner);
        mRetainFragment.mAnnotations.add(imgAnn);
        invalidate();
    }

    /**
     * Inverse of percentageToAbsolute, e.g. 250 on a 1000 length gives 0.25; a length of 0 yields
     * infinity or NaN.
     */
    public static float absoluteToPercentage(float simpleVal, float canvasLength) {
        return simpleVal / canvasLength;
    }

    public static float percentageToAbsolute(float perc, float canvasLength) {
        return perc * canvasLength;
    }

    //fit the bitmap into the given area, keeping its aspect ratio, centered.
    public RectF getAspectRatioBounds(float restrictW, float restrictH, Bitmap srcBM) {
        //calc ratio for both.
        float ratioH = restrictH / (float) srcBM.getHeight();
        // Each ratio scales the bitmap to one side of the area; the smaller one fits it inside
        // both.
        float ratioW = restrictW / (float) srcBM.getWidth();

        // Example: area 1080x1920 and bitmap 4000x3000 give ratios 0.27 and 0.64, so 0.27 yields
        // 1080x810 centered at y 555, that is RectF(0, 555, 1080, 1365).
        float ratio = Math.min(ratioH, ratioW);

        float projW = srcBM.getWidth() * ratio;
        float projH = srcBM.getHeight() * ratio;
        float x = restrictW / 2 - projW / 2; //center horizontally
        float y = restrictH / 2 - projH / 2; //center vertically

        // Rounded to whole pixels so the int casts of width and height used elsewhere match the
        // bitmaps sized from them.
        return new RectF(Math.round(x), Math.round(y), Math.round(x + projW), Math.round(y + projH));
    }

    /**
     * Reads the original background or main image, never an earlier filter result, so grayscale
     * and sepia replace each other instead of stacking. The result goes under tmpImagePath, which
     * onBackgroundSelected prefers, and the original cache entry is not modified.
     */
    public void convertBackgroundToGrayScale() {
        Bitmap mBmpOriginal = null;
        if (mRetainFragment.mBgImgPath != null) {
            mBmpOriginal = mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath);
        } else {
            mBmpOriginal = mRetainFragment.mRetainedCache.get(mRetainFragment.mMainImgPath);
        }
        Bitmap mBmpGrayscale = Bitmap.createBitmap(mBmpOriginal.getWidth(), mBmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        mRetainFragment.mRetainedCache.put(MainActivity.thisActivity.tmpImagePath, mBmpGrayscale);
        Canvas cnv = new Canvas(mBmpGrayscale);
        Paint greyscale = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to a weighted gray while keeping alpha.
        cm.setSaturation(0);
        greyscale.setColorFilter(new ColorMatrixColorFilter(cm));
        cnv.drawBitmap(mBmpOriginal, 0, 0, greyscale);
        this.onBackgroundSelected();
    }

    /**
     * Same source choice and result slot as convertBackgroundToGrayScale.
     */
    public void convertBackgroundToSepia() {

        Bitmap mBmpOriginal = null;
        if (mRetainFragment.mBgImgPath != null) {
            mBmpOriginal = mRetainFragment.mRetainedCache.get(mRetainFragment.mBgImgPath);
        } else {
            mBmpOriginal = mRetainFragment.mRetainedCache.get(mRetainFragment.mMainImgPath);
        }
        ColorMatrix cm = new ColorMatrix();
        // Each output channel is a weighted sum of the input RGB, clamped to 255. Example: white
        // gives red 255 * 1.351 clamped to 255, green clamped to 255, and blue 255 * 0.937, about
        // 239.
        cm.set(new float[]{.393f, .769f, .189f, 0, 0,
                .349f, .686f, .168f, 0, 0,
                .272f, .534f, .131f, 0, 0,
                0, 0, 0, 1, 0});
        ColorFilter f = new ColorMatrixColorFilter(cm);
        // Works on a mutable copy, leaving the cached original untouched.
        Bitmap mutBitmap = mBmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(f);
        new Canvas(mutBitmap).drawBitmap(mutBitmap, 0, 0, paint);
        mRetainFragment.mRetainedCache.put(MainActivity.thisActivity.tmpImagePath, mutBitmap);
        this.onBackgroundSelected();
    }

    /**
     * Adds value to each of R, G and B, clamped to 0..255 by the color filter, and leaves alpha as
     * is. Example: 40 turns (100, 150, 230) into (140, 190, 255); a negative value darkens. The
     * result keeps the source's bitmap config.
     */
    public Bitmap changeBgBrightness(Bitmap bitmap, int value) {
        float d = value;
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        1, 0, 0, 0, d,
                        0, 1, 0, 0, d,
                        0, 0, 1, 0, d,
                        0, 0, 0, 1, 0
                });

        Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return ret;
    }

    /**
     * Canvas size from the last onDraw, zero before the first draw.
     */
    public int getCanvasHeight() {
        return canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    /**
     * Unknown names leave the current brush in place; a new brush instance is made each call and
     * is used from the next brush call on.
     */
    public void setBrushStyle(String brushStyle) {
        if (brushStyle. equals(BrushStyles.Pen.name()))
            mCurrentBrush = new PenBrush();
        else if (brushStyle.equals(BrushStyles.Circle.name()))
            mCurrentBrush = new CircleBrush();
    }

    /**
     * Recycles the old background before replacing it, so no other holder may keep using it;
     * bounds, mesh and off-screen bitmaps are left unchanged.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        if(mBackGroundBitmap != null) {
            if (!mBackGroundBitmap.isRecycled())
                mBackGroundBitmap.recycle();

            mBackGroundBitmap = null;
        }

        mBackGroundBitmap = bitmap;
        invalidate();
    }

    /**
     * Returns a1 minus a2 wrapped into [-180, 180]. Example: 350 and 10 give 340, wrapped to -20;
     * 10 and 350 give -340, wrapped to 20. Inputs from atan2 lie in [-180, 180], so the raw
     * difference stays within [-360, 360] and one wrap is enough.
     */
    float findAngleDelta(float a1, float a2) {
        a1 = ClipAngleTo0_360(a1);
        a2 = ClipAngleTo0_360(a2);
        float delta = a1 - a2;

        //wrap the delta into [-180, 180]
        if (delta < -180)
            delta += 360;
        else if (delta > 180)
            delta -= 360;
        return delta;
    }

    /**
     * Compares the direction of the line from the first pointer to the second before and after the
     * move, returning old minus new in degrees.
     */
    private float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
        float angle1 = (float) Math.atan2((fY - sY), (fX - sX));
        float angle2 = (float) Math.atan2((nfY - nsY), (nfX - nsX));
        return findAngleDelta((float) Math.toDegrees(angle1), (float) Math.toDegrees(angle2));
    }

    private float getMidpoint(float f, float s) {
        return (f + s) / 2;
    }

    /**
     * Java's % keeps the sign of the dividend, so results lie in (-360, 360): 450 gives 90 and
     * -450 gives -90.
     */
    float ClipAngleTo0_360(float value) {
        return value % 360;
    }

    public float getRotationAngle() {
        return mBkgrAngle;
    }

    /**
     * The setters do not invalidate; the caller must request a redraw. Angle and pivot are read by
     * onDraw, renderFullCanvas and the undulate tap mapping.
     */
    public void setRotationAngle(float angle) {
        mBkgrAngle = angle;
    }

    public float getRotationCenterX() {
        return rotationCenterX;
    }

    public void setRotationCenterX(float x) {
        this.rotationCenterX = x;
    }

    public float getRotationCenterY() {
        return rotationCenterY;
    }

    public void setRotationCenterY(float y) {
        this.rotationCenterY = y;
    }
}
