/*
 * Draws the selection frame with its resize and rotation handles around an Annotation and turns
 * drags on those handles into moves, resizes and rotations. onTouch first rotates each touch back
 * into the unrotated frame of the annotation, picks a handle on ACTION_DOWN, then on each
 * ACTION_MOVE rebuilds a rectangle from the drag start and passes it to fitInBounds or
 * setRotation. While a drag is active draw uses that live rectangle, and reset must be called to
 * end the drag and clear it. A GestureDetector sees the same events and opens a dialog on long
 * press or edit mode on a tap of a text annotation.
 */
package net.obletra.imagemanipulation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Text annotations get only the four corner handles and the rotation handle, both when drawn and
 * when hit-tested.
 */
public class AnnotationBorder {
    private Annotation mAnnotation;
    /**
     * Handle diameter in pixels, set from screen density: at 320 DPI, 320 * 0.12 = 38.4 px.
     */
    private float handleSize;
    private final int ALPHA = 204; //80%

    public enum SelectedElement {
        NONE, CENTER, TOPLEFT, TOP, TOPRIGHT, RIGHT, BOTTOMRIGHT, BOTTOM, BOTTOMLEFT, LEFT, ROTATION
    }

    SelectedElement mSelectedElement;

    private final float HANDLE_SIZE = 0.12f; //in inches
    Paint mPaint;

    private float mTouchStartX = -1;
    private float mTouchStartY = -1;

    /**
     * Box of the annotation at ACTION_DOWN; each move copies it, so resizing is measured from the
     * drag start rather than adding up step by step.
     */
    private RectF mStartingBounds = null;
    /**
     * Rectangle being edited during a drag; null or a NONE selection makes draw fall back to the
     * annotation's own position and size.
     */
    private RectF mBounds = null;
    private PointF mLastTouch;
    private boolean mIsText;

    GestureDetector mGestureDetector;

    public AnnotationBorder(Annotation annotation) {
        handleSize = MainActivity.DPI * HANDLE_SIZE;
        mAnnotation = annotation;
        mSelectedElement = SelectedElement.NONE;
        mPaint = new Paint();

        mIsText = mAnnotation instanceof TextAnnotation;

        // Every touch passed to onTouch is forwarded here, whatever handle is hit.
        mGestureDetector = new GestureDetector(MainActivity.thisActivity, new GestureDetector.SimpleOnGestureListener() {
            private boolean eventConsumed = false;

            @Override
            public void onLongPress(MotionEvent event) {
                if (mAnnotation.isPointInBounds(event.getX(), event.getY())) {
                    MainActivity.thisActivity.showLongPressDialog();
                    eventConsumed = true;
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A tap inside a text annotation caches the canvas and then enters edit mode with
                // this annotation's index in the fragment's list.
                if (mAnnotation.isPointInBounds(event.getX(), event.getY())) {
                    if (mAnnotation instanceof TextAnnotation) {
                        RetainingFragment rf = MainActivity.mRetainFragment;
                        MainActivity.mImageCanvas.cacheCanvas();
                        rf.enterEditMode(rf.mAnnotations.indexOf(mAnnotation));
                    }
                }
                // Returns true on every tap, inside the box or not.
                return true;
            }
        });
    }

    public void draw(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(ALPHA);
        mPaint.setStyle(Paint.Style.STROKE);

        float left = mAnnotation.x;
        float top = mAnnotation.y;
        float width = mAnnotation.getWidth();
        float height = mAnnotation.getHeight();

        // While a handle is dragged the frame follows the live rectangle, not the last size the
        // annotation accepted.
        if (mSelectedElement != SelectedElement.NONE && mBounds != null) {
            left = mBounds.left;
            top = mBounds.top;
            width = mBounds.width();
            height = mBounds.height();
        }

        float right = left + width;
        float bottom = top + height;

        float midx = left + width / 2;
        float midy = top + height / 2;

        canvas.drawRect(left, top, right, bottom, mPaint);
        mPaint.setStrokeWidth(5);
        // Stem ends 2 handle sizes above the top edge and the rotation circle, centered 2.5 sizes
        // up with radius 0.5, touches it at its lower edge.
        canvas.drawLine(midx, top, midx, top - handleSize * 2, mPaint);
        // Width goes back to 1 so the outline and the handles drawn after it are not drawn with
        // the thick stem width.
        mPaint.setStrokeWidth(1);

        drawHandle(left, top, canvas);                    //TOPLEFT
        drawHandle(right, top, canvas);                   //TOPRIGHT
        drawHandle(right, bottom, canvas);                //BOTTOMRIGHT
        drawHandle(left, bottom, canvas);                 //BOTTOMLEFT
        drawRotationHandle(midx, top - handleSize * 2.5f, canvas);

        // Edge-midpoint handles are left out for text, matching the hit tests in onTouch.
        if (!mIsText) {
            drawHandle(midx, top, canvas);                    //TOP
            drawHandle(right, midy, canvas);                  //RIGHT
            drawHandle(midx, bottom, canvas);                 //BOTTOM
            drawHandle(left, midy, canvas);                   //LEFT
        }
    }

    /**
     * Fills a translucent white circle, then outlines it; setColor also sets alpha, so the black
     * outline is opaque.
     */
    private void drawHandle(float x, float y, Canvas canvas) {
        float radius = MainActivity.DPI * HANDLE_SIZE / 2;
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(ALPHA);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, radius, mPaint);
    }

