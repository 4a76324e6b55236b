/*
 * Base type for an item drawn over the image: it holds a position, a rotation, a selected flag and
 * an owning canvas, and each subclass supplies drawing, touch handling, sizing and copying. Every
 * setter here calls invalidate on the canvas so a change is redrawn, and each instance creates its
 * own AnnotationBorder, which edits the item through fitInBounds and setRotation.
 */
package net.obletra.imagemanipulation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public abstract class Annotation {
    public String owner;

    /**
     * Top-left corner of the unrotated box, in canvas pixels; the border reads these fields
     * directly.
     */
    protected float x;
    protected float y;

    protected AnnotationBorder border;
    protected boolean selected;

    protected float touchStartX;
    protected float touchStartY;

    protected ImageCanvas imageCanvas;

    /**
     * Starts at (-1, -1), which AnnotationBorder treats as unset and then rotates touches about
     * the current center of the box instead.
     */
    protected PointF rotationOrigin;
    protected float rotation;

    /**
     * Both start at -1, the same unset marker used for rotationOrigin.
     */
    protected float preRotWidth;
    protected float preRotHeight;

    public Annotation(float x, float y, ImageCanvas imageCanvas, String owner) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.imageCanvas = imageCanvas;
        this.selected = false;
        this.border = new AnnotationBorder(this);
        rotationOrigin = new PointF(-1, -1);
        preRotWidth = -1;
        preRotHeight = -1;
    }

    public abstract void draw(Canvas canvas);

    public abstract boolean onTouch(MotionEvent event);

    public abstract Annotation duplicate();

    public abstract void reset();

    public abstract void fitInBounds(RectF bounds);

    public abstract float getWidth();

    public abstract float getHeight();

    public abstract boolean isPointInBounds(float x, float y);

    public void setX(float x) {
        this.x = x;
        imageCanvas.invalidate();
    }

    public void setY(float y) {
        this.y = y;
        imageCanvas.invalidate();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        imageCanvas.invalidate();
    }

    public boolean getSelected() {
        return selected;
    }

    public AnnotationBorder getBorder() {
        return border;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        imageCanvas.invalidate();
    }

    /**
     * Clears every selection held by the fragment first, so after this call this annotation is the
     * only selected one.
     */
    public void select() {
        imageCanvas.mRetainFragment.deselectAll();
        selected = true;
        imageCanvas.invalidate();
    }

    public abstract void deselect();

    public abstract void storeCurrentRotationOrigin();
}