    private void drawRotationHandle(float x, float y, Canvas canvas) {
        float radius = MainActivity.DPI * HANDLE_SIZE / 2;
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(ALPHA);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, radius, mPaint);
    }

    /**
     * Square hit area of side handleSize centered on a handle, the same size as the drawn circle.
     */
    private RectF getHandleRect(float x, float y) {
        float half = MainActivity.DPI * HANDLE_SIZE / 2;
        return new RectF(x - half, y - half, x + half, y + half);
    }

    /**
     * Last touch point mapped into the unrotated frame of the annotation; recomputed on every call
     * to onTouch.
     */
    public PointF rotated = null;

    public boolean onTouch(MotionEvent event) {
        float left = mAnnotation.x;
        float top = mAnnotation.y;
        float width = mAnnotation.getWidth();
        float height = mAnnotation.getHeight();

        int action = event.getAction();
        // Undoes the annotation's rotation so handle hit tests and edge drags can use plain
        // unrotated coordinates; the stored origin is the pivot when set, otherwise the current
        // box center.
        if (mAnnotation.rotation != 0) {
            if (mAnnotation.rotationOrigin.x != -1 && mAnnotation.rotationOrigin.y != -1) {
                rotated = getRotatedPoint(new PointF(event.getX(), event.getY()), new PointF(mAnnotation.rotationOrigin.x, mAnnotation.rotationOrigin.y), mAnnotation.rotation * -1);
            } else
                rotated = getRotatedPoint(new PointF(event.getX(), event.getY()), new PointF(left + width / 2, top + height / 2), mAnnotation.rotation * -1);
        } else rotated = new PointF(event.getX(), event.getY());
        mGestureDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mStartingBounds = new RectF(left, top, left + width, top + height);
                mLastTouch = new PointF(rotated.x, rotated.y);
                SelectedElement selectedElement = SelectedElement.NONE;

                // Handles are tested in this order and the first hit wins, so corners beat edge
                // handles and every handle beats the body, which maps to CENTER.
                if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left, top)))
                    selectedElement = SelectedElement.TOPLEFT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width / 2, top)) && !mIsText)
                    selectedElement = SelectedElement.TOP;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width, top)))
                    selectedElement = SelectedElement.TOPRIGHT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width, top + height / 2)) && !mIsText)
                    selectedElement = SelectedElement.RIGHT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width, top + height)))
                    selectedElement = SelectedElement.BOTTOMRIGHT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width / 2, top + height)) && !mIsText)
                    selectedElement = SelectedElement.BOTTOM;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left, top + height)))
                    selectedElement = SelectedElement.BOTTOMLEFT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left, top + height / 2)) && !mIsText)
                    selectedElement = SelectedElement.LEFT;
                else if (ImageCanvas.touchIntersectsRect(rotated, getHandleRect(left + width / 2, (float) (top - MainActivity.DPI * HANDLE_SIZE * 2.5))))
                    selectedElement = SelectedElement.ROTATION;
                else if (ImageCanvas.touchIntersectsRect(rotated, new RectF(left, top, left + width, top + height)))
                    selectedElement = SelectedElement.CENTER;

                // Returning false leaves the touch unclaimed when it falls outside the frame and
                // all handles.
                if (selectedElement == SelectedElement.NONE) return false;
                else {
                    mSelectedElement = selectedElement;
                    // For a resize on a rotated annotation the pivot is stored now, so later moves
                    // un-rotate touches about it instead of a center that moves as the box changes
                    // size.
                    if (mSelectedElement != SelectedElement.CENTER && mSelectedElement != SelectedElement.ROTATION && mAnnotation.rotation != 0)
                        mAnnotation.storeCurrentRotationOrigin();
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                if (mSelectedElement != SelectedElement.NONE) {
                    mBounds = new RectF(mStartingBounds);

                    switch (mSelectedElement) {
                        case ROTATION:
                            // Rotation uses raw screen coordinates against the current center and
                            // returns early, so the size clamp and fitInBounds are skipped.
                            float angle = getAngle(new PointF(event.getX(), event.getY()), new PointF((left + (width / 2)), (top + (height / 2))));
                            mAnnotation.setRotation(angle);
                            return true;
                        case CENTER:
                            // Moves by the raw screen distance from the touch start, not the
                            // un-rotated point, so the box follows the finger however it is
                            // rotated.
                            mBounds.offset(event.getX() - mTouchStartX, event.getY() - mTouchStartY);
                            break;
                        case TOPLEFT:
                            mBounds.left = rotated.x;
                            mBounds.top = rotated.y;
                            break;
                        case TOP:
                            mBounds.top = rotated.y;
                            break;
                        case TOPRIGHT:
                            mBounds.right = rotated.x;
                            mBounds.top = rotated.y;
                            break;
                        case RIGHT:
                            mBounds.right = rotated.x;
                            break;
                        case BOTTOMRIGHT:
                            mBounds.right = rotated.x;
                            mBounds.bottom = rotated.y;
                            break;
                        case BOTTOM:
                            mBounds.bottom = rotated.y;
                            break;
                        case BOTTOMLEFT:
                            mBounds.bottom = rotated.y;
                            mBounds.left = rotated.x;
                        case LEFT:
                            mBounds.left = rotated.x;
                            break;
                    }

                    // Smallest side allowed after a resize: two handle sizes, or one for text; at
                    // 38.4 px handles a 10 px tall box becomes 76.8 px by moving its bottom edge
                    // down.
                    float minDimension = handleSize * 2;
                    if (mAnnotation instanceof TextAnnotation) minDimension = handleSize;
                    // A top edge dragged below the bottom gives a negative height, which this also
                    // catches by putting bottom at top plus the minimum.
                    if (mBounds.height() < minDimension)
                        mBounds.bottom = mBounds.top + minDimension;
                    if (mBounds.width() < minDimension) mBounds.right = mBounds.left + minDimension;

                    mAnnotation.fitInBounds(mBounds);

                    mLastTouch.x = rotated.x;
                    mLastTouch.y = rotated.y;

                    return true;
                } else return false;
            default:
                return false;
        }
    }

    public void reset() {
        // If a drag was in progress on an image annotation, scaleImage is called before the drag
        // state is cleared.
        if (mSelectedElement != SelectedElement.NONE && mAnnotation instanceof ImageAnnotation) {
            ((ImageAnnotation) mAnnotation).scaleImage();
        }
        mSelectedElement = SelectedElement.NONE;
        mTouchStartX = -1;
        mTouchStartY = -1;
        mStartingBounds = null;
        mBounds = null;
    }

    /**
     * Rotates input about origin by angle in degrees; with y pointing down a positive angle turns
     * clockwise on screen, for example (1, 0) about (0, 0) by 90 gives (0, 1).
     */
    public static PointF getRotatedPoint(PointF input, PointF origin, float angle) {
        double AA = angle * (Math.PI / 180);
        PointF ret = new PointF(input.x, input.y);
        ret.x = (float) ((Math.cos(AA) * (input.x - origin.x)) - (Math.sin(AA) * (input.y - origin.y)) + origin.x);
        ret.y = (float) ((Math.sin(AA) * (input.x - origin.x)) + (Math.cos(AA) * (input.y - origin.y)) + origin.y);
        return ret;
    }

    /**
     * Axis-aligned box holding all four rotated corners, found as the minimum and maximum x and y
     * over them, with -1 marking no value yet.
     */
    public static RectF getBoundsOfRotatedRect(RectF unrotatedBounds, PointF origin, float angle) {
        PointF topLeft = getRotatedPoint(new PointF(unrotatedBounds.left, unrotatedBounds.top), origin, angle);
        PointF topRight = getRotatedPoint(new PointF(unrotatedBounds.right, unrotatedBounds.top), origin, angle);
        PointF bottomLeft = getRotatedPoint(new PointF(unrotatedBounds.left, unrotatedBounds.bottom), origin, angle);
        PointF bottomRight = getRotatedPoint(new PointF(unrotatedBounds.right, unrotatedBounds.bottom), origin, angle);
        float[] xs = {topLeft.x, topRight.x, bottomLeft.x, bottomRight.x};
        float[] ys = {topLeft.y, topRight.y, bottomLeft.y, bottomRight.y};
        float left = -1;
        float right = -1;
        for (float x : xs) {
            left = (left == -1 || x < left) ? x : left;
            right = (right == -1 || x > right) ? x : right;
        }

        float top = -1;
        float bottom = -1;
        for (float y : ys) {
            top = (top == -1 || y < top) ? y : top;
            bottom = (bottom == -1 || y > bottom) ? y : bottom;
        }

        return new RectF(left, top, right, bottom);
    }

    private static final int ROTATION_SNAP_ANGLE = 7;
    private static final int[] snapAngles = new int[]{45, 90, 135, 180, 225, 270, 315};

    /**
     * Angle of the touch around the center, measured from straight up: a touch directly above
     * gives 0 and one directly to the right gives 90.
     */
    public static float getAngle(PointF unrotated, PointF center) {
        float ret = (float) (Math.toDegrees(Math.atan2(center.y - unrotated.y, center.x - unrotated.x)) - 90) % 360;
        // Java's % keeps the sign, so a negative result is shifted into 0 to 360; for example -270
        // becomes 90.
        ret = ret < 0 ? 360 + ret : ret;

        // Values within 7 degrees of a multiple of 45 snap to it, so 50 becomes 45.
        for (float snapAngle : snapAngles) {
            if (Math.abs(ret - snapAngle) <= ROTATION_SNAP_ANGLE) {
                ret = snapAngle;
                break;
            }
        }
        // Near 0 from either side also snaps, so 3 and 355 both become 0.
        if (ret <= ROTATION_SNAP_ANGLE || 360 - ret <= ROTATION_SNAP_ANGLE) ret = 0;

        return ret;
    }
}
